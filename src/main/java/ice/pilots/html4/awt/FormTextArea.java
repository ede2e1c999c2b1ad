/*
 * Stands in for a TEXTAREA as an AWT TextArea sized from its rows and cols attributes.
 * checkAttributes copies read-only, disabled and the value from the element into the area, and
 * textValueChanged copies typed text back into the element. Each side compares the values first,
 * so an update in one direction writes nothing back in the other. processEvent sends every event
 * through docView.onComponentEvent and uses the focus events to remember the text at the start of
 * editing. handleEvent replays key events that the document hands back.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.TextArea;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * AWT text area standing in for a TEXTAREA element; keeps its text and the element's value in
 * step both ways and fires the DOM change event on a real focus loss.
 */
class FormTextArea extends TextArea implements EventListener, ObjectPainter, TextListener, Movable {
    private DocView docView;
    private DTextAreaElement text;
    private ObjectBox box;
    private String startValue;

    FormTextArea(DocView docView, DElement element) {
        // The sizes are read by a static helper because nothing of the instance exists before
        // super runs; rows="5" with no cols gives a 5 by 20 area.
        super(sizeOf(element, "rows", 3), sizeOf(element, "cols", 20));
        this.docView = docView;
        this.text = (DTextAreaElement) element;
        checkAttributes();
        setBackground(Color.white);
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        addTextListener(this);
    }

    /**
     * The value of the size attribute, or def when it is missing.
     */
    private static int sizeOf(DElement element, String name, int def) {
        int size = element.getAttributeAsInt(name);
        // Only a negative result counts as missing, so an explicit 0 is passed to TextArea
        // unchanged.
        return size < 0 ? def : size;
    }

    private void checkAttributes() {
        setEditable(!text.getReadOnly());
        setEnabled(!text.getDisabled());
        String value = text.getValue();
        // If setText raises a text event, textValueChanged finds both values equal and does not
        // call setValue again.
        if (value != null && !value.equals(getText())) {
            setText(value);
        }
    }

    // java.awt.event.TextListener
    public void textValueChanged(TextEvent e) {
        String value = getText();
        // Without this check, each text event would rewrite the element even when the text already
        // matches.
        if (!value.equals(text.getValue())) {
            text.setValue(value);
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
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,getSize().width-1,getSize().height-1);
    }

    // Movable
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    // java.awt.Component
    protected void processEvent(AWTEvent e) {
        // The target stays null for every event except presses and releases of the four arrow
        // keys.
        FormTextArea target = null;
        int eventId = e.getID();
        // arrow keys come back through handleEvent unless a script prevents them
        if (eventId == KeyEvent.KEY_PRESSED || eventId == KeyEvent.KEY_RELEASED) {
            int code = ((KeyEvent) e).getKeyCode();
            if (code == KeyEvent.VK_UP || code == KeyEvent.VK_DOWN
                || code == KeyEvent.VK_LEFT || code == KeyEvent.VK_RIGHT) {
                target = this;
            }
        }
        // The focus tracking below runs only for events the document lets through.
        if (docView.onComponentEvent(this,e,target)) {
            super.processEvent(e);
            if (FocusEvent.FOCUS_GAINED == eventId) {
                // Only the first gain sets startValue, so after a temporary loss the text is still
                // compared with the value from before editing began.
                if (startValue == null) {
                    startValue = getText();
                }
            }
            // For example, focus gained on "abc", the user types "abcd", then tabs away: the texts
            // differ, one change event fires, and startValue is cleared for the next edit.
            if (FocusEvent.FOCUS_LOST == eventId && !((FocusEvent) e).isTemporary()) {
                if (!getText().equals(startValue)) {
                    text.dispatchChange();
                }
                startValue = null;
            }
        }
    }

    // org.w3c.dom.events.EventListener
    // replays a key event that the document handed back
    public void handleEvent(Event evt) {
        DOMUIEvent e = (DOMUIEvent) evt;
        // super.processEvent skips this class's override, so the replayed key does not go through
        // onComponentEvent a second time.
        super.processEvent((AWTEvent) e.getSystemEvent());
        // The default action is marked done because the key has already been applied to the area.
        e.setDefaultDone();
    }

    public void setBorderVisible(boolean visible) {}
    public void setFontHints(CSSAttribs cssAttribs) {
        Font font = cssAttribs.getFont();
        if (font != null && !font.equals(getFont())) {
            setFont(font);
        }
    }
}
