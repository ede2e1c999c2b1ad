package ice.pilots.html4;

/**
 * A col or colgroup of a table. It spans span columns; a colgroup with col children spans as many
 * columns as they do together, and they are chained from firstCol through next. The table reads
 * the column css (the width) of a cell's column through TableBox.getCellColBox.
 */
class TableColBox extends CSSBox {

  int span = 1;
  CSSBox firstCol;
  private CSSBox lastCol;

  TableColBox(DElement elem, CSSAttribs css, CSSLayout cssLayout) {
    super(elem, css, cssLayout);
    if (elem != null) {
      String s = elem.getAttribute("span");
      if (s != null) {
        try {
          int n = Integer.parseInt(s.trim());
          // Only positive values count, capped at 1000; anything Integer.parseInt rejects, such as
          // "3px", keeps 1.
          if (n > 0) span = n > 1000 ? 1000 : n;
        } catch (NumberFormatException e) {
          // keep 1
        }
      }
    }
  }

  int getType() {
    return BOX_BLOCK;
  }

  DNode getDomNode() {
    return element;
  }

  CSSBox getFirstChild() {
    return firstCol;
  }

  CSSBox addChild(CSSBox box) {
    if (!(box instanceof TableColBox)) {
      // Anything but a col is dropped.
      return this;
    }
    if (firstCol == null) {
      // Example: a colgroup with span 5 and cols of span 1 and 2 gets a span of 3.
      span = 0;  // the children decide the span of a colgroup
      firstCol = box;
    } else {
      lastCol.next = box;
    }
    box.next = null;
    lastCol = box;
    box.setParentBox(this);
    // The child's span is read when it is added; later changes are not summed again.
    span += ((TableColBox)box).span;
    return this;
  }

  void dispose() {
    CSSBox b = firstCol, n;
    while (b != null) {
      n = b.next;
      b.dispose();
      b = n;
    }
    firstCol = lastCol = null;
    super.dispose();
  }
}
