package ice.pilots.image;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.LPilot;
import ice.storm.StormPrinter;
import ice.util.ICEException;
import ice.util.memory.MemoryManager;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.io.IOException;
import java.io.InputStream;

/**
  * Space pilot that handles a wide range of picture types. It reads the
  * picture through a <code>ContentLoader</code> and paints it onto a
  * specified <code>Graphics</code>.<p>
  *
  * Note that this pilot is likely to allocate much memory. Most of this
  * memory is spent by the Java class <code>Image</code>, which cannot
  * be cleared by the user.
  **/

public class ThePilot
      extends LPilot
      implements ImageObserver {

      /**
         * Wait 'displayer'.
         */
      private static final Cursor WAIT_CURSOR = new Cursor(Cursor.WAIT_CURSOR);

      /**
         * Normal 'dislpayer'.
         */
      private static final Cursor NORMAL_CURSOR = new Cursor(Cursor.DEFAULT_CURSOR);

      /**
         * Maximum buffered segment size.
         */
      private static final int BUFFERSIZE = 8192;

      /**
        * The <code>Image</code> of this picture. Can be <code>null</code> if
        * there currently is no picture.
        **/

      private Image theImage = null;

      /**
        * If the picture should get scaled and this is &gt;= 0, this
        * is the new width of the picture. In this case <code>forcedHeight</code>
        * must also be &gt;= 0. Unless no scaling shall occur, this must be
        * <code>-1</code>.
        **/

      private int forcedWidth = -1;

      /**
        * If the picture should get scaled and this is &gt;= 0, this
        * is the new height of the picture. In this case <code>forcedWidth</code>
        * must also be &gt;= 0. Unless no scaling shall occur, this must be
        * <code>-1</code>.
        **/

      private int forcedHeight = -1;

      /**
        * If an image is present, this is its width. It is <code>20</code>
        * as long as the picture is not known.
        **/

      private int width = 20;

      /**
        * If an image is present, this is its height. It is <code>20</code>
        * as long as the picture is not known.
        **/

      private int height = 20;

      private String toolkit;

      private ImageComponent component;

     /**
      * The memory manager object.
      */

      private MemoryManager memoryManager = null;

      /**
        * Initialize this pilot.
        **/

      public void init(String toolkit) {
        super.init(toolkit);
		    this.memoryManager = MemoryManager.getInstance();
        this.toolkit=toolkit;
      }

      public Component createComponent() {
        String componentName = "ice.pilots.image."+toolkit+".TheContainer";
         try {
           component = (ImageComponent)Class.forName(componentName).newInstance();
           component.init(this);
         } catch(Exception ex) {
           if(Debug.ex) {
            Debug.ex(ex);
           }
           if (Debug.trace) {
             Debug.trace("Failed to create component: "+ex);
           }
           // Falls back once to the "awt" container; if that also fails, recursion stops because
           // toolkit is already "awt" and component stays null.
           if (!toolkit.equals("awt")) {
             toolkit = "awt";
             createComponent();
           }
         } 
         // May be null when even the awt container could not be created; setCursor and setZoom
         // check for that.
         return (Component)component;
      }

      public StormPrinter createPrinter() {
        return new ThePrinter(this);
      }

      /**
        * Flushes the current image (if any).
        **/

      void flushImage()
      {
        if(theImage != null) {
          theImage.flush();
          theImage = null;
        }
      }

      public void clear(String contentType) {
        flushImage();
      }

      /**
        * Read this picture from the library.
        **/

      public void parse(ContentLoader cl) throws IOException {
        try {
          // The user may experience a long wait until the picture is loaded.
          // While loading, reminds the user about this by waitcursor.
          setCursor(WAIT_CURSOR);
          firePropertyChange("location", null, cl.getLocation());
          // set title of viewport (give a hint for a better solution)
          firePropertyChange("title", null, cl.getLocation());
          // For both PNG and BITMAP images the toolkit-provided image is created,
          // getting rid of original data completely.
          if ("image/png".equalsIgnoreCase(cl.getContentType())) {
              // Our own first, as we have no implementation in the toolkit.
              ImageProducer pngProducer = createPngImageProducer(cl);
              if(pngProducer != null) {
                theImage = Toolkit.getDefaultToolkit().createImage(pngProducer);
              }
          }
          // Handle other image types and failed PNG reading
          if(theImage == null) {
            // Reached when the type is not PNG or the PNG producer could not be created; the
            // stream is closed in the finally block even when a memory check throws.
            InputStream in = cl.getInputStream(); // may cause an IOException
            try {
                    // both initial buffers must fit into memory
                    if (!memoryManager.canAllocate(2 * BUFFERSIZE)) {
                         // Both BUFFERSIZE arrays are allocated next, hence twice the size here.
                         throw new ICEException(1, 3, 2);
                    }
                    // We are going to read all the bytes from the source
                    // into the temporary buffer and then create the image
                    // from this buffer. This may be not efficient, as a three-step
                    // array assignment (image source, read buffer, image buffer)
                    // is performed. To minimize the size of the consequent
                    // copied buffer, an intermediate buffer is used here.
                    byte[] iBuffer = new byte[BUFFERSIZE]; // intermediate
                    byte[] rBuffer = new byte[BUFFERSIZE]; // resource data
                    // the actual number of data read from source
                    boolean eof = false;
                    int totalLength = 0;
                    // Grows rBuffer by at least doubling, so appends cost amortised linear time; a
                    // source that yields no bytes leaves totalLength at 0 and an empty array is
                    // handed to the toolkit.
                    while(!eof) {
                      // read to intermediate buffer
                      int segmentLength = in.read(iBuffer);
                      if(segmentLength == -1) {
                           eof = true;
                           break;
                      }
                      // small buffer available, directly copy
                      if(rBuffer.length-totalLength > segmentLength) {
                           System.arraycopy(iBuffer, 0, rBuffer, totalLength, segmentLength);
                           totalLength=totalLength+segmentLength;
                      } else {
                           // Doubling usually wins; adding segmentLength only matters if one read
                           // exceeds the current length, which cannot happen while reads are
                           // capped at BUFFERSIZE.
                           int newLength =
                               Math.max(rBuffer.length*2, rBuffer.length+segmentLength);
                           if (!memoryManager.canAllocate(newLength)) {
                               iBuffer = null;
                               throw new ICEException(1, 3, 2);
                           }
                           byte[] biggerResourceBuffer = new byte[newLength];
                           // copy already gathered stuff
                           System.arraycopy(rBuffer, 0, biggerResourceBuffer, 0, totalLength);
                           rBuffer=biggerResourceBuffer;
                           System.arraycopy(iBuffer, 0, rBuffer, totalLength, segmentLength);
                           totalLength=totalLength+segmentLength;
                      };
                    };
                    // The byte array is read completely. Dispose the source and free
                    // the allocated Java-managed memory to save space.
                    if (!memoryManager.canAllocate(totalLength)) {
                         rBuffer = null;
                         throw new ICEException(1, 3, 2);
                    }
                    iBuffer = null;
                    // Only the bytes actually read are passed on, so the image decoder never sees
                    // the unused tail of rBuffer.
                    byte[] usedOnlyBuffer = new byte[totalLength];
                    System.arraycopy(rBuffer, 0, usedOnlyBuffer, 0, totalLength);
                    rBuffer = null;
                    theImage = Toolkit.getDefaultToolkit().createImage(usedOnlyBuffer);
            } finally {
                in.close();
            }
          }
          // Fatality: the image cannot be loaded.
          if(theImage == null) return;
          // Start bounding rectangle obtaining here; further updates
          // arrive asynchronously via imageUpdate.
          Toolkit.getDefaultToolkit().prepareImage(theImage,-1,-1,this);
          // Size may still be unknown (-1) right after prepareImage; only positive values replace
          // the 20x20 placeholder, and imageUpdate fills in the rest later.
          int obtW=theImage.getWidth(this);
          int obtH=theImage.getHeight(this);
          if(obtW>0) width=obtW;
          if(obtH>0) height=obtH;
      } finally {
        // make the space pilot drawn again
        setCursor(NORMAL_CURSOR);
      }
    }

      /**
        * Get the <code>Image</code> of this picture.
        **/

      public Image getImage() {
        return theImage;
      }

      public void dispose()
      {
          flushImage();
      }

      /**
        * Get the zoomed width of the picture.
        **/

      public int getWidth() {
        int zoom = getPilotViewport().getZoom();
        // Zoom is fixed-point with 256 meaning 100%. Example: width 300 at zoom 384 gives
        // 300*384>>8 = 450.
        return (width*zoom)>>8;
      }

      /**
        * Get the zoomed height of the picture.
        **/

      public int getHeight() {
        int zoom = getPilotViewport().getZoom();
        return (height*zoom)>>8;
      }

      /**
        * Scale the picture to the given size when painting.
        **/

      public void setSize(int width, int height)
      {
        forcedWidth = width;
        forcedHeight = height;
      }

    protected void setZoom(int zoom) {
      // new size does not need to be hold, it is computed automatically
      refreshViewport();
      if(component != null) {
        // as the container may be the page, update it too.
        component.updateYourself();
      }
    }

      /**
        * Paint method. If there is an image, it is painted into
        * <var>g</var> however necessary (scaling or not).
        **/

      public void paint(Graphics g)
      {
          if(theImage != null) {
            int zoom = getPilotViewport().getZoom();
            // Forced size takes precedence over zoom and requires both dimensions to be
            // non-negative.
            if(forcedWidth >= 0 && forcedHeight >= 0) {
              // No influence from the current zoom factor.
              g.drawImage(theImage, 0, 0, forcedWidth, forcedHeight,
                          0, 0, width, height, this);
            } else if (zoom != 256) {
              // Both sides use the same factor, so the aspect ratio is kept. Example: 200x100 at
              // zoom 128 draws 100x50.
              int w1 = (width * zoom) >> 8; // keep aspect
              int h1 = (height * zoom) >> 8;
              g.drawImage(theImage, 0, 0, w1, h1, 0, 0, width, height, this);
            }
            else
              g.drawImage(theImage, 0, 0, width, height, this);
          }
      }

      /**
        * Updates by the async image retriever thread.
        **/
      public boolean imageUpdate(Image img, int flags, int x, int y,
                                 int w, int h) {
          // width updated
          if ((flags & ImageObserver.WIDTH)!=0) {
              width=w;
          }
          // height updated
          if ((flags & ImageObserver.HEIGHT)!=0) {
              height=h;
          }
          // A redraw is only requested for size changes and completed frames or images, not for
          // each partial scanline.
          if ((flags & (ImageObserver.WIDTH | ImageObserver.HEIGHT | ImageObserver.FRAMEBITS | ImageObserver.ALLBITS))!=0) {
            // Currently the whole image is updated
            refreshViewport();
            if(component != null) {
               component.updateYourself();
            }
          }
          // This stops the asynchronous update when the image is complete or on error or abort.
          return (flags & (ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR))==0;
      }

    /**
      * Called on demand and creates an image producer that <em>may</em> be
      * capable to produce PNG images.
      */
    ImageProducer createPngImageProducer(ContentLoader loader) {
      ImageProducer candidate = null;
      // Check the 3P SIXLEGS package availability
      
      try {
        // Reflective access to the image code, so referencing it in this
        // pilot can be avoided.
        candidate = (ImageProducer)Class.forName("com.sixlegs.image.png.PngImage")
                                     .getConstructor(new Class[] {
                                         InputStream.class
                                     })
                                     .newInstance(new Object[] {
                                         loader.getInputStream()
                                     });
      } catch(Exception ex) {
        // no handler possible, null indicates problem
        candidate = null;
      }
      return candidate;
    }

    private void setCursor(Cursor cursor) {
        if(component != null) {
            component.setCursor(cursor);
        }
    }

}
