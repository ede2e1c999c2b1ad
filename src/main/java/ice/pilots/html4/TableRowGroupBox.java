package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A tbody, thead or tfoot of a table, or the anonymous group that takes loose table content.
 * Rows are chained through next; content that is not a row is wrapped in an anonymous row. While
 * cells are added, the group gives each one its first column, taking the row spans of the rows
 * above into account, and counts the columns for the table.
 * <p>
 * The table neither translates the group when painting it nor takes the group's x off when
 * hit-testing it, so the group applies its own offsets there.
 */
class TableRowGroupBox extends TablePartBox {

  /** column slots used, counting column and row spans */
  int numUsedCols;
  /** largest number of cells in one row */
  int realNumCols;

  CSSBox firstRow, lastRow;

  /** per column: number of rows, starting with the last row, still taken by a row span */
  private int[] taken = new int[8];

  /** row heights of the last layout */
  private int[] rowHeights;

  TableRowGroupBox(DElement elem, CSSAttribs css, CSSLayout cssLayout) {
    super(elem, css, cssLayout);
  }

  CSSBox getFirstChild() {
    return firstRow;
  }

  CSSBox getLast() {
    return lastRow;
  }

  CSSBox addChild(CSSBox box) {
    if (box instanceof TableRowBox) {
      box.next = null;
      if (firstRow == null) firstRow = box;
      else lastRow.next = box;
      lastRow = box;
      box.setParentBox(this);
      anonChild = null;
      TableRowBox row = (TableRowBox)box;
      // A row added with cells already in it forces a full count; an empty row is started here,
      // and its cells are placed one by one as they come.
      if (row.first != null) {
        countColumns();
      } else {
        startRow(row);
      }
      return this;
    }
    return addToAnonChild(box, 51);
  }

  CSSBox newAnonChild(CSSAttribs anonCss) {
    return new TableRowBox(null, anonCss, cssLayout);
  }

  /**
   * The full count after the tree is built fixes every colIndex.
   */
  void notifyChildrenGenerated() {
    countColumns();
  }

  private void startRow(TableRowBox row) {
    row.nextCol = 0;
    row.numCells = 0;
    // Each new row uses up one row of every span from above. Example: rowspan 2 sets taken 2; the
    // next row makes it 1, so the column stays taken; the row after makes it 0, so the column is
    // free.
    if (row != firstRow) {
      for (int i = 0; i < taken.length; i++) {
        if (taken[i] > 0) taken[i]--;
      }
    }
  }

  /**
   * Gives a cell added to a row its first column. Cells come row by row; any other order makes
   * the whole group count again.
   */
  void placeCell(TableRowBox row, TableCellBox cell) {
    // A cell added to an earlier row changes the placement of all rows below it, so everything is
    // counted again.
    if (row != lastRow) {
      countColumns();
      return;
    }
    place(row, cell);
  }

  private void place(TableRowBox row, TableCellBox cell) {
    // The cell starts at the first column at or after nextCol that no row span from above still
    // takes.
    int c = row.nextCol;
    while (c < taken.length && taken[c] > 0) c++;
    int end = c + cell.colSpan;
    if (end > taken.length) {
      // Grows to at least end, and at least doubles.
      int[] t = new int[Math.max(end, taken.length * 2)];
      System.arraycopy(taken, 0, t, 0, taken.length);
      taken = t;
    }
    for (int i = c; i < end; i++) {
      // The longer of two overlapping row spans is kept.
      if (taken[i] < cell.rowSpan) taken[i] = cell.rowSpan;
    }
    cell.colIndex = c;
    row.nextCol = end;
    row.numCells++;
    if (end > numUsedCols) numUsedCols = end;
    // realNumCols counts cells per row, not column slots.
    if (row.numCells > realNumCols) realNumCols = row.numCells;
  }

  /**
   * Assigns the columns of all cells again.
   */
  private void countColumns() {
    for (int i = 0; i < taken.length; i++) taken[i] = 0;
    numUsedCols = 0;
    realNumCols = 0;
    for (CSSBox r = firstRow; r != null; r = r.next) {
      TableRowBox row = (TableRowBox)r;
      startRow(row);
      for (CSSBox c = row.first; c != null; c = c.next) {
        place(row, (TableCellBox)c);
      }
    }
  }

  private TableBox getTable() {
    return parentBox instanceof TableBox ? (TableBox)parentBox : null;
  }

  /**
   * Lays the rows out top to bottom in the table's columns and sets the group height.
   */
  void layout(int availHeight) {
    TableBox table = getTable();
    int n = 0;
    for (CSSBox r = firstRow; r != null; r = r.next) n++;
    // rowHeights matches the row count even on the early return, so adjustHeight sees an empty
    // array when there are no rows.
    rowHeights = new int[n];
    if (table == null || n == 0) {
      height = 0;
      return;
    }
    int numCols = table.numCols;
    int spacingY = table.css.border_spacing_y;

    // cells at their column widths; rows as tall as their one-row cells
    int i = 0;
    for (CSSBox r = firstRow; r != null; r = r.next, i++) {
      TableRowBox row = (TableRowBox)r;
      int h = 0;
      // A fixed row height, unless bit 8 of percentage_flag is set, is the row's least height.
      if (row.css.height != CSSAttribs.AUTO && (row.css.percentage_flag & 8) == 0) h = row.css.height;
      for (CSSBox b = row.first; b != null; b = b.next) {
        TableCellBox cell = (TableCellBox)b;
        int k = cell.colIndex;
        // Cells past the table's columns get no layout and zero size.
        if (k >= numCols) {
          cell.width = cell.height = 0;
          continue;
        }
        int span = cell.colSpan;
        if (k + span > numCols) span = numCols - k;
        // The width runs from the left of the first column to the right of the last spanned one,
        // spacing included. Example: coords 0 and 105, widths 100 and 100, span 2 give 205.
        int w = table.colCoord[k + span - 1] + table.colWidth[k + span - 1] - table.colCoord[k];
        cell.ox = 0;
        cell.oy = 0;
        cell.layout(w, availHeight);
        // The layout runs at origin 0, then ox becomes the column's x relative to the group;
        // getBoxAt relies on this.
        cell.ox += table.colCoord[k] - ox;
        // Here only cells spanning one row set the row height; rowSpanOf cuts a span at the
        // group's last row.
        if (rowSpanOf(cell, i, n) == 1 && cell.height > h) h = cell.height;
      }
      rowHeights[i] = h;
    }

    // cells spanning several rows make the last of their rows taller if needed
    i = 0;
    for (CSSBox r = firstRow; r != null; r = r.next, i++) {
      for (CSSBox b = ((TableRowBox)r).first; b != null; b = b.next) {
        int rs = rowSpanOf((TableCellBox)b, i, n);
        if (rs > 1) {
          // The spanned rows plus the spacing between them; any shortfall goes to the last spanned
          // row. Example: rows 20 and 30, spacing 2, cell 70 make the last row 48. Rows are
          // handled top to bottom, so later spans see the earlier growth.
          int have = (rs - 1) * spacingY;
          for (int j = i; j < i + rs; j++) have += rowHeights[j];
          if (b.height > have) rowHeights[i + rs - 1] += b.height - have;
        }
      }
    }
    placeRows();
  }

  private static int rowSpanOf(TableCellBox cell, int rowIndex, int numRows) {
    int rs = cell.rowSpan;
    if (rowIndex + rs > numRows) rs = numRows - rowIndex;
    return rs < 1 ? 1 : rs;
  }

  /**
   * Places the rows by rowHeights, stretches the cells to their rows and sets the height.
   */
  private void placeRows() {
    TableBox table = getTable();
    int spacingY = table.css.border_spacing_y;
    int n = rowHeights.length;
    int y = 0;
    int i = 0;
    for (CSSBox r = firstRow; r != null; r = r.next, i++) {
      r.ox = 0;
      r.oy = y;
      r.width = width;
      r.height = rowHeights[i];
      y += rowHeights[i];
      // Spacing goes only between rows, not after the last one.
      if (i < n - 1) y += spacingY;
    }
    i = 0;
    for (CSSBox r = firstRow; r != null; r = r.next, i++) {
      for (CSSBox b = ((TableRowBox)r).first; b != null; b = b.next) {
        TableCellBox cell = (TableCellBox)b;
        if (cell.colIndex >= table.numCols) continue;
        int rs = rowSpanOf(cell, i, n);
        // A spanning cell covers its rows and the spacing between them.
        int h = (rs - 1) * spacingY;
        for (int j = i; j < i + rs; j++) h += rowHeights[j];
        cell.oy = 0;
        cell.stretchTo(h);
      }
    }
    height = y;
    // A following sibling gets spacing after this group.
    if (next != null && n > 0) height += spacingY;
  }

  /**
   * Spreads the difference between the height the table gave the group and the rows' height
   * over the rows.
   */
  void adjustHeight() {
    if (rowHeights == null || rowHeights.length == 0 || getTable() == null) return;
    // The table set height before this call; placeRows then resets it to the rows' own total.
    int target = height;
    placeRows();
    int extra = target - height;
    // The rows only grow; a smaller target leaves them as they are.
    if (extra <= 0) return;
    int n = rowHeights.length;
    int rest = extra;
    for (int i = 0; i < n; i++) {
      // An even split, with the last row taking the remainder. Example: 10 over 3 rows gives 3, 3
      // and 4.
      int add = i == n - 1 ? rest : extra / n;
      rowHeights[i] += add;
      rest -= add;
    }
    placeRows();
  }

  /**
   * Paints at the group's own offset in the table, which the table does not apply.
   */
  public void paint(Graphics g) {
    OutlinePainter outline = cssLayout.outlinePainter;
    // The group's own offset is applied here and removed in the finally block.
    outline.translate(g, ox, oy);
    try {
      Rectangle clip = g.getClipBounds();
      // Anonymous groups, which have no element, paint no background.
      if ((css.misc & 1) != 0 && clip != null && element != null) {
        paintBackground(g, clip, 0, 0, width, height, 0);
      }
      for (CSSBox r = firstRow; r != null; r = r.next) {
        // Rows lie top to bottom, so the first row below the clip ends painting.
        if (clip != null && r.oy > clip.y + clip.height) break;
        outline.drawBox(g, r, r.ox, r.oy);
      }
    } finally {
      outline.translate(g, -ox, -oy);
    }
  }

  /**
   * x comes in table coordinates and y in group coordinates.
   */
  CSSBox getBoxAt(int x, int y, Point p) {
    // Only x comes in table coordinates; y is already relative to the group.
    x -= ox;
    for (CSSBox r = firstRow; r != null; r = r.next) {
      for (CSSBox b = ((TableRowBox)r).first; b != null; b = b.next) {
        int cx = r.ox + b.ox, cy = r.oy + b.oy;
        if (x >= cx && x < cx + b.width && y >= cy && y < cy + b.height) {
          return b.getBoxAt(x - cx, y - cy, p);
        }
      }
    }
    // A point in a row but on no cell hits the row, in row coordinates.
    for (CSSBox r = firstRow; r != null; r = r.next) {
      if (y >= r.oy && y < r.oy + r.height) {
        p.x = x - r.ox;
        p.y = y - r.oy;
        return r;
      }
    }
    p.x = x;
    p.y = y;
    return this;
  }

  void dispose() {
    // super.dispose walks the rows through getFirstChild, so firstRow is cleared only afterwards.
    super.dispose();
    firstRow = lastRow = null;
  }
}
