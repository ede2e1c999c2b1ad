/*
 * Base class for the boxes of a CSS layout tree. It keeps the links to the parent box, the DOM
 * element, the style attributes and the layout, along with geometry fields, and it supplies
 * default layout, query and paint methods that subclasses override. It paints a box's background
 * color and image, which may be positioned, zoomed or tiled, and its four borders with mitered
 * corners. As the ImageObserver for its background image, it repaints when loading finishes and
 * may replace a small image with a larger pre-tiled copy, built either on an offscreen image or
 * from grabbed pixels in transparentTilingImpl. Repaint requests go through cssLayout.docPane, so
 * a box detached by dispose no longer repaints.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;

/**
 * The box is the ImageObserver for its own background image, so loading progress comes back
 * through imageUpdate.
 */
abstract class CSSBox implements ImageObserver {
    /**
     * getType values; the base class reports BOX_DEFAULT.
     */
    static final int BOX_INLINE = 0, BOX_BLOCK = 1, BOX_FLOAT_PLACEHOLDER = 2, BOX_DEFAULT = 3;

    /**
     * Shared by every box; each constructor call increments it before storing it, so the first box
     * gets id 1.
     */
    protected static int idCounter = 0;
    protected int boxId;

    protected CSSLayout cssLayout;
    protected CSSBox parentBox;
    protected CSSBox next;

    protected DElement element;

    /**
     * Target size in pixels for pre-tiling: a small repeating image is copied side by side until
     * each repeating axis reaches at least this size.
     */
    private static final int tileOptMaxSize = 64;
    /**
     * Images narrower or shorter than this are candidates for pre-tiling; read once in the static
     * initializer and clamped to 0..32.
     */
    private static int tileOptThreshold;
    private static boolean useTransparentTiling;

    CSSAttribs css;
    /**
     * When positive, setVisibility also updates the dynamic style variants stored for this box's
     * DOM node.
     */
    byte dynamic = 0;

    int numBreaks;
    int totalWidth;

    protected int _startingCharOffset;
    protected int _startingWordOffset;
    protected int _startingSentenceOffset;

    /**
     * invalidate zeroes minWidth on this box and each ancestor.
     */
    int minWidth,
        maxWidth;
    /**
     * Offsets relative to the parent box; findAbsolutePosition sums them up the parent chain.
     */
    int ox, oy;
    int width, height;

    protected CSSBox(DElement element, CSSAttribs css, CSSLayout cssLayout) {
        this.element = element;
        this.css = css;
        this.cssLayout = cssLayout;
        // Pre-increment, so ids start at 1 and each box gets a new one.
        boxId = ++idCounter;
    }

    protected CSSBox(CSSLayout cssLayout) {
        this(null, null, cssLayout);
    }

    /**
     * Cuts the links to the tree and the layout; afterwards reqRepaint only traces and imageUpdate
     * returns false at once.
     */
    void dispose() {
        parentBox = null;
        cssLayout = null;
        next = null;
    }

    /**
     * Returns true only when this box's own attributes carry the explicit-visibility flag. Dynamic
     * variants are updated whatever the result, each only if it carries the flag itself.
     */
    protected final boolean setVisibility(short visibility) {
        // misc bit 0x20 marks an explicit visibility, bit 1 holds its value
        if (dynamic > 0) {
            CSSAttribs[] attribs_array = (CSSAttribs[])cssLayout.dynamicStyles.get(getDomNode());
            if (attribs_array != null) {
                for (int i = 0; i < attribs_array.length; ++i) {
                    CSSAttribs ca = attribs_array[i];
                    if (ca != null && (ca.misc & 0x20) != 0) {
                        ca.misc &= ~1;
                        ca.misc |= (visibility & 1);
                    }
                }
            }
        }

        // Clears bit 0 and copies in the low bit of visibility, leaving every other misc bit as it
        // was.
        if ((css.misc & 0x20) != 0) {
            css.misc &= ~1;
            css.misc |= (visibility & 1);
            return true;
        }
        return false;
    }

    public CSSAttribs getCSSAttribs() {
        return css;
    }

    /**
     * The base version touches only this box, and only when propagate is set; the boolean result
     * of setVisibility is dropped.
     */
    void propagateVisibility(short visibility, boolean propagate) {
        if (propagate) setVisibility(visibility);
    }

    void notifyChildrenGenerated() {}

    CSSBox getLast()                             { return null;       }
    void setParentBox(CSSBox parentBox)          { this.parentBox = parentBox; }
    final CSSBox getParentBox()                  { return parentBox;  }
    CSSBox getFirstChild()                       { return null;       }
    int getType()                                { return BOX_DEFAULT; }
    /**
     * Walks from this box to the root, so an ancestor's cached minWidth is also reset when a
     * descendant changes.
     */
    void invalidate()                            { for (CSSBox box = this; box != null; box = box.parentBox) box.minWidth = 0; }
    /**
     * The base box is its own hit target: p receives the same x and y it was given.
     */
    CSSBox getBoxAt(int x, int y, Point p)       { p.x = x; p.y = y; return this; }
    /**
     * Delegated upward until a box overrides it; at the root, with no parent, nothing happens.
     */
    void applyDynamicStyle(int eventType)        { if (parentBox != null) parentBox.applyDynamicStyle(eventType); }
    /**
     * Adds rather than sets, so the caller seeds p. A box at ox 10 inside a parent at ox 5 under a
     * root at ox 0 turns a p.x of 0 into 15.
     */
    void findAbsolutePosition(Point p)           { p.x += ox; p.y += oy; if (parentBox != null) parentBox.findAbsolutePosition(p); }
    void findAbsolutePosition_int(Point p)       { findAbsolutePosition(p); }
    void findBoundingBox(Rectangle r)            {}
    DNode getDomNode()                           { return null; }
    int calcBreaks()                             { return 0; }
    int getBreaks(int[] breaks, int offset)      { return 0; }
    /**
     * The result uses the packing of wrapDescentAscent; 0 unpacks to descent, ascent and line
     * height all 0.
     */
    long getChunkDescentAscent(int offset, int len, LineBox lineBox) { return 0; }
    void paintChunk(Graphics g, int offset, int len, LineBox lineBox, int id) { }
    int getCount(int type, Point p)              { return 0; }
    String getText(int type, int index, AccessPosition position) { return null; }
    CSSBox findChildByIndex_r(int type, int index, Point p) { return null; }
    /**
     * -1 means the box has no character offset.
     */
    int getStartingCharacterOffset()             { return -1; }

    void calcMinMaxWidths() {};

    void layout(int containingWidth, int containingHeight, FloatManager floatManager) {};

    void paint(Graphics g) {};

    CSSBox addChild(CSSBox box)                  { return this; }

    void reqReflow()  { cssLayout.refresh(); }

    /**
     * Repaints this box's bounding box grown by cssLayout.maxOutlineWidth on every side, plus one
     * pixel in width and height. A box at (10,20) of size 100x50 with outline 2 asks for
     * (8,18,105,55). The base findBoundingBox leaves the rectangle empty, so a box that does not
     * override it requests nothing.
     */
    void reqRepaint()           {
        if (cssLayout != null && cssLayout.docPane != null) {
            Rectangle re = new Rectangle();
            findBoundingBox(re);
            // A zero width means there is nothing on screen to refresh.
            if (re.width != 0) {
                int outline = cssLayout.maxOutlineWidth;
                cssLayout.docPane.reqRepaint(re.x - outline,
                                             re.y - outline,
                                             re.width + 1 + 2 * outline,
                                             re.height + 1 + 2 * outline);
            }
        } else {
            if (Debug.trace) Debug.trace("Could not repaint " + this);
        }
    }

    public String toString() {
        DNode ne = getDomNode();
        String n = "NoNode";
        if (ne != null) {
            n = ne.toString();
        }
        return super.toString() + "[" + n + "]";
    }

    /**
     * Fills the part of the box inside clipRect with the background color, then draws the
     * background image over it. x, y, w and h are the box area; scrollOffset is passed on for
     * pane-relative images.
     */
    protected void paintBackground(Graphics g, Rectangle clipRect, int x, int y, int w, int h, int scrollOffset) {
        Color bg_color = css.background_color;
        Image bg_image = null;
        if (css.background_image instanceof Image) {
            bg_image = (Image)css.background_image;
        }

        // The top box with no color of its own takes over its first child's background image and
        // color and falls back to white. Because the result is stored in its own css, bg_color is
        // no longer null on later paints and this block is skipped.
        if (cssLayout.topBox == this && bg_color == null) {
            CSSBox child = getFirstChild();
            if (child != null) {
                if (bg_image == null) {
                    Object clientData = child.css.background_image;
                    if (clientData instanceof Image) {
                        bg_image = (Image)clientData;
                        // The child's copy is cleared so the background is painted only once, by
                        // the top box.
                        child.css.background_image = null;
                        css.background_params = child.css.background_params;
                        ThePilot.prepareImage(bg_image, this);
                        css.background_image = bg_image;
                    }
                }
                bg_color = child.css.background_color;
                child.css.background_color = null;
            }
            if (bg_color == null)
                bg_color = Color.white;
            css.background_color = bg_color;
        }

        if (bg_image == null && bg_color == null)
            return;

        // The unclipped size is kept for positioning and tiling the image, since w and h are cut
        // to the clip below.
        int domW = w, domH = h;

        // Clips the horizontal span. With x 0, w 200 and a clip at x 50 of width 100: w becomes
        // 150, x becomes 50, and w is then cut to 100. With x 10, w 200 and a clip at x 0 of width
        // 80, the else branch sets w to 80 - 10 = 70.
        if (clipRect.x - x > 0) {
            w -= clipRect.x - x;
            x = clipRect.x;
            if (clipRect.width < w)
                w = clipRect.width;
        } else if (clipRect.width + (clipRect.x - x) < w) {
            w = clipRect.width + (clipRect.x - x);
        }
        if (clipRect.y - y > 0) {
            h -= clipRect.y - y;
            y = clipRect.y;
            if (clipRect.height < h)
                h = clipRect.height;
        } else if (clipRect.height + (clipRect.y - y) < h) {
            h = clipRect.height + (clipRect.y - y);
        }

        // No overlap with the clip, so there is nothing to paint.
        if (w <= 0 || h <= 0)
            return;

        if (bg_color != null) {
            g.setColor(bg_color);
            g.fillRect(x, y, w, h);
        }

        if (bg_image != null) {
            paintBackgroundImage(g, bg_image, domW, domH, x, y, w, h, scrollOffset);
        }
    }

    private void paintBackgroundImage(Graphics g, Image bg_image, int domW, int domH, int x, int y, int w, int h, int scrollOffset) {
        // A size below 1 means the image is not yet loaded; this observer is called back later and
        // paints then.
        int iw = bg_image.getWidth(this);
        int ih = bg_image.getHeight(this);
        if (iw < 1 || ih < 1) return;

        // background_params bit 1: no horizontal repeat, bit 2: no vertical repeat
        boolean tilex = 0 == (css.background_params & 1);
        boolean tiley = 0 == (css.background_params & 2);
        // Small images with all-default params are skipped here. pretileImage replaces them with a
        // larger tiled copy and sets bit 8, which makes background_params non-zero, so the
        // replacement is drawn on the next paint. A single-pixel image is not pre-tiled, so it
        // goes on to be stretched below.
        if ((iw < tileOptThreshold || ih < tileOptThreshold) && css.background_params == 0 && (iw > 1 || ih > 1)) {
            return;
        }

        // A single-pixel image that repeats on both axes is stretched over the clipped area in one
        // scaled draw.
        if (iw == 1 && ih == 1 && tilex && tiley) {
            g.drawImage(bg_image, x, y, x + w, y + h, 0, 0, 1, 1, this);
            return;
        }

        int bg_w = iw;
        int bg_h = ih;

        // Zoom is 8.8 fixed point, so 256 is 1:1. The image's shorter side is kept at no less than
        // 64 pixels after scaling: a 32x40 image at zoom 128 would shrink to 16 wide, so scale
        // becomes 16384 / 32 = 512, giving 64x80.
        int zoom = cssLayout.getLayoutZoom();
        if (zoom != 256) {
            int scale = zoom;
            if (bg_h > bg_w) {
                if (scale * bg_w >> 8 < 64)             scale = 16384 / bg_w;
            } else {
                if (scale * bg_h >> 8 < 64)             scale = 16384 / bg_h;
            }
            bg_w = bg_w * scale >> 8;
            bg_h = bg_h * scale >> 8;
        }

        // bit 4: background is positioned relative to the pane
        int areaW = domW, areaH = domH;
        // With bit 4 the image is positioned against the pane's size instead of the box's.
        if ((css.background_params & 4) != 0) {
            areaW = cssLayout.docPane.getPaneWidth();
            areaH = cssLayout.docPane.getPaneHeight();
        }

        int xstart = 0, ystart = 0;
        // Any of bits 0x10 to 0x100 selects edge or center placement. Both axes start centered: an
        // area of 200 with an image of 50 gives 75. 0x100 and 0x10 then move x to the start or
        // end, with 0x10 winning when both are set, and 0x40 and 0x80 do the same for y. A set bit
        // with no branch of its own leaves its axis centered.
        if ((css.background_params & 0x1f0) > 0) {
            xstart = (areaW / 2) - (bg_w / 2);
            ystart = (areaH / 2) - (bg_h / 2);

            if ((css.background_params & 0x100) > 0) {
                xstart = 0;
            }

            if ((css.background_params & 0x10) > 0) {
                xstart = areaW - bg_w;
            }

            if ((css.background_params & 0x40) > 0) {
                ystart = 0;
            }

            if ((css.background_params & 0x80) > 0) {
                ystart = areaH - bg_h;
            }

        } else {
            // Bits 0x200 and 0x400 give an explicit position on each axis. When the
            // percentage_flag bit is set, the value is a percentage of the free space: an area of
            // 200, an image of 50 and 25 give (200 - 50) * 25 / 100 = 37.
            if ((css.background_params & 0x200) > 0) {
                if ((css.percentage_flag & 1) > 0) {
                    xstart = (areaW - bg_w) * css.background_position_x / 100;
                } else {
                    xstart = css.background_position_x;
                }
            }
            if ((css.background_params & 0x400) > 0) {
                if ((css.percentage_flag & 2) > 0) {
                    ystart = (areaH - bg_h) * css.background_position_y / 100;
                } else {
                    ystart = css.background_position_y;
                }
            }
        }

        // Draws on a copy clipped to the box's own area, so tiles cannot spill outside the box and
        // the caller's Graphics keeps its clip. It is disposed at the end.
        g = g.create(0, 0, domW, domH);

        int docW, docH;
        // For a pane-relative image, cachedPoint starts at the negated scroll position and
        // findAbsolutePosition adds the box's offsets. Subtracting the result from the start keeps
        // the image fixed against the pane while the content scrolls, and tiling then runs over
        // the whole document size.
        if ((css.background_params & 4) != 0) {
            int scroll_x = 0, scroll_y = 0;
            if (cssLayout != null && cssLayout.docPane != null) {
                scroll_x = cssLayout.docPane.getScrollX();
                scroll_y = cssLayout.docPane.getScrollY();
            }

            // cachedPoint is one static scratch point shared by all boxes.
            cachedPoint.x = -scroll_x;
            cachedPoint.y = -scroll_y - scrollOffset;
            findAbsolutePosition(cachedPoint);

            xstart -= cachedPoint.x;
            ystart -= cachedPoint.y;

            docW = cssLayout.docPane.getDocWidth();
            docH = cssLayout.docPane.getDocHeight();
        } else {
            docW = domW;
            docH = domH;
        }

        int startY = ystart, startX = xstart;

        // Starts one tile before the origin so the area is covered from its first pixel. With
        // xstart 75 and bg_w 50, startX is 25 - 50 = -25 and tiles fall at -25, 25, 75 and so on.
        // A negative xstart, such as -30, gives -80, which still covers 0.
        if (tilex) {
            startX = xstart % bg_w - bg_w;
        }
        if (tiley) {
            startY = ystart % bg_h - bg_h;
        }

        // Without repetition on an axis, the break after the first draw leaves a single placement
        // at the computed start.
        for (int currY = startY; currY < docH; currY += bg_h) {
            for (int currX = startX; currX < docW; currX += bg_w) {
                if (zoom != 256) {
                    // Scaled draw at the zoomed tile size; at 1:1 the image is drawn at its
                    // natural size.
                    g.drawImage(bg_image, currX, currY, bg_w, bg_h, this);
                } else {
                    g.drawImage(bg_image, currX, currY, this);
                }
                if (!tilex) break;
            }
            if (!tiley) break;
        }
        g.dispose();
    }

    /**
     * Before this call css.background_image holds the URL string; afterwards it holds the object
     * from the pilot's object pool. When ThePilot.prepareImage reports true, imageUpdate runs
     * directly with ALLBITS, taking the same path as an asynchronous completion.
     */
    void loadBackgroundImage(DDocument doc) {
        String str = doc.resolveUrl((String)css.background_image);
        Object clientData = doc.getPilot().objectPool.loadImage(str);
        css.background_image = clientData;
        if (clientData != null) {
            Image bg_image = (Image)clientData;
            if (ThePilot.prepareImage(bg_image, this)) {
                imageUpdate(bg_image, ImageObserver.ALLBITS, 0, 0, -1, -1);
            }
        }
    }

    /**
     * Per ImageObserver, returning true asks for more updates and false stops them. A detached box
     * stops at once.
     */
    public boolean imageUpdate(Image bg_image, int status, int a, int b, int c, int d) {
        if (cssLayout == null || cssLayout.docPane == null)
            return false;
        // On an abort or error, or when the image is no longer the one stored as the background,
        // the stored background image is cleared and the box repainted.
        if ((status & (ImageObserver.ABORT|ImageObserver.ERROR)) != 0 || css.background_image != bg_image) {
            if (css != null) {
                css.background_image = null;
                reqRepaint();
            }
            return false;
        }

        boolean doRepaint = (status & ImageObserver.ALLBITS) != 0;
        boolean doAnim = (status & ImageObserver.FRAMEBITS) != 0;
        // Partial progress repaints nothing but keeps the updates coming.
        if (!doRepaint && !doAnim) return true;

        boolean isTiled = false;
        if (cssLayout != null && cssLayout.docPane != null) {
            if (css != null) {
                // A complete image or frame may be swapped for a pre-tiled copy; pretileImage then
                // requests its own repaint, or leaves the repaint to the pixel grab it starts.
                isTiled = pretileImage(bg_image);
            }

            if (!isTiled)
                reqRepaint();
        }
        // Updates continue only for animation frames when the layout animates images, no pre-tiled
        // copy was made and the background is still set.
        if (doAnim && cssLayout.doImageAnimation && !isTiled && css.background_image != null) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when a pre-tiled replacement has been made or started. It returns false for
     * unknown sizes, a single pixel, images already at or above the threshold on both axes, or
     * when no repeating axis needs widening.
     */
    private boolean pretileImage(Image img) {
        int w = img.getWidth(null), h = img.getHeight(null);
        if (w <= 0 || h <= 0) return false;
        if (w == 1 && h == 1) {
            return false;
        }
        // With a threshold of 0 every loaded image passes this test, so pre-tiling is off.
        if (w >= tileOptThreshold && h >= tileOptThreshold) {
            return false;
        }
        int mult_x = 1, mult_y = 1;
        // Rounds up to whole copies: a width of 10 needs (64 + 9) / 10 = 7 copies, 70 pixels. An
        // axis that does not repeat, or is already 64 or more, stays at 1.
        if (w < tileOptMaxSize && 0 == (css.background_params & 1)) {
            mult_x = (tileOptMaxSize + w - 1) / w;
        }
        if (h < tileOptMaxSize && 0 == (css.background_params & 2)) {
            mult_y = (tileOptMaxSize + h - 1) / h;
        }
        if (mult_x == 1 && mult_y == 1) {
            return false;
        }
        // The pixel grab is handed to CSSBoxClosure and true is returned at once, so imageUpdate
        // skips its repaint; the replacement image is not set here.
        if (useTransparentTiling) {
            new CSSBoxClosure(this, img, 0, 0, w, h, false, w, h, mult_x, mult_y).startGrabbing();
            return true;
        }

        // Opaque path: the copies are drawn into an offscreen image made by the pane, which then
        // replaces the original as the background.
        Image new_img = cssLayout.docPane.createImage(mult_x * w, mult_y * h);
        Graphics g = new_img.getGraphics();
        try {
            for (int y = 0; y < mult_y; ++y) {
                for (int x = 0; x < mult_x; ++x) {
                    g.drawImage(img, x * w, y * h, null);
                }
            }
        } finally {
            g.dispose();
        }
        // bit 8: image is already pre-tiled
        css.background_params |= 8;
        css.background_image = new_img;
        reqRepaint();
        return true;
    }

    /**
     * Builds a tiled image from raw pixels. Null pixels or a null color model drop the background
     * image entirely. The new buffer matches the source element type, byte or int. For a 10x8
     * source with multipliers 7 and 8, the buffer is 70x64.
     */
    void transparentTilingImpl(Object pixels, ColorModel cm, int w, int h, int mult_x, int mult_y) {
        if (pixels == null || cm == null) {
            css.background_image = null;
            reqRepaint();
            return;
        }
        Object pixelsNew;
        int wNew = w * mult_x, hNew = h * mult_y;
        int totalSize = wNew * hNew;
        if (pixels instanceof byte[]) {
            pixelsNew = new byte[totalSize];
        } else {
            pixelsNew = new int[totalSize];
        }
        for (int currY = 0; currY != h; ++currY) {
            // Each source row, taken with a scanline stride of w, goes to the start of its new row
            // and is then repeated across it.
            System.arraycopy(pixels, currY * w, pixelsNew, currY * wNew, w);
            tileBlock(pixelsNew, currY * wNew, w, mult_x);
        }
        // The first h rows, h * wNew elements in all, form one block that is repeated mult_y times
        // down the buffer.
        tileBlock(pixelsNew, 0, h * wNew, mult_y);

        MemoryImageSource mis;
        if (pixels instanceof byte[]) mis = new MemoryImageSource(wNew, hNew, cm, (byte[])pixelsNew, 0, wNew);
        else                          mis = new MemoryImageSource(wNew, hNew, cm, (int[])pixelsNew,  0, wNew);

        Image new_img = Toolkit.getDefaultToolkit().createImage(mis);
        css.background_params |= 8;
        css.background_image = new_img;
        reqRepaint();
    }

    /**
     * Fills mult_y consecutive blocks of w1 elements from the first one by doubling the filled
     * region. With mult_y 7: copy 1 block (2 filled), copy 2 (4 filled), then the remaining 3 from
     * the start, making 7. A mult_y of 1 copies nothing.
     */
    private static void tileBlock(Object pixels, int yOffset, int w1, int mult_y) {
        int i = 1;
        while (i * 2 <= mult_y) {
            System.arraycopy(pixels, yOffset,
                             pixels, yOffset + i * w1, i * w1);
            i *= 2;
        }
        System.arraycopy(pixels, yOffset,
                         pixels, yOffset + i * w1, (mult_y - i) * w1);
    }

    /**
     * Each side is drawn only when its flag is set, and top and bottom are skipped when they fall
     * outside the clip vertically. A missing color for styles 154 and 155 is taken from the
     * nearest background color up the parent chain, and otherwise from css.color. The resolved
     * color is written back into css, so later paints skip the lookup.
     */
    protected void paintBorders(Graphics g, Rectangle clipRect, int x, int y, int w, int h, boolean draw_top, boolean draw_bot, boolean draw_left, boolean draw_right) {
        int lw;
        Color color;
        if (draw_top && y + css.border_top_width > clipRect.y && y < clipRect.y + clipRect.height) {
            color = css.border_top_color;
            if (color == null && (css.border_top_style == 154 || css.border_top_style == 155)) {
                CSSBox box = this;
                while (box != null && color == null) {
                    color = box.css.background_color;
                    box = box.parentBox;
                }
            }
            if (color == null) color = css.color;
            css.border_top_color = color;
            // Transparent borders are skipped.
            if (color != CSSAttribs.COLOR_TRANSPARENT) {
                if (css.border_top_style != 148 && css.border_top_style != 149) {
                    // Style 154 darkens the top and left sides and brightens the bottom and right;
                    // 155 does the reverse.
                    if (css.border_top_style == 154) color = makeDark(color);
                    else if (css.border_top_style == 155) color = makeBright(color);
                    g.setColor(color);
                    // A width-n border is drawn as n one-pixel lines.
                    for (int i = 0; i < css.border_top_width; ++i)
                        g.drawLine(x, y + i, x + w - 1, y + i);
                } else {
                    g.setColor(color);
                    CSSUtil.drawStyledLine(g, x, y, x + w - 1, y, css.border_top_style, css.border_top_width);
                }
            }
        }
        if (draw_bot && y + h > clipRect.y && y + h - css.border_bottom_width < clipRect.y + clipRect.height) {
            color = css.border_bottom_color;
            if (color == null && (css.border_bottom_style == 154 || css.border_bottom_style == 155)) {
                CSSBox box = this;
                while (box != null && color == null) {
                    color = box.css.background_color;
                    box = box.parentBox;
                }
            }
            if (color == null) color = css.color;
            css.border_bottom_color = color;
            if (color != CSSAttribs.COLOR_TRANSPARENT) {
                if (css.border_bottom_style != 148 && css.border_bottom_style != 149) {
                    if (css.border_bottom_style == 154) color = makeBright(color);
                    else if (css.border_bottom_style == 155) color = makeDark(color);
                    g.setColor(color);
                    // Rows run from y + h - width down to y + h - 1, so the bottom border sits
                    // inside the box.
                    for (int i = css.border_bottom_width; i > 0; --i)
                        g.drawLine(x, y + h - i, x + w - 1, y + h - i);
                } else {
                    g.setColor(color);
                    CSSUtil.drawStyledLine(g, x, y + h - css.border_bottom_width, x + w - 1, y + h - css.border_bottom_width, css.border_bottom_style, css.border_bottom_width);
                }
            }
        }
        if (draw_left) {
            color = css.border_left_color;
            if (color == null && (css.border_left_style == 154 || css.border_left_style == 155)) {
                CSSBox box = this;
                while (box != null && color == null) {
                    color = box.css.background_color;
                    box = box.parentBox;
                }
            }
            if (color == null) color = css.color;
            css.border_left_color = color;
            if (color != CSSAttribs.COLOR_TRANSPARENT) {
                if (css.border_left_style != 148 && css.border_left_style != 149) {
                    if (css.border_left_style == 154) color = makeDark(color);
                    else if (css.border_left_style == 155) color = makeBright(color);
                    g.setColor(color);
                    lw = css.border_left_width;
                    // The span is clamped to the clip widened by lw at each end, so a tall border
                    // is not drawn far past the visible area.
                    int y1 = y, y2 = y + h;
                    if (y1 < clipRect.y - lw)               y1 = clipRect.y - lw;
                    if (y2 > clipRect.y + clipRect.height + lw) y2 = clipRect.y + clipRect.height + lw;

                    int d_top = 0, d_bot = 0;
                    int d_top_delta = 0, d_bot_delta = 0;
                    // Steps through the left border in 16.16 fixed point, so each column is
                    // shortened at the top by border_top_width/lw more than the last. This draws
                    // the diagonal miter where it meets the top border; for example, top 4 and
                    // left 2 step by 2 pixels per column. A zero-width border has no columns and
                    // no miter.
                    if (draw_top && lw > 0) d_top_delta = (css.border_top_width << 16) / lw;
                    if (draw_bot && lw > 0) d_bot_delta = (css.border_bottom_width << 16) / lw;

                    // Column i starts below the top miter and ends above the bottom miter.
                    for (int i = 0; i < lw; ++i) {
                        g.drawLine(x + i, y1 + (d_top >> 16),
                                   x + i, y2 - (d_bot >> 16) - 1);
                        d_top += d_top_delta;
                        d_bot += d_bot_delta;
                    }
                } else {
                    g.setColor(color);
                    CSSUtil.drawStyledLine(g, x, y, x, y + h - 1, css.border_left_style, css.border_left_width);
                }
            }
        }
        if (draw_right) {
            color = css.border_right_color;
            if (color == null && (css.border_right_style == 154 || css.border_right_style == 155)) {
                CSSBox box = this;
                while (box != null && color == null) {
                    color = box.css.background_color;
                    box = box.parentBox;
                }
            }
            if (color == null) color = css.color;
            css.border_right_color = color;
            if (color != CSSAttribs.COLOR_TRANSPARENT) {
                if (css.border_right_style != 148 && css.border_right_style != 149) {
                    if (css.border_right_style == 154) color = makeBright(color);
                    else if (css.border_right_style == 155) color = makeDark(color);
                    g.setColor(color);
                    lw = css.border_right_width;
                    int y1 = y, y2 = y + h;
                    if (y1 < clipRect.y - lw)               y1 = clipRect.y - lw;
                    if (y2 > clipRect.y + clipRect.height + lw) y2 = clipRect.y + clipRect.height + lw;
                    int d_top = 0, d_bot = 0;
                    int d_top_delta = 0, d_bot_delta = 0;
                    if (draw_top && lw > 0) d_top_delta = (css.border_top_width << 16) / lw;
                    if (draw_bot && lw > 0) d_bot_delta = (css.border_bottom_width << 16) / lw;
                    for (int i = 0; i < lw; ++i) {
                        // Right-border columns run from the box's last pixel column inward.
                        g.drawLine(x + w - i -1, y1 + (d_top >> 16),
                                   x + w - i -1, y2 - (d_bot >> 16) - 1);
                        d_top += d_top_delta;
                        d_bot += d_bot_delta;
                    }
                } else {
                    g.setColor(color);
                    CSSUtil.drawStyledLine(g, x +w-1-css.border_right_width, y, x +w-1-css.border_right_width, y + h - 1, css.border_right_style, css.border_right_width);
                }
            }
        }
    }

    /**
     * Black and white both map to gray: darkening black leaves it unchanged, and plain white would
     * vanish on a light page.
     */
    private final Color makeDark(Color color) {
        Color newColor;
        if (color.equals(Color.black))
            newColor = Color.gray;
        else if (color.equals(Color.white))
            newColor = Color.gray;
        else
            newColor = color.darker();
        return newColor;
    }

    /**
     * Brightens a color. Black and white map to light gray. Otherwise each channel is scaled by
     * 1.5 and capped at 255.
     */
    private final Color makeBright(Color color) {
        int r = color.getRed();
        int g = color.getGreen();
        int b = color.getBlue();

        if (r == 0 && g == 0 && b == 0)
            return Color.lightGray;
        if (r == 255 && g == 255 && b == 255)
            return Color.lightGray;

        // + binds tighter than >>, so this is (3 * r) / 2: 100 becomes 150, and 200 gives 300,
        // which is then capped to 255.
        r = (r << 1) + r >> 1;
        g = (g << 1) + g >> 1;
        b = (b << 1) + b >> 1;

        if (r > 255) r = 255;
        if (g > 255) g = 255;
        if (b > 255) b = 255;

        // When no channel changed, for example with all channels at 0 or 255 or a channel of 1,
        // zero channels are lifted: (0, 0, 255) becomes (128, 128, 255), and (255, 255, 0) becomes
        // white.
        if (r == color.getRed() && g == color.getGreen() && b == color.getBlue()) {
            if (b == 0) {
                b += 128;
                if (r == 255 && g == 255)
                    b += 127;
            }
            if (r == 0) r += 128;
            if (g == 0) g += 128;
        }

        return new Color(r, g, b);
    }

    /**
     * Packs three 16-bit values into one long: line height in bits 32 to 47, descent in 16 to 31,
     * ascent in 0 to 15. Values outside the signed 16-bit range wrap around.
     */
    static long wrapDescentAscent(int descent, int ascent, int lineHeight) {
        return ((long)(lineHeight & 0xFFFF) << 32) | ((long)(descent & 0xFFFF) << 16) | (ascent & 0xFFFF);
    }

    static int unwrapDescent(long value) {
        // The shift left then arithmetic shift right restores the sign, so a descent of -3, stored
        // as 0xFFFD, reads back as -3.
        return ((((int)(value) >> 16) & 0xFFFF) << 16) >> 16;
    }

    static int unwrapAscent(long value) {
        return (((int)(value) & 0xFFFF) << 16) >> 16;
    }

    static int unwrapLineHeight(long value) {
        return (((int)(value >> 32) & 0xFFFF) << 16) >> 16;
    }

    static {
        // Defaults to 32 and is clamped to 0..32; 0 turns pre-tiling off.
        tileOptThreshold = Defs.intProperty("ice.pilots.html4.tileOptThreshold", 32);
        if (tileOptThreshold < 0)       tileOptThreshold = 0;
        if (tileOptThreshold > 32)      tileOptThreshold = 32;
        // When true, pre-tiling uses grabbed pixels and transparentTilingImpl instead of drawing
        // onto an offscreen image.
        useTransparentTiling = Defs.booleanProperty("ice.pilots.html4.transparentTiling", true);
    }

    /**
     * Scratch point used by paintBackgroundImage for pane-relative positioning.
     */
    static Point cachedPoint = new Point();
    private static Rectangle tmp_rect = new Rectangle();
}
