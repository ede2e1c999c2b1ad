/*
 * Shows a single-line form input as an AWT text field and keeps it in step with its DOM input
 * element in both directions. Element attributes flow in through checkAttributes, at construction
 * and on each attribute change. Typed text flows out through textValueChanged, which trims it to
 * the length limit before writing the element value. Component events pass through the document
 * view before the field's default handling, and focus events bracket an edit so a change event is
 * dispatched only when the text differs at permanent focus loss. The document view places and
 * sizes the field through the painter methods and the box set on it.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.TextField;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormInputText extends TextField implements EventListener, ObjectPainter, TextListener, Movable {
    private DocView docView;
    private DInputElement element;
    private ObjectBox box;
    /**
     * Length limit used until the element gives a maxlength above zero; a maxlength of zero or
     * less leaves the current limit in place.
     */
    private int maxLength = 10000;
    /**
     * Text at the start of a focus period, or null between focus periods; it is compared at
     * permanent focus loss to decide on a change event.
     */
    private String startValue;

    FormInputText(DocView docView, DElement element) {
        this.docView = docView;
        this.element = (DInputElement) element;
        // Registers for the DOM blur event, which handleEvent answers by clearing the selection.
        this.element.addEventListener("blur", this, false);
        checkAttributes();
        int cols = this.element.getAttributeAsInt("size");
        // A missing or non-positive size attribute gives 20 columns.
        setColumns(cols <= 0 ? 20 : cols);
        setBackground(Color.white);
        // Enabling these masks makes processEvent receive focus, key and mouse events even though
        // no listeners for them are added.
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        addTextListener(this);
    }

    private void checkAttributes() {
        setEditable(!element.getReadOnly());
        setEnabled(!element.getDisabled());
        int max = element.getMaxLength();
        if (max > 0) {
            maxLength = max;
        }
        String value = element.getValue();
        // Text is replaced only when it differs, so an unchanged value keeps the caret where it
        // was; a new value puts the caret at its end once the field is displayable.
        if (value != null && !value.equals(getText())) {
            setText(value);
            if (isDisplayable()) {
                setCaretPosition(value.length());
            }
        }
    }

    // java.awt.event.TextListener
    public void textValueChanged(TextEvent e) {
        String text = getText();

        // enforce maxlength
        if (text.length() > maxLength) {
            // Example with maxLength 10: a paste leaves 12 characters with the caret at 12, so the
            // text is cut to 10 and the caret clamped to 10; a caret at 3 would stay at 3.
            int pos = getCaretPosition();
            if (pos > maxLength) {
                pos = maxLength;
            }
            text = text.substring(0, maxLength);
            setText(text);
            if (isDisplayable()) {
                setCaretPosition(pos);
            }
        }

        // propagate
        if (!text.equals(element.getValue())) {
            // The element is written only when its value differs from the possibly trimmed text.
            element.setValue(text);
        }
    }

    // one of our DOM attrs changed, update awt accordingly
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
    /**
     * Reporting traversal keys as disabled lets Tab and Shift-Tab reach processEvent as ordinary
     * key events instead of moving AWT focus.
     */
    public boolean getFocusTraversalKeysEnabled() {return false;}

    public boolean isFocusable() {return true;}
    public boolean isFocusTraversable() {return false;}

    public void draw(Graphics g) {
        // The outline is drawn only while the component is hidden; a visible field paints itself.
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,getSize().width-1,getSize().height-1);
    }

    // ObjectPainter
    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        setVisible(visible);
    }

    void updateFont() {
        if (box != null) {
            Font font = box.getCSSAttribs().getFont();
            // When the box's CSS font differs, the field is taken out of its parent and added back
            // around setFont, with the caret read first and restored afterwards.
            if (!font.equals(super.getFont())) {
                int pos = getCaretPosition();
                Container parent = getParent();
                parent.remove(this);
                super.setFont(font);
                parent.add(this);
                if (isDisplayable()) {
                    setCaretPosition(pos);
                }
            }
        }
    }

    // java.awt.Component
    protected void processEvent(AWTEvent e) {
        // handle javascript event
        FormInputText target = null;
        int eventId = e.getID();
        if (eventId == KeyEvent.KEY_PRESSED ||
                eventId == KeyEvent.KEY_RELEASED ) {
            KeyEvent keyEvent = (KeyEvent) e;
            int code = keyEvent.getKeyCode();
            if (code == KeyEvent.VK_RIGHT ||
                    code == KeyEvent.VK_LEFT) {
                // Only left and right arrow presses and releases name this field as the target
                // passed to the document view; all other events go with a null target.
                target = this;
            }
        }
        // Default handling, including the focus bookkeeping below, runs only when the document
        // view lets the event through.
        if (docView.onComponentEvent(this,e,target)) {
            super.processEvent(e);
            if (FocusEvent.FOCUS_GAINED == eventId) {
                // The start value is kept from the first focus gain until a permanent loss, so
                // temporary losses in between do not reset it.
                if (startValue == null) {
                    startValue = getText(); // save start value on focus
                }
            }
            if (FocusEvent.FOCUS_LOST == eventId &&
                    ! ((FocusEvent) e).isTemporary()) {
                // Example: focus with text abc, type d, then tab away; abcd differs from abc, so
                // one change event is dispatched, while text back at abc dispatches none.
                if (!getText().equals(startValue)) {
                    element.dispatchChange();
                }
                startValue = null; // erase start value on defocus
            }
        }
    }

    // org.w3c.dom.events.EventListener
    // respond to dom blur
    public void handleEvent(Event evt) {
        if (((DOMEvent)evt).getTypeId() == 22) { // blur
            // select(0,0) collapses any selection to the start of the text.
            select(0,0);
            return;
        }
        // make use of keyboard events by forwarding them to textfield implementation
        DOMUIEvent e = (DOMUIEvent) evt;
        // preserve the caret movement at right and left end
        int pos = getCaretPosition();
        // A left arrow at the left end, or a right arrow at the right end, returns without
        // forwarding the event or marking its default as done.
        int len = getText().length();
        if (pos == 0 && e.getKeyCode() == KeyEvent.VK_LEFT)
            return;
        if (pos == len && e.getKeyCode() == KeyEvent.VK_RIGHT)
            return;
        // The carried AWT event goes to TextField's own handling, skipping this class's
        // processEvent so it is not sent back through the document view.
        super.processEvent((AWTEvent) e.getSystemEvent());
        e.setDefaultDone();
    }

    public Dimension getPreferredSize() {
        String x = Defs.sysProperty("ice.pilots.html4.colWidthChar");
        Dimension dim = super.getPreferredSize();
        // Without the colWidthChar system property, or when it is not exactly one character, the
        // default preferred size is used.
        if (x == null || x.length() != 1) {
            return dim;
        } else {
            Dimension z;
            synchronized (getTreeLock()) {
                Font f = getFont();
                FontMetrics fm = getFontMetrics(f);
                x = x.substring(0,1);
                // Width is columns times that character's advance in the current font, and the
                // height stays the default: 20 columns of a 7-pixel character give 140.
                int w = getColumns() * fm.charWidth(x.charAt(0));
                z = new Dimension(w, dim.height);
            }
            return z;
        }
    }
    public void setBorderVisible(boolean visible){}
    public void setFontHints(CSSAttribs cssAttribs) {
        // CSS font hints are applied through updateFont, which reads the font from the box rather
        // than from the passed attributes.
        updateFont();
    }
}
