package ice.pilots.html4;

import java.awt.Color;

/**
 * Character-level style values of a box, as read by the accessibility code. CSSAttribs extends
 * it, so a box's computed style is also its character attributes.
 */
public class CharacterAttributes {
    /**
     * Plain public fields with no checks. The object is also the box's computed style, so any
     * write here is seen by every reader of that style.
     */
    public int display;
    public int height;

    /**
     * Each box side has its own field, and each border side has its own width, style and colour.
     */
    public int margin_top, margin_right, margin_bottom, margin_left;
    public int padding_top, padding_right, padding_bottom, padding_left;

    public int border_top_width, border_right_width, border_bottom_width, border_left_width;
    public int border_top_style, border_right_style, border_bottom_style, border_left_style;
    public Color border_top_color, border_right_color, border_bottom_color, border_left_color;

    /**
     * Font family and style are held as int codes, not names.
     */
    public int font_family;
    public int font_style;
    public int font_size;
    public int line_height;

    public int text_align;
    public int text_indent;
    /** bits: 1 underline, 2 line-through, 4 overline */
    public byte text_decoration;
    public int vertical_align_type;

    public Color color;
    public Color background_color;
    /** url String as parsed, later the loaded java.awt.Image */
    public Object background_image;
    public Color outline_color;

    /** list-style-type code, as CSSLookup.listStyleCode gives it; 0 = none */
    public byte listStyleType;
}
