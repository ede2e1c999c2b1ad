/*
 * Represents one HTML or XML document tree that is reused across loads: resetTree unlinks every
 * top-level child, empties the style sheets and selection, and bumps the mutation counter.
 * Collections, getElementById and getElementsByName all walk the tree in document order with
 * nextInTree. Script reads fall back from known fields to DNode and then to named forms and
 * images. processEvent records the current event while it dispatches through the tree, then runs
 * the pilot's persistent listeners and its default handler. Title changes, document.write, URLs
 * and URL loading go through the pilot when one is attached; without one, getURL and getBaseUrl
 * return ownBaseUrl.
 */
package ice.pilots.html4;

import ice.storm.ContentLoader;
import ice.util.encoding.CharIO;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.text.BreakIterator;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLDocument;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.stylesheets.DocumentStyle;
import org.w3c.dom.stylesheets.StyleSheetList;
import org.w3c.dom.views.AbstractView;
import org.w3c.dom.views.DocumentView;

/**
 * The document. One instance lives as long as its pilot: clear() empties it for every load, while
 * the listeners added to it stay. It owns the style sheet list, the selection, the mutation
 * counter that tells the layout to rebuild, and the event dispatch entry points.
 */
public class DDocument extends DNode implements HTMLDocument, DocumentView, DocumentStyle {

    /**
     * Null for a document without a pilot; most methods check for this, but processEventLater and
     * openUrlReader need it set.
     */
    ThePilot pilot;

    /**
     * Returned by getImplementation and handed on to documents made by cloneNode.
     */
    private final DOM dom;

    /**
     * Set by the builder when the document turns out to be a frameset.
     */
    boolean isFrameset;

    /**
     * Read by getCookie and written by setCookie; while it is null, reads give "" and writes are
     * ignored.
     */
    CookieStore cookieSet;

    /**
     * The event being dispatched right now (window.event), or null.
     */
    DOMEvent currentEvent;

    /**
     * Non-zero for a charset that needs bidi handling: 1 Hebrew, 2 Arabic.
     */
    int charsetId;

    /**
     * The encoding given to setDefaultCharset; getInputEncoding reports it, and openUrlReader
     * decodes with it.
     */
    private String charset;

    /**
     * Decides whether createElement makes HTML elements with lowercased names or XML elements with
     * names as given, and whether getXmlVersion reports "1.0".
     */
    private boolean htmlMode = true;

    /**
     * Only ever increased, by mutate; a reader compares the value it last saw with getMutation to
     * notice any change to the tree or its styles.
     */
    private volatile int mutation;

    /**
     * Never null, because setTitle and resetTree store "" when there is no title.
     */
    private String title = "";

    private final DStyleSheetList styleSheets = new DStyleSheetList();

    /**
     * One range object serves for the document's whole life; resetTree empties it rather than
     * replacing it.
     */
    private final DRange selection = new DRange();

    /**
     * Keyed by names such as "_http_referer", which getReferrer reads; clear empties it, but
     * resetTree does not.
     */
    private final Hashtable httpProperties = new Hashtable();

    /**
     * Made on first use by getWordIterator and shared by every caller after that.
     */
    private BreakIterator wordIterator;

    /**
     * The base of an XML document without a pilot.
     */
    private String ownBaseUrl;

    DDocument(DOM dom, ThePilot pilot) {
        super(null, 0);
        this.dom = dom;
        this.pilot = pilot;
    }

    //-- loading state --------------------------------------------------------------------------

    /**
     * Drops the tree, style sheets and selection; keeps the listeners.
     */
    void clear() {
        // resetTree does the tree work; the current event and the HTTP properties are cleared only
        // on a full clear, not when the parser restarts.
        resetTree();
        currentEvent = null;
        httpProperties.clear();
    }

    /**
     * Drops the tree, style sheets, selection and title (also for a restart of the parser).
     */
    void resetTree() {
        // Each top-level child is unlinked from the document and from its siblings, with next
        // saved before the links are cut; descendants keep their links under those children.
        for (DNode n = first; n != null; ) {
            DNode nx = n.next;
            n.parent = null;
            n.prev = null;
            n.next = null;
            n = nx;
        }
        first = null;
        last = null;
        styleSheets.clear();
        selection.empty();
        title = "";
        isFrameset = false;
        mutate();
    }

    void setHtmlMode(boolean html) {
        htmlMode = html;
    }

    boolean isHtmlMode() {
        return htmlMode;
    }

    /**
     * charsetId is reset first and then set by a substring match on the lowercased name:
     * "ISO-8859-8" or "windows-1255" give 1, "ISO-8859-6" or "windows-1256" give 2, and any other
     * name, or null, leaves 0.
     */
    void setDefaultCharset(String enc) {
        charset = enc;
        charsetId = 0;
        if (enc != null) {
            String e = enc.toLowerCase();
            if (e.indexOf("8859-8") >= 0 || e.indexOf("8859_8") >= 0 || e.indexOf("1255") >= 0
                || e.indexOf("hebrew") >= 0) {
                charsetId = 1;
            } else if (e.indexOf("8859-6") >= 0 || e.indexOf("8859_6") >= 0
                       || e.indexOf("1256") >= 0 || e.indexOf("arabic") >= 0) {
                charsetId = 2;
            }
        }
    }

    void setHttpProperty(String key, String value) {
        httpProperties.put(key, value);
    }

    String getHttpProperty(String key) {
        return (String) httpProperties.get(key);
    }

    //-- tree -----------------------------------------------------------------------------------

    DElement getDocumentDElement() {
        // The first element among the top-level children; non-element children before it are
        // skipped.
        for (DNode n = first; n != null; n = n.next) {
            if (n instanceof DElement) {
                return (DElement) n;
            }
        }
        return null;
    }

    public Element getDocumentElement() {
        return getDocumentDElement();
    }

    /**
     * The child of the root element with that tag id, or null.
     */
    DElement childOfRoot(int id) {
        // Only direct children of the root are searched, by tag id, and the first match wins.
        DElement root = getDocumentDElement();
        if (root == null) {
            return null;
        }
        for (DNode n = root.first; n != null; n = n.next) {
            if (n.tagId == id) {
                return (DElement) n;
            }
        }
        return null;
    }

    DElement getHead() {
        return childOfRoot(41);
    }

    /**
     * The BODY element; null for a frameset document.
     */
    DElement getDBody() {
        if (isFrameset) {
            return null;
        }
        return childOfRoot(13);
    }

    /**
     * The BODY, or the FRAMESET of a frameset document.
     */
    public HTMLElement getBody() {
        return childOfRoot(isFrameset ? 34 : 13);
    }

    public void setBody(HTMLElement body) {
        DElement root = getDocumentDElement();
        if (root == null) {
            return;
        }
        // The first BODY child of the root is replaced in place; without one, the new body is
        // appended at the end. Nothing happens when there is no root element.
        DElement old = childOfRoot(13);
        if (old != null) {
            root.replaceChild(body, old);
        } else {
            root.appendChild(body);
        }
    }

    public DNode getRootDNode() {
        return getDocumentDElement();
    }

    /**
     * Whether the node is still in this document's tree.
     */
    public boolean contains(DNode node) {
        // Null is rejected before isAncestorOf is asked.
        return node != null && isAncestorOf(node);
    }

    public NodeList getElementsByTagName(String name) {
        return DElement.collectByTagName(this, name);
    }

    /**
     * Visits every node in document order. A node matches either tag id, and callers pass -1 for
     * tag2 when only one tag is wanted. When needAttr is not 0 the element must also have that
     * attribute; getLinks, for example, keeps tag 1 or 6 elements that have attribute 46.
     */
    private DNodeList collect(int tag1, int tag2, int needAttr) {
        DNodeList list = new DNodeList();
        for (DNode n = first; n != null; n = n.nextInTree(this)) {
            if ((n.tagId == tag1 || n.tagId == tag2) && n instanceof DElement
                && (needAttr == 0 || ((DElement) n).getAttribute(needAttr) != null)) {
                list.add(n);
            }
        }
        return list;
    }

    HTMLCollection getMaps() {
        return collect(55, -1, 0);
    }

    HTMLCollection getIFrames() {
        return collect(45, -1, 0);
    }

    public HTMLCollection getImages() {
        return collect(46, -1, 0);
    }

    public HTMLCollection getApplets() {
        return collect(5, 60, 0);
    }

    public HTMLCollection getLinks() {
        return collect(1, 6, 46);
    }

    public HTMLCollection getForms() {
        return collect(32, -1, 0);
    }

    public HTMLCollection getAnchors() {
        return collect(1, -1, 63);
    }

    /**
     * The name is compared exactly, case included, with attribute 63 of every element; a null name
     * throws NullPointerException.
     */
    public NodeList getElementsByName(String name) {
        DNodeList list = new DNodeList();
        for (DNode n = first; n != null; n = n.nextInTree(this)) {
            if (n instanceof DElement && name.equals(((DElement) n).getAttribute(63))) {
                list.add(n);
            }
        }
        return list;
    }

    /**
     * The first match in document order is returned, so when ids are duplicated the earliest
     * element wins.
     */
    public Element getElementById(String id) {
        for (DNode n = first; n != null; n = n.nextInTree(this)) {
            if (n instanceof DElement && id.equals(((DElement) n).getAttribute(50))) {
                return (Element) n;
            }
        }
        return null;
    }

    /**
     * The element class of a tag id (see DOM.createElement).
     */
    DElement createElement(int tagId) {
        return DOM.createElement(this, tagId);
    }

    /**
     * An HTML element by name in HTML mode (unknown names make a generic element), a DXmlElement
     * with that name in XML mode.
     */
    public Element createElement(String tagName) throws DOMException {
        // In HTML mode the name is lowercased before lookup, so "DIV" finds the same tag as "div".
        // The text tag id and unknown names, whose id is 0 or less, give a plain DElement that
        // carries the lowercased name.
        if (htmlMode) {
            String lname = tagName.toLowerCase();
            int id = DOM.getTagId(lname);
            if (id > 0 && id != DOM.TAG_TEXT) {
                return DOM.createElement(this, id);
            }
            DElement e = new DElement(this, 0);
            e.tagName = lname;
            return e;
        }
        // In XML mode the name keeps its case.
        DXmlElement e = new DXmlElement(this, 0);
        e.tagName = tagName;
        return e;
    }

    public Text createTextNode(String data) {
        return new DTextNode(this, data, false);
    }

    public Attr createAttribute(String name) throws DOMException {
        String lname = name.toLowerCase();
        // The attribute has no owner until it is attached and starts with the value ""; its id
        // comes from the lowercased name.
        return new DAttr(null, DOM.getAttrId(lname), lname, "");
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException {
        // Namespaces are ignored: only the part after the first colon is used, so "svg:rect"
        // creates "rect".
        int colon = qualifiedName.indexOf(':');
        return createElement(colon >= 0 ? qualifiedName.substring(colon + 1) : qualifiedName);
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException {
        int colon = qualifiedName.indexOf(':');
        return createAttribute(colon >= 0 ? qualifiedName.substring(colon + 1) : qualifiedName);
    }

    public DocumentFragment createDocumentFragment() {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createDocumentFragment");
    }

    public Comment createComment(String data) {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createComment");
    }

    public CDATASection createCDATASection(String data) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createCDATASection");
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data)
        throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createProcessingInstruction");
    }

    public EntityReference createEntityReference(String name) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "createEntityReference");
    }

    /**
     * Copies a node of any DOM into this document: elements with their attributes, and text
     * (CDATA included); other node types are dropped.
     */
    public Node importNode(Node node, boolean deep) throws DOMException {
        // Text and CDATA both become plain text nodes; node types not listed here return null, and
        // deep copies skip them.
        switch (node.getNodeType()) {
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
            return createTextNode(node.getNodeValue());
        case ELEMENT_NODE: {
            // The local name is preferred, so prefixed names lose their prefix; the element then
            // follows the current HTML or XML mode through createElement.
            String name = node.getLocalName() != null ? node.getLocalName() : node.getNodeName();
            DElement e = (DElement) createElement(name);
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node a = attrs.item(i);
                    // Attribute names are lowercased even in XML mode.
                    e.putParsedAttr(a.getNodeName().toLowerCase(), a.getNodeValue());
                }
            }
            if (deep) {
                for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                    Node ic = importNode(c, true);
                    if (ic != null) {
                        // Copied children are appended in source order.
                        e.insertDChild((DNode) ic, null);
                    }
                }
            }
            return e;
        }
        case ATTRIBUTE_NODE: {
            Attr a = createAttribute(node.getNodeName());
            a.setValue(node.getNodeValue());
            return a;
        }
        default:
            return null;
        }
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
        return getElementsByTagName(localName);
    }

    public Node adoptNode(Node source) throws DOMException {
        if (!(source instanceof DNode)) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "adoptNode");
        }
        DNode n = (DNode) source;
        // The node is first detached from its old parent and then handed to this document with
        // setOwner; nodes that are not DNodes throw NOT_SUPPORTED_ERR.
        if (n.parent != null) {
            n.parent.removeChild(n);
        }
        n.setOwner(this);
        return n;
    }

    public Node renameNode(Node n, String namespaceURI, String qualifiedName) throws DOMException {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "renameNode");
    }

    public DocumentType getDoctype() {
        return null;
    }

    public DOMImplementation getImplementation() {
        return dom;
    }

    public String getInputEncoding() {
        return charset;
    }

    public String getXmlEncoding() {
        return null;
    }

    public boolean getXmlStandalone() {
        return false;
    }

    public void setXmlStandalone(boolean xmlStandalone) throws DOMException {
    }

    public String getXmlVersion() {
        return htmlMode ? null : "1.0";
    }

    public void setXmlVersion(String xmlVersion) throws DOMException {
    }

    public boolean getStrictErrorChecking() {
        return false;
    }

    public void setStrictErrorChecking(boolean strictErrorChecking) {
    }

    public String getDocumentURI() {
        return getURL();
    }

    public void setDocumentURI(String documentURI) {
    }

    public DOMConfiguration getDomConfig() {
        return null;
    }

    public void normalizeDocument() {
        normalize();
    }

    //-- Node -----------------------------------------------------------------------------------

    public short getNodeType() {
        return DOCUMENT_NODE;
    }

    public String getNodeName() {
        return "#document";
    }

    public String getNodeValue() {
        return null;
    }

    public void setNodeValue(String nodeValue) {
    }

    public Node cloneNode(boolean deep) {
        // The clone shares the DOM and the pilot but starts with its own empty style sheets,
        // selection and title. A deep copy goes through importNode, so only elements and text are
        // carried over.
        DDocument d = new DDocument(dom, pilot);
        d.htmlMode = htmlMode;
        if (deep) {
            for (DNode n = first; n != null; n = n.next) {
                Node c = d.importNode(n, true);
                if (c != null) {
                    d.insertDChild((DNode) c, null);
                }
            }
        }
        return d;
    }

    public void normalize() {
        for (DNode n = first; n != null; n = n.next) {
            n.normalize();
        }
    }

    public Document getOwnerDocument() {
        return null;
    }

    public String getTextContent() {
        return null;
    }

    public void setTextContent(String text) {
    }

    //-- HTMLDocument ---------------------------------------------------------------------------

    public String getTitle() {
        return title;
    }

    /**
     * Sets the title and tells the pilot's listeners.
     */
    public void setTitle(String t) {
        // Null becomes "", and the property change is reported with null as the old value.
        title = t == null ? "" : t;
        if (pilot != null) {
            pilot.firePropertyChange("title", null, title);
        }
    }

    public String getReferrer() {
        return getHttpProperty("_http_referer");
    }

    /**
     * The host of the document URL, or null when there is no URL or it is malformed.
     */
    public String getDomain() {
        String u = getURL();
        if (u != null) {
            try {
                return new java.net.URL(u).getHost();
            } catch (java.net.MalformedURLException e) {
            }
        }
        return null;
    }

    public String getURL() {
        if (pilot != null) {
            // When a pilot exists, the viewport's location is used instead of ownBaseUrl.
            return pilot.getPilotViewport().getLocation();
        }
        return ownBaseUrl;
    }

    /**
     * A URL that the URI parser rejects gives null. getCookie then returns "", and setCookie
     * stores its cookies under a null URI without filling in a path.
     */
    private URI cookieUri() {
        try {
            String u = getURL();
            return u != null ? new URI(u) : null;
        } catch (java.net.URISyntaxException e) {
            return null;
        }
    }

    /**
     * The cookies for this document's URL, "name=value; name2=value2".
     */
    public String getCookie() {
        CookieStore store = cookieSet;
        URI uri = cookieUri();
        if (store == null || uri == null) {
            return "";
        }
        StringBuffer sb = new StringBuffer();
        // Names and values are joined without quoting; for example, cookies a=1 and b=2 give "a=1;
        // b=2".
        List cookies = store.get(uri);
        for (int i = 0; i < cookies.size(); i++) {
            HttpCookie c = (HttpCookie) cookies.get(i);
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(c.getName()).append('=').append(c.getValue());
        }
        return sb.toString();
    }

    /**
     * Stores a Set-Cookie value for this document's URL.
     */
    public void setCookie(String cookie) {
        CookieStore store = cookieSet;
        if (store == null || cookie == null) {
            return;
        }
        try {
            // One Set-Cookie value may hold several cookies. A malformed value makes parse throw
            // IllegalArgumentException, and then nothing is stored.
            List cookies = HttpCookie.parse(cookie);
            URI uri = cookieUri();
            for (int i = 0; i < cookies.size(); i++) {
                HttpCookie c = (HttpCookie) cookies.get(i);
                if (c.getPath() == null && uri != null) {
                    String path = uri.getPath();
                    int slash = path == null ? -1 : path.lastIndexOf('/');
                    c.setPath(slash > 0 ? path.substring(0, slash) : "/");
                }
                store.add(uri, c);
            }
        } catch (IllegalArgumentException e) {
        }
    }

    public void open() {
    }

    /**
     * close and write only forward to the pilot; without a pilot they do nothing.
     */
    public void close() {
        if (pilot != null) {
            pilot.do_document_close();
        }
    }

    public void write(String text) {
        if (pilot != null) {
            pilot.do_document_write(text);
        }
    }

    public void writeln(String text) {
        write(text + "\n");
    }

    //-- DocumentView / DocumentStyle -----------------------------------------------------------

    public AbstractView getDefaultView() {
        return getDomView();
    }

    public StyleSheetList getStyleSheets() {
        return styleSheets;
    }

    DStyleSheetList getDStyleSheets() {
        return styleSheets;
    }

    //-- events ---------------------------------------------------------------------------------

    /**
     * A new event of that type: DOMUIEvent for mouse, key and focus events, DMutationEvent for
     * 25-29, DOMEvent otherwise.
     */
    DOMEvent createDOMEvent(int type) {
        // For example, type 5 makes a DOMUIEvent, type 27 a DMutationEvent and type 24 a plain
        // DOMEvent.
        if ((type >= 1 && type <= 10) || type == 21 || type == 22 || type == 23) {
            return new DOMUIEvent(type);
        }
        if (type >= 25 && type <= 29) {
            return new DMutationEvent(type);
        }
        return new DOMEvent(type);
    }

    DOMEvent createDOMEvent(int type, DNode target) {
        DOMEvent e = createDOMEvent(type);
        e.target = target;
        return e;
    }

    /**
     * Dispatches the event to its target (capture, target, bubble), then to the pilot's
     * persistent listeners, then performs the default action unless it was prevented or done.
     */
    void processEvent(DOMEvent e) {
        // The outer event is saved and restored in finally, so after a nested dispatch started by
        // a handler, even one that throws, currentEvent points to the outer event again.
        DOMEvent prevEvent = currentEvent;
        currentEvent = e;
        try {
            DNode.dispatch(e, this);
            ThePilot p = pilot;
            if (p != null) {
                // The persistent listeners are called after every tree dispatch; this method does
                // not check propagation before calling them.
                DNodeListeners.fireAll(p.persistentDomListeners, e);
                DefaultEventHandler h = p.defaultEventHandler;
                if (h != null && !e.isDefaultPrevented() && !e.isDefaultDone()) {
                    h.handleDefaultAction(e);
                }
            }
        } finally {
            currentEvent = prevEvent;
        }
    }

    /**
     * Creates and dispatches an event; the target may be null.
     */
    void processEvent(int type, DNode target) {
        processEvent(createDOMEvent(type, target));
    }

    void processEventLater(final DOMEvent e, long delayMs) {
        // The event runs on the event thread after delayMs and is dropped if the pilot has been
        // disposed by then.
        pilot.getStorm().runOnEventThreadLater(new Runnable() {
            public void run() {
                if (!pilot.isDisposed()) {
                    processEvent(e);
                }
            }
        }, delayMs);
    }

    //-- layout coupling ------------------------------------------------------------------------

    int getMutation() {
        return mutation;
    }

    void mutate() {
        mutation++;
    }

    void notifyLayoutBegin() {
    }

    void notifyLayoutBuilt() {
    }

    void notifyLayoutEnd() {
        if (pilot != null) {
            pilot.onLayoutEnd();
        }
    }

    DRange getSelection() {
        return selection;
    }

    /**
     * The current view of the pilot (it is replaced when the layout is cleared).
     */
    TheView getDomView() {
        return pilot != null ? pilot.getView() : null;
    }

    ThePilot getPilot() {
        return pilot;
    }

    DOM getDom() {
        return dom;
    }

    /**
     * Whether the document direction is right to left.
     */
    boolean isRTL() {
        // The root's attribute 37 is checked before the BODY's, case-insensitively, so "rtl" on
        // either one makes the document right to left. In a frameset document only the root
        // counts, because getDBody returns null there.
        DElement root = getDocumentDElement();
        if (root != null && "rtl".equalsIgnoreCase(root.getAttribute(37))) {
            return true;
        }
        DElement body = getDBody();
        return body != null && "rtl".equalsIgnoreCase(body.getAttribute(37));
    }

    /**
     * The line breaker of text nodes.
     */
    BreakIterator getWordIterator() {
        if (wordIterator == null) {
            wordIterator = BreakIterator.getLineInstance();
        }
        return wordIterator;
    }

    //-- URLs and I/O ---------------------------------------------------------------------------

    String getBaseUrl() {
        if (pilot != null) {
            return pilot.getPilotViewport().getBaseUrl();
        }
        return ownBaseUrl;
    }

    /**
     * The URL made absolute against the base.
     */
    String resolveUrl(String url) {
        if (url == null) {
            return null;
        }
        url = url.trim();
        if (pilot != null) {
            return pilot.getUrlMaster().resolve(getBaseUrl(), url);
        }
        String base = getBaseUrl();
        if (base == null) {
            return url;
        }
        try {
            return new java.net.URL(new java.net.URL(base), url).toExternalForm();
        } catch (java.net.MalformedURLException e) {
            return url;
        }
    }

    /**
     * Opens a URL as text in the document's charset.
     */
    Reader openUrlReader(String url) throws IOException {
        // The base URL is sent as the referer. With no charset, the CharIO default encoding is
        // used, and if no reader can be made for that encoding, the bytes are decoded as
        // ISO8859_1.
        ContentLoader cl = pilot.getUrlMaster().createLoader(url);
        cl.setReferer(getBaseUrl());
        InputStream in = cl.getInputStream();
        if (in == null) {
            throw new IOException("Could not connect to: " + url);
        }
        String enc = charset != null ? charset : CharIO.getDefaultEncoding();
        Reader r = CharIO.createInputStreamReader(in, enc);
        if (r == null) {
            r = new InputStreamReader(in, "ISO8859_1");
        }
        return r;
    }

    //-- transforms -----------------------------------------------------------------------------

    /**
     * This document transformed by an XSLT style sheet document, as text.
     */
    String transformNode(Document styleSheet) throws IOException {
        // Both documents are written out with toXml and read back as stream sources, so the
        // transform sees only their elements, attributes and text. A TransformerException becomes
        // an IOException that carries its message.
        StringWriter out = new StringWriter();
        try {
            TransformerFactory.newInstance()
                .newTransformer(new StreamSource(new StringReader(toXml(styleSheet))))
                .transform(new StreamSource(new StringReader(toXml(this))), new StreamResult(out));
        } catch (javax.xml.transform.TransformerException e) {
            throw new IOException(e.getMessage());
        }
        return out.toString();
    }

    /**
     * This document transformed by an XSLT style sheet document; the result replaces the content
     * of the result document.
     */
    void transformNodeToObject(Document styleSheet, Document result) throws IOException {
        // The result document is cleared only after the output has parsed, so a parse failure
        // leaves it untouched; the new root is then copied in through the result's own importNode.
        String text = transformNode(styleSheet);
        Document parsed;
        try {
            parsed = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new org.xml.sax.InputSource(new StringReader(text)));
        } catch (Exception e) {
            throw new IOException(e.getMessage());
        }
        while (result.getFirstChild() != null) {
            result.removeChild(result.getFirstChild());
        }
        Element root = parsed.getDocumentElement();
        if (root != null) {
            result.appendChild(result.importNode(root, true));
        }
    }

    /**
     * Writes a node of any DOM as XML text.
     */
    static String toXml(Node node) {
        StringBuffer sb = new StringBuffer();
        appendXml(node, sb);
        return sb.toString();
    }

    /**
     * A document writes its children in order. An element with no children becomes self-closing,
     * such as <br/>, so element a with attribute href x"y and text 1<2 gives <a
     * href="x&quot;y">1&lt;2</a>. Node types not listed write nothing.
     */
    private static void appendXml(Node node, StringBuffer sb) {
        switch (node.getNodeType()) {
        case DOCUMENT_NODE:
            for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                appendXml(c, sb);
            }
            break;
        case ELEMENT_NODE: {
            String name = node instanceof DElement ? ((DElement) node).getTagName() : node.getNodeName();
            sb.append('<').append(name);
            NamedNodeMap attrs = node.getAttributes();
            if (attrs != null) {
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node a = attrs.item(i);
                    sb.append(' ').append(a.getNodeName()).append("=\"");
                    escapeXml(a.getNodeValue(), sb, true);
                    sb.append('"');
                }
            }
            if (node.getFirstChild() == null) {
                sb.append("/>");
            } else {
                sb.append('>');
                for (Node c = node.getFirstChild(); c != null; c = c.getNextSibling()) {
                    appendXml(c, sb);
                }
                sb.append("</").append(name).append('>');
            }
            break;
        }
        case TEXT_NODE:
        case CDATA_SECTION_NODE:
            escapeXml(node.getNodeValue(), sb, false);
            break;
        default:
            break;
        }
    }

    private static void escapeXml(String s, StringBuffer sb, boolean attr) {
        if (s == null) {
            return;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '&': sb.append("&amp;"); break;
            // Double quotes are escaped only in attribute values, which toXml puts inside double
            // quotes; apostrophes are never escaped.
            case '"': sb.append(attr ? "&quot;" : "\""); break;
            default: sb.append(c);
            }
        }
    }

    //-- script API -----------------------------------------------------------------------------

    private static final String[] DOC_FIELDS = {
        "title", "body", "documentElement", "cookie", "URL", "referrer", "domain", "images",
        "forms", "links", "anchors", "applets", "styleSheets", "location"
    };

    /**
     * A name's index in DOC_FIELDS or DOC_METHODS is its case number in getDynamicValue,
     * setDynamicValue and execDynamicMethod, so reordering either array means changing those
     * switches as well.
     */
    private static final String[] DOC_METHODS = {
        "getElementById", "getElementsByTagName", "getElementsByName", "createElement",
        "createTextNode", "write", "writeln", "open", "close"
    };

    public Object getDynamicValue(String name, ice.storm.DynEnv env) {
        // Method names are checked first, so a script reading document.write gets a wrapped
        // method.
        if (indexIn(DOC_METHODS, name) >= 0) {
            return env.wrapMethod(this, name);
        }
        switch (indexIn(DOC_FIELDS, name)) {
        case 0: return getTitle();
        case 1: return getBody();
        case 2: return getDocumentElement();
        case 3: return getCookie();
        case 4: return getURL();
        case 5: return getReferrer();
        case 6: return getDomain();
        case 7: return getImages();
        case 8: return getForms();
        case 9: return getLinks();
        case 10: return getAnchors();
        case 11: return getApplets();
        case 12: return getStyleSheets();
        // location reads as the same URL string as URL.
        case 13: return getURL();
        default: break;
        }
        // Names unknown here go to DNode first. Only when DNode gives null are the forms searched
        // by name, and then the images, so a form and an image with the same name resolve to the
        // form.
        Object v = super.getDynamicValue(name, env);
        if (v == null) {
            // document.formName and document.imageName
            HTMLCollection forms = getForms();
            v = forms.namedItem(name);
            if (v == null) {
                v = getImages().namedItem(name);
            }
        }
        return v;
    }

    public int setDynamicValue(String name, Object val, ice.storm.DynEnv env) {
        // Title and cookie are stored and return 1. The other listed fields and the method names
        // are left unchanged and return 2. Any other name is handed to DNode.
        switch (indexIn(DOC_FIELDS, name)) {
        case 0: setTitle(env.toStr(val)); return 1;
        case 3: setCookie(env.toStr(val)); return 1;
        case -1:
            if (indexIn(DOC_METHODS, name) >= 0) {
                return 2;
            }
            return super.setDynamicValue(name, val, env);
        default: return 2;
        }
    }

    public Object execDynamicMethod(String name, Object[] args, ice.storm.DynEnv env) {
        switch (indexIn(DOC_METHODS, name)) {
        case 0: return getElementById(env.toStr(args, 0));
        case 1: return getElementsByTagName(env.toStr(args, 0));
        case 2: return getElementsByName(env.toStr(args, 0));
        case 3: return createElement(env.toStr(args, 0));
        case 4: return createTextNode(env.toStr(args, 0));
        case 5:
        case 6: {
            StringBuffer sb = new StringBuffer();
            // All arguments are turned into strings and joined before one write; writeln adds one
            // newline after them, so write("a", "b") writes "ab" and writeln("a") writes "a\n".
            for (int i = 0; i < args.length; i++) {
                sb.append(env.toStr(args, i));
            }
            if (name.equals("writeln")) {
                sb.append('\n');
            }
            write(sb.toString());
            return env.wrapVoid();
        }
        case 7: open(); return env.wrapVoid();
        case 8: close(); return env.wrapVoid();
        default: return super.execDynamicMethod(name, args, env);
        }
    }

    public String toString() {
        return "#document";
    }
}
