package ice.pilots.html4;

import java.awt.EventQueue;
import java.awt.Image;
import java.awt.image.ImageConsumer;
import java.awt.image.PixelGrabber;

/**
 * Grabs the pixels of a small background image in the background and, on the event thread,
 * hands them to the box, which builds a larger tiled copy from them (CSSBox.transparentTilingImpl).
 * On an error or abort the box gets null pixels and drops the background image.
 */
class CSSBoxClosure extends PixelGrabber {

  private CSSBox box;
  private int tileW, tileH, multX, multY;
  private boolean delivered;

  CSSBoxClosure(CSSBox box, Image img, int x, int y, int w, int h, boolean forceRGB,
                int tileW, int tileH, int multX, int multY) {
    super(img, x, y, w, h, forceRGB);
    this.box = box;
    this.tileW = tileW;
    this.tileH = tileH;
    this.multX = multX;
    this.multY = multY;
  }

  public synchronized void imageComplete(int status) {
    super.imageComplete(status);
    if (delivered) return;
    delivered = true;
    final Object pixels;
    final java.awt.image.ColorModel model;
    if (status == ImageConsumer.IMAGEERROR || status == ImageConsumer.IMAGEABORTED) {
      pixels = null;
      model = null;
    } else {
      pixels = getPixels();
      model = getColorModel();
    }
    EventQueue.invokeLater(new Runnable() {
      public void run() {
        box.transparentTilingImpl(pixels, model, tileW, tileH, multX, multY);
      }
    });
  }
}
