/*
 * Models an INPUT control whose behaviour follows the lower-cased type attribute; value and
 * checked live in attributes, and their markup values are copied as defaults the first time any
 * setter, default getter or reset runs. A click's default action goes through doClickAction, which
 * toggles checkboxes, checks radios while unchecking the rest of the group from getRadioGroup, or
 * hands off to the form's userSubmit or userReset. During a submit the form calls recordData on
 * each control with the activator, so only the pressed submit or image input adds its pair.
 * Scripts read and change the same state through getDynamicValue, setDynamicValue and
 * execDynamicMethod.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.Vector;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLInputElement;

/**
 * The INPUT element (tag 47). The current value lives in attribute 114 and the checked state in
 * attribute 19, so that changes reach the painter as DOMAttrModified "value" and "checked"; the
 * defaults are captured from the markup before the first change.
 */
public class DInputElement extends FormTypeElement implements HTMLInputElement
{
    /**
     * Set on the first captureDefaults call and never cleared, so the defaults are taken from the
     * attributes only once.
     */
    private boolean defaultsCaptured;
    private String defaultValue;
    private boolean defaultChecked;

    /** The point of the last click on an image input, in image coordinates. */
    private int clickX, clickY;

    protected DInputElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    /**
     * Must run before the first write to attribute 114 or 19: every setter and reset call it
     * first, so the defaults hold the markup values rather than the first change.
     */
    private void captureDefaults()
    {
        if(!defaultsCaptured)
        {
            defaultsCaptured = true;
            defaultValue = getAttribute(114);
            // The checked state is the attribute's presence, not its text, so checked="false"
            // still counts as checked.
            defaultChecked = getAttribute(19) != null;
        }
    }

    /**
     * The type in lower case; "text" when it is absent.
     */
    public String getType()
    {
        String t = getAttribute(111);
        if(t == null) return "text";
        // Example: " CheckBox " becomes "checkbox"; an attribute of only spaces trims to "" and
        // falls back to "text".
        t = t.trim().toLowerCase();
        return t.length() == 0 ? "text" : t;
    }

    /**
     * Called after the type attribute changed: the control has to be built anew.
     */
    void updateType()
    {
        doc.mutate();
    }

    public String getValue()
    {
        return getAttribute(114);
    }

    public void setValue(String s)
    {
        // Capturing first keeps a script's first value change from being taken as the default.
        captureDefaults();
        setAttribute(114, s);
    }

    public String getDefaultValue()
    {
        captureDefaults();
        return defaultValue;
    }

    public void setDefaultValue(String s)
    {
        captureDefaults();
        // Only the stored default changes; the current value in attribute 114 stays until reset
        // copies the default back.
        defaultValue = s;
    }

    public boolean getChecked()
    {
        return getAttribute(19) != null;
    }

    /**
     * Checking a radio button unchecks the other radio buttons of its group (same name, same
     * form).
     */
    public void setChecked(boolean b)
    {
        captureDefaults();
        // Returning early means an unchanged state causes no attribute change and leaves the rest
        // of the group untouched.
        if(b == getChecked()) return;
        // Only checking clears the group; unchecking a radio leaves the others alone, so a group
        // can end up with none checked.
        if(b && "radio".equals(getType()))
        {
            Vector group = getRadioGroup();
            int n = group.size();
            for(int i = 0; i < n; i++)
            {
                DInputElement other = (DInputElement)group.elementAt(i);
                if(other != this && other.getChecked())
                {
                    // The other button's defaults are captured before its attribute is removed, so
                    // its reset still restores its markup state.
                    other.captureDefaults();
                    other.setAttribute(19, null);
                }
            }
        }
        // Null removes the attribute, which getChecked then reads as unchecked.
        setAttribute(19, b ? "checked" : null);
    }

    public boolean getDefaultChecked()
    {
        captureDefaults();
        return defaultChecked;
    }

    public void setDefaultChecked(boolean b)
    {
        captureDefaults();
        defaultChecked = b;
    }

    /**
     * The radio buttons with this element's name in the same form (or, without a form, those of
     * the document that have no form), this one included.
     */
    Vector getRadioGroup()
    {
        Vector group = new Vector();
        String name = getName();
        if(name == null)
        {
            group.addElement(this);
            return group;
        }
        DFormElement form = getDForm();
        if(form != null)
        {
            // With a form, the group comes from the form's controls, which also include controls
            // outside its subtree that were assigned to it.
            Vector controls = form.getControls();
            int n = controls.size();
            for(int i = 0; i < n; i++)
            {
                Object c = controls.elementAt(i);
                if(c instanceof DInputElement && ((DInputElement)c).isInRadioGroup(name))
                    group.addElement(c);
            }
        }
        else
        {
            // Without a form, every input of the document is scanned and only formless ones are
            // kept, so a button inside a form never joins a formless group of the same name.
            NodeList inputs = doc.getElementsByTagName("input");
            int n = inputs.getLength();
            for(int i = 0; i < n; i++)
            {
                Object c = inputs.item(i);
                if(c instanceof DInputElement && ((DInputElement)c).isInRadioGroup(name)
                   && ((DInputElement)c).getDForm() == null)
                    group.addElement(c);
            }
        }
        // The caller is always in the result, even when it is not a radio or the form's list lacks
        // it; setChecked skips it by identity.
        if(!group.contains(this)) group.addElement(this);
        return group;
    }

    private boolean isInRadioGroup(String name)
    {
        // The name comparison is exact and case-sensitive.
        return "radio".equals(getType()) && name.equals(getName());
    }

    public String getAccept()
    {
        return getAttribute(3);
    }

    public void setAccept(String s)
    {
        setAttribute(3, s);
    }

    public String getAccessKey()
    {
        return getAttribute(4);
    }

    public void setAccessKey(String s)
    {
        setAttribute(4, s);
    }

    public String getAlign()
    {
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

    public boolean getDisabled()
    {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean b)
    {
        setAttribute(38, b ? "disabled" : null);
    }

    public boolean getReadOnly()
    {
        return getAttribute(89) != null;
    }

    public void setReadOnly(boolean b)
    {
        setAttribute(89, b ? "readonly" : null);
    }

    /**
     * The maxlength attribute; 0 (no limit) when it is absent or not a number, as the controls
     * take any other value as the limit.
     */
    public int getMaxLength()
    {
        return parseInt(getAttribute(59), 0);
    }

    public void setMaxLength(int i)
    {
        setAttribute(59, Integer.toString(i));
    }

    public String getSize()
    {
        return getAttribute(100);
    }

    public void setSize(String s)
    {
        setAttribute(100, s);
    }

    public String getSrc()
    {
        return getAttribute(102);
    }

    public void setSrc(String s)
    {
        setAttribute(102, s);
    }

    public int getTabIndex()
    {
        return parseInt(getAttribute(107), 0);
    }

    public void setTabIndex(int i)
    {
        setAttribute(107, Integer.toString(i));
    }

    public String getUseMap()
    {
        return getAttribute(112);
    }

    public void setUseMap(String s)
    {
        setAttribute(112, s);
    }

    static int parseInt(String s, int def)
    {
        if(s == null) return def;
        s = s.trim();
        int end = 0;
        // Takes an optional sign and the digits after it and ignores the rest: "12px" gives 12 and
        // "+3" gives 3, while "", "-", "abc" and out-of-range text such as "99999999999" make
        // parseInt throw and give def.
        if(end < s.length() && (s.charAt(end) == '-' || s.charAt(end) == '+')) end++;
        while(end < s.length() && Character.isDigit(s.charAt(end))) end++;
        try
        {
            return Integer.parseInt(s.substring(0, end));
        }
        catch(NumberFormatException e)
        {
            return def;
        }
    }

    public void blur()
    {
        doc.getDomView().processBlurCall(this);
    }

    public void focus()
    {
        doc.getDomView().processFocusCall(this);
    }

    public void select()
    {
        doc.getDomView().processSelectCall(this);
    }

    public void click()
    {
        doc.getDomView().processClickCall(this);
    }

    /**
     * Fires the change event (18) at this element.
     */
    public void dispatchChange()
    {
        doc.processEvent(18, this);
    }

    /**
     * Fires the select event (17) at this element.
     */
    public void dispatchSelection(int start, int end)
    {
        // Only the event type and target reach the handlers; start and end go no further.
        doc.processEvent(17, this);
    }

    /**
     * The default action of a click on this input: a checkbox toggles, a radio button gets
     * checked (both then fire change), submit and image inputs submit their form, and a reset
     * input resets it.
     */
    void doClickAction(DOMEvent event)
    {
        // A disabled input has no default click action at all, not even a checkbox toggle.
        if(getDisabled()) return;
        String t = getType();
        if(t.equals("checkbox"))
        {
            setChecked(!getChecked());
            dispatchChange();
        }
        else if(t.equals("radio"))
        {
            // Clicking an already checked radio does nothing and fires no change event.
            if(!getChecked())
            {
                setChecked(true);
                dispatchChange();
            }
        }
        else if(t.equals("submit") || t.equals("image"))
        {
            // The point is stored before submitting because the form calls recordData during
            // userSubmit, and recordData reads clickX and clickY when this input is the activator.
            if(t.equals("image") && event instanceof DOMUIEvent)
            {
                clickX = ((DOMUIEvent)event).getPosX();
                clickY = ((DOMUIEvent)event).getPosY();
            }
            DFormElement form = getDForm();
            // An input outside any form submits or resets nothing.
            if(form != null) form.userSubmit(this);
        }
        else if(t.equals("reset"))
        {
            DFormElement form = getDForm();
            if(form != null) form.userReset();
        }
    }

    //-- Form submiting

    void recordData(FormSubmitData data, Object activator)
    {
        // Disabled inputs add nothing to the submission, whatever their type.
        if(getDisabled()) return;
        String t = getType();
        String name = getNameForServer();
        String value = getValue();
        if(t.equals("checkbox") || t.equals("radio"))
        {
            // An unchecked box adds no pair at all; a checked one without a value sends "on".
            if(getChecked()) data.appendData(name, value != null ? value : "on");
        }
        else if(t.equals("file"))
        {
            data.appendFileData(name, fixValue(value));
        }
        else if(t.equals("submit"))
        {
            // Only the button that started the submit is sent, with "Submit" when it has no value;
            // a script's form.submit() passes a null activator, so no submit button is recorded
            // then.
            if(activator == this) data.appendData(name, value != null ? value : "Submit");
        }
        else if(t.equals("image"))
        {
            if(activator == this)
            {
                // Example: name "pos" and a click at (10, 4) send pos.x=10 and pos.y=4; without a
                // name the pairs are plain x and y.
                String prefix = name != null && name.length() > 0 ? name + "." : "";
                data.appendData(prefix + "x", Integer.toString(clickX));
                data.appendData(prefix + "y", Integer.toString(clickY));
            }
        }
        else if(t.equals("reset") || t.equals("button"))
        {
            // never submitted
        }
        else
        {
            data.appendData(name, fixValue(value));
        }
    }

    /**
     * Restores the default value and checked state.
     */
    void reset()
    {
        captureDefaults();
        // The value is written straight to the attribute after the defaults are captured, so a
        // reset before any change writes back the markup value.
        setAttribute(114, defaultValue);
        setChecked(defaultChecked); // a radio button unchecks the others of its group
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        if(name.equals("value"))
        {
            String value = getValue();
            // a checkbox or radio button without a value submits "on"
            if(value == null && ("checkbox".equals(getType()) || "radio".equals(getType()))) return "on";
            return fixValue(value);
        }
        if(name.equals("defaultValue")) return fixValue(getDefaultValue());
        if(name.equals("checked")) return env.wrapBoolean(getChecked());
        if(name.equals("defaultChecked")) return env.wrapBoolean(getDefaultChecked());
        if(name.equals("type")) return getType();
        if(name.equals("disabled")) return env.wrapBoolean(getDisabled());
        if(name.equals("readOnly")) return env.wrapBoolean(getReadOnly());
        if(name.equals("maxLength")) return env.wrapInt(getMaxLength());
        if(name.equals("size")) return getSize();
        if(name.equals("src")) return getSrc();
        if(name.equals("alt")) return getAlt();
        if(name.equals("accessKey")) return getAccessKey();
        if(name.equals("tabIndex")) return env.wrapInt(getTabIndex());
        if(name.equals("form")) return getDForm();
        // These names give a method wrapper, which scripts then call through execDynamicMethod.
        if(name.equals("blur") || name.equals("focus") || name.equals("select")
           || name.equals("click"))
            return env.wrapMethod(this, name);
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if(name.equals("value")) { setValue(env.toStr(value)); return 1; }
        if(name.equals("defaultValue")) { setDefaultValue(env.toStr(value)); return 1; }
        if(name.equals("checked")) { setChecked(env.toBoolean(value)); return 1; }
        if(name.equals("defaultChecked")) { setDefaultChecked(env.toBoolean(value)); return 1; }
        if(name.equals("type"))
        {
            // Written straight to the attribute; getType reads it afresh on each call, so click
            // handling and submission follow the new type at once.
            setAttribute(111, env.toStr(value));
            return 1;
        }
        if(name.equals("disabled")) { setDisabled(env.toBoolean(value)); return 1; }
        if(name.equals("readOnly")) { setReadOnly(env.toBoolean(value)); return 1; }
        if(name.equals("maxLength")) { setMaxLength(env.toInt(value)); return 1; }
        if(name.equals("size")) { setSize(env.toStr(value)); return 1; }
        if(name.equals("src")) { setSrc(env.toStr(value)); return 1; }
        if(name.equals("alt")) { setAlt(env.toStr(value)); return 1; }
        if(name.equals("accessKey")) { setAccessKey(env.toStr(value)); return 1; }
        if(name.equals("tabIndex")) { setTabIndex(env.toInt(value)); return 1; }
        // form is read-only to scripts: it is answered with 2 and nothing changes.
        if(name.equals("form")) return 2;
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        if(name.equals("blur")) blur();
        else if(name.equals("focus")) focus();
        else if(name.equals("select")) select();
        else if(name.equals("click")) click();
        else return super.execDynamicMethod(name, args, env);
        // Each of the four methods returns void to the script; any other name returns whatever the
        // superclass gives.
        return env.wrapVoid();
    }
}
