package ice.pilots.html4;

import java.awt.Color;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * Value helpers shared by the style code and the HTML elements: colour names, integer and length
 * parsing of attribute values, and dotted/dashed border lines.
 */
class CSSUtil {

    /**
     * Keys are lower case, and parseColor lowercases its input before the lookup, so names match
     * in any case.
     */
    private static final Hashtable colors = new Hashtable();

    static {
        // Name and Color pairs in turn; the loop below reads the table two entries at a time.
        Object[] table = {
            "black", new Color(0x000000), "silver", new Color(0xc0c0c0),
            "gray", new Color(0x808080), "grey", new Color(0x808080),
            "white", new Color(0xffffff), "maroon", new Color(0x800000),
            "red", new Color(0xff0000), "purple", new Color(0x800080),
            "fuchsia", new Color(0xff00ff), "green", new Color(0x008000),
            "lime", new Color(0x00ff00), "olive", new Color(0x808000),
            "yellow", new Color(0xffff00), "navy", new Color(0x000080),
            "blue", new Color(0x0000ff), "teal", new Color(0x008080),
            "aqua", new Color(0x00ffff), "orange", new Color(0xffa500),
        };
        for (int i = 0; i < table.length; i += 2) {
            colors.put(table[i], table[i + 1]);
        }
    }

    /**
     * Registers a colour name for CSS and HTML colour values.
     */
    static void addColorDefinition(String name, Color c) {
        // Lowercased to match parseColor's lookup. The same name registered again replaces the
        // earlier colour, built-in names included.
        colors.put(name.toLowerCase(), c);
    }

    /**
     * A colour name, #rgb, #rrggbb, rgb(r, g, b) (numbers or percentages), or, as HTML pages
     * write it, six hex digits without '#'. Null when it is none of these.
     */
    static Color parseColor(String s) {
        if (s == null) return null;
        s = s.trim();
        if (s.length() == 0) return null;
        // Names are tried before '#', rgb() and bare hex, so a registered name that is also six
        // hex digits gives the named colour.
        Color c = (Color)colors.get(s.toLowerCase());
        if (c != null) return c;
        if (s.charAt(0) == '#') {
            return parseHex(s.substring(1));
        }
        if (s.regionMatches(true, 0, "rgb(", 0, 4) && s.endsWith(")")) {
            String[] parts = s.substring(4, s.length() - 1).split(",");
            if (parts.length != 3) return null;
            int[] rgb = new int[3];
            for (int i = 0; i < 3; i++) {
                String p = parts[i].trim();
                try {
                    if (p.endsWith("%")) {
                        // Percentages scale to 0..255 and round: "50%" gives 127.5, then 128.
                        rgb[i] = Math.round(Float.parseFloat(p.substring(0, p.length() - 1)) * 255 / 100);
                    } else {
                        rgb[i] = Integer.parseInt(p);
                    }
                } catch (NumberFormatException e) {
                    return null;
                }
                // Out-of-range parts are clamped: "300" gives 255 and "-5" gives 0.
                rgb[i] = Math.max(0, Math.min(255, rgb[i]));
            }
            return new Color(rgb[0], rgb[1], rgb[2]);
        }
        // Bare hex is tried only for exactly six characters; parseHex rejects any non-hex digit.
        if (s.length() == 6) {
            return parseHex(s);
        }
        return null;
    }

    private static Color parseHex(String h) {
        int n = h.length();
        if (n != 3 && n != 6) return null;
        int v = 0;
        for (int i = 0; i < n; i++) {
            int d = Character.digit(h.charAt(i), 16);
            if (d < 0) return null;
            v = v * 16 + d;
            // In the three-digit form each digit is doubled: "f80" gives 0xff8800.
            if (n == 3) v = v * 16 + d;
        }
        return new Color(v);
    }

    static int parseInt(String s, int def) {
        // s must not be null, since its length is read here.
        return parseInt(s, 0, s.length(), def);
    }

    /**
     * The integer at the start of s[start, end), blanks around it allowed; def when there is
     * none.
     */
    static int parseInt(String s, int start, int end, int def) {
        while (start < end && s.charAt(start) <= ' ') start++;
        while (end > start && s.charAt(end - 1) <= ' ') end--;
        if (start == end) return def;
        boolean neg = false;
        if (s.charAt(start) == '-' || s.charAt(start) == '+') {
            neg = s.charAt(start) == '-';
            start++;
        }
        int v = 0;
        int i = start;
        while (i < end && Character.isDigit(s.charAt(i))) {
            v = v * 10 + (s.charAt(i) - '0');
            i++;
        }
        // A lone sign, no digits, or trailing text such as "12a" gives def.
        if (i == start || i != end) return def;
        return neg ? -v : v;
    }

    /**
     * Pixel length of an HTML width or height attribute ("100", "100px"); -1 when it is not a
     * pixel length (e.g. a percentage).
     */
    static int parseLength(String s) {
        if (s == null) return -1;
        s = s.trim();
        int end = s.length();
        // "px" is stripped in any case, but not when it is the whole string; then no digit is
        // found and the result is -1.
        if (end > 2 && s.regionMatches(true, end - 2, "px", 0, 2)) end -= 2;
        int i = 0;
        int v = 0;
        while (i < end && Character.isDigit(s.charAt(i))) {
            v = v * 10 + (s.charAt(i) - '0');
            i++;
        }
        // A leading sign or unit gives -1, so "-5" is not a length.
        if (i == 0) return -1;
        // "100.5" keeps the integer part
        if (i < end && s.charAt(i) == '.') {
            i++;
            while (i < end && Character.isDigit(s.charAt(i))) i++;
        }
        // Anything left over, such as '%' in "50%", gives -1.
        return i == end ? v : -1;
    }

    /**
     * Draws a dotted (148) or dashed (149) line of the given thickness in the current colour. The
     * thickness grows right of a vertical line and below a horizontal one.
     */
    static void drawStyledLine(Graphics g, int x1, int y1, int x2, int y2, int style, int width) {
        if (width <= 0) return;
        // Dots are width long and dashes 3 * width long, with width-long gaps. Width 2 dashed
        // draws 6 on and 2 off, repeating every 8 pixels.
        int on = style == 148 ? width : 3 * width;
        int off = width;
        // Lines with y1 == y2 are horizontal. Any other line is drawn vertical at x1, and x2 is
        // ignored.
        if (y1 == y2) {
            // Both end points are drawn. If x2 < x1, len is 0 or less and nothing is drawn.
            int len = x2 - x1 + 1;
            for (int p = 0; p < len; p += on + off) {
                // The last dot or dash is cut short at the end of the line.
                g.fillRect(x1 + p, y1, Math.min(on, len - p), width);
            }
        } else {
            int len = y2 - y1 + 1;
            for (int p = 0; p < len; p += on + off) {
                g.fillRect(x1, y1 + p, width, Math.min(on, len - p));
            }
        }
    }
}
