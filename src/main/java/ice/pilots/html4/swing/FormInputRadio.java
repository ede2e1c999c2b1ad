/*
 * Presents a DOM radio input as a Swing radio button in a shared ButtonGroup. Selection starts
 * from the element's checked state and follows later attribute changes, with the none button used
 * to clear it. Mouse events are consumed without calling the superclass, so mouse listeners on the
 * button are not notified. All other events go through the DocView before Swing. dispose removes
 * the button from both its parent and the group.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DInputElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

/** A <input type="radio"> in swing. */
class FormInputRadio extends JRadioButton implements ObjectPainter, Movable {
        
    private DocView docView;
    private DInputElement element;
    private ObjectBox box;
    private Border _originalBorder = getBorder();
    /**
     * Added to the preferred width, e.g. 20 becomes 24; draw fills this wider area.
     */
    private final static int SIZE_ADJUSTMENT = 4; // fudge to get a better fit...
    /**
     * Selected in place of this button when the element turns unchecked; may be null.
     */
    private JRadioButton none;
    private ButtonGroup group;
    
	FormInputRadio(DocView docView, DElement element, JRadioButton none, ButtonGroup group) {
		this.docView = docView;
		this.element = (DInputElement) element;
		this.none = none;
		this.group = group;
        setSelected(this.element.getChecked());
        checkAttributes();
        // No border and not opaque, so what lies behind, or the fill from draw, shows around the
        // button.
        setBorder(null);
        setOpaque(false);
        if (group != null) group.add(this);
	}
	private void checkAttributes() {
		setEnabled(!element.getDisabled());
	}
    public void onElementAttrChange(DElement elem, DAttr attr) {
    	checkAttributes();
    	// Button selected but element unchecked selects none if present; otherwise the button
    	// takes the element's state, which also covers the case with no none button.
    	if (isSelected() != this.element.getChecked()) {
    		if (isSelected() && none != null) {
    			none.setSelected(true);
    		}
    		else {
    			setSelected(this.element.getChecked());	
    		}
    	}
    }
    
    protected void processMouseEvent(MouseEvent e) {
        // don't dispatch these events from here (synchronous DOM call); let the
        // component dispatch it.
        e.consume();
    }
    
    public void dispose() {
        Container parent = getParent();
        if (parent != null) parent.remove(this);
        if (group != null) group.remove(this);
    }   
    
    public void setBox(ObjectBox box) {
        this.box = box;
        docView.checkAwtTree(box, this);
    }
    public ObjectBox getBox() {
        return box;
    }
    public int getPrefWidth() {
    	return getPreferredSize().width + SIZE_ADJUSTMENT;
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
    public void draw(Graphics g) {
    	// Requires setBox to have run; nothing is painted when the CSS gives no background colour.
    	Color bg = box.getCSSAttribs().getBackgroundColor();
        if (bg != null) {
        	g.setColor(bg);
        	g.fillRect(0, 0, getPrefWidth(), getPrefHeight());
        }
    }
    public void syncDom(int x, int y, boolean visible) {
    	setLocation(x, y);
        setVisible(visible);
    }
    protected void processEvent(AWTEvent e) {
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
    		setBorder(_originalBorder); // restore original border.
    	}
    }
    public void setFontHints(CSSAttribs css) {}
}
