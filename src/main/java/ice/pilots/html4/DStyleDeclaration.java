/*
 * Keeps a CSS declaration block as a singly linked chain of CSSDecl nodes headed by firstDecl,
 * with num holding the chain length, and serves it both through the DOM CSSStyleDeclaration
 * methods and through script name lookups. Text comes in through setCssText, setProperty or
 * setSlot and is parsed into a fresh CSSDecl chain. appendOrReplaceDecls then merges that chain,
 * overwriting nodes that have the same property id and appending the rest at the tail. Each
 * addition, modification or removal dispatches a mutation event to the owning element, or to the
 * parent rule when there is no element. Script member names are mapped by toDynamicId to positive
 * field ids or negative method ids, and any other name goes to the DynamicList base.
 */
package ice.pilots.html4;

import ice.storm.DynEnv;
import ice.storm.DynamicList;

import org.w3c.dom.css.CSSRule;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSValue;
import org.w3c.dom.events.MutationEvent;

/**
 * This class is dynamic in all its aspects !!!
 */
public class DStyleDeclaration extends DynamicList implements CSSStyleDeclaration {   
    /**
     * Passed to the declaration parsers (CSSInlineBuilder and CSSLookup.parseDeclaration) whenever
     * new text is parsed.
     */
    private StormData sdata;
    private DElement  element; // could be null when not in an element, but in an at-rule.
    private DCSSRule  parentRule;
    /**
     * Count of nodes in the firstDecl chain. setFirstDecl, appendOrReplaceDecls and removeProperty
     * keep it in step with the chain, and getLength returns it.
     */
    private int num = 0;  

    /**
     * Head of the declaration chain, or null when the block is empty. Every lookup walks it from
     * here, and the first node with a matching id wins.
     */
    CSSDecl firstDecl;

    /* For specialized getDynamicValue() methods: */
    private static final int Field_cssText = 1;
    /**
     * Field ids are positive and method ids are negative; getDynamicValue and setDynamicValue
     * branch on the sign, and zero means the name is not a member handled here.
     */
    private static final int Field_parentRule = 2;
    /* For specialized execDynamicMethod() methods: */
    private static final int Method_getPropertyValue = -1;
    private static final int Method_getPropertyCSSValue = -2;
    private static final int Method_removeProperty = -3;
    private static final int Method_getPropertyPriority = -4;
    private static final int Method_setProperty = -5;

    /**
     * The chain starts empty; it is filled later by setFirstDecl or by one of the setters.
     */
    protected DStyleDeclaration(DOM dom, DCSSRule parentRule, DElement element) {
        this.sdata      = dom.getStormData();
        this.parentRule = parentRule;
        this.element    = element;
    }

    /**
     * Writes "name: value; " for each node in chain order, so two nodes give "a: x; b: y; " with a
     * trailing "; ". An empty chain gives "".
     */
    public String getCssText() {
        StringBuffer fullText = new StringBuffer();
        CSSDecl decl = firstDecl;
        while (decl != null) {
            fullText.append(CSSLookup.getPropName(decl.id));
            fullText.append(": ");
            fullText.append(decl.toString());
            fullText.append("; ");
            decl = decl.next;
        }

        return fullText.toString();
    }

    /**
     * Merges instead of clearing: properties already present that the text does not name are kept,
     * and named ones are overwritten.
     */
    public void setCssText(String fullText) {
        // We create a CSS lexer callback to call a specialized parser:
        CSSInlineBuilder in = new CSSInlineBuilder(sdata);
        CSSLex lex = new CSSLex();
        lex.setLexCallback(in);
        lex.parseInlineDeclaration(fullText);
        CSSDecl declarations = in.getDeclarations();
        // We must append or replace the new declarations:
        if (declarations != null) {
            appendOrReplaceDecls(declarations);
        }
    }

    /**
     * Returns null, not "", both for a name CSSLookup does not know and for a known property that
     * is not set.
     */
    public String getPropertyValue(String propertyName) {
        CSSDecl decl = getCSSDeclFromPropName(propertyName);
        return (decl != null) ? decl.toString() : null;
    }

    public CSSValue getPropertyCSSValue(String propertyName) {
        return null;
    }

    /**
     * A negative id from CSSLookup means the name is not a recognised property.
     */
    private CSSDecl getCSSDeclFromPropName(String propertyName) {
        int propId = CSSLookup.getPropNameId(propertyName);
        if (propId< 0) {
            return null;
        }
        // Try to get the CSS property:
        return getCSSDeclFromPropId(propId);
    }

    private CSSDecl getCSSDeclFromPropId(int propId) {
        CSSDecl decl = firstDecl;
        CSSDecl result = null;
        while (decl != null) {
            if (decl.id == propId) {
                result = decl;
                break;
            }
            decl = decl.next;
        }
        return result;
    }

    /**
     * Returns null when the property is absent; otherwise a three-slot array of the serialized
     * text, the boxed type and the raw value.
     */
    protected Object[] getCSSDeclFields(String propertyName) {
        CSSDecl decl = getCSSDeclFromPropName(propertyName);
        // NOTE: first property is [0]=String, second [1]=Integer(type), third [2]=Object(value)!!!
        return (decl != null) ? (new Object[] { decl.toString(), new Integer(decl.type), decl.value }) : null;
    }

    /**
     * Callers must ensure the property is present, because the lookup result is written to without
     * a check. No mutation event is sent here.
     */
    protected void updateCSSDecl(String propertyName, Object newValue, int newType) {
        CSSDecl decl = getCSSDeclFromPropName(propertyName);
        decl.value = newValue;
        decl.type  = newType;
        return;
    }

    /**
     * Returns the given name when a node was unlinked, and "" when the chain is empty, the name is
     * unknown or the property is not set. At most one node is removed per call.
     */
    public String removeProperty(String propertyName) {
        if (firstDecl == null) {
            return "";
        } else {
            // Check first property to delete:
            char[] propName = propertyName.toCharArray();
            int propId = CSSLookup.getPropNameId(propName, 0, propName.length);
            if (propId < 0) {
                // Not a property name. Return an empty string and do nothing.
                return "";
            } else {
                CSSDecl decl = firstDecl;
                // Search for a possible deletion of 'firstDecl':
                if (decl.id == propId) {
                    firstDecl = firstDecl.next;
                    decl.next = null;
                    num--;
                    dispatchDOMEvent(MutationEvent.REMOVAL, propertyName, null);
                    return propertyName;
                } else {
                    // Search for a possible deletion of 'decl':
                    while (decl.next != null) {
                        if (decl.next.id == propId) {
                            CSSDecl aux = decl.next;
                            decl.next = aux.next;
                            // The removed node's next is cleared so it no longer points into the
                            // chain.
                            aux.next = null;
                            num--;
                            dispatchDOMEvent(MutationEvent.REMOVAL, propertyName, null);
                            return propertyName;
                        }
                        decl = decl.next;
                    }
                    // If we arrive here, nothing to delete. Return an empty string!
                    return "";
                }
            }
        }
    }

    public String getPropertyPriority(String propertyName) {
        return "";
    }

    /**
     * The success flag from setPropertyImpl is discarded here; setSlot is the caller that uses it.
     */
    public void setProperty(String propertyName, String newValue, String newPriority) {
        setPropertyImpl(propertyName, newValue, newPriority);
    }

    /**
     * Returns true after a removal or a successful merge, and false when the value does not parse.
     */
    boolean setPropertyImpl(String propertyName, String newValue, String newPriority) {
        // A null or empty value means removal, and it reports true even when nothing was removed.
        if ((newValue == null) || (newValue.length() == 0)) {
            removeProperty(propertyName);
            return true;
        }

        // Name and value share one buffer: "color" and "red" give "colorred", and the parser is
        // handed name offset 0 with length 5 and value offset 5 with length 3.
        char[] data = new char[propertyName.length() + newValue.length()];
        propertyName.getChars(0, propertyName.length(), data, 0);
        newValue.getChars(0, newValue.length(), data, propertyName.length());

        CSSDecl decls = CSSLookup.parseDeclaration(sdata, data, 0, propertyName.length(),
                                                   propertyName.length(),
                                                   data.length - propertyName.length());
        if (decls == null) {
            return false;
        } else {
            // We must append or replace the new declarations:
            return appendOrReplaceDecls(decls);
        }
    }

    public int getLength() {
        return num;
    }

    /**
     * Walks index nodes down the chain and returns that node's property name. For the chain color,
     * width, index 1 gives "width"; a negative or too-large index runs off the end and gives null.
     */
    public String item(int index) {
        CSSDecl decl = firstDecl;
        String result = null;
        while (decl != null) {
            if (index == 0) {
                // The property name:
                result = CSSLookup.getPropName(decl.id);
                break;
            } else {
                index--;
                decl = decl.next;
            }
        }
        return result;
    }
    protected Object script_item(int i, DynEnv env) {
        return item(i);
    }

    public CSSRule getParentRule() {
        return parentRule;
    }

    /**
     * Replaces the whole chain and recounts num by walking it. Unlike the other setters, it sends
     * no mutation events.
     */
    void setFirstDecl(CSSDecl firstDecl) {
        this.firstDecl = firstDecl;
        num = 0;
        CSSDecl ptr = firstDecl;
        while (ptr != null) {
            num++;
            ptr = ptr.next;
        }
    }

    /**
     * The event carries the property name and the node's serialized value.
     */
    private final void signalChange(short action, CSSDecl decl) {
        dispatchDOMEvent(action, CSSLookup.getPropName(decl.id), decl.toString());
    }

    /**
     * Returns true when decls holds at least one node. If the block is empty, the incoming chain
     * is adopted as is, with one ADDITION event per node.
     */
    private boolean appendOrReplaceDecls(CSSDecl decls) {
        boolean result = false;

        if (firstDecl == null) {
            // We can directly get the first ones:
            CSSDecl decl = decls;
            this.firstDecl = decl;
            while (decl != null) {
                num++;
                signalChange(MutationEvent.ADDITION, decl);
                result = true;
                decl = decl.next;
            }
            return result;
        }

        boolean append;
        CSSDecl tryThis = firstDecl;
        CSSDecl saveHere = firstDecl;
        // The tail is found once here and then advanced as each node is appended.
        while (saveHere.next != null) {
            saveHere = saveHere.next;
        }

        CSSDecl decl = decls;
        while (decl != null) {
            append = true;
            // The search restarts from the head for each incoming node, so it also sees nodes
            // appended earlier in this call, and a repeated id in decls replaces instead of
            // duplicating.
            tryThis = firstDecl;
            // The incoming next pointer is saved first because appending sets decl.next to null.
            CSSDecl following = decl.next;

            // Check for already existent properties, and replace them:
            while (tryThis != null) {
                if (tryThis.sameId(decl)) {
                    append = false;
                    // A MODIFICATION event is sent only when copyDataFrom returns true.
                    if (tryThis.copyDataFrom(decl)) {
                        signalChange(MutationEvent.MODIFICATION, decl);
                    }
                    break;
                }
                tryThis = tryThis.next;
            }
            // If not already existent, we append the new property:
            if (append) {
                num++;
                saveHere.next = decl;
                saveHere = decl;
                decl.next = null;
                signalChange(MutationEvent.ADDITION, decl);
            }
            // Set for replaced nodes as well as appended ones.
            result = true;
            // Forward:
            decl = following;
        }
        return result;
    }

    /**
     * Lower-cases each ASCII capital and puts a dash before it: "posLeft" becomes "pos-left" and
     * "backgroundColor" becomes "background-color". A leading "pixel" directly before the first
     * capital is dropped, so "pixelWidth" becomes "width". A name with no capital is returned
     * unchanged.
     */
    private String propertyNameConvertion(String name) {
        // Convert names such as "posLeft" into 'pos-left' or "pixelWidth" into 'width':
        int nameLen = name.length();
        int firstUpperCase = 0;
        while (firstUpperCase != nameLen) {
            char c = name.charAt(firstUpperCase);
            if (('A' <= c) && (c <= 'Z')) {
                break;
            }
            firstUpperCase++;
        }

        if (firstUpperCase == nameLen) {
            return name;
        }
        // Build the new name:
        char[] newName = new char[nameLen * 2];
        int cnt = 0;
        // The prefix is checked only when the first capital is at index 5, so "pixel" must be the
        // exact text before it.
        if ((firstUpperCase == 5) &&
            (name.regionMatches(0, "pixel", 0, 5))) {
            // Skip "pixel":
        } else {
            name.getChars(0, firstUpperCase, newName, 0);
            cnt += firstUpperCase;
        }

        for (int k = firstUpperCase; k != nameLen; k++) {
            char ch = name.charAt(k);
            if (('A' <= ch) && (ch <= 'Z')) {
                // cnt is 0 only after "pixel" was skipped, so that first capital gets no leading
                // dash.
                if (cnt != 0) {
                    newName[cnt++] = '-';
                }
                // Adding 0x20 turns an ASCII capital into its lower-case letter.
                ch = (char) (ch + 0x20);
            }
            newName[cnt++] = ch;
        }
        return new String(newName, 0, cnt);
    }
    /**
     * Fast-path names yield a number, or a string if the value does not parse as one, and 0 when
     * the property is unset. Other names yield the serialized declaration, "" when it is unset,
     * and null when the converted name is not a CSS property.
     */
    protected Object script_namedItem(String name, DynEnv dynEnv) {
        String objName = null;
        // Fast path for the names of the following forms, whose values are returned as numbers:
        //     "pixelLeft", "pixelTop", "pixelWidth", "pixelHeight", "pixelRight", "pixelBottom"
        //     "posLeft", "posTop", "posWidth", "posHeight", "posRight", "posBottom"
        // Any other name is converted to a CSS property name.
        boolean simple = false;
        int propId = -1;
        // Length plus one distinguishing char picks a single candidate, and the equals check below
        // confirms it. The pos and pixel forms of a side share the same property id.
        switch(name.length()) {
        case 6: objName = "posTop"; propId = 94; break;
        case 7: objName = "posLeft"; propId = 52; break;
        case 8:
            // Index 5 separates "posWidth" ('d'), "posRight" ('g') and "pixelTop" ('T').
            char ch = name.charAt(5);
            switch(ch) {
            case 'd': objName = "posWidth"; propId = 100; break;
            case 'g': objName = "posRight"; propId = 86; break;
            case 'T': objName = "pixelTop"; propId = 94; break;
            } break;
        case 9:
            ch = name.charAt(7);
            switch(ch) {
            case 'h': objName = "posHeight"; propId = 51; break;
            case 'o': objName = "posBottom"; propId = 29; break;
            case 'f': objName = "pixelLeft"; propId = 52; break;
            } break;
        case 10:
            ch = name.charAt(5);
            switch(ch) {
            case 'W': objName = "pixelWidth"; propId = 100; break;
            case 'R': objName = "pixelRight"; propId = 86; break;
            } break;
        case 11:
            ch = name.charAt(5);
            switch(ch) {
            case 'H': objName = "pixelHeight"; propId = 51; break;
            case 'B': objName = "pixelBottom"; propId = 29; break;
            } break;
        default: break;
        }

        // The length and single-char switch only picks a candidate; for example "fooTop" has
        // length 6 but fails this check and goes through conversion.
        if ((objName != null) && objName.equals(name)) {
            simple = true;
        } else {
            // Convert to simple name according to rule:
            name = propertyNameConvertion(name);
            propId = CSSLookup.getPropNameId(name);
            if (propId < 0) {
                return null;
            }
        }

        CSSDecl decl = getCSSDeclFromPropId(propId);
        String valueStr;
        Object value;
        if (simple) {
            // If we have access to the CSS data structures, we get its value:
            if ((decl != null) && (decl.value != null)) {
                valueStr = decl.value.toString();
                value = dynEnv.wrapDoubleOrString(valueStr);
            } else {
                value = dynEnv.wrapInt(0);
            }
        } else {
            valueStr = (decl != null) ? decl.toString() : "";
            value = valueStr; /* Wrap String(value) */
        }
        return value;
    }
    /**
     * The name is converted and the value is turned into a string and applied as a property. When
     * setPropertyImpl returns false, for example when the value does not parse, the pair is stored
     * through the base setSlot instead. An empty value removes the property.
     */
    public void setSlot(String name, Object value,  DynEnv dynEnv) {
        String propName = propertyNameConvertion(name);
        String valueStr = dynEnv.toStr(value);
        if (setPropertyImpl(propName, valueStr, "")) {
            return;
        }
        super.setSlot(name, value, dynEnv);
    }
    public String toString() {
      return "CssStyleDeclaration";
    }

    /**
     * Without an element, the event goes to parentRule, so one of the two must be set.
     */
    protected final void dispatchDOMEvent(short action, String name, String value) {
        if (element != null) {
            DMutationEvent mutation = (DMutationEvent) element.doc.
                                      createDOMEvent(29, element);
            mutation.setMutationData(null, null, value, name, action);
            element.dispatchEvent(mutation);
        } else {
            parentRule.dispatchDOMEvent(action, name, value);
        }
    }

    final void mutate() {
        if (element != null) {
            element.doc.mutate();
        } else {
            parentRule.mutate();
        }
    }

    /**
     * Method names return a bound method wrapper, field names return their value, and anything
     * else goes to the base class.
     */
    public Object getDynamicValue(String name, DynEnv dynEnv) {
        int dynId = toDynamicId(name);
        if (dynId < 0) {
            return dynEnv.wrapMethod(this, name);
        } else
        if (dynId > 0) {
            return getDynamicValue(dynId, dynEnv);
        } else {
            return super.getDynamicValue(name, dynEnv);
        }
    }
    /**
     * Method names return 2 directly, and field names go to the private setter, which also returns
     * 2 for every id.
     */
    public int setDynamicValue(String name, Object newValue, DynEnv dynEnv) {
        int dynId = toDynamicId(name);
        if (dynId < 0) {
            return 2;
        } else
        if (dynId > 0) {
            return setDynamicValue(dynId, newValue, dynEnv);
        } else {
            return super.setDynamicValue(name, newValue, dynEnv);
        }
    }
    /**
     * Only negative ids, which are method names, are executed here; field and unknown names go to
     * the base class.
     */
    public Object execDynamicMethod(String name, Object[] args, DynEnv dynEnv) {
        int dynId = toDynamicId(name);
        if (dynId < 0) {
            return execDynamicMethod(dynId, args, dynEnv);
        } else {
            return super.execDynamicMethod(name, args, dynEnv);
        }
    }
    private Object getDynamicValue(int id, DynEnv dynEnv) {
        Object value = null;
        switch(id) {
        case Field_cssText:
            value = getCssText();
            break;
        case Field_parentRule:
            value = getParentRule();
            break;
        }
        return value;
    }
    /**
     * The switch has only a default branch, so every field id gets the same result.
     */
    private int setDynamicValue(int id, Object newValue, DynEnv dynEnv) {
        // All fields are read-only:
        switch(id) {
        default:
            return 2;
        }
    }
    /**
     * Arguments are read with toStr by position. setProperty and any unmatched id return the void
     * wrapper.
     */
    private Object execDynamicMethod(int id, Object[] args, DynEnv dynEnv) {
        Object result = null;
        switch(id) {
        case Method_getPropertyValue:
            result = getPropertyValue(dynEnv.toStr(args,0));
            break;
        case Method_getPropertyCSSValue:
            result = getPropertyCSSValue(dynEnv.toStr(args,0));
            break;
        case Method_removeProperty:
            result = removeProperty(dynEnv.toStr(args,0));
            break;
        case Method_getPropertyPriority:
            result = getPropertyPriority(dynEnv.toStr(args,0));
            break;
        case Method_setProperty:
            setProperty(dynEnv.toStr(args,0),dynEnv.toStr(args,1),dynEnv.toStr(args,2));
            result = dynEnv.wrapVoid();
            break;
        default:
            result = dynEnv.wrapVoid();
            break;
        }
        return result;
    }
    /**
     * The name length picks at most one candidate. At length 19, the char at index 11 ('C' or 'P')
     * separates the two getProperty names. The identity test lets an identical String object skip
     * equals, and a name that is not a member gives 0.
     */
    private static int toDynamicId(String name) {
        int id = 0;
        String candidate = null;
        switch(name.length()) {
        case 7:
            candidate = "cssText";
            id = Field_cssText;
            break;
        case 10:
            candidate = "parentRule";
            id = Field_parentRule;
            break;
        case 11:
            candidate = "setProperty";
            id = Method_setProperty;
            break;
        case 14:
            candidate = "removeProperty";
            id = Method_removeProperty;
            break;
        case 16:
            candidate = "getPropertyValue";
            id = Method_getPropertyValue;
            break;
        case 19:
            char ch = name.charAt(11);
            switch(ch) {
            case 'C':
                candidate = "getPropertyCSSValue";
                id = Method_getPropertyCSSValue;
                break;
            case 'P':
                candidate = "getPropertyPriority";
                id = Method_getPropertyPriority;
                break;
            }
            break;
        default: break;
        }
        if ((candidate != null) && (candidate == name || candidate.equals(name))) {
            return id;
        } else {
            return 0;
        }
    }

}
