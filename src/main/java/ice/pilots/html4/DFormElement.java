package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.storm.DynEnv;
import ice.storm.DynamicList;
import ice.storm.Viewport;

import java.util.Vector;

import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLFormElement;

/**
 * The FORM element (tag 32). It collects its controls (those in its subtree and those that broken
 * markup left outside it), submits them through FormSubmitData and resets them.
 */
public class DFormElement extends DElement implements HTMLFormElement
{
    /** Controls that belong to this form although they lie outside its subtree. */
    private final Vector hackElements = new Vector();

    /**
     * Controls are not collected here; getControls walks the subtree again on every call.
     */
    protected DFormElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    /**
     * Returns the nearest enclosing FORM of the node, or null.
     */
    static DFormElement parentForm(DNode node)
    {
        for(DNode p = node.parent; p != null; p = p.parent)
        {
            if(p instanceof DFormElement) return (DFormElement)p;
        }
        return null;
    }

    /**
     * Records a control that belongs to this form although it is outside its subtree.
     */
    void addHackElement(FormTypeElement control)
    {
        // Recording the same control twice is harmless: it is listed only once.
        if(!hackElements.contains(control)) hackElements.addElement(control);
    }

    /**
     * The controls of this form: those in the subtree in document order, then the hack elements.
     */
    Vector getControls()
    {
        Vector result = new Vector();
        // Subtree controls come first, in document order, and hack elements follow them.
        collectControls(this, result);
        int n = hackElements.size();
        for(int i = 0; i < n; i++)
        {
            FormTypeElement control = (FormTypeElement)hackElements.elementAt(i);
            // a control that has moved into another form in the meantime no longer counts
            if(!result.contains(control) && control.getDForm() == this)
                result.addElement(control);
        }
        return result;
    }

    private void collectControls(DNode node, Vector result)
    {
        for(DNode n = node.getFirstDChild(); n != null; n = n.next)
        {
            if(n instanceof FormTypeElement)
            {
                FormTypeElement control = (FormTypeElement)n;
                // A control inside this subtree whose hackForm is another form belongs to that
                // form and is left out. Its children are still searched.
                if(control.hackForm == null || control.hackForm == this) result.addElement(control);
            }
            // The walk also descends into controls, so the order is depth-first document order.
            collectControls(n, result);
        }
    }

    //-- submit and reset

    /**
     * A submit asked for by the user (a submit button, an image input or the Enter key): fires
     * the submit event (19) at the form and submits unless a handler prevented it.
     */
    void userSubmit(DElement activator)
    {
        DOMEvent event = doc.createDOMEvent(19, this);
        doc.processEvent(event);
        // The submit only happens after every handler has run, so any handler can cancel it.
        if(!event.isDefaultPrevented()) submitForm(activator);
    }

    /**
     * A reset asked for by the user: fires the reset event (20) and resets unless prevented.
     */
    void userReset()
    {
        DOMEvent event = doc.createDOMEvent(20, this);
        doc.processEvent(event);
        if(!event.isDefaultPrevented()) reset();
    }

    /**
     * Submits the form without firing the submit event, as a script's form.submit() does.
     */
    public void submit()
    {
        // A null activator means no submit button, image input or BUTTON adds its own pair.
        submitForm(null);
    }

    /**
     * Records every control (the activator is the button or image input that caused the submit,
     * or null) and loads the result into the target viewport.
     */
    void submitForm(DElement activator)
    {
        ThePilot pilot = doc.pilot;
        String action = getAttribute(5);
        String url;
        if(action != null && action.trim().length() > 0)
        {
            // The action is trimmed first, and an action of only blanks counts as absent.
            url = doc.resolveUrl(action.trim());
        }
        else
        {
            // no action: the document's own address
            url = pilot.getPilotViewport().getLocation();
            // This is the fallback when the viewport has no location yet.
            if(url == null) url = doc.getBaseUrl();
        }
        // With no address to load, the submit does nothing.
        if(url == null) return;

        // getMethod lower-cases the method and defaults to "get", so any method other than "post"
        // is sent as a query string.
        boolean post = "post".equalsIgnoreCase(getMethod());
        // The flag is false for every other enctype, including the default.
        boolean multipart = "multipart/form-data".equalsIgnoreCase(getEnctype());
        FormSubmitData data = new FormSubmitData(multipart, post);
        Vector controls = getControls();
        int n = controls.size();
        for(int i = 0; i < n; i++)
        {
            ((FormTypeElement)controls.elementAt(i)).recordData(data, activator);
        }
        // a BUTTON element is no FormTypeElement: the one that submits adds its own pair
        if(activator != null && activator.tagId == 15)
            data.appendData(activator.getName(),
                            activator.getAttribute(114) != null ? activator.getAttribute(114) : "");

        ContentLoader cl;
        if(post)
        {
            cl = pilot.getUrlMaster().createLoader(url);
            // For POST the data goes to the loader, not into the URL.
            data.prepareContentLoader(cl);
        }
        else
        {
            // the query replaces the search and fragment parts of the action
            int hash = url.indexOf('#');
            // The fragment is cut before the query, so a '?' inside a fragment cannot shorten the
            // path. For example, "a/b?x=1#top" becomes "a/b", then "a/b?" plus the data.
            if(hash >= 0) url = url.substring(0, hash);
            int query = url.indexOf('?');
            if(query >= 0) url = url.substring(0, query);
            cl = pilot.getUrlMaster().createLoader(url + "?" + data.toLocationSearchPart());
        }
        // The referer is the document's base URL, not the viewport location.
        cl.setReferer(doc.getBaseUrl());

        String target = getTarget();
        Viewport own = pilot.getPilotViewport();
        Viewport vp = own;
        if(target != null && target.length() > 0)
        {
            // "_blank" skips the lookup, so it always takes the new-viewport branch below.
            vp = "_blank".equals(target) ? null : own.findViewportInTreeByName(target);
            if(vp == null)
            {
                // an unknown name opens a new viewport with that name
                pilot.getStorm().renderContent(cl, target);
                return;
            }
        }
        // An absent or empty target loads into this form's own viewport.
        pilot.getStorm().renderViewportContent(cl, vp);
    }

    /**
     * Resets every control to its default value.
     */
    public void reset()
    {
        Vector controls = getControls();
        int n = controls.size();
        for(int i = 0; i < n; i++)
        {
            Object control = controls.elementAt(i);
            // Only these three types are reset; any other control keeps its state.
            if(control instanceof DInputElement) ((DInputElement)control).reset();
            else if(control instanceof DSelectElement) ((DSelectElement)control).reset();
            else if(control instanceof DTextAreaElement) ((DTextAreaElement)control).reset();
        }
    }

    //-- HTMLFormElement

    public HTMLCollection getElements()
    {
        // The list is a snapshot taken now; controls added or removed later do not appear in it.
        return new ElementList(getControls());
    }

    public int getLength()
    {
        return getControls().size();
    }

    public String getAcceptCharset()
    {
        return getAttribute(2);
    }

    public void setAcceptCharset(String s)
    {
        setAttribute(2, s);
    }

    public String getAction()
    {
        return getAttribute(5);
    }

    public void setAction(String s)
    {
        setAttribute(5, s);
    }

    public String getEnctype()
    {
        String s = getAttribute(39);
        return s != null ? s.trim() : "application/x-www-form-urlencoded";
    }

    public void setEnctype(String s)
    {
        setAttribute(39, s);
    }

    public String getMethod()
    {
        String s = getAttribute(61);
        return s != null ? s.trim().toLowerCase() : "get";
    }

    public void setMethod(String s)
    {
        setAttribute(61, s);
    }

    public String getTarget()
    {
        return getAttribute(108);
    }

    public void setTarget(String s)
    {
        setAttribute(108, s);
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        // These come back as wrapped methods, and calls to them run through execDynamicMethod.
        if(name.equals("submit") || name.equals("reset")) return env.wrapMethod(this, name);
        if(name.equals("elements")) return getElements();
        if(name.equals("length")) return env.wrapInt(getLength());
        if(name.equals("action")) return getAction();
        if(name.equals("method")) return getMethod();
        if(name.equals("enctype") || name.equals("encoding")) return getEnctype();
        if(name.equals("target")) return getTarget();
        if(name.equals("acceptCharset")) return getAcceptCharset();
        // A control is looked up by name only when neither the properties above nor the superclass
        // know the name. A field named like an existing property is therefore hidden by that
        // property.
        Object result = super.getDynamicValue(name, env);
        if(result == null)
        {
            // form.fieldName
            Node control = new ElementList(getControls()).namedItem(name);
            if(control != null) return control;
        }
        return result;
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if(name.equals("action")) { setAction(env.toStr(value)); return 1; }
        if(name.equals("method")) { setMethod(env.toStr(value)); return 1; }
        if(name.equals("enctype") || name.equals("encoding")) { setEnctype(env.toStr(value)); return 1; }
        if(name.equals("target")) { setTarget(env.toStr(value)); return 1; }
        if(name.equals("acceptCharset")) { setAcceptCharset(env.toStr(value)); return 1; }
        if(name.equals("submit") || name.equals("reset") || name.equals("elements")
           || name.equals("length"))
            return 2;
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        if(name.equals("submit"))
        {
            // Neither call fires the submit or reset event, unlike userSubmit and userReset.
            submit();
            return env.wrapVoid();
        }
        if(name.equals("reset"))
        {
            reset();
            return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }

    /**
     * A fixed list of elements (form controls, map areas, select options), also for scripts.
     */
    static final class ElementList extends DynamicList implements HTMLCollection
    {
        private final Vector items;

        ElementList(Vector items)
        {
            // The given Vector is kept, not copied, so changes made to it later show in the list.
            this.items = items;
        }

        public int getLength()
        {
            return items.size();
        }

        public Node item(int index)
        {
            // An out-of-range index gives null rather than an exception.
            if(index < 0 || index >= items.size()) return null;
            return (Node)items.elementAt(index);
        }

        /**
         * The first element whose id, then the first whose name, equals the given one.
         */
        public Node namedItem(String name)
        {
            // A null name matches nothing.
            if(name == null) return null;
            int n = items.size();
            for(int i = 0; i < n; i++)
            {
                // Every entry must be a DElement, or the cast fails.
                DElement e = (DElement)items.elementAt(i);
                // The id pass covers the whole list before the name pass starts. An id match later
                // in the list therefore beats a name match earlier in it.
                if(name.equals(e.getAttribute(50))) return e;
            }
            for(int i = 0; i < n; i++)
            {
                DElement e = (DElement)items.elementAt(i);
                if(name.equals(e.getAttribute(63))) return e;
            }
            return null;
        }

        protected Object script_item(int index, DynEnv env)
        {
            return item(index);
        }

        protected Object script_namedItem(String name, DynEnv env)
        {
            return namedItem(name);
        }
    }
}
