/*
 * Keeps the ordered CSS rules of a sheet or of an @media block, building them by running CSSLex
 * over text with a RuleBuilder callback. insertRule and deleteRule check the index, change the
 * vector and then call changed, which mutates the sheet and dispatches a mutation event. parse
 * appends rules without any notice. getDom finds the DOM handed to each rule's setDecls, walking
 * up through parent sheets and owner rules.
 */
package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.events.MutationEvent;

/**
 * The rules of a style sheet or of an @media rule, in sheet order.
 */
class DRuleList implements CSSRuleList {
    /**
     * Holds only DCSSRule objects built by RuleBuilder, which is why ruleAt can cast them without
     * a check.
     */
    private Vector rules = new Vector();
    private DStyleSheet sheet;
    private DCSSRule parentRule;
    /** set for sheets without an owner node (the user and default sheets) */
    DOM dom;

    DRuleList(DStyleSheet sheet) {
        this(sheet, null);
    }

    DRuleList(DStyleSheet sheet, DCSSRule parentRule) {
        this.sheet = sheet;
        this.parentRule = parentRule;
    }

    public int getLength() {
        return rules.size();
    }

    public CSSRule item(int index) {
        // item returns null when out of range, while ruleAt has no check and lets Vector throw
        // ArrayIndexOutOfBoundsException.
        if (index < 0 || index >= rules.size()) return null;
        return (CSSRule)rules.elementAt(index);
    }

    DCSSRule ruleAt(int index) {
        return (DCSSRule)rules.elementAt(index);
    }

    /**
     * Parses ruleText (one rule) and inserts it before index; returns index.
     */
    int insertRule(String ruleText, int index) {
        // index may equal the size, which appends. With 3 rules, index 3 appends and index 4
        // throws INDEX_SIZE_ERR.
        if (index < 0 || index > rules.size()) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        }
        // The rule is parsed before the insert, so a syntax error leaves the list unchanged and
        // sends no event.
        rules.insertElementAt(parseRule(ruleText), index);
        changed(MutationEvent.ADDITION);
        return index;
    }

    void deleteRule(int index) {
        if (index < 0 || index >= rules.size()) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "index " + index);
        }
        rules.removeElementAt(index);
        changed(MutationEvent.REMOVAL);
    }

    /**
     * Appends all rules of a style sheet text.
     */
    void parse(String text) {
        // Unlike insertRule, this sends no change notice.
        Vector parsed = parseRules(text);
        for (int i = 0; i < parsed.size(); i++) {
            rules.addElement(parsed.elementAt(i));
        }
    }

    /**
     * Restyles the documents that use the sheet.
     */
    private void changed(short action) {
        // A list that has no sheet changes without telling anyone.
        if (sheet != null) {
            sheet.mutate();
            sheet.dispatchDOMEvent(action, "cssRules", null);
        }
    }

    /** the one rule of ruleText; a syntax error for none or more */
    DCSSRule parseRule(String ruleText) {
        Vector parsed = parseRules(ruleText);
        // Text such as "a{} b{}" gives two rules, and text that is empty or has an unparsable
        // selector gives none; both cases throw SYNTAX_ERR.
        if (parsed.size() != 1) {
            throw new DOMException(DOMException.SYNTAX_ERR, ruleText);
        }
        return (DCSSRule) parsed.elementAt(0);
    }

    private Vector parseRules(String text) {
        RuleBuilder b = new RuleBuilder();
        CSSLex lex = new CSSLex();
        lex.setLexCallback(b);
        lex.parseStyleSheet(text);
        return b.top;
    }

    /**
     * The DOM of the document the sheet belongs to; null when none can be found.
     */
    DOM getDom() {
        // A DOM set directly on this list wins over any search.
        if (dom != null) return dom;
        DStyleSheet s = sheet;
        while (s != null) {
            Node owner = s.getOwnerNode();
            if (owner instanceof DNode) {
                return ((DNode)owner).doc.getDom();
            }
            // A list other than this one, such as the sheet's top list when this list belongs to
            // an @media rule, may carry the DOM.
            if (s.getDCssRules() != this && s.getDCssRules().dom != null) {
                return s.getDCssRules().dom;
            }
            // The search climbs to the parent sheet first, then to the sheet of the owner rule,
            // and ends with null when neither exists.
            if (s.getParentStyleSheet() != null) {
                s = (DStyleSheet)s.getParentStyleSheet();
            } else if (s.getOwnerRule() != null) {
                s = (DStyleSheet)s.getOwnerRule().getParentStyleSheet();
            } else {
                s = null;
            }
        }
        return null;
    }

    /**
     * Builds DCSSRule objects from the lexer's reports.
     */
    private class RuleBuilder implements CSSLexCallback {
        Vector top = new Vector();
        private Vector current = top;
        private DCSSRule media;
        private DCSSRule rule;
        private CSSInlineBuilder decls;

        public void declaration(char[] buf, int nameOff, int nameLen, int valueOff, int valueLen) {
            if (decls != null) {
                decls.declaration(buf, nameOff, nameLen, valueOff, valueLen);
            }
        }

        public void startRule(String selector) {
            // A rule inside an open @media block gets that rule as its parent; otherwise it gets
            // the parent rule of this list.
            rule = new DCSSRule(DCSSRule.STYLE_RULE, sheet, media != null ? media : parentRule);
            rule.selectorText = selector;
            // A fresh builder is made for each rule; a declaration reported outside a rule finds
            // decls null and is dropped.
            decls = new CSSInlineBuilder(null);
        }

        public void endRule() {
            if (rule != null) {
                // Declarations are set before the selector check, and a rule whose selector fails
                // to parse is discarded.
                rule.setDecls(decls.getDeclarations(), getDom());
                if (CSSMatcher.parseSelectors(rule.selectorText) != null) {
                    current.addElement(rule);
                }
            }
            // Both fields are cleared even when rule was null, so a stray endRule changes nothing.
            rule = null;
            decls = null;
        }

        public void importRule(String href, String mediaText) {
            // @import counts only before all other rules
            if (current != top || media != null
                || !top.isEmpty() && ((DCSSRule)top.lastElement()).getType() != DCSSRule.IMPORT_RULE) return;
            // "@import a; @import b; p{}" keeps both imports, while in "p{} @import c;" c is
            // dropped because the last top rule is a style rule. An import inside @media is
            // dropped too.
            DCSSRule r = new DCSSRule(DCSSRule.IMPORT_RULE, sheet, parentRule);
            r.href = href;
            r.media.setMediaText(mediaText);
            current.addElement(r);
        }

        public void startMedia(String mediaText) {
            // Only one level is kept: a nested @media start is ignored, so its rules join the
            // enclosing block, and the first endMedia closes that block.
            if (media != null) return;
            media = new DCSSRule(DCSSRule.MEDIA_RULE, sheet, parentRule);
            media.media.setMediaText(mediaText);
            // The media rule gets its own list, whose parent rule is the media rule itself.
            media.rules = new DRuleList(sheet, media);
            current = new Vector();
        }

        public void endMedia() {
            if (media == null) return;
            // Rules go straight into the inner vector, not through insertRule, so no event is
            // sent.
            for (int i = 0; i < current.size(); i++) {
                media.rules.rules.addElement(current.elementAt(i));
            }
            current = top;
            // The media rule joins the top list only once its block has been closed.
            top.addElement(media);
            media = null;
        }
    }
}
