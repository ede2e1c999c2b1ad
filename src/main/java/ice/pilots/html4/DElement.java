/*
 * Stores an HTML element's attributes in three parallel arrays and exposes them through the DOM
 * Element, HTMLElement and NamedNodeMap interfaces and through a name-based script interface.
 * Attribute writes funnel into putAttr, which finds the slot by numeric id when the lower-cased
 * name has one in the DOM table and by name otherwise. changeAttr wraps putAttr and dispatches a
 * mutation event only when something was added, changed or removed. Every Attr node handed out is
 * a new DAttr built from a slot's current contents. The inline style is parsed lazily from
 * attribute 105 and dropped whenever putAttr touches that id, so the next getStyle rebuilds it.
 * Script access goes through getDynamicValue, setDynamicValue and execDynamicMethod, which match
 * the name against the field and method tables and otherwise defer to the superclass.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.Hashtable;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.html.HTMLElement;

/**
 * A generic HTML element and the superclass of every element class. Attributes are kept by id
 * (the table in DOM) and, for names outside the table, by lower-case name; a value is a String or
 * a script function stored through setDAttr.
 */
public class DElement extends DNode implements Element, HTMLElement {

    /**
     * The main layout box of this element, kept by the layout.
     */
    CSSBox hack_box;

    /**
     * Attribute ids (0 for a name outside the table), names and values, attrCount entries.
     */
    private int[] attrIds;
    private String[] attrNames;
    private Object[] attrValues;
    /**
     * Only the first attrCount slots are in use; the arrays stay null until the first attribute is
     * stored, and a removal nulls the freed value slot so it keeps no reference.
     */
    private int attrCount;

    /**
     * The inline style, created on first use.
     */
    private DStyleDeclaration style;

    /**
     * The sub-viewport of an iframe, object or applet.
     */
    EmbeddedObject embeddedObject;

    /**
     * The tag name of an element outside the HTML table (XML mode or unknown tags).
     */
    String tagName;

    protected DElement(DDocument owner, int tagId) {
        super(owner, tagId);
    }

    //-- attribute storage ----------------------------------------------------------------------

    private int indexOf(int id) {
        // When nothing was ever stored the arrays are null, but attrCount is then 0, so the loop
        // never reads them.
        for (int i = 0; i < attrCount; i++) {
            if (attrIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Names are compared exactly, so callers must pass the lower-case or table spelling that was
     * stored.
     */
    private int indexOf(String name) {
        for (int i = 0; i < attrCount; i++) {
            if (attrNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    private int indexOfName(String name) {
        // Lower-casing first makes lookups case-insensitive: "ClassName" becomes "classname", and
        // if the table knows that name the slot is found by id, otherwise by the lower-case name.
        String lname = name.toLowerCase();
        int id = DOM.getAttrId(lname);
        return id > 0 ? indexOf(id) : indexOf(lname);
    }

    /**
     * Stores a value without events; null removes. Returns the old value.
     */
    Object putAttr(int id, String name, Object value) {
        // A positive id decides the slot on its own and the name is ignored; only id 0 falls back
        // to a name search.
        int i = id > 0 ? indexOf(id) : indexOf(name);
        Object old = null;
        if (i >= 0) {
            old = attrValues[i];
            if (value == null) {
                // Removal shifts later entries down one place to keep their order; with three
                // entries, removing index 0 drops attrCount to 2, copies the two entries at 1 and
                // 2 down to 0 and 1, then nulls value slot 2.
                attrCount--;
                System.arraycopy(attrIds, i + 1, attrIds, i, attrCount - i);
                System.arraycopy(attrNames, i + 1, attrNames, i, attrCount - i);
                System.arraycopy(attrValues, i + 1, attrValues, i, attrCount - i);
                attrValues[attrCount] = null;
            } else {
                attrValues[i] = value;
            }
        } else if (value != null) {
            // The first insertion allocates room for four entries.
            if (attrIds == null) {
                attrIds = new int[4];
                attrNames = new String[4];
                attrValues = new Object[4];
            } else if (attrCount == attrIds.length) {
                // A full array doubles, so capacity grows 4, 8, 16 and so on, and the first
                // attrCount entries are copied across.
                int n = attrCount * 2;
                int[] ids = new int[n];
                String[] names = new String[n];
                Object[] values = new Object[n];
                System.arraycopy(attrIds, 0, ids, 0, attrCount);
                System.arraycopy(attrNames, 0, names, 0, attrCount);
                System.arraycopy(attrValues, 0, values, 0, attrCount);
                attrIds = ids;
                attrNames = names;
                attrValues = values;
            }
            attrIds[attrCount] = id;
            // For a table id the stored name is the table's spelling rather than the caller's, so
            // maps, DAttr nodes and the hashtable all see one canonical name.
            attrNames[attrCount] = id > 0 ? DOM.getAttrName(id) : name;
            attrValues[attrCount] = value;
            attrCount++;
        }
        // Any store or removal for id 105 discards the cached style, so getStyle parses the new
        // text on its next call.
        if (id == 105) {
            style = null;
        }
        return old;
    }

    /**
     * Sets an attribute from markup: no events, the name is lower case.
     */
    void putParsedAttr(String lname, String value) {
        // An unknown name gives id 0, so it is stored and later found under its lower-case name.
        putAttr(DOM.getAttrId(lname), lname, value);
    }

    private static String asString(Object v) {
        // null and strings pass through; any other stored value, such as a script function, is
        // reported as its toString text.
        if (v == null || v instanceof String) {
            return (String) v;
        }
        return v.toString();
    }

    /**
     * Stores a value and fires DOMAttrModified with the attribute name.
     */
    private void changeAttr(int id, String name, Object value) {
        // Storing first yields the old value, which decides the change kind below.
        Object old = putAttr(id, name, value);
        String aname = id > 0 ? DOM.getAttrName(id) : name;
        short change;
        // Removing an absent attribute changes nothing and fires no event; setting a value equal
        // to the old one still counts as a modification, because only presence is compared.
        if (value == null) {
            if (old == null) {
                return;
            }
            change = MutationEvent.REMOVAL;
        } else if (old == null) {
            change = MutationEvent.ADDITION;
        } else {
            change = MutationEvent.MODIFICATION;
        }
        // Without an owner document the value is still stored; only the event is skipped.
        if (doc == null) {
            return;
        }
        DMutationEvent evt = (DMutationEvent) doc.createDOMEvent(28, this);
        // Old and new values go into the event as strings, so a stored function appears as its
        // text.
        evt.setMutationData(null, asString(old), asString(value), aname, change);
        dispatchEvent(evt);
    }

    String getAttribute(int id) {
        int i = indexOf(id);
        return i >= 0 ? asString(attrValues[i]) : null;
    }

    /**
     * A null value removes the attribute.
     */
    void setAttribute(int id, String v) {
        // No name is passed, so the slot is looked up by id alone.
        changeAttr(id, null, v);
    }

    /**
     * Stores a value that is not a string, such as a script function for a handler.
     */
    void setDAttr(int id, Object value, boolean notify) {
        if (notify) {
            changeAttr(id, null, value);
        } else {
            // This path fires no mutation event; setDynamicValue uses it when a script assigns an
            // on... handler.
            putAttr(id, null, value);
        }
    }

    /**
     * The raw stored value of an attribute id.
     */
    Object getDAttr(int id) {
        int i = indexOf(id);
        return i >= 0 ? attrValues[i] : null;
    }

    /**
     * The attribute as an int, -1 when it is absent or not a number.
     */
    public int getAttributeAsInt(String name) {
        // " 12px" trims to "12px" and its leading digits give 12; "px" and "-5" give -1 because
        // neither starts with a digit; a digit run too large for int makes parseInt throw, which
        // also gives -1.
        String v = getAttribute(name);
        if (v == null) {
            return -1;
        }
        v = v.trim();
        int end = 0;
        while (end < v.length() && Character.isDigit(v.charAt(end))) {
            end++;
        }
        if (end == 0) {
            return -1;
        }
        try {
            return Integer.parseInt(v.substring(0, end));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * A fresh table of lower-case attribute name to String value.
     */
    Hashtable getAttributesAsHashtable() {
        // Keys are the stored names, so table attributes appear under their table spelling.
        Hashtable h = new Hashtable();
        for (int i = 0; i < attrCount; i++) {
            String v = asString(attrValues[i]);
            if (v != null) {
                h.put(attrNames[i], v);
            }
        }
        return h;
    }

    //-- Element --------------------------------------------------------------------------------

    public String getTagName() {
        // An explicit tagName wins; otherwise the table name is used, upper-cased in HTML mode and
        // left as is in XML mode or when the element has no document, and "" for an id the table
        // lacks.
        if (tagName != null) {
            return tagName;
        }
        String n = DOM.getTagName(tagId);
        if (n == null) {
            return "";
        }
        return doc != null && !doc.isHtmlMode() ? n : n.toUpperCase();
    }

    public String getAttribute(String name) {
        int i = indexOfName(name);
        return i >= 0 ? asString(attrValues[i]) : null;
    }

    public void setAttribute(String name, String value) throws DOMException {
        // A null value becomes "" so that setting it never counts as a removal in putAttr.
        if (value == null) {
            value = "";
        }
        // "ID" and "id" lower-case to the same name and therefore reach the same slot.
        String lname = name.toLowerCase();
        changeAttr(DOM.getAttrId(lname), lname, value);
    }

    public void removeAttribute(String name) throws DOMException {
        String lname = name.toLowerCase();
        changeAttr(DOM.getAttrId(lname), lname, null);
    }

    public Attr getAttributeNode(String name) {
        int i = indexOfName(name);
        if (i < 0) {
            return null;
        }
        return new DAttr(this, attrIds[i], attrNames[i], attrValues[i]);
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException {
        // The old node is read before the overwrite, so the returned Attr holds the previous
        // value, or is null when the attribute is new.
        Attr old = getAttributeNode(newAttr.getName());
        setAttribute(newAttr.getName(), newAttr.getValue());
        // Only a DAttr is re-owned; another Attr implementation just has its name and value
        // copied.
        if (newAttr instanceof DAttr) {
            ((DAttr) newAttr).owner = this;
        }
        return old;
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException {
        // The check is by name only; the node passed in need not be the one this element handed
        // out.
        if (indexOfName(oldAttr.getName()) < 0) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, oldAttr.getName());
        }
        removeAttribute(oldAttr.getName());
        return oldAttr;
    }

    /**
     * The descendants with that tag name ("*" for all) in document order.
     */
    public NodeList getElementsByTagName(String name) {
        return collectByTagName(this, name);
    }

    static DNodeList collectByTagName(DNode root, String name) {
        DNodeList list = new DNodeList();
        boolean all = "*".equals(name);
        // The walk starts at the first child, so the root itself is never included;
        // equalsIgnoreCase lets "div" match the upper-case HTML tag name "DIV".
        for (DNode n = root.getFirstDChild(); n != null; n = n.nextInTree(root)) {
            if (n instanceof DElement
                && (all || ((DElement) n).getTagName().equalsIgnoreCase(name))) {
                list.add(n);
            }
        }
        return list;
    }

    public String getAttributeNS(String namespaceURI, String localName) throws DOMException {
        // The namespace is ignored, and unlike getAttribute an absent attribute yields "" rather
        // than null.
        String v = getAttribute(localName);
        return v == null ? "" : v;
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value)
        throws DOMException {
        // Any prefix is dropped, so "xlink:href" is stored as "href" and the namespace is ignored.
        int colon = qualifiedName.indexOf(':');
        setAttribute(colon >= 0 ? qualifiedName.substring(colon + 1) : qualifiedName, value);
    }

    public void removeAttributeNS(String namespaceURI, String localName) throws DOMException {
        removeAttribute(localName);
    }

    public Attr getAttributeNodeNS(String namespaceURI, String localName) throws DOMException {
        return getAttributeNode(localName);
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException {
        return setAttributeNode(newAttr);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName)
        throws DOMException {
        return getElementsByTagName(localName);
    }

    public boolean hasAttribute(String name) {
        return indexOfName(name) >= 0;
    }

    public boolean hasAttributeNS(String namespaceURI, String localName) throws DOMException {
        return hasAttribute(localName);
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    /**
     * Ids are not tracked, so these calls do nothing.
     */
    public void setIdAttribute(String name, boolean isId) throws DOMException {
    }

    public void setIdAttributeNS(String namespaceURI, String localName, boolean isId)
        throws DOMException {
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException {
    }

    //-- HTMLElement ----------------------------------------------------------------------------

    public String getId() {
        return getAttribute(50);
    }

    public void setId(String id) {
        setAttribute(50, id);
    }

    public String getTitle() {
        return getAttribute(110);
    }

    public void setTitle(String title) {
        setAttribute(110, title);
    }

    public String getLang() {
        return getAttribute(53);
    }

    public void setLang(String lang) {
        setAttribute(53, lang);
    }

    public String getDir() {
        return getAttribute(37);
    }

    public void setDir(String dir) {
        setAttribute(37, dir);
    }

    public String getClassName() {
        return getAttribute(21);
    }

    public void setClassName(String className) {
        setAttribute(21, className);
    }

    /**
     * The name attribute, null when absent.
     */
    public String getName() {
        return getAttribute(63);
    }

    public void setName(String name) {
        setAttribute(63, name);
    }

    //-- Node -----------------------------------------------------------------------------------

    public short getNodeType() {
        return ELEMENT_NODE;
    }

    public String getNodeName() {
        return getTagName();
    }

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String nodeValue) {
    }

    public Node cloneNode(boolean deep) {
        // An XML element clones as an XML element; any other goes through DOM.createElement with
        // the same tag id.
        DElement e = this instanceof DXmlElement ? new DXmlElement(doc, tagId) : DOM.createElement(doc, tagId);
        e.tagName = tagName;
        // Attributes are copied through putAttr, so no events fire and the value objects, script
        // functions included, are shared with the original; the cached style is not copied and is
        // parsed again on demand.
        for (int i = 0; i < attrCount; i++) {
            e.putAttr(attrIds[i], attrNames[i], attrValues[i]);
        }
        if (deep) {
            for (DNode n = getFirstDChild(); n != null; n = n.next) {
                e.insertDChild((DNode) n.cloneNode(true), null);
            }
        }
        return e;
    }

    /**
     * Merges adjacent text nodes in the whole subtree.
     */
    public void normalize() {
        // Each child does its own normalizing; this element only passes the call down.
        for (DNode n = getFirstDChild(); n != null; n = n.next) {
            n.normalize();
        }
    }

    public NamedNodeMap getAttributes() {
        // A new map is created each call, but it reads this element's arrays directly, so it
        // reflects every later change.
        return new AttrMap();
    }

    public boolean hasAttributes() {
        return attrCount > 0;
    }

    public String getLocalName() {
        return getTagName();
    }

    /**
     * The attributes of this element as a live map of DAttr nodes.
     */
    private class AttrMap implements NamedNodeMap {
        public Node getNamedItem(String name) {
            return getAttributeNode(name);
        }

        public Node setNamedItem(Node arg) throws DOMException {
            return setAttributeNode((Attr) arg);
        }

        public Node removeNamedItem(String name) throws DOMException {
            Attr a = getAttributeNode(name);
            if (a == null) {
                throw new DOMException(DOMException.NOT_FOUND_ERR, name);
            }
            removeAttribute(name);
            return a;
        }

        public Node item(int index) {
            // An index out of range yields null instead of throwing.
            if (index < 0 || index >= attrCount) {
                return null;
            }
            return new DAttr(DElement.this, attrIds[index], attrNames[index], attrValues[index]);
        }

        public int getLength() {
            return attrCount;
        }

        public Node getNamedItemNS(String namespaceURI, String localName) {
            return getNamedItem(localName);
        }

        public Node setNamedItemNS(Node arg) throws DOMException {
            return setNamedItem(arg);
        }

        public Node removeNamedItemNS(String namespaceURI, String localName) {
            return removeNamedItem(localName);
        }
    }

    //-- tree, owner and flags ------------------------------------------------------------------

    DNode getDParent() {
        return parent;
    }

    ThePilot getPilot() {
        return doc.pilot;
    }

    /**
     * Links with href, areas and form controls take the focus.
     */
    boolean isFocusable() {
        // Tag ids 1 and 6 take the focus only while attribute 46 is present; otherwise a form
        // control or tag 15 does, and isFormControl is false in this class.
        if (tagId == 1 || tagId == 6) {
            return getAttribute(46) != null;
        }
        return isFormControl() || tagId == 15;
    }

    boolean isFormControl() {
        return false;
    }

    /**
     * Elements that are shown by an object painter.
     */
    boolean isReplacedElement() {
        switch (tagId) {
        case 5: case 45: case 46: case 47: case 60: case 71: case 82: case DOM.TAG_MARQUEE:
            return true;
        default:
            return false;
        }
    }

    void setAsEmbeddedViewHolder(EmbeddedObject eo) {
        embeddedObject = eo;
    }

    /**
     * The inline style declaration, parsed from the style attribute on first use.
     */
    DStyleDeclaration getStyle() {
        if (style == null) {
            // The declaration is cached in style until putAttr changes attribute 105.
            DStyleDeclaration s = doc.getDom().createDStyleDeclaration(null, this);
            String text = getAttribute(105);
            if (text != null) {
                s.setCssText(text);
            }
            style = s;
        }
        return style;
    }

    /**
     * Runs the on... handler of this element for the event.
     */
    void runHandler(DOMEvent e) {
        // A 0 attribute means the event type has no handler attribute; without a pilot no script
        // is run.
        int attr = DOM.getEventHandlerAttr(e.typeId);
        if (attr != 0 && doc.pilot != null) {
            Object handler = getDAttr(attr);
            if (handler != null) {
                doc.pilot.evalScriptHandlerListeners(this, e, handler);
            }
        }
    }

    public String toString() {
        return "<" + getTagName() + ">";
    }

    //-- script API -----------------------------------------------------------------------------

    private static final String[] ELEMENT_FIELDS = {
        "tagName", "id", "className", "title", "lang", "dir", "style", "innerHTML", "name"
    };

    private static final String[] ELEMENT_METHODS = {
        "getAttribute", "setAttribute", "removeAttribute", "getElementsByTagName",
        "hasAttribute", "click", "focus", "blur"
    };

    /**
     * The id of an on... handler attribute, 0 for any other name.
     */
    private static int handlerAttrId(String name) {
        // The "on" prefix is checked case-sensitively and the rest is lower-cased, so "onClick" is
        // accepted but "ONCLICK" is not, and only ids inside the two ranges count as handlers.
        if (name.startsWith("on")) {
            int id = DOM.getAttrId(name.toLowerCase());
            if (id >= 69 && id <= 86 || id >= 120) {
                return id;
            }
        }
        return 0;
    }

    /**
     * Handler names are tried first and return the raw stored value, then method names return a
     * wrapped method, then field names, then the superclass.
     */
    public Object getDynamicValue(String name, DynEnv env) {
        int h = handlerAttrId(name);
        if (h != 0) {
            return getDAttr(h);
        }
        if (indexIn(ELEMENT_METHODS, name) >= 0) {
            return env.wrapMethod(this, name);
        }
        switch (indexIn(ELEMENT_FIELDS, name)) {
        case 0: return getTagName();
        // Absent attributes read as "" here because fixNull replaces null.
        case 1: return fixNull(getId());
        case 2: return fixNull(getClassName());
        case 3: return fixNull(getTitle());
        case 4: return fixNull(getLang());
        case 5: return fixNull(getDir());
        case 6: return getStyle();
        // Reading "innerHTML" returns getInnerText's result, and writing it calls setTextContent.
        case 7: return getInnerText();
        case 8: return fixNull(getName());
        default: return super.getDynamicValue(name, env);
        }
    }

    private static String fixNull(String s) {
        return s == null ? "" : s;
    }

    /**
     * Returns 1 when the name is handled here; a handler is stored raw through setDAttr without an
     * event, so a function stays a function.
     */
    public int setDynamicValue(String name, Object val, DynEnv env) {
        int h = handlerAttrId(name);
        if (h != 0) {
            setDAttr(h, val, false);
            return 1;
        }
        switch (indexIn(ELEMENT_FIELDS, name)) {
        case 1: setId(env.toStr(val)); return 1;
        case 2: setClassName(env.toStr(val)); return 1;
        case 3: setTitle(env.toStr(val)); return 1;
        case 4: setLang(env.toStr(val)); return 1;
        case 5: setDir(env.toStr(val)); return 1;
        case 6: getStyle().setCssText(env.toStr(val)); return 1;
        case 7: setTextContent(env.toStr(val)); return 1;
        case 8: setName(env.toStr(val)); return 1;
        // "tagName" and the method names return 2 and change nothing.
        case 0: return 2;
        default:
            if (indexIn(ELEMENT_METHODS, name) >= 0) {
                return 2;
            }
            return super.setDynamicValue(name, val, env);
        }
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env) {
        // Arguments are converted with env.toStr by position; click, focus and blur are passed to
        // the document's view with this element.
        switch (indexIn(ELEMENT_METHODS, name)) {
        case 0: return getAttribute(env.toStr(args, 0));
        case 1: setAttribute(env.toStr(args, 0), env.toStr(args, 1)); return env.wrapVoid();
        case 2: removeAttribute(env.toStr(args, 0)); return env.wrapVoid();
        case 3: return getElementsByTagName(env.toStr(args, 0));
        case 4: return env.wrapBoolean(hasAttribute(env.toStr(args, 0)));
        case 5: doc.getDomView().processClickCall(this); return env.wrapVoid();
        case 6: doc.getDomView().processFocusCall(this); return env.wrapVoid();
        case 7: doc.getDomView().processBlurCall(this); return env.wrapVoid();
        default: return super.execDynamicMethod(name, args, env);
        }
    }
}
