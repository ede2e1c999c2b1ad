package ice.pilots.html4;

/**
 * Collects the declarations of one declaration block into a CSSDecl chain. Invalid
 * declarations are skipped; a property given twice keeps the later value unless only the
 * earlier one is !important.
 */
class CSSInlineBuilder implements CSSLexCallback {
    private StormData sd;
    private CSSDecl first, last;

    CSSInlineBuilder(StormData sd) {
        this.sd = sd;
    }

    CSSDecl getDeclarations() {
        return first;
    }

    public void declaration(char[] buf, int nameOff, int nameLen, int valueOff, int valueLen) {
        CSSDecl d = CSSLookup.parseDeclaration(sd, buf, nameOff, nameLen, valueOff, valueLen);
        while (d != null) {
            CSSDecl next = d.next;
            d.next = null;
            add(d);
            d = next;
        }
    }

    private void add(CSSDecl d) {
        for (CSSDecl o = first; o != null; o = o.next) {
            if (o.sameId(d)) {
                if (!o.important || d.important) {
                    o.copyDataFrom(d);
                }
                return;
            }
        }
        if (first == null) {
            first = d;
        } else {
            last.next = d;
        }
        last = d;
    }

    public void startRule(String selector) {
    }

    public void endRule() {
    }

    public void importRule(String href, String media) {
    }

    public void startMedia(String media) {
    }

    public void endMedia() {
    }
}
