/*
 * Shows a textarea element as a JTextArea inside a scroll pane, sized from its rows and cols
 * attributes. Edits flow to the element: every document insert, remove or change writes the whole
 * text back through setValue, and a non-empty caret selection is reported through
 * dispatchSelection. Attribute changes flow the other way through checkAttributes, which reapplies
 * the font, the read-only and disabled states, and the value. When hidden, paintComponent draws
 * the value itself, wrapped by breakIntoLines.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DTextAreaElement;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

class FormTextArea extends JScrollPane
    implements ObjectPainter, DocumentListener, CaretListener, Movable
{
    private DocView          docView;
    private DTextAreaElement    text;
    private ObjectBox           box;
    private JTextArea        textArea;

    FormTextArea(DocView docView, DElement element) {
        this.docView = docView;
        this.text = (DTextAreaElement)element;
        // Negative row or column values fall back to 3 rows by 20 columns.
        int rows = element.getAttributeAsInt("rows");
        int cols = element.getAttributeAsInt("cols");
        if (rows < 0) {
            rows = 3;
        }
        if (cols < 0) {
            cols = 20;
        }
	this.textArea = new MyTextArea(rows, cols, docView, text);
	setViewportView(textArea);
        // Runs before the listeners are attached, so copying the element's value into the area
        // does not fire insertUpdate and write the value back.
        checkAttributes();

	textArea.getDocument().addDocumentListener(this);
	textArea.addCaretListener(this);
        // Undoes the move to the end that checkAttributes may have made. Since dot equals mark, no
        // selection is dispatched.
        textArea.setCaretPosition(0);

	doLayout();
validateTree();
    }

    public void paintComponent(Graphics g) {
        
        if (isVisible()) {
            super.paintComponent(g);
        }
        else {
            // Hidden case: draws a dark gray outline inset by one pixel, then the wrapped value
            // from the font's maximum ascent, one line height per line, stopping once a line would
            // start below the component.
            g.setColor(Color.darkGray);
            g.translate(1,1);
            g.drawRect(0,0,getSize().width-2, getSize().height-2);
            g.getFontMetrics();
            String val;
            val = text.getValue();
            if (val != null) {
                int yLoc = 0;
                Font f = this.getFont();
                FontMetrics mets = this.getFontMetrics(f);
                yLoc += mets.getMaxAscent();
                Dimension d = getSize();
                Vector vlines = breakIntoLines(val, d.width, mets);
                for (Enumeration e = vlines.elements();
                     e.hasMoreElements() && yLoc <= d.height;) {
                    g.drawString((String)e.nextElement(), 0, yLoc);
                    yLoc += mets.getHeight();
                }
                vlines = null;
            }
            
            g.setClip(0,0, getSize().width -3,getSize().height-3);
            
        }
    }
    
    
    /**
     * Produces lines narrower than width pixels. Each pass skips leading spaces, then extends a
     * candidate word by word to the next space or newline and keeps the longest candidate that
     * fits; a newline ends the line and is consumed. For "ab cd ef" where only "ab cd" fits, the
     * candidates are "ab", "ab cd" and then the too-wide "ab cd ef", so "ab cd" is emitted. The
     * next pass skips the space and emits "ef", and since the end index is -1, loc becomes -1 and
     * the loop ends.
     */
    private Vector breakIntoLines(String s, int width, FontMetrics mets) {
        int loc = 0;
	Vector v = new Vector();
	while (loc != -1) {
	    while (loc < s.length() && s.charAt(loc) == ' ') {
		loc++;
		if (loc >= s.length()) {
		    break;
		}
	    }
	    /* scan forward, word at a time */
	    int nextLoc = -1;
	    String curS = null;
	    for (int endIndex = loc; endIndex >= loc; endIndex++) {
		int eolnIndex = s.indexOf('\n', endIndex);
		int spaceIndex = s.indexOf(' ', endIndex);
		boolean eoln;
		if (eolnIndex != -1 && (spaceIndex == -1 ||
					(spaceIndex != -1 && eolnIndex < spaceIndex))) {
		    endIndex = eolnIndex;
		    eoln = true;
		} else {
		    endIndex = spaceIndex;
		    eoln = false;
		}
		
		String tstLine;
		if (endIndex == -1) {
		    tstLine = s.substring(loc);
		} else {
		    tstLine = s.substring(loc, endIndex);
		}
		int curWidth = mets.stringWidth(tstLine);
		
		if (curWidth >= width) {
		    break;
		}
		curS = tstLine;
		nextLoc = endIndex;
		if (eoln) {
		    nextLoc++;
		}		
		if (endIndex == -1 || eoln) {
		    break;
		}
	    }
    
	    /* see if this is a single word greater than the max */
	    if (curS == null) {
		// Reached when even the first word is too wide. Characters are added while their running
		// width stays below width, so the word is cut mid-way.
		int offX = 0;
		int i;
		for (i = loc; i < s.length(); i++) {
		    char c = s.charAt(i);
		    int w = mets.charWidth(c);
		    if (offX + w >= width) {
			break;
		    }
		    offX += w;
		}
		/* always make progress, even if not a single char fits */
		if (i == loc) {
		    // At the end of the text nothing is left to emit, and the loop exits here because loc
		    // never becomes -1 on this path.
		    if (loc >= s.length()) {
			break;
		    }
		    i++;
		}
		String emit = s.substring(loc, i);
		
		v.addElement(emit);
		loc = i;
		continue;
	    }
	    /* we have some substring to emit */
	    v.addElement(curS);
	    loc = nextLoc;
	}
	return v;
    }

    /**
     * The text is replaced only when the element's value differs from the area's current text, and
     * the caret then moves to the end of the new value.
     */
    private void checkAttributes() {
	updateFont();
        textArea.setEditable(!text.getReadOnly());
        textArea.setEnabled(!text.getDisabled());
        String val = text.getValue();
        if (val != null && !val.equals(textArea.getText())) {
            textArea.setText(val);
            textArea.setCaretPosition(val.length());
        }
    }

    /**
     * Each edit copies the entire text to the element, so its value follows the area after every
     * change.
     */
    public void insertUpdate(DocumentEvent e) {
	text.setValue(textArea.getText());
    }

    public void removeUpdate(DocumentEvent e) {
	text.setValue(textArea.getText());
    }

    public void changedUpdate(DocumentEvent e) {
	text.setValue(textArea.getText());
    }

    public void onElementAttrChange(DElement elm, DAttr a) {
        checkAttributes();
    }

    /**
     * Only a range selection, where dot differs from mark, is reported, and always with the lower
     * offset first. Dragging from offset 10 back to 4 reports (4, 10).
     */
    public void caretUpdate(CaretEvent e) {
	int dot = e.getDot();
	int mark = e.getMark();
        if (dot != mark) {
            int min, max;
            if (dot < mark) {
                min = dot;
                max = mark;
            } else {
                min = mark;
                max = dot;
            }
            text.dispatchSelection(min, max);
        }
    }

    /**
     * textArea is null when the superclass constructor sets the font, so forwarding waits until it
     * exists.
     */
    public void setFont(Font f) {
        super.setFont(f);
	if (textArea != null) {
	    textArea.setFont(f);
	}
    }

    /**
     * The font is tested against the element's current value and set only when it differs from the
     * current one.
     */
    void updateFont() {
	if (textArea == null) {
	    return;
	}
	if (box != null) {
	    Font f = box.getCSSAttribs().getTestedFont(text.getValue());
	    if (!f.equals(getFont())) {
		setFont(f);
	    }
	}
    }

    public void setBackground(Color bg) {
        super.setBackground(bg);
	if (textArea != null) {
	    textArea.setBackground(bg);
	}
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
	if (textArea != null) {
	    textArea.setForeground(fg);
	}
    }

    public void dispose() {
        Container cont = getParent();
        if (cont != null) {
            cont.remove(this);
        }
    }

    /**
     * Records the box and re-checks the AWT tree. The font changes only on a later setFontHints
     * call.
     */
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
        // syncDom will call setLocation() instead
        setSize(width, height);
    }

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

    public void draw(Graphics g) {
    }

    public void syncDom(int x, int y, boolean visibility) {
        setLocation(x, y);
        setVisible(visibility);
    }

    public void setBorderVisible(boolean f)
    {
    }

    public void setFontHints(CSSAttribs attr) {
	updateFont();
    }
}
