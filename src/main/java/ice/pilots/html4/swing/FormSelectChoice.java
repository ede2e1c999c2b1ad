/*
 * Shows an HTML select element as a drop-down combo box whose entries come from a ChoiceModel
 * built over that element. The select element calls back through the SelectPainter methods, and
 * each callback either rebuilds the model, reapplies the selected index or re-reads the disabled
 * flag and font. Layout code places the box through setBox, setPainterSize and syncDom. Key and
 * mouse events go first to docView.onComponentEvent, which decides whether the combo box itself
 * handles them. The model's ignoreItemChange flag is raised around every selection change this
 * class makes.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.KeyEvent;

import javax.swing.JComboBox;
import javax.swing.border.Border;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormSelectChoice extends JComboBox
    implements DSelectElement.SelectPainter, Movable, EventListener
{
    private DocView docView;
    private DSelectElement sel;
    private ObjectBox box;
    private ChoiceModel listModel;
    /**
     * Captured during field initialization so that setBorderVisible(true) can put back the
     * look-and-feel border after it was set to null.
     */
    private Border _originalBorder = getBorder();
    private Font font;

    FormSelectChoice(DocView docView, DElement sel) {
        this.docView = docView;
        this.sel = (DSelectElement)sel;

        copyOptionsToView();

        validateTree();
    }
    
    public void paintComponent(Graphics g) {
        if (isVisible()) {
            super.paintComponent(g);
        }
        else {
            // Hidden case: paints an imitation instead of the real combo box, as a raised
            // light-gray rectangle with the selected text 5 pixels from the left and a small dark
            // triangle as the arrow. For a 30 pixel high box and text 40 pixels wide, the triangle
            // spans x 50 to 60 at y 10, with its tip at x 55, y 15.
            String s = (String) this.getSelectedItem();
            g.getFontMetrics();
            Font f = this.getFont();

            FontMetrics mets = this.getFontMetrics(f);
            int descent = mets.getDescent();
            
            g.setColor(Color.lightGray);
            g.fill3DRect(0,0,getBounds().width, getBounds().height, true);
            g.setColor(Color.black);
            g.drawString(s, 5, getBounds().height/2 + descent);
            g.setColor(Color.darkGray);
            int yval = getBounds().height/3;
            int oW  = mets.stringWidth(s)+10;
            int xpoints[] = {oW,oW+10,oW+5};
            int ypoints[] = {yval, yval, yval+5};
            g.fillPolygon(xpoints, ypoints, 3);
        }
    }

    /**
     * Joins all option labels and asks the box's CSS attributes for a font tested against that
     * text, so one font serves every entry. The font is set only when it differs from the current
     * one, and nothing happens until setBox has supplied a box.
     */
    void updateFont() {
	try {
	if (box != null) {
	    int max = listModel.getSize();
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < max; i++) {
		sb.append((String)listModel.getElementAt(i));
	    }
	    font = box.getCSSAttribs().getTestedFont(sb.toString());
	    if (!font.equals(getFont())) {
		setFont(font);
	    }
	}
	} catch (Throwable t) {
	}
    }

    /**
     * Builds a fresh ChoiceModel on each call and registers it as action and focus listener. The
     * flag is held while setModel and checkAttributes run, so the model ignores the item events
     * they fire, and it is dropped before updateSelection, which raises it again itself.
     */
    private void copyOptionsToView() {
        listModel = new ChoiceModel(sel);
        listModel.ignoreItemChange = true;
        addActionListener(listModel);
        addFocusListener(listModel);
        setModel(listModel);
	checkAttributes();
        listModel.ignoreItemChange = false;
        updateSelection();
    }

    /**
     * Copies the DOM selected index into the box with the flag raised, so the change is not echoed
     * back to the element. An index of -1, or one at or beyond the item count, leaves the box
     * unchanged.
     */
    private void updateSelection() {
        listModel.ignoreItemChange = true;
        int idx = sel.getSelectedIndex();
        if (idx >= 0 && idx < getItemCount()) {
            setSelectedIndex(idx);
            repaint();
        }
        listModel.ignoreItemChange = false;
    }

    private void checkAttributes() {
        setEnabled(!sel.getDisabled());
    }

    public void onElementAttrChange(DElement elm, DAttr a) {
        checkAttributes();
	updateFont();
    }

    public void onOptionSelectionChange() {
        updateSelection();
    }

    public void onOptionAttrChange(DOptionElement elm, DAttr a) {
    }

    public void onOptionStructChange() {
        copyOptionsToView();
    }

    public void dispose() {
        Container cont = getParent();
        if (cont != null) {
            cont.remove(this);
        }
    }

    /**
     * checkAwtTree runs even for a null box. Only a non-null box rebuilds the model from the
     * select's current options.
     */
    public void setBox(ObjectBox box) {
        this.box = box;
        docView.checkAwtTree(box, this);
        if (box != null) {
            copyOptionsToView();
        }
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
        // syncDom will call setLocation() instead
        setSize(width, height);
    }

    /**
     * With traversal keys disabled, Tab and Shift-Tab arrive as ordinary key events and so pass
     * through processEvent to docView.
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

    public boolean isManagingFocus() {
        return true;
    }

    /**
     * Once attached to a parent, names that parent as the next focusable component.
     */
    public void addNotify() {
        super.addNotify();
        setNextFocusableComponent(getParent());
    }

    public void draw(Graphics g) {
    }

    /**
     * Position and visibility come from layout here, while the size arrives separately through
     * setPainterSize.
     */
    public void syncDom(int x, int y, boolean visibility) {
        setLocation(x, y);
        setVisible(visibility);
    }

    /**
     * Up and Down keys pass this component to docView as the motion policy, and all other events
     * pass null. Enter first makes the model sync with the DOM. The combo box processes the event
     * only when onComponentEvent returns true.
     */
    protected void processEvent(AWTEvent e) {
        FormSelectChoice motionPolicy = null;
        if (e instanceof KeyEvent) {
            int c = ((KeyEvent)e).getKeyCode();
            if (c==KeyEvent.VK_UP || c==KeyEvent.VK_DOWN) {
                motionPolicy = this;
            }
            /* synchronize dom-selection if user pressed <enter> */
            if (c == KeyEvent.VK_ENTER) {
              listModel.sync();
            }
        }
        if (docView.onComponentEvent(this, e, motionPolicy)) {
            super.processEvent(e);
        }
    }

    // DOM Event Processing
    public void handleEvent(Event evt) {
        // Events with type id 22 are dropped. Any other event is unwrapped to its AWT event and
        // given straight to JComboBox.processEvent, which bypasses the override above so docView
        // is not consulted again. The event is then marked as default-done.
        if (((DOMEvent)evt).getTypeId() == 22){
            return;
        }

        DOMUIEvent ui = (DOMUIEvent)evt;
        AWTEvent sysEvt = (AWTEvent)(ui.getSystemEvent());
        super.processEvent(sysEvt);
        ui.setDefaultDone();
   }

    public void setBorderVisible(boolean f)
    {
	if (!f) {
	    setBorder(null);
	} else {
	    setBorder(_originalBorder);
	}
    }

    /**
     * The passed attributes are not used; the font is recomputed from the box's own CSS
     * attributes.
     */
    public void setFontHints(CSSAttribs attr) {
	updateFont();
    }
}
