package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 * Draws an image for IMG, INPUT type=image and OBJECT with an image type, scaled to the size the
 * layout gives. Its preferred size is the image's own size, known once the image header arrives;
 * then the layout is redone. New frames of an animated image are repainted while the layout
 * animates images.
 */
class ImageObjectPainter implements ObjectPainter, ImageObserver {

  private Image image;
  private ObjectBox box;
  private int width, height;
  private boolean broken;

  ImageObjectPainter(Image image) {
    this.image = image;
  }

  public void draw(Graphics g) {
    // Nothing is drawn until the layout has given a positive size.
    if (width <= 0 || height <= 0) return;
    if (image != null && !broken) {
      // Passing this as observer routes later frames and the size to imageUpdate.
      g.drawImage(image, 0, 0, width, height, this);
    } else if (width > 4 && height > 4) {
      // placeholder of a missing or broken image
      g.setColor(Color.gray);
      // The -1 keeps the right and bottom edges inside a width by height area.
      g.draw3DRect(0, 0, width - 1, height - 1, false);
    }
  }

  public void setBox(ObjectBox box) {
    this.box = box;
    if (box != null && image != null) {
      // Starts loading with this as observer, so the header's size reaches imageUpdate and
      // triggers a reflow.
      ThePilot.prepareImage(image, this);
    }
  }

  public ObjectBox getBox() {
    return box;
  }

  public int getPrefWidth() {
    if (image == null || broken) return 0;
    int w = image.getWidth(this);
    // getWidth is -1 until the header arrives; 0 is reported then.
    return w < 0 ? 0 : w;
  }

  public int getPrefHeight() {
    if (image == null || broken) return 0;
    int h = image.getHeight(this);
    return h < 0 ? 0 : h;
  }

  public void setPainterSize(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public void dispose() {
    box = null;
  }

  /**
   * A new src loads the new image and lays the box out again.
   */
  public void onElementAttrChange(DElement el, DAttr attr) {
    if (attr == null || !"src".equalsIgnoreCase(attr.getName())) return;
    ThePilot pilot = el.doc.getPilot();
    if (pilot == null) return;
    String src = attr.getValue();
    image = src == null ? null : pilot.objectPool.loadImage(el.doc.resolveUrl(src));
    // A new source gets a fresh chance even if the old image failed.
    broken = false;
    ObjectBox b = box;
    if (b != null) {
      if (image != null) ThePilot.prepareImage(image, this);
      b.invalidate();
      b.reqReflow();
    }
  }

  public void setForeground(Color c) {
  }

  public void setBackground(Color c) {
  }

  public void setBorderVisible(boolean visible) {
  }

  public void setFontHints(CSSAttribs css) {
  }

  public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
    ObjectBox b = box;
    // Updates for an image replaced by a new src are refused; returning false stops them.
    if (img != image) return false;
    if ((flags & (ABORT | ERROR)) != 0) {
      broken = true;
      if (b != null) {
        b.invalidate();
        b.reqReflow();
      }
      return false;
    }
    // Without a box there is nothing to lay out or repaint, but updates keep coming so the size is
    // known later.
    if (b == null) return true;
    if ((flags & (WIDTH | HEIGHT)) != 0) {
      // the size arrived: the box gets it from getPrefWidth/getPrefHeight
      b.invalidate();
      b.reqReflow();
    }
    if ((flags & ALLBITS) != 0) {
      b.reqRepaint();
      // The image is complete; no further updates are wanted.
      return false;
    }
    if ((flags & FRAMEBITS) != 0) {
      CSSLayout layout = b.cssLayout;
      // Returning false stops frame updates when the layout does not animate images.
      if (layout == null || !layout.doImageAnimation) return false;
      b.reqRepaint();
      return true;
    }
    if ((flags & SOMEBITS) != 0) {
      b.reqRepaint();
    }
    return true;
  }
}
