package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.JPanel;
import javax.swing.JScrollBar;

/**
 * The scrollbars of an element with overflow scroll or auto: a transparent panel over the box
 * with a vertical bar at the right and a horizontal bar at the bottom, inside the borders.
 * Moving them scrolls the content of the box.
 */
class Scroller extends JPanel implements ObjectPainter, AdjustmentListener, Movable {
    /** room the box keeps for a bar */
    private static final int BAR = 16;

    private DocView docView;
    private ObjectBox box;
    private JScrollBar vbar = new JScrollBar(JScrollBar.VERTICAL);
    private JScrollBar hbar = new JScrollBar(JScrollBar.HORIZONTAL);

    Scroller(DocView docView) {
        // No layout manager: setPainterSize places the bars with setBounds.
        super(null);
        this.docView = docView;
        setOpaque(false);
        add(vbar);
        add(hbar);
        vbar.addAdjustmentListener(this);
        hbar.addAdjustmentListener(this);
    }

    public void adjustmentValueChanged(AdjustmentEvent e) {
        // box is null until setBox. setValues in setPainterSize can fire this as well.
        if (box != null) {
            box.setScrollOffset(hbar.getValue(), vbar.getValue());
        }
    }

    public void draw(Graphics g) {} // the bars draw themselves
    public void setBox(ObjectBox box) {
        this.box = box;
        docView.checkAwtTree(box, this);
    }
    public ObjectBox getBox() {
        return box;
    }
    /**
     * Zero: the size always comes from the box through setPainterSize.
     */
    public int getPrefWidth() {
        return 0;
    }
    public int getPrefHeight() {
        return 0;
    }

    /**
     * The size of the whole box; the bars get the content size and the visible part of it.
     */
    public void setPainterSize(int w, int h) {
        setSize(w, h);
        if (box == null) return;
        CSSAttribs css = box.getCSSAttribs();
        int left = css.border_left_width;
        int top = css.border_top_width;
        // right and bottom are the inner edges of the right and bottom borders.
        int right = w - css.border_right_width;
        int bottom = h - css.border_bottom_width;
        // The bars stop short of the shared corner. For w=200, h=100 and all borders 2: vbar is at
        // (182,2), 16x80, and hbar at (2,82), 180x16.
        vbar.setBounds(right - BAR, top, BAR, bottom - BAR - top);
        hbar.setBounds(left, bottom - BAR, right - BAR - left, BAR);
        // One bar is taken off the box size; the borders are not. At least 1. For w=200, visibleW
        // is 184.
        int visibleW = Math.max(1, w - BAR);
        int visibleH = Math.max(1, h - BAR);
        // The maximum is never below the visible extent, so content shorter than the view cannot
        // scroll. The current value is kept.
        vbar.setValues(vbar.getValue(), visibleH, 0, Math.max(visibleH, box.getScrollHeight()));
        hbar.setValues(hbar.getValue(), visibleW, 0, Math.max(visibleW, box.getScrollWidth()));
        // A click in the track scrolls by one visible page.
        vbar.setBlockIncrement(visibleH);
        hbar.setBlockIncrement(visibleW);
    }
    public void dispose() {
        Container parent = getParent();
        if (parent != null) parent.remove(this);
    }
    public void onElementAttrChange(DElement elem, DAttr attr) {}
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }
    public void setBorderVisible(boolean b) {}
    public void setFontHints(CSSAttribs css) {}
}
