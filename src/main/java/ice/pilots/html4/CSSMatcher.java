/*
 * Builds the styled box tree of a document by running the CSS cascade one element at a time.
 * build() walks the default, user and author sheets, following @import and @media rules, and files
 * each selector of each style rule as an Entry under one key of its rightmost compound: an id, a
 * first class, a tag or the universal list. createCSSBox() looks up candidate entries for an
 * element and checks each selector right to left against the DOM. It then sorts the applicable
 * declarations by a packed 64-bit key and applies them to a new CSSAttribs inherited from the
 * parent box's style. It also derives the hover, active and focus variants, the :before/:after
 * boxes, counters and list markers, and hangs the new box on the layout; createCSSBox only sees
 * rules collected by the last build(), and its list numbers and counter resets build up in the
 * order it is called.
 */
package ice.pilots.html4;

import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * Cascade and box factory for one document and one medium. build() collects the rules of the
 * default, user and document style sheets that apply to the medium; createCSSBox() computes the
 * style of an element from the matching rules, the presentational HTML attributes and the style
 * attribute, and makes and attaches the element's box.
 */
class CSSMatcher {
    /**
     * Cascade origins; their values are also the weights of normal declarations, so author (2)
     * beats user (1) beats default (0) before specificity is compared.
     */
    private static final int ORIGIN_UA = 0, ORIGIN_USER = 1, ORIGIN_AUTHOR = 2;

    // pseudo-class bits of a compound selector; the dynamic ones equal CSSLayout.PSEUDO_*
    private static final int P_HOVER = 0x01, P_ACTIVE = 0x02, P_FOCUS = 0x04,
        P_LINK = 0x100, P_VISITED = 0x200, P_FIRST_CHILD = 0x400;
    /**
     * Hover, active and focus are the states that can change after layout; a selector's bits in
     * this mask decide which style variants createCSSBox precomputes.
     */
    private static final int P_DYNAMIC = P_HOVER | P_ACTIVE | P_FOCUS;

    /**
     * Specificity of style-attribute declarations: one above the largest selector specificity,
     * 15*65536 + 255*256 + 255 = 1048575, so it outranks every rule of equal weight and still fits
     * in the 21 specificity bits of the sort key.
     */
    private static final int INLINE_SPECIFICITY = 1 << 20;

    private final String media;
    private final StormData sd;
    /**
     * Source of the author sheets, of URL resolution for imports, and owner of the text nodes made
     * for markers and generated content.
     */
    private final DDocument doc;

    /**
     * Candidate indexes; index() puts each Entry in exactly one of these four places, so visiting
     * each bucket once yields no duplicates.
     */
    private Hashtable byId = new Hashtable();
    private Hashtable byClass = new Hashtable();
    private Hashtable byTag = new Hashtable();
    private Vector universal = new Vector();
    /**
     * Running sequence number of entries in collection order; build() restarts it at 1, leaving 0
     * for presentational hints and its final value for style-attribute declarations, so on equal
     * weight and specificity the later source wins.
     */
    private int order;

    /** last list item number per list element */
    private Hashtable listNumbers = new Hashtable();
    /** names of the counters that children of an element (the key) have reset */
    private Hashtable childResets = new Hashtable();

    /** one compound selector, linked to the compound on its left */
    static final class Simple {
        /** -1 any element, 0 a tag outside the HTML table (tagName), else the tag id */
        int tagId = -1;
        /**
         * Lower-cased tag name, set only when tagId is 0.
         */
        String tagName;
        String id;
        /**
         * Class names that must all appear in the element's class list.
         */
        Vector classes;
        /** String[] {name, operator ("", "=", "~=", "|="), value} */
        Vector attrs;
        /**
         * P_* bits that must all hold for the element.
         */
        int pseudo;
        /** relation to prev: ' ' descendant, '>' child, '+' adjacent sibling */
        char combinator;
        /**
         * The compound on the left, or null for the leftmost one.
         */
        Simple prev;
    }

    /** one selector of a rule's selector group */
    static final class Selector {
        /**
         * Rightmost (subject) compound; matching starts here and walks prev.
         */
        Simple last;
        /**
         * Packed as a*65536 + b*256 + c by parseSelector.
         */
        int specificity;
        /** 0, or CSSLayout.PSEUDO_BEFORE / PSEUDO_AFTER */
        int pseudoElement;
        /** dynamic pseudo-classes of the subject */
        int dynamic;
    }

    /** a selector with the rule it selects for */
    private static final class Entry {
        Selector sel;
        DCSSRule rule;
        int origin;
        /**
         * Position in collection order, used to break ties between equal weight and specificity.
         */
        int order;
    }

    /**
     * Nothing is indexed until build() runs.
     */
    CSSMatcher(String media, StormData sd, DDocument doc) {
        this.media = media;
        this.sd = sd;
        this.doc = doc;
    }

    //-- collecting rules ----------------------------------------------------------------------

    /**
     * Collects and indexes the rules of all active sheets for the medium.
     */
    void build() {
        // Clearing lets build() run again on the same matcher without keeping entries, list
        // numbers or counter resets from an earlier run.
        byId.clear();
        byClass.clear();
        byTag.clear();
        universal.removeAllElements();
        listNumbers.clear();
        childResets.clear();
        order = 1;
        // Sheets are added in cascade order default, user, author, so order numbers within one
        // origin follow the sheet order of the document list.
        addSheet(CSSManager.getDefaultStyle(sd), ORIGIN_UA);
        addSheet(CSSManager.getUserStyle(sd), ORIGIN_USER);
        StyleSheetList sheets = doc.getStyleSheets();
        if (sheets != null) {
            for (int i = 0; i < sheets.getLength(); i++) {
                addSheet((DStyleSheet)sheets.item(i), ORIGIN_AUTHOR);
            }
        }
    }

    private void addSheet(DStyleSheet sheet, int origin) {
        // Disabled sheets and sheets whose media list does not match the medium contribute
        // nothing; depth starts at 0 for the @import nesting limit.
        if (sheet == null || sheet.getDisabled() || !sheet.mediaList.matches(media)) return;
        addRules(sheet.getDCssRules(), origin, sheet, 0);
    }

    private void addRules(DRuleList rules, int origin, DStyleSheet sheet, int depth) {
        for (int i = 0; i < rules.getLength(); i++) {
            DCSSRule rule = rules.ruleAt(i);
            switch (rule.getType()) {
            // Each selector of a group becomes its own entry with its own order number, so "h1, h2
            // {...}" yields two entries sharing one rule.
            case DCSSRule.STYLE_RULE: {
                Vector sels = rule.getSelectors();
                // A null selector list means parseSelectors rejected the group, so the rule is
                // skipped entirely.
                if (sels == null) break;
                for (int j = 0; j < sels.size(); j++) {
                    Entry e = new Entry();
                    e.sel = (Selector)sels.elementAt(j);
                    e.rule = rule;
                    e.origin = origin;
                    e.order = order++;
                    index(e);
                }
                break;
            }
            case DCSSRule.IMPORT_RULE:
                // Imports nest at most 8 levels deep, which also stops import cycles; an import
                // whose media list does not match is skipped with everything it would bring.
                if (depth < 8 && rule.media.matches(media)) {
                    // importTried keeps a failed load from being retried on every build, and a
                    // loaded sheet is reused.
                    if (rule.importedSheet == null && !rule.importTried) {
                        loadImport(rule, sheet);
                    }
                    if (rule.importedSheet != null) {
                        // Imported rules keep the origin of the importing sheet, and the imported
                        // sheet becomes the base for resolving its own imports.
                        addRules(rule.importedSheet.getDCssRules(), origin, rule.importedSheet, depth + 1);
                    }
                }
                break;
            case DCSSRule.MEDIA_RULE:
                // @media blocks do not raise depth because they come from the sheet's own parsed
                // rules, not from loading.
                if (rule.media.matches(media) && rule.rules != null) {
                    addRules(rule.rules, origin, sheet, depth);
                }
                break;
            }
        }
    }

    /**
     * The href is resolved against the importing sheet's own URL when it has one, else by the
     * document; any exception there, such as a malformed URL, falls back to the document's
     * resolution.
     */
    private void loadImport(DCSSRule rule, DStyleSheet sheet) {
        rule.importTried = true;
        String url;
        try {
            String base = sheet.getHref();
            url = base != null ? new URL(new URL(base), rule.href).toExternalForm()
                               : doc.resolveUrl(rule.href);
        } catch (Exception e) {
            url = doc.resolveUrl(rule.href);
        }
        // The new sheet records its parent sheet and owner rule; it is kept only when
        // loadStyleSheet read it, otherwise importedSheet stays null and importTried blocks
        // retries.
        DStyleSheet imported = new DStyleSheet("", 0, null, sheet, rule);
        if (CSSManager.loadStyleSheet(imported, doc, url)) {
            rule.importedSheet = imported;
        }
    }

    /**
     * Files the entry under the most selective test of its subject compound: id first, else its
     * first class, else its tag (by id, or by name for unknown tags), else the universal list. The
     * bucket only narrows candidates; matches() still checks the whole selector. Example: "ul
     * li.item" goes under byClass "item".
     */
    private void index(Entry e) {
        Simple s = e.sel.last;
        if (s.id != null) {
            add(byId, s.id, e);
        } else if (s.classes != null) {
            add(byClass, s.classes.elementAt(0), e);
        } else if (s.tagId > 0) {
            add(byTag, new Integer(s.tagId), e);
        } else if (s.tagId == 0) {
            add(byTag, s.tagName, e);
        } else {
            universal.addElement(e);
        }
    }

    private static void add(Hashtable t, Object key, Entry e) {
        Vector v = (Vector)t.get(key);
        if (v == null) {
            v = new Vector();
            t.put(key, v);
        }
        v.addElement(e);
    }

    //-- selectors -----------------------------------------------------------------------------

    /**
     * Parses a selector group; null when any selector of it is not supported (the rule is then
     * ignored, as CSS requires).
     */
    static Vector parseSelectors(String text) {
        // Commas inside [...] or (...) do not split, so [title="a,b"] stays in one selector; the
        // loop runs one past the end and treats that position as a comma to close the last
        // selector.
        if (text == null) return null;
        Vector out = new Vector();
        int start = 0;
        int depth = 0;
        for (int i = 0; i <= text.length(); i++) {
            char c = i < text.length() ? text.charAt(i) : ',';
            if (c == '[' || c == '(') depth++;
            else if (c == ']' || c == ')') depth--;
            else if (c == ',' && depth <= 0) {
                Selector s = parseSelector(text.substring(start, i));
                // One unsupported selector drops the whole group.
                if (s == null) return null;
                out.addElement(s);
                start = i + 1;
            }
        }
        return out.isEmpty() ? null : out;
    }

    private static boolean isNameChar(char c) {
        // Backslash and non-ASCII characters count as name characters, so escaped and non-Latin
        // names stay whole; escapes are not decoded.
        return Character.isLetterOrDigit(c) || c == '-' || c == '_' || c == '\\' || c > 0x7f;
    }

    /**
     * Reads compounds left to right, linking each to the previous one, and counts ids (a),
     * classes, attributes and pseudo-classes (b), and tags and pseudo-elements (c). Whitespace
     * between compounds means descendant unless a '>' or '+' follows. Returns null for anything
     * unsupported, for a leading or trailing combinator, for two combinators in a row, and for any
     * part after :before or :after.
     */
    private static Selector parseSelector(String s) {
        int n = s.length();
        int i = 0;
        Simple prev = null;
        char comb = 0;
        int a = 0, b = 0, c = 0;
        int pseudoElement = 0;
        while (true) {
            while (i < n && s.charAt(i) <= ' ') i++;
            if (i >= n) break;
            char ch = s.charAt(i);
            if (ch == '>' || ch == '+') {
                // A combinator needs a compound on its left and cannot follow another combinator.
                if (prev == null || comb != 0) return null;
                comb = ch;
                i++;
                continue;
            }
            // A pseudo-element must end the selector, so any compound after it is rejected.
            if (pseudoElement != 0) return null;
            Simple sp = new Simple();
            if (prev != null) {
                sp.prev = prev;
                // Whitespace alone gives ' '; in "ul > li" the '>' token set comb before "li" was
                // read, so li's combinator is '>'.
                sp.combinator = comb == 0 ? ' ' : comb;
            }
            comb = 0;
            if (ch == '*') {
                i++;
            } else if (isNameChar(ch)) {
                int st = i;
                while (i < n && isNameChar(s.charAt(i))) i++;
                // Tag names are lower-cased and mapped to a tag id; a name the tag table does not
                // know keeps tagId 0 and its name for string comparison.
                String name = s.substring(st, i).toLowerCase();
                int id = DOM.getTagId(name);
                sp.tagId = id;
                if (id == 0) sp.tagName = name;
                c++;
            }
            while (i < n) {
                ch = s.charAt(i);
                // A space or combinator ends the compound; its id, class, attribute and pseudo
                // parts may come in any order.
                if (ch <= ' ' || ch == '>' || ch == '+') break;
                if (pseudoElement != 0) return null;
                if (ch == '#' || ch == '.') {
                    int st = ++i;
                    while (i < n && isNameChar(s.charAt(i))) i++;
                    // A '#' or '.' with no name after it is rejected.
                    if (i == st) return null;
                    String name = s.substring(st, i);
                    if (ch == '#') {
                        // Two different ids in one compound can never match, so the selector is
                        // rejected; repeating the same id is allowed and counts again.
                        if (sp.id != null && !sp.id.equals(name)) return null;
                        sp.id = name;
                        a++;
                    } else {
                        if (sp.classes == null) sp.classes = new Vector();
                        sp.classes.addElement(name);
                        b++;
                    }
                } else if (ch == '[') {
                    int close = s.indexOf(']', i);
                    if (close < 0) return null;
                    String[] attr = parseAttr(s.substring(i + 1, close));
                    if (attr == null) return null;
                    if (sp.attrs == null) sp.attrs = new Vector();
                    sp.attrs.addElement(attr);
                    b++;
                    i = close + 1;
                } else if (ch == ':') {
                    i++;
                    // Both ":before" and "::before" are accepted, likewise for the other names.
                    if (i < n && s.charAt(i) == ':') i++;
                    int st = i;
                    while (i < n && isNameChar(s.charAt(i))) i++;
                    String name = s.substring(st, i).toLowerCase();
                    if (name.equals("before")) {
                        pseudoElement = CSSLayout.PSEUDO_BEFORE;
                        c++;
                    } else if (name.equals("after")) {
                        pseudoElement = CSSLayout.PSEUDO_AFTER;
                        c++;
                    } else {
                        // An unknown pseudo-class makes the selector unsupported, so its rule is
                        // dropped.
                        int bit;
                        if (name.equals("link")) bit = P_LINK;
                        else if (name.equals("visited")) bit = P_VISITED;
                        else if (name.equals("hover")) bit = P_HOVER;
                        else if (name.equals("active")) bit = P_ACTIVE;
                        else if (name.equals("focus")) bit = P_FOCUS;
                        else if (name.equals("first-child")) bit = P_FIRST_CHILD;
                        else return null;
                        sp.pseudo |= bit;
                        b++;
                    }
                } else {
                    return null;
                }
            }
            prev = sp;
        }
        // An empty selector or one ending in a combinator is rejected.
        if (prev == null || comb != 0) return null;
        Selector sel = new Selector();
        sel.last = prev;
        sel.pseudoElement = pseudoElement;
        // Only the subject's dynamic bits are kept; dynamic bits on compounds further left make
        // matchSimple fail.
        sel.dynamic = prev.pseudo & P_DYNAMIC;
        // Each count is capped so it cannot carry into the next field: "div#x.a:hover" has a=1,
        // b=2, c=1, giving 65536 + 512 + 1 = 66049.
        sel.specificity = Math.min(a, 15) * 65536 + Math.min(b, 255) * 256 + Math.min(c, 255);
        return sel;
    }

    /**
     * Splits "lang|=en" at the '=', steps back one character for '~' or '|', and yields {"lang",
     * "|=", "en"}; "title" yields {"title", "", null}, a presence test. Names are lower-cased, the
     * value is unquoted and keeps its case, and an empty name is rejected.
     */
    private static String[] parseAttr(String s) {
        int op = s.indexOf('=');
        if (op < 0) {
            String name = s.trim().toLowerCase();
            return name.length() == 0 ? null : new String[] {name, "", null};
        }
        String opText = "=";
        if (op > 0 && (s.charAt(op - 1) == '~' || s.charAt(op - 1) == '|')) {
            op--;
            opText = s.charAt(op) + "=";
        }
        String name = s.substring(0, op).trim().toLowerCase();
        String value = CSSLookup.unquote(s.substring(op + opText.length()).trim());
        if (name.length() == 0) return null;
        return new String[] {name, opText, value};
    }

    private static DElement parentElement(DNode n) {
        return n.parent instanceof DElement ? (DElement)n.parent : null;
    }

    /**
     * Skips text and other non-element siblings, as '+' and :first-child require.
     */
    private static DElement previousElement(DNode n) {
        for (DNode p = n.prev; p != null; p = p.prev) {
            if (p instanceof DElement) return (DElement)p;
        }
        return null;
    }

    /**
     * Tests one compound against one element without looking at its neighbours; subject is true
     * only for the rightmost compound.
     */
    private static boolean matchSimple(Simple sp, DElement e, boolean subject) {
        if (sp.tagId > 0) {
            if (e.tagId != sp.tagId) return false;
        } else if (sp.tagId == 0) {
            if (!sp.tagName.equalsIgnoreCase(e.getTagName())) return false;
        }
        // Attribute 50 holds the value #name parts are compared with, case-sensitively; attribute
        // 21 holds the whitespace-separated list checked for .name parts.
        if (sp.id != null && !sp.id.equals(e.getAttribute(50))) return false;
        if (sp.classes != null) {
            String cls = e.getAttribute(21);
            if (cls == null) return false;
            for (int i = 0; i < sp.classes.size(); i++) {
                if (!containsWord(cls, (String)sp.classes.elementAt(i))) return false;
            }
        }
        if (sp.attrs != null) {
            for (int i = 0; i < sp.attrs.size(); i++) {
                String[] a = (String[])sp.attrs.elementAt(i);
                // Every attribute test first requires the attribute to be present; the
                // presence-only form passes after this check.
                if (!e.hasAttribute(a[0])) return false;
                String v = e.getAttribute(a[0]);
                if (a[1].equals("=")) {
                    // '=' compares the whole value exactly and case-sensitively.
                    if (!a[2].equals(v)) return false;
                } else if (a[1].equals("~=")) {
                    if (v == null || !containsWord(v, a[2])) return false;
                } else if (a[1].equals("|=")) {
                    // '|=' matches "en" or a value beginning "en-", such as "en-US", but not
                    // "english".
                    if (v == null || !(v.equals(a[2]) || v.startsWith(a[2] + "-"))) return false;
                }
            }
        }
        int p = sp.pseudo;
        if (p != 0) {
            // :visited never matches, so rules using it never apply.
            if ((p & P_VISITED) != 0) return false;
            // :link matches only tag id 1 when attribute 46 is present.
            if ((p & P_LINK) != 0 && !(e.tagId == 1 && e.getAttribute(46) != null)) return false;
            // :first-child means no element sibling comes before it; text before it does not
            // count.
            if ((p & P_FIRST_CHILD) != 0 && previousElement(e) != null) return false;
            // dynamic states are only tracked for the element itself
            if (!subject && (p & P_DYNAMIC) != 0) return false;
        }
        return true;
    }

    /**
     * Scans words separated by any character up to space and compares lengths before characters;
     * "a ab" contains "ab" but not "b".
     */
    private static boolean containsWord(String list, String word) {
        int n = list.length(), w = word.length();
        int i = 0;
        while (i < n) {
            while (i < n && list.charAt(i) <= ' ') i++;
            int st = i;
            while (i < n && list.charAt(i) > ' ') i++;
            if (i - st == w && list.regionMatches(st, word, 0, w)) return true;
        }
        return false;
    }

    /**
     * Checks the compounds left of sp, walking from e along each combinator: '>' needs the parent,
     * '+' the previous element sibling, ' ' any ancestor. It recurses once per compound, and for
     * descendants it backtracks by trying farther ancestors when the rest of the chain fails; for
     * "div p span" every p ancestor is tried until one has a div ancestor.
     */
    private static boolean matchLeft(Simple sp, DElement e) {
        Simple left = sp.prev;
        if (left == null) return true;
        switch (sp.combinator) {
        case '>': {
            DElement p = parentElement(e);
            return p != null && matchSimple(left, p, false) && matchLeft(left, p);
        }
        case '+': {
            DElement p = previousElement(e);
            return p != null && matchSimple(left, p, false) && matchLeft(left, p);
        }
        default:
            for (DElement p = parentElement(e); p != null; p = parentElement(p)) {
                if (matchSimple(left, p, false) && matchLeft(left, p)) return true;
            }
            return false;
        }
    }

    private static boolean matches(Selector sel, DElement e) {
        return matchSimple(sel.last, e, true) && matchLeft(sel.last, e);
    }

    /**
     * The entries whose selectors match e, in no particular order.
     */
    private Vector matchRules(DElement e) {
        // Consults only the buckets the element can match: its id, each distinct class of its
        // class attribute, its tag and the universal list. Since each entry sits in one bucket and
        // seen keeps a repeated class from being looked up twice, no entry appears twice in the
        // result.
        Vector out = new Vector();
        String id = e.getAttribute(50);
        if (id != null) collect((Vector)byId.get(id), e, out);
        String cls = e.getAttribute(21);
        if (cls != null) {
            Vector seen = new Vector();
            int n = cls.length();
            int i = 0;
            while (i < n) {
                while (i < n && cls.charAt(i) <= ' ') i++;
                int st = i;
                while (i < n && cls.charAt(i) > ' ') i++;
                if (i > st) {
                    String c = cls.substring(st, i);
                    if (!seen.contains(c)) {
                        seen.addElement(c);
                        collect((Vector)byClass.get(c), e, out);
                    }
                }
            }
        }
        // Known tags use the integer key; others use the lower-cased name, matching the
        // lower-cased names stored by parseSelector.
        if (e.tagId > 0) {
            collect((Vector)byTag.get(new Integer(e.tagId)), e, out);
        } else {
            collect((Vector)byTag.get(e.getTagName().toLowerCase()), e, out);
        }
        collect(universal, e, out);
        return out;
    }

    private static void collect(Vector entries, DElement e, Vector out) {
        if (entries == null) return;
        for (int i = 0; i < entries.size(); i++) {
            Entry en = (Entry)entries.elementAt(i);
            if (matches(en.sel, e)) out.addElement(en);
        }
    }

    //-- cascade -------------------------------------------------------------------------------

    private static int weight(int origin, boolean important) {
        // Normal declarations weigh their origin (0, 1, 2); !important ones weigh 3 for the
        // default sheet, 4 for authors and 5 for the user, so important user declarations beat
        // everything.
        if (!important) return origin;
        return origin == ORIGIN_USER ? 5 : origin == ORIGIN_AUTHOR ? 4 : 3;
    }

    /**
     * Computes the style of e (or of its :before/:after part) for one set of dynamic states.
     */
    private CSSAttribs compute(DElement e, CSSAttribs parent, int zoom, Vector matched,
                               CSSDecl hints, CSSDecl inline, int states, int pseudoElement) {
        // A root element starts from the zoom; every other element inherits from its parent's
        // style.
        CSSAttribs css = parent == null ? new CSSAttribs(sd, zoom) : new CSSAttribs(sd, parent);
        Vector decls = new Vector();
        Vector keys = new Vector();
        // HTML hints count as author declarations with weight 2, specificity 0 and order 0, so any
        // author rule overrides them while they override default and normal user rules; they do
        // not apply to :before or :after.
        if (pseudoElement == 0) {
            for (CSSDecl d = hints; d != null; d = d.next) {
                addDecl(decls, keys, d, ORIGIN_AUTHOR, 0, 0);
            }
        }
        for (int i = 0; i < matched.size(); i++) {
            Entry en = (Entry)matched.elementAt(i);
            // Skips entries for another pseudo-element and entries that need a dynamic state not
            // in states: a ":hover:active" selector (bits 1 and 2) applies for P_HOVER|P_ACTIVE
            // but not for P_HOVER alone, since 3 & ~1 is 2.
            if (en.sel.pseudoElement != pseudoElement || (en.sel.dynamic & ~states) != 0) continue;
            for (CSSDecl d = en.rule.getFirstDecl(); d != null; d = d.next) {
                addDecl(decls, keys, d, weight(en.origin, d.important), en.sel.specificity, en.order);
            }
        }
        if (pseudoElement == 0) {
            for (CSSDecl d = inline; d != null; d = d.next) {
                // Style-attribute declarations come after all rules in order and use
                // INLINE_SPECIFICITY, but an !important rule declaration still outweighs a normal
                // inline one because weight is compared first.
                addDecl(decls, keys, d, weight(ORIGIN_AUTHOR, d.important), INLINE_SPECIFICITY, order);
            }
        }
        int n = decls.size();
        long[] sorted = new long[n];
        for (int i = 0; i < n; i++) {
            sorted[i] = ((Long)keys.elementAt(i)).longValue();
        }
        // Sorting the packed keys orders declarations from weakest to strongest; applying them in
        // that order lets the strongest write last and win.
        java.util.Arrays.sort(sorted);
        // font-size first, so that em lengths of the other properties see the new size
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < n; i++) {
                // The low 19 bits of a key are the declaration's index in decls; pass 0 applies
                // only declarations with id 43, pass 1 all others.
                CSSDecl d = (CSSDecl)decls.elementAt((int)(sorted[i] & 0x7ffff));
                if ((d.id == 43) == (pass == 0)) {
                    CSSLookup.apply(css, d, zoom, parent);
                }
            }
        }
        return css;
    }

    /**
     * Packs weight (bits 60 to 63), specificity (39 to 59), order (19 to 38) and the index in
     * decls (0 to 18) into one long so a single numeric sort gives cascade order; the index keeps
     * every key unique and breaks ties by position within a rule. Example: weight 2, specificity
     * 257, order 5, index 3 gives 2<<60 | 257<<39 | 5<<19 | 3.
     */
    private static void addDecl(Vector decls, Vector keys, CSSDecl d, int weight, int specificity,
                                int order) {
        long key = ((long)weight << 60) | ((long)specificity << 39) | ((long)(order & 0xfffff) << 19)
            | decls.size();
        decls.addElement(d);
        keys.addElement(new Long(key));
    }

    /**
     * Fixes that CSS 2 section 9.7 and HTML require after the cascade.
     */
    private void fixup(CSSAttribs css, DElement e, boolean root) {
        // A box taken out of flow by position 126 or 6 cannot also float, so its float bits are
        // cleared.
        boolean floated = (css.do_floats & 3) != 0;
        boolean out = css.position == 126 || css.position == 6;
        if (out) {
            css.do_floats &= ~3;
            floated = false;
        }
        // The root, floated and out-of-flow boxes get a block-level display: 47 becomes 46, none,
        // 42 and 46 stay, and every other value becomes 41.
        if (root || floated || out) {
            int d = css.display;
            if (d == 47) css.display = 46;
            else if (d != CSSLookup.KW_NONE && d != 42 && d != 46) css.display = 41;
        }
        // A border whose style is none or 121 draws nothing, so its width is zeroed before layout
        // uses it.
        if (css.border_top_style == CSSLookup.KW_NONE || css.border_top_style == 121) css.border_top_width = 0;
        if (css.border_right_style == CSSLookup.KW_NONE || css.border_right_style == 121) css.border_right_width = 0;
        if (css.border_bottom_style == CSSLookup.KW_NONE || css.border_bottom_style == 121) css.border_bottom_width = 0;
        if (css.border_left_style == CSSLookup.KW_NONE || css.border_left_style == 121) css.border_left_width = 0;
        // When misc bit 2 is set and no outline colour was given, the outline takes the text
        // colour.
        if ((css.misc & 2) != 0 && css.outline_color == null) {
            css.outline_color = css.color;
        }
        // Tag 79 with an align attribute of "center" (spaces and case ignored) gets misc bit 0x40
        // set.
        if (e.tagId == 79) {
            String align = e.getAttribute(6);
            if (align != null && align.trim().equalsIgnoreCase("center")) {
                css.misc |= 0x40;
            }
        }
    }

    //-- boxes ---------------------------------------------------------------------------------

    /**
     * Computes the style of elem, makes its box and attaches it under parentBox (null for the
     * root). Returns the box that receives the element's children, or null when the element
     * generates no box.
     */
    CSSBox createCSSBox(DElement elem, CSSBox parentBox, CSSLayout layout) {
        int zoom = layout.getLayoutZoom();
        CSSAttribs parentCss = parentBox != null ? parentBox.css : null;
        Vector matched = matchRules(elem);
        CSSDecl hints = presentationalHints(elem);
        CSSDecl inline = inlineStyle(elem);
        boolean root = parentBox == null;

        // The base style, with no dynamic state and no pseudo-element, decides whether the element
        // makes a box at all; returning null for display none also skips its counters, marker and
        // generated content.
        CSSAttribs css = compute(elem, parentCss, zoom, matched, hints, inline, 0, 0);
        fixup(css, elem, root);
        if (css.display == CSSLookup.KW_NONE) {
            return null;
        }

        // variants for :hover, :active and :focus
        int dynamicBits = 0;
        int pseudoBits = 0;
        // Collects which dynamic states and which pseudo-elements any matched selector uses, so
        // only the needed variants and parts are computed.
        for (int i = 0; i < matched.size(); i++) {
            Selector sel = ((Entry)matched.elementAt(i)).sel;
            if (sel.pseudoElement == 0) dynamicBits |= sel.dynamic;
            pseudoBits |= sel.pseudoElement;
        }
        byte dynamic = 0;
        if (dynamicBits != 0) {
            CSSAttribs[] variants = new CSSAttribs[4];
            variants[0] = css;
            // Variant slots are 0 base, 1 hover, 2 hover plus active, 3 focus; a slot is computed
            // only when some matched selector uses one of its bits, the rest stay null.
            int[] states = {0, P_HOVER, P_HOVER | P_ACTIVE, P_FOCUS};
            for (int v = 1; v < 4; v++) {
                if ((dynamicBits & states[v]) != 0) {
                    variants[v] = compute(elem, parentCss, zoom, matched, hints, inline, states[v], 0);
                    fixup(variants[v], elem, root);
                    // Variants keep the base display, position and floats, so a state change
                    // restyles the box but never needs a different box type.
                    variants[v].display = css.display;
                    variants[v].position = css.position;
                    variants[v].do_floats = css.do_floats;
                    outline(variants[v], layout);
                }
            }
            // The variants are stored in the layout keyed by element, and dynamic tells the box it
            // has them.
            layout.dynamicStyles.put(elem, variants);
            dynamic = 1;
        }
        // Every computed style with an outline may raise layout.maxOutlineWidth.
        outline(css, layout);

        CSSBox box = makeBox(elem, css, layout, dynamic, root);

        // The root has no parent box to attach to; the caller keeps it.
        if (!root) {
            attach(box, parentBox, layout);
        }

        // counters, list markers and generated content
        CSSAttribs before = null, after = null;
        if ((pseudoBits & CSSLayout.PSEUDO_BEFORE) != 0) {
            // Pseudo-element styles inherit from the element's own style and get no HTML hints or
            // style attribute.
            before = compute(elem, css, zoom, matched, null, null, 0, CSSLayout.PSEUDO_BEFORE);
        }
        if ((pseudoBits & CSSLayout.PSEUDO_AFTER) != 0) {
            after = compute(elem, css, zoom, matched, null, null, 0, CSSLayout.PSEUDO_AFTER);
        }
        // all counters opened here are closed together after the element's subtree
        Vector resets = css.counter_reset;
        // Resets of :before or :after count only when that part has content; join leaves the
        // original vectors untouched.
        if (before != null && before.content != null) resets = join(resets, before.counter_reset);
        if (after != null && after.content != null) resets = join(resets, after.counter_reset);
        if (resets != null) {
            // a counter reset by an earlier sibling ends where this one starts
            Vector names = (Vector)childResets.get(elem.parent);
            // childResets is keyed by the parent node; a name already listed for that parent is
            // first passed with its value to removeCounters, and a new name is recorded.
            if (names == null) {
                names = new Vector();
                childResets.put(elem.parent, names);
            }
            // resets holds name/value pairs; i + 1 < size ignores a trailing name without a value.
            for (int i = 0; i + 1 < resets.size(); i += 2) {
                Object name = resets.elementAt(i);
                if (names.contains(name)) {
                    Vector old = new Vector();
                    old.addElement(name);
                    old.addElement(resets.elementAt(i + 1));
                    layout.counters.removeCounters(old);
                } else {
                    names.addElement(name);
                }
            }
            layout.resetCounters(resets);
        }
        // Increments are applied after this element's resets.
        if (css.counter_increment != null) {
            layout.incCounters(css.counter_increment);
        }
        if (before != null) {
            // Generated boxes are left in layout.pseudoBefore and pseudoAfter for the caller to
            // place; a null from pseudoBox also clears the field.
            layout.pseudoBefore = pseudoBox(elem, before, layout);
        }
        if (after != null) {
            layout.pseudoAfter = pseudoBox(elem, after, layout);
        }
        // Only display 42 gets a list marker.
        if (css.display == 42) {
            listMarker(elem, css, box, layout);
        }
        if (elem.tagId == 14) {
            // a line break is a forced break in preformatted text, also inside nowrap
            css.misc &= ~0xc;
            // The newline text box becomes a child of the element's own box, after the style bits
            // were cleared.
            box.addChild(new TextBox(new DTextNode(doc, "\n", true), layout));
        }
        return box;
    }

    /**
     * Returns one operand unchanged when the other is null, else a new vector with a's items then
     * b's, leaving both inputs unchanged.
     */
    private static Vector join(Vector a, Vector b) {
        if (b == null) return a;
        if (a == null) return b;
        Vector v = new Vector();
        for (int i = 0; i < a.size(); i++) v.addElement(a.elementAt(i));
        for (int i = 0; i < b.size(); i++) v.addElement(b.elementAt(i));
        return v;
    }

    private void outline(CSSAttribs css, CSSLayout layout) {
        // Counts only styles with misc bit 2 set, the same bit fixup uses for the outline colour.
        if ((css.misc & 2) != 0 && css.outline_width > layout.maxOutlineWidth) {
            layout.maxOutlineWidth = css.outline_width;
        }
    }

    private CSSBox makeBox(DElement elem, CSSAttribs css, CSSLayout layout, byte dynamic,
                           boolean root) {
        // The root always gets a BlockBox whatever its display, and tag 15 always a ButtonBox;
        // other elements are chosen by display and, for the block default, by position and
        // overflow.
        if (root) {
            return new BlockBox(elem, css, layout, dynamic);
        }
        if (elem.tagId == 15) {
            return new ButtonBox(elem, css, layout, dynamic);
        }
        CSSBox box;
        switch (css.display) {
        case 40:
            box = new InlineBox(elem, css, layout, dynamic);
            break;
        case 46:
        case 47:
            box = new TableBox(elem, css, layout);
            // TableBox takes no dynamic flag in its constructor, so it is set afterwards.
            box.dynamic = dynamic;
            break;
        case 48:
        case 49:
        case 50:
            box = new TableRowGroupBox(elem, css, layout);
            break;
        case 51:
            box = new TableRowBox(elem, css, layout);
            break;
        case 52:
        case 53:
            box = new TableColBox(elem, css, layout);
            break;
        case 54:
        case 55:
            box = new TableCellBox(elem, css, layout, dynamic);
            break;
        default:
            if (css.position == 126 || css.position == 6) {
                box = new PositionedBox(elem, css, layout, dynamic);
            } else if ((css.overflow == 5 || css.overflow == CSSLookup.KW_AUTO)
                       && elem.tagId != 13 && elem.tagId != 43) {
                // Overflow 5 or auto gives a ScrollBox except for tags 13 and 43.
                box = new ScrollBox(elem, css, layout, dynamic);
            } else {
                box = new BlockBox(elem, css, layout, dynamic);
            }
            break;
        }
        // A box that is not a PositionedBox cannot be absolute or fixed, so position is reset to
        // 124 and attach() then places it in flow.
        if (!(box instanceof PositionedBox) && (css.position == 126 || css.position == 6)) {
            css.position = 124;
        }
        return box;
    }

    /**
     * Floats go into the parent wrapped in a FloatBox; position 126 keeps a parent link but is
     * registered with the nearest positioned ancestor; position 6 is registered with the layout;
     * others become ordinary children, and position 125 is also registered as relative.
     */
    private void attach(CSSBox box, CSSBox parentBox, CSSLayout layout) {
        CSSAttribs css = box.css;
        if ((css.do_floats & 3) != 0) {
            parentBox.addChild(new FloatBox(box, layout));
        } else if (css.position == 126) {
            box.setParentBox(parentBox);
            layout.addAbsoluteBox(containingBox(parentBox), box);
        } else if (css.position == 6) {
            box.setParentBox(parentBox);
            layout.addFixedBox(box);
        } else {
            parentBox.addChild(box);
            if (css.position == 125) {
                // Uses the parent box recorded by addChild when there is one, else parentBox.
                CSSBox p = box.getParentBox();
                layout.addRelativeBox(p != null ? p : parentBox, box);
            }
        }
    }

    /**
     * The nearest positioned ancestor box, else the root box.
     */
    private static CSSBox containingBox(CSSBox b) {
        // Boxes without css count as 124, not positioned; with no positioned ancestor, last ends
        // as the topmost box of the chain.
        CSSBox last = b;
        for (; b != null; b = b.parentBox) {
            int p = b.css != null ? b.css.position : 124;
            if (p == 125 || p == 126 || p == 6) return b;
            last = b;
        }
        return last;
    }

    /**
     * The box of a :before or :after part, or null when it has no content.
     */
    private CSSBox pseudoBox(DElement elem, CSSAttribs pcss, CSSLayout layout) {
        // No content or display none means no box, and the part's own counter increments apply
        // only when a box can be made.
        if (pcss.content == null || pcss.display == CSSLookup.KW_NONE) return null;
        if (pcss.counter_increment != null) layout.incCounters(pcss.counter_increment);
        StringBuffer text = new StringBuffer();
        // Content items are literal strings or String[] functions: attr reads the element's
        // attribute by lower-cased name and adds nothing when it is missing; the others read a
        // layout counter by name f[1], with f[3] parsed as an int.
        for (int i = 0; i < pcss.content.size(); i++) {
            Object o = pcss.content.elementAt(i);
            if (o instanceof String) {
                text.append((String)o);
            } else {
                String[] f = (String[])o;
                if (f[0].equals("attr")) {
                    String v = elem.getAttribute(f[1].toLowerCase());
                    if (v != null) text.append(v);
                } else {
                    Vector names = new Vector();
                    names.addElement(f[1]);
                    names.addElement(new Integer(0));
                    layout.updateCounters(names);
                    text.append(layout.getCounterValue(f[1], f[0].equals("counters"), f[2],
                                                       Integer.parseInt(f[3])));
                }
            }
        }
        // A part whose text comes out empty makes no box, for example attr(title) on an element
        // without that attribute.
        if (text.length() == 0) return null;
        CSSBox box;
        // Display 41 or 42 becomes a BlockBox with display 41; every other display becomes an
        // inline box with 40.
        if (pcss.display == 41 || pcss.display == 42) {
            pcss.display = 41;
            box = new BlockBox(elem, pcss, layout, (byte)0);
        } else {
            pcss.display = 40;
            box = new InlineBox(elem, pcss, layout, (byte)0);
        }
        box.addChild(new TextBox(new DTextNode(doc, text.toString(), false), layout));
        return box;
    }

    /**
     * Puts the marker of a list item beside its block (outside) or before its content (inside).
     */
    private void listMarker(DElement elem, CSSAttribs css, CSSBox box, CSSLayout layout) {
        // Style 0 means no marker; styles 1 to 3 are formatted with value 0 and get no dot, while
        // higher styles number the item.
        int style = css.listStyleType;
        if (style == 0) return;
        String text;
        if (style >= 1 && style <= 3) {
            text = CSSCounters.format(0, style);
        } else {
            DNode list = elem.parent;
            // Numbers are kept per parent node, so items of different lists count separately; the
            // first item reads the parent's attribute 104 as the start, default 1.
            int[] number = (int[])listNumbers.get(list);
            if (number == null) {
                int start = 1;
                if (list instanceof DElement) {
                    String s = ((DElement)list).getAttribute(104);
                    if (s != null) start = CSSUtil.parseInt(s, 1);
                }
                number = new int[] {start - 1};
                listNumbers.put(list, number);
            }
            String v = elem.getAttribute(114);
            // An item's attribute 114 sets its number and later items count on from it. Example:
            // start 5 gives "5." and "6."; an item with 10 then gives "10." and the next "11.".
            number[0] = v != null ? CSSUtil.parseInt(v, number[0] + 1) : number[0] + 1;
            text = CSSCounters.format(number[0], style) + ".";
        }
        // The marker is inline when list_style_position is 1 or the item's box is not a BlockBox;
        // an inline marker is dropped when a :before box already exists.
        boolean inline = css.list_style_position == 1 || !(box instanceof BlockBox);
        if (inline && layout.pseudoBefore != null) return;
        CSSAttribs mcss = new CSSAttribs(sd, css);
        // An outside marker is a block with misc bits 0xc set, hung on the item's BlockBox as
        // markerBefore rather than added as a child.
        if (!inline) {
            mcss.display = 41;
            mcss.misc |= 0xc;
        }
        CSSBox marker = inline ? new InlineBox(elem, mcss, layout, (byte)0)
            : new BlockBox(elem, mcss, layout, (byte)0);
        // A no-break space separates the marker text from the content.
        marker.addChild(new TextBox(new DTextNode(doc, text + "\u00a0", false), layout));
        if (inline) {
            layout.pseudoBefore = marker;
        } else {
            marker.setParentBox(box);
            ((BlockBox)box).markerBefore = (BlockBox)marker;
        }
    }

    //-- style attribute and presentational HTML -------------------------------------------------

    /**
     * The declarations of the element's style attribute (and of script changes to its style).
     */
    private CSSDecl inlineStyle(DElement elem) {
        // Without attribute 105 there is no inline style, and the style object is not created.
        if (elem.getAttribute(105) == null) return null;
        ThePilot pilot = doc.pilot;
        // making the style object reports its declarations as style changes; the layout is being
        // built, so they must not reach it
        if (pilot != null) pilot.noLayoutUpdate++;
        // The counter is restored in finally so an exception from getStyle cannot leave layout
        // updates switched off.
        try {
            return elem.getStyle().firstDecl;
        } finally {
            if (pilot != null) pilot.noLayoutUpdate--;
        }
    }

    /**
     * The HTML attributes that stand for style, as declarations.
     */
    private CSSDecl presentationalHints(DElement e) {
        // Turns HTML attributes into CSS text, one "property:value;" per hint, and parses it as an
        // inline declaration; absent or unusable attributes add nothing, and an element with no
        // hints gives null.
        StringBuffer sb = new StringBuffer();
        String v;
        switch (e.tagId) {
        case 13: // body
            color(sb, "background-color", e.getAttribute(12));
            color(sb, "color", e.getAttribute(109));
            url(sb, e.getAttribute(11));
            margins(sb, e.getAttribute(58), e.getAttribute(57));
            break;
        case 1: // a
            if (e.getAttribute(46) != null) {
                DElement body = doc.getDBody();
                // A link's colour comes from attribute 55 of the body element, not of the link.
                if (body != null) color(sb, "color", body.getAttribute(55));
            }
            break;
        case 79: // table
            color(sb, "background-color", e.getAttribute(12));
            url(sb, e.getAttribute(11));
            size(sb, e);
            if ((v = e.getAttribute(13)) != null) {
                // An empty border attribute means 1; a value of 0 or less draws no table border.
                int b = v.trim().length() == 0 ? 1 : CSSUtil.parseInt(v, 1);
                if (b > 0) sb.append("border:").append(b).append("px outset;");
            }
            if ((v = length(e.getAttribute(15))) != null) {
                sb.append("border-spacing:").append(v).append(';');
            }
            if ((v = e.getAttribute(6)) != null) {
                v = v.trim().toLowerCase();
                if (v.equals("left") || v.equals("right")) sb.append("float:").append(v).append(';');
            }
            break;
        case 81: // td
        case 84: { // th
            color(sb, "background-color", e.getAttribute(12));
            url(sb, e.getAttribute(11));
            size(sb, e);
            align(sb, e.getAttribute(6));
            DElement row = parentElement(e);
            v = e.getAttribute(113);
            // A cell without attribute 113 takes it from its parent when that parent is tag 87.
            if (v == null && row != null && row.tagId == 87) v = row.getAttribute(113);
            valign(sb, v);
            if (e.getAttribute(67) != null) sb.append("white-space:nowrap;");
            DElement table = row;
            while (table != null && table.tagId != 79) table = parentElement(table);
            // The nearest ancestor with tag 79 supplies cell padding from its attribute 14, and a
            // 1px inset cell border whenever its border attribute is empty or positive.
            if (table != null) {
                if ((v = length(table.getAttribute(14))) != null) {
                    sb.append("padding:").append(v).append(';');
                }
                v = table.getAttribute(13);
                if (v != null && (v.trim().length() == 0 || CSSUtil.parseInt(v, 1) > 0)) {
                    sb.append("border:1px inset;");
                }
            }
            break;
        }
        case 87: // tr
        case 80: case 83: case 85: // tbody, tfoot, thead
            color(sb, "background-color", e.getAttribute(12));
            align(sb, e.getAttribute(6));
            break;
        case 31: // font
            color(sb, "color", e.getAttribute(27));
            if ((v = e.getAttribute(40)) != null) sb.append("font-family:").append(v).append(';');
            if ((v = e.getAttribute(100)) != null) {
                v = v.trim();
                int n = CSSUtil.parseInt(v, 0);
                // Relative sizes add 3 to the parsed number; the result is clamped to 1..7 and
                // passed as n - 1, so size="5" gives getFontSizeAbs(4, 256). A value starting with
                // '-' is kept even when the sum is not positive and then becomes size 1.
                if (v.startsWith("+") || v.startsWith("-")) n += 3;
                if (n > 0 || v.startsWith("-")) {
                    n = Math.max(1, Math.min(7, n));
                    sb.append("font-size:").append(sd.fontCache.getFontSizeAbs(n - 1, 256)).append("px;");
                }
            }
            break;
        case 46: case 60: case 5: case 45: case 47: case DOM.TAG_MARQUEE: // img, object, applet, iframe, input, marquee
            // Tag 47 takes these hints only when attribute 111 is "image", compared ignoring case.
            if (e.tagId == 47 && !"image".equalsIgnoreCase(e.getAttribute(111))) break;
            size(sb, e);
            if (e.tagId == DOM.TAG_MARQUEE) color(sb, "background-color", e.getAttribute(12));
            // Tag 45 takes no border hint.
            if ((v = e.getAttribute(13)) != null && e.tagId != 45) {
                sb.append("border:").append(CSSUtil.parseInt(v, 0)).append("px solid;");
            }
            margins(sb, e.getAttribute(48), e.getAttribute(118));
            // align maps to float for left and right and to a vertical-align keyword for the
            // others listed; unknown values add nothing.
            if ((v = e.getAttribute(6)) != null) {
                v = v.trim().toLowerCase();
                if (v.equals("left") || v.equals("right")) sb.append("float:").append(v).append(';');
                else if (v.equals("top")) sb.append("vertical-align:top;");
                else if (v.equals("texttop")) sb.append("vertical-align:text-top;");
                else if (v.equals("middle") || v.equals("absmiddle")) sb.append("vertical-align:middle;");
                else if (v.equals("absbottom")) sb.append("vertical-align:bottom;");
                else if (v.equals("bottom") || v.equals("baseline")) sb.append("vertical-align:baseline;");
            }
            break;
        case 42: // hr
            align(sb, e.getAttribute(6));
            if ((v = length(e.getAttribute(119))) != null) sb.append("width:").append(v).append(';');
            if ((v = length(e.getAttribute(100))) != null) sb.append("height:").append(v).append(';');
            color(sb, "border-color", e.getAttribute(27));
            break;
        case 26: case 64: case 35: case 36: case 37: case 38: case 39: case 40: case 16:
            // div, p, h1-h6, caption
            align(sb, e.getAttribute(6));
            break;
        case 61: case 90: case 53: // ol, ul, li
            if ((v = e.getAttribute(111)) != null) {
                v = v.trim();
                String t = null;
                // "1", "a", "A", "i" and "I" are compared case-sensitively because case picks
                // lower or upper style; disc, circle and square ignore case.
                if (v.equals("1")) t = "decimal";
                else if (v.equals("a")) t = "lower-alpha";
                else if (v.equals("A")) t = "upper-alpha";
                else if (v.equals("i")) t = "lower-roman";
                else if (v.equals("I")) t = "upper-roman";
                else if (v.equalsIgnoreCase("disc") || v.equalsIgnoreCase("circle") || v.equalsIgnoreCase("square")) t = v.toLowerCase();
                if (t != null) sb.append("list-style-type:").append(t).append(';');
            }
            break;
        case 14: // br
            if ((v = e.getAttribute(23)) != null) {
                v = v.trim().toLowerCase();
                // "all" becomes CSS "both"; other values pass through lower-cased.
                sb.append("clear:").append(v.equals("all") ? "both" : v).append(';');
            }
            break;
        }
        if (sb.length() == 0) return null;
        // The hints go through the same lexer entry as inline declarations, and the builder's
        // declaration list is returned.
        CSSInlineBuilder b = new CSSInlineBuilder(sd);
        CSSLex lex = new CSSLex();
        lex.setLexCallback(b);
        lex.parseInlineDeclaration(sb.toString());
        return b.getDeclarations();
    }

    /**
     * Parsed colours are written as rgb(r,g,b); values CSSUtil.parseColor rejects add nothing.
     */
    private static void color(StringBuffer sb, String prop, String value) {
        if (value == null) return;
        java.awt.Color c = CSSUtil.parseColor(value);
        if (c != null) {
            sb.append(prop).append(":rgb(").append(c.getRed()).append(',').append(c.getGreen())
              .append(',').append(c.getBlue()).append(");");
        }
    }

    /**
     * Blank values add nothing; the trimmed value is quoted inside url().
     */
    private static void url(StringBuffer sb, String value) {
        if (value != null && value.trim().length() > 0) {
            sb.append("background-image:url(\"").append(value.trim()).append("\");");
        }
    }

    private static void size(StringBuffer sb, DElement e) {
        String v;
        if ((v = length(e.getAttribute(119))) != null) sb.append("width:").append(v).append(';');
        if ((v = length(e.getAttribute(45))) != null) sb.append("height:").append(v).append(';');
    }

    /**
     * Margins from a horizontal (marginwidth, hspace) and a vertical (marginheight, vspace)
     * HTML length.
     */
    private static void margins(StringBuffer sb, String h, String v) {
        // Example: h="4" gives "margin-left:4px;margin-right:4px;".
        if ((h = length(h)) != null) {
            sb.append("margin-left:").append(h).append(";margin-right:").append(h).append(';');
        }
        if ((v = length(v)) != null) {
            sb.append("margin-top:").append(v).append(";margin-bottom:").append(v).append(';');
        }
    }

    private static void align(StringBuffer sb, String v) {
        if (v == null) return;
        v = v.trim().toLowerCase();
        // Only left, right, center and justify map to text-align, with case and surrounding spaces
        // ignored.
        if (v.equals("left") || v.equals("right") || v.equals("center") || v.equals("justify")) {
            sb.append("text-align:").append(v).append(';');
        }
    }

    private static void valign(StringBuffer sb, String v) {
        if (v == null) return;
        v = v.trim().toLowerCase();
        if (v.equals("top") || v.equals("bottom") || v.equals("middle") || v.equals("baseline")) {
            sb.append("vertical-align:").append(v).append(';');
        }
    }

    /**
     * An HTML length ("100", "100px", "50%") as CSS text, null when it is none.
     */
    private static String length(String v) {
        // "50%" gives "50%" and "100" gives "100px"; a number that parses negative, including the
        // -1 default of the percent parse, gives null.
        if (v == null) return null;
        v = v.trim();
        if (v.endsWith("%")) {
            int n = CSSUtil.parseInt(v, 0, v.length() - 1, -1);
            return n >= 0 ? n + "%" : null;
        }
        int n = CSSUtil.parseLength(v);
        return n >= 0 ? n + "px" : null;
    }
}
