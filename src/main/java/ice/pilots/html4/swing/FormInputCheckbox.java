/*
 * Wraps a Swing JCheckBox as an in-document painter for a checkbox INPUT and keeps its selected
 * state equal to the element's checked attribute. The element holds the state: mouse presses are
 * swallowed, keyboard toggles become DOM clicks, and attribute changes are copied back into the
 * box. Layout gives it a box, size and position, and its AWT events pass through the document view
 * first.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JCheckBox;
import javax.swing.border.Border;

/** A <input type="checkbox"> in swing. */
class FormInputCheckbox extends JCheckBox implements ObjectPainter, ItemListener, Movable {

    private DocView docView;
    private DInputElement element;
    private ObjectBox box;
    private Border _originalBorder = getBorder();

    FormInputCheckbox(DocView docView, DElement element) {
        this.docView = docView;
        this.element = (DInputElement) element;
        // Runs before the item listener is added, so copying the initial checked state never fires
        // itemStateChanged and never clicks the element.
        checkAttributes();
        // With no border and no opaque fill, only the check mark and any CSS background painted by
        // draw show.
        setBorder(null);
        setOpaque(false);
        addItemListener(this);
    }
    private void checkAttributes() {
        setEnabled(!element.getDisabled());
        // After construction the listener exists, so the setSelected below fires itemStateChanged.
        // That handler sees the states equal and does not click, so a script that sets checked
        // causes no loop.
        if (isSelected() != element.getChecked()) {
            setSelected(element.getChecked());
        }
    }
    public void onElementAttrChange(DElement elem, DAttr attr) {
        checkAttributes();
    }
    // a change from the keyboard clicks the element, whose default action sets checked
    public void itemStateChanged(ItemEvent e) {
        // Example: SPACE selects the box while checked is false. The states differ, so click()
        // runs and its default action makes checked true; a later attribute change then finds the
        // states already equal.
        if (isSelected() != element.getChecked()) {
            element.click();
        }
    }
    protected void processMouseEvent(MouseEvent e) {
        // the mouse click reaches the element as a DOM click, which sets the state
        e.consume();
    }
    public void dispose() {
        Container parent = getParent();
        if (parent != null) parent.remove(this);
    }
    public void setBox(ObjectBox box) {
        this.box = box;
        docView.checkAwtTree(box, this);
    }
    public ObjectBox getBox() {
        return box;
    }
    public int getPrefWidth() {
        return getPreferredSize().width;
    }
    public int getPrefHeight() {
        return getPreferredSize().height;
    }
    public void setPainterSize(int width, int height) {
        setSize(width, height);
    }
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }
    public boolean isFocusable() {
        return true;
    }
    public boolean isFocusTraversable() {
        return false;
    }
    public boolean isManagingFocus() {
        return true;
    }
    public void draw(Graphics g) {
        // Needs setBox to have run first. With no CSS background nothing is painted and the
        // document shows through.
        Color bg = box.getCSSAttribs().getBackgroundColor();
        if (bg != null) {
            g.setColor(bg);
            // Fills the preferred size from the origin, not the current size.
            g.fillRect(0, 0, getPrefWidth(), getPrefHeight());
        }
    }
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }
    protected void processEvent(AWTEvent e) {
        if (docView.onComponentEvent(this, e)) {
            super.processEvent(e);
        }
    }
    public void setBorderVisible(boolean b) {
        if (!b) {
            _originalBorder = getBorder();
            setBorder(null);
        }
        else {
            setBorder(_originalBorder);
        }
    }
    public void setFontHints(CSSAttribs css) {}
}
