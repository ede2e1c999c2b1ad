/*
 * Paints a line of text inside an object box and moves it on a repeating timer. setBox runs init,
 * which reads the behavior attribute (either spelling), the parent's inner text, its font metrics,
 * preferred size and color. setPainterSize fixes the baseline and, on its first call, posts doit
 * on the document's event thread; each doit steps _x by _dx, picks scroll, alternate or slide
 * movement, asks for a repaint and posts itself again. The loop ends when a slide finishes or
 * setBox(null) clears running. draw paints the text at the current _x and _y, clipped to the
 * painter size.
 */
package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

class MarqueeObjectPainter extends DocAction implements ObjectPainter {

  /**
   * Interval passed to postToEventThread between two doit steps.
   */
  private static final long delay = 100;

  private static final int SCROLL = 0;
  private static final int ALTERNATE = 1;
  private static final int SLIDE = 2;

  private ThePilot pilot;
  private ObjectBox box;
  private int width;
  private int height;
  private int prefWidth;
  private int prefHeight;
  private int behavior = SCROLL;
  private Font font;
  private FontMetrics fm;
  private Color textcolor;
  private String text;
  private boolean running = false;
  private boolean done = false;
  /**
   * Pixel width of the text, set by init.
   */
  private int textLength = -1;
  /**
   * Text starts moving left by 4 pixels each step; alternate mode flips the sign.
   */
  private int _x, _y, _dx = -4;


  MarqueeObjectPainter(DDocument doc) {
    super(doc);
  }


  /**
   * Expects a non-null box whose parent box holds a DElement.
   */
  private void init() {
    DElement div = ((DElement) box.parentBox.getDomNode());
    pilot = div.getPilot();
    String beh = div.getAttribute("behavior");
    if (beh == null) {
      beh = div.getAttribute("behaviour");
    }
    if (beh != null) {
      if (beh.equalsIgnoreCase("alternate")) {
        behavior = ALTERNATE;
      }
      else if (beh.equalsIgnoreCase("slide")) {
        behavior = SLIDE;
      }
    }
    text = div.getInnerText();
    fm = box.css.getFontMetrics();
    prefHeight = box.css.height;
    prefWidth = box.css.width;
    textcolor = box.css.color;
    textLength = fm.stringWidth(text);
  }


  public int getPrefWidth() {
    return prefWidth;
  }


  public int getPrefHeight() {
    return prefHeight;
  }


  public void setPainterSize(int width, int height) {
    this.width = width;
    this.height = height;
    // Baseline sits one pixel below the font's max ascent plus leading.
    _y = fm.getMaxAscent()+fm.getLeading()+1;
    // Slide starts at the right edge; once done is set, a resize does not restart it.
    if (behavior==SLIDE && this.width!=0 && !done) {
      _x = this.width;
    }
    // Only the first call starts the timer; later calls only resize.
    if (!running && !done) {
      running = true;
      postToEventThread(delay);
    }
  }


  public void dispose() { 
  }

  public void setBox(ObjectBox box) {
    this.box = box;
    if (box == null) {
      // Clearing running makes the next doit stop posting itself.
      running = false;
    }
    else {
      init();
    }
  }


  public ObjectBox getBox() {
    return box;
  }


  public void setForeground(Color c) {
  }


  public void setBackground(Color c) {
  }


  public void setBorderVisible(boolean viz) {
  }


  public void setFontHints(CSSAttribs attr) {
    // Uses the text read by init, so this follows setBox.
    font = attr.getTestedFont(text);
  }


  public void draw(Graphics g) {
    // The clipped copy cuts off text scrolled past either edge and is disposed in the finally
    // block.
    g = g.create(0, 0, width, height);
    try {
      if (g.getFont()!=font) g.setFont(font);
      g.setColor(textcolor);
      g.drawString(text, _x, _y);
    }
    finally {
      g.dispose();
    }
  }


  public void onElementAttrChange(DElement el, DAttr att) {
  }


  protected void doit(DDocument doc) {
    _x += _dx;
    if (behavior == ALTERNATE) {
      // Example: width 100, text 60, moving left: _x 2 becomes -2, so the sign flips and _x
      // returns to 2; narrow text bounces between the edges.
      if (_dx < 0) {
        if (textLength < width) {
          if (_x < 0) {
            _dx = -_dx;
            _x += _dx;
          }
        }
        else if (_x+textLength < width) {
          _dx = -_dx;
          _x += _dx;
        }
      }
      else {
        if (textLength < width) {
          if (_x+textLength > width) {
            _dx = -_dx;
            _x += _dx;
          }
        }
        else if (_x > 0) {
          _dx = -_dx;
          _x += _dx;
        }
      }
    }
    else if (behavior == SLIDE) {
      // Slide stops flush left, or right-aligned when the text is wider than the box, and sets
      // done.
      if (textLength < width) {
        if (_x <= 0) {
          _x = 0;
          done = true;
        }
      }
      else {
        if (_x+textLength <= width) {
          _x = width-textLength;
          done = true;
        }
      }
    }
    else {  //scroll
      // Scroll wraps back to the right edge once the whole text has left on the left.
      if (_x+textLength < 0) {
        _x = width;
      }
    }
    if (running && !done) {
      if (box!=null) {
        box.reqRepaint();
      }
      postToEventThread(delay);
    }
  }
}
