package ice.pilots.html4;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
	MultipartEncoder offers a stream to read an entire MultipartForm,
	including headers.
	
	<P>It presents a single InputStream including headers and text/file
		content -- the entire form data byte stream.
*/
class MultipartEncoder extends InputStream {

    /** state being encoded */
    private static final int START = 0;
    private static final int WORKING = 1;
    private static final int DONE = 2;


    private static final int BUFFERSIZE = 8192;
    private boolean doneEncoding = false;

    /** element names */
    private Vector names = new Vector();

    /** element values -- either strings or file names */
    private Vector values = new Vector();

    /** for each pair, whether its value is the name of a file to upload */
    private Vector files = new Vector();

    /** the boundary string */
    private static String boundary = "AaB03x";

    /** buffer used to read one byte */
    private byte[] singleByteHack = new byte[1];

    /** the buffer */
    private byte[] theBuffer;

    /** how many bytes read */
    private int bytesRead = 0;

    /** number bytes in buffer */
    private int bufferSize = 0;

    /** current mode */
    private int mode = START;
    
    private int currentPair = 0;
    
    /** a pending file? */
    private InputStream pendingIOStream = null;

    /** create an encoder */
    MultipartEncoder(){
        theBuffer = new byte[BUFFERSIZE];
    }

    /** append non-file field name, value pair */
    void appendData(String elementName, String elementValue) {
        names.addElement(elementName);
        values.addElement(elementValue);
        files.addElement(Boolean.FALSE);
    }

    /** append file field */
    void appendFile(String elementName, String fileName) {
        // An empty file name adds no part at all.
        if (fileName.length() == 0) return;
        names.addElement(elementName);
        values.addElement(fileName);
        files.addElement(Boolean.TRUE);
    }

    /**
        Read a single byte.
    */
    public int read() throws IOException {
        // The -1 check must happen before the mask, because & 0xff turns the value into a byte in
        // the range 0-255.
        if (read(singleByteHack) == -1) return -1;
        return singleByteHack[0] & 0xff;
    }

    /**
        Offers the file's own stream for file content.
        All else comes from the encoding buffer.
    */
    public int read(byte[] buf) throws IOException{
        // Buffered encoded text is drained first, and at most buf.length bytes go out per call.
        // The buffer is reset only once it is fully consumed.
        if (bytesRead < bufferSize) {
            if (bufferSize-bytesRead > buf.length) {
                System.arraycopy(theBuffer, bytesRead, buf,0, buf.length);
                bytesRead +=  buf.length;
                return buf.length;
            } 
            System.arraycopy(theBuffer, bytesRead, buf, 0, bufferSize-bytesRead);
            int numBytesJustRead = bufferSize-bytesRead;
            bufferSize = 0;
            bytesRead = 0;
            return numBytesJustRead;
        }

        if (mode == DONE) return -1;

        // Is a file's content still being read?
        if (pendingIOStream != null) {
            int read = pendingIOStream.read(buf);
            if (read != -1) return read;
            pendingIOStream.close();
            pendingIOStream = null;  // Done with that file.

            String sep = null;
            // A file that is not the last field gets a plain separator. The last one gets a
            // closing separator ending in "--".
            if (names.size() != 0) {
                sep = "\r\n--"+boundary+"\r\n";
            } else {
                sep = "\r\n--"+boundary+"--\r\n";
            }
            byte[] separator = sep.getBytes();
            System.arraycopy(separator, 0, theBuffer, 0, separator.length);
            bufferSize = separator.length;
            // Recursion hands out the separator just filled. Each step fills the buffer before
            // recursing, so the depth stays bounded.
            return read(buf); // and start recursing
        }

        if (mode == START) {
            // The opening boundary is emitted once, before any field.
            StringBuffer header = encodeHeader();
            byte[] headerBA = header.toString().getBytes();
            // Every encoded piece is copied into the buffer; a name/value pair larger than it gets a
            // larger buffer.
            System.arraycopy(headerBA, 0, theBuffer, 0, headerBA.length);
            bufferSize = headerBA.length;
            mode = WORKING;
            return read(buf); // and start recursing
        }


        //  All headers sent. Now process the name,value pairs.

        if (names.size() == 0) {
            mode = DONE;
            return -1; // the End.
        }
        
        String name = (String) names.elementAt(0);
        String value = (String) values.elementAt(0);
        // Only a pair added by appendFile is a file, whatever other fields share its name.
        if (Boolean.TRUE.equals(files.elementAt(0))) {
            StringBuffer encoding = new StringBuffer();
            pendingIOStream = encodeFile(name, value, encoding); 
            byte[] encodingBA = encoding.toString().getBytes();
            System.arraycopy(encodingBA, 0, theBuffer, 0, encodingBA.length);
            bufferSize = encodingBA.length;

            // Removed only after encoding, because encodeNameValue reads names.size() to detect
            // the last pair.
            names.removeElementAt(0);
            values.removeElementAt(0);
            files.removeElementAt(0);
            return read(buf); // continue recursion
        } 
	
        StringBuffer encoding = encodeNameValue(name,value);
        byte[] encodingBA = encoding.toString().getBytes();
        if (encodingBA.length > theBuffer.length) theBuffer = new byte[encodingBA.length];
        System.arraycopy(encodingBA, 0, theBuffer, 0, encodingBA.length);
        bufferSize = encodingBA.length;

        names.removeElementAt(0);
        values.removeElementAt(0);
        files.removeElementAt(0);
        return read(buf); // continue recursion
    }

    /** Convert name and values to String concrete text encoding. */
    private StringBuffer encodeNameValue(String name, String value) {

        StringBuffer valueEncoding = new StringBuffer();
        valueEncoding.append("Content-Disposition: form-data; name=\""+name+"\"");
        valueEncoding.append("\r\n");
        valueEncoding.append("\r\n");
        valueEncoding.append(value);
        valueEncoding.append("\r\n");
        valueEncoding.append("--"+boundary);
        // if last name,value add the final --
        if (names.size() == 1) valueEncoding.append("--");
        valueEncoding.append("\r\n");

        return valueEncoding;
    }

    /**
        Convert name, file into concrete text encoding headers.
        Return an InputStream of the file contents;
    */
    private InputStream encodeFile(String name, String fileName, StringBuffer encoding) throws IOException{

        encoding.append("Content-Disposition: form-data; name=\""+name+"\"; "
                        +"filename=\""+(new File(fileName)).getName()+"\"");
        encoding.append("\r\n");
        encoding.append("Content-Type: application/octet-stream");
        encoding.append("\r\n");
        encoding.append("\r\n");

        return new FileInputStream(fileName);
    }

    /** encode the Multipart form header */
    private StringBuffer encodeHeader() {
        StringBuffer header = new StringBuffer();
        header.append("--");
        header.append(boundary);
        header.append("\r\n");
        return header;
    }
	
    String getHeader() {
        // Must match the boundary used in the body; the boundary is a fixed string that all
        // instances share.
        return "multipart/form-data; boundary="+boundary;
    }
}
