package ice.pilots.html4;

/**
 * Public access to the text of a shown document for accessibility and mouse selection: counts,
 * the caret position in characters, words and sentences (units 1, 2 and 3), the text around it,
 * the style of a character and the selection. It keeps no state of its own.
 */
public class Html4DocumentAccess {

  private ThePilot pilot;

  public Html4DocumentAccess(ThePilot pilot) {
    this.pilot = pilot;
  }

  /** the layout, or null while nothing is laid out */
  private CSSLayout layout() {
    CSSLayout layout = pilot.getCSSLayout();
    // A layout without a top box counts as nothing laid out, so every query below gets its empty
    // answer.
    if (layout == null || layout.topBox == null) return null;
    return layout;
  }

  /**
   * Selects at the point given in pane coordinates: mode 2 the word there, mode 0 everything.
   */
  public void setSelection(int mode, int x, int y) {
    CSSLayout layout = layout();
    if (layout == null || layout.docPane == null) return;
    // Modes other than 0 and 2 do nothing.
    switch (mode) {
    case 0:
      layout.selectAll();
      break;
    case 2:
      // The point comes in pane coordinates, so the pane's current scroll goes with it to find the
      // word.
      layout.selectWord(x, y, layout.docPane.getScrollX(), layout.docPane.getScrollY());
      break;
    }
  }

  public int getCount(int unit) {
    CSSLayout layout = layout();
    // With nothing laid out, counts and positions are 0 and texts are null.
    return (layout == null) ? 0 : layout.getCount(unit);
  }

  public int getCaretPosition(int unit) {
    CSSLayout layout = layout();
    return (layout == null) ? 0 : layout.getCaretPosition(unit);
  }

  public void positionToIndex(int unit, int index) {
    CSSLayout layout = layout();
    if (layout != null) layout.positionToIndex(unit, index);
  }

  public String getCurrentText(int unit) {
    CSSLayout layout = layout();
    return (layout == null) ? null : layout.getCurrentText(unit);
  }

  public String getNext(int unit) {
    CSSLayout layout = layout();
    return (layout == null) ? null : layout.getNext(unit);
  }

  public String getPrevious(int unit) {
    CSSLayout layout = layout();
    return (layout == null) ? null : layout.getPrevious(unit);
  }

  public DNode getNodeByIndex(int unit, int index) {
    CSSLayout layout = layout();
    return (layout == null) ? null : layout.getNodeByIndex(unit, index);
  }

  /**
   * The offset of the first character of the node's box, or -1 when the node has no box.
   */
  public int getIndexOfNode(DNode node) {
    CSSLayout layout = layout();
    if (layout == null || node == null) return -1;
    CSSBox box = layout.findCSSBox(node);
    if (box == null) return -1;
    return firstOffset(box);
  }

  /**
   * The offset of a text box; for an element's box (a link) that of the first text inside it.
   */
  private static int firstOffset(CSSBox box) {
    int offset = box.getStartingCharacterOffset();
    // Depth-first: stops at the first descendant with an offset of 0 or more. A link box at -1
    // whose first text child starts at 40 gives 40.
    for (CSSBox c = box.getFirstChild(); offset < 0 && c != null; c = c.next)
      offset = firstOffset(c);
    return offset;
  }

  public int getIndexAtPoint(int x, int y, int scrollX, int scrollY) {
    CSSLayout layout = layout();
    // -1 means no index, including when nothing is laid out.
    return (layout == null) ? -1 : layout.getIndexAtPoint(x, y, scrollX, scrollY);
  }

  /**
   * The style of the character at the index, or null.
   */
  public CharacterAttributes getCharAttributes(int index) {
    CSSLayout layout = layout();
    return (layout == null) ? null : layout.getCharAttribs(index);
  }

  public int getSelectionStart() {
    CSSLayout layout = layout();
    // Start and end are both 0 without a layout, which is an empty selection.
    return (layout == null) ? 0 : layout.getSelectionStart();
  }

  public int getSelectionEnd() {
    CSSLayout layout = layout();
    return (layout == null) ? 0 : layout.getSelectionEnd();
  }

  public String getSelectedText() {
    CSSLayout layout = pilot.getCSSLayout();
    return (layout == null) ? null : layout.getSelectedText();
  }
}
