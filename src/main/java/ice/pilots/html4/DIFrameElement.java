/*
 * Gives the IFRAME element its DOM and script interface: most properties read or write a single
 * attribute, while contentDocument, contentWindow and src go through the inherited embeddedObject,
 * which is null until the frame exists. Scripts reach the same members through getDynamicValue and
 * setDynamicValue, so assigning src from a script loads it just as setSrc does.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.Pilot;

import org.w3c.dom.Document;
import org.w3c.dom.html.HTMLIFrameElement;

/**
 * The IFRAME element (tag 45). The child viewport that shows its content (set through
 * setAsEmbeddedViewHolder) gives contentDocument and contentWindow, and a new src is loaded
 * into it.
 */
public class DIFrameElement extends DElement implements HTMLIFrameElement
{
    protected DIFrameElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    /**
     * The document shown in the frame, or null.
     */
    public Document getContentDocument()
    {
        // Read once into a local, so the null check and the use below see the same object.
        EmbeddedObject eo = embeddedObject;
        if(eo == null) return null;
        Pilot pilot = eo.getPilot();
        // Only a frame run by ThePilot yields a document; a frame whose embedded pilot is of any
        // other class answers null, just as a frame not yet created does.
        if(pilot instanceof ThePilot) return ((ThePilot)pilot).getDocument();
        return null;
    }

    public String getAlign()
    {
        return getAttribute(6);
    }

    public void setAlign(String s)
    {
        setAttribute(6, s);
    }

    public String getFrameBorder()
    {
        return getAttribute(43);
    }

    public void setFrameBorder(String s)
    {
        setAttribute(43, s);
    }

    public String getHeight()
    {
        return getAttribute(45);
    }

    public void setHeight(String s)
    {
        setAttribute(45, s);
    }

    public String getLongDesc()
    {
        return getAttribute(56);
    }

    public void setLongDesc(String s)
    {
        setAttribute(56, s);
    }

    public String getMarginHeight()
    {
        return getAttribute(57);
    }

    public void setMarginHeight(String s)
    {
        setAttribute(57, s);
    }

    public String getMarginWidth()
    {
        return getAttribute(58);
    }

    public void setMarginWidth(String s)
    {
        setAttribute(58, s);
    }

    public String getScrolling()
    {
        return getAttribute(97);
    }

    public void setScrolling(String s)
    {
        setAttribute(97, s);
    }

    public String getSrc()
    {
        return getAttribute(102);
    }

    /**
     * Sets src and loads it into the frame when the frame already exists.
     */
    public void setSrc(String s)
    {
        setAttribute(102, s);
        EmbeddedObject eo = embeddedObject;
        // Without an embedded object the attribute is still stored, but nothing is loaded by this
        // call.
        if(eo != null) doc.pilot.objectPool.loadIFrame(this, eo);
    }

    public String getWidth()
    {
        return getAttribute(119);
    }

    public void setWidth(String s)
    {
        setAttribute(119, s);
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        if(name.equals("src")) return getSrc();
        if(name.equals("contentDocument")) return getContentDocument();
        if(name.equals("contentWindow"))
        {
            EmbeddedObject eo = embeddedObject;
            // Null before the frame exists, like contentDocument; otherwise the embedded object
            // supplies the window.
            return eo != null ? eo.getWindowObj() : null;
        }
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if(name.equals("src")) { setSrc(env.toStr(value)); return 1; }
        // These two are read-only to scripts: they are answered with 2 and nothing is set.
        if(name.equals("contentDocument") || name.equals("contentWindow")) return 2;
        return super.setDynamicValue(name, value, env);
    }
}
