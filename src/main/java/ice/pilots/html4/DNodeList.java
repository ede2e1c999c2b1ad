/*
 * An ordered, fixed snapshot of nodes that is filled by add, read by index or by name, and exposed
 * to scripts through DynamicList's item hooks. getChildNodes builds a fresh one on each call, so
 * later tree changes do not show in a list already handed out.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLCollection;

/**
 * A list of nodes, used as NodeList and HTMLCollection and exposed to scripts. Named lookup
 * matches the id attribute first, then the name attribute.
 */
public class DNodeList extends DynamicList implements NodeList, HTMLCollection {

    private final Vector nodes = new Vector();

    DNodeList() {
    }

    void add(DNode node) {
        nodes.addElement(node);
    }

    public int getLength() {
        return nodes.size();
    }

    public Node item(int index) {
        if (index < 0 || index >= nodes.size()) {
            return null;
        }
        return (Node) nodes.elementAt(index);
    }

    /**
     * Attribute 50 is id and 63 is name in DOM's table. An id match anywhere wins over an earlier
     * name match, so for [A name="x", B id="x"] the result is B; nodes that are not elements are
     * skipped.
     */
    public Node namedItem(String name) {
        if (name == null) {
            return null;
        }
        Node byName = null;
        for (int i = 0; i < nodes.size(); i++) {
            Object o = nodes.elementAt(i);
            if (o instanceof DElement) {
                DElement e = (DElement) o;
                if (name.equals(e.getAttribute(50))) {
                    return e;
                }
                if (byName == null && name.equals(e.getAttribute(63))) {
                    byName = e;
                }
            }
        }
        return byName;
    }

    protected Object script_item(int index, DynEnv env) {
        return item(index);
    }

    protected Object script_namedItem(String name, DynEnv env) {
        return namedItem(name);
    }
}
