package ice.https;

import ice.debug.Debug;
import ice.net.Authentication;
import ice.net.HttpURLConnection;
import ice.net.proxy.Proxy;
import ice.util.Defs;
import ice.util.ICEException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;

/**
 * An HttpsURLConnection is a URLConnection for accessing data using HTTP
 * over SSL.
 */
public class HttpsURLConnection extends HttpURLConnection
{
	// for reflection
	private static Constructor sslSocketConstructor;
	
	/** 
	 * Cosntruct an HttpsURLConnection from a URL.
	 *
	 * @param url the URL.
	 */
	public HttpsURLConnection(URL url)
	{
		super(url);
	}
	
	/**
	 * @return port 443
	 */
	protected int getDefaultPort()
	{
		return 443;
	}
		
	/**
	 * Get the SSL socket that tunnels over the given socket.
	 */
	protected Socket getSocketTunnel(Socket socket, String host)
		throws IOException
	{
		Class sslSocketClass = Defs.getClass("ice.ssl.SSLSocket");
		Socket sslSocket = null;
		
		if (sslSocketClass != null)
		{
			// getConstructor matches parameter types exactly, so this looks for a constructor that
			// takes the socket's runtime class.
			Class[] params = { socket.getClass(), host.getClass() };
			Object[] args = { socket, host };

			try {
				// Use reflection to avoid dependence on ice.ssl package
				Constructor c = sslSocketClass.getConstructor(params);
				sslSocket = (Socket)c.newInstance(args);
			} 
			catch (Exception e) {
				throw new ICEException(1, 3, 8);
			}

		}
		return (sslSocket);
	}

	/**
	 * Get the SSL socket to use in the request.
	 */
	protected Socket getSocket(InetAddress host, int port)
		throws IOException
	{
		Socket sslSocket = null;
		
		Constructor c = getSslSocketConstructor();
		if (c != null)
		{
			Object[] args = { host, new Integer(port) };

			try {
				sslSocket = (Socket)c.newInstance(args);
			} 
			catch (InvocationTargetException e) {
				// The constructor's own failure is unwrapped and rethrown as the IOException.
				throw (IOException)e.getTargetException();
			}
			catch (Exception e) {
				if (Debug.ex) Debug.ex(e);
				throw new ICEException(1, 3, 8);
			}
		}
		return (sslSocket);
	}
	
	/*
	 * Get a Constructor for an SSLSocket.
	 * Use reflection because we don't want a compile-time dependency on the SSL package.
	 */
	private static Constructor getSslSocketConstructor()
	{
		// A failed lookup leaves the field null, so it is retried on every call.
		if (sslSocketConstructor == null)
		{
			Class sslSocketClass = Defs.getClass("ice.ssl.SSLSocket");
	
			if (sslSocketClass != null)
			{
				// The constructor takes a primitive int, hence Integer.TYPE, while the arguments
				// pass it boxed.
				Class[] constParams = {
					InetAddress.class,
					Integer.TYPE
				};
				try {
					sslSocketConstructor = sslSocketClass.getConstructor(constParams);
				}
				catch (NoSuchMethodException e) {
					if (Debug.ex) Debug.ex(e);
				}
			}
		}
		return (sslSocketConstructor);
	}
	
	protected Socket createSocket(InetAddress inetAddress, int portNumber)
		throws IOException
	{
		Socket sslSocket = null;
		Socket socket = null;
		String auth;
		int portNum;
		int newUrl = 0;
		Proxy proxy;
	
		if (getProxy() != null)
		{
			auth = null;

			/* If we use a proxy, we must first set up a tunnel through the proxy using CONNECT.
		 	 * If we get an authentication challenge on this CONNECT, we try again.
		 	 */
			for (int tries = 0; tries < 2; tries++)
			{
				newUrl = 0;
				/* Create a plain socket to the proxy */
				socket = new Socket(inetAddress, portNumber);
				/* Send the CONNECT request. */
				OutputStream os = socket.getOutputStream();
				InputStream is = socket.getInputStream();
				portNum = url.getPort();
				// newUrl is always 0 here, so the default port is used only when the URL has no
				// port.
				if (newUrl != 0 || portNum == -1)
				{
					portNum = getDefaultPort();
				}
				auth = null;
				proxy = (Proxy)getProxy();
				if (proxy != null)
				{
					Authentication proxyAuth = proxy.getProxyAuthentication();
					if (proxyAuth != null)
						auth = "Proxy-Authorization: " + proxyAuth.getAuthString();
				}
				String line = null;
				if (auth == null)
					line = new String("CONNECT " + url.getHost() + ":" + portNum + " HTTP/1.0\r\n\r\n");
				else
					line = new String("CONNECT " + url.getHost() + ":" + portNum + " HTTP/1.0\r\n" + auth + "\r\n\r\n");
				os.write(line.getBytes());
				int done = 0;
				int auth_error = 0;
				char c = ' ';
				char d = ' ';
				char e = ' ';
				char f = ' ';
		
				while (done == 0)
				{
					// The last four bytes read are kept in f, e, d and c, oldest first, so status
					// codes and the header end are matched one byte at a time without buffering.
					f = e;
					e = d;
					d = c;
					int read = is.read();
					// Stop reading when the proxy closes the connection
					if (read == -1) break;
					c = (char)read;
			
					if (d == '\r' && c == '\n' && e == '\r' && f == '\n') done = 1;
					// A 403 only marks the try as failed; reading goes on until the header end or
					// the end of the stream, and then the socket is closed.
					if ((e == '4') && (d == '0') && (c == '3')) auth_error = 1;
					// A 407 ends the read at once. It parses the Proxy-Authenticate value from the
					// next read of up to 8000 bytes and stores it on the proxy, so the next try
					// sends Proxy-Authorization.
					if ((e == '4') && (d == '0') && (c == '7'))
					{
						auth_error = 1;
						done = 1;
					
						byte b[] = new byte[8000];
						is.read(b);
						String str = new String(b);
			
						int idx = str.indexOf("Proxy-Authenticate");
						idx = str.indexOf(":", idx);
						String authenticateField = str.substring(idx + 1, str.indexOf("\r\n", idx)).trim();
						URL hostPortUrl = new URL("https", super.host, portNum, "/");
						Authentication pauth = getAuthenticationManager().extractAuthentication(hostPortUrl, null, authenticateField);
						proxy.setProxyAuthentication(pauth);
					}
				}
				if (auth_error == 0) break;
				socket.close();
			}
			// TLS is layered over the proxy socket, aimed at the URL's host rather than the proxy.
			sslSocket = getSocketTunnel(socket, getURL().getHost());
		} else {
			sslSocket = getSocket(inetAddress, portNumber);
		}
		// No SSL socket when its class or constructor is unavailable.
		if (sslSocket == null)
			throw new ICEException(1, 3, 8);

		sslSocket.setSoTimeout(connectionManager.getSoTimeout());
		sslSocket.setTcpNoDelay(!connectionManager.isNagleEnabled());

		return (sslSocket);
	}

} // class HttpsURLConnection
