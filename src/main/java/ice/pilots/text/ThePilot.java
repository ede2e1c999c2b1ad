/*
 * Shows a plain-text document in a text area and keeps its lines for printing. init loads the view
 * class for the pilot's name by reflection, and parse fills both the line Vector and the view from
 * a ContentLoader's stream. Zoom and font changes rescale font sizes by a factor where 256 means
 * unscaled. The static default font is shared with ThePrinter, which reads it and the line Vector
 * to lay out pages.
 */
package ice.pilots.text;

import ice.storm.ContentLoader;
import ice.storm.Pilot;
import ice.storm.StormPrinter;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class ThePilot extends Pilot {
    private VisualComponent vis = null;
    /**
     * Replaced with a new Vector on each parse, and handed out as is by getLines, so ThePrinter
     * clones it before inserting wrapped lines.
     */
    private Vector lines = null;    // Vector of Strings
    /**
     * 256 is unscaled, 512 doubles font sizes.
     */
    private int zoomFactor = 256;
    private static final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);
    private static final Cursor NORMAL_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);
    /**
     * Static, so a zoom change on one pilot changes the font later pilots and ThePrinter start
     * from.
     */
    private static Font defaultFont ;
    public static int DEFAULT_FONT_SIZE = 12 ;
    
    public static Font getDefaultFont() {
        if (defaultFont == null) {
            defaultFont = new Font("SansSerif", Font.PLAIN, DEFAULT_FONT_SIZE);
        }
        return defaultFont ;
    }
    public static void setDefaultFont(Font font) {
        defaultFont = font ;
    }

    public void init(String name) {
        super.init(name);
        // A name of "awt" gives ice.pilots.text.awt.TextArea and "swing" gives
        // ice.pilots.text.swing.TextArea, each needing a public no-argument constructor.
        String clazz = "ice.pilots.text." + name + ".TextArea";
        try {
            vis = (VisualComponent)Class.forName(clazz).newInstance();
            vis.setTheFont(getDefaultFont());
        } catch (Exception e) {}
    }

    /** Return the GUI. */
    public Component createComponent() {
        return (Component)vis;
    }

    /** Return the content lines. */
    public Vector getLines() {
        return lines;
    }

    /** Clear the displayed text. */
    public void clear(String mt) {
        vis.setTheText("");
    }

    /** Parse the stream for a new document. */
    public void parse(ContentLoader loader) throws IOException {
        try {
            // The wait cursor is restored by the outer finally even when reading throws.
            setCursor(WAIT_CURSOR);
            lines = new Vector();
            firePropertyChange("location", null, loader.getLocation());
            // The location also serves as the title, since plain text has none of its own.
            firePropertyChange("title", null, loader.getLocation());
            StringBuffer bf = new StringBuffer();
            BufferedReader br = new BufferedReader(new InputStreamReader(loader.getInputStream()));
            String line = null;
            try {
                line = br.readLine();
                while (line != null) {
                    lines.addElement(line);
                    bf.append(line);
                    // Each line gets a newline back, because readLine strips terminators; this
                    // also turns a final line without one into a terminated line.
                    bf.append('\n');
                    line = br.readLine();
                }
            } catch (OutOfMemoryError e) {
                line = null;        // Release any chunk of memory.
                // Drops the reference to the half-read line and throws a fresh error without the
                // caught error's stack trace.
                throw new OutOfMemoryError();
            } finally {
                // The reader is closed whether reading ended normally or failed, and the text only
                // reaches the view after a complete read.
                br.close();
            }
            vis.setTheText(bf.toString());
        } finally {
            setCursor(NORMAL_CURSOR);
        }
    }

    /**
     * Display the text using the specified zoom factor.
     *
     * @param factor The zoom factor scaled by 256 in order
     * to express fractional forms in integer format.
     */
    public void setZoom(int factor) {
        if (factor != zoomFactor) {
            zoomFactor = factor;
            Font f = defaultFont;
            if (f != null) {
                // The size comes from DEFAULT_FONT_SIZE, not the current font, so zooms do not
                // compound: factor 384 gives (12*384)>>8 = 18, factor 64 gives 3, which is raised
                // to 4.
                int size = (DEFAULT_FONT_SIZE*factor) >> 8;
                if (size < 4) size = 4;
                if (vis.getTheFont().getSize() != size) {
                    // The view font only changes when the zoomed size differs from the shown size.
                    vis.setTheFont(new Font(f.getName(),f.getStyle(),size));
                }
                // Storing the zoomed size makes ThePrinter pick up the on-screen zoom through
                // getDefaultFont.
                defaultFont = new Font(f.getName(),f.getStyle(),size) ;
            }
        }
    }

    /** Sets the Font of the vis. */
    public void setFont(Font font) {
        // The caller's size is scaled by the current zoom: a 10-point font at factor 512 becomes
        // 20.
        int size = (font.getSize()*zoomFactor) >> 8;
        if (size < 4) size = 4;
        font = new Font(font.getName(),font.getStyle(),size);
        if (!font.equals(vis.getTheFont())) {
            vis.setTheFont(font);
        }
    }

    public StormPrinter createPrinter() {
        // The printer takes its text from this pilot's getLines.
        return new ThePrinter(this);
    }

    private void setCursor(Cursor c) {
        if (vis != null) {
            vis.setTheCursor(c);
        }
    }

}
