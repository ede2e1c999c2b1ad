package ice.pilots.html4.swing;

import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

/**
 * List and combo box model over the options of a select element. A selection made in the view
 * is written to the element at once.
 */
class OptionListModel extends AbstractListModel implements ComboBoxModel {

  private DSelectElement sel;
  /** set while the view is updated from the element, so the update is not written back */
  boolean ignoreItemChange;

  OptionListModel(DSelectElement sel) {
    this.sel = sel;
  }

  public int getSize() {
    return sel.getLength();
  }

  public Object getElementAt(int index) {
    DOptionElement option = sel.getDOption(index);
    // A missing option is shown as an empty row rather than null.
    return (option == null) ? "" : option.getTextOrEmptyString();
  }

  public Object getSelectedItem() {
    DOptionElement option = sel.getSelectedDOption();
    return (option == null) ? null : option.getTextOrEmptyString();
  }

  /**
   * Selects the first option with the text of the item.
   */
  public void setSelectedItem(Object item) {
    // Updates from the element, and null items, are not written back.
    if (ignoreItemChange || item == null) return;
    String text = item.toString();
    int i = 0;
    // Matching is by text, so with duplicate texts the first option wins. If no option matches,
    // nothing changes.
    for (DOptionElement o = sel.firstDOption(); o != null; o = sel.nextDOption(o)) {
      if (text.equals(o.getTextOrEmptyString())) {
        if (i != sel.getSelectedIndex()) {
          sel.setSelectedIndexByUser(i);
          // The index -1, -1 is the range a combo box model fires for a change of selection.
          fireContentsChanged(this, -1, -1);
        }
        return;
      }
      i++;
    }
  }
}
