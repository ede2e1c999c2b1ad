/*
 * Splits a text pilot's lines into printed pages and draws them. getPageCount rebuilds the layout
 * only when the page format reports a changed imageable area: it sizes the font from the page
 * scale, copies the pilot's lines, wraps lines that are too wide, and counts pages. printPage and
 * print then draw from that copied list, so the layout must be built first, which the constructor
 * does.
 */
package ice.pilots.text;

import ice.storm.print.AbstractStormPrinter;
import ice.storm.print.PageDecoration;
import ice.storm.print.StormPageFormat;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class ThePrinter extends AbstractStormPrinter {
    /**
     * The pilot's lines after wrapping; this list is the one printPage and print draw from.
     */
    private Vector textLines = new Vector();
    private ThePilot pilot = null;
    /**
     * Zero until getPageCount has laid out the text.
     */
    private int lineSpacing = 0;
    private int linesPerPage;
    private FontMetrics fontMetrics;
    private int spaceWidth;
    /**
     * Used as is only when ThePilot has no default font.
     */
    Font font = new Font("Arial", Font.PLAIN, 10);

    protected ThePrinter(ThePilot pilot) {
        this.pilot = pilot;
        getPageCount();
    }
    public int getPageCount() {
        if (pageFormat == null) {
            // The page format, set up by the superclass, is needed before any layout can be
            // computed.
            throw new NullPointerException();
        }
        if (pageFormat.hasImageableAreaChanged()) {
            Font defaultFont = ThePilot.getDefaultFont();
            if (defaultFont != null) {
                // The page scale goes through the same 256-based integer math as on screen: scale
                // 1.5 gives 384, and (12*384)>>8 = 18 points.
                int size = (ThePilot.DEFAULT_FONT_SIZE*(int)(pageFormat.getScale()*256)) >> 8;
                if (size < 4) size = 4;
                font = new Font(defaultFont.getName(),defaultFont.getStyle(),size);
            }
            fontMetrics = Toolkit.getDefaultToolkit().getFontMetrics(font);
            // Lines are spaced by the ascent alone, so with an ascent of 14 and an imageable
            // height of 700 a page holds 50 lines.
            lineSpacing = fontMetrics.getAscent();
            spaceWidth = fontMetrics.charWidth(' ');
            linesPerPage =  (int)pageFormat.getImageableHeight() / lineSpacing;
            textLines = (Vector)pilot.getLines().clone();
            if (pageFormat.isTextWrappingEnabled()) {
                int index=0;
                // Wrapping stops once the text reaches 2000 pages.
                for (Enumeration e=textLines.elements();e.hasMoreElements() &&
                    (int)Math.ceil((double)textLines.size()/linesPerPage) < 2000;index++){
                    String next=(String)e.nextElement();
                    if (fontMetrics.stringWidth(next) >
                                    pageFormat.getImageableWidth()) {
                        lineWrapper(textLines,next,index);
                    }
                }
            }
            // Pages round up: 120 lines at 50 per page give 3.
            numberOfPages =  (int)Math.ceil((double)textLines.size()/linesPerPage);
            currentPageIndex=-1;
            // Clearing the flag makes later calls return the cached count until the area changes
            // again.
            pageFormat.setImageableAreaChangedFlag(false);
        }
        return numberOfPages;
    }
    private void lineWrapper(Vector lines, String aString,int elementIndex) {
        // Spaces come back as separate one-character tokens, so actualPos stays equal to the
        // string offset just after the current token.
        StringTokenizer tokenizer = new StringTokenizer(aString," ",true);
        int lineWidth=0;
        int actualPos=0;
        String token ;
        int tokenIndex=0;
        while(tokenizer.hasMoreTokens()) {
            token = tokenizer.nextToken();
            int widthToken;
            if(token.equals(" ")) {
                widthToken = spaceWidth;
                lineWidth += spaceWidth ;
                actualPos++;
            } else {
                widthToken = fontMetrics.stringWidth(token);
                lineWidth += widthToken ;
                actualPos += token.length();
            }
            // Only the first token that pushes the width past the limit passes this test, since
            // every later token already starts past it; e.g. at a width of 100, "aaaa"(60), "
            // "(5), "bbbb"(60) cross at "bbbb" (125, previously 65).
            if(lineWidth > pageFormat.getImageableWidth() &&
              (lineWidth-widthToken) <= pageFormat.getImageableWidth()) {
                if(widthToken <= pageFormat.getImageableWidth()) {
                    // In that example actualPos is 9, so line1 is "aaaa " and "bbbb" becomes a new
                    // line after it.
                    String line1 = aString.substring(0,actualPos-token.length());
                    String rest = aString.substring(actualPos-token.length(),aString.length()).trim();
                    lines.setElementAt(line1,elementIndex);
                    lines.insertElementAt(rest,elementIndex+1);
                } else {
                    // A single token wider than the page is split by characters.
                    int localWidth = lineWidth - widthToken ;
                    // Characters are added to the width from where the token starts; the token's
                    // last character is never tested.
                    for(int i=0;i<token.length()-1;i++) {
                        String aToken = token.substring(i,i+1);
                        localWidth+=fontMetrics.stringWidth(aToken);
                        if(localWidth > pageFormat.getImageableWidth()) {
                            String line1 = aString.substring(0,actualPos-token.length()+i);
                            String rest = aString.substring(actualPos-token.length()+i,aString.length()).trim();
                            lines.setElementAt(line1,elementIndex);
                            if (elementIndex+1 < lines.size()) {
                                // The overflow is joined onto the following line with a space
                                // instead of becoming a line of its own.
                                rest = rest+" "+lines.elementAt(elementIndex+1);
                                lines.setElementAt(rest,elementIndex+1);
                            } else {
                                lines.insertElementAt(rest,elementIndex+1);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    public void printPage(Graphics pg, int page){
        // Out-of-range pages are clamped, e.g. page 5 of 3 prints page index 2.
        if(page < 0) page = 0;
        else if(page > numberOfPages-1) page = numberOfPages-1;
        pg.setColor(Color.black);
        pg.setFont(font);
        // Text is drawn in a child Graphics placed at the left and top margins and clipped to the
        // imageable area.
        Graphics pagesGraphic = pg.create((int)pageFormat.getMargin(StormPageFormat.LEFT),
                                          (int)pageFormat.getMargin(StormPageFormat.TOP),
                                          (int)pageFormat.getImageableWidth(),
                                          (int)pageFormat.getImageableHeight());
        pagesGraphic.translate(0,0);
        pagesGraphic.setClip(0,0,(int)pageFormat.getImageableWidth(),(int)pageFormat.getImageableHeight());
        // The first baseline is the font's maximum ascent less 3, and each later line moves down
        // by lineSpacing.
        int lPos = fontMetrics.getMaxAscent()-3;
        int startingLine = linesPerPage*page;
        int endingLine = startingLine + linesPerPage;
        int i;
        for(i=startingLine;i<textLines.size() && i<endingLine;i++) {
            pagesGraphic.drawString((String)textLines.elementAt(i),0,lPos);
            lPos+=lineSpacing;
        }
        pagesGraphic.dispose();
        // Decorations get a second Graphics spanning the whole page, so they can draw in the
        // margins.
        pagesGraphic = pg.create(0,0,
                                 (int)pageFormat.getPageWidth(),
                                 (int)pageFormat.getPageHeight());
        pagesGraphic.translate(0,0);
        pagesGraphic.setClip(0,0,(int)pageFormat.getPageWidth(),(int)pageFormat.getPageHeight());

        Vector decorations= pageFormat.getDecoration();

        // Decorations are painted from the last in the Vector to the first.
        for(i=decorations.size()-1;i>=0;i--) {
            ((PageDecoration)decorations.elementAt(i)).paint(pagesGraphic,page,numberOfPages,pageFormat);
        }
        pagesGraphic.dispose();
    }
    public void print(Graphics pg){
        pg.setColor(Color.black);
        // Unlike printPage, this draws every line on one unpaged surface with the default font,
        // not the scaled print font.
        pg.setFont(ThePilot.getDefaultFont());
        int lPos = lineSpacing;
        for(int i=0;i<textLines.size();i++){
            pg.drawString((String)textLines.elementAt(i),0,lPos);
            lPos+=lineSpacing;
        }
    }

    public void setZoom(int zoom) {
        // The sign is dropped and the value turned into a scale: -512 and 512 both give 2.0.
        double newValue = Math.abs(zoom)/256.0d ;
        pageFormat.setScale(newValue);
        // getPageCount redoes the layout only if the page format reports a changed imageable area.
        getPageCount() ;
    }
    public int getZoom() {
        // The inverse of setZoom: a scale of 1.5 returns 384.
        return (int)(pageFormat.getScale()*256d) ;
    }
    public Dimension getDimension(){
        // The full text height, one lineSpacing per line as print draws them.
        return new Dimension((int)pageFormat.getImageableWidth(),lineSpacing*textLines.size());
    }
    /**
     * Holds nothing to release; the Graphics objects are disposed inside printPage.
     */
    public void dispose(){
    }
}
