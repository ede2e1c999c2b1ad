/*
 * Answers about: URLs with a generated XHTML page instead of a network fetch. getInputStream
 * chooses an empty page or an about page from the URL's file part, and always reports text/html as
 * the content type.
 */
package ice.storm;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

class AboutConnection extends URLConnection {
    /**
     * While false, the extra notice lines in the about page are left out.
     */
    private static boolean debug = false;
    protected AboutConnection(URL url) {
        super(url);
        this.url = url;
    }

    /**
     * Nothing to open, since the content is built in memory by getInputStream.
     */
    public void connect() throws IOException {}

    public String getContentType() { return "text/html"; }

    public synchronized InputStream getInputStream() throws IOException {
        String html = "";
        // Matches a file part of "blank" in any case, which gives an empty document with a title
        // only; every other file part gives the about page.
        if ("blank".equalsIgnoreCase(url.getFile())) {
            html =     "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"
                + "    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"
                + "<html xmlns='http://www.w3.org/1999/xhtml'>\n"
                + "<head>\n"
                + "<title>Blank document</title>\n"
                + "</head>\n"
                + "<body>\n"
                + "</body>\n"
                + "</html>\n";
        } else {
            html =     "<?xml version='1.0' encoding='UTF-8'?>\n"
                + "<!DOCTYPE html PUBLIC '-//W3C//DTD XHTML 1.1//EN'\n"
                + "    'http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd'>\n"
                + "<html xmlns='http://www.w3.org/1999/xhtml'>\n"
                + "<head>\n"
                + "<title>About:</title>\n"
                + "</head>\n"
                    + "<body>\n"
                + "<h2 style='text-align: center'>\n"
                + "Storm Browser v6_0_0"
                + ((!debug) ? "" : "  Trial") + "<br>\n"
                + "</h2>\n"
                + "<h4 style='text-align: center'>"
                + "(c) <a href='http://www.vendor.example/'>Example Software Ltd.</a>"
                + ((!debug) ? "" : ("<br>\nexpires: " + "EXPIRY_DATE_TEXT" +" ")    )
                + "\n"
                + "</h4>\n"
                + "</body>\n"
                + "</html>\n";
        }
        // The page is encoded with the platform's default charset.
        return new ByteArrayInputStream(html.getBytes());
    }
}
