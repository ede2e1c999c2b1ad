package ice.pilots.html4;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.Vector;

/**
 * Computed style of one box. Lengths are device pixels, already scaled by the zoom. Layout code
 * writes into it, so every element box owns its own instance.
 */
public class CSSAttribs extends CharacterAttributes {
    /** unique instance meaning "transparent border colour", compared by identity */
    public static final Color COLOR_TRANSPARENT = new Color(0, 0, 0);

    /**
     * Sentinel for unset lengths. It is negative, so checks like "> 0" also reject it.
     */
    static final int AUTO = -123456;

    StormData sdata;

    int position = 124;
    /** 1 left float, 2 right float, 4 clear left, 8 clear right */
    int do_floats;
    int top = AUTO, left = AUTO, right = AUTO, bottom = AUTO;
    int z_index;
    /** clip rectangle in box coordinates, null = none */
    Insets clip;
    /** AWT cursor type, -1 = not set */
    int cursor = -1;
    /** 1 = rtl */
    int directionFlag;

    int width = AUTO;

    int border_spacing_x, border_spacing_y;

    int percentage_flag;
    /**
     * 0x1 visible, 0x2 outline, 0x4 nowrap text, 0x8 nowrap block, 0x20 visibility from parent,
     * 0x40 centred table, 0x80 overflow clip
     */
    short misc = 1;

    /** bits: 1 no x-repeat, 2 no y-repeat, 4 fixed, 8 pre-tiled, 0x10 right, 0x20 centre,
     *  0x40 top, 0x80 bottom, 0x100 left, 0x200 explicit x, 0x400 explicit y */
    int background_params;
    int background_position_x, background_position_y;

    /** overflow keyword id, 0 = visible */
    int overflow;
    int outline_width;
    int outline_style = CSSLookup.KW_NONE;

    /** 0 inside/outside marker: 0 outside, 1 inside */
    int list_style_position;
    /** counter data: name String, Integer value pairs */
    Vector counter_reset, counter_increment;
    /** :before/:after content: Strings and counter descriptors */
    Vector content;

    int page_break_before, page_break_after;

    {
        // Runs before either constructor body, so the inheriting constructor keeps these initial
        // values too.
        display = 40;
        height = AUTO;
        vertical_align_type = 140;
        border_top_style = border_right_style = border_bottom_style = border_left_style = CSSLookup.KW_NONE;
    }

    public CSSAttribs(StormData sdata, int zoom) {
        this.sdata = sdata;
        FontCache fc = sdata.fontCache;
        font_size = fc.getFontSizeAbs(2, zoom);
        font_family = fc.getDefaultFontFamily();
        color = Color.black;
        text_align = 1;
    }

    /**
     * New attributes inheriting the inherited properties of parent; all others take their
     * initial values.
     */
    public CSSAttribs(StormData sdata, CSSAttribs parent) {
        this.sdata = sdata;
        font_family = parent.font_family;
        font_style = parent.font_style;
        font_size = parent.font_size;
        line_height = parent.line_height;
        // Only bit 0x200000 is inherited; the other percentage bits, such as 0x100000 for width,
        // start cleared.
        percentage_flag = parent.percentage_flag & 0x200000;
        color = parent.color;
        text_align = parent.text_align;
        text_indent = parent.text_indent;
        text_decoration = parent.text_decoration;
        listStyleType = parent.listStyleType;
        list_style_position = parent.list_style_position;
        border_spacing_x = parent.border_spacing_x;
        border_spacing_y = parent.border_spacing_y;
        cursor = parent.cursor;
        directionFlag = parent.directionFlag;
        // Keeps visible and nowrap text from the parent and sets 0x20; all other bits start clear.
        // Parent 0x87 gives 0x25.
        misc = (short)((parent.misc & 0x5) | 0x20);
    }

    public Font getFont() {
        return getFontMetrics().getFont();
    }

    FontMetrics getFontMetrics() {
        return sdata.fontCache.getFontMetrics(font_family, font_style, font_size);
    }

    int[] getFontCharWidths() {
        return getFontMetrics().getWidths();
    }

    public Font getTestedFont(String s) {
        if (s == null) {
            // A null string skips the test and gives the plain font.
            return getFont();
        }
        return sdata.fontCache.getTestedFont(s, this);
    }

    Font getTestedFont(char[] text, int start, int limit) {
        return sdata.fontCache.getTestedFont(text, start, limit, this);
    }

    public Color getBackgroundColor() {
        return background_color;
    }

    /**
     * @param which 0 page-break-before, 1 page-break-after
     * @return 1 for always, 0 for auto, 2 avoid, 3 left, 4 right
     */
    int getPageBreak(int which) {
        return which == 0 ? page_break_before : page_break_after;
    }
}
