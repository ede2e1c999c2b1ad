/*
 * Base of every node in this DOM: each node holds its owner document, its parent, its siblings and
 * its first and last children as a doubly linked tree. The low-level insertDChild and removeDChild
 * only relink. insertBefore, replaceChild and appendChild check the new child, fire a node-removed
 * event while it is still in place, relink it, then set its owner, call the document's mutate and
 * fire a node-inserted event; removeChild does only the removal part. Listeners live in
 * DNodeListeners arrays, and events follow the static dispatch path. Script names map onto Node
 * methods by their table position.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicObject;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.UserDataHandler;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Base of every DOM node: the tree links, the event listeners and the event dispatch through
 * capture, target and bubble phases, and the Node script API.
 */
public abstract class DNode extends DynamicObject implements Node, EventTarget {

    /**
     * The owner document.
     */
    DDocument doc;

    /**
     * first and last are the ends of this node's child list, and next and prev link siblings:
     * first.prev and last.next stay null, and first and last are both null when there are no
     * children; insertDChild and removeDChild keep these links in step.
     */
    DNode parent, next, prev, first, last;

    /**
     * Index into DOM.TAG_NAMES; DOM.TAG_TEXT (92) marks a text node, which appendText then casts
     * to DTextNode.
     */
    int tagId;

    /**
     * The event listeners in DNodeListeners format, or null.
     */
    Object[] listeners;

    /**
     * Created on the first setUserData call; until then getUserData returns null.
     */
    private java.util.Hashtable userData;

    protected DNode(DDocument owner, int tagId) {
        // doc may be null; the methods that need a document then take this node itself to be the
        // DDocument.
        this.doc = owner;
        this.tagId = tagId;
    }

    //-- tree -----------------------------------------------------------------------------------

    protected DNode getFirstDChild() {
        return first;
    }

    protected DNode getLastDChild() {
        return last;
    }

    /**
     * Links child before ref (at the end when ref is null), unlinking it from its old parent
     * first. No events are fired.
     */
    DNode insertDChild(DNode child, DNode ref) {
        // Unlinking from the old parent first keeps the node in only one child list; this goes
        // through removeDChild, so no event fires.
        if (child.parent != null) {
            child.parent.removeDChild(child);
        }
        child.parent = this;
        // Otherwise ref must already be a child of this node, since its prev link is rewired;
        // insertBefore checks this before calling here.
        if (ref == null) {
            child.prev = last;
            child.next = null;
            if (last != null) {
                last.next = child;
            } else {
                first = child;
            }
            last = child;
        } else {
            child.next = ref;
            child.prev = ref.prev;
            if (ref.prev != null) {
                ref.prev.next = child;
            } else {
                first = child;
            }
            ref.prev = child;
        }
        return child;
    }

    /**
     * Unlinks child and re-links its siblings. No events are fired.
     */
    protected DNode removeDChild(DNode child) {
        // A node that is not a child is left untouched, and null is returned.
        if (child.parent != this) {
            return null;
        }
        if (child.prev != null) {
            child.prev.next = child.next;
        } else {
            first = child.next;
        }
        if (child.next != null) {
            child.next.prev = child.prev;
        } else {
            last = child.prev;
        }
        child.parent = null;
        child.next = null;
        child.prev = null;
        return child;
    }

    public int getNameId() {
        return tagId;
    }

    public DNode getParentDNode() {
        return parent;
    }

    DNode getNextDSibling() {
        return next;
    }

    DDocument getOwnerDDocument() {
        return doc;
    }

    /**
     * Whether node is this node or lies below it.
     */
    boolean isAncestorOf(DNode node) {
        // The walk starts at node itself, so a node counts as its own ancestor; checkNewChild
        // relies on this to refuse putting a node inside itself.
        for (DNode n = node; n != null; n = n.parent) {
            if (n == this) {
                return true;
            }
        }
        return false;
    }

    /**
     * The next node in document order below root, or null.
     */
    final DNode nextInTree(DNode root) {
        // Pre-order step: the first child if there is one, else the next sibling of this node or
        // of its nearest ancestor that has one, stopping at root. For root R holding A (with child
        // A1) and B, the steps from R are A, A1, B, then null.
        DNode f = getFirstDChild();
        if (f != null) {
            return f;
        }
        DNode n = this;
        while (n != root && n != null) {
            if (n.next != null) {
                return n.next;
            }
            n = n.parent;
        }
        return null;
    }

    /**
     * The concatenated text of the subtree.
     */
    public String getInnerText() {
        StringBuffer sb = new StringBuffer();
        appendText(sb);
        return sb.toString();
    }

    void appendText(StringBuffer sb) {
        // A text node adds its own text; any other node adds its children's text in order, so
        // <p>a<b>b</b></p> gives "ab".
        if (tagId == DOM.TAG_TEXT) {
            sb.append(((DTextNode) this).text);
            return;
        }
        for (DNode n = getFirstDChild(); n != null; n = n.next) {
            n.appendText(sb);
        }
    }

    //-- mutation with events -----------------------------------------------------------------

    private DNode checkNewChild(Node newChild) {
        // Attributes and nodes that are not DNodes are refused before the cast below.
        if (!(newChild instanceof DNode) || newChild instanceof DAttr) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "not a child node");
        }
        DNode child = (DNode) newChild;
        // Because a node counts as its own ancestor, this also refuses appending a node to itself.
        if (child.isAncestorOf(this)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "ancestor");
        }
        // A document can't become a child, and a text node can't take children.
        if (child instanceof DDocument || this.tagId == DOM.TAG_TEXT) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "not a child node");
        }
        return child;
    }

    private void fireMutation(int type, DNode target, Node related) {
        // With no owner, this node is taken to be the document; the event is cast to
        // DMutationEvent and carries only the related node.
        DDocument d = doc != null ? doc : (DDocument) this;
        DMutationEvent evt = (DMutationEvent) d.createDOMEvent(type, target);
        evt.setMutationData(related, null, null, null, (short) 0);
        target.dispatchEvent(evt);
    }

    private void detach(DNode child) {
        if (child.parent != null) {
            DNode oldParent = child.parent;
            // Type 27, node removed in DMutationEvent's list, is dispatched while the child is
            // still linked, so it can bubble through the old parent, which is passed as related.
            fireMutation(27, child, oldParent);
            oldParent.removeDChild(child);
            if (oldParent.doc != null) {
                oldParent.doc.mutate();
            }
        }
    }

    private void attached(DNode child) {
        // The subtree first takes this node's document as owner, and mutate is called; type 26,
        // node inserted, then fires with this node as related, after the child is linked.
        DDocument d = doc != null ? doc : (DDocument) this;
        child.setOwner(d);
        d.mutate();
        fireMutation(26, child, this);
    }

    /**
     * Moves a subtree into another document.
     */
    void setOwner(DDocument d) {
        // The recursion stops at any node already owned by d, so a subtree whose root already
        // belongs to d is not walked.
        if (doc != d) {
            doc = d;
            for (DNode n = getFirstDChild(); n != null; n = n.next) {
                n.setOwner(d);
            }
        }
    }

    public Node insertBefore(Node newChild, Node refChild) throws DOMException {
        // A null refChild means appending at the end.
        if (refChild == null) {
            return appendChild(newChild);
        }
        DNode child = checkNewChild(newChild);
        DNode ref = (DNode) refChild;
        if (ref.parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "refChild");
        }
        // Inserting a node before itself changes nothing and fires no events.
        if (child == ref) {
            return child;
        }
        // detach unlinks the child and fires its removal event even when it already sits under
        // this node; ref stays valid because it is not the child.
        detach(child);
        insertDChild(child, ref);
        attached(child);
        return child;
    }

    public Node replaceChild(Node newChild, Node oldChild) throws DOMException {
        DNode child = checkNewChild(newChild);
        DNode old = (DNode) oldChild;
        if (old == null || old.parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild");
        }
        if (child == old) {
            return old;
        }
        // The child is detached before ref is read, so when the new child is old's next sibling,
        // ref skips past it: for [old, child, C], ref becomes C and the result is [child, C].
        detach(child);
        DNode ref = old.next;
        // ref is saved first because removeChild clears old.next; removing old this way also fires
        // its removal event.
        removeChild(old);
        insertDChild(child, ref);
        attached(child);
        return old;
    }

    public Node removeChild(Node oldChild) throws DOMException {
        // A node that is not this node's child raises NOT_FOUND_ERR; detach then fires the removal
        // event and calls mutate.
        if (!(oldChild instanceof DNode) || ((DNode) oldChild).parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "oldChild");
        }
        detach((DNode) oldChild);
        return oldChild;
    }

    public Node appendChild(Node newChild) throws DOMException {
        DNode child = checkNewChild(newChild);
        detach(child);
        insertDChild(child, null);
        attached(child);
        return child;
    }

    //-- Node -----------------------------------------------------------------------------------

    public Node getParentNode() {
        return parent;
    }

    public NodeList getChildNodes() {
        DNodeList list = new DNodeList();
        for (DNode n = getFirstDChild(); n != null; n = n.next) {
            list.add(n);
        }
        return list;
    }

    public Node getFirstChild() {
        return getFirstDChild();
    }

    public Node getLastChild() {
        return getLastDChild();
    }

    public Node getPreviousSibling() {
        return prev;
    }

    public Node getNextSibling() {
        return next;
    }

    public NamedNodeMap getAttributes() {
        return null;
    }

    public Document getOwnerDocument() {
        return doc;
    }

    public boolean hasChildNodes() {
        return getFirstDChild() != null;
    }

    public boolean isSupported(String feature, String version) {
        return doc != null && doc.getDom().hasFeature(feature, version);
    }

    public String getNamespaceURI() {
        return null;
    }

    public String getPrefix() {
        return null;
    }

    public void setPrefix(String prefix) throws DOMException {
    }

    public String getLocalName() {
        return null;
    }

    public boolean hasAttributes() {
        return false;
    }

    public String getBaseURI() {
        return doc != null ? doc.getBaseUrl() : null;
    }

    public short compareDocumentPosition(Node other) throws DOMException {
        if (other == this) {
            return 0;
        }
        DNode o = (DNode) other;
        // Results describe other relative to this node: a descendant follows and is contained, and
        // an ancestor precedes and contains.
        if (isAncestorOf(o)) {
            return DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING;
        }
        if (o.isAncestorOf(this)) {
            return DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING;
        }
        // For two nodes in one tree, the pre-order walk from the shared root decides: whichever is
        // met first comes first. With R holding A and B, A.compareDocumentPosition(B) meets A
        // first and returns FOLLOWING; nodes in separate trees end as DISCONNECTED.
        DNode root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        for (DNode n = root; n != null; n = n.nextInTree(root)) {
            if (n == this) {
                return DOCUMENT_POSITION_FOLLOWING;
            }
            if (n == o) {
                return DOCUMENT_POSITION_PRECEDING;
            }
        }
        return DOCUMENT_POSITION_DISCONNECTED;
    }

    public String getTextContent() throws DOMException {
        return getInnerText();
    }

    public void setTextContent(String text) throws DOMException {
        // Each child goes through removeChild, so each fires its own removal event; null or an
        // empty string leaves no children.
        while (getFirstDChild() != null) {
            removeChild(getFirstDChild());
        }
        if (text != null && text.length() > 0) {
            appendChild(new DTextNode(doc, text, false));
        }
    }

    public boolean isSameNode(Node other) {
        return other == this;
    }

    public String lookupPrefix(String namespaceURI) {
        return null;
    }

    public boolean isDefaultNamespace(String namespaceURI) {
        return namespaceURI == null;
    }

    public String lookupNamespaceURI(String prefix) {
        return null;
    }

    public boolean isEqualNode(Node arg) {
        // Nodes match when type, name and value agree and their children match pairwise in order;
        // if one child list runs out first, the loop ends with one side non-null, giving false.
        if (arg == null || arg.getNodeType() != getNodeType()) {
            return false;
        }
        if (!equalStrings(getNodeName(), arg.getNodeName())
            || !equalStrings(getNodeValue(), arg.getNodeValue())) {
            return false;
        }
        Node a = getFirstChild();
        Node b = arg.getFirstChild();
        while (a != null && b != null) {
            if (!a.isEqualNode(b)) {
                return false;
            }
            a = a.getNextSibling();
            b = b.getNextSibling();
        }
        return a == null && b == null;
    }

    static boolean equalStrings(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public Object getFeature(String feature, String version) {
        return isSupported(feature, version) ? this : null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler) {
        if (userData == null) {
            userData = new java.util.Hashtable();
        }
        // Returns the previous value; null data removes the key instead of storing it.
        Object old = userData.get(key);
        if (data == null) {
            userData.remove(key);
        } else {
            userData.put(key, data);
        }
        return old;
    }

    public Object getUserData(String key) {
        return userData == null ? null : userData.get(key);
    }

    //-- Text (DOM L3) for the text node --------------------------------------------------------

    public boolean isElementContentWhitespace() {
        String s = getNodeValue();
        // An empty value counts as whitespace; a null value does not.
        return s != null && s.trim().length() == 0;
    }

    public String getWholeText() {
        DNode s = this;
        // Walks back to the first of the adjacent text siblings, then joins forward: for siblings
        // "a", "b" (this node), an element, "c", the result is "ab".
        while (s.prev != null && s.prev.tagId == DOM.TAG_TEXT) {
            s = s.prev;
        }
        StringBuffer sb = new StringBuffer();
        for (; s != null && s.tagId == DOM.TAG_TEXT; s = s.next) {
            sb.append(s.getNodeValue());
        }
        return sb.toString();
    }

    public Text replaceWholeText(String content) throws DOMException {
        while (prev != null && prev.tagId == DOM.TAG_TEXT) {
            // Each adjacent text sibling is removed through removeChild, with its removal event,
            // before this node takes the new content.
            prev.parent.removeChild(prev);
        }
        while (next != null && next.tagId == DOM.TAG_TEXT) {
            next.parent.removeChild(next);
        }
        setNodeValue(content);
        return (Text) this;
    }

    //-- events ---------------------------------------------------------------------------------

    public void addEventListener(String type, EventListener listener, boolean useCapture) {
        // The lock makes the read, copy and assign of the copy-on-write array one step, so two
        // concurrent adds can't lose one; dispatch reads listeners without it.
        synchronized (this) {
            listeners = DNodeListeners.addEventListener(listeners, type, useCapture, listener);
        }
    }

    public void removeEventListener(String type, EventListener listener, boolean useCapture) {
        synchronized (this) {
            listeners = DNodeListeners.removeEventListener(listeners, type, useCapture, listener);
        }
    }

    /**
     * Sets this node as the target and dispatches the event through the document. Returns false
     * when the default action was prevented.
     */
    public boolean dispatchEvent(Event evt) {
        DOMEvent e = (DOMEvent) evt;
        // Processing belongs to the document; the result is false only when the event reports its
        // default as prevented afterwards.
        e.target = this;
        DDocument d = doc != null ? doc : (DDocument) this;
        d.processEvent(e);
        return !e.isDefaultPrevented();
    }

    /**
     * The dispatch of an event whose target is set: capture from the document down, then the
     * target, then bubbling up, running listeners and on... handlers. An event without a target
     * goes to the document's capture listeners only.
     */
    static void dispatch(DOMEvent e, DDocument d) {
        DNode target = e.target;
        // The path from the target up to the root.
        java.util.Vector path = new java.util.Vector();
        // path[0] is the target and path[n-1] the root; for a span in body in html in the
        // document, n is 4.
        for (DNode n = target; n != null; n = n.parent) {
            path.addElement(n);
        }
        int n = path.size();
        // Reset so that a stop left from an earlier dispatch of the same event does not cut this
        // one short.
        e.propagationStopped = false;
        // capture, from the root down to the target's parent
        e.eventPhase = Event.CAPTURING_PHASE;
        if (n == 0) {
            // no target: the document's listeners still see the event
            e.currentTarget = d;
            DNodeListeners.fire(d.listeners, e, true);
        }
        // Capture runs from index n-1 down to 1, the root down to the target's parent; for the
        // span that is document, html, body.
        for (int i = n - 1; i > 0 && !e.propagationStopped; i--) {
            DNode cur = (DNode) path.elementAt(i);
            e.currentTarget = cur;
            DNodeListeners.fire(cur.listeners, e, true);
        }
        // A stop during capture skips the target and bubbling phases.
        if (target != null && !e.propagationStopped) {
            e.eventPhase = Event.AT_TARGET;
            e.currentTarget = target;
            // The capture loop leaves out the target, so a document that is itself the target runs
            // its capture listeners here.
            if (target == d) {
                DNodeListeners.fire(target.listeners, e, true);
            }
            DNodeListeners.fire(target.listeners, e, false);
            target.runHandler(e);
            if (e.bubbles) {
                e.eventPhase = Event.BUBBLING_PHASE;
                // Bubbling runs from index 1 up to the root (body, html, then the document for the
                // span), with listeners and then the handler at each node, until propagation
                // stops.
                for (int i = 1; i < n && !e.propagationStopped; i++) {
                    DNode cur = (DNode) path.elementAt(i);
                    e.currentTarget = cur;
                    DNodeListeners.fire(cur.listeners, e, false);
                    cur.runHandler(e);
                }
            }
        }
        // Cleared so that the event points at no node once dispatch is over.
        e.currentTarget = null;
    }

    /**
     * Runs the script handler attribute on... of this node, if there is one.
     */
    void runHandler(DOMEvent e) {
    }

    //-- script API -----------------------------------------------------------------------------

    private static final String[] NODE_FIELDS = {
        "parentNode", "firstChild", "lastChild", "previousSibling", "nextSibling", "nodeName",
        "nodeValue", "nodeType", "childNodes", "ownerDocument", "attributes", "innerText"
    };

    /**
     * Each name's position here, and in NODE_FIELDS above, is its case number in the switches
     * below; inserting a name in the middle shifts every later case.
     */
    private static final String[] NODE_METHODS = {
        "appendChild", "removeChild", "insertBefore", "replaceChild", "hasChildNodes",
        "cloneNode", "normalize", "addEventListener", "removeEventListener", "dispatchEvent",
        "hasAttributes"
    };

    /**
     * The index of name in a table of script field or method names, -1 when it is not there.
     */
    static int indexIn(String[] table, String name) {
        for (int i = 0; i < table.length; i++) {
            if (table[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public Object getDynamicValue(String name, DynEnv env) {
        // Method names are checked first and come back as method wrappers bound to this node.
        if (indexIn(NODE_METHODS, name) >= 0) {
            return env.wrapMethod(this, name);
        }
        switch (indexIn(NODE_FIELDS, name)) {
        case 0: return getParentNode();
        case 1: return getFirstChild();
        case 2: return getLastChild();
        case 3: return getPreviousSibling();
        case 4: return getNextSibling();
        case 5: return getNodeName();
        case 6: return getNodeValue();
        case 7: return env.wrapInt(getNodeType());
        case 8: return getChildNodes();
        case 9: return getOwnerDocument();
        case 10: return getAttributes();
        case 11: return getInnerText();
        default: return super.getDynamicValue(name, env);
        }
    }

    public int setDynamicValue(String name, Object val, DynEnv env) {
        int i = indexIn(NODE_FIELDS, name);
        // Only nodeValue (6) and innerText (11) are written, returning 1; other node field or
        // method names write nothing and return 2, and unknown names go to DynamicObject.
        if (i == 6) {
            setNodeValue(env.toStr(val));
            return 1;
        }
        if (i == 11) {
            setTextContent(env.toStr(val));
            return 1;
        }
        if (i >= 0 || indexIn(NODE_METHODS, name) >= 0) {
            return 2;
        }
        return super.setDynamicValue(name, val, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        switch (indexIn(NODE_METHODS, name)) {
        case 0: return appendChild((Node) env.toNative(args, 0));
        case 1: return removeChild((Node) env.toNative(args, 0));
        case 2: return insertBefore((Node) env.toNative(args, 0), (Node) env.toNative(args, 1));
        case 3: return replaceChild((Node) env.toNative(args, 0), (Node) env.toNative(args, 1));
        case 4: return env.wrapBoolean(hasChildNodes());
        // A missing optional argument reaches toBoolean as null, both for the deep flag here and
        // for the capture flag below.
        case 5: return cloneNode(env.toBoolean(args.length > 0 ? args[0] : null));
        case 6: normalize(); return env.wrapVoid();
        case 7:
            addEventListener(env.toStr(args, 0), (EventListener) env.toNative(args, 1),
                             env.toBoolean(args.length > 2 ? args[2] : null));
            return env.wrapVoid();
        case 8:
            removeEventListener(env.toStr(args, 0), (EventListener) env.toNative(args, 1),
                                env.toBoolean(args.length > 2 ? args[2] : null));
            return env.wrapVoid();
        case 9: return env.wrapBoolean(dispatchEvent((Event) env.toNative(args, 0)));
        case 10: return env.wrapBoolean(hasAttributes());
        default: return super.execDynamicMethod(name, args, env);
        }
    }

    public String toString() {
        return getNodeName();
    }
}
