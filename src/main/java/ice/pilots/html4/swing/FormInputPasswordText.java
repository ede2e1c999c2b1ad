/*
 * Wraps a Swing password field as the painter and editor of a DOM input element, and keeps the two
 * in step both ways. Changes on the element come in through onElementAttrChange into
 * checkAttributes, which copies read-only, disabled, maxlength and value onto the field. Edits go
 * out through the document listener methods into textValueChanged, which writes the text to the
 * element and queues font adjustment and truncation on the event thread. Every event passes
 * through the DocView before Swing sees it. Focus gain and permanent focus loss bracket an edit,
 * so a change event is dispatched only when the text differs from its value at focus gain.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.JPasswordField;
import javax.swing.border.Border;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/** A password input field with single-line text. */

class FormInputPasswordText extends JPasswordField 
    implements EventListener, ObjectPainter, DocumentListener, Movable {
        
    private DocView docView;
    private DInputElement element;
    private ObjectBox box;
    /**
     * Captured at construction and again whenever the border is hidden, so setBorderVisible(true)
     * can put it back.
     */
    private Border _originalBorder = getBorder();
    /**
     * Upper bound on text length; checkAttributes replaces it only when the element reports a
     * positive maxlength.
     */
    int maxLength = 10000; // need reasonable max though
    /**
     * Text at the start of a focus session; null between sessions, so processFocusGained records
     * it once and processFocusLost compares against it.
     */
    private String startValue;
    
	FormInputPasswordText(DocView docView, DElement element) {
		this.docView = docView;
		this.element = (DInputElement) element;
		int size = element.getAttributeAsInt("size");
        // Only a negative size falls back to 20; size 0 is kept and gives one column.
        if (size < 0) size = 20;
        // One column beyond the requested size, e.g. size 8 gives 9 columns.
        setColumns(size + 1);
        setOpaque(true);
        checkAttributes();
        // Added after checkAttributes, so the initial value copied from the element does not echo
        // back through textValueChanged.
        getDocument().addDocumentListener(this);
	}
	private void checkAttributes() {
		setEditable(!element.getReadOnly());
		setEnabled(!element.getDisabled());
        int max = element.getMaxLength();
        if (max > 0) maxLength = max;
        String value = element.getValue();
        // Only a differing value is written, so repeated attribute changes do not replace the
        // document and fire the listener.
        if (value != null && !value.equals(getText())) {
        	int position = getCaretPosition(); // this stays the same.
			setText(value);
			try {
				// If the new text is shorter than the old caret position this throws, and the
				// caret stays where setText left it.
				setCaretPosition(position);
			} catch (IllegalArgumentException e) {}
        }
	}
	public void insertUpdate(DocumentEvent e) {
		textValueChanged();
	}
	public void removeUpdate(DocumentEvent e) {
		textValueChanged();
	}
	public void changedUpdate(DocumentEvent e) {
		textValueChanged();
	}
    void updateFont() {
        if (box != null) {
            String s = getText();
            // The box's CSS attributes choose a font for the current text; setFont runs only when
            // it differs from the current one.
            Font f = box.getCSSAttribs().getTestedFont(s);
            if (!f.equals(getFont())) {
                setFont(f);
            }
        }
    }
	/**
	 * Runs for every insert, remove or attribute change; the element gets the full text at once,
	 * before the queued truncation, whose setText fires the listener again and writes the
	 * shortened text.
	 */
	private void textValueChanged() {
        // truncation to maxLength is deferred, the document can't be changed from its own listener
        docView.getPilot().getStorm().runOnEventThreadLater(
            new Runnable() {
                    public void run() {    
                        String value = FormInputPasswordText.this.getText();
                                    
                        updateFont();
                        if (value.length() > maxLength) {
                            int p = getCaretPosition();
                            // Example: maxLength 5, text "abcdefg", caret at 7 gives "abcde" with
                            // the caret clamped to 5; a caret at 3 stays at 3.
                            if (p > maxLength) p = maxLength;
                            setText(value.substring(0, maxLength));
                            setCaretPosition(p);
                        }  
                    }
                }
            , 0);
		element.setValue(getText());    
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
    public boolean getFocusTraversalKeysEnabled() {
        return false; // we don't allow the control-tab key
    }   
    public boolean isFocusable() {
        return true;
    }
    public boolean isFocusTraversable() {
        return false; // skip me in the tab chain
    }                                                                   
    public boolean isManagingFocus() {
        return true; // we don't pass non-tab keys to parent
    }    
    public void draw(Graphics g) {} // draw component directly
    public void syncDom(int x, int y, boolean visible) {
    	setLocation(x, y);
        setVisible(visible);
    }
    protected void processEvent(AWTEvent e) {
        FormInputPasswordText passwordTextField = null;
        int ID = e.getID();
        // Arrow keys, pressed or released, pass this field as the third argument to
        // onComponentEvent; all other events pass null, and Swing handles the event only when
        // onComponentEvent returns true.
        if (ID == KeyEvent.KEY_PRESSED || ID == KeyEvent.KEY_RELEASED) {
            int keyCode = ((KeyEvent) e).getKeyCode();
            if (keyCode == KeyEvent.VK_UP ||
                keyCode == KeyEvent.VK_DOWN ||
                keyCode == KeyEvent.VK_RIGHT ||
                keyCode == KeyEvent.VK_LEFT) {
                passwordTextField = this;
            }
        }
        if (docView.onComponentEvent(this, e, passwordTextField)) {
            super.processEvent(e);
        }
    } 
    protected void processFocusEvent(FocusEvent e) {
        int ID = e.getID();  // process focus immediately
        if (ID == FocusEvent.FOCUS_GAINED) {
            processFocusGained(e);
        } else if (ID == FocusEvent.FOCUS_LOST) {
            processFocusLost(e);
        }
        super.processFocusEvent(e);
    }
    private void processFocusGained(FocusEvent e) {
        // Keeps the first recorded value when focus returns after a temporary loss, which leaves
        // startValue set.
        if (startValue == null) {
            startValue = getText();
        }
    }
    private void processFocusLost(FocusEvent e) {
        if (e.isTemporary()) { // just scrolling the doc
            return;            // with the scrollbar...
        }
        String text = getText();
        // Example: focus gained with "abc", typed to "abcd", then a permanent loss dispatches
        // change; retyping back to "abc" dispatches nothing.
        if (!text.equals(startValue)) {
            element.dispatchChange();
        }
        startValue = null;
    }
    public void handleEvent(Event evt) {
        DOMEvent e = (DOMEvent) evt;
        // Replays the AWT event carried by the DOM event through the superclass directly,
        // bypassing this class's processEvent so it does not go back to the DocView.
        super.processEvent((AWTEvent) e.getSystemEvent());
        e.setDefaultDone(); // superclass handles default action
    }
    protected int getColumnWidth() {
        // One column is the width of the single character from this system property, default "o";
        // any other length falls back to Swing's column width.
        String w = Defs.sysProperty("ice.pilots.html4.colWidthChar", "o");
        if (w != null && w.length() == 1) {
            FontMetrics fm = getFontMetrics(getFont());
            return fm.charWidth(w.charAt(0));
        } else {
            return super.getColumnWidth();
        }
    }
    public void setBorderVisible(boolean b) {
    	if (!b) {
    		_originalBorder = getBorder();
    		setBorder(null);
    	}
    	else {
    		setBorder(_originalBorder); // restore original border.
    	}
    }
    public void setFontHints(CSSAttribs css) {
        updateFont();
    }
}
