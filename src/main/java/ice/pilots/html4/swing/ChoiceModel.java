/*
 * Backs a Swing combo box with an HTML select element whose option texts are the item labels. A
 * selection made in the combo box is held as pending text, and getSelectedItem returns it until
 * sync copies it to the element. sync does this by selecting the first option whose text equals
 * it. sync runs when focus is lost and on action events that carry modifiers. Until its first run,
 * setSelectedItem ignores changes because ignoreItemChange starts true.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;

class ChoiceModel extends DefaultComboBoxModel implements ComboBoxModel, ActionListener, FocusListener {

    DSelectElement sel;
    /**
     * Starts true, so selections made before the first sync are ignored; sync leaves it false.
     */
    boolean ignoreItemChange = true;
    private boolean outOfSync = false;
    private Object tempSelection = null;

    ChoiceModel(DSelectElement sel) {
        this.sel = sel;
        // The copied texts feed the inherited list and its size, while getElementAt reads live
        // from the element instead.
        for ( int i=0; i<this.sel.getLength(); i++ ) {
            this.addElement(this.sel.getDOption(i).getTextOrEmptyString() );
        }
    }

    public Object getSelectedItem() {
        // While a selection is pending, it takes precedence over the element's own selected
        // option.
        if(outOfSync)
            return tempSelection;
        DOptionElement o = sel.getSelectedDOption();
        if(o!=null)
            return o.getTextOrEmptyString() ;
        return null;
    }

    // remembers the selection until sync() copies it to the select element
    public void setSelectedItem(Object anObject) {
         if ( anObject!=null && !ignoreItemChange ) {
            super.setSelectedItem(anObject);
            outOfSync = true;
            tempSelection = anObject;
         }
    }

    public Object getElementAt(int index) {
        DOptionElement e = sel.getDOption(index);
        String text = null;
        if(e!=null)
            text = e.getTextOrEmptyString();
        return text;
    }

    void sync() {
        // Blocks setSelectedItem while the element is being updated.
        ignoreItemChange = true;
        if (outOfSync ) {
            if(tempSelection != null){
                String sItem = tempSelection.toString();
                int ind = 0;
                // Matching is by text, so with options A, B, B and pending B, index 1 is selected.
                // If no text matches, the pending value is dropped and the element keeps its
                // current selection.
                for (DOptionElement o = sel.firstDOption(); o!=null; o=sel.nextDOption(o)) {
                    if(sItem.equals(o.getTextOrEmptyString())) {
                        sel.setSelectedIndexByUser(ind);
                        break;
                    }
                    ind++;
                }
            }
            outOfSync = false;
        }
        ignoreItemChange = false;
    }

    public void actionPerformed(ActionEvent e) {
        // only events carrying modifiers trigger a sync
        if ( e.getModifiers() != 0 ) {
            sync();
        }
    }

    public void focusGained(FocusEvent e) {
        // nothing to be done if focus was gained
    }

    public void focusLost(FocusEvent e) {
        // apply a pending selection when the focus is lost
        sync();
    }
}
