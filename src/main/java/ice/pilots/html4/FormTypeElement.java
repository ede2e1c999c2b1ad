/*
 * Base class for form controls. It reports itself as a form control and leaves recordData to each
 * subclass. getDForm finds the owning form by trying three sources in order: a form set through
 * setHackForm, an ancestor form, and the last form element under the nearest ancestor that
 * contains one. A form found the third way is told about this element.
 */
package ice.pilots.html4;

import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLFormElement;

/**
 * this class is parent of all of the form elements
 */
abstract class FormTypeElement extends DElement
{

    protected FormTypeElement(DDocument dd, int elem)
    {
        super(dd, elem);
    }

    boolean isFormControl()
    {
        return true;
    }

    /**
     * When set, this form is returned without any search.
     */
    protected DFormElement hackForm = null;

    void setHackForm(DFormElement f)
    {
        hackForm = f;
    }

    public final HTMLFormElement getForm()
    {
        return (HTMLFormElement)getDForm();
    }

    public DFormElement getDForm()
    {
        DFormElement ret = hackForm;
        // first search by parents
        if(ret == null) ret = DFormElement.parentForm(this);

        // The form found here is not stored in hackForm, so each call that finds no ancestor form
        // repeats the search and the addHackElement call.
        if(ret == null)
        {
            // second: search by lasts and mark it as hack
            DNode p = parent;
            while(p != null)
            {
                // check the current owner for this element
                if(p instanceof DElement)
                {
                    NodeList nl;
                    nl = ((DElement)p).getElementsByTagName("form");
                    if(nl.getLength() > 0)
                    {
                        // Takes the last form in document order under the nearest ancestor that
                        // contains any form.
                        ret = (DFormElement)nl.item(nl.getLength() - 1);
                        ret.addHackElement(this);
                        break;
                    }
                }
                p = p.parent;
            }
        }
        return ret;
    }

    abstract void recordData(FormSubmitData data, Object activator);

    protected String fixValue(String value)
    {
        // Turns a missing value into an empty string.
        if(value == null) return "";
        return value;
    }

    final String getNameForServer()
    {
        // Falls back to the id when there is no name. The result is null when both are missing.
        String rez = getName();
        if(rez == null) rez = getId();
        return rez;
    }
}
