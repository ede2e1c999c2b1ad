/*
 * Gives the A element its DOM interface: each property getter and setter reads or writes one
 * attribute of the element by its numeric attribute id. click, focus and blur are handed to the
 * document's DOM view. The three ice.storm methods expose href, target and those three calls to
 * scripts, and pass every other name on to DElement.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLAnchorElement;

/**
 * The A element (tag 1): a link when it has an href, a target of #refs when it has a name.
 */
public class DAnchorElement extends DElement implements HTMLAnchorElement
{
    protected DAnchorElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    /**
     * Clicks the link as the user would: the click event (1), whose default action follows it.
     */
    public void click()
    {
        doc.getDomView().processClickCall(this);
    }

    public void blur()
    {
        doc.getDomView().processBlurCall(this);
    }

    public void focus()
    {
        doc.getDomView().processFocusCall(this);
    }

    public String getAccessKey()
    {
        return getAttribute(4);
    }

    public void setAccessKey(String s)
    {
        setAttribute(4, s);
    }

    public String getCharset()
    {
        return getAttribute(18);
    }

    public void setCharset(String s)
    {
        setAttribute(18, s);
    }

    public String getCoords()
    {
        return getAttribute(32);
    }

    public void setCoords(String s)
    {
        setAttribute(32, s);
    }

    /**
     * The href resolved against the document base, or null.
     */
    public String getHref()
    {
        String href = getAttribute(46);
        // The stored href is trimmed before it is resolved, so blanks around the attribute value
        // never reach resolveUrl; a missing attribute gives null instead of a resolved address.
        return href != null ? doc.resolveUrl(href.trim()) : null;
    }

    public void setHref(String s)
    {
        setAttribute(46, s);
    }

    public String getHreflang()
    {
        return getAttribute(47);
    }

    public void setHreflang(String s)
    {
        setAttribute(47, s);
    }

    public String getRel()
    {
        return getAttribute(90);
    }

    public void setRel(String s)
    {
        setAttribute(90, s);
    }

    public String getRev()
    {
        return getAttribute(91);
    }

    public void setRev(String s)
    {
        setAttribute(91, s);
    }

    public String getShape()
    {
        return getAttribute(99);
    }

    public void setShape(String s)
    {
        setAttribute(99, s);
    }

    public int getTabIndex()
    {
        // setTabIndex writes the decimal string of its int, and that string is read back here
        // through DInputElement.parseInt with 0 as the default.
        return DInputElement.parseInt(getAttribute(107), 0);
    }

    public void setTabIndex(int i)
    {
        setAttribute(107, Integer.toString(i));
    }

    public String getTarget()
    {
        return getAttribute(108);
    }

    public void setTarget(String s)
    {
        setAttribute(108, s);
    }

    public String getType()
    {
        return getAttribute(111);
    }

    public void setType(String s)
    {
        setAttribute(111, s);
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        // A script reading href gets the resolved URL from getHref, not the raw attribute text.
        if(name.equals("href")) return getHref();
        if(name.equals("target")) return getTarget();
        // These three names yield the wrapper built by env.wrapMethod instead of a property value.
        if(name.equals("click") || name.equals("focus") || name.equals("blur"))
            return env.wrapMethod(this, name);
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        // A handled name returns 1. Writing href stores the string from env.toStr unresolved, so a
        // later read resolves it against the document base.
        if(name.equals("href")) { setHref(env.toStr(value)); return 1; }
        if(name.equals("target")) { setTarget(env.toStr(value)); return 1; }
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        if(name.equals("click")) click();
        else if(name.equals("focus")) focus();
        else if(name.equals("blur")) blur();
        else return super.execDynamicMethod(name, args, env);
        // Each of the three calls returns env.wrapVoid(); any other name goes to DElement, and its
        // result is returned unchanged.
        return env.wrapVoid();
    }
}
