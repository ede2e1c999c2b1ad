package ice.pilots.html4;

import ice.storm.DynEnv;

import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLAreaElement;

/**
 * The AREA element (tag 6): one region of an image map. It has no box of its own; its shape
 * (rect, circle, poly or default) and coords are taken relative to the image that uses the map.
 */
public class DAreaElement extends DElement implements HTMLAreaElement
{
    protected DAreaElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    //-- shape

    private static final int RECT = 0, CIRCLE = 1, POLY = 2, DEFAULT = 3;

    private int getShapeType()
    {
        String shape = getAttribute(99);
        // A missing shape, or one not recognised below, counts as a rectangle.
        if(shape == null) return RECT;
        shape = shape.trim().toLowerCase();
        // Matching is by prefix, so "circ" and "circle" both give CIRCLE, and "poly" and "polygon"
        // both give POLY; only the exact word "default" gives DEFAULT.
        if(shape.startsWith("circ")) return CIRCLE;
        if(shape.startsWith("poly")) return POLY;
        if(shape.equals("default")) return DEFAULT;
        return RECT;
    }

    /**
     * The coords in pixels; percentages are taken of the image width (even entries) or height
     * (odd entries), and a circle's radius of the smaller side.
     */
    private int[] getPixelCoords(int shape, int width, int height)
    {
        String coords = getAttribute(32);
        // Without coords every shape but DEFAULT then misses every point and has an empty bounding
        // rectangle.
        if(coords == null) return new int[0];
        CoordsList list = new CoordsList(coords);
        int[] values = list.getListOfValues();
        int[] types = list.getListOfTypes();
        int[] result = new int[values.length];
        for(int i = 0; i < values.length; i++)
        {
            int v = values[i];
            if(types[i] == CoordsList.PERCENT)
            {
                // Even entries are x values and take the width; odd entries are y values and take
                // the height.
                int base = (i & 1) == 0 ? width : height;
                // A circle's third entry is its radius, which belongs to neither axis, so it takes
                // the smaller side: 50% on a 200x100 image is 50 pixels.
                if(shape == CIRCLE && i == 2) base = Math.min(width, height);
                // Widened to long so the product cannot overflow before the division; 25% of 300
                // gives 75.
                v = (int)((long)v * base / 100);
            }
            result[i] = v;
        }
        return result;
    }

    /**
     * Whether the point (relative to the image's top left corner) lies in this area, for an image
     * of the given size.
     */
    public boolean containsPoint(int x, int y, int width, int height)
    {
        int shape = getShapeType();
        if(shape == DEFAULT) return x >= 0 && y >= 0 && x < width && y < height;
        int[] c = getPixelCoords(shape, width, height);
        if(shape == CIRCLE)
        {
            if(c.length < 3) return false;
            // Done in long so squaring a large distance cannot overflow int.
            long dx = x - c[0];
            long dy = y - c[1];
            // Points exactly on the edge count as inside.
            return dx * dx + dy * dy <= (long)c[2] * c[2];
        }
        if(shape == POLY)
        {
            // A polygon needs at least three points (six numbers); with fewer it never contains a
            // point.
            if(c.length < 6) return false;
            return toPolygon(c).contains(x, y);
        }
        // The corners may come in either order, and both edges count as inside; numbers after the
        // fourth are ignored.
        if(c.length < 4) return false;
        int left = Math.min(c[0], c[2]);
        int right = Math.max(c[0], c[2]);
        int top = Math.min(c[1], c[3]);
        int bottom = Math.max(c[1], c[3]);
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * The bounding rectangle of this area relative to the image's top left corner.
     */
    public Rectangle getShapeBounds(int width, int height)
    {
        int shape = getShapeType();
        if(shape == DEFAULT) return new Rectangle(0, 0, width, height);
        int[] c = getPixelCoords(shape, width, height);
        if(shape == CIRCLE)
        {
            if(c.length < 3) return new Rectangle();
            // The width 2r+1 covers the centre pixel plus r pixels on each side: radius 5 at
            // (10,10) gives a rectangle at (5,5) of 11x11.
            return new Rectangle(c[0] - c[2], c[1] - c[2], 2 * c[2] + 1, 2 * c[2] + 1);
        }
        if(shape == POLY)
        {
            if(c.length < 6) return new Rectangle();
            return toPolygon(c).getBounds();
        }
        if(c.length < 4) return new Rectangle();
        int left = Math.min(c[0], c[2]);
        int top = Math.min(c[1], c[3]);
        // The +1 matches the inclusive edges of containsPoint: coords 10,10,20,20 give an 11x11
        // rectangle.
        return new Rectangle(left, top, Math.abs(c[2] - c[0]) + 1, Math.abs(c[3] - c[1]) + 1);
    }

    private static Polygon toPolygon(int[] c)
    {
        Polygon p = new Polygon();
        // An odd trailing number has no partner and is dropped.
        for(int i = 0; i + 1 < c.length; i += 2) p.addPoint(c[i], c[i + 1]);
        return p;
    }

    //-- position in the document

    /**
     * The MAP this area belongs to, or null.
     */
    DMapElement getDMap()
    {
        // Walks past any elements in between, so the area need not be a direct child of its MAP.
        for(DNode p = parent; p != null; p = p.parent)
        {
            if(p instanceof DMapElement) return (DMapElement)p;
        }
        return null;
    }

    /**
     * The first IMG, INPUT or OBJECT element whose usemap names this area's map, or null.
     */
    DElement findMapUser()
    {
        DMapElement map = getDMap();
        if(map == null) return null;
        // The tag order decides ties: any IMG using the map wins over an INPUT, and an INPUT over
        // an OBJECT, whatever their order in the document.
        String[] tags = {"img", "input", "object"};
        for(int t = 0; t < tags.length; t++)
        {
            NodeList list = doc.getElementsByTagName(tags[t]);
            int n = list.getLength();
            for(int i = 0; i < n; i++)
            {
                DElement e = (DElement)list.item(i);
                if(map.isUsedBy(e)) return e;
            }
        }
        return null;
    }

    /**
     * Sets the rectangle to this area's bounds in document coordinates, from its shape and the
     * position of the image that uses the map. Unchanged when that image has no box.
     */
    void findBoundingBox(Rectangle rectangle)
    {
        DElement image = findMapUser();
        if(image == null) return;
        CSSLayout layout = doc.pilot.getCSSLayout();
        CSSBox box = layout.findCSSBox(image);
        if(box == null) return;
        // When the element's box wraps an object box, the area is measured against that inner box.
        CSSBox imageBox = layout.getWrappedObjectBoxOrNull(box);
        if(imageBox == null) imageBox = box;
        Point origin = new Point();
        imageBox.findAbsolutePosition(origin);
        // Uses the laid-out size of the box, so percentage coords follow the rendered image.
        Rectangle r = getShapeBounds(imageBox.width, imageBox.height);
        rectangle.setBounds(origin.x + r.x, origin.y + r.y, r.width, r.height);
    }

    //-- HTMLAreaElement

    public String getAccessKey()
    {
        return getAttribute(4);
    }

    public void setAccessKey(String s)
    {
        setAttribute(4, s);
    }

    public String getAlt()
    {
        return getAttribute(8);
    }

    public void setAlt(String s)
    {
        setAttribute(8, s);
    }

    public String getCoords()
    {
        return getAttribute(32);
    }

    public void setCoords(String s)
    {
        setAttribute(32, s);
    }

    /**
     * The href resolved against the document base, or null.
     */
    public String getHref()
    {
        String href = getAttribute(46);
        // Trimmed so that whitespace around the attribute value does not reach the URL.
        return href != null ? doc.resolveUrl(href.trim()) : null;
    }

    public void setHref(String s)
    {
        setAttribute(46, s);
    }

    public boolean getNoHref()
    {
        return getAttribute(64) != null;
    }

    public void setNoHref(boolean b)
    {
        // getNoHref reads only whether the attribute is present, so the stored text does not
        // matter.
        setAttribute(64, b ? "nohref" : null);
    }

    public String getShape()
    {
        return getAttribute(99);
    }

    public void setShape(String s)
    {
        setAttribute(99, s);
    }

    public int getTabIndex()
    {
        return DInputElement.parseInt(getAttribute(107), 0);
    }

    public void setTabIndex(int i)
    {
        setAttribute(107, Integer.toString(i));
    }

    public String getTarget()
    {
        return getAttribute(108);
    }

    public void setTarget(String s)
    {
        setAttribute(108, s);
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        if(name.equals("href")) return getHref();
        if(name.equals("target")) return getTarget();
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if(name.equals("href")) { setHref(env.toStr(value)); return 1; }
        if(name.equals("target")) { setTarget(env.toStr(value)); return 1; }
        return super.setDynamicValue(name, value, env);
    }
}
