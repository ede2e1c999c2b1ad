package ice.pilots.html4;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.TypeInfo;

/**
 * An attribute node: the owner element, the attribute id and name, and the value (a String, or a
 * script function stored through setDAttr). Setting the value writes through to the element.
 */
public class DAttr extends DNode implements Attr {

    /**
     * Null for a node made by createAttribute or cloneNode; such a node keeps its value only in
     * the value field.
     */
    DElement owner;

    /**
     * The attribute id of the table in DOM, 0 for a name outside it.
     */
    int attrId;

    String name;

    Object value;

    DAttr(DElement owner, int attrId, String name, Object value) {
        super(owner != null ? owner.doc : null, 0);
        this.owner = owner;
        this.attrId = attrId;
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public boolean getSpecified() {
        return true;
    }

    public String getValue() {
        if (owner != null) {
            // Read again from the element on every call, so the node follows changes made through
            // the element.
            value = attrId > 0 ? owner.getDAttr(attrId) : owner.getAttribute(name);
        }
        // A missing value reads as "", never as null.
        return value == null ? "" : value.toString();
    }

    public void setValue(String v) throws DOMException {
        value = v;
        if (owner != null) {
            // Written the same way getValue reads it back: by id when the id is known, otherwise
            // by name.
            if (attrId > 0) {
                owner.setAttribute(attrId, v);
            } else {
                owner.setAttribute(name, v);
            }
        }
    }

    public Element getOwnerElement() {
        return owner;
    }

    public TypeInfo getSchemaTypeInfo() {
        return null;
    }

    public boolean isId() {
        return attrId == 50;
    }

    public short getNodeType() {
        return ATTRIBUTE_NODE;
    }

    public String getNodeName() {
        return name;
    }

    public String getNodeValue() {
        return getValue();
    }

    public void setNodeValue(String v) {
        setValue(v);
    }

    public Node getParentNode() {
        return null;
    }

    public Node cloneNode(boolean deep) {
        // The clone has no owner and keeps the last value read or set, not the element's current
        // one.
        return new DAttr(null, attrId, name, value);
    }

    public void normalize() {
    }

    public String getTextContent() {
        return getValue();
    }

    public String toString() {
        return name + "=" + getValue();
    }
}
