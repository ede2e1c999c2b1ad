package ice.pilots.html4;

import org.w3c.dom.html.HTMLAppletElement;

/**
 * The APPLET element (tag 5). No applet is started before its end tag has been parsed, so that
 * all its PARAM children exist.
 */
public class DAppletElement extends DElement implements HTMLAppletElement
{
    /**
     * Set once by setLoaded and never cleared here; the layout reads it through isLoaded before it
     * builds the applet.
     */
    private boolean loaded;

    protected DAppletElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    /**
     * Whether the end tag has been parsed.
     */
    boolean isLoaded()
    {
        return loaded;
    }

    /**
     * Called by the builder at the end tag; the layout then builds the applet.
     */
    void setLoaded()
    {
        loaded = true;
        // Bumping the mutation counter makes the layout rebuild, and that rebuild is when the
        // applet gets built, now that every PARAM child exists.
        doc.mutate();
    }

    public String getAlign()
    {
        // Each property maps to one attribute by numeric id; a getter returns null when the
        // attribute is absent.
        return getAttribute(6);
    }

    public void setAlign(String s)
    {
        setAttribute(6, s);
    }

    public String getAlt()
    {
        return getAttribute(8);
    }

    public void setAlt(String s)
    {
        setAttribute(8, s);
    }

    public String getArchive()
    {
        return getAttribute(9);
    }

    public void setArchive(String s)
    {
        setAttribute(9, s);
    }

    public String getCode()
    {
        return getAttribute(24);
    }

    public void setCode(String s)
    {
        setAttribute(24, s);
    }

    public String getCodeBase()
    {
        return getAttribute(25);
    }

    public void setCodeBase(String s)
    {
        setAttribute(25, s);
    }

    public String getHeight()
    {
        return getAttribute(45);
    }

    public void setHeight(String s)
    {
        setAttribute(45, s);
    }

    public String getHspace()
    {
        return getAttribute(48);
    }

    public void setHspace(String s)
    {
        setAttribute(48, s);
    }

    public String getObject()
    {
        return getAttribute(68);
    }

    public void setObject(String s)
    {
        setAttribute(68, s);
    }

    public String getVspace()
    {
        return getAttribute(118);
    }

    public void setVspace(String s)
    {
        setAttribute(118, s);
    }

    public String getWidth()
    {
        return getAttribute(119);
    }

    public void setWidth(String s)
    {
        setAttribute(119, s);
    }
}
