package ice.pilots.html4;

import ice.storm.DynEnv;

import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLOptionElement;

/**
 * The OPTION element (tag 63). Its selected state starts as the selected attribute (the default)
 * and is then kept here; its text is the text of its children.
 */
public class DOptionElement extends DElement implements HTMLOptionElement
{
    /** -1: follow the selected attribute; 0: not selected; 1: selected. */
    private int selectedState = -1;

    protected DOptionElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    /**
     * The SELECT that holds this option (through an OPTGROUP too), or null.
     */
    DSelectElement getDSelect()
    {
        // Any ancestor on the way that is not tag 62 ends the search with null.
        for(DNode p = parent; p != null; p = p.parent)
        {
            if(p instanceof DSelectElement) return (DSelectElement)p;
            // an option is only in the select it is directly in, or in its optgroup
            if(p.tagId != 62) return null;
        }
        return null;
    }

    public HTMLFormElement getForm()
    {
        DSelectElement sel = getDSelect();
        return sel != null ? sel.getForm() : null;
    }

    //-- text

    /**
     * The option text with white space collapsed and trimmed; null when the option has no text.
     */
    public String getText()
    {
        // With no children the result is null, not an empty string.
        if(first == null) return null;
        String text = getInnerText();
        if(text == null) return null;
        StringBuffer sb = new StringBuffer(text.length());
        boolean space = false;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(Character.isWhitespace(c))
            {
                // A space is only pending after some text, and is written only before a following
                // character. Leading and trailing white space therefore vanish. Example: "  a \n b
                // " gives "a b".
                space = sb.length() > 0;
            }
            else
            {
                if(space) sb.append(' ');
                space = false;
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public String getTextOrEmptyString()
    {
        String text = getText();
        return text != null ? text : "";
    }

    /**
     * Replaces the children with one text node.
     */
    public void setText(String text)
    {
        while(getFirstChild() != null) removeChild(getFirstChild());
        // An empty or null text leaves no child, so getText then returns null.
        if(text != null && text.length() > 0) appendChild(doc.createTextNode(text));
        DSelectElement sel = getDSelect();
        // The label falls back to the text, so the select is told even when no label attribute
        // exists.
        if(sel != null) sel.notifyOptionAttrChange(this, (DAttr)getAttributeNode("label"));
    }

    /**
     * The label attribute, or the text when there is none.
     */
    public String getLabel()
    {
        String label = getAttribute(52);
        return label != null ? label : getTextOrEmptyString();
    }

    public void setLabel(String label)
    {
        setAttribute(52, label);
        DSelectElement sel = getDSelect();
        if(sel != null) sel.notifyOptionAttrChange(this, (DAttr)getAttributeNode("label"));
    }

    /**
     * The value attribute, or the text when there is none.
     */
    public String getValue()
    {
        String value = getAttribute(114);
        return value != null ? value : getTextOrEmptyString();
    }

    public void setValue(String value)
    {
        setAttribute(114, value);
    }

    //-- selection

    public boolean getSelected()
    {
        // While the state is -1, attribute 98 (the default) decides.
        if(selectedState < 0) return getAttribute(98) != null;
        return selectedState == 1;
    }

    /**
     * Sets the state without telling anybody; in a single select, selecting also deselects the
     * other options.
     */
    void setSelectedState(boolean b)
    {
        // Deselecting never touches the other options.
        if(b)
        {
            DSelectElement sel = getDSelect();
            if(sel != null && !sel.getMultiple())
            {
                for(DOptionElement o = sel.firstDOption(); o != null; o = sel.nextDOption(o))
                {
                    // Writes the field directly, so no notification goes out per option.
                    if(o != this) o.selectedState = 0;
                }
            }
        }
        selectedState = b ? 1 : 0;
    }

    public void setSelected(boolean b)
    {
        // Sets the state first, so the select sees the new selection when notified once.
        setSelectedState(b);
        DSelectElement sel = getDSelect();
        if(sel != null) sel.notifySelectionChange();
    }

    void resetSelected()
    {
        // Back to following the attribute, as when new.
        selectedState = -1;
    }

    public boolean getDefaultSelected()
    {
        return getAttribute(98) != null;
    }

    public void setDefaultSelected(boolean b)
    {
        setAttribute(98, b ? "selected" : null);
    }

    public int getIndex()
    {
        DSelectElement sel = getDSelect();
        int i = sel != null ? sel.getOptionIndex(this) : -1;
        // An option outside a select, or one not found there, reports 0, the same as the first
        // option.
        return i >= 0 ? i : 0;
    }

    public boolean getDisabled()
    {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean b)
    {
        setAttribute(38, b ? "disabled" : null);
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        if(name.equals("text")) return getTextOrEmptyString();
        if(name.equals("value")) return getValue();
        if(name.equals("label")) return getLabel();
        if(name.equals("selected")) return env.wrapBoolean(getSelected());
        if(name.equals("defaultSelected")) return env.wrapBoolean(getDefaultSelected());
        if(name.equals("index")) return env.wrapInt(getIndex());
        if(name.equals("disabled")) return env.wrapBoolean(getDisabled());
        if(name.equals("form")) return getForm();
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if(name.equals("text")) { setText(env.toStr(value)); return 1; }
        if(name.equals("value")) { setValue(env.toStr(value)); return 1; }
        if(name.equals("label")) { setLabel(env.toStr(value)); return 1; }
        if(name.equals("selected")) { setSelected(env.toBoolean(value)); return 1; }
        if(name.equals("defaultSelected")) { setDefaultSelected(env.toBoolean(value)); return 1; }
        if(name.equals("disabled")) { setDisabled(env.toBoolean(value)); return 1; }
        // Assignments to index and form change nothing and return 2, not 1 as for the names
        // handled above.
        if(name.equals("index") || name.equals("form")) return 2;
        return super.setDynamicValue(name, value, env);
    }
}
