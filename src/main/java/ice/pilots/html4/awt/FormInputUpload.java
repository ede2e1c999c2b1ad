/*
 * Shows a file-upload form input as a panel holding a text field for the path and a Browse button
 * that opens a file dialog. checkAttributes copies the element's attributes into the field. Every
 * text change in the field, whether typed or filled in from the dialog, is trimmed to the length
 * limit and written to the element's value. The panel's own events pass through the document view
 * before default handling, and its focus events bracket an edit so a change event is dispatched
 * only when the text differs at permanent focus loss. A hidden frame owns the dialog and is
 * disposed with the control.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;

/**
 * FormInputUpload is combination of a TextField and a Button
 * to upload a file.
 *
 */

class FormInputUpload extends Panel implements ObjectPainter, TextListener, Movable, ActionListener {

    private DocView docView;
    private DInputElement element;
    private ObjectBox box;
    private TextField tfield = null;
    private Button button = null;
    private Frame fileframe = null;
    private FileDialog dialog = null;
    /**
     * Length limit until the element gives a maxlength above zero; a maxlength of zero or less
     * leaves it unchanged.
     */
    private int maxLength = 100;
    private String startValue;

    FormInputUpload(DocView docView, DElement element) {
        this.docView = docView;
        this.element = (DInputElement) element;
        // the field's keys and focus go through the document, so TAB leaves the control
        tfield = new TextField() {
            { enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK); }
            protected void processEvent(AWTEvent e) {
                // The field's own default handling runs only when the document view passes the
                // event.
                if (FormInputUpload.this.docView.onComponentEvent(this, e)) super.processEvent(e);
            }
        };
        tfield.setFocusTraversalKeysEnabled(false);
        button = new Button("Browse");
        fileframe = new Frame();
        // The dialog needs an owning frame; this one is not shown here and is disposed in dispose.
        dialog = new FileDialog(fileframe);

        button.setBackground(Color.lightGray);
        // checkAttributes runs only after tfield exists, since it reads and writes the field.
        checkAttributes();
        int cols = this.element.getAttributeAsInt("size");
        tfield.setColumns(cols <= 0 ? 20 : cols);
        setLayout(new BorderLayout());
        add(tfield,"Center");
        add(button, "East");
        tfield.setBackground(Color.white);
        // The field keeps this 12-point monospaced font, because setFontHints does not apply CSS
        // fonts.
        tfield.setFont(new Font("Monospaced", Font.PLAIN, 12));
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
        tfield.addTextListener(this);
        button.addActionListener(this);
    }

    private void checkAttributes() {
        tfield.setEditable(!element.getReadOnly());
        tfield.setEnabled(!element.getDisabled());
        int max = element.getMaxLength();
        if (max > 0) {
            maxLength = max;
        }
        String value = element.getValue();
        if (value != null && !value.equals(tfield.getText())) {
            tfield.setText(value);
        }
        // Unlike the plain text input, the caret moves to the end of the value whenever the
        // element has one and the field is displayable, even if the text was unchanged.
        if (value != null && tfield.isDisplayable()) {
            tfield.setCaretPosition(value.length());
        }
    }

    // java.awt.event.TextListener
    public void textValueChanged(TextEvent e) {
        String text = tfield.getText();
        // enforce maxlength
        if (text.length() > maxLength) {
            // Example with maxLength 100: a 120-character path is cut to 100 and the caret set to
            // 100, the end of the text.
            text = text.substring(0, maxLength);
            tfield.setText(text);
            if (tfield.isDisplayable()) {
                tfield.setCaretPosition(maxLength);
            }
        }
        // The element is written on every text change, with no check for an equal value.
        element.setValue(text);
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
        // releases the hidden frame and the file dialog it owns
        fileframe.dispose();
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
    /** The keyboard focus goes to the text field. */
    public void requestFocus() {tfield.requestFocus();}
    public boolean isFocusTraversable() {return false;}

    public void draw(Graphics g) {
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,getSize().width-1,getSize().height-1);
    }

    public void syncDom(int x, int y, boolean visible) {
        setLocation(x, y);
        // Validating before showing lets BorderLayout place the field and the button after the
        // panel was resized or changed.
        if (!isValid())
            validate();
        setVisible(visible);
    }

    public void actionPerformed(ActionEvent e) {
        // FileDialog is modal, so show blocks until the user picks a file or cancels.
        dialog.show();
        String file = dialog.getFile();
        // no file means the dialog was cancelled
        if (file != null) {
            // Directory and file name are joined as given; setting the field fires
            // textValueChanged, which updates the element value.
            String filename = dialog.getDirectory() + file;
            tfield.setText(filename);
        }
    }

    // java.awt.Component
    protected void processEvent(AWTEvent e) {
        // handle javascript event
        if (docView.onComponentEvent(this,e)) {
            // Default handling, which hands focus events to processFocusEvent, runs only when the
            // document view passes the event.
            super.processEvent(e);
        }
    }

    protected void processFocusEvent(FocusEvent e) {
        int eventId = e.getID();
        if (eventId == FocusEvent.FOCUS_GAINED) {
            this.processFocusGained(e);
        }
        else if (eventId == FocusEvent.FOCUS_LOST) {
            this.processFocusLost(e);
        }
        // Superclass focus handling runs after the start value is saved or compared.
        super.processFocusEvent(e);
    }

    private void processFocusGained( FocusEvent e ) {
        // save content before editing to detect a change
        if (startValue == null) {
            startValue = tfield.getText(); // save start value on focus
        }
    }

    private void processFocusLost( FocusEvent e ) {
        if ( e.isTemporary() ) {
            // ignore temporary focus loss
            return;
        }
        // Example: focus with an empty field, browse to a file, then leave permanently; the path
        // differs from the empty start, so one change event is dispatched.
        if (!tfield.getText().equals(startValue)) {
            element.dispatchChange();
        }

        startValue = null; // erase start value on defocus
    }
    public void setBorderVisible(boolean visible){}
    public void setFontHints(CSSAttribs cssAttribs) {
    }
}
