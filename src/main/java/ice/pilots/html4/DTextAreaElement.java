/*
 * Backs a form text area whose current value is kept in an element attribute, while the default
 * value lives in a field. That field is filled lazily from the element's first text child the
 * first time either value is read or written. Script reaches the same getters and setters through
 * getDynamicValue, setDynamicValue and execDynamicMethod, after toDynamicId maps a name to a
 * positive field id or a negative method id. Submission and reset build on those getters, and
 * focus, blur and select are handed to the document's view.
 */
package ice.pilots.html4;

import org.w3c.dom.Node;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLTextAreaElement;

public class DTextAreaElement extends FormTypeElement implements HTMLTextAreaElement {

    /**
     * Null until first recorded, and while it is null any read or write of the value first copies
     * the child text in. Setting it back to null makes that copy happen again on the next access,
     * overwriting the current value.
     */
    private String defaultValue;

    public static final int DEFAULT_ROWS_COUNT = 3;
    public static final int DEFAULT_COLS_COUNT = 20;

    protected DTextAreaElement(DDocument owner, int tagId) {
        super(owner, tagId);
    }

    // -- javascript methods -- start
    public String getDefaultValue() {
        if (defaultValue == null) recordDefaultValue();
        return defaultValue;
    }

    public void setDefaultValue(String s) {
        defaultValue = s;
    }

    public String getAccessKey() {
        return getAttribute(4);
    }

    public void setAccessKey(String s) {
        setAttribute(4, s);
    }

    public boolean getDisabled() {
        // Only presence counts: any non-null attribute value, even an empty one, means disabled,
        // which is why setDisabled(false) writes null.
        return getAttribute(38) != null;
    }

    public void setDisabled(boolean b) {
        setAttribute(38, b ? "disabled" : null);
    }

    public boolean getReadOnly() {
        return getAttribute(89) != null;
    }

    public void setReadOnly(boolean b) {
        setAttribute(89, b ? "readonly" : null);
    }

    public int getTabIndex() {
        // Tab order is not tracked: the getter always answers -1 and setTabIndex discards its
        // argument, so script writes to tabIndex report stored yet change nothing.
        return -1;
    }

    public void setTabIndex(int i) {
    }

    public String getType() {
        return "textarea";
    }

    public String getValue() {
        if (defaultValue == null) recordDefaultValue();
        // Recording first matters, because the first read also writes the child text into the
        // attribute, so an untouched text area reports its markup content rather than null.
        return getAttribute(114);
    }

    private String script_getValue() {
        String value = getValue();
        // Script always sees a string, so a value cleared with setValue(null) reads as empty.
        if (value == null) value = "";
        return value;
    }

    public void setValue(String s) {
        // The child text is taken as the default first, so that it cannot overwrite this value.
        if (defaultValue == null) recordDefaultValue();
        setAttribute(114, s);
    }
   // -- javascript methods -- end

    public void dispatchSelection(int start, int end) {
        // selection event
        DOMEvent event = doc.createDOMEvent(17);
        // The start and end arguments are not passed on; the event carries only this element as
        // its target.
        event.target = this;
        doc.processEvent(event);
    }

    public int getCols() {
        int colsCount = DEFAULT_COLS_COUNT;
        String attrColsCount = getAttribute(28);
        // The default is passed as parseInt's second argument. With no attribute the default
        // stands, so an element without it reports 20, and one with cols set to 40 reports 40.
        if (attrColsCount != null) colsCount = CSSUtil.parseInt(attrColsCount, colsCount);
        return colsCount;
    }

    public void setCols(int colsCount) {
        setAttribute(28, Integer.toString(colsCount));
    }

    public int getRows() {
        int rowsCount = DEFAULT_ROWS_COUNT;
        String attrRowsCount = getAttribute(92);
        if (attrRowsCount != null) rowsCount = CSSUtil.parseInt(attrRowsCount, rowsCount);
        return rowsCount;
    }

    public void setRows(int rowsCount) {
        setAttribute(92, Integer.toString(rowsCount));
    }

    public void blur() {
        doc.getDomView().processBlurCall(this);
    }

    public void focus() {
        doc.getDomView().processFocusCall(this);
    }

    public void select() {
        doc.getDomView().processSelectCall(this);
    }

    //-- Form submiting --------------------------------------------------------------------------

    void recordData(FormSubmitData data, Object activator) {
        // Disabled text areas add nothing to the submitted data; others send their server name
        // with the value as returned by fixValue.
        if (!getDisabled()) {
            data.appendData(getNameForServer(), fixValue(getValue()));
        }
    }

    void reset() {
        // getDefaultValue runs before setValue, so a never-read element first captures its child
        // text and is then reset to that same text.
        setValue(getDefaultValue());
    }

    private void recordDefaultValue() {
        Node n = getFirstChild();
        // Only a text node in first position counts; an element child or no child at all gives an
        // empty default and an empty value.
        if ((n != null) && (n instanceof Text)) {
            String value = ((Text)n).getData();
            // The default is stored before setValue runs; setValue checks defaultValue and would
            // otherwise call back into this method without end.
            setDefaultValue(value);
            setValue(value);
        } else {
            setDefaultValue("");
            setValue("");
        }
    }

    public void dispatchChange() {
        // change event
        DOMEvent event = doc.createDOMEvent(18);
        event.target = this;
        doc.processEvent(event);
    }

    //-- ice.storm 

    // setDynamicValue results: 1 = value stored, 2 = not stored

    public Object getDynamicValue(String name, ice.storm.DynEnv env) {
        // Positive ids are properties served here, and negative ids are methods handed back
        // wrapped for later execDynamicMethod calls. An id of 0 passes the name on to the
        // superclass.
        int dynId = toDynamicId(name);
        if (dynId<0) return env.wrapMethod(this, name);
        else if (dynId>0) return this.getDynamicValue(dynId, env);
        else return super.getDynamicValue(name, env);
    }

    public int setDynamicValue(String name, Object val, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        // A method name cannot be assigned, so 2 tells the caller nothing was stored.
        if (dynId<0) return 2;
        else if (dynId>0) return this.setDynamicValue(dynId, val, env);
        else return super.setDynamicValue(name, val, env);
    }

    public Object execDynamicMethod(String name, Object[] args, ice.storm.DynEnv env) {
        int dynId = toDynamicId(name);
        // Property ids are not executable here, so they fall through to the superclass like
        // unknown names.
        if (dynId<0) return this.execDynamicMethod(dynId, args, env);
        else return super.execDynamicMethod(name, args, env);
    }

    private Object getDynamicValue(int id, ice.storm.DynEnv env) {
        switch (id) {
            case Field_accessKey: return this.getAccessKey();
            case Field_cols: return env.wrapInt(this.getCols());
            case Field_defaultValue: return this.getDefaultValue();
            case Field_disabled: return env.wrapBoolean(this.getDisabled());
            case Field_form: return this.getDForm();
            case Field_readOnly: return env.wrapBoolean(this.getReadOnly());
            case Field_rows: return env.wrapInt(this.getRows());
            case Field_tabIndex: return env.wrapInt(this.getTabIndex());
            case Field_type: return this.getType();
            case Field_value: return this.script_getValue();
            default: return null;
        }
    }

    private int setDynamicValue(int id, Object val, ice.storm.DynEnv env) {
        switch (id) {
            case Field_accessKey: this.setAccessKey(env.toStr(val)); return 1;
            case Field_cols: this.setCols(env.toInt(val)); return 1;
            case Field_defaultValue: this.setDefaultValue(env.toStr(val)); return 1;
            case Field_disabled: this.setDisabled(env.toBoolean(val)); return 1;
            // form is read-only from script.
            case Field_form: return 2;
            case Field_readOnly: this.setReadOnly(env.toBoolean(val)); return 1;
            case Field_rows: this.setRows(env.toInt(val)); return 1;
            case Field_tabIndex: this.setTabIndex(env.toInt(val)); return 1;
            case Field_value: this.setValue(env.toStr(val)); return 1;
            // type has no case here, so it lands in the default and is refused like any unknown
            // id.
            default: return 2;
        }
    }

    private Object execDynamicMethod(int id, Object[] args, ice.storm.DynEnv env) {
        switch (id) {
            case Method_blur: this.blur(); break;
            case Method_focus: this.focus(); break;
            case Method_select: this.select(); break;
            default:
        }
        // No handled method returns a value, so the result is always the wrapped void, also for
        // unmatched ids.
        return env.wrapVoid();
    }

    private static final int Field_accessKey = 1;
    private static final int Field_cols = 2;
    private static final int Field_defaultValue = 3;
    private static final int Field_disabled = 4;
    private static final int Field_form = 5;
    private static final int Field_readOnly = 7;
    private static final int Field_rows = 8;
    private static final int Field_tabIndex = 9;
    private static final int Field_type = 10;
    private static final int Field_value = 11;

    private static final int Method_blur = -1;
    private static final int Method_focus = -2;
    private static final int Method_select = -3;

    private static int toDynamicId(String symbol) {
        int id = 0;
        String symbolString = null;

        // Names are bucketed by length and then by first letter to pick one candidate, which the
        // final test compares in full. For example, rows has length 4 and starts with r, so it
        // picks Field_rows. rowz picks the same candidate but fails equals and yields 0. A null
        // name throws at length().
        switch (symbol.length()) {
            case 4 :
                switch (symbol.charAt(0)) {
                    case 't' : symbolString = "type"; id = Field_type; break;
                    case 'r' : symbolString = "rows"; id = Field_rows; break;
                    case 'f' : symbolString = "form"; id = Field_form; break;
                    case 'c' : symbolString = "cols"; id = Field_cols; break;
                    case 'b' : symbolString = "blur"; id = Method_blur; break;
                }
                break;
            case 5 :
                switch (symbol.charAt(0)) {
                    case 'v' : symbolString = "value"; id = Field_value; break;
                    case 'f' : symbolString = "focus"; id = Method_focus; break;
                }
                break;
            case 6 :
                symbolString = "select"; id = Method_select; break;
            case 8 :
                switch (symbol.charAt(0)) {
                    case 't' : symbolString = "tabIndex"; id = Field_tabIndex; break;
                    case 'r' : symbolString = "readOnly"; id = Field_readOnly; break;
                    case 'd' : symbolString = "disabled"; id = Field_disabled; break;
                }
                break;
            case 9 :
                symbolString = "accessKey"; id = Field_accessKey; break;
            case 12 :
                symbolString = "defaultValue"; id = Field_defaultValue; break;
        }
        // Test
        if ((symbolString != null) && ((symbolString == symbol) || symbolString.equals(symbol))) return id; // Matches
        else return 0; // Not matched
    }

}
