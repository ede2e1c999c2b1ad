/*
 * Renders a DOM file input as a panel holding a text field and a browse button. The field's text
 * is copied into the element on every document change. The button opens a file chooser and puts
 * the chosen path in the field, so the element is updated through the same listener. Attribute
 * changes rerun checkAttributes. Focus and key events of the panel and the field go through the
 * DocView first, and a permanent focus loss dispatches change when the text differs from its value
 * at focus gain. While the panel is hidden, paintChildren draws a fixed-layout picture of the
 * field and button.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** A file upload field: a text field with a browse button. */
class FormInputUpload extends JPanel implements ObjectPainter, DocumentListener, Movable, 
                                                                                ActionListener {
        
    private DocView docView;
    private DInputElement element;
    private ObjectBox box;
    
    private JTextField tfield = null;
    private JButton button = null;
    /**
     * Used only as the parent passed to the file chooser's showDialog.
     */
    private JInternalFrame fileframe = null;
    private JFileChooser dialog = null;
    
    /**
     * Default bound, replaced by any non-zero maxlength from the element in checkAttributes.
     */
    private int maxLength = 100; // need reasonable max though
    /**
     * Text at focus gain; null between focus sessions.
     */
    private String startValue;
    
    FormInputUpload (DocView docView, DElement element) {
        
        this.docView = docView;
        this.element = (DInputElement) element;
        
        // the field's keys and focus go through the document, so TAB leaves the control
        tfield = new JTextField() {
            { enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK); }
            // Every field event goes to the DocView with the field as source, and Swing handles it
            // only when that returns true; the initializer enables focus and key events so they
            // arrive here even without listeners.
            protected void processEvent(AWTEvent e) {
                if (FormInputUpload.this.docView.onComponentEvent(this, e)) super.processEvent(e);
            }
        };
        // With traversal keys off, TAB reaches processEvent as an ordinary key event instead of
        // being taken by the focus manager.
        tfield.setFocusTraversalKeysEnabled(false);
        button = new JButton("Browse");
        // The chooser starts in the current working directory.
        dialog = new JFileChooser(".");
        fileframe = new JInternalFrame();
        
        // Must follow the creation of tfield, which checkAttributes dereferences.
        checkAttributes();
        int size = this.element.getAttributeAsInt("size");
        
        // Zero, negative or absent size gives 20 columns.
        if (size <= 0) size = 20;
        tfield.setColumns(size);
        
        setLayout(new BorderLayout());
        
        add(tfield, BorderLayout.CENTER);
        add(button, BorderLayout.EAST);
        
        tfield.setBackground(Color.white);
        tfield.setFont(new Font("Monospaced", Font.PLAIN, 12));
        
        // Lets the panel's processEvent receive mouse, focus and key events for the DocView even
        // with no listeners registered.
        enableEvents(AWTEvent.MOUSE_EVENT_MASK|AWTEvent.FOCUS_EVENT_MASK|AWTEvent.KEY_EVENT_MASK);
        button.addActionListener(this);
        
        tfield.getDocument().addDocumentListener(this);
        
        // Lays out the field and button once before the panel is first placed.
        validateTree();
    }
    
    public void paintComponent(Graphics g){
        if (isVisible()){
            super.paintComponent(g);
        }
    }
    
    /**
     * Hidden panel: field and button get fixed bounds, then the field is painted inside a light
     * gray outline and the button as a raised rectangle with its label.
     */
    public void paintChildren(Graphics g) {
        if (isVisible()){
            super.paintChildren(g);
        }
        else {
            
            // Set positions.
            
            button.setBounds(154,5,78,26);
            tfield.setBounds(5,7,144,21);
            
            // Paint tfield.
            
            g.setColor(Color.lightGray);
            // Example: a 144 by 21 field gets a 146 by 23 outline; translate(1,1) then (146,-1)
            // moves the origin to (147,0) for the button.
            g.drawRect(0,0,tfield.getBounds().width+2,tfield.getBounds().height+2);
            g.translate(1, 1);
            tfield.paint(g);
            g.translate(tfield.getBounds().width+2, -1);
            String s = button.getText();
            g.setFont(button.getFont());
            FontMetrics metrics = g.getFontMetrics();
            // The label is measured with the panel font's metrics but drawn in the button font set
            // above.
            metrics = getFontMetrics(getFont());
            int descent = metrics.getDescent();
            int textWidth = metrics.stringWidth(s);
            
            // Paint button.
            
            g.setColor(Color.lightGray);
            g.fill3DRect(0,0,button.getBounds().width,button.getBounds().height-2,true);
            // Black label when enabled, gray when the element is disabled.
            if (!element.getDisabled()) g.setColor(Color.black);
            else {
                g.setColor(Color.gray);
            }
            // Example: a 78 by 26 button centres the label at x = (78 - textWidth)/2 and baseline
            // y = 13 + descent.
            g.drawString(s,
                (button.getBounds().width - textWidth)/2,
                (button.getBounds().height)/2 + descent);
        }
    }
    
    
	private void checkAttributes() {
		tfield.setEditable(!element.getReadOnly());
		tfield.setEnabled(!element.getDisabled());
        int max = element.getMaxLength();
        if (max != 0) maxLength = max;
        String value = element.getValue();
        if (value != null && !value.equals(tfield.getText())) {
			tfield.setText(value);
        }
        
	}
	
	/**
	 * Each document event writes the full field text to the element at once; nothing is queued.
	 */
	public void insertUpdate(DocumentEvent e) {
	    element.setValue(tfield.getText());
    }
	public void removeUpdate(DocumentEvent e) {
	    element.setValue(tfield.getText());
	   
    }
	public void changedUpdate(DocumentEvent e) {
	    element.setValue(tfield.getText());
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

    /** The keyboard focus goes to the text field. */
    public void requestFocus() {
        // Focusing the control puts the keyboard focus in the text field.
        tfield.requestFocus();
    }
    
    public boolean isFocusTraversable() {
        return false; // skip me in the tab chain
    }                                                                   
    
    public void draw(Graphics g) {
    
        // Outlines only while hidden; a visible panel is painted by Swing.
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,getSize().width-1,getSize().height-1);
        
    }
    
    public void syncDom(int x, int y, boolean visible) {
        
    	setLocation(x, y);
        // Lays out the children at the new location before the panel may be shown.
        if (isValid() == false) {
            validate();
        }
        setVisible(visible);
    }
    
    public void actionPerformed(ActionEvent aevent) {
        dialog.showDialog(fileframe, "Choose");
        if (dialog.getSelectedFile() == null) return; // dialog cancelled
        // setText fires the document listener, so the element receives the chosen path as its
        // value.
        String file = dialog.getSelectedFile().toString();
        tfield.setText(file);
    }
    
    protected void processEvent(AWTEvent e) {
            
        // Swing handles a panel event only if the DocView returns true.
        if (docView.onComponentEvent(this, e)) {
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
        if (startValue == null) {
            // A temporary loss leaves startValue set, so the first recorded value survives until a
            // permanent loss.
            startValue = tfield.getText();
        }
    }
    
    private void processFocusLost(FocusEvent e) {
        if (e.isTemporary()) { // just scrolling the doc
            return;            // with the scrollbar...
        }
        String text = tfield.getText();
        // Compares the field text, not the panel, with the value from focus gain; equal text
        // dispatches nothing.
        if (!text.equals(startValue)) {
            element.dispatchChange();
        }
        startValue = null;
    }
   
    public void setBorderVisible(boolean b) {}
    
    public void setFontHints(CSSAttribs css) {}

     
}
