/*
 * Hosts an HTML document inside a viewport and drives it from load to teardown. init builds the
 * component factory, the DOM document, the object pool, the CSS layout and the default event
 * handler. parse reads the loader's headers and stream into that one document through a lexer.
 * finalize_parsing then either expands a frameset into child viewports or applies fragment and
 * margin settings, and in both cases schedules any meta refresh. clear resets the per-load state
 * before each new load, and dispose tears it all down once. Script access to window properties,
 * document.write and downloads also goes through this pilot, and it all shares the document, the
 * layout and the active lexer.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;
import ice.storm.DocPane;
import ice.storm.DynEnv;
import ice.storm.DynamicObject;
import ice.storm.Pilot;
import ice.storm.Scripter;
import ice.storm.StormBase;
import ice.storm.StormPrinter;
import ice.storm.Viewport;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.alg.CharKit;
import ice.util.alg.HashArray;
import ice.util.io.IOKit;
import ice.util.security.BoxedCode;
import ice.util.security.SecurityKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.KeyAdapter;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.EventListener;

public class ThePilot extends Pilot {

    /**
     * Set once by dispose while holding the pilot's monitor; isDisposed reads it under the same
     * lock so other threads see the change.
     */
    private boolean wasDisposed;

    /**
     * Shared storm data fetched in init. It supplies the load-single-only flag, the font cache and
     * the default cookie set, and it is handed to the DOM and the CSS layout.
     */
    StormData sdata;

    /**
     * This document is loaded from history.
     */
    boolean isFromHistory = false;

    /**
     * Frame content is rendered synchronously when set.
     */
    boolean isLoadedSynchronously = false;

    /**
     * The one document created in init and reused for every load; do_clear empties it rather than
     * replacing it.
     */
    private DDocument doc;

    /**
     * Built once in init for the factory's media. Its docPane and theView may be null, and several
     * methods below check this before using them.
     */
    private CSSLayout cssLayout;

    /**
     * Replaced by a fresh pool in do_clear after the old one is disposed, so each load starts with
     * an empty pool.
     */
    ObjectPool objectPool;

    /**
     * Stays null when the dispatcher is "none" or the factory class could not be loaded. The
     * layout media is then "none" and createComponent returns null.
     */
    private ComponentFactory componentFactory;

    /**
     * Built by processFrameset. It is disposed and nulled by do_clear, by dispose and before a new
     * frameset replaces it.
     */
    FramesetData framesetData;

    /**
     * When true, finalize_parsing never expands a frameset into child viewports.
     */
    private boolean loadSingleOnly = false;

    /**
     * Read once when the class loads; when true, frameset documents are not expanded into frames.
     */
    public static final boolean viewNoframes =
            Defs.booleanProperty("ice.pilots.html4.view_noframes");

    /**
     * Starts from a system property and is overwritten by setEncoding and by the viewport's
     * "encoding" property in createComponent. It is copied into encoding at each clear.
     */
    private String defaultEncoding = null;

    /**
     * Encoding for the current load. do_clear seeds it from defaultEncoding, and do_parse may
     * replace it with a charset from the headers.
     */
    private String encoding = null;
    /**
     * True once the loader's own Content-Type supplied a charset. It stops other headers from
     * changing the encoding and is passed on to the lexer.
     */
    private boolean lockedEncoding = false; 

    /**
     * Listener array kept by DNodeListeners. It is only replaced while holding the pilot's lock
     * and is dropped on dispose.
     */
    Object[] persistentDomListeners;

    /**
     * Default event handler
     */
    DefaultEventHandler defaultEventHandler;

    /**
     * Parser currently connected to this pilot, or null.
     */
    private Lex2 currentLexer;

    /**
     * True only for a lexer that do_document_write created. do_document_close uses it to finish
     * and drop that lexer, and it leaves the lexer of a running do_parse alone.
     */
    private boolean lexerShouldFinishOnScriptEnd;

    /**
     * Cleared by stopLoading and set again by every clear, so a stop lasts only until the next
     * load.
     */
    private boolean allowedToLoadImages = true;

    /**
     * Count of pending requests not to update the layout.
     */
    volatile int noLayoutUpdate;

    /**
     * Non-null, when real body is not exist and event handlers stored here.
     * @see ice.pilots.html4.ThePilot#getDynamicValueOnWindow(DynamicObject obj, String s, DynEnv env)
     * @see ice.pilots.html4.ThePilot#moveToBodyTmpBodyEventHandlers()
     */
    HashArray tmpBodyEventHandlers;

    /**
     * Order matters: sdata is needed to create the document, and the document must exist before
     * createCSSLayout receives it.
     */
    public void init(String dispatcherString) {
        super.init(dispatcherString);
        sdata = StormData.get(getStorm());
        loadSingleOnly = sdata.getLoadSingleOnly();

        // The dispatcher names a subpackage: "awt" would load ice.pilots.html4.awt.TheFactory. A
        // failed load is only logged and leaves componentFactory null.
        if (!"none".equalsIgnoreCase(dispatcherString)) {
            try {
                componentFactory = (ComponentFactory) Class.forName(
                        "ice.pilots.html4." + dispatcherString + ".TheFactory")
                        .newInstance();
            } catch (Exception e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
        }

        defaultEncoding = Defs.sysProperty("ice.pilots.html4.defaultEncoding");
        doc = DOM.getInstance(sdata).createDDocument(this, true);

        objectPool = new ObjectPool(this);

        String media;
        if (componentFactory == null) {
            media = "none";
        } else {
            media = componentFactory.getMedia();
        }
        // With no factory the layout is built for media "none".
        cssLayout = createCSSLayout(media, doc);

        defaultEventHandler = new DefaultActionHandler(this);
    }

    public final boolean isDisposed() {
        synchronized (this) {
            return wasDisposed;
        }
    }

    /**
     * Fires event 14 at the body of a normal document. For a frameset it fires at the element
     * found by search_unload_frameset_r, which may be null when no element has an onunload
     * attribute.
     */
    public void beforeUnload() {
        DElement result;
        if (!doc.isFrameset) {
            result = doc.getDBody();
        } else {
            result = search_unload_frameset_r(doc.getDocumentDElement());
        }
        doc.processEvent(14, result);
    }

    /**
     * Scans n's children from last to first and looks only at those with name id 34. It recurses
     * into each one before testing the child itself, so a match deeper inside wins over its
     * ancestor. The first match ends the search, n itself is never tested, and the result is null
     * when nothing matches.
     */
    private static DElement search_unload_frameset_r(DElement n) {
        DElement el = null;
        for (DNode l = n.getLastDChild(); l != null; l = l.prev) {
            if (l.getNameId() == 34) {
                DElement ll = (DElement) l;
                el = search_unload_frameset_r(ll);
                if (el != null) {
                    return el;
                }
                if (ll.getAttribute("onunload") != null) {
                    return ll;
                }
            }
        }
        return el;
    }

    /**
     * The flag is tested and set under the lock, so only the first call gets past this block. The
     * teardown runs outside the lock and releases frames, listeners, factory, layout, pool and
     * document before super.dispose.
     */
    public void dispose() {
        synchronized(this) {
            if (wasDisposed) {
                if (Debug.trace) {
                    Debug.traceStack("Double dispose, please report this to Example Vendor");
                }
                return;
            }
            wasDisposed = true;
        }

        if (framesetData != null) {
            framesetData.dispose();
        }
        framesetData = null;
        persistentDomListeners = null;
        defaultEventHandler = null;
        if (componentFactory != null) {
            componentFactory.dispose();
        }
        cssLayout.clear();
        objectPool.dispose();
        doc.clear();
        super.dispose();
    }

    /**
     * Creates the CSS layout for the given media.
     * @param media "screen", "none" or "print"; any other value is rejected.
     * For "print" on a frameset document no layout is created.
     * @param doc the DOM document.
     */
    protected CSSLayout createCSSLayout(String media, DDocument doc) {
        CSSMatcher matcher = new CSSMatcher(media, sdata, doc);
        CSSLayout layout = null;
        if (media.equals("screen") || media.equals("none")) {
            layout = new CSSLayout(sdata, doc, matcher);
        } else if (media.equals("print")) {
            // For print on a frameset document, layout stays null, so createPrinter then passes
            // null to ThePrinter.
            if (!doc.isFrameset) {
                ThePrinter printer = new ThePrinter(sdata, doc, matcher);
                layout = printer.getCSSLayout();
            }
        } else {
            throw new IllegalArgumentException();
        }
        return layout;
    }

    /**
     * Fills the caller's Dimension with the full laid-out size and returns that same instance.
     */
    public Dimension getDocumentDimension(Dimension dim) {
        dim.width = cssLayout.getWidth();
        dim.height = cssLayout.getHeight();
        return dim;
    }

    /**
     * Leaves dim untouched when no doc pane is bound yet.
     */
    public Dimension getViewDimension(Dimension dim) {
        if (cssLayout.docPane != null) {
            dim.width = cssLayout.docPane.getPaneWidth();
            dim.height = cssLayout.docPane.getPaneHeight();
        }
        return dim;
    }

    /**
     * Changes only the default, which takes effect at the next clear; it does not alter the
     * encoding of the current load.
     */
    public void setEncoding(String enc) {
        defaultEncoding = enc;
    }

    /**
     * Returns the default encoding, not the one chosen for the current load.
     */
    public String getEncoding()
    {
        return defaultEncoding;
    }

    /**
     * do_parse stores headers under "_http_" plus the lower-cased header name, so arg must be
     * lower case: getPageInfo("content-type") reads the Content-Type header.
     */
    public String getPageInfo(String arg) {
        return doc.getHttpProperty("_http_" + arg);
    }

    /**
     * A viewport "encoding" property overrides the default encoding. The pane exists only when a
     * factory is present and creates one, and otherwise the result is null.
     */
    public Component createComponent() {
        String enc = (String) getViewportProperty("encoding");
        if (enc != null) {
            defaultEncoding = enc;
        }
        if (componentFactory != null) {
            DocPaneXml docPane = componentFactory.createDocPane();
            if (docPane != null) {
                // 0 = auto, 1 = yes, 2 = no
                int scrolling = 0;
                // Matching is case-insensitive: "yes" gives 1, "no" gives 2, and a missing or
                // other value keeps 0.
                String scroll = (String) getViewportProperty("scrolling");
                if (scroll != null) {
                    if (scroll.equalsIgnoreCase("yes")) {
                        scrolling = 1;
                    } else if (scroll.equalsIgnoreCase("no")) {
                        scrolling = 2;
                    }
                }
                docPane.init(scrolling);
                docPane.bind(this, cssLayout);
                return docPane.getPaneComponent();
            }
        }
        return null;
    }

    /**
     * Builds a separate print layout over the same document each time it is called.
     */
    public StormPrinter createPrinter() {
        return new ThePrinter(createCSSLayout("print", doc));
    }

    void putBaseUrl(String url) {
        getPilotViewport().setBaseUrl(url);
    }

    /**
     * Asks the layout whether the named anchor exists.
     */
    public boolean refExists(String ref) {
        return cssLayout.refExists(ref);
    }

    /**
     * goto specified ref
     *
     * goto "top" - goto top of document for IE compatibility
     */
    public void gotoRef(String ref) {
        DocPane docPane = cssLayout.docPane;
        if (docPane == null) {
            return;
        }

        DNode nodeToFireON_GOTO = null;
        // A null ref scrolls to the top and fires event 30 at the body.
        if (ref == null) {
            docPane.setScrollPosition(0, 0);
            nodeToFireON_GOTO = doc.getDBody();
        } else {
            // A negative position means the layout knows no such ref. In that case only "top", in
            // any case, still scrolls to the top. Any other unknown ref leaves the scroll position
            // unchanged and fires no event.
            int docPos = cssLayout.getRefPos(ref);
            if (docPos >= 0) {
                // Only the vertical position follows the ref; the horizontal position is reset to
                // 0.
                docPane.setScrollPosition(0, docPos);
                if (ref != null) {
                    nodeToFireON_GOTO = cssLayout.getRefNode(ref);
                } else {
                    nodeToFireON_GOTO = doc.getDBody();
                }
            } else if ("top".equalsIgnoreCase(ref)) {
                docPane.setScrollPosition(0, 0);
                nodeToFireON_GOTO = doc.getDBody();
            }
        }

        if (nodeToFireON_GOTO != null) {
            doc.processEvent(30, nodeToFireON_GOTO);
        }
    }

    public final Document getDocument() {
        return getDDocument();
    }

    /**
     * Returns the DOM document of this pilot.
     */
    public DDocument getDDocument() {
        return doc;
    }

    final CSSLayout getCSSLayout() {
        return cssLayout;
    }

    public TheView getView() {
        return cssLayout.theView;
    }

    public DocPane getDocPane() {
        return cssLayout.docPane;
    }
    public String getSelectedText()
    {
        return cssLayout.selection.toString();
    }
    
    /**
     * Builds a new Search over the current document and layout on every call.
     */
    public Search getSearch()
    {
        return new Search(doc, cssLayout);
    }

    /**
     * Evaluates a script with the scripter of the given language.
     */
    Object doScriptEval(String language, String script, String sourceName, int sourceLine) {
        if (script == null || script.length() == 0) {
            return null;
        }
        Scripter scripter = getStorm().getScripter(language);
        if (scripter == null) {
            return null;
        }
        return scripter.eval(getPilotViewport(), script, sourceName, sourceLine);
    }

    /**
     * Returns true when no scripter exists for the language, which evalScriptHandlerListeners
     * treats like a handler that did not return false.
     */
    private boolean doScriptHandlerEval(String language, Object script, DynamicObject event, DynamicObject fthis) {
        Scripter scripter = getStorm().getScripter(language);
        if (scripter == null) {
            return true;
        }
        return scripter.evalEventHandler(getPilotViewport(), fthis, script, event);
    }

    /**
     * While do_parse is running, currentLexer is its lexer and the text is appended to the stream
     * being parsed. Otherwise the write starts a new document: the viewport is cleared, the base
     * URL is taken from a distinct context viewport, and a new lexer is created for
     * do_document_close to finish.
     */
    void do_document_write(String newtext) {
        boolean clearLexer = false;
        if (currentLexer == null) {
            Viewport vp = getPilotViewport();
            getStorm().clearViewportContent("text/html", vp);
            Viewport cvp = vp.getContextViewport();
            if (cvp != null && cvp != vp) {
                vp.setLocationUrl(cvp.getBaseUrl());
            }
            DOMBuilder db = new DOMBuilder(doc, this);
            currentLexer = new Lex2(db);
            lexerShouldFinishOnScriptEnd = true;
            clearLexer = true;
        }
        currentLexer.appendGeneratedContent(newtext);
        try {
            // The first argument is true only on the write that created the lexer. Parse errors
            // are only logged, so script execution continues.
            currentLexer.parse(clearLexer, false);
        } catch (IOException ex) {
            if (Debug.ex) {
                Debug.ex(ex);
            }
        }
    }

    void do_document_close() {

        /* After this currentLexer will be null. All subsequent document.writes will
         * use another DOM document.
         */
        if (currentLexer != null && lexerShouldFinishOnScriptEnd) {
            lexerShouldFinishOnScriptEnd = false;
            try {
                // The second argument is true only here, on the final parse of a document started
                // by do_document_write.
                currentLexer.parse(false, true); 
            } catch (IOException e) {
                if (Debug.ex) {
                    Debug.ex(e);
                }
            }
            currentLexer = null;
            // A null location means no fragment is scrolled to, but frames, margins and meta
            // refresh are still processed.
            finalize_parsing(null);
        }
    }

    /**
     * Reads the system properties again on every call, so later changes apply at the next refresh
     * or clear.
     */
    private void checkLayoutProperties() {
        cssLayout.doImageAnimation = Defs.sysPropertyBoolean(
            "ice.pilots.html4.imageAnimation", true);

        try {
            String minFontSize = Defs.sysProperty("ice.pilots.html4.minFontSize");
            if (minFontSize != null) {
                // Values below 4 or unparsable (giving -1) are ignored: "3" is dropped and "12"
                // becomes the minimum size.
                int minsz = CSSUtil.parseInt(minFontSize, -1);
                if (minsz >= 4) {
                    sdata.fontCache.setMinFontSize(minsz);
                }
            }
            String baseFontSize = Defs.sysProperty("ice.pilots.html4.baseFontSize");
            if (baseFontSize != null) {
                int basesz = CSSUtil.parseInt(baseFontSize, -1);
                if (basesz >= 4) {
                    sdata.fontCache.setBaseFontSize(basesz);
                }
            }
            String baseFontFamily = Defs.sysProperty("ice.pilots.html4.baseFontFamily");
            if (baseFontFamily != null) {
                sdata.fontCache.setBaseFontFamily(baseFontFamily);
            }
        } catch (NumberFormatException e) {
        }
    }

    /**
     * Recalculates document, repaints it and updates scrollbars
     */
    public void refresh() {
        checkLayoutProperties();
        doc.mutate();
        cssLayout.validateLayout();
    }

    /**
     * Zooms the content at the given percent.
     */
    protected void setZoom(int arg) {
        // Delegates the zoom percentage straight to the layout.
        cssLayout.setLayoutZoom(arg);
    }

    /**
     * Drops the layout's state; resume rebuilds it through refresh.
     */
    public void suspend() {
        if (cssLayout != null) {
            cssLayout.clear();
        }
    }

    public void resume() {
        refresh();
    }

    /**
     * Clear this pilot
     * @param contentType content type of loaded content
     */
    public void clear(String contentType) {
        synchronized (this) {
            noLayoutUpdate++;
        }
        try {
            do_clear(contentType);
        } finally {
            synchronized (this) {
                noLayoutUpdate--;
            }
        }
    }

    /**
     * Resets all per-load state in order: image permission, frames, layout, object pool, document,
     * HTML mode, encoding and title.
     */
    private void do_clear(String contentType) {
        allowedToLoadImages = true;

        if (framesetData != null) {
            framesetData.dispose();
        }
        framesetData = null;

        cssLayout.clear();

        objectPool.dispose();
        objectPool = new ObjectPool(this);

        doc.clear();

        if (CSSLayout.forceGC) {
            System.gc();
        }

        String lowerType = contentType.toLowerCase();
        if (Debug.trace) {
            Debug.trace("contentType ==" + contentType + " lowerType == " + lowerType);
        }

        // For "text/html; charset=UTF-8", "html" sits at index 5, so HTML mode is on. For
        // "text/plain" it is off, and any type containing "unknown" also turns HTML mode on.
        if (((lowerType.indexOf("html") <= 0)) && (lowerType.indexOf("unknown") < 0)) {
            doc.setHtmlMode(false);
        } else {
            doc.setHtmlMode(true);
        }

        // Starts from the default encoding. For "text/html; charset=ISO-8859-1" the trimmed text
        // after '=' becomes "ISO-8859-1", and a "charset" at index 0 is ignored.
        encoding = defaultEncoding;

        int firstEq = lowerType.indexOf("charset");
        if (firstEq > 0) {
            firstEq = contentType.indexOf('=', firstEq);
            if (firstEq > 0) {
                encoding = contentType.substring(firstEq + 1).trim();
            }
        }
        // Unlocked so that do_parse decides again from the new loader's headers.
        lockedEncoding = false;

        //Sync CSS properties with System ones
        checkLayoutProperties();

        // Tells listeners that the title is now empty.
        firePropertyChange("title", null, "");
    }

    public void stopImageAnimation() {
        cssLayout.doImageAnimation = false;
    }

    /**
     * Stops image loading.
     *
     * This doesn't stop image animation.
     */
    public void stopLoading() {
        allowedToLoadImages = false;
        objectPool.stopImageLoading();
    }

    /**
     * Reacts to low memory by stopping image loading; layout and document are kept.
     */
    public void onLowMemory() {
        stopLoading();
    }

    /**
     * The listener array is replaced under the pilot's lock so that add and remove calls from
     * different threads do not lose updates.
     */
    public void addPersistentDOMEventListener(String id, EventListener listener, boolean bubbles) {
        synchronized (this) {
            persistentDomListeners = DNodeListeners.addEventListener(persistentDomListeners, id, bubbles, listener);
        }
    }

    public void removePersistentDOMEventListener(String id, EventListener listener, boolean bubbles) {
        synchronized (this) {
            persistentDomListeners = DNodeListeners.removeEventListener(persistentDomListeners, id, bubbles, listener);
        }
    }

    public DefaultEventHandler getDefaultEventHandler() {
        return defaultEventHandler;
    }

    /**
     * Rejecting null keeps getDefaultEventHandler non-null until dispose clears it.
     */
    public void setDefaultEventHandler(DefaultEventHandler h) {
        if (h == null) {
            throw new IllegalArgumentException();
        }
        defaultEventHandler = h;
    }

    public void setKeyHandler(KeyAdapter keyHandler) {
        defaultEventHandler.setKeyHandler(keyHandler);
    }

    /**
     * Acts only when both the view and the pane exist; otherwise the call is ignored.
     */
    public void setCursorChangeable(boolean changeable) {
        if (cssLayout.theView != null && cssLayout.docPane != null) {
            cssLayout.docPane.setCursorChangeable(changeable);
        }
    }

    /**
     * Do parsing.
     * Opens input stream and call DOM constructor.
     */
    public void parse(ContentLoader cl) throws IOException {
        isFromHistory = cl.isFromHistory();
        synchronized (this) {
            noLayoutUpdate++;
        }
        try {
            setCursor(Cursor.WAIT_CURSOR);
            do_parse(cl);
        } catch (IOException e) {
            setCursor(Cursor.DEFAULT_CURSOR);
            throw e;
        } finally {
            synchronized (this) {
                noLayoutUpdate--;
            }
        }
        if (!getPilotViewport().isStopRequested()) {
            finalize_parsing(cl.getLocation());
        }
        setCursor(Cursor.DEFAULT_CURSOR);
    }

    public void setCursor(int type) {
        // Ignored when no pane is bound, for example before createComponent.
        DocPane docPane = getDocPane();
        if (docPane == null) {
            return;
        }
        docPane.setCursor(type);
    }

    /**
     * The lexer is published in currentLexer so that document.write during parsing appends to it.
     * The outer finally clears it whatever happens.
     */
    private void do_parse(ContentLoader cl) throws IOException {
        DOMBuilder db = new DOMBuilder(doc, this);
        Lex2 lex = new Lex2(db);
        currentLexer = lex;

        // The loader's cookie set wins; the storm-wide set is the fallback.
        doc.cookieSet = cl.getCookieSet();
        if (doc.cookieSet == null) {
            doc.cookieSet = sdata.getCookieSet();
        }

        try {
            // A charset on the loader's Content-Type locks the encoding, so neither the
            // http.useCharset path below nor the lexer may change it.
            String charset = extractCharset(cl.getContentType());
            if (charset != null) {
                encoding = charset;
                lockedEncoding = true;
            }

            // Header indices start at 1, and the loop stops at the first null key or value.
            for (int i = 1;; i++) {
                String key = cl.getHeaderFieldKey(i);
                String value = cl.getHeaderField(i);
                if (key == null || value == null) break;

                // Set-Cookie headers go to the document's cookies and are not stored as "_http_"
                // properties.
                if (key.equalsIgnoreCase("set-cookie")) {
                    doc.setCookie(value);
                } else {
                    // Only when the system property http.useCharset is "true" and the encoding is
                    // not locked can a Content-Type header supply the charset.
                    String useCharset = System.getProperty("http.useCharset");
                    if (useCharset != null && useCharset.equalsIgnoreCase("true") && !lockedEncoding) {
                       if (key.equalsIgnoreCase("content-type")) {
                            charset = extractCharset(value);
                            if (charset != null) {
                                encoding = charset;
                            }
                        }
                    }
                    doc.setHttpProperty("_http_" + key.toLowerCase(), value);
                }
            }
            // Any failure reading the referer is ignored, so the load goes on without it.
            try {
                String value = cl.getRequestProperty("referer");
                if (value != null) {
                    doc.setHttpProperty("_http_referer", value);
                }
            } catch (Throwable t) {
            }

            InputStream src = cl.getInputStream();
            // A null stream is reported as an IOException naming the location.
            if (src == null) {
                throw new IOException("Could not connect to: " + cl.getLocation());
            }

            String location = cl.getLocation();
            if (location != null) {
                firePropertyChange("location", null, location);
            }

            // The document first gets the guessed encoding. After parsing it gets the encoding the
            // lexer actually used, which may differ.
            doc.setDefaultCharset(encoding);
            lex.setInputStream(src, encoding);
            lex.setLockedEncoding(lockedEncoding);
            try {
                lex.parse();

                if (Debug.trace && doc == null) {
                    Debug.trace("do_parse: Document is null");
                }
                if (doc != null) {
                    doc.setDefaultCharset(lex.getEncoding());
                }
            } catch (OutOfMemoryError e) {
                throw new ICEException(1, 3, 2);
            } catch (RuntimeException ex2) {
                if (Debug.ex) {
                    Debug.ex(ex2);
                }
                if (Debug.trace) {
                    Debug.trace("Do not be scared - this exception is caught!");
                }
                throw new IOException("Parsing problem");
            } catch (IOException ex) {
                throw ex;
            } finally {
                src.close();
            }
        } finally {
            currentLexer = null;
        }
    }

    /**
     *
     * Try to extract charset for a given content type
     * section of content type.  This section is
     * in the form "text/html; charset=ISO-8859-1"
     *
     * @param cType - Content_type header value.
     */
    private String extractCharset(String cType) {
        String charset = null;
        int charsetStart;
        int pos = -1;
        if ((charsetStart = cType.toLowerCase().indexOf("charset")) != -1
            && (pos = cType.indexOf('=', charsetStart)) != -1
            && pos != (cType.length() - 1)) {

            pos++;
            charset = cType.substring(pos).trim();
        }
        return charset;
    }

    /**
     * Finalize document rendering.
     *
     * For a frameset, fires the rendering end events; otherwise refreshes the layout.
     */
    public void parsingDone() {
        if (doc != null && doc.isFrameset && framesetData != null) {
            firePropertyChange("contentRendering", null, "end");
            firePropertyChange("outstandingImages", null, "0");
        } else if (doc != null) {
            cssLayout.refresh(true);
        }
    }

    /**
     * Finalize document parsing
     *
     * @see ThePilot#parse(ContentLoader cl)
     */
    private void finalize_parsing(String location) {

        if (Debug.trace && doc == null) {
            Debug.trace("finalize_parsing: Document is null");
        }

        if (doc == null) {
            return;
        }

        if (doc.isFrameset && !viewNoframes && !loadSingleOnly) {
            processFrameset();
        } else {
            // "page.html#sec" makes the layout wait for ref "sec". A trailing "#" with nothing
            // after it is ignored.
            if (location != null) {
                int hashPos = location.indexOf('#');
                if (hashPos >= 0) {
                    hashPos++;
                    if (hashPos < location.length()) {
                        String ref = location.substring(hashPos);
                        cssLayout.setWaitForRef(ref);
                    }
                }
            }
            // These viewport properties are set on frame viewports by processFrameset and are
            // copied onto the body as attributes 58 and 57.
            String marginwidth = (String) getViewportProperty("marginwidth");
            String marginheight = (String) getViewportProperty("marginheight");
            if (marginwidth != null || marginheight != null) {
                DElement body = doc.getDBody();
                if (body != null) {
                    if (marginwidth != null) {
                        body.setAttribute(58, marginwidth);
                    }
                    if (marginheight != null) {
                        body.setAttribute(57, marginheight);
                    }
                    doc.mutate();
                }
            }
        }
        // check for meta refresh in <head>
        DElement head = doc.getHead();
        // Only direct children of head with name id 34... are not used here: the scan takes
        // children with name id 57 whose attribute 49 equals "refresh" in any case. Each match
        // passes its attribute 31 to setupRefresh, so several matches each schedule a refresh.
        if (head != null) {
            for (DNode l = head.getFirstDChild(); l != null; l = l.next) {
                if (l.getNameId() == 57) {
                    DElement ll = (DElement) l;
                    String value = ll.getAttribute(49);
                    if (value != null && value.equalsIgnoreCase("refresh")) {
                        value = ll.getAttribute(31);
                        if (value != null) {
                            setupRefresh(value);
                        }
                    }
                }
            }
        }
    }

    /**
     * Scrollbars are updated only after the lexer is gone and only when both a body and a pane
     * exist.
     */
    void onLayoutEnd() {
        firePropertyChange("contentRendering", null, "end");

        if (currentLexer==null) {
            DElement body;
            if ((body = doc.getDBody()) != null && cssLayout.docPane != null) {
                cssLayout.docPane.updateScrollbars(doc.isRTL());
            }
        }
    }

    /**
     * With a body, event 13 is dispatched to it. Without a body, the frameset's onload is sent
     * instead, if frame data exists.
     */
    public void onLoadingDone() {

        firePropertyChange("contentRendering", null, "finished");
        objectPool.fireOutstandingImagesEvent();

        DElement body;
        if ((body = doc.getDBody()) != null) {
            doc.processEvent(doc.createDOMEvent(13, body));
        } else {
            if (framesetData != null) {
                framesetData.sendFramesetOnload();
            }
        }
    }

    boolean canLoadImages() {
        return allowedToLoadImages ;
    }

    /**
     * Updates the frameset info from the element's cols and rows attributes.
     * @param body node to update
     */
    void updateFrameset(DElement body) {
        if (body == null || framesetData == null) {
            return;
        }
        String colsString = body.getAttribute(28);
        String rowsString = body.getAttribute(92);

        int cols[] = null;
        int colTypes[] = null;
        if (colsString != null) {
            CoordsList colsList = new CoordsList(colsString);
            cols = colsList.getListOfValues();
            colTypes = colsList.getListOfTypes();
        } else {
            // A missing cols or rows attribute is treated as a single track of 100 percent.
            cols = new int[1]; cols[0] = 100;
            colTypes = new int[1]; colTypes[0] = CoordsList.PERCENT;
        }
        int rows[] = null;
        int rowTypes[] = null;
        if (rowsString != null) {
            CoordsList rowsList = new CoordsList(rowsString);
            rows = rowsList.getListOfValues();
            rowTypes = rowsList.getListOfTypes();
        } else {
            rows = new int[1]; rows[0] = 100;
            rowTypes = new int[1]; rowTypes[0] = CoordsList.PERCENT;
        }
        framesetData.updateFramesetInfo(body, cols, colTypes, rows, rowTypes);
    }

    /**
     * Create frameset document
     */
    protected void processFrameset() {
        NodeList lframesets = doc.getElementsByTagName("frameset");
        if (lframesets.getLength() == 0) return;

        // Any earlier frame data is released before the new frame data is built.
        if (framesetData != null) {
            framesetData.dispose();
        }

        FramesetData fs = new FramesetData(this);

        StormBase base = getStorm();

        Vector urlActions = new Vector();
        Vector subViewports = new Vector();

        int framesetNum = 1;

        // body here is the first frameset element in document order, not the document body; the
        // walk stops on returning to it.
        DNode body = (DNode) lframesets.item(0);
        DNode node = body;
        do {
            DElement nelement = (DElement) node;
            if (nelement.tagId == 34) {
                // see if onresize is set for this frameset

                if (nelement.getAttribute(123) != null) {
                    fs.addOnresizeListener(new OnresizeListener(nelement, doc));
                }

                // get cols and rows

                String colsString = nelement.getAttribute(28);
                String rowsString = nelement.getAttribute(92);

                int cols[] = null;
                int colTypes[] = null;
                if (colsString != null) {
                    CoordsList colsList = new CoordsList(colsString);
                    cols = colsList.getListOfValues();
                    colTypes = colsList.getListOfTypes();
                } else {
                    cols = new int[1]; cols[0] = 100;
                    colTypes = new int[1]; colTypes[0] = CoordsList.PERCENT;
                }

                int rows[] = null;
                int rowTypes[] = null;
                if (rowsString != null) {
                    CoordsList rowsList = new CoordsList(rowsString);
                    rows = rowsList.getListOfValues();
                    rowTypes = rowsList.getListOfTypes();
                } else {
                    rows = new int[1]; rows[0] = 100;
                    rowTypes = new int[1]; rowTypes[0] = CoordsList.PERCENT;
                }

                FramesDivider divider = null;
                // framesetNum stays 1 only until the outermost frameset is seen. That one gets a
                // null divider, while each nested frameset gets its own divider.
                if (framesetNum == 1) {   // root frameset started
                    framesetNum = 0;
                } else {
                    // create FramesDivider - divider of this frameset

                    Component framesDividerComponent =
                            cssLayout.docPane.createFramesDividerComponent();
                    divider = new FramesDivider(framesDividerComponent);

                    String noresize = nelement.getAttribute(65);
                    if (framesDividerComponent != null &&
                        (noresize == null || noresize.equalsIgnoreCase("false"))) {
                        framesDividerComponent.addMouseListener(divider);
                        framesDividerComponent.addMouseMotionListener(divider);
                    }

                    DElement parent = (DElement) nelement.getDParent();
                    // Border settings are read from the parent element of this frameset.
                    String frameborder = parent.getAttribute(43);
                    if (frameborder != null) {
                        divider.setProperty("frameborder", frameborder);
                    }

                    String border = parent.getAttribute(13);
                    if (border != null) {
                        divider.setProperty("border", border);
                    }
                }
                fs.beginFrameset(nelement, cols, colTypes, rows, rowTypes, divider);

            } else if (nelement.tagId == 33) {
                String url = nelement.getAttribute(102);
                String name = nelement.getAttribute(63);

                // A missing src becomes empty, and such a frame is cleared but never loaded. A
                // non-empty src is resolved against the document.
                if (url == null) {
                    url = "";
                }
                if (url.length() > 0) {
                    url = doc.resolveUrl(url);
                }
                // An empty name is treated like no name.
                if (name != null && name.length() == 0) {
                    name = null;
                }

                Viewport vp = new Viewport(getStorm(), name);
                vp.setFrameArrayMember();

                Component framesDividerComponent =
                    cssLayout.docPane.createFramesDividerComponent();
                FramesDivider divider = new FramesDivider(framesDividerComponent);
                // Only children that addFramesetChild accepts are recorded. subViewports and
                // urlActions stay aligned index by index, so the later loops can pair them.
                if (fs.addFramesetChild(vp, divider)) {
                    subViewports.addElement(vp);
                    urlActions.addElement(url);
                    
                    String sc = nelement.getAttribute(97);
                    if (sc != null) {
                        vp.setProperty("scrolling", sc);
                    }
                    String mw = nelement.getAttribute(58);
                    if (mw != null) {
                        vp.setProperty("marginwidth", mw);
                    }
                    String mh = nelement.getAttribute(57);
                    if (mh != null) {
                        vp.setProperty("marginheight", mh);
                    }

                    DElement parent = (DElement) nelement.getDParent();
                    String frameborder = parent.getAttribute(43);
                    if (frameborder != null) {
                        divider.setProperty("frameborder", frameborder);
                    }

                    String border = parent.getAttribute(13);
                    if (border != null) {
                        divider.setProperty("border", border);
                    }

                    String noresize = nelement.getAttribute(65);
                    if (framesDividerComponent != null &&
                        (noresize == null || noresize.equalsIgnoreCase("false"))) {
                        framesDividerComponent.addMouseListener(divider);
                        framesDividerComponent.addMouseMotionListener(divider);
                    }
                }
            }

            if (nelement.tagId == 34 &&
                node.getFirstDChild() != null) {
                node = node.getFirstDChild();
            } else {
                // Climbing out of the tree calls endFrameset for each id-34 element passed, which
                // closes the matching beginFrameset.
                while (node != body && node.next == null) {
                    node = node.parent;
                    if (node.getNameId() == 34) {
                        fs.endFrameset();
                    }
                }
                if (node != body) {
                    node = node.next;
                }
            }
        } while (node != body);

        // we have FramesetData for this viewport - remove Pilot
        // component from it

        Viewport viewport = getPilotViewport();
        // This pilot's own component gives way to the frame viewports.
        viewport.removePilotComponent();

        // add all subviewports to the pilot viewport

        int n = subViewports.size();
        for (int i = 0; i != n; i++) {
            Viewport vp = (Viewport) subViewports.elementAt(i);
            vp.setContainer(viewport.getContainer());
            viewport.addChild(vp);
        }

        // The new frame data is stored before any child load starts.
        framesetData = fs;

        n = subViewports.size();
        for (int i = 0; i != n; i++) {
            Viewport vp = (Viewport) subViewports.elementAt(i);
            String url = (String) urlActions.elementAt(i);
            base.clearViewportContent("text/html", vp);
            // Pages restored from history load nothing here and instead fire "childrenReady"
            // below.
            if (url.length() != 0 && !isFromHistory) {
                ContentLoader cl = getUrlMaster().createLoader(url);
                cl.setReferer(doc.getBaseUrl());
                // When isLoadedSynchronously is set, each frame is rendered fully before the next
                // one starts.
                if (isLoadedSynchronously) {
                    base.renderViewportContentFully(cl, vp);
                } else {
                    base.renderViewportContent(cl, vp);
                }
            }
        }
        if (isFromHistory) {
            firePropertyChange("viewport", null, "childrenReady");
        }
    }

    /**
     * Returns false in one case only: a form element handler for event type 19 when that element
     * is not the event target.
     */
    protected boolean allowedToRunHandler(DOMEvent event, DNode n) {
        int typeId = event.getTypeId();

        // Change handlers of form elements run only at the event target.
        if (typeId == 19) {
            if (n instanceof DFormElement) {
                if (event.getTarget() != n) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Create "this" object for script handler calls from evalScriptHandlerListeners.
     */
    protected DynamicObject getScriptHandlerThis(DNode mtarget, DOMEvent event) {
        DynamicObject fthis = mtarget;
        if ((mtarget.tagId == 13 || mtarget.tagId == 34)
            && (event.typeId == 13 || event.typeId == 14)) {
            fthis = null;
        }
        return fthis;
    }

    /**
     * A handler result of false prevents the default action. For event types 5 and 7 the result is
     * inverted, so a result of true prevents it. Nothing runs when the function is null or
     * allowedToRunHandler refuses.
     */
    protected void evalScriptHandlerListeners(DNode mtarget, DOMEvent event, Object jsFunction) {
        if (jsFunction == null) return;
        if (!allowedToRunHandler(event, mtarget)) return;
        boolean notfalse = doScriptHandlerEval("ECMAScript", jsFunction, event,
                getScriptHandlerThis(mtarget, event));

        // Events that behave opposite way...

        if (event.typeId == 5
         || event.typeId == 7) {
            notfalse = !notfalse;
        }

        if (!notfalse) {
            event.preventDefault();
        }
    }

    /**
     * Adds a named colour to the CSS colour table through CSSUtil.
     */
    public static void addColorDefinition(String name, Color c) {
        CSSUtil.addColorDefinition(name, c);
    }

    /**
     * Looks up the user style sheet through the storm's shared data.
     */
    public static DStyleSheet getUserStyleSheet(StormBase storm) {
        StormData sd = StormData.get(storm);
        return CSSManager.getUserStyle(sd);
    }

    /**
     * Builds an option element as the Option constructor. With no arguments the option is empty, a
     * null argument becomes "", and arguments beyond the second are ignored.
     */
    protected Object script_createOption(final Object[] args) {
        DOptionElement option = (DOptionElement) doc.createElement(63);
        if (args.length >= 1) {
            Object text = args[0];
            option.setText(text == null ? "" : text.toString());
            if (args.length >= 2) {
                Object value = args[1];
                option.setValue(value == null ? "" : value.toString());
            }
        }
        return option;
    }

    /**
     * Only the one exact, case-sensitive identifier tested here yields a new empty document from
     * the same DOM; any other identifier yields null.
     */
    protected Object script_createActiveXObject(String id) {
        if ("Msxml2.DOMDocument".equals(id)) {
            if (Debug.trace) Debug.trace("WindowObj.script_ActiveXObject 2");
            return doc.getDom().createDDocument(this, false);
        } else {
            return null;
        }
    }

    protected Object script_getDOMImplementation() {
        return doc.getDom();
    }

    public final DynamicObject getDocumentObject() {
        return getDDocument();
    }

    /**
     * Passes the request on to the view; this needs getView to return a view.
     */
    public void updateFrameList() {
        TheView theView = getView();
        theView.updateFrameList();
    }

    /**
     * Holds the form state and scroll offsets that getSnapshot captures and applySnapshot puts
     * back.
     */
    private static class Snapshot {
        /**
         * Names keys (String) points to Boolean (radio/checkbox) or String (others)
         */
        HashArray inputNames;
        int scrollX, scrollY;
    }

    /**
     * Keys: text and hidden inputs by name with a String value. Checkboxes use the name with a
     * Boolean, and radios use name_value with a Boolean (radios with no value attribute are
     * skipped). Textareas use the name with their value, and each option of a named select uses
     * name_index. A later element with the same key overwrites an earlier one.
     */
    public Object getSnapshot() {
        DDocument doc = (DDocument) getDocument();
        if (doc == null) {
            return null;
        }

        HashArray inputNames = new HashArray(Defs.NO_SYNCHRONIZATION);
        Object x = null;

        NodeList inputs = doc.getElementsByTagName("input");
        if (inputs != null) {
            for (int i = 0; i < inputs.getLength(); i++) {
                DInputElement inputElement = (DInputElement) inputs.item(i);
                String nam;
                String typ;
                if ((nam = inputElement.getName()) != null && (typ = inputElement.getType()) != null) {

                    if (typ.equals("text") || typ.equals("hidden")) {
                        x = inputElement.getValue();
                        inputNames.put(nam, x);
                    } else if (typ.equals("checkbox")) {
                        x = new Boolean(inputElement.getChecked());
                        inputNames.put(nam, x);
                    } else if (typ.equals("radio")) {
                        if (inputElement.getAttribute("value") != null) {
                            x = new Boolean(inputElement.getChecked());
                            inputNames.put(nam + "_" + inputElement.getAttribute("value"), x);
                        }
                    }
                }
            }
        }

        NodeList textareas = doc.getElementsByTagName("textarea");
        if (textareas != null) {
            for (int i = 0; i < textareas.getLength(); i++) {
                DTextAreaElement textAreaElement = (DTextAreaElement) textareas.item(i);
                String name = textAreaElement.getName();
                if (name != null) {
                    String value = textAreaElement.getValue();
                    if (value != null) {
                        inputNames.put(name, value);
                    }
                }
            }
        }

        NodeList selects = doc.getElementsByTagName("select");
        if (selects != null) {
            for (int i = 0; i < selects.getLength(); i++) {
                DSelectElement selectElement = (DSelectElement) selects.item(i);
                String name;
                if ((name = selectElement.getName()) != null) {
                    for (int j = 0; j < selectElement.getLength(); j++) {
                        DOptionElement opt = (DOptionElement) selectElement.item(j);
                        // A select named "color" with three options gives keys color_0, color_1
                        // and color_2.
                        inputNames.put(name + "_" + j, new Boolean(opt.getSelected()));
                    }
                }
            }
        }

        // The map is sealed before it is stored.
        inputNames.sealObject();
        Snapshot snapshot = new Snapshot();
        snapshot.inputNames = inputNames;
        snapshot.scrollX = getDocPane().getScrollX();
        snapshot.scrollY = getDocPane().getScrollY();
        return snapshot;
    }

    /**
     * Reads the same keys that getSnapshot wrote and casts them back to the types written there. A
     * key that is missing leaves its element unchanged, for example when the form changed between
     * visits.
     */
    public void applySnapshot(Object obj) {
        DDocument doc = (DDocument) getDocument();
        Snapshot snapshot = (Snapshot) obj;
        HashArray inputNames = snapshot.inputNames;
        if ((doc == null) || (inputNames == null)) {
            return;
        }
        Object x = null;

        NodeList inputs = doc.getElementsByTagName("input");
        for (int i = 0; i < inputs.getLength(); i++) {
            DInputElement inputElement = (DInputElement) inputs.item(i);
            String name;
            String typ;

            if ((name = inputElement.getName()) != null && (typ = inputElement.getType()) != null) {
                if (typ.equals("text") || typ.equals("hidden")) {
                    x = inputNames.get(name);
                    if (x != null) {
                        inputElement.setValue((String) x);
                    }
                } else if (typ.equals("checkbox")) {
                    x = inputNames.get(name);
                    if (x != null) {
                        inputElement.setChecked((Boolean) x);
                    }
                } else if (typ.equals("radio")) {
                    if (inputElement.getAttribute("value") != null) {
                        x = inputNames.get(name + "_" + inputElement.getAttribute("value"));
                        if (x != null) {
                            inputElement.setChecked((Boolean) x);
                        }
                    }
                }
            }
        }

        NodeList textareas = doc.getElementsByTagName("textarea");
        for (int i = 0; i < textareas.getLength(); i++) {
            DTextAreaElement textAreaElement = (DTextAreaElement) textareas.item(i);
            String name = textAreaElement.getName();
            if (name != null) {
                x = inputNames.get(name);
                if (x != null) {
                    textAreaElement.setValue((String) x);
                }
            }
        }

        NodeList selects = doc.getElementsByTagName("select");
        for (int i = 0; i < selects.getLength(); i++) {
            DSelectElement selectElement = (DSelectElement) selects.item(i);
            String name = selectElement.getName();
            if (name != null) {
                for (int j = 0; j < selectElement.getLength(); j++) {
                    DOptionElement opt = (DOptionElement) selectElement.item(j);
                    x = inputNames.get(name + "_" + j);
                    if (x != null) {
                        opt.setSelected(((Boolean) x).booleanValue());
                    }
                }
            }
        }

        // The scroll position is handed to the layout as a preset, not set on the pane directly.
        cssLayout.setPresetScrollPosition(snapshot.scrollX, snapshot.scrollY);
    }

     /**
      * Runs the toolkit call inside a privileged block; -1 for width and height asks for the image
      * at its own size. The result is true only when the block returns the Boolean.TRUE constant,
      * which is why the comparison by identity works.
      */
     static boolean prepareImage(final Image image, final ImageObserver observer) {
        final Toolkit toolkit = Toolkit.getDefaultToolkit();
        return Boolean.TRUE == SecurityKit.doPrivileged(new BoxedCode() {
            public Object run() {
                return toolkit.prepareImage(image, -1, -1, observer) ? Boolean.TRUE : Boolean.FALSE;
            }
        });
    }

    /**
     * Parse the meta refresh and put the code to the eventThread.
     */
    void setupRefresh(String value) {
        int valueLengthOffset = 0;
        int valueLength = value.length();
        int s;
        int e;
        s = CharKit.trimStart(value, valueLengthOffset, valueLength);
        e = CharKit.trimEnd(value, s, valueLength);
        int idx = value.indexOf(';', s);
        if (idx < 0) {
            idx = value.indexOf(',', s);
        }
        int t = -1;
        if (idx >= 0) {
            // The part before the separator is the delay in seconds, or -1 when it is not a
            // number.
            t = CSSUtil.parseInt(value, s, idx, -1);
            s = CharKit.trimStart(value, idx + 1, e);
        }
        if (value.regionMatches(true, s, "url=", 0, 4)) {
            s += 4;
            s = CharKit.trimStart(value, s, e);
        }

        if (s != e) {
            char c = value.charAt(s);
            if (c == '\'' || c == '"') {
                s++;
                idx = value.indexOf(c, s);
                if (idx >= 0) {
                    e = idx;
                }
            }
        }
        // With no delay yet, the remaining text is tried as a number. If that works it counts as
        // the delay and the link becomes empty.
        if (t < 0) {
            t = CSSUtil.parseInt(value, s, e, -1);
            if (t >= 0) {
                s = e;
            }
        }
        String link;
        if (s == e) {
            link = doc.getBaseUrl();
        } else {
            link = doc.resolveUrl(value.substring(s, e));
        }

        if (link == null) return;

        // A missing delay becomes 0; otherwise seconds are turned into milliseconds, so 5 gives
        // 5000.
        int delay = 0;
        if (t >= 0) {
            delay = t * 1000;
        }

        RefreshItem refresh = new RefreshItem(doc, link, delay);
        refresh.postToEventThread(delay);
    }

    /**
     * The document id is captured now so that the download can be dropped if the document changes.
     * The thread is a daemon, so it does not keep the JVM alive.
     */
    void startDownload(String uri, final Object callback, final Scripter scripter) {
        int docId = getPilotViewport().getDocumentId();
        Thread downloader = new ThePilotClosure2(this, uri, callback, scripter, docId);
        downloader.setDaemon(true);
        downloader.start();
    }

    /**
     * The document id is checked before opening, after opening and after reading, so a navigation
     * at any of these points drops the result. An IOException is only logged, and the callback is
     * never called.
     */
    void do_download(String uri, final Object callback, final Scripter scripter, int docId) {
        if (docId != getPilotViewport().getDocumentId()) {
            return;
        }
        uri = doc.resolveUrl(uri);
        final String str;
        try {
            Reader r = doc.openUrlReader(uri);
            try {
                if (docId != getPilotViewport().getDocumentId()) {
                    return;
                }
                str = IOKit.readAllStr(r, 4096);
            } finally {
                r.close();
            }
        } catch (IOException ex) {
            if (Debug.ex) {
                Debug.ex(ex);
            }
            return;
        }

        if (docId != getPilotViewport().getDocumentId()) {
            return;
        }

        // The callback is posted to the event thread tagged with docId and receives the whole text
        // as its only argument.
        DocAction r = new DocAction(doc, docId) {
            protected void doit(DDocument d) { 
                scripter.evalCallback(ThePilot.this.getPilotViewport(),
                        callback,
                        new Object[] {str});
            }
        };
        r.postToEventThread(0L);
    }

    /**
     * Dispatches on length, and for length 6 also on the third character, before a full
     * comparison. "onblur", "onload", "onfocus" and "onunload" give 69, 77, 73 and 86, and any
     * other name gives -1.
     */
    private int IE_nameToWinBodySharedAttr(String name) {
        int id = 0;
        int len = name.length();
        String first = null;
        if (len == 6) {
            char c = name.charAt(2);
            if (c == 'b') {
                first = "onblur";
                id = 70;
            } else if (c == 'l') {
                first = "onload";
                id = 78;
            }
        } else if (len == 7) {
            first = "onfocus";
            id = 74;
        } else if (len == 8) {
            first = "onunload";
            id = 87;
        }
        // Identity is checked before equals() for interned names.
        if (first != null && first != name && !first.equals(name)) {
            id = 0;
        }
        return id - 1;
    }

    /**
     * The map is created on first use and holds values keyed by attribute id.
     */
    private void tmpStoreBodyEventHandlers(int id, Object obj) {
        if (tmpBodyEventHandlers == null) {
            tmpBodyEventHandlers = new HashArray();
        }
        tmpBodyEventHandlers.put(id, obj);
    }

    private Object getTmpStoredBodyEventHandlers(int id) {
        HashArray h = tmpBodyEventHandlers;
        return h != null ? h.get(id) : null;
    }

    /**
     * The map is detached before its values are copied to the body, and it is dropped even when no
     * body exists yet, in which case the stored handlers are lost.
     */
    void moveToBodyTmpBodyEventHandlers() {
        HashArray h = tmpBodyEventHandlers;
        tmpBodyEventHandlers = null;
        if (h != null) {
            DElement body = doc.getDBody();
            if (body != null) {
                HashArray.Iterator it = h.newIterator();
                it.start();
                while (!it.done()) {
                    HashArray.Entry e = it.entry();
                    body.setDAttr(e.index(), e.value, false);
                    it.next();
                }
            }
        }
    }

    /**
     * A negative id yields a wrapped method and a positive id a field value. For the body-shared
     * handler names, the value comes from the body, or from the temporary store until a body
     * exists. Everything else goes to super.
     */
    public Object getDynamicValueOnWindow(DynamicObject base, String name, DynEnv env) {
        int id = toDynamicId(name);
        if (id < 0) {
            return env.wrapMethod(base, name);
        } else if (id > 0) {
            return getDynamicValueOnWindow(id, env);
        }

        int bodyAttr = IE_nameToWinBodySharedAttr(name);
        if (bodyAttr >= 0) {
            DElement body = doc.getDBody();
            return body != null ? body.getSlot(name, env) : getTmpStoredBodyEventHandlers(bodyAttr);
        } else {
            return super.getDynamicValueOnWindow(base, name, env);
        }
    }

    /**
     * Method names return 2, and the fields handled here return 1 with no effect. Body-shared
     * handlers go to the body, or to the temporary store when no body exists yet, and return 1.
     */
    public int setDynamicValueOnWindow(DynamicObject base, String name, Object value, DynEnv env) {
        int id = toDynamicId(name);
        if (id < 0) {
            return 2;
        } else if (id > 0) { 
            return setDynamicValueOnWindow(id, value, env);
        }
        int bodyAttr = IE_nameToWinBodySharedAttr(name);
        if (bodyAttr >= 0) {
            DElement body = doc.getDBody();
            if (body != null) {
                body.setDAttr(bodyAttr, value, false);
            } else {
                tmpStoreBodyEventHandlers(bodyAttr, value);
            }
            return 1;
        } else {
            return super.setDynamicValueOnWindow(base, name, value, env);
        }
    }

    /**
     * Only the negative ids handled here are executed locally; every other name is passed to
     * super.
     */
    public Object execDynamicMethodOnWindow(DynamicObject base, String name, Object[] args, DynEnv env) {
        int id = toDynamicId(name);
        if (id < 0) {
            return execDynamicMethodOnWindow(id, args, env);
        } else {
            return super.execDynamicMethodOnWindow(base, name, args, env);
        }
    }

    /**
     * An unknown id gives null; the page offsets are 0 when no pane exists.
     */
    private Object getDynamicValueOnWindow(int id, DynEnv env) {
        switch (id) {
        case Field_DOMImplementation:
            return script_getDOMImplementation();

        case Field_event:
            return doc.currentEvent;

        case Field_pageXOffset:
            return env.wrapInt(getDocPane() != null ? getDocPane().getScrollX() : 0);

        case Field_pageYOffset:
            return env.wrapInt(getDocPane() != null ? getDocPane().getScrollY() : 0);

        default:
            return null;
        }
    }

    /**
     * Accepts any value and changes nothing, so assignments to these fields have no effect.
     */
    private int setDynamicValueOnWindow(int id, Object value, DynEnv env) {
        return 1;
    }

    /**
     * ActiveXObject converts its first argument to a string; ids that are not recognised return a
     * void wrapper.
     */
    private Object execDynamicMethodOnWindow(int id, Object[] args, DynEnv env) {
        if (id == Method_Option) {
            return script_createOption(args);
        } else if (id == Method_ActiveXObject) {
            String arg = env.toStr(args, 0);
            return script_createActiveXObject(arg);
        } else {
            return env.wrapVoid();
        }
    }

    /**
     * Positive ids are fields and negative ids are methods, while 0 means not handled here. The
     * dispatchers above rely on this sign.
     */
    private static final int Field_DOMImplementation = 1;
    private static final int Field_event = 2;
    private static final int Field_pageXOffset = 3;
    private static final int Field_pageYOffset = 4;
    private static final int Method_ActiveXObject = -1;
    private static final int Method_Option = -2;

    /**
     * The DOM 'window' implementation methods+field.
     */
    private static int toDynamicId(String name) {
        int id = 0;
        String first = null;
        switch (name.length()) {
        case 5:     first = "event"; id = Field_event; break;
        case 6:     first = "Option"; id = Method_Option; break;
        case 11:    {
                        char c = name.charAt(4);
                        if (c == 'X') {
                            first = "pageXOffset"; id = Field_pageXOffset;
                        } else if (c == 'Y') {
                            first = "pageYOffset"; id = Field_pageYOffset;
                        }
                        break;
                    }
        case 13:    first = "ActiveXObject"; id = Method_ActiveXObject; break;
        case 17:    first = "DOMImplementation"; id = Field_DOMImplementation; break;
        }
        // Identity is checked before equals() for interned names.
        if (first != null && first != name && !first.equals(name)) {
            id = 0;
        }
        return id;
    }
}
