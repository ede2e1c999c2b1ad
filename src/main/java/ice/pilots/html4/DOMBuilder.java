package ice.pilots.html4;

import ice.debug.Debug;
import ice.dombase.LexBase;

import java.io.IOException;

/**
 * Turns the lexer's tokens into the DDocument tree. In HTML mode it builds the html/head/body
 * skeleton (or the frameset), puts the head elements into HEAD, closes unclosed elements the way
 * HTML implies (p, li, dd/dt, option, table parts, headings, anchors), collapses whitespace
 * outside PRE and TEXTAREA, runs scripts, reads style sheets, and handles BASE, TITLE and a META
 * charset. In XML mode it builds generic DXmlElements. It is re-entrant: a script run from a
 * callback may write into the same lexer.
 */
class DOMBuilder implements LexCallback {

    private final DDocument doc;

    private final ThePilot pilot;

    /**
     * HTML building (skeleton and HTML rules) or generic XML building.
     */
    private final boolean html;

    /**
     * The insertion point: the element (or document) that new nodes are appended to.
     */
    private DNode current;

    /**
     * Text received since the last tag.
     */
    private final StringBuffer text = new StringBuffer();

    /**
     * The element whose raw content (script, style, title, textarea) is being collected, or null.
     */
    private DElement rawElement;

    /**
     * The last FORM started and not ended by its end tag.
     */
    private DFormElement currentForm;

    /**
     * Whether BASE has been applied.
     */
    private boolean baseSeen;

    /**
     * The XML data island being built: its element, the separate document and its insertion
     * point, and the nesting depth of XML tags inside it.
     */
    private DXmlElement island;
    private DDocument islandDoc;
    private DNode islandCurrent;
    private int islandDepth;

    /**
     * Whether a META charset has already restarted the lexer (it happens once).
     */
    private boolean encodingChanged;

    DOMBuilder(DDocument doc, ThePilot pilot) {
        this.doc = doc;
        this.pilot = pilot;
        this.html = doc.isHtmlMode();
        this.current = doc;
    }

    public void progress(int inputReadProgress, ProgressDetail detail) {
    }

    //-- tag classes ----------------------------------------------------------------------------

    /**
     * Elements that never have content.
     */
    private static boolean isVoid(int id) {
        switch (id) {
        case 6: case 8: case 9: case 14: case 20: case 33: case 42: case 46: case 47: case 49:
        case 54: case 57: case 65:
            return true;
        default:
            return false;
        }
    }

    /**
     * Elements that belong into HEAD wherever they appear.
     */
    private static boolean isHeadOnly(int id) {
        return id == 8 || id == 54 || id == 57 || id == 76 || id == 86;
    }

    /**
     * Text-level elements that may sit inside a P (and that an implied end walks through).
     */
    private static boolean isInline(int id) {
        switch (id) {
        case 0: case 1: case 2: case 3: case 7: case 9: case 10: case 11: case 14: case 15:
        case 18: case 19: case 24: case 29: case 31: case 44: case 46: case 47: case 50: case 51:
        case 55: case 67: case 68: case 69: case 71: case 72: case 73: case 74: case 75: case 77:
        case 78: case 82: case 88: case 89: case 91: case DOM.TAG_TEXT: case DOM.TAG_MARQUEE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Block elements whose start ends an open P.
     */
    private static boolean closesParagraph(int id) {
        switch (id) {
        case 4: case 12: case 17: case 22: case 25: case 26: case 27: case 28: case 30: case 32:
        case 35: case 36: case 37: case 38: case 39: case 40: case 42: case 49: case 53: case 56:
        case 58: case 61: case 64: case 66: case 79: case 90:
            return true;
        default:
            return false;
        }
    }

    /**
     * Elements whose whitespace-only text children are dropped.
     */
    private static boolean dropsWhitespace(int id) {
        switch (id) {
        case 21: case 34: case 41: case 43: case 71: case 79: case 80: case 83: case 85: case 87:
            return true;
        default:
            return false;
        }
    }

    private static boolean isTableSection(int id) {
        return id == 80 || id == 83 || id == 85;
    }

    private static boolean isHeading(int id) {
        return id >= 35 && id <= 40;
    }

    /**
     * Elements that an implied end tag or an unmatched end tag does not cross.
     */
    private static boolean isScope(int id) {
        switch (id) {
        case 5: case 13: case 15: case 16: case 43: case 60: case 79: case 81: case 84:
        case DOM.TAG_MARQUEE:
            return true;
        default:
            return false;
        }
    }

    //-- skeleton -------------------------------------------------------------------------------

    private DElement append(DNode parent, DElement e) {
        parent.insertDChild(e, null);
        doc.mutate();
        return e;
    }

    private DElement ensureRoot() {
        DElement root = doc.getDocumentDElement();
        if (root == null) {
            root = append(doc, doc.createElement(43));
        }
        return root;
    }

    private DElement ensureHead() {
        DElement root = ensureRoot();
        DElement head = doc.getHead();
        if (head == null) {
            head = doc.createElement(41);
            // HEAD goes in as the root's first child, so it stays ahead of a BODY or FRAMESET that
            // already exists.
            root.insertDChild(head, root.first);
            doc.mutate();
        }
        return head;
    }

    /**
     * Whether BODY or FRAMESET has started.
     */
    private boolean bodyStarted() {
        return doc.isFrameset || doc.childOfRoot(13) != null;
    }

    /**
     * Creates BODY if needed and makes it the insertion point when the current one is still in
     * the head part. Returns false for a frameset document, where body content is dropped.
     */
    private boolean ensureBody() {
        // In a frameset document no BODY is ever made; the result only tells whether current is
        // inside FRAMESET or NOFRAMES, where content is still kept.
        if (doc.isFrameset) {
            return inside(current, 34, 58);
        }
        DElement body = doc.childOfRoot(13);
        if (body == null) {
            // HEAD is made before BODY so the root always holds them in that order.
            ensureHead();
            body = append(ensureRoot(), doc.createElement(13));
            current = body;
            if (pilot != null) {
                pilot.moveToBodyTmpBodyEventHandlers();
            }
        } else if (current == doc || current.tagId == 43 || inside(current, 41, 41)) {
            current = body;
        }
        return true;
    }

    /**
     * Whether node or one of its ancestors has tag id a or b: HEAD (41), FRAMESET or NOFRAMES
     * (34, 58), NOFRAMES alone, whose text is kept for view_noframes, PRE or TEXTAREA (66, 82).
     */
    private static boolean inside(DNode node, int a, int b) {
        for (DNode n = node; n != null; n = n.parent) {
            if (n.tagId == a || n.tagId == b) {
                return true;
            }
        }
        return false;
    }

    //-- text -----------------------------------------------------------------------------------

    /**
     * Builds a text node from the collected text: line ends become '\n', and outside PRE runs
     * of whitespace become one space.
     */
    private void flushText() {
        int len = text.length();
        if (len == 0) {
            return;
        }
        char[] buf = new char[len];
        text.getChars(0, len, buf, 0);
        text.setLength(0);
        // Island text takes none of the HTML rules below, and it goes into the island's own
        // document.
        if (island != null) {
            addIslandText(buf, len);
            return;
        }
        boolean pre = html && inside(current, 66, 82);
        int n = normalize(buf, len, !pre);
        if (n == 0) {
            return;
        }
        // After collapsing, whitespace-only text is exactly one space.
        boolean blank = n == 1 && buf[0] == ' ';
        if (!html) {
            if (!blank && current != doc) {
                current.insertDChild(new DTextNode(doc, buf, 0, n, false), null);
                doc.mutate();
            }
            return;
        }
        // Whitespace-only text is dropped before BODY starts, at document level, in table or
        // list-like containers (dropsWhitespace) and in framesets.
        if (blank && (!bodyStarted() || current == doc || dropsWhitespace(current.tagId)
                      || doc.isFrameset)) {
            return;
        }
        // Real text in the head part starts BODY, which moves current, so the PRE state must be
        // looked up again.
        if (!bodyStarted() || inside(current, 41, 41)) {
            if (blank) {
                return;
            }
            ensureBody();
            pre = inside(current, 66, 82);
        }
        // In a frameset only NOFRAMES keeps text, and text straight inside SELECT (71) is dropped.
        if ((doc.isFrameset && !inside(current, 58, 58)) || current.tagId == 71) {
            return;
        }
        if (pre ? current.tagId == 66 && current.first == null && buf[0] == '\n'
                : buf[0] == ' ' && current.last != null && current.last.tagId == 14) {
            // a newline right after <pre>, or a space starting the line after <br>, is not content
            System.arraycopy(buf, 1, buf, 0, n - 1);
            n--;
            if (n == 0) {
                return;
            }
        }
        DNode prev = current.last;
        if (prev != null && prev.tagId == DOM.TAG_TEXT && ((DTextNode) prev).isPre == pre) {
            // text split by a dropped tag is joined into one node
            char[] old = ((DTextNode) prev).text;
            // Two spaces meeting at the join become one: "a " and " b" give "a b".
            int skip = !pre && old.length > 0 && old[old.length - 1] == ' ' && buf[0] == ' ' ? 1 : 0;
            char[] joined = new char[old.length + n - skip];
            System.arraycopy(old, 0, joined, 0, old.length);
            System.arraycopy(buf, skip, joined, old.length, n - skip);
            current.removeDChild(prev);
            buf = joined;
            n = joined.length;
        }
        current.insertDChild(new DTextNode(doc, buf, 0, n, pre), null);
        doc.mutate();
    }

    /**
     * Normalizes buf in place and returns the new length.
     */
    private static int normalize(char[] buf, int len, boolean collapse) {
        int n = 0;
        boolean space = false;
        for (int i = 0; i < len; i++) {
            char c = buf[i];
            if (c == '\r') {
                // CR LF becomes LF and a lone CR becomes LF; with collapse, "a\r\n\t b" becomes "a
                // b", length 3.
                if (i + 1 < len && buf[i + 1] == '\n') {
                    continue;
                }
                c = '\n';
            }
            if (collapse) {
                if (c == ' ' || c == '\n' || c == '\t' || c == '\f') {
                    if (!space) {
                        buf[n++] = ' ';
                        space = true;
                    }
                    continue;
                }
                space = false;
            }
            buf[n++] = c;
        }
        return n;
    }

    //-- LexBaseCallback ------------------------------------------------------------------------

    public int startTag(LexBase lexer, String name, String[] attrNames, String[] attrValues,
                        int attrCount, boolean empty) throws IOException {
        flushText();
        String lname = name.toLowerCase();
        if (island != null) {
            // Nested xml tags raise the depth so that only the island's own </xml> ends it; an
            // empty <xml/> raises and lowers it again.
            if (lname.equals("xml")) {
                islandDepth++;
            }
            DXmlElement e = xmlElement(islandDoc, name, attrNames, attrValues, attrCount);
            islandCurrent.insertDChild(e, null);
            if (!empty) {
                islandCurrent = e;
            } else if (lname.equals("xml")) {
                islandDepth--;
            }
            return CONTENT_NORMAL;
        }
        if (!html) {
            DXmlElement e = xmlElement(doc, name, attrNames, attrValues, attrCount);
            append(current, e);
            if (!empty) {
                current = e;
            }
            return CONTENT_NORMAL;
        }

        int id = DOM.getTagId(lname);
        if (id == DOM.TAG_TEXT) {
            // A tag whose name maps to the text id is built like an unknown tag: a generic
            // DElement named by the lowercase name.
            id = 0;
        }
        switch (id) {
        case 43: { // html
            mergeAttributes(ensureRoot(), attrNames, attrValues, attrCount);
            return CONTENT_NORMAL;
        }
        case 41: { // head
            if (!bodyStarted()) {
                current = ensureHead();
            }
            return CONTENT_NORMAL;
        }
        case 13: { // body
            if (doc.isFrameset) {
                return CONTENT_NORMAL;
            }
            ensureBody();
            mergeAttributes(doc.childOfRoot(13), attrNames, attrValues, attrCount);
            return CONTENT_NORMAL;
        }
        case 34: { // frameset
            // FRAMESET is ignored once BODY exists; the first one marks the document as a frameset
            // and goes under the root, later ones only inside FRAMESET or NOFRAMES.
            if (!doc.isFrameset && doc.childOfRoot(13) != null) {
                return CONTENT_NORMAL;
            }
            DElement fs = doc.createElement(34);
            setAttributes(fs, attrNames, attrValues, attrCount);
            if (!doc.isFrameset) {
                ensureHead();
                doc.isFrameset = true;
                current = ensureRoot();
            } else if (!inside(current, 34, 58)) {
                return CONTENT_NORMAL;
            }
            append(current, fs);
            current = fs;
            return CONTENT_NORMAL;
        }
        }

        if (isHeadOnly(id)) {
            return startHeadElement(lexer, id, attrNames, attrValues, attrCount);
        }
        // A SCRIPT before BODY goes into HEAD without becoming the insertion point, so
        // endRawElement leaves current alone.
        if (id == 70 && !bodyStarted()) { // script in the head part
            DElement e = doc.createElement(70);
            setAttributes(e, attrNames, attrValues, attrCount);
            append(ensureHead(), e);
            rawElement = e;
            return CONTENT_RAW;
        }

        if (doc.isFrameset) {
            if (!inside(current, 34, 58)) {
                // The tag is dropped, but its content mode is still returned so that a dropped
                // SCRIPT or TEXTAREA body is not read as markup.
                return contentMode(id);
            }
        } else {
            ensureBody();
        }

        if (id == DOM.TAG_XML) {
            startIsland(attrNames, attrValues, attrCount);
            return CONTENT_NORMAL;
        }
        if (!placeStartTag(id)) {
            return CONTENT_NORMAL;
        }
        // currentForm may already have been closed by an implied end, so only a FORM that is still
        // an ancestor makes the new one nested.
        if (id == 32 && currentForm != null && isOpen(currentForm)) {
            // a FORM inside a FORM is ignored
            return CONTENT_NORMAL;
        }
        DElement e;
        if (id == 0) {
            e = new DElement(doc, 0);
            e.tagName = lname;
        } else {
            e = doc.createElement(id);
        }
        setAttributes(e, attrNames, attrValues, attrCount);
        append(current, e);

        if (id == 32) {
            currentForm = (DFormElement) e;
        } else if (e instanceof FormTypeElement && currentForm != null && !currentForm.isAncestorOf(e)) {
            ((FormTypeElement) e).setHackForm(currentForm);
            currentForm.addHackElement((FormTypeElement) e);
        }
        // of the radio buttons of a group checked in the markup, the last one stays checked
        if (id == 47 && e.getAttribute(19) != null && "radio".equals(((DInputElement) e).getType())) {
            ((DInputElement) e).setChecked(false);
            ((DInputElement) e).setChecked(true);
        }

        // Void elements, and empty-syntax tags of unknown name only, never become the insertion
        // point; for known tags the empty flag is ignored.
        if (isVoid(id) || (empty && id == 0)) {
            return CONTENT_NORMAL;
        }
        current = e;
        switch (id) {
        case 70: // script
            rawElement = e;
            return CONTENT_RAW;
        case 82: // textarea
            rawElement = e;
            return CONTENT_ESCAPABLE_RAW;
        default:
            return CONTENT_NORMAL;
        }
    }

    /**
     * How the content of an element is lexed.
     */
    private static int contentMode(int id) {
        switch (id) {
        case 70: case 76:
            return CONTENT_RAW;
        case 82: case 86:
            return CONTENT_ESCAPABLE_RAW;
        default:
            return CONTENT_NORMAL;
        }
    }

    /**
     * Closes what the start of a tag implies and finds where it goes. Returns false when the
     * tag is dropped.
     */
    private boolean placeStartTag(int id) {
        // This is the implied end of P that closesParagraph describes; 79 gets it as well.
        if (closesParagraph(id) || id == 79) {
            closeInline(64);
        }
        switch (id) {
        case 53: // li
            // The stop ids keep an LI inside a nested list from ending the outer LI.
            closeUpTo(53, new int[] {61, 90, 56, 25});
            break;
        case 22: case 28: // dd, dt
            // A DD or DT ends whichever of the two is open, but not across 27.
            if (!closeUpTo(22, new int[] {27})) {
                closeUpTo(28, new int[] {27});
            }
            break;
        case 35: case 36: case 37: case 38: case 39: case 40:
            // Only text-level ancestors are walked, so a heading ends an open heading but not one
            // behind a block.
            for (DNode n = current; n != null && (isInline(n.tagId) || isHeading(n.tagId)); n = n.parent) {
                if (isHeading(n.tagId)) {
                    current = n.parent;
                    break;
                }
            }
            break;
        case 1: // a
            // Anchors do not nest: an open A reached through text-level elements ends.
            closeInline(1);
            break;
        case 63: // option
            if (current.tagId == 63) {
                current = current.parent;
            }
            break;
        case 62: // optgroup
            if (current.tagId == 63) {
                current = current.parent;
            }
            if (current.tagId == 62) {
                current = current.parent;
            }
            break;
        case 71: // select
            // A SELECT started inside a SELECT ends the outer one instead of nesting.
            for (DNode n = current; n != null && (n.tagId == 63 || n.tagId == 62 || n.tagId == 71); n = n.parent) {
                if (n.tagId == 71) {
                    current = n.parent;
                    break;
                }
            }
            break;
        case 81: case 84: case 87: // td, th, tr
        case 80: case 83: case 85: case 16: case 21: case 20: // tbody, tfoot, thead, caption, colgroup, col
            return placeInTable(id);
        default:
            break;
        }
        // Anything other than OPTION, OPTGROUP or SCRIPT started inside SELECT or OPTGROUP is
        // dropped.
        if (current.tagId == 71 || (current.tagId == 62 && id != 63)) {
            // only options belong into a select
            return id == 63 || id == 62 || id == 70;
        }
        return true;
    }

    /**
     * Ends an open element with that id reached through text-level elements only.
     */
    private void closeInline(int id) {
        // Unknown-tag elements (id 0) are a barrier: the search never ends an element outside one.
        for (DNode n = current; n != null && n.tagId != 0 && (isInline(n.tagId) || n.tagId == id); n = n.parent) {
            if (n.tagId == id) {
                current = n.parent;
                return;
            }
        }
    }

    /**
     * Ends an open element with that id unless one of the stop elements (or a scope) comes
     * first.
     */
    private boolean closeUpTo(int id, int[] stops) {
        for (DNode n = current; n != null && n != doc; n = n.parent) {
            // The id is tested before the stops, so a stop element with that same id is still
            // ended.
            if (n.tagId == id) {
                current = n.parent;
                return true;
            }
            for (int i = 0; i < stops.length; i++) {
                if (n.tagId == stops[i]) {
                    return false;
                }
            }
            if (isScope(n.tagId)) {
                return false;
            }
        }
        return false;
    }

    /**
     * Finds the place of a table part inside the innermost open table, ending the open cells,
     * rows and other elements on the way and adding the row a cell needs. A table part outside
     * any table is dropped.
     */
    private boolean placeInTable(int id) {
        DNode n = current;
        while (n != null && n != doc) {
            int t = n.tagId;
            switch (id) {
            case 81: case 84:
                // A cell goes into the open TR; straight inside the table or a section it gets a
                // new implied TR.
                if (t == 87) {
                    current = n;
                    return true;
                }
                if (t == 79 || isTableSection(t)) {
                    current = append(n, doc.createElement(87));
                    return true;
                }
                break;
            case 87:
                if (t == 79 || isTableSection(t)) {
                    current = n;
                    return true;
                }
                break;
            case 20:
                if (t == 79 || t == 21) {
                    current = n;
                    return true;
                }
                break;
            default:
                if (t == 79) {
                    current = n;
                    return true;
                }
                break;
            }
            // The walk never leaves the innermost table, nor passes BODY or the root; a table part
            // found there is dropped.
            if (t == 79 || t == 13 || t == 43) {
                return false;
            }
            n = n.parent;
        }
        return false;
    }

    private boolean isOpen(DNode e) {
        for (DNode n = current; n != null; n = n.parent) {
            if (n == e) {
                return true;
            }
        }
        return false;
    }

    /**
     * TITLE, BASE, META, STYLE and LINK: always direct children of HEAD.
     */
    private int startHeadElement(LexBase lexer, int id, String[] attrNames, String[] attrValues,
                                 int attrCount) throws IOException {
        // Head elements are appended to HEAD even after BODY has started, and current does not
        // move, so body building goes on where it was.
        DElement head = ensureHead();
        DElement e = doc.createElement(id);
        setAttributes(e, attrNames, attrValues, attrCount);
        append(head, e);
        switch (id) {
        case 86: // title
        case 76: // style
            rawElement = e;
            return id == 86 ? CONTENT_ESCAPABLE_RAW : CONTENT_RAW;
        case 8: // base
            // Only the first BASE with an href counts; it is resolved against the document URL
            // first.
            if (!baseSeen && pilot != null) {
                String href = e.getAttribute(46);
                if (href != null) {
                    baseSeen = true;
                    pilot.putBaseUrl(doc.resolveUrl(href));
                }
            }
            return CONTENT_NORMAL;
        case 57: // meta
            meta(lexer, e);
            return CONTENT_NORMAL;
        case 54: // link
            String rel = e.getAttribute(90);
            String href = e.getAttribute(46);
            // The match is a case-insensitive substring test, so rel="alternate stylesheet" is
            // skipped.
            if (rel != null && href != null && rel.toLowerCase().indexOf("stylesheet") >= 0
                && rel.toLowerCase().indexOf("alternate") < 0) {
                loadLinkedStyleSheet(e, doc.resolveUrl(href));
            }
            return CONTENT_NORMAL;
        default:
            return CONTENT_NORMAL;
        }
    }

    /**
     * A charset in META restarts the decoding when the lexer accepts the change; what was built
     * so far is then dropped.
     */
    private void meta(LexBase lexer, DElement e) {
        String charset = e.getAttribute(18);
        if (charset == null) {
            String equiv = e.getAttribute(49);
            String content = e.getAttribute(31);
            if (equiv != null && content != null && equiv.trim().equalsIgnoreCase("content-type")) {
                // Example: content "text/html; charset=ISO-8859-1; x" gives "ISO-8859-1".
                int i = content.toLowerCase().indexOf("charset");
                if (i >= 0) {
                    i = content.indexOf('=', i);
                    if (i >= 0) {
                        charset = content.substring(i + 1);
                        int end = charset.indexOf(';');
                        if (end >= 0) {
                            charset = charset.substring(0, end);
                        }
                    }
                }
            }
        }
        if (charset == null) {
            return;
        }
        charset = charset.trim();
        if (charset.length() == 0 || !(lexer instanceof Lex2)) {
            return;
        }
        Lex2 lex = (Lex2) lexer;
        // Aliases of the same charset do not restart; encodingChanged survives reset, so the same
        // META met again after the restart does nothing.
        if (encodingChanged || sameCharset(charset, lex.getEncoding())) {
            return;
        }
        if (lex.applyEncodingChange(charset)) {
            encodingChanged = true;
            reset();
        }
    }

    private static boolean sameCharset(String a, String b) {
        if (b == null) {
            return false;
        }
        try {
            // Charset.forName throws a RuntimeException on an unknown or illegal name; the names
            // are then compared as text.
            return java.nio.charset.Charset.forName(a).equals(java.nio.charset.Charset.forName(b));
        } catch (RuntimeException e) {
            return a.equalsIgnoreCase(b);
        }
    }

    /**
     * Drops everything built so far, for a restart of the lexer.
     */
    private void reset() {
        // Everything but encodingChanged goes back to the start state, because the lexer reads the
        // input again from the start.
        doc.resetTree();
        current = doc;
        text.setLength(0);
        rawElement = null;
        currentForm = null;
        baseSeen = false;
        island = null;
        islandDoc = null;
        islandCurrent = null;
        islandDepth = 0;
    }

    public void endTag(LexBase lexer, String name) throws IOException {
        // While raw content is collected, the next end tag ends that element; the collected text
        // never goes through flushText.
        if (rawElement != null) {
            endRawElement(rawElement);
            return;
        }
        flushText();
        String lname = name.toLowerCase();
        if (island != null) {
            if (lname.equals("xml")) {
                // Depth 0 means this </xml> closes the island itself; its element stays in the
                // main tree.
                if (islandDepth == 0) {
                    island = null;
                    islandDoc = null;
                    islandCurrent = null;
                    return;
                }
                islandDepth--;
            }
            islandCurrent = endXmlElement(islandCurrent, islandDoc, name);
            return;
        }
        if (!html) {
            current = endXmlElement(current, doc, name);
            return;
        }
        int id = DOM.getTagId(lname);
        switch (id) {
        // These end tags are ignored, so content after them still goes into BODY.
        case 43: case 13: // html, body: the content after them still goes into BODY
            return;
        case 41: // head
            if (inside(current, 41, 41)) {
                current = ensureRoot();
            }
            return;
        case 32: // form
            // This falls through to the loop below so that the FORM element is closed too.
            currentForm = null;
            break;
        case 34: // frameset
            // Only the innermost open FRAMESET ends; an unmatched end does nothing.
            for (DNode n = current; n != null && n != doc; n = n.parent) {
                if (n.tagId == 34) {
                    current = n.parent;
                    break;
                }
            }
            return;
        default:
            break;
        }
        for (DNode n = current; n != null && n != doc; n = n.parent) {
            // Known tags match by id; unknown ones (id 0) match by their lowercase name.
            if (id != 0 ? n.tagId == id : n.tagId == 0 && lname.equals(((DElement) n).tagName)) {
                current = n.parent;
                if (id == 5) {
                    ((DAppletElement) n).setLoaded();
                }
                return;
            }
            // Scope elements block an unmatched end tag, unless the end tag is itself a scope
            // element; an end tag that matches nothing is ignored.
            if (isScope(n.tagId) && !isScope(id)) {
                return;
            }
        }
    }

    /**
     * The end of SCRIPT, STYLE, TITLE or TEXTAREA: the collected text becomes the element's
     * child, and the element takes effect.
     */
    private void endRawElement(DElement e) throws IOException {
        // Cleared first, because the script run below may write into the lexer again and must not
        // see this element as still collecting.
        rawElement = null;
        String content = text.toString();
        text.setLength(0);
        int id = e.tagId;
        if (id == 82) {
            char[] buf = content.toCharArray();
            int n = normalize(buf, buf.length, false);
            // TEXTAREA keeps its whitespace but loses one leading newline, so "\nabc" gives "abc".
            int start = n > 0 && buf[0] == '\n' ? 1 : 0;
            if (n > start) {
                e.insertDChild(new DTextNode(doc, buf, start, n - start, true), null);
            }
        } else if (id == 86) {
            char[] buf = content.toCharArray();
            int n = normalize(buf, buf.length, true);
            String title = new String(buf, 0, n).trim();
            if (title.length() > 0) {
                e.insertDChild(new DTextNode(doc, title, false), null);
            }
            // The title is set even when it is empty.
            doc.setTitle(title);
        } else if (content.length() > 0) {
            e.insertDChild(new DTextNode(doc, content, true), null);
        }
        doc.mutate();
        // SCRIPT, STYLE and TITLE placed in HEAD never became current, so only a body element
        // moves the insertion point back.
        if (current == e) {
            current = e.parent;
        }
        // The style sheet and the script take effect only after their text is in the tree.
        if (id == 76) {
            addStyleSheet(e, content);
        } else if (id == 70) {
            runScript(e, content);
        }
    }

    public void text(LexBase lexer, char[] buf, int start, int length) throws IOException {
        text.append(buf, start, length);
    }

    public void comment(LexBase lexer, char[] buf, int start, int length) throws IOException {
        // A comment ends a text run, but the run is joined again with the text after it in
        // flushText; inside raw content it leaves the collected text alone.
        if (rawElement == null) {
            flushText();
        }
    }

    public void declaration(LexBase lexer, String text) throws IOException {
    }

    /**
     * Flushes the text and completes the skeleton; the tree itself is already linked.
     */
    public void endOfInput(LexBase lexer) throws IOException {
        // An unclosed SCRIPT, STYLE, TITLE or TEXTAREA still takes effect at the end of input.
        if (rawElement != null) {
            endRawElement(rawElement);
        }
        flushText();
        if (html && island == null && !doc.isFrameset) {
            ensureHead();
            if (doc.childOfRoot(13) == null) {
                DNode saved = current;
                ensureBody();
                // The insertion point from before is kept unless it was the document or inside
                // HEAD.
                if (saved != doc && !inside(saved, 41, 41)) {
                    current = saved;
                }
            }
        }
    }

    /**
     * The insertion point after the end tag name of an XML element: the parent of the innermost
     * open element of that name below root, else from itself.
     */
    private static DNode endXmlElement(DNode from, DNode root, String name) {
        for (DNode n = from; n != null && n != root; n = n.parent) {
            // Every node below root is an element here; an end tag that matches no open element
            // leaves the insertion point unchanged.
            if (name.equals(((DElement) n).tagName)) {
                return n.parent;
            }
        }
        return from;
    }

    //-- attributes -----------------------------------------------------------------------------

    private void setAttributes(DElement e, String[] names, String[] values, int count) {
        for (int i = 0; i < count; i++) {
            String lname = names[i].toLowerCase();
            // For a repeated attribute the first value wins; one without a value takes its name as
            // value, so checked becomes "checked".
            if (e.getAttribute(lname) == null) {
                String v = values[i];
                e.putParsedAttr(lname, v != null ? v : lname);
            }
        }
    }

    private DXmlElement xmlElement(DDocument d, String name, String[] attrNames,
                                   String[] attrValues, int attrCount) {
        DXmlElement e = new DXmlElement(d, 0);
        e.tagName = name;
        setAttributes(e, attrNames, attrValues, attrCount);
        return e;
    }

    private void mergeAttributes(DElement e, String[] names, String[] values, int count) {
        // A repeated HTML or BODY tag only adds attributes the element does not have yet.
        setAttributes(e, names, values, count);
        doc.mutate();
    }

    //-- XML data island ------------------------------------------------------------------------

    private void startIsland(String[] attrNames, String[] attrValues, int attrCount) {
        DXmlElement e = (DXmlElement) doc.createElement(DOM.TAG_XML);
        setAttributes(e, attrNames, attrValues, attrCount);
        // The island element does not become current; its content goes into the generated
        // document.
        append(current, e);
        DDocument gen = doc.getDom().createDDocument(pilot, false);
        e.setGeneratedDocument(gen);
        island = e;
        islandDoc = gen;
        islandCurrent = gen;
        islandDepth = 0;
    }

    private void addIslandText(char[] buf, int len) {
        int n = normalize(buf, len, true);
        // Whitespace-only island text and text outside any island element are dropped.
        if (n == 0 || (n == 1 && buf[0] == ' ') || islandCurrent == islandDoc) {
            return;
        }
        islandCurrent.insertDChild(new DTextNode(islandDoc, buf, 0, n, false), null);
    }

    //-- style sheets ---------------------------------------------------------------------------

    private void loadLinkedStyleSheet(DElement link, String url) {
        DStyleSheet sheet = createStyleSheet(link);
        if (CSSManager.loadStyleSheet(sheet, doc, url)) {
            doc.getDStyleSheets().addStyleSheet(sheet);
            doc.mutate();
        }
    }

    /**
     * Makes the style sheet of a STYLE or LINK element, with its title and media.
     */
    private DStyleSheet createStyleSheet(DElement owner) {
        String title = owner.getAttribute(110);
        // A missing title becomes the empty string.
        DStyleSheet sheet = new DStyleSheet(title == null ? "" : title, 0, owner, null, null);
        String media = owner.getAttribute(60);
        if (media != null) {
            sheet.mediaList.setMediaText(media);
        }
        return sheet;
    }

    /**
     * Adds the style sheet of a STYLE element to the document.
     */
    private void addStyleSheet(DElement owner, String content) {
        DStyleSheet sheet = createStyleSheet(owner);
        CSSManager.parseStyleSheet(sheet, content);
        doc.getDStyleSheets().addStyleSheet(sheet);
        doc.mutate();
    }

    //-- scripts --------------------------------------------------------------------------------

    /**
     * Runs a script after its element is complete, so that document.write from it nests
     * cleanly.
     */
    private void runScript(DElement e, String content) {
        if (pilot == null) {
            return;
        }
        String language = e.getAttribute(54);
        String type = e.getAttribute(111);
        String lang = "ECMAScript";
        // The language attribute wins over type; any name containing javascript, jscript or
        // ecmascript runs as ECMAScript, and so does a script with neither.
        String given = language != null ? language : type;
        if (given != null) {
            String g = given.toLowerCase();
            if (!(g.indexOf("javascript") >= 0 || g.indexOf("jscript") >= 0
                  || g.indexOf("ecmascript") >= 0)) {
                lang = given;
            }
        }
        String sourceName = doc.getURL();
        String src = e.getAttribute(102);
        if (src != null) {
            // A src replaces the inline content; if it cannot be read the script is not run at
            // all.
            sourceName = doc.resolveUrl(src);
            try {
                content = CSSManager.readAll(doc.openUrlReader(sourceName));
            } catch (IOException ex) {
                if (Debug.ex) {
                    Debug.ex(ex);
                }
                return;
            }
        }
        pilot.doScriptEval(lang, content, sourceName, 0);
    }
}
