package ice.pilots.html4;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * Find in page. The shown text of the document is searched forward or backward from the current
 * selection; a match becomes the selection (and so is highlighted) and is scrolled into view.
 * Runs of white space match any run of white space.
 */
public class Search {

  private DDocument doc;
  private CSSLayout cssLayout;

  /** the searched text: white space collapsed to single blanks */
  private StringBuffer text;
  /** for each character of text its node and offset in that node */
  private Vector nodes;
  private int[] offsets;
  private int count;

  Search(DDocument doc, CSSLayout cssLayout) {
    this.doc = doc;
    this.cssLayout = cssLayout;
  }

  /**
   * Finds the next (forward) or previous occurrence of the string after or before the current
   * selection and selects it. Returns false when there is none.
   */
  public boolean find(String what, boolean forward, boolean matchCase) {
    // With no top box nothing is laid out, so there is no shown text to search.
    if (what == null || cssLayout.topBox == null) return false;
    // The pattern is folded and collapsed like the text, so "a  b" also matches "a" and "b" split
    // by a line break.
    String pattern = collapse(what, matchCase);
    // An empty pattern never matches.
    if (pattern.length() == 0) return false;

    DNode startNode;
    // The text and the selection are read under the layout lock; showMatch runs after it is
    // released.
    synchronized (cssLayout.getLock()) {
      // Rebuilt on each call, so the search sees the current document and the current case mode.
      collectText(matchCase);
      String all = text.toString();
      int from = -1;
      // from stays -1 without a selection: forward searching starts at 0, backward searching at
      // the end.
      if (cssLayout.somethingSelected && cssLayout.selection.startContainer != null) {
        from = indexOf(cssLayout.selection.startContainer, cssLayout.selection.startOffset);
      }
      int idx;
      if (forward) {
        // Searching from one past the selection start moves on to the next match, even one that
        // overlaps the current match.
        idx = all.indexOf(pattern, from + 1);
      } else {
        // from - 1 skips a match that starts at the selection; at from 0 lastIndexOf gives -1.
        idx = (from < 0) ? all.lastIndexOf(pattern) : all.lastIndexOf(pattern, from - 1);
      }
      if (idx < 0) return false;

      // The end offset is one past the node offset of the last matched character.
      int last = idx + pattern.length() - 1;
      startNode = (DNode)nodes.elementAt(idx);
      DNode endNode = (DNode)nodes.elementAt(last);
      cssLayout.selection.setRange(startNode, offsets[idx], endNode, offsets[last] + 1);
      cssLayout.somethingSelected = true;
    }
    showMatch(startNode);
    if (cssLayout.docPane != null) cssLayout.docPane.reqRepaint();
    return true;
  }

  /**
   * Removes the highlight of the last match.
   */
  public void clear() {
    if (cssLayout.docPane != null) cssLayout.clearSelection();
  }

  private void showMatch(DNode node) {
    DocPaneXml pane = cssLayout.docPane;
    if (pane == null) return;
    CSSBox box = cssLayout.findCSSBox(node);
    if (box == null) return;
    Rectangle r = new Rectangle();
    box.findBoundingBox(r);
    if (r.width == 0 && r.height == 0) {
      Point p = new Point();
      box.findAbsolutePosition(p);
      r.setBounds(p.x, p.y, box.width, box.height);
    }
    int sy = pane.getScrollY();
    int h = pane.getPaneHeight();
    if (r.y < sy || r.y + Math.min(r.height, h) > sy + h) {
      pane.setScrollPosition(pane.getScrollX(), pane.getScrollY(r.y));
    }
  }

  /** the index in text of the offset in node, or -1 */
  private int indexOf(DNode node, int offset) {
    // A node's characters lie together in text. The first index at or past offset is returned; if
    // the node has none, its last index; if it is not collected, -1. Example: in "ab  c", offset 3
    // maps to the index of c, which is at offset 4.
    int first = -1;
    for (int i = 0; i < count; i++) {
      if (nodes.elementAt(i) == node) {
        if (offsets[i] >= offset) return i;
        first = i;
      } else if (first >= 0) {
        return first;
      }
    }
    return first;
  }

  private void collectText(boolean matchCase) {
    text = new StringBuffer();
    nodes = new Vector();
    // Grows by doubling in add; text and nodes grow by themselves.
    offsets = new int[256];
    count = 0;
    DNode root = (DNode)doc.getDocumentElement();
    if (root != null) collect_r(root, matchCase);
  }

  private void collect_r(DNode node, boolean matchCase) {
    for (DNode n = node.first; n != null; n = n.next) {
      if (n instanceof DTextNode) {
        // only text that is shown has a box
        if (cssLayout.findCSSBox(n) == null) continue;
        char[] tx = ((DTextNode)n).text;
        for (int i = 0; i < tx.length; i++) {
          char c = fold(tx[i], matchCase);
          // A blank after a blank is dropped, also across node borders, so the run maps to the
          // node of its first blank.
          if (c == ' ' && count > 0 && text.charAt(count - 1) == ' ') continue;
          add(c, n, i);
        }
      } else {
        collect_r(n, matchCase);
      }
    }
  }

  private void add(char c, DNode node, int offset) {
    if (count == offsets.length) {
      int[] tmp = new int[count * 2];
      System.arraycopy(offsets, 0, tmp, 0, count);
      offsets = tmp;
    }
    text.append(c);
    nodes.addElement(node);
    offsets[count++] = offset;
  }

  private static String collapse(String s, boolean matchCase) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++) {
      char c = fold(s.charAt(i), matchCase);
      if (c == ' ' && sb.length() > 0 && sb.charAt(sb.length() - 1) == ' ') continue;
      sb.append(c);
    }
    return sb.toString();
  }

  /** white space as a blank; lower case unless the case is to match */
  private static char fold(char c, boolean matchCase) {
    // Any white space becomes a blank before case folding.
    if (Character.isWhitespace(c)) return ' ';
    return matchCase ? c : Character.toLowerCase(c);
  }
}
