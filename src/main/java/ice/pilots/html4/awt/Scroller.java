package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * The scrollbars of an element with overflow scroll or auto: a vertical bar at the right and a
 * horizontal bar at the bottom, inside the borders, each a child of the document panel that
 * follows the box. Moving them scrolls the content of the box.
 */
class Scroller implements ObjectPainter, AdjustmentListener {
    /** room the box keeps for a bar */
    private static final int BAR = 16;

    private DocView docView;
    private ObjectBox box;
    private Bar vbar = new Bar(Scrollbar.VERTICAL);
    private Bar hbar = new Bar(Scrollbar.HORIZONTAL);
    /**
     * The last whole-box size from setPainterSize. Bar.syncDom places the bars with it.
     */
    private int width, height;

    Scroller(DocView docView) {
        this.docView = docView;
        vbar.addAdjustmentListener(this);
        hbar.addAdjustmentListener(this);
    }

    // java.awt.event.AdjustmentListener
    public void adjustmentValueChanged(AdjustmentEvent e) {
        // Moves made while no box is set are ignored.
        if (box != null) {
            box.setScrollOffset(hbar.getValue(), vbar.getValue());
        }
    }

    // ObjectPainter
    public void draw(Graphics g) {}
    public void setBox(ObjectBox box) {
        this.box = box;
        docView.checkAwtTree(box, vbar);
        docView.checkAwtTree(box, hbar);
    }
    public ObjectBox getBox() {return box;}
    public int getPrefWidth() {return 0;}
    public int getPrefHeight() {return 0;}

    /**
     * The size of the whole box; the bars get the content size and the visible part of it.
     */
    public void setPainterSize(int w, int h) {
        width = w;
        height = h;
        // The size is kept even without a box, but the bars are only set up once a box exists.
        if (box == null) return;
        // Example: a 200x100 box with content 300 high gives visible 84 and a vertical range of 0
        // to 300, so values run 0 to 216. Max(1, …) keeps the visible part positive in tiny boxes.
        // The maximum is never below the visible part.
        int visibleW = Math.max(1, w - BAR);
        int visibleH = Math.max(1, h - BAR);
        vbar.setValues(vbar.getValue(), visibleH, 0, Math.max(visibleH, box.getScrollHeight()));
        hbar.setValues(hbar.getValue(), visibleW, 0, Math.max(visibleW, box.getScrollWidth()));
        // One page step moves by the visible part.
        vbar.setBlockIncrement(visibleH);
        hbar.setBlockIncrement(visibleW);
    }
    public void dispose() {
        Container parent = vbar.getParent();
        if (parent != null) parent.remove(vbar);
        parent = hbar.getParent();
        if (parent != null) parent.remove(hbar);
    }
    public void onElementAttrChange(DElement element, DAttr attr) {}
    public void setForeground(Color c) {
        vbar.setForeground(c);
        hbar.setForeground(c);
    }
    public void setBackground(Color c) {
        vbar.setBackground(c);
        hbar.setBackground(c);
    }
    public void setBorderVisible(boolean visible) {}
    public void setFontHints(CSSAttribs cssAttribs) {}

    /**
     * One bar; it is placed at its edge of the box inside the borders.
     */
    class Bar extends Scrollbar implements Movable {
        Bar(int orientation) {
            super(orientation);
            // A bar stays hidden until syncDom shows it.
            setVisible(false);
        }
        public ObjectBox getBox() {return box;}
        public void syncDom(int x, int y, boolean visible) {
            // Example: x 10, width 200, borders 2 on each side give right 208, so the vertical bar
            // spans 192 to 208. Each bar stops BAR short of the other's edge, leaving the corner
            // square free.
            CSSAttribs css = box.getCSSAttribs();
            int left = x + css.border_left_width;
            int top = y + css.border_top_width;
            int right = x + width - css.border_right_width;
            int bottom = y + height - css.border_bottom_width;
            if (getOrientation() == VERTICAL) {
                setBounds(right - BAR, top, BAR, bottom - BAR - top);
            } else {
                setBounds(left, bottom - BAR, right - BAR - left, BAR);
            }
            setVisible(visible);
        }
    }
}
