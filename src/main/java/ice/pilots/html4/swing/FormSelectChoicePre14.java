/*
 * Presents an HTML select element as a combo box backed by an OptionListModel over the element.
 * Callbacks from the select element either rebuild the model when options change structurally,
 * reapply the selected index when the selection changes, or re-read the disabled flag on attribute
 * changes. Layout drives placement through setBox, setPainterSize and syncDom. AWT events are
 * screened by docView.onComponentEvent before the combo box processes them. The model's
 * ignoreItemChange flag is raised around every programmatic selection change, so the model does
 * not treat those changes as user input.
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

class FormSelectChoicePre14 extends JComboBox
    implements DSelectElement.SelectPainter, Movable, EventListener
{
    private DocView docView;
    private DSelectElement sel;
    private ObjectBox box;
    private OptionListModel listModel;
    /**
     * Kept so that setBorderVisible(true) can restore the look-and-feel border after it was
     * removed.
     */
    private Border _originalBorder = getBorder();
    private Font font;

    FormSelectChoicePre14(DocView docView, DElement sel) {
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
     * The tested font is chosen against only the currently selected entry's text. It is recomputed
     * only through setFontHints, not when the selection changes, and only once a box is present.
     */
    void updateFont() {
        if (box != null) {
            String s = (String) this.getSelectedItem();
            font = box.getCSSAttribs().getTestedFont(s);
            if (!font.equals(getFont())) {
                setFont(font);
             }     
        } 
    }

    /**
     * A new model replaces the old one on every call. The flag is held while setModel and
     * checkAttributes fire item events, then released before updateSelection takes over.
     */
    private void copyOptionsToView() {
        listModel = new OptionListModel(sel);
        listModel.ignoreItemChange = true;
        setModel(listModel);
	checkAttributes();
        listModel.ignoreItemChange = false;
        updateSelection();
    }

    /**
     * Pushes the DOM selected index into the box with the flag raised. Out-of-range indices,
     * including -1 for no selection, leave the box as it is.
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

    /**
     * Only the disabled flag is re-read here; the font is left alone.
     */
    public void onElementAttrChange(DElement elm, DAttr a) {
        checkAttributes();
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
     * With a non-null box the model is rebuilt, so the view reflects the select's options at that
     * moment.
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
     * Disabling traversal keys lets Tab reach processEvent as a normal key event.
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
     * After the peer is created, focus moves on to the parent container.
     */
    public void addNotify() {
        super.addNotify();
        setNextFocusableComponent(getParent());
    }

    public void draw(Graphics g) {
    }

    public void syncDom(int x, int y, boolean visibility) {
        setLocation(x, y);
        setVisible(visibility);
    }

    /**
     * Up and Down give docView this component as motion policy, and other events pass null. The
     * event reaches the combo box only if onComponentEvent returns true.
     */
    protected void processEvent(AWTEvent e) {
        FormSelectChoicePre14 motionPolicy = null;
        if (e instanceof KeyEvent) {
            int c = ((KeyEvent)e).getKeyCode();
            if (c==KeyEvent.VK_UP || c==KeyEvent.VK_DOWN) {
                motionPolicy = this;
            }
        }
        if (docView.onComponentEvent(this, e, motionPolicy)) {
            super.processEvent(e);
        }
    }

    // DOM Event Processing
    public void handleEvent(Event evt) {
        // Type id 22 events are ignored. Others go straight to the superclass handler, skipping
        // docView, and are then flagged default-done.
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

    public void setFontHints(CSSAttribs attr) {
	updateFont();
    }
}
