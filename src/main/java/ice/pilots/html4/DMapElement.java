package ice.pilots.html4;

import java.util.Vector;

import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLMapElement;

/**
 * The MAP element (tag 55): the AREA elements of an image map.
 */
public class DMapElement extends DElement implements HTMLMapElement
{
    /**
     * Documents create this class for tag id 55 through DOM.createElement.
     */
    protected DMapElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    private void collectAreas(DNode node, Vector result)
    {
        // Depth-first, with each node added before its own children, so the areas come out in
        // document order, including areas nested inside other elements.
        for(DNode n = node.first; n != null; n = n.next)
        {
            if(n instanceof DAreaElement) result.addElement(n);
            collectAreas(n, result);
        }
    }

    /**
     * The AREA elements of this map in document order.
     */
    public HTMLCollection getAreas()
    {
        Vector areas = new Vector();
        collectAreas(this, areas);
        return new DFormElement.ElementList(areas);
    }

    /**
     * Whether the element's usemap ("#name") names this map (by name, else by id; case is
     * ignored).
     */
    boolean isUsedBy(DElement e)
    {
        // In DOM.ATTR_NAMES, 112 is usemap, 63 is name and 50 is id.
        String usemap = e.getAttribute(112);
        if(usemap == null) return false;
        usemap = usemap.trim();
        if(usemap.startsWith("#")) usemap = usemap.substring(1);
        String name = getAttribute(63);
        // A map with a name attribute is matched by name alone, even when its id would also match.
        if(name != null) return name.equalsIgnoreCase(usemap);
        String id = getAttribute(50);
        return id != null && id.equalsIgnoreCase(usemap);
    }
}
