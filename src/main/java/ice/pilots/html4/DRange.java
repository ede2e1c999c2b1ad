/*
 * Holds a selection as two boundary points. setRange orders the points so that start never follows
 * end, and empty clears both of them. isInside tests whether a text node falls between the two
 * points, and toString walks the tree from start to end, collecting the text that lies within the
 * offsets.
 */
package ice.pilots.html4;

/**
 * The text selection of a document: start and end points (node and offset, the end exclusive),
 * always kept with start before end in document order.
 */
public class DRange {

    DNode startContainer, endContainer;

    int startOffset, endOffset;

    DRange() {
    }

    /**
     * Sets the range, swapping the points when end lies before start.
     */
    void setRange(DNode start, int startOffset, DNode end, int endOffset) {
        // With one container the offsets decide: setRange(t, 5, t, 2) stores start 2 and end 5.
        // Otherwise a PRECEDING bit means end comes before start.
        boolean swap;
        if (start == end) {
            swap = startOffset > endOffset;
        } else {
            swap = (start.compareDocumentPosition(end) & org.w3c.dom.Node.DOCUMENT_POSITION_PRECEDING) != 0;
        }
        if (swap) {
            this.startContainer = end;
            this.startOffset = endOffset;
            this.endContainer = start;
            this.endOffset = startOffset;
        } else {
            this.startContainer = start;
            this.startOffset = startOffset;
            this.endContainer = end;
            this.endOffset = endOffset;
        }
    }

    void empty() {
        startContainer = null;
        endContainer = null;
        startOffset = 0;
        endOffset = 0;
    }

    /**
     * Whether the text node lies within start..end in document order.
     */
    boolean isInside(DTextNode node) {
        DNode s = startContainer;
        DNode e = endContainer;
        if (s == null || e == null) {
            return false;
        }
        // Either container counts as inside, whatever the offsets are.
        if (node == s || node == e) {
            return true;
        }
        short ps = s.compareDocumentPosition(node);
        short pe = e.compareDocumentPosition(node);
        // The node must follow start without being a descendant of start, and it must precede end.
        return (ps & org.w3c.dom.Node.DOCUMENT_POSITION_FOLLOWING) != 0
            && (ps & org.w3c.dom.Node.DOCUMENT_POSITION_CONTAINED_BY) == 0
            && (pe & org.w3c.dom.Node.DOCUMENT_POSITION_PRECEDING) != 0;
    }

    /**
     * The selected text.
     */
    public String toString() {
        DNode s = startContainer;
        DNode e = endContainer;
        if (s == null || e == null) {
            return "";
        }
        // Walking up to the root bounds nextInTree, so the loop stops at the end of the tree even
        // when it never meets e.
        DNode root = s;
        while (root.parent != null) {
            root = root.parent;
        }
        StringBuffer sb = new StringBuffer();
        for (DNode n = s; n != null; n = n.nextInTree(root)) {
            if (n.tagId == DOM.TAG_TEXT) {
                char[] t = ((DTextNode) n).text;
                // Offsets are clamped to the text. For "hello" with offsets 1 and 3 in one node,
                // from is 1 and to is 3, giving "el". A start offset of 7 gives from 5, so nothing
                // is appended.
                int from = n == s ? Math.min(Math.max(startOffset, 0), t.length) : 0;
                int to = n == e ? Math.min(Math.max(endOffset, from), t.length) : t.length;
                sb.append(t, from, to - from);
            }
            // The check comes after the append, so the end node's text up to endOffset is
            // included; other kinds of nodes add no text.
            if (n == e) {
                break;
            }
        }
        return sb.toString();
    }
}
