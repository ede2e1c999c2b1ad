/*
 * Represents one CSS style sheet, holding its media list and its rule list, plus links to its
 * origin: an owning document node, a parent sheet or an owning rule. Rule edits are delegated to
 * the DRuleList. mutate and dispatchDOMEvent pass changes upward, trying the owner node, then the
 * parent sheet, then the owner rule, and the first link that is set receives them.
 */
package ice.pilots.html4;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.MediaList;
import org.w3c.dom.stylesheets.StyleSheet;

public class DStyleSheet implements StyleSheet, CSSStyleSheet {
    int    defaultNamespace;
    private boolean disabled;
    private DNode          ownerNode;
    private DStyleSheet    parentStyleSheet;
    private DCSSRule ownerRule;
    private String         href;
    private String         title = "";
    private String         id;
    DMediaList      mediaList;
    private DRuleList ruleList;

    public DStyleSheet(String title, int namespace, DNode node, DStyleSheet parent, DCSSRule rule) {
        this(namespace, node, parent, rule);
        this.title = title;
    }

    /**
     * The id is read from the owner's "id" attribute only when the owner is an Element; otherwise
     * it stays null.
     */
    protected DStyleSheet(int namespace, DNode node, DStyleSheet parent, DCSSRule rule) {
        disabled = false;
        defaultNamespace = namespace;
        ownerNode = node;
        parentStyleSheet = parent;
        ownerRule = rule;
        mediaList = new DMediaList();
        ruleList = new DRuleList(this);
        if (node instanceof Element) {
            id = ((Element)node).getAttribute("id");
        }
    }

    public final String getId() {
        return id;
    }

    public String getType() {
        return "text/css";
    }

    public boolean getDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
        // Style rules must be rebuilt; notify the owner element as well.
        mutate();
        // The event (code 25) is dispatched only when there is an owner node; mutate still runs
        // without one.
        if (ownerNode != null) {
            DDocument doc = ownerNode.doc;
            DMutationEvent evt = (DMutationEvent)
                                 doc.createDOMEvent(25);
            ownerNode.dispatchEvent(evt);
        }
    }

    public Node getOwnerNode() {
        return ownerNode;
    }

    public StyleSheet getParentStyleSheet() {
        return parentStyleSheet;
    }

    public String getHref() {
        return href;
    }

    void setHref(String val) {
        href = val;
    }

    public String getTitle() {
        return title;
    }

    void setTitle(String val) {
        title = val;
    }

    public MediaList getMedia() {
        return mediaList;
    }

    public CSSRule getOwnerRule() {
        return ownerRule;
    }

    public final CSSRuleList getCssRules() {
        return ruleList;
    }

    protected DRuleList getDCssRules() {
        return ruleList;
    }

    public int insertRule(String rule, int index) {
        return ruleList.insertRule(rule, index);
    }

    public void deleteRule(int index) {
        ruleList.deleteRule(index);
    }

    /**
     * Returns the same list object as getCssRules.
     */
    public CSSRuleList getRules() {
        return ruleList;
    }

    /**
        Adds a rule to the stylesheet
    */
    public void addRule(String selector, String style) {
        // The rule selector + "{" + style + "}" is appended, e.g. "p" and "color:red" give
        // "p{color:red}".
        insertRule(selector + "{" + style + "}", ruleList.getLength());
    }

    /**
     * When none of the three links is set, nothing happens.
     */
    final void mutate() {
        if (ownerNode != null) {
            ownerNode.getOwnerDDocument().mutate();
        } else if (parentStyleSheet != null) {
            parentStyleSheet.mutate();
        } else if (ownerRule != null) {
            ownerRule.mutate();
        }
    }

    /**
     * Follows the same order as mutate and does nothing when no link is set.
     */
    protected final void dispatchDOMEvent(short action, String name, String value) {
        if (ownerNode != null) {
            DMutationEvent mutation = (DMutationEvent) ownerNode.doc.
                                      createDOMEvent(29, ownerNode);
            mutation.setMutationData(null, null, value, name, action);
            ownerNode.dispatchEvent(mutation);
        } else if (parentStyleSheet != null) {
            parentStyleSheet.dispatchDOMEvent(action, name, value);
        } else if (ownerRule != null) {
            ownerRule.dispatchDOMEvent(action, name, value);
        }
    }
}
