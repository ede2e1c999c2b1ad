/*
 * Shows a select element as a scrollable JList that allows single or multiple interval selection,
 * following the element's multiple flag, with size visible rows. Selection flows both ways: DOM
 * changes arrive through onOptionSelectionChange and updateSelection, and user changes arrive
 * through valueChanged, which writes them back to the select element. The ignoreItemChange flag
 * marks changes made by code, so valueChanged does not echo them back. Font, background and
 * foreground set on the scroll pane are forwarded to the inner list.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

class FormSelectList extends JScrollPane
    implements DSelectElement.SelectPainter, ListSelectionListener,
               Movable
{
    private DocView      docView;
    private DSelectElement  sel;
    private ObjectBox       box;
    private JList        list;
    /**
     * True only while this class itself replaces the list model or rewrites the selection.
     */
    private boolean      ignoreItemChange;
    private Border _originalBorder = getBorder();
    
    /**
     * The list must exist before copyOptionsToView. The selection listener is added last, so the
     * initial selection is not reported back to the element.
     */
    FormSelectList(DocView docView, DElement sel, int size) {
        this.docView = docView;
        this.sel = (DSelectElement)sel;
        list = new MyList(docView);
        list.setVisibleRowCount(size);
        int select = ListSelectionModel.SINGLE_SELECTION;
        if (this.sel.getMultiple()) {
            select = ListSelectionModel.MULTIPLE_INTERVAL_SELECTION;
        }
        list.setSelectionMode(select);

        copyOptionsToView();
        setViewportView(list);

        list.addListSelectionListener(this);
    }


    /**
     * Returns early when the first option exists and has text. Otherwise, for example with no
     * options, it fixes the cell height to the font's line height so rows keep a height. The sel
     * null check matters because setFont calls this method and can run from the superclass
     * constructor before sel is assigned.
     */
    private void setListCellHeight() {
        if (sel == null) { 
            return;
        }
        DOptionElement firstOption = sel.getDOption(0);
        if (firstOption != null && firstOption.getText() != null){
            return;
        }
        Font f = list.getFont();
        FontMetrics mets = list.getFontMetrics(f); 
        list.setFixedCellHeight(mets.getHeight());
    }

    private void copyOptionsToView() {
        ignoreItemChange = true;
        list.setModel(new OptionListModel(sel));
	checkAttributes();
        ignoreItemChange = false;
        updateSelection();
    }

    /**
     * Multi-select walks the options in step with the list indices and marks each selected one.
     * Single-select uses the selected index, and -1 leaves the list cleared.
     */
    private void updateSelection() {
        ignoreItemChange = true;
        list.clearSelection();

        if (list.getSelectionMode() != ListSelectionModel.SINGLE_SELECTION) {
            DOptionElement opt = sel.firstDOption();
            for (int i = 0; opt != null; i++) {
                if (opt.getSelected()) {
                    list.addSelectionInterval(i, i);
                }
                opt = sel.nextDOption(opt);
            }
        } else {
            int idx = sel.getSelectedIndex();
            if (idx >= 0) {
                list.addSelectionInterval(idx, idx);
            }
        }
        
        
        ignoreItemChange = false;
    }

    private void checkAttributes() {
        list.setEnabled(!sel.getDisabled());
        setListCellHeight();
    }

    /**
     * For user changes, walks the options alongside the list rows and calls setSelectedIndexByUser
     * at each index where the DOM state and the list state differ. For example, with option 1
     * selected in the DOM and the user picking row 2, both index 1 and index 2 differ, so the call
     * is made for each. updateFont runs even for ignored events.
     */
    public void valueChanged(ListSelectionEvent e) {
        if (!ignoreItemChange) {
            /* Sync list selection with selected options */
            DOptionElement opt = sel.firstDOption();
            for (int i = 0; opt != null; i++) {
                if (opt.getSelected() != list.isSelectedIndex(i)) {
                        sel.setSelectedIndexByUser(i);
                }
                opt = sel.nextDOption(opt);
            }
        }
	updateFont();
    }

    public void onElementAttrChange(DElement elm, DAttr a) {
        checkAttributes();
    }

    public void onOptionStructChange() {
        copyOptionsToView();
    }

    public void onOptionSelectionChange() {
        updateSelection();
    }
        
    public void onOptionAttrChange(DOptionElement elm, DAttr a) {
    }

    /**
     * The null check covers calls made from the JScrollPane constructor before the list field is
     * set. The cell height is recomputed because it depends on the font.
     */
    public void setFont(Font f) {
        super.setFont(f);
        if (list != null) {
            list.setFont(f);
        }
        setListCellHeight();
    }

    public void setFontHints(CSSAttribs attr) {
	updateFont();
    }

    /**
     * Joins the string form of every model entry and picks the tested font for that text, applying
     * it only when it differs from the current font.
     */
    private void updateFont() {
	if (list == null) {
	    return;
	}
	if (box != null) {
	    StringBuffer sb = new StringBuffer();
	    ListModel mod = list.getModel();
	    for (int i = 0; i < mod.getSize(); i++) {
		sb.append(mod.getElementAt(i).toString());
	    }
	    Font f = box.getCSSAttribs().getTestedFont(sb.toString());
	    if (!f.equals(getFont())) {
		setFont(f);
	    }
	}
    }

    /**
     * As with setFont, the list may still be null during superclass construction.
     */
    public void setBackground(Color bg) {
        super.setBackground(bg);
        if (list != null) {
            list.setBackground(bg);
        }
    }

    public void setForeground(Color fg) {
        super.setForeground(fg);
        if (list != null) {
            list.setForeground(fg);
        }
    }
    public void dispose() {
        Container cont = getParent();
        if (cont != null) {
            cont.remove(this);
        }
    }

    /**
     * A non-null box triggers a model rebuild and selection refresh from the element.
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
      if (!f) {
          setBorder(null);
      } else {
          setBorder(_originalBorder);
      }
  }
    
}
