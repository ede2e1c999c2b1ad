package ice.pilots.html4;

/**
 * Parses a comma-separated list of lengths such as "50, 30%, *, 2*" (frameset cols and rows,
 * area coords) into values and unit types.
 */
class CoordsList
{
    /** A length in pixels. */
    static final int PIXELS = 0;
    /** A percentage. */
    static final int PERCENT = 1;
    /** A relative length ("*", "2*"); the value is the weight. */
    static final int RELATIVE = 2;

    private int[] values;
    private int[] types;

    CoordsList(String list)
    {
        // A null list throws. Empty items, including a trailing comma, are skipped below, so the
        // result may hold fewer entries than commas suggest.
        String[] items = list.split(",");
        int count = 0;
        int[] v = new int[items.length];
        int[] t = new int[items.length];
        for(int i = 0; i < items.length; i++)
        {
            String item = items[i].trim();
            if(item.length() == 0)
            {
                // "a,,b" and a trailing comma give no entry
                continue;
            }
            int type = PIXELS;
            // Only the last character sets the unit, so "30 %" is a percentage of 30, and "50px"
            // is read as 50 pixels.
            char last = item.charAt(item.length() - 1);
            if(last == '%')
            {
                type = PERCENT;
                item = item.substring(0, item.length() - 1).trim();
            }
            else if(last == '*')
            {
                type = RELATIVE;
                item = item.substring(0, item.length() - 1).trim();
            }
            int value = parseNumber(item);
            // "*" gives no digits, so its value is 0; it, "0*" and "-2*" all get weight 1. Pixel
            // and percent values keep zero and negatives.
            if(type == RELATIVE && value <= 0) value = 1;
            v[count] = value;
            t[count] = type;
            count++;
        }
        // Both arrays are cut to count, so index i of each describes the same item.
        values = new int[count];
        types = new int[count];
        System.arraycopy(v, 0, values, 0, count);
        System.arraycopy(t, 0, types, 0, count);
    }

    /**
     * Reads the leading integer part ("33.5" gives 33, "-4" gives -4, "px" gives 0).
     */
    private static int parseNumber(String s)
    {
        int i = 0;
        int n = s.length();
        boolean negative = false;
        if(i < n && (s.charAt(i) == '-' || s.charAt(i) == '+'))
        {
            negative = s.charAt(i) == '-';
            i++;
        }
        int value = 0;
        for(; i < n; i++)
        {
            char c = s.charAt(i);
            // Reading stops at the first non-digit, so "33.5" gives 33.
            if(c < '0' || c > '9') break;
            value = value * 10 + (c - '0');
        }
        return negative ? -value : value;
    }

    int[] getListOfValues()
    {
        // This is the internal array itself; changing it changes this list.
        return values;
    }

    int[] getListOfTypes()
    {
        return types;
    }
}
