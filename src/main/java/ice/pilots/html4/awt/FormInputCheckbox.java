package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

/**
 * AWT check box for an INPUT of type checkbox, or of type radio when it is given the group of
 * the radio buttons with the same name. A change by the user clicks the element, whose default
 * action sets the checked state.
 */
class FormInputCheckbox extends Checkbox implements ObjectPainter, ItemListener, Movable {
    private DocView docView;
    private DInputElement element;
    private ObjectBox box;

    FormInputCheckbox(DocView docView, DElement element, CheckboxGroup group) {
        this.docView = docView;
        this.element = (DInputElement) element;
        // Without a group this is a plain check box.
        if (group != null) {
            setCheckboxGroup(group);
        }
        checkAttributes();
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        addItemListener(this);
    }

    private void checkAttributes() {
        setEnabled(!element.getDisabled());
        boolean checked = element.getChecked();
        // Nothing is done while the box already shows the element's state.
        if (checked != getState()) {
            CheckboxGroup group = getCheckboxGroup();
            // a group does not let its selected box be unchecked directly
            if (!checked && group != null) {
                // Clearing the group's selection unchecks its selected box.
                group.setSelectedCheckbox(null);
            } else {
                setState(checked);
            }
        }
    }

    // java.awt.event.ItemListener
    public void itemStateChanged(ItemEvent e) {
        // A click goes to the element only while the box and the element disagree, so the
        // element's click brings them back in step once.
        if (getState() != element.getChecked()) {
            element.click();
        }
    }

    public void onElementAttrChange(DElement element, DAttr attr) {
        checkAttributes();
    }

    // ObjectPainter
    public void dispose() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
        // Leaving the group means the removed box is no longer one of the group's boxes.
        setCheckboxGroup(null);
    }
    public void setBox(ObjectBox box) {
        this.box = box;
        docView.checkAwtTree(box,this);
    }
    public ObjectBox getBox() {return box;}
    public int getPrefWidth() {return getPreferredSize().width;}
    public int getPrefHeight() {return getPreferredSize().height;}
    public void setPainterSize(int w, int h) {setSize(w,h);}
    public boolean getFocusTraversalKeysEnabled() {return false;}

    public boolean isFocusable() {return true;}
    public boolean isFocusTraversable() {return false;}

    public void draw(Graphics g) {
        // Only a hidden box gets this outline; a visible one paints itself.
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,getSize().width-1,getSize().height-1);
    }

    // Movable
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    protected void processEvent(AWTEvent e) {
        // the click reaches the element through the item event, not a second time as a mouse click
        if (e.getID() == MouseEvent.MOUSE_CLICKED || docView.onComponentEvent(this,e)) {
            super.processEvent(e);
        }
    }

    public void setBorderVisible(boolean visible) {}
    public void setFontHints(CSSAttribs cssAttribs) {}
}
