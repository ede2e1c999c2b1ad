/*
 * Wraps a Swing JButton as an in-document painter for a form INPUT element. The constructor and
 * each attribute change copy the disabled state and label from the element. The layout then gives
 * the button a box, a size and a position, and every AWT event passes through the document view
 * first.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.JButton;
import javax.swing.border.Border;

/**
 * A push button for an INPUT of type submit, reset or button. The mouse click reaches the
 * element as a DOM click, whose default action submits or resets the form.
 */
class FormInputButton extends JButton implements ObjectPainter, Movable {

    private DocView docView;
    private DInputElement element;
    private ObjectBox box;
    /**
     * Starts as the look-and-feel border, so showing the border before any hiding keeps the
     * default.
     */
    private Border _originalBorder = getBorder();

    FormInputButton(DocView docView, DElement element) {
        this.docView = docView;
        this.element = (DInputElement) element;
        checkAttributes();
    }
    private void checkAttributes() {
        setEnabled(!element.getDisabled());
        setText(DocPaneXml.getButtonLabel(element));
    }
    public void onElementAttrChange(DElement elem, DAttr attr) {
        checkAttributes();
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
    /**
     * With traversal keys disabled, TAB and Shift-TAB arrive as ordinary key events, so the
     * document view, not Swing, decides where focus goes. The button still takes focus but Swing's
     * own traversal skips it.
     */
    public boolean getFocusTraversalKeysEnabled() {
        return false;
    }
    public boolean isFocusable() {
        return true;
    }
    public boolean isFocusTraversable() {
        return false;
    }
    /**
     * Empty because the button is a real child component and paints itself.
     */
    public void draw(Graphics g) {} // draw component directly
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }
    protected void processEvent(AWTEvent e) {
        // Swing's own handling, including the click that fires the action, runs only when the
        // document view returns true.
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
    public void setFontHints(CSSAttribs css) {
        Font f = css.getTestedFont(getText());
        // A null font from the CSS test keeps the current font, and an equal one is skipped.
        if (f != null && !f.equals(getFont())) {
            setFont(f);
        }
    }
}
