/*
 * Stands in for a submit, reset or plain button INPUT as an AWT Button. The constructor and every
 * attribute change run checkAttributes, which copies the element's disabled state and its label
 * from DocPaneXml.getButtonLabel onto the button. setBox hands the button to DocView.checkAwtTree,
 * and syncDom later places and shows it. Each focus, key or mouse event goes through
 * docView.onComponentEvent first.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;

/**
 * AWT push button for an INPUT of type submit, reset or button. The mouse click reaches the
 * element as a DOM click, whose default action submits or resets the form.
 */
class FormInputButton extends Button implements ObjectPainter, Movable {
    private DocView docView;
    private DInputElement element;
    private ObjectBox box;

    FormInputButton(DocView docView, DElement element) {
        this.docView = docView;
        this.element = (DInputElement) element;
        checkAttributes();
        // Enabling these masks makes processEvent receive the events even though no listener is
        // registered.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
    }

    private void checkAttributes() {
        setEnabled(!element.getDisabled());
        setLabel(DocPaneXml.getButtonLabel(element));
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
    }
    public void setBox(ObjectBox box) {
        this.box = box;
        // With a box the button joins the document panel; with null it is only hidden, and it
        // stays a child until dispose.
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
        // The light gray outline is painted only while the real button is hidden; a visible button
        // paints itself.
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
        // When onComponentEvent returns false, AWT never handles the event, so the button does not
        // react to it.
        if (docView.onComponentEvent(this,e)) {
            super.processEvent(e);
        }
    }

    public void setBorderVisible(boolean visible) {}
    public void setFontHints(CSSAttribs cssAttribs) {
        Font font = cssAttribs.getFont();
        // The font is set only when it differs, because setFont invalidates the component.
        if (font != null && !font.equals(getFont())) {
            setFont(font);
        }
    }
}
