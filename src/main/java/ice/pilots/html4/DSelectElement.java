package ice.pilots.html4;

import ice.storm.DynEnv;

import java.util.Vector;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLSelectElement;

/**
 * The SELECT element (tag 71). Its options are the OPTION elements of its subtree in document
 * order (OPTGROUP included); each option keeps its own selected state. A single select allows
 * one selected option. Changes made by scripts are passed on to the painter.
 */
public class DSelectElement extends FormTypeElement implements HTMLSelectElement
{
    /**
     * The painter of a SELECT: an ObjectPainter that is told about option changes.
     */
    public interface SelectPainter extends ObjectPainter
    {
        /** Options were added or removed. */
        void onOptionStructChange();

        /** The selection changed. */
        void onOptionSelectionChange();

        /** An option's label or text changed. */
        void onOptionAttrChange(DOptionElement option, DAttr attr);
    }

    /**
     * The tag id is handed up unchanged; nothing here checks it.
     */
    protected DSelectElement(DDocument owner, int tagId)
    {
        super(owner, tagId);
    }

    //-- options

    /**
     * The node after n in document order, within this element's subtree, or null.
     */
    private DNode nextInSubtree(DNode n)
    {
        // Document order: a node's first child comes first, otherwise its next sibling, otherwise
        // the next sibling of the nearest ancestor that has one.
        if(n.first != null) return n.first;
        // The climb stops at this element, so the select's own next sibling or parent is never
        // returned.
        while(n != this && n != null)
        {
            if(n.next != null) return n.next;
            n = n.parent;
        }
        return null;
    }

    /**
     * The first option after n in document order, within this element's subtree, or null.
     */
    private DOptionElement optionAfter(DNode n)
    {
        // Each call restarts from n, so a loop over all options is one pass over the subtree. Each
        // counting method below makes its own pass.
        for(n = nextInSubtree(n); n != null; n = nextInSubtree(n))
        {
            // The walk goes into every child, so options inside an OPTGROUP or any other
            // descendant count too.
            if(n instanceof DOptionElement) return (DOptionElement)n;
        }
        return null;
    }

    public DOptionElement firstDOption()
    {
        return optionAfter(this);
    }

    public DOptionElement nextDOption(DOptionElement option)
    {
        // A null option gives null, which ends the option loops.
        return option != null ? optionAfter(option) : null;
    }

    Vector getDOptions()
    {
        Vector v = new Vector();
        // The vector is built on each call, so later changes to the tree do not show in it.
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) v.addElement(o);
        return v;
    }

    /**
     * The option at the index, or null when the index is out of range.
     */
    public DOptionElement getDOption(int index)
    {
        // A negative index gives null without a walk. This is how the -1 of getSelectedIndex turns
        // into no option.
        if(index < 0) return null;
        int i = 0;
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
        {
            // The index counts options only. Index 2 is the third OPTION in document order,
            // however deep it is nested.
            if(i++ == index) return o;
        }
        return null;
    }

    Node item(int index)
    {
        return getDOption(index);
    }

    /**
     * The index of the option in this select, or -1.
     */
    public int getOptionIndex(DOptionElement option)
    {
        int i = 0;
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
        {
            if(o == option) return i;
            i++;
        }
        return -1;
    }

    public int getLength()
    {
        int i = 0;
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) i++;
        return i;
    }

    /**
     * Truncates the options to the given length, or adds empty options up to it.
     */
    void setLength(int length)
    {
        // A negative length changes nothing and notifies no one.
        if(length < 0) return;
        Vector options = getDOptions();
        // Works on the list taken before any removal. Each option is removed from its own parent,
        // which may be an OPTGROUP. With 5 options and length 2, indexes 4, 3 and 2 go.
        for(int i = options.size() - 1; i >= length; i--)
        {
            DOptionElement o = (DOptionElement)options.elementAt(i);
            o.getParentNode().removeChild(o);
        }
        // Starts at the old count, so nothing is added when truncating. With 2 options and length
        // 5, three elements are appended directly under this element.
        for(int i = options.size(); i < length; i++)
        {
            appendChild(doc.createElement(63));
        }
        // The painter is told even when the length did not change.
        notifyStructChange();
    }

    public HTMLCollection getOptions()
    {
        return new DFormElement.ElementList(getDOptions());
    }

    //-- selection

    /**
     * Whether a single select shows one row, so that its first option counts as selected when
     * no option is.
     */
    private boolean isDropDown()
    {
        // A missing size attribute reads as 0 and counts as one row.
        return !getMultiple() && getSize() <= 1;
    }

    /**
     * The index of the first selected option; -1 when there is none. A drop-down select with no
     * selected option reports its first option.
     */
    public int getSelectedIndex()
    {
        int i = 0;
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
        {
            if(o.getSelected()) return i;
            i++;
        }
        // Here i is the option count: a drop-down with options reports 0, an empty select -1.
        return (i > 0 && isDropDown()) ? 0 : -1;
    }

    /**
     * Selects only the option at the index; -1 deselects all.
     */
    public void setSelectedIndex(int index)
    {
        selectIndex(index);
        notifySelectionChange();
    }

    private void selectIndex(int index)
    {
        int i = 0;
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
        {
            // Every option is rewritten, so an index out of range (-1, or the length) leaves none
            // selected.
            o.setSelectedState(i == index);
            i++;
        }
    }

    public DOptionElement getSelectedDOption()
    {
        // Because of the drop-down rule, this can return the first option even though no option is
        // selected.
        return getDOption(getSelectedIndex());
    }

    /**
     * A choice made by the user in the control: a single select selects the option, a multiple
     * select toggles it. Fires change (18) when the selection changed.
     */
    public void setSelectedIndexByUser(int index)
    {
        DOptionElement option = getDOption(index);
        // An index out of range changes nothing and fires no event.
        if(option == null) return;
        if(getMultiple())
        {
            // In a multiple select, change fires on every toggle.
            option.setSelectedState(!option.getSelected());
        }
        else
        {
            // Choosing the option already reported as selected fires nothing. In a drop-down with
            // nothing selected, that includes the first option.
            if(index == getSelectedIndex()) return;
            selectIndex(index);
        }
        // Fired after the state is updated, so listeners read the new selection.
        dispatchChange();
    }

    /**
     * Fires the change event (18) at this element.
     */
    public void dispatchChange()
    {
        doc.processEvent(18, this);
    }

    /**
     * The painter of this element, or null.
     */
    SelectPainter getSelectPainter()
    {
        ObjectPainter p = doc.pilot.objectPool.getNodePainter(this);
        // A painter of another kind is treated as no painter.
        return p instanceof SelectPainter ? (SelectPainter)p : null;
    }

    void notifySelectionChange()
    {
        SelectPainter p = getSelectPainter();
        if(p != null) p.onOptionSelectionChange();
    }

    void notifyStructChange()
    {
        SelectPainter p = getSelectPainter();
        if(p != null) p.onOptionStructChange();
    }

    void notifyOptionAttrChange(DOptionElement option, DAttr attr)
    {
        SelectPainter p = getSelectPainter();
        if(p != null) p.onOptionAttrChange(option, attr);
    }

    //-- HTMLSelectElement

    public String getType()
    {
        return getMultiple() ? "select-multiple" : "select-one";
    }

    /**
     * The value of the selected option, "" when none is selected.
     */
    public String getValue()
    {
        DOptionElement o = getSelectedDOption();
        // In a drop-down with nothing selected, this is the first option's value.
        return o != null ? o.getValue() : "";
    }

    /**
     * Selects the first option with the value.
     */
    public void setValue(String value)
    {
        int i = 0;
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
        {
            // Exact, case-sensitive match. When no option matches, the selection stays and the
            // painter is not told.
            if(o.getValue().equals(value))
            {
                // Deselects all other options and notifies the painter.
                setSelectedIndex(i);
                return;
            }
            i++;
        }
    }

    public boolean getDisabled()
    {
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean b)
    {
        setAttribute(38, b ? "disabled" : null);
    }

    public boolean getMultiple()
    {
        return getAttribute(62) != null;
    }

    public void setMultiple(boolean b)
    {
        setAttribute(62, b ? "multiple" : null);
    }

    public int getSize()
    {
        return DInputElement.parseInt(getAttribute(100), 0);
    }

    public void setSize(int i)
    {
        setAttribute(100, Integer.toString(i));
    }

    public int getTabIndex()
    {
        return DInputElement.parseInt(getAttribute(107), 0);
    }

    public void setTabIndex(int i)
    {
        setAttribute(107, Integer.toString(i));
    }

    /**
     * Adds the option before another option, or at the end when before is null.
     */
    public void add(HTMLElement element, HTMLElement before) throws DOMException
    {
        // A given before is inserted into its own parent, which may be an OPTGROUP rather than
        // this element. The element is not checked to be an option.
        if(before == null) appendChild(element);
        else before.getParentNode().insertBefore(element, before);
        notifyStructChange();
    }

    public void remove(int index)
    {
        DOptionElement o = getDOption(index);
        // An index out of range is ignored, and the painter is not told.
        if(o == null) return;
        o.getParentNode().removeChild(o);
        notifyStructChange();
    }

    public void blur()
    {
        doc.getDomView().processBlurCall(this);
    }

    public void focus()
    {
        doc.getDomView().processFocusCall(this);
    }

    //-- Form submiting

    void recordData(FormSubmitData data, Object activator)
    {
        // A disabled select sends nothing. Disabled options are skipped in both branches.
        if(getDisabled()) return;
        String name = getNameForServer();
        if(getMultiple())
        {
            for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o))
            {
                // Each selected option adds its own pair under the same name, in document order.
                if(o.getSelected() && !o.getDisabled()) data.appendData(name, o.getValue());
            }
        }
        else
        {
            // Goes through getSelectedIndex, so a drop-down with nothing selected submits its
            // first option.
            DOptionElement o = getSelectedDOption();
            if(o != null && !o.getDisabled()) data.appendData(name, o.getValue());
        }
    }

    /**
     * Every option goes back to its default selection (the selected attribute).
     */
    void reset()
    {
        for(DOptionElement o = firstDOption(); o != null; o = nextDOption(o)) o.resetSelected();
        notifySelectionChange();
    }

    //-- ice.storm

    public Object getDynamicValue(String name, DynEnv env)
    {
        // These names are checked before super, so they override inherited properties of the same
        // name.
        if(name.equals("options")) return getOptions();
        if(name.equals("length")) return env.wrapInt(getLength());
        if(name.equals("selectedIndex")) return env.wrapInt(getSelectedIndex());
        if(name.equals("value")) return getValue();
        if(name.equals("type")) return getType();
        if(name.equals("multiple")) return env.wrapBoolean(getMultiple());
        if(name.equals("disabled")) return env.wrapBoolean(getDisabled());
        if(name.equals("size")) return env.wrapInt(getSize());
        if(name.equals("tabIndex")) return env.wrapInt(getTabIndex());
        if(name.equals("form")) return getDForm();
        if(name.equals("add") || name.equals("remove") || name.equals("focus")
           || name.equals("blur") || name.equals("item"))
            return env.wrapMethod(this, name);
        // A digit name indexes the options: "2" is the third option. The round trip rejects "02",
        // since Integer.toString(2) is "2", and such a name falls through to super. An index past
        // the end gives null.
        if(name.length() > 0 && Character.isDigit(name.charAt(0)))
        {
            int i = DInputElement.parseInt(name, -1);
            if(i >= 0 && Integer.toString(i).equals(name)) return getDOption(i);
        }
        return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object value, DynEnv env)
    {
        if(name.equals("length")) { setLength(env.toInt(value)); return 1; }
        if(name.equals("selectedIndex")) { setSelectedIndex(env.toInt(value)); return 1; }
        if(name.equals("value")) { setValue(env.toStr(value)); return 1; }
        if(name.equals("multiple")) { setMultiple(env.toBoolean(value)); return 1; }
        if(name.equals("disabled")) { setDisabled(env.toBoolean(value)); return 1; }
        if(name.equals("size")) { setSize(env.toInt(value)); return 1; }
        if(name.equals("tabIndex")) { setTabIndex(env.toInt(value)); return 1; }
        // These three are read only here and answer 2 instead of reaching super.
        if(name.equals("options") || name.equals("type") || name.equals("form")) return 2;
        return super.setDynamicValue(name, value, env);
    }

    public Object execDynamicMethod(String name, Object[] args, DynEnv env)
    {
        if(name.equals("add"))
        {
            Object option = env.toNative(args, 0);
            Object before = env.toNative(args, 1);
            // A first argument that is not an element adds nothing and still returns void. An
            // index out of range gives null from getDOption, so the option is appended.
            if(option instanceof HTMLElement)
            {
                // the second argument may also be an index (as in other browsers)
                if(before instanceof HTMLElement) add((HTMLElement)option, (HTMLElement)before);
                else if(before instanceof Number)
                    add((HTMLElement)option, getDOption(((Number)before).intValue()));
                else add((HTMLElement)option, null);
            }
            return env.wrapVoid();
        }
        if(name.equals("remove"))
        {
            remove(env.toInt(args, 0));
            return env.wrapVoid();
        }
        // An index out of range gives null.
        if(name.equals("item")) return getDOption(env.toInt(args, 0));
        if(name.equals("focus"))
        {
            focus();
            return env.wrapVoid();
        }
        if(name.equals("blur"))
        {
            blur();
            return env.wrapVoid();
        }
        return super.execDynamicMethod(name, args, env);
    }
}
