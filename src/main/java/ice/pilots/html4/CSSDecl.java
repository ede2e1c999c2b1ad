package ice.pilots.html4;

import java.awt.Color;

/**
 * One parsed CSS declaration: a property id with one value, linked to the next declaration of
 * the same block. A keyword value has its keyword id in type and a null value; other values
 * carry one of the type codes below.
 */
class CSSDecl {
    // value type codes, kept apart from the keyword ids (which stay below 1000)
    static final int T_NUMBER  = 1000;
    static final int T_PX      = 1001;
    static final int T_EM      = 1002;
    static final int T_EX      = 1003;
    static final int T_PT      = 1004;
    static final int T_PC      = 1005;
    static final int T_IN      = 1006;
    static final int T_CM      = 1007;
    static final int T_MM      = 1008;
    static final int T_PERCENT = 1009;
    static final int T_COLOR   = 1010;
    static final int T_URL     = 1012;
    /** value is the raw text, interpreted by CSSLookup.apply */
    static final int T_RAW     = 1013;

    private static final String[] UNITS = {
        "", "px", "em", "ex", "pt", "pc", "in", "cm", "mm", "%"
    };

    int id;
    int type;
    Object value;
    boolean important;
    CSSDecl next;

    CSSDecl(int id, int type, Object value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }

    boolean sameId(CSSDecl o) {
        return o != null && o.id == id;
    }

    boolean copyDataFrom(CSSDecl o) {
        boolean changed = type != o.type || important != o.important
            || (value == null ? o.value != null : !value.equals(o.value));
        type = o.type;
        value = o.value;
        important = o.important;
        return changed;
    }

    /**
     * Number value as float; 0 when the value is not a number.
     */
    float floatValue() {
        return (value instanceof Number) ? ((Number)value).floatValue() : 0;
    }

    public String toString() {
        String s;
        if (type < T_NUMBER) {
            s = CSSLookup.getKeyword(type);
        } else if (type <= T_PERCENT) {
            s = value + UNITS[type - T_NUMBER];
        } else if (type == T_COLOR) {
            Color c = (Color)value;
            s = "rgb(" + c.getRed() + ", " + c.getGreen() + ", " + c.getBlue() + ")";
        } else if (type == T_URL) {
            s = "url(" + value + ")";
        } else {
            s = String.valueOf(value);
        }
        return important ? s + " !important" : s;
    }
}
