/*
 * Lays out an inline box whose children form a singly linked list from first to last through next,
 * placed end to end on one horizontal axis. calcBreaks must run first, because it sets each
 * child's ox, each totalWidth and numBreaks. getBreaks, getBoxAt, getChunkDescentAscent and
 * paintChildren then map an offset/length chunk onto the children along that axis. The axis starts
 * after margin, border and padding for inline boxes and after text_indent otherwise. Adding a
 * block child to a non-block box swaps this box for a BlockBox in the parent's list and in
 * cssLayout. Dynamic style changes swap css and can cascade into inline children.
 */
package ice.pilots.html4;

import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

class InlineBox extends CSSBox {

  CSSBox first; // first inner span or block
  CSSBox last;
  /**
   * Added in findAbsolutePosition and findBoundingBox, and applied as a Graphics translation in
   * paintChunk.
   */
  int relX, relY; // X,Y deflection in case of relative positioning

  /**
   * Set when pseudo index 2 is applied on event 3. When event 21 applies index 4, index 2 is
   * reapplied and the flag cleared. Applying index 0 on event 7 or 22 also clears it.
   */
  private boolean redoDynamicActive;

  // internal data used for browse chunks enumerations
  protected CSSBox lastProcessedChild = null;
  /**
   * The child where the previous getChunkDescentAscent call found the chunk start, and that
   * child's x; reused only when continueFromLast is true.
   */
  protected int lastPosition = 0;

  // do we have only inlines as children (inline boxes and "text boxes")
  boolean containsOnlyInlines = true;

  InlineBox(DElement node, CSSAttribs pattr, CSSLayout layout, byte aDynState) {
    super(node, pattr, layout);
    dynamic = aDynState;
    last = null;
    first = last;
  }

  CSSBox getLast() {
    return last;
  }

  /**
   * Children are released first; then the element's hack_box back-link is cleared so the element
   * no longer refers to this box.
   */
  void dispose() {
    CSSBox child = first, next;
    while (child != null) {
      next = child.next;
      child.dispose();
      child = next;
    }
    last = first = null;
    super.dispose();
    if (element != null) {
      element.hack_box = null;
      element = null;
    }
  }

  DNode getDomNode() {
    return element;
  }

  int getType() {
    return BOX_INLINE;
  }

  /**
   * On a first-time call, children are visited only if setVisibility reports true; otherwise they
   * are visited unconditionally. Children are always told firstTime=true.
   */
  void propagateVisibility(short vstyle, boolean firstTime) {
    if (!firstTime || setVisibility(vstyle)) {
      for (CSSBox b = first; b != null; b = b.next) {
        b.propagateVisibility(vstyle, true);
      }
    }
  }

  CSSBox getFirstChild() {
    return first;
  }

  /**
   * Note that css.display is changed on the shared css object before the BlockBox is built from
   * it. The block takes over the element, the child list and next, and the children are reparented
   * to it.
   */
  BlockBox inline2Block() {
    // we should substitute our self with block
    // whole stuff is little hacky, to say at least!

    css.display = 41;
    BlockBox block = new BlockBox(element, css, cssLayout, dynamic);

    block.element.hack_box = block;
    block.parentBox = parentBox;
    block.first = first;
    block.last = last;
    block.next = next;

    // set parent
    for (CSSBox n = block.first; n != null; n = n.next) {
      n.setParentBox(block);
    }

    // this box should be excluded from the list
    CSSBox anchor = parentBox;
    CSSBox c = anchor.getFirstChild();
    // The parent's children are unlinked in order, with this box replaced by the block, so that
    // each one is re-added through addChild from a clean state.
    Vector oldChildBoxes = new Vector();
    while (c != null) {
      CSSBox nc = c.next;
      c.next = null;
      if (c == this) {
        oldChildBoxes.addElement(block);
      }
      else {
        oldChildBoxes.addElement(c);
      }
      c = nc;
    }

    if (anchor instanceof InlineBox) {
      ((InlineBox) anchor).last = ((InlineBox) anchor).first = null;
    }
    // adding to anchor
    for (int i = 0; i < oldChildBoxes.size(); i++) {
      c = (CSSBox) oldChildBoxes.elementAt(i);
      // addChild returns the box the child actually landed in. If a block child converts the
      // anchor itself, later siblings go into that new block.
      anchor = anchor.addChild(c);
    }
    last = first = null;
    parentBox = null;
    // The emptied box is detached, and the swap is recorded in the layout's box list and
    // substitution map.
    cssLayout.boxList.substitute(this, block);
    cssLayout.substBoxes.put(this, block);
    return block;
  }

  /**
   * Callers must use the returned box: a block child added to a non-block InlineBox makes it
   * return the new BlockBox, not this.
   */
  CSSBox addChild(CSSBox b) {
    if (b.getType() != BOX_INLINE) {
      containsOnlyInlines = false;
    }
    if (b.getType() == BOX_BLOCK && !(this instanceof BlockBox)) {
      // should turn inline to block
      BlockBox pb = inline2Block();
      pb.addChild(b);
      return pb;
    }

    if (first == null) {
      // Here last is null, so the new child's next is null.
      b.next = last;
      first = last = b;
    }
    else {
      b.next = last.next;
      last.next = b;
      last = b;
    }
    b.setParentBox(this);
    return this;
  }

  void findAbsolutePosition(Point p) {
    if (getType() == BOX_INLINE) {
      p.x += css.margin_left + css.border_left_width + css.padding_left;
      p.x += relX;
      p.y += relY;
    }
    else {
      p.x += css.text_indent;
    }
    super.findAbsolutePosition(p);
  }

  /**
   * ox accumulates left offsets up the chain to the nearest block. That block records the
   * rectangle for this box's totalWidth. If the width is 0, it falls back to the block's own
   * bounds. Unless position is 126 or 6, the rectangle is shifted by the absolute position of the
   * block's parent and by relX/relY. Without a block ancestor, r is left unchanged.
   */
  void findBoundingBox(Rectangle r) {
    BlockBox box = null;
    CSSBox currBox = this;
    int ox = 0;
    // walk up to the enclosing block, the root box itself is not examined
    while (currBox.parentBox != null) {
      if (currBox.getType() == BOX_INLINE) {
        ox += currBox.css.margin_left + currBox.css.border_left_width + currBox.css.padding_left + currBox.ox;
      }
      else {
        ox += currBox.css.text_indent;
      }
      if (currBox.getType() == BOX_BLOCK) {
        box = (BlockBox)currBox;
        box.recordBoundingBoxForInline(r, ox, totalWidth);
        if (r.width == 0) { // no char is findable
          r.height = r.width = r.y = r.x = 0;
          box.findBoundingBox(r);
          return;
        }
        if (currBox.css.position != 126 && currBox.css.position != 6 ){
          Point p1 = new Point(); 
          CSSBox root = currBox.parentBox;
          if (root != null) {
            root.findAbsolutePosition(p1);
          }
          r.x += p1.x;
          r.y += p1.y;
          r.x += relX;
          r.y += relY;
        }
        return;
      }
      currBox = currBox.parentBox;
    }
  }

  /**
   * X is relative to this box. Example: with a left offset of 5 and children of widths 10 and 20,
   * X=17 skips the first child (ox becomes 15) and calls the second with 2. Children with position
   * 125, other than TextBox, are skipped without advancing ox.
   */
  CSSBox getBoxAt(int X, int Y, Point p) {
    int ox = 0;
    if (getType() == BOX_INLINE) {
      ox += css.margin_left + css.border_left_width + css.padding_left;
    }
    else {
      ox += css.text_indent;
    }

    for (CSSBox ch = first; ch != null; ch = ch.next) {
      if (ch.css.position == 125
          && !(ch instanceof TextBox)) {
        continue;
      }
      if (X < ox || X >= ox + ch.totalWidth) {
        ox += ch.totalWidth;
        continue;
      }
      // wow, found desired child
      CSSBox found = ch.getBoxAt(X - ox, Y, p);
      if (found != null) {
        return found;
      }
      break;
    }
    // Reached when no child covers X or the covering child returns null.
    return super.getBoxAt(X, Y, p);
  }

  /**
   * A null result means the layout has no style for this pseudo index; css is then kept and false
   * is returned. Only indices 0 and 4 cascade to inline children, and their results are ignored.
   */
  protected final boolean changeDynamicStyle(int pseudoIndex) {
    CSSAttribs newAttr = cssLayout.getDynamicStyle(this, pseudoIndex);
    if (newAttr == null) {
      return false;
    }
    css = newAttr;
    if (pseudoIndex == 0
        || pseudoIndex == 4) {
      for (CSSBox n = first; n != null; n = n.next) {
        if (n instanceof InlineBox) {
          ((InlineBox) n).changeDynamicStyle(pseudoIndex);
        }
      }
    }
    return true;
  }

  void applyDynamicStyle(int eventType) {
    if (dynamic > 0) {
      if (eventType == 5) {
        if (changeDynamicStyle(1)) {
          reqRepaint();
        }
      }
      else if (eventType == 3) {
        if (changeDynamicStyle(2)) {
          redoDynamicActive = true; // will be used for returning :focus state
          reqRepaint();
        }
      }
      else if (eventType == 4) {
        // Event 4 tries index 1 first and falls back to index 0.
        if (changeDynamicStyle(1)) {
          reqRepaint();
        }
        else if (changeDynamicStyle(0)) {
          reqRepaint();
        }
      }
      else if (eventType == 21) {
        if (changeDynamicStyle(4)) {
          if (redoDynamicActive) {
            changeDynamicStyle(2);
            redoDynamicActive = false;
          }
          reqRepaint();
        }
      }
      else if (eventType == 7
          || eventType == 22) {
        if (css.cursor >= 0) {
          cssLayout.docPane.setCursor(0);
        }
        if (changeDynamicStyle(0)) {
          redoDynamicActive = false;
          reqRepaint();
        }
      }
    }
    else {
      super.applyDynamicStyle(eventType);
    }
  }

  /**
   * Example: margin 2, border 1 and padding 3 on the left give ox 6. Children of widths 10 and 4
   * get ox 6 and 16. A right extra of 5 then gives a totalWidth of 25.
   */
  int calcBreaks() {
    int ox = 0, extra = 0;
    if (getType() == BOX_INLINE) {
      ox += css.margin_left + css.border_left_width + css.padding_left;
      extra += css.margin_right + css.border_right_width + css.padding_right;
    }
    else {
      ox += css.text_indent;
    }
    totalWidth = ox;
    numBreaks = 0;
    for (CSSBox n = first; n != null; n = n.next) {
      numBreaks += n.calcBreaks();
      n.ox = totalWidth;
      totalWidth += n.totalWidth;
    }
    totalWidth += extra;
    return numBreaks;
  }

  /**
   * Each child writes its breaks at offs, relative to itself, and they are shifted by the child's
   * x here. The return value is numBreaks from calcBreaks, so calcBreaks must have run.
   */
  int getBreaks(int[] array, int offs) {
    int ox = 0;
    if (getType() == BOX_INLINE) {
      ox += css.margin_left + css.border_left_width + css.padding_left;
    }
    else {
      ox += css.text_indent;
    }
    int xpos = ox;
    for (CSSBox n = first; n != null; n = n.next) {
      int nc = n.getBreaks(array, offs);
      int i = 0;
      // With a left offset, a leading break at 0 from the first child is left at 0 rather than
      // moved past the offset.
      if (n == first && ox > 0 && nc > 0 && array[offs + 0] == 0) {
        ++i;
      }
      for (; i < nc; ++i) {
        // Negative entries are shifted away from zero, so their sign is kept while the magnitude
        // grows by xpos.
        if (array[offs + i] >= 0) {
          array[offs + i] += xpos;
        }
        else {
          array[offs + i] -= xpos;
        }
      }
      offs += nc;
      xpos += n.totalWidth;
    }
    return numBreaks;
  }

  long getChunkDescentAscent(int ox, int len, LineBox lineBox) {
    return getChunkDescentAscent(ox, len, lineBox, false);
  }

  /**
   * Feeds LineBox.treatInlineBox for every child that overlaps the span [ox, ox+len), clipping the
   * span to each child. The return value is always 0, and the results go through lineBox.
   * With continueFromLast the search starts again at the child cached by the previous call, which
   * assumes ox never moves backwards.
   */
  long getChunkDescentAscent(int ox, int len, LineBox lineBox, boolean continueFromLast) {
    boolean addMargins = getType() == BOX_INLINE;

    if (parentBox != null) {
      // The parent's font size and line height are stored on lineBox before any child is measured.
      lineBox._inheritedContentHeight = parentBox.css.font_size;
      lineBox._inheritedLineHeight = TextBox.calculateLineHeight(parentBox.css, parentBox.css.font_size);
    }

    int xx = 0;
    if (addMargins) {
      xx += css.margin_left + css.border_left_width + css.padding_left;
    }
    else {
      xx += css.text_indent;
      // an empty line at the start still reaches a float that is the block's only content
      if (ox + len < xx || (len > 0 && ox + len == xx)) {
        return 0;
      }
    }

    CSSBox child = first;
    if (continueFromLast && (lastProcessedChild != null)) {
      child = lastProcessedChild;
      xx = lastPosition;
    }
    while (child != null) {
      // Skips children that end at or before ox. Example: widths 10 and 30 with ox 25 stop at the
      // second child, with xx 10.
      if (xx + child.totalWidth <= ox) {
        // an empty child exactly at the chunk start belongs to the chunk
        if (xx == ox && child.totalWidth == 0) {
          break;
        }
        xx += child.totalWidth;
        child = child.next;
      }
      else {
        break;
      }
    }
    if (child == null) {
      return 0;
    }
    lastProcessedChild = child;
    lastPosition = xx;

    // The first child is clipped to its overlap. Continuing the example with len 40, chOX is 15, l
    // is 15 and 25 remains for later children.
    int chOX = ox - xx;
    int l = child.totalWidth - chOX;
    if (l > len) {
      l = len;
    }
    long chResult = child.getChunkDescentAscent(chOX, l, lineBox);
    lineBox.treatInlineBox(chResult, child.boxId, css.vertical_align_type);
    child = child.next;
    xx += l;
    len -= l;
    // empty children right after the chunk's end (a float after the last text) belong to it too
    while (child != null && (len > 0 || child.totalWidth == 0)) {
      int chw = child.totalWidth;
      if (chw > len) {
        chw = len;
      }
      chResult = child.getChunkDescentAscent(0, chw, lineBox);
      lineBox.treatInlineBox(chResult, child.boxId, css.vertical_align_type);
      len -= chw;
      xx += chw;
      child = child.next;
    }
    return 0;
  }

  /**
   * Background and borders are drawn only when bit 1 of css.misc is set and there are at least two
   * children. The left edge is drawn only on the chunk starting at 0, and the right edge only on
   * the chunk ending at totalWidth, so a box split across lines gets each edge once.
   */
  void paintChunk(Graphics g, int ox, int len, LineBox lineBox, int id) {
    boolean paintBorders = (css.misc & 1) != 0;
    if (paintBorders) {
      if (relX != 0 || relY != 0) {
        g = g.create();
        g.translate(relX, relY);
      }
      Rectangle clip = g.getClipBounds();
      int ul = ox;
      int ww = len;
      if (ox == 0) {
        ul = css.margin_left;
        ww -= ul;
      }
      if (ox + len == totalWidth) {
        ww -= css.margin_right;
      }
      int hh = 0;
      
      if(hasMoreThanOneChild()) {
        FontMetrics fm = css.getFontMetrics();
        int ascent  = fm.getAscent();
        int descent = fm.getDescent();
        
        hh = css.font_size + css.padding_top + css.padding_bottom;
  
        if (lineBox != null) {
          // The top is the line's baseline minus the compressed-font ascent minus padding_top, and
          // the height is font_size plus the top and bottom padding.
          int ytop =
            lineBox.getNormalizedBaseline()
            - CSSBox.unwrapAscent(
                TextBox.calculateCompressedFontSize(ascent, descent, css.font_size))
            - css.padding_top;
  
          paintBackground(g, clip, ul, ytop, ww, hh, 0);
          paintBorders(g, clip, ul, ytop - css.border_top_width, ww, hh + css.border_top_width
              + css.border_bottom_width, css.border_top_width > 0
              && css.border_top_style != CSSLookup.KW_NONE, css.border_bottom_width > 0
              && css.border_bottom_style != CSSLookup.KW_NONE, css.border_left_width > 0
              && css.border_left_style != CSSLookup.KW_NONE && ox == 0, css.border_right_width > 0
              && css.border_right_style != CSSLookup.KW_NONE && (ox + len) == totalWidth);
        }
      }
    }
    paintChildren(g, ox, len, lineBox);
    // This condition matches the one that created the Graphics copy, so only that copy is
    // disposed.
    if (paintBorders && (relX != 0 || relY != 0)) {
      g.dispose();
    }
  }
  
  public boolean hasMoreThanOneChild() {
      return first != null && first.next != null;
  }
  
  /**
   * Returns early when the chunk ends within the left offset. The right extra is removed only from
   * a chunk reaching totalWidth, and the left offset only from a chunk starting at 0. Unlike
   * getChunkDescentAscent, the child search starts at xx = leftIdent.
   */
  protected void paintChildren(Graphics g, int ox, int len, LineBox lineBox) {
    int leftIdent = 0, extra = 0;
    if (getType() == BOX_INLINE) {
      leftIdent += css.margin_left + css.border_left_width + css.padding_left;
      extra += css.margin_right + css.border_right_width + css.padding_right;
      if (ox + len <= leftIdent) {
        return;
      }
    }
    else {
      leftIdent += css.text_indent;
      if (ox + len <= leftIdent) {
        return;
      }
    }
    if (ox + len == totalWidth) {
      len -= extra;
    }
    if (ox == 0) {
      len -= leftIdent;
    }

    int xx = leftIdent;
    CSSBox child = first;
    while (child != null) {
      if (xx + child.totalWidth <= ox) {
        xx += child.totalWidth;
        child = child.next;
      }
      else {
        break;
      }
    }
    if (child == null) {
      return;
    }
    int chOX = ox - xx;
    // ox can lie inside the left offset, which would make chOX negative.
    if (chOX < 0) {
      chOX = 0;
    }
    int l = child.totalWidth - chOX;
    if (l > len) {
      l = len;
    }
    OutlinePainter outline = cssLayout.outlinePainter;

    // translate paint coordinate
    int ypos = 0;
    // Only children that are not InlineBox get the line's vertical deflection, looked up by boxId.
    if (!(child instanceof InlineBox) && lineBox != null) {
      ypos = lineBox.getYDeflectionOfChunk(child.boxId);
    }
    outline.translate(g, xx, ypos);

    child.paintChunk(g, chOX, l, lineBox, child.boxId);

    // return back translated coordinates
    outline.translate(g, -xx, -ypos);

    xx += child.totalWidth;
    child = child.next;
    len -= l;
    while (len > 0 && child != null) {
      int chw = child.totalWidth;
      if (chw > len) {
        chw = len;
      }

      // translate paint coordinate
      ypos = 0;
      if (!(child instanceof InlineBox) && lineBox != null) {
        ypos = lineBox.getYDeflectionOfChunk(child.boxId);
      }
      outline.translate(g, xx, ypos);

      child.paintChunk(g, 0, chw, lineBox, child.boxId);

      // return back translated coordinates
      outline.translate(g, -xx, -ypos);

      len -= chw;
      xx += chw;
      if (len <= 0) {
        break;
      }
      child = child.next;
    }
  }

  int getCount(int type, Point p) {
    int result = 0;
    for (CSSBox n = first; n != null; n = n.next) {
      result += n.getCount(type, p);
    }
    return result;
  }

  /**
   * Searches depth first, passing the same index to each child; the first non-null match wins.
   */
  CSSBox findChildByIndex_r(int type, int index, Point p) {
    CSSBox n = first;
    while (n != null) {
      CSSBox b = n.findChildByIndex_r(type, index, p);
      if (b != null) {
        return b;
      }
      n = n.next;
    }
    return null;
  }

}
