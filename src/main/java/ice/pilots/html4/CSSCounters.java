package ice.pilots.html4;

import java.util.Hashtable;
import java.util.Vector;

/**
 * CSS counters of one layout run. Each name has a stack of nested instances; the data vectors
 * hold name (String), value (Integer) pairs as CSSLookup makes them from counter-reset and
 * counter-increment.
 */
class CSSCounters {
    private Hashtable counters = new Hashtable();

    void clear() {
        counters.clear();
    }

    private Vector stack(String name, boolean create) {
        Vector v = (Vector)counters.get(name);
        if (v == null && create) {
            v = new Vector();
            counters.put(name, v);
        }
        return v;
    }

    /**
     * Opens a new instance of each counter with the given value.
     */
    void resetCounters(Vector data) {
        for (int i = 0; i + 1 < data.size(); i += 2) {
            stack((String)data.elementAt(i), true).addElement(new int[] {((Integer)data.elementAt(i + 1)).intValue()});
        }
    }

    /**
     * Closes the instances that the matching resetCounters opened.
     */
    void removeCounters(Vector data) {
        for (int i = 0; i + 1 < data.size(); i += 2) {
            Vector v = stack((String)data.elementAt(i), false);
            if (v != null && !v.isEmpty()) {
                v.removeElementAt(v.size() - 1);
            }
        }
    }

    /**
     * Creates an instance (value 0) for each counter that has none in scope.
     */
    void updateCounters(Vector data) {
        for (int i = 0; i + 1 < data.size(); i += 2) {
            Vector v = stack((String)data.elementAt(i), true);
            if (v.isEmpty()) {
                v.addElement(new int[] {0});
            }
        }
    }

    /**
     * Adds each value to the innermost instance of its counter.
     */
    void incCounters(Vector data) {
        updateCounters(data);
        for (int i = 0; i + 1 < data.size(); i += 2) {
            Vector v = stack((String)data.elementAt(i), false);
            ((int[])v.lastElement())[0] += ((Integer)data.elementAt(i + 1)).intValue();
        }
    }

    /**
     * counter(name, style) or, with all, counters(name, separator, style).
     */
    String getCounterValue(String name, boolean all, String separator, int listStyleType) {
        Vector v = stack(name, false);
        if (v == null || v.isEmpty()) {
            return format(0, listStyleType);
        }
        if (!all) {
            return format(((int[])v.lastElement())[0], listStyleType);
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < v.size(); i++) {
            if (i > 0) sb.append(separator);
            sb.append(format(((int[])v.elementAt(i))[0], listStyleType));
        }
        return sb.toString();
    }

    /**
     * n in the list style code of CSSAttribs.listStyleType.
     */
    static String format(int n, int style) {
        switch (style) {
        case 0: return "";
        case 1: return "\u2022";
        case 2: return "\u25e6";
        case 3: return "\u25aa";
        case 5: return (n >= 0 && n < 10 ? "0" : "") + n;
        case 6: return roman(n).toLowerCase();
        case 7: return roman(n);
        case 8: return alpha(n, 'a', 26);
        case 9: return alpha(n, 'A', 26);
        case 10: return alpha(n, '\u03b1', 24);
        default: return String.valueOf(n);
        }
    }

    private static String roman(int n) {
        if (n <= 0 || n >= 4000) return String.valueOf(n);
        int[] values = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] digits = {"M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            while (n >= values[i]) {
                sb.append(digits[i]);
                n -= values[i];
            }
        }
        return sb.toString();
    }

    private static String alpha(int n, char first, int count) {
        if (n <= 0) return String.valueOf(n);
        StringBuffer sb = new StringBuffer();
        while (n > 0) {
            n--;
            sb.insert(0, (char)(first + n % count));
            n /= count;
        }
        return sb.toString();
    }
}
