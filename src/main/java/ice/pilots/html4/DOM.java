package ice.pilots.html4;

import java.util.Hashtable;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

/**
 * The DOM implementation of one StormData: it creates documents and style declarations and owns
 * the name/id tables of tags and attributes that the rest of the package hard-codes (the event
 * names are DOMEvent's).
 */
public class DOM implements DOMImplementation {

    /**
     * Tag names by id: the HTML 4.01 elements in alphabetical order from 1, then the text node (92),
     * MARQUEE (93) and the XML data island (94).
     */
    static final String[] TAG_NAMES = {
        null,
        "a", "abbr", "acronym", "address", "applet", "area", "b", "base", "basefont", "bdo",
        "big", "blockquote", "body", "br", "button", "caption", "center", "cite", "code", "col",
        "colgroup", "dd", "del", "dfn", "dir", "div", "dl", "dt", "em", "fieldset",
        "font", "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6",
        "head", "hr", "html", "i", "iframe", "img", "input", "ins", "isindex", "kbd",
        "label", "legend", "li", "link", "map", "menu", "meta", "noframes", "noscript", "object",
        "ol", "optgroup", "option", "p", "param", "pre", "q", "s", "samp", "script",
        "select", "small", "span", "strike", "strong", "style", "sub", "sup", "table", "tbody",
        "td", "textarea", "tfoot", "th", "thead", "title", "tr", "tt", "u", "ul",
        "var", "#text", "marquee", "xml"
    };

    /**
     * These must equal the positions of "#text", "marquee" and "xml" in TAG_NAMES.
     */
    static final int TAG_TEXT = 92;
    static final int TAG_MARQUEE = 93;
    static final int TAG_XML = 94;

    /**
     * Attribute names by id: the HTML 4.01 attribute index in alphabetical order from 1, then the
     * extension handlers 120-123.
     */
    static final String[] ATTR_NAMES = {
        null,
        "abbr", "accept-charset", "accept", "accesskey", "action", "align", "alink", "alt",
        "archive", "axis", "background", "bgcolor", "border", "cellpadding", "cellspacing",
        "char", "charoff", "charset", "checked", "cite", "class", "classid", "clear", "code",
        "codebase", "codetype", "color", "cols", "colspan", "compact", "content", "coords",
        "data", "datetime", "declare", "defer", "dir", "disabled", "enctype", "face", "for",
        "frame", "frameborder", "headers", "height", "href", "hreflang", "hspace", "http-equiv",
        "id", "ismap", "label", "lang", "language", "link", "longdesc", "marginheight",
        "marginwidth", "maxlength", "media", "method", "multiple", "name", "nohref", "noresize",
        "noshade", "nowrap", "object", "onblur", "onchange", "onclick", "ondblclick", "onfocus",
        "onkeydown", "onkeypress", "onkeyup", "onload", "onmousedown", "onmousemove",
        "onmouseout", "onmouseover", "onmouseup", "onreset", "onselect", "onsubmit", "onunload",
        "profile", "prompt", "readonly", "rel", "rev", "rows", "rowspan", "rules", "scheme",
        "scope", "scrolling", "selected", "shape", "size", "span", "src", "standby", "start",
        "style", "summary", "tabindex", "target", "text", "title", "type", "usemap", "valign",
        "value", "valuetype", "version", "vlink", "vspace", "width",
        "onabort", "onerror", "onscroll", "onresize"
    };

    /**
     * The handler attribute id (on...) of each event id, 0 when there is none.
     */
    private static final int[] EVENT_HANDLER_ATTRS = {
        0,
        71, 72, 78, 82, 81, 79, 80, 74, 75, 76, 123, 122, 77, 86, 120, 121,
        84, 70, 85, 83, 73, 69, 0, 0,
        0, 0, 0, 0, 0, 0
    };

    private static final Hashtable tagIds = new Hashtable();
    private static final Hashtable attrIds = new Hashtable();

    static {
        // Index 0 is null and is skipped, because Hashtable rejects null keys; an unknown name
        // therefore maps to 0.
        for (int i = 1; i < TAG_NAMES.length; i++) {
            tagIds.put(TAG_NAMES[i], new Integer(i));
        }
        for (int i = 1; i < ATTR_NAMES.length; i++) {
            attrIds.put(ATTR_NAMES[i], new Integer(i));
        }
    }

    /**
     * Keyed by StormData; every caller with the same StormData shares one DOM.
     */
    private static final Hashtable instances = new Hashtable();

    private final StormData sdata;

    private DOM(StormData sdata) {
        this.sdata = sdata;
    }

    /**
     * One instance per StormData.
     */
    static DOM getInstance(StormData sdata) {
        // The lock keeps two threads from creating two instances for one StormData.
        synchronized (instances) {
            DOM dom = (DOM) instances.get(sdata);
            if (dom == null) {
                dom = new DOM(sdata);
                instances.put(sdata, dom);
            }
            return dom;
        }
    }

    StormData getStormData() {
        return sdata;
    }

    /**
     * A new document; html false makes it a generic XML document.
     */
    DDocument createDDocument(ThePilot pilot, boolean html) {
        DDocument d = new DDocument(this, pilot);
        d.setHtmlMode(html);
        return d;
    }

    DStyleDeclaration createDStyleDeclaration(DCSSRule rule, DElement elem) {
        return new DStyleDeclaration(this, rule, elem);
    }

    //-- name tables --------------------------------------------------------------------------

    /**
     * The tag id of a lower-case tag name, 0 when unknown.
     */
    static int getTagId(String name) {
        return idOf(tagIds, name);
    }

    static String getTagName(int id) {
        return nameOf(TAG_NAMES, id);
    }

    /**
     * The attribute id of a lower-case attribute name, 0 when unknown.
     */
    static int getAttrId(String name) {
        return idOf(attrIds, name);
    }

    static String getAttrName(int id) {
        return nameOf(ATTR_NAMES, id);
    }

    private static int idOf(Hashtable ids, String name) {
        // The lookup is exact, so callers must lower-case the name first.
        Integer i = (Integer) ids.get(name);
        return i == null ? 0 : i.intValue();
    }

    private static String nameOf(String[] names, int id) {
        // Id 0 and ids out of range give null.
        return id > 0 && id < names.length ? names[id] : null;
    }

    /**
     * The on... attribute id that holds the script handler of an event, 0 when there is none.
     */
    static int getEventHandlerAttr(int eventId) {
        if (eventId > 0 && eventId < EVENT_HANDLER_ATTRS.length) {
            return EVENT_HANDLER_ATTRS[eventId];
        }
        return 0;
    }

    //-- element factory ----------------------------------------------------------------------

    /**
     * Creates the element class of a tag id.
     */
    static DElement createElement(DDocument doc, int tagId) {
        // Only these tag ids (a, applet, area, form, iframe, input, map, option, select, textarea,
        // xml) get their own class; all other tags get a plain DElement.
        switch (tagId) {
        case 1: return new DAnchorElement(doc, tagId);
        case 5: return new DAppletElement(doc, tagId);
        case 6: return new DAreaElement(doc, tagId);
        case 32: return new DFormElement(doc, tagId);
        case 45: return new DIFrameElement(doc, tagId);
        case 47: return new DInputElement(doc, tagId);
        case 55: return new DMapElement(doc, tagId);
        case 63: return new DOptionElement(doc, tagId);
        case 71: return new DSelectElement(doc, tagId);
        case 82: return new DTextAreaElement(doc, tagId);
        case TAG_XML: return new DXmlElement(doc, tagId);
        default: return new DElement(doc, tagId);
        }
    }

    //-- DOMImplementation --------------------------------------------------------------------

    public boolean hasFeature(String feature, String version) {
        if (feature == null) {
            return false;
        }
        // Case is ignored and a leading "+" is dropped, so ("+Events", "2.0") is true and ("Core",
        // "3.0") is false.
        String f = feature.toLowerCase();
        if (f.startsWith("+")) {
            f = f.substring(1);
        }
        boolean known = f.equals("core") || f.equals("html") || f.equals("xml")
            || f.equals("events") || f.equals("mutationevents") || f.equals("uievents")
            || f.equals("mouseevents") || f.equals("htmlevents") || f.equals("views")
            || f.equals("stylesheets") || f.equals("css");
        return known && (version == null || version.length() == 0
                         || version.equals("1.0") || version.equals("2.0"));
    }

    public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createDocumentType");
    }

    /**
     * A new XML document (without pilot), with a root element when a name is given.
     */
    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) {
        // The namespace and doctype are ignored, and the root element is created through the
        // document's own createElement.
        DDocument d = createDDocument(null, false);
        if (qualifiedName != null) {
            d.appendChild(d.createElement(qualifiedName));
        }
        return d;
    }

    public Object getFeature(String feature, String version) {
        return hasFeature(feature, version) ? this : null;
    }
}
