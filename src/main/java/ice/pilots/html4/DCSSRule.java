/*
 * Holds one CSS rule of any of three kinds in a single class; type decides which fields and
 * methods apply, and fields for the other kinds keep their defaults. The declarations of a style
 * rule wait in pendingDecls until a DOM can be reached through the parent sheet's rule list, and
 * getStyle then wraps them in a style object. setCssText and setSelectorText both call mutate and
 * dispatchDOMEvent after changing the rule. Those two calls go up to the parent sheet, or to the
 * parent rule when there is no sheet, as for a rule nested in @media.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSImportRule;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.stylesheets.MediaList;

/**
 * One rule of a style sheet: a style rule (selector and declarations), an @import rule (href,
 * media and the imported sheet) or an @media rule (media and child rules).
 */
class DCSSRule implements CSSRule, CSSStyleRule, CSSImportRule, CSSMediaRule {
    /**
     * One of the CSSRule constants STYLE_RULE, IMPORT_RULE or MEDIA_RULE; it is fixed at
     * construction, because setCssText refuses text of another kind. getCssText returns "" for any
     * other value.
     */
    private short type;
    /**
     * mutate and dispatchDOMEvent use parentSheet when it is set and parentRule only when it is
     * not; with neither set, changes are reported nowhere.
     */
    private DStyleSheet parentSheet;
    private DCSSRule parentRule;

    // style rule
    String selectorText;
    /** parsed selectors of selectorText, made by CSSMatcher */
    Vector selectors;
    /**
     * Created by setDecls once a DOM is known, normally on the first getStyle; while it is null,
     * the declarations live in pendingDecls.
     */
    private DStyleDeclaration style;
    /** declarations kept while no DOM is known to make the style object */
    private CSSDecl pendingDecls;

    // @import and @media
    String href;
    /**
     * Starts as an empty list; setCssText replaces the object with the parsed rule's list instead
     * of filling this one.
     */
    DMediaList media = new DMediaList();
    /** the imported sheet, null until it is loaded */
    DStyleSheet importedSheet;
    boolean importTried;
    DRuleList rules;

    DCSSRule(short type, DStyleSheet parentSheet, DCSSRule parentRule) {
        this.type = type;
        this.parentSheet = parentSheet;
        this.parentRule = parentRule;
    }

    /**
     * With a DOM, the declarations go into a new style object and pendingDecls is cleared, so
     * getFirstDecl then reads them from the style. Without a DOM they are only parked.
     */
    void setDecls(CSSDecl decls, DOM dom) {
        if (dom != null) {
            style = dom.createDStyleDeclaration(this, null);
            style.setFirstDecl(decls);
            pendingDecls = null;
        } else {
            pendingDecls = decls;
        }
    }

    /**
     * The declarations of a style rule, as the cascade reads them.
     */
    CSSDecl getFirstDecl() {
        return style != null ? style.firstDecl : pendingDecls;
    }

    /**
     * Parsed selectors, made on first use and again after the selector text changed.
     */
    Vector getSelectors() {
        // setCssText and setSelectorText null the cache, so the next call here parses the new
        // text; a null selectorText keeps the result null.
        if (selectors == null && selectorText != null) {
            selectors = CSSMatcher.parseSelectors(selectorText);
        }
        return selectors;
    }

    void mutate() {
        if (parentSheet != null) {
            parentSheet.mutate();
        } else if (parentRule != null) {
            parentRule.mutate();
        }
    }

    void dispatchDOMEvent(short action, String name, String value) {
        if (parentSheet != null) {
            parentSheet.dispatchDOMEvent(action, name, value);
        } else if (parentRule != null) {
            parentRule.dispatchDOMEvent(action, name, value);
        }
    }

    public short getType() {
        return type;
    }

    public String getCssText() {
        switch (type) {
        case STYLE_RULE: {
            CSSStyleDeclaration s = getStyle();
            // getStyle may create the style object here when a DOM is reachable; if it stays null,
            // only the selector and empty braces are written.
            return selectorText + " { " + (s != null ? s.getCssText() : "") + "}";
        }
        case IMPORT_RULE: {
            // The media text is added after one space only when it is non-empty: href a.css with
            // media "print" gives "@import url(a.css) print;", and with no media it gives "@import
            // url(a.css);".
            String m = media.getMediaText();
            return "@import url(" + href + ")" + (m.length() > 0 ? " " + m : "") + ";";
        }
        case MEDIA_RULE: {
            // Each child rule goes on its own line, indented by two spaces, between braces that
            // follow the media text.
            StringBuffer sb = new StringBuffer("@media ");
            sb.append(media.getMediaText()).append(" {\n");
            for (int i = 0; i < rules.getLength(); i++) {
                sb.append("  ").append(rules.item(i).getCssText()).append('\n');
            }
            return sb.append('}').toString();
        }
        }
        return "";
    }

    public void setCssText(String cssText) throws DOMException {
        // A rule that belongs to a sheet is parsed by the sheet's rule list; a rule without a
        // sheet uses a fresh list with no sheet.
        DRuleList list = parentSheet != null ? parentSheet.getDCssRules() : new DRuleList(null);
        DCSSRule r = list.parseRule(cssText);
        // Only a rule of the same kind may replace this one: putting "@media print {}" into a
        // style rule throws INVALID_MODIFICATION_ERR before any field changes.
        if (r.type != type) {
            throw new DOMException(DOMException.INVALID_MODIFICATION_ERR, cssText);
        }
        selectorText = r.selectorText;
        selectors = null;
        // An existing style object is refilled instead of replaced, so references returned earlier
        // by getStyle see the new declarations.
        if (style != null) {
            style.setFirstDecl(r.getFirstDecl());
        } else {
            pendingDecls = r.getFirstDecl();
        }
        href = r.href;
        media = r.media;
        rules = r.rules;
        // The loaded sheet and the load flag both belong to the old href, so both are reset.
        importedSheet = null;
        importTried = false;
        mutate();
        dispatchDOMEvent(MutationEvent.MODIFICATION, "cssText", null);
    }

    public CSSStyleSheet getParentStyleSheet() {
        return parentSheet;
    }

    public CSSRule getParentRule() {
        return parentRule;
    }

    // CSSStyleRule

    public String getSelectorText() {
        return selectorText;
    }

    public void setSelectorText(String selectorText) throws DOMException {
        // The selectors are parsed here only to check them; a null result counts as a syntax error
        // and leaves the rule unchanged. The cache is then cleared so that getSelectors parses the
        // text again.
        if (CSSMatcher.parseSelectors(selectorText) == null) {
            throw new DOMException(DOMException.SYNTAX_ERR, selectorText);
        }
        this.selectorText = selectorText;
        selectors = null;
        mutate();
        dispatchDOMEvent(MutationEvent.MODIFICATION, "selectorText", null);
    }

    public CSSStyleDeclaration getStyle() {
        // The style object is made on first request, and only for a style rule whose sheet's rule
        // list knows a DOM; otherwise null is returned and the declarations stay pending.
        if (style == null && type == STYLE_RULE && parentSheet != null) {
            DOM dom = parentSheet.getDCssRules().getDom();
            if (dom != null) {
                setDecls(pendingDecls, dom);
            }
        }
        return style;
    }

    // CSSImportRule and CSSMediaRule

    public String getHref() {
        return href;
    }

    public MediaList getMedia() {
        return media;
    }

    public CSSStyleSheet getStyleSheet() {
        return importedSheet;
    }

    public CSSRuleList getCssRules() {
        return rules;
    }

    public int insertRule(String rule, int index) throws DOMException {
        // Without a child list, insertion is refused; otherwise the list parses the text and its
        // result is returned unchanged.
        if (rules == null) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, rule);
        }
        return rules.insertRule(rule, index);
    }

    public void deleteRule(int index) throws DOMException {
        if (rules == null) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "not a media rule");
        }
        rules.deleteRule(index);
    }
}
