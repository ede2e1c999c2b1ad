package ice.pilots.html4;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A table row. Its cells are chained through next; content that is not a cell is wrapped in an
 * anonymous cell. The row feeds the column widths of its table, and its group lays it out.
 */
class TableRowBox extends TablePartBox {

  CSSBox first, last;
  /** cells added so far */
  int numCells;
  /** next free column while cells are added */
  int nextCol;

  TableRowBox(DElement elem, CSSAttribs css, CSSLayout cssLayout) {
    super(elem, css, cssLayout);
  }

  CSSBox getFirstChild() {
    return first;
  }

  CSSBox getLast() {
    return last;
  }

  CSSBox addChild(CSSBox box) {
    if (box instanceof TableCellBox) {
      box.next = null;
      if (first == null) first = box;
      else last.next = box;
      last = box;
      box.setParentBox(this);
      // A new cell ends the current anonymous cell, so later loose content starts another one.
      anonChild = null;
      // Outside a row group, the cell gets no column yet; the group counts all columns when the
      // row is added.
      if (parentBox instanceof TableRowGroupBox) {
        ((TableRowGroupBox)parentBox).placeCell(this, (TableCellBox)box);
      }
      return this;
    }
    return addToAnonChild(box, 54);
  }

  CSSBox newAnonChild(CSSAttribs anonCss) {
    return new TableCellBox(null, anonCss, cssLayout, (byte)0);
  }

  private TableBox getTable() {
    // The table is the grandparent: row, then group, then table.
    CSSBox b = parentBox != null ? parentBox.parentBox : null;
    return b instanceof TableBox ? (TableBox)b : null;
  }

  /**
   * Raises the table's column widths to those of the cells that span one column.
   */
  void calcMinMaxWidthsUnspanned() {
    TableBox table = getTable();
    if (table == null) return;
    for (CSSBox b = first; b != null; b = b.next) {
      TableCellBox cell = (TableCellBox)b;
      cell.calcMinMaxWidths();
      int k = cell.colIndex;
      // Cells that start beyond the table's columns do not count.
      if (k >= table.numCols) continue;
      int span = cell.colSpan;
      // A span is cut at the table edge, so a span ending past the last column counts here as one
      // column.
      if (k + span > table.numCols) span = table.numCols - k;
      if (span != 1) continue;
      if (cell.minWidth > table.colMinWidth[k]) table.colMinWidth[k] = cell.minWidth;
      if (cell.maxWidth > table.colMaxWidth[k]) table.colMaxWidth[k] = cell.maxWidth;
      CSSAttribs c = cell.css;
      if (c.width != CSSAttribs.AUTO) {
        // The largest percentage width wins for the column; a fixed width only marks the column as
        // preset.
        if ((c.percentage_flag & 0x100000) != 0) {
          if (c.width > table.colPercent[k]) table.colPercent[k] = c.width;
        } else {
          table.colPreset[k] = true;
        }
      } else {
        // a width given to the column applies to the cells without one
        TableColBox col = table.getCellColBox(k);
        if (col != null && col.css != null && col.css.width != CSSAttribs.AUTO) {
          if ((col.css.percentage_flag & 0x100000) != 0) {
            if (col.css.width > table.colPercent[k]) table.colPercent[k] = col.css.width;
          } else {
            // The col width is the content width; the cell's padding and borders come on top.
            // Example: 100, padding 4 and 4, borders 1 and 1 give 110.
            int w = col.css.width + c.padding_left + c.padding_right
                + c.border_left_width + c.border_right_width;
            if (w > table.colMaxWidth[k]) table.colMaxWidth[k] = w;
            table.colPreset[k] = true;
          }
        }
      }
      // A column's max width is never below its min width.
      if (table.colMaxWidth[k] < table.colMinWidth[k]) table.colMaxWidth[k] = table.colMinWidth[k];
    }
  }

  /**
   * Spreads the widths of cells that span several columns over those columns, where the columns
   * are not wide enough yet.
   */
  void calcMinMaxWidthsSpanned() {
    TableBox table = getTable();
    if (table == null) return;
    int spacing = table.css.border_spacing_x;
    for (CSSBox b = first; b != null; b = b.next) {
      TableCellBox cell = (TableCellBox)b;
      int k = cell.colIndex;
      if (k >= table.numCols) continue;
      int span = cell.colSpan;
      if (k + span > table.numCols) span = table.numCols - k;
      if (span <= 1) continue;
      cell.calcMinMaxWidths();
      // The spacing between the spanned columns is already there, so it is taken off. Example: min
      // 210, span 3, spacing 5 leaves 200 to share.
      spread(table.colMinWidth, table.colMaxWidth, k, span, cell.minWidth - (span - 1) * spacing);
      // Both spreads are weighted by the max widths.
      spread(table.colMaxWidth, table.colMaxWidth, k, span, cell.maxWidth - (span - 1) * spacing);
      CSSAttribs c = cell.css;
      if (c.width != CSSAttribs.AUTO && (c.percentage_flag & 0x100000) != 0) {
        int have = 0, free = 0;
        for (int i = k; i < k + span; i++) {
          have += table.colPercent[i];
          if (table.colPercent[i] == 0) free++;
        }
        if (c.width > have && free > 0) {
          // The missing percentage is split evenly over the columns without one; integer division
          // drops the remainder. Example: 60% over 20, 0, 0 gives 20 each.
          int each = (c.width - have) / free;
          for (int i = k; i < k + span; i++) {
            if (table.colPercent[i] == 0) table.colPercent[i] = each;
          }
        }
      }
      for (int i = k; i < k + span; i++) {
        if (table.colMaxWidth[i] < table.colMinWidth[i]) table.colMaxWidth[i] = table.colMinWidth[i];
      }
    }
  }

  /**
   * Widens cols[k..k+span) until they add up to need, in proportion to weights (evenly when
   * the weights are all zero).
   */
  private static void spread(int[] cols, int[] weights, int k, int span, int need) {
    int sum = 0, weight = 0;
    for (int i = k; i < k + span; i++) {
      sum += cols[i];
      weight += weights[i];
    }
    int extra = need - sum;
    if (extra <= 0) return;
    int rest = extra;
    for (int i = k; i < k + span; i++) {
      int add;
      // The last column takes the remainder, so the columns sum exactly to need. Example: 10
      // evenly over 3 gives 3, 3 and 4. The long product avoids int overflow.
      if (i == k + span - 1) add = rest;
      else if (weight > 0) add = (int)((long)extra * weights[i] / weight);
      else add = extra / span;
      cols[i] += add;
      rest -= add;
    }
  }

  public void paint(Graphics g) {
    Rectangle clip = g.getClipBounds();
    // The background is painted only when there is a clip; cells wholly outside it are skipped.
    if ((css.misc & 1) != 0 && clip != null) {
      paintBackground(g, clip, 0, 0, width, height, 0);
    }
    OutlinePainter outline = cssLayout.outlinePainter;
    for (CSSBox b = first; b != null; b = b.next) {
      if (clip != null && (b.oy > clip.y + clip.height || b.oy + b.height < clip.y
                           || b.ox > clip.x + clip.width || b.ox + b.width < clip.x)) {
        continue;
      }
      outline.drawBox(g, b, b.ox, b.oy);
    }
  }

  CSSBox getBoxAt(int x, int y, Point p) {
    for (CSSBox b = first; b != null; b = b.next) {
      // The first cell that holds the point wins; a point on no cell returns the row, in row
      // coordinates.
      if (x >= b.ox && x < b.ox + b.width && y >= b.oy && y < b.oy + b.height) {
        return b.getBoxAt(x - b.ox, y - b.oy, p);
      }
    }
    p.x = x;
    p.y = y;
    return this;
  }

  void dispose() {
    // super.dispose walks the cells through getFirstChild, so first is cleared only afterwards.
    super.dispose();
    first = last = null;
  }
}
