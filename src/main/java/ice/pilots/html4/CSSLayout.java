package ice.pilots.html4;

import ice.debug.Debug;
import ice.util.Defs;
import ice.util.ICEException;
import ice.util.JavaVersion;
import ice.util.memory.MemoryManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

/**
 * Builds, lays out and paints the CSS box tree of a DDocument. It routes mouse and key events to
 * DOM nodes, tracks the selection, and serves character, word and sentence access. The tree is
 * rebuilt whenever the document's mutation counter differs from mutation.
 */
class CSSLayout implements EventListener {

    /**
     * When set, the VM is asked twice to collect garbage just before the box tree is generated.
     */
    final static boolean forceGC = Defs.sysPropertyBoolean("ice.browser.forcegc");

    /**
     * Constants for Cascading Style Sheet (CSS) Pseudo-values
     */
    final static byte PSEUDO_NONE    = 0x00;
    final static byte PSEUDO_HOVER   = 0x01;
    final static byte PSEUDO_ACTIVE  = 0x02;
    final static byte PSEUDO_FOCUS   = 0x04;
    final static byte PSEUDO_BEFORE  = 0x08;
    final static byte PSEUDO_AFTER   = 0x10;

    /**
     * Guards the box tree and its lookup tables. Painting, generation, anchor lookups and clearing
     * all take it.
     */
    private Object layout_lock = new Object();

    StormData sdata;
    protected CSSBox topBox = null;
    DDocument doc;
    protected CSSMatcher matcher;
    DocPaneXml docPane;
    TheView theView;
    /**
     * Indicates if the browser is current in printing mode
     */
    protected boolean inPrintMode = false;
    OutlinePainter outlinePainter = new OutlinePainter();
    int mutation = 0;
    private boolean refreshEventComingUp = false;
    boolean hasBeenPurged = false;

    /**
     * Default zoom; setLayoutZoom accepts 1 to 4096.
     */
    int zoom = 256;
    boolean doImageAnimation = true;
    Hashtable dynamicStyles = new Hashtable();

    // -------------- FIELDS ONLY USED DURING THE STORM GENERATION PROCESS ---------------
    CSSCounters counters = new CSSCounters();
    private Vector resetedCounters = null;
    private CSSBox curParentBox;
    // one instance of pseudoBefore and pseudoAfter is reused for all the elements in the
    // generation proces
    CSSBox pseudoBefore = null;
    CSSBox pseudoAfter = null;
    Hashtable substBoxes = new Hashtable();
    // -------------- END (FIELDS ONLY USED DURING THE STORM GENERATION PROCESS) -------

    private FloatPainter floatPainter = new FloatPainter();
    private FixedPainter fixedPainter = new FixedPainter();
    /**
     * Box list manager for absolutely positioned boxes and boxes that are relative to a block
     * box or a inline replaced box.
     */
    BoxList boxList = new BoxList();
    private Hashtable anchors = new Hashtable();
    private String waitForRef = null;
    private int presetScrollX;
    private int presetScrollY;
    CSSBox focusedBox = null;
    private FocusManager focusManager = null;
    private boolean fixedBackgrounds = false;
    DRange selection;
    boolean somethingSelected;
    private boolean cleared = true;
    int[] breaks = new int[1000];

    int maxOutlineWidth = 0;

    private int memoryCheckCounter = 0;

    private boolean printback   = true;

    private Point eventPos   = new Point();

    private CSSBox prevMoveBox;
    private CSSBox prevDownBox;
    private DNode prevMoveNode;
    private DNode prevDownNode;
    private long pressTimeStamp;
    private int clickCounter;

    private int prevMoveX = -1;
    private int prevMoveY;
    private int prevMoveScrollX;
    private int prevMoveScrollY;

    private Rectangle sel_tmp = new Rectangle();
    private int sel_y1, sel_y2;

    private Color documentFocusOutlineColor;
    private int documentFocusOutlineWidth;

    private DNode firstDNodeForSelection = null;
    private int firstOffsetForSelection = 0;

    private long prevRefreshEventTime = 0;
    /**
     * The defaults are 50 ms and 500 ms; see refresh.
     */
    final long minRefreshDelay = Defs.sysPropertyInt("ice.pilots.html4.refreshDelay", 50);
    final long maxRefreshDelay = Defs.sysPropertyInt("ice.pilots.html4.maxRefreshDelay", 500);

    /** Used to test that no events are posted if layout changes during an event. */
    private int layoutCallCount = 0;

    private static Object renderingHints;
    private static Method rHintsMethod;

    private AccessPosition _position;
    private AccessPosition _tempPosition;
    private boolean hasReceivedLoadEvent = false;

    static {
        if (JavaVersion.isV12orGreater()) {
            renderingHints = instantiateRenderingHints();
        }
    }

    /**
     * Constructor for Layout.
     */
    CSSLayout(StormData sdata, DDocument doc, CSSMatcher matcher) {
        this.sdata = sdata;
        this.doc = doc;
        this.matcher = matcher;

        this.theView = new TheView(doc, this);
        this.selection  = doc.getSelection();

        _position = new AccessPosition();
        _tempPosition = new AccessPosition();

        // All listeners register for capture, so this layout sees events aimed at any node in the
        // document.
        doc.addEventListener("load", this, true);
        doc.addEventListener("unload", this, true);
        doc.addEventListener("focus", this, true);
        doc.addEventListener("blur", this, true);
        doc.addEventListener("CSSModified", this, true);
        doc.addEventListener("DOMAttrModified", this, true);
        doc.addEventListener("DOMNodeInserted", this, true);
        doc.addEventListener("DOMNodeRemoved", this, true);
        doc.addEventListener("DOMSubtreeModified", this, true);
    }

    final ObjectPool getObjectPool() {
        return doc.pilot.objectPool;
    }

    Object getLock() {
        return layout_lock;
    }

    boolean refExists(String ref) {
        synchronized(getLock()) {
            // Anchor keys are stored in lower case, so lookups ignore case.
            DNode node = (DNode)anchors.get(ref.toLowerCase());
            return node != null;
        }
    }

    /* Returns -1 if the position doesn't exist, else the y position */
    int getRefPos(String ref) {
        synchronized(getLock()) {
            DNode node = (DNode)anchors.get(ref.toLowerCase());
            if (node != null) {
                CSSBox box = findCSSBox(node);
                if (box != null) {
                    Point point = new Point();
                    box.findAbsolutePosition(point);
                    return point.y;
                }
            }
            // Also returns -1 when the anchor node has no box.
            return -1;
        }
    }

    DNode getRefNode(String ref) {
        synchronized(getLock()) {
            return (DNode)anchors.get(ref.toLowerCase());
        }
    }

    /**
     * Sets the anchor to scroll to once its position is known after a layout.
     */
    void setWaitForRef(String ref) {
        waitForRef = ref;
    }

    void setPresetScrollPos(int presetY) {
        presetScrollY = presetY;  //positive y is down.
    }

    void setPresetScrollPosition(int presetX, int presetY) {
        presetScrollX = presetX;
        presetScrollY = presetY;
    }

    void setLayoutZoom(int zoom) {
        // Zoom values outside 1 to 4096 are ignored. Valid values mark the document mutated, which
        // forces a full regeneration.
        if (zoom < 1 || zoom > 4096) return;
        this.zoom = zoom;
        doc.mutate();
        validateLayout();
    }

    int getLayoutZoom() {
        return zoom;
    }

    void clear() {
        clear(true);
    }

    /**
     * recursiveCall false skips docPane.do_clear. Resetting mutation to 0 makes the next layout
     * regenerate unless the document counter is also 0.
     */
    private void clear(boolean recursiveCall) {
    	mutation = 0;
    	hasBeenPurged = true;
		refreshEventComingUp = false;
        if (docPane != null && recursiveCall) {
            docPane.do_clear();
        }
        this.theView = new TheView(doc, this);

        synchronized(getLock()) {
            this.prevDownBox = null;
            this.prevMoveBox = null;
            this.prevDownNode = null;
            this.prevMoveNode = null;

            selection.empty();
            dynamicStyles = new Hashtable();
            anchors = new Hashtable();
            counters.clear();
            if (topBox != null) {
                topBox.dispose();
                topBox = null;
            }
            curParentBox = null;
            focusedBox = null;
            floatPainter.clear();
            fixedPainter.clear();
            boxList.clear();
            if (focusManager != null) focusManager.clearElements();
            fixedBackgrounds = false;
            outlinePainter.clear();
            cleared = true;
        }
    }

    boolean isLayoutValid() {
        // if this is an empty frame - return true
        if (docPane == null) return true;

        // the layout hasn't been built yet
        if (topBox != null && topBox.minWidth == 0) return false;

        return (doc.getMutation() == mutation);
    }

    void validateLayout() {
        if (docPane == null) return;
        if (doc.getMutation() != mutation) {
            refresh();
        } else {
            docPane.reqRepaint();
        }
    }

    int getWidth() {
        if (topBox != null) {
            return topBox.width;
        } else {
            return 0;
        }
    }

    int getHeight() {
        if (topBox != null) {
            return topBox.height;
        } else {
            return 0;
        }
    }

    boolean containsFixedBoxes () {
        return (fixedPainter != null) ? !fixedPainter.isEmpty() || fixedBackgrounds : false;
    }


    void paint(Graphics g) {
        outlinePainter.clear();
        
        // Hints are applied to every Graphics passed in. A failing invoke is only logged, and
        // painting continues.
        if (renderingHints != null) {
            try {
                rHintsMethod.invoke(g, new Object[] { renderingHints } );
            }
            catch (Exception e) {
                if (Debug.ex) Debug.ex(e);
            }
        }

        // Painting runs back to front: background, floats with negative z-index, the flow tree,
        // floats with positive z-index, positioned boxes, and outlines on top.
        synchronized(getLock()) {
            if (topBox != null) {
                Rectangle r = g.getClipBounds();
                topBox.paintBackground(g, r, 0, 0, getWidth(), getHeight(), 0);

                // floats with negative z-index are painted below the box tree
                floatPainter.paintNegativeZ_Indices(g);

                topBox.paint(g);
                floatPainter.paintPositiveZ_Indices(g);
                boxList.paint(g);

                outlinePainter.paint(g);
            }
        }

        if (documentFocusOutlineColor != null) {
            FocusManager fm = getFocusManager();
            boolean isFocus = fm.isFrameFocused();
            if (isFocus) {
                // draw the document focus outline
                g.setColor(documentFocusOutlineColor);
                int width = documentFocusOutlineWidth;
                // Draws width nested one-pixel rectangles, each inset one pixel further. A width
                // of 3 draws at insets 0, 1 and 2.
                for (int x = 0; x < width; x++)
                    g.drawRect(x, x, getWidth()-1-x*2, getHeight()-1-x*2);
            }
        }
    }

    /**
     * The layout has to be validated before paint if this method is used.
     */
    void paintFixed(Graphics g) {
        if (fixedPainter != null) {
            outlinePainter.clear();
            fixedPainter.paintNegativeZ_Indices(g);
            fixedPainter.paintPositiveZ_Indices(g);
            outlinePainter.paint(g);
        }
    }

	void layout(int width, int height)
	{
	     do_layout(width, height);
	 }

    final private void do_layout(int width, int height) {
        layoutCallCount++;

        // check if outline is to be drawn around document
        checkDocumentFocusOutline();

        // a complete re-layout occures!
        if (docPane != null)
            docPane.setCursor(Cursor.DEFAULT_CURSOR);

        doc.notifyLayoutBegin();

        DNode focusedNode = null;
        // Regeneration happens only when the document changed. The focused node is captured first
        // because generation replaces every box; focus is restored onto the new box once layout
        // completes.
        if (mutation != doc.getMutation()) {
            if (focusManager != null) {
                focusedNode = focusManager.getFocusedElement();
            }

            // clear the previous layout unless it has already been cleared
            if (!cleared) clear(false);
            generate();
        }

        synchronized(getLock()) {
            floatPainter.clear();
            if (topBox == null) {
                doc.notifyLayoutEnd();
                return;
            }

            topBox.calcMinMaxWidths();

            topBox.ox = 0;
            topBox.oy = 0;

            topBox.width = width;
            FloatManager fm = new FloatManager(0, width);

            topBox.layout(width, height, fm);
            topBox.height += fm.skipTill(width);

            CSSBox floater = fm.getFirstFloater();
            if (floater != null)
                floatPainter.add(floater);

            fixedPainter.layout(width, height);

            boxList.layout(topBox);

            // A layout narrower than the minimum content width is widened. With width 300 and
            // minWidth 420, topBox ends at 420, so getWidth can exceed the width passed in.
            if (width < topBox.minWidth && topBox.width < topBox.minWidth)
                topBox.width = topBox.minWidth;
        }
        if (focusManager != null) {
            focusManager.layoutComplete();
            if (focusedNode != null)
                focusManager.setFocusedBox(focusedNode);
        }

        doc.notifyLayoutEnd();

        // handle not-hovering at start
        if (prevMoveX != -1 && prevMoveBox == null) {
            doMouseOver(null, prevMoveX, prevMoveY, prevMoveScrollX, prevMoveScrollY, false);
        }
        // Makes checkInit recount characters, words and sentences on the next text access.
        _position._needsReview = true;
    }

    void postLayout() {
        // A pending anchor takes precedence and stays pending until it has a position. A preset
        // scroll is applied once and then reset, and only when no anchor is pending.
        if (waitForRef != null) {
            int yy = getRefPos(waitForRef);
            if (yy >= 0) {
                waitForRef = null;
                if (docPane != null) docPane.setScrollPosition(0, yy);
            }
        } else {
            if (presetScrollX > 0 || presetScrollY > 0) {
                docPane.setScrollPosition(presetScrollX, presetScrollY);
                presetScrollX = 0;
                presetScrollY = 0;
            }
        }
    }

    void addFixedBox(CSSBox box) {
        fixedPainter.add(box);
    }

    /**
     * Adds a relative child box to the parent used as base for the relative position.
     *
     * @param parent parent box
     * @param child child box
     */
    void addRelativeBox(CSSBox parent, CSSBox child) {
        boxList.addChild(parent, child);
    }

    /**
     * Adds a aboslute child box to the parent used as base for the absolute position.
     *
     * @param parent parent box
     * @param child child box
     */
    void addAbsoluteBox(CSSBox parent, CSSBox child) {
        boxList.addChild(parent, child);
    }

    FocusManager getFocusManager() {
        return focusManager;
    }

    void setFocusManager(FocusManager fm) {
        focusManager = fm;
    }

    /**
     * Rebuilds the box tree from the DOM under the layout lock, then binds embedded object
     * painters outside the lock.
     */
    private void generate() {
        int len;
        int mutation;

        // this list gets filled with the object boxes (ImageBox, ScrollBox)
        Vector objectBoxes = new Vector();
        synchronized(getLock()) {
            this.prevDownBox = null;
            this.prevMoveBox = null;
            this.prevDownNode = null;
            this.prevMoveNode = null;
            mutation =  doc.getMutation();

            focusedBox = null;
            dynamicStyles.clear();
            anchors.clear();
            counters.clear();
            floatPainter.clear();
            fixedPainter.clear();
            boxList.clear();

            maxOutlineWidth = 0;

            matcher.build();
            
            DElement root = (DElement)doc.getDocumentElement();
    
            // Without a root element this returns before cleared and the mutation are updated, so
            // topBox stays null and the next layout tries again.
            if (root == null)return;

            curParentBox = null;

            // first make the top box (needed to for counting the surrounding tags)
            topBox = visitElement(root);

            // now make the rest on the tree and collect all the object boxes.
            if (forceGC) { System.gc(); System.gc(); }
            gen_r( root, topBox, objectBoxes);

            curParentBox = null;
            substBoxes.clear();
            cleared = false;
        }

        // bind the object boxes to their corresponding painters
        ObjectPool objectPool = getObjectPool();
        // Every painter created below falls between beginCreating and endCreating.
        objectPool.beginCreating();

        // first deal with iframes separatly (they are no object boxes)
        DNodeList iframes = (DNodeList)doc.getIFrames();
        len = iframes.getLength();
        if (len > 0) {
            for (int i = 0; i < len; i++) {
                final ObjectPainter p = objectPool.createEmbeddedObjectPainter(
                    (DElement)iframes.item(i), null);
                if (p != null) p.setBox(null);
            }

            // notify the viewport that the children are ready if from history
            if (doc.pilot.isFromHistory) {
                doc.pilot.firePropertyChange("viewport", null, "childrenReady");
            }
        }

        len = objectBoxes.size();
        for (int i = 0; i != len; i++) {
            final CSSBox box = (CSSBox)objectBoxes.elementAt(i);
            final DElement elem = (DElement)box.getDomNode();
            if (elem != null) {
                // Painters are created only for object boxes still tied to an element. Each
                // painter is wrapped in a new ObjectBox added as a child of the element's box.
                final ObjectPainter painter  = objectPool.createEmbeddedObjectPainter(elem, box);
                if (painter != null) {
                    // create a ObjectBox and add it as child of the current box
                    ObjectBox newBox = new ObjectBox(painter, this);
                    box.addChild(newBox);

                    initObjectBox(newBox, painter);
                }
            }
        }

        objectPool.endCreating();

        // remove references
        objectBoxes.removeAllElements();

        // the layout is now generated
        this.mutation = mutation;
        doc.notifyLayoutBuilt();
    }

    // recursively find & visit a tree
    private void gen_r(DNode pnode, CSSBox parentBox,
                       Vector objectBoxes) {
        CSSBox box;
        CSSBox pp;
        Vector rstCounterData = null;

        for (DNode node = pnode.getFirstDChild();
             node != null;
             node = node.next) {

            // check if we are running low on memory and clear the document in that case
            // to recover memory
            if (memoryCheckCounter > 0) {
                memoryCheckCounter = 200;
            } else if (MemoryManager.getInstance().isLowMemory()) {
                // Low memory aborts generation: the document is cleared, an error is reported as
                // contentLoading, and the exception unwinds the whole recursion out of generate.
                doc.pilot.clear("text/html");
                ICEException e = new ICEException(1, 4, 2);
                doc.pilot.firePropertyChange("contentLoading",
                                             e,
                                             "error");
                throw new RuntimeException("low mem in layout");
            }

            // a top level parent box may have been substituted by another box
            if (parentBox.parentBox == null && !substBoxes.isEmpty()) {
                pp = (CSSBox)substBoxes.get(parentBox);
                if (pp != null) {
                    substBoxes.remove(parentBox);
                    parentBox = pp;
                }
            }

            // visitTextNode replaces curParentBox with whatever addChild returns. That is why
            // parentBox is reread below, so following siblings attach to that box.
            curParentBox = parentBox;
            CSSBox nbox = null;
            if (node instanceof DElement) {
                DElement elem = (DElement)node;

                if (elem.isReplacedElement()) {
                     nbox = visitObjectElement(elem, objectBoxes);
                } else {
                    nbox = visitElement( elem);
                }
            } else {
                if (node instanceof DTextNode) {
                    nbox = visitTextNode((DTextNode)node);
                }
            }

            // Text nodes and replaced elements yield null here, so they are neither recursed into
            // nor given pseudo boxes.
            box = nbox;
            parentBox = curParentBox;

            // propagate the reseted counters created by subclasses
            if (resetedCounters != null) {
                // they stay in scope for the following siblings: collect each name once
                if (rstCounterData == null) rstCounterData = new Vector();
                for (int i = 0; i + 1 < resetedCounters.size(); i += 2) {
                    if (!rstCounterData.contains(resetedCounters.elementAt(i))) {
                        rstCounterData.addElement(resetedCounters.elementAt(i));
                        rstCounterData.addElement(resetedCounters.elementAt(i + 1));
                    }
                }
                resetedCounters = null;
            }

            if (box != null) {
                if (box instanceof ScrollBox) {
                    objectBoxes.addElement(box);
                }

                // pseudoBefore and pseudoAfter are shared fields filled while visiting this
                // element. They are taken and nulled before recursing so children cannot pick them
                // up. Children then go into the box that addChild returns.
                if (pseudoBefore != null) {
                    CSSBox before = pseudoBefore;
                    pseudoBefore = null;
                    box = box.addChild(before);
                }
                if (pseudoAfter != null) {
                    CSSBox pBox = box;
                    CSSBox after = pseudoAfter;
                    pseudoAfter = null;

                    // The after box is appended to pBox only once all children exist, so it ends
                    // up behind them.
                    gen_r( node, box, objectBoxes);
                    pBox.addChild(after);
                } else {
                    gen_r( node, box, objectBoxes);
                }

                // Called once per box, after every child, including the after box, has been added.
                box.notifyChildrenGenerated();
            }
        }

        // remove reseted counters, after the last sibling
        if (rstCounterData != null) {
            counters.removeCounters(rstCounterData);
            rstCounterData = null;
        }
    }

    protected void initObjectBox(ObjectBox box, ObjectPainter painter) {
        painter.setBox(box);
    }

    String getCounterValue(String name, boolean r, String separator, int listStyleType) {
        return counters.getCounterValue(name, r, separator, listStyleType);
    }

    void incCounters(Vector data) {
        counters.incCounters(data);
    }

    void updateCounters(Vector data) {
        counters.updateCounters(data);
    }

    void resetCounters(Vector data) {
        this.resetedCounters = data;
        counters.resetCounters(data);
    }

    final private CSSBox visitElement(DElement elem) {
        CSSBox p = matcher.createCSSBox(elem, curParentBox, this);

        if (p != null) {

            // don't link the html elements to their boxes in print mode to release memory
            if (!inPrintMode) elem.hack_box = p;

            // register new focusable element
            if (elem.isFocusable() && focusManager != null) {
                focusManager.registerNewElement(p, elem);
            }

            // add to anchor hashtable, if there is an anchor with
            // the attribute NAME or ID
            if (elem.tagId == 1) {
                String name = elem.getAttribute(63);
                if (name == null) {
                    name = elem.getAttribute(50);
                }
                if (name != null) {
                    anchors.put(name.toLowerCase(), elem);
                }
            } else {
                String name = elem.getAttribute(50);
                if (name != null && name.length() != 0) {
                    anchors.put(name.toLowerCase(), elem);
                }
            }

            // load box background image
            if (p.css.background_image != null) {
                // check if fixed parameter is set
                if ((p.css.background_params & 4) != 0) {
                    fixedBackgrounds = true;
                }
                // With printback off, background images are not loaded.
                if (printback) p.loadBackgroundImage(doc);
            }
        }
        return p;
    }

    /**
     * Set the 'printback' flag.
     * If 'printback' is false then all background images and colors will be not be loaded or
     * painted. Backgrounds should not be loaded and painted when printing or previewing
     * a document with the printback flag unset.
     *
     * @param printback <code>true</code> - preview or print background images and colors ,
     * <code>false</code> otherwise
     */
    void setPrintBack(boolean printback) {
        this.printback = printback;
    }

    /**
     * Return value of 'printback' flag. If 'printback' is false then all background
     * images and colors will be not painted.
     */
    boolean getPrintBack() {
        return printback;
    }

    final CSSBox visitObjectElement(DElement elem, Vector objectBoxes) {

        final CSSBox p = visitElement(elem);

        if (p != null) {
            // add the cssbox to the cssbox vector
            objectBoxes.addElement(p);

            // register the areas of a used image map as focusable elements
            String usemap = elem.getAttribute(112);
            // The first character of usemap is dropped before the map lookup, so a value must be
            // longer than one character. Each area becomes focusable through the image's box.
            if (usemap != null &&
                focusManager != null &&
                usemap.length() > 1) {
                Node map = doc.getMaps().namedItem(usemap.substring(1));
                if (map instanceof DMapElement) {
                    DMapElement mapE = (DMapElement)map;
                    for (int i = 0; i < mapE.getAreas().getLength(); i++) {
                        focusManager.registerNewElement(p, (DElement)mapE.getAreas().item(i));
                    }
                    // Returns null in every case, so gen_r does not descend into replaced
                    // elements. Their boxes reach painter binding only through objectBoxes.
                    return null;
                }
            }
        }
        return null;
    }

    private final CSSBox
        visitTextNode( DTextNode textNode) {

        TextBox textBox = new TextBox(textNode, this);
        // Returns null, so gen_r neither recurses into the text box nor collects it.
        curParentBox = curParentBox.addChild(textBox);
        return null;
    }



    // --------------------- event handler ------------------------------------------------
    /**
     * Handles all the MOUSE_PRESS, MOUSE_EXIT, MOUSE_MOVE, MOUSE_ENTER and other
     * events which occured on the viewport.
     *
     * @param event the event to process
     */
    void handleEvent(DOMUIEvent event) {
        do_handleEvent(event);
    }

    private void do_handleEvent(DOMUIEvent event) {
        int viewportX;
        int viewportY;
        int scrollX;
        int scrollY;

        // ignore any events from the view if there is no document view
        if (topBox == null) return;

        // get mouse position and prepare event
        viewportX = event.getPosX();
        viewportY = event.getPosY();
        scrollX = event.getScrollX();
        scrollY = event.getScrollY();

        // process the event
        switch (event.typeId) {
            case 6: // mouse move
                doMouseMove(event, viewportX, viewportY, scrollX, scrollY);
                break;

            case 3: { // mouse press
                // the last box with mouse over
                // becomes the box for MOUSE_PRESS and MOUSE_RELEASE
                // for drag & drop etc.
                long ctm = System.currentTimeMillis();
                // Presses within 400 ms of the previous one count up. Presses at 0, 300 and 650 ms
                // give detail 1, 2 and 3; a press at 1100 ms starts again at 1.
                if (ctm - pressTimeStamp < 400) clickCounter++;
                else clickCounter = 1;

                pressTimeStamp = ctm;
                event.detail = clickCounter;

                // The box under the pointer at the last move becomes the target of this press and
                // of the release styling.
                prevDownBox  = prevMoveBox;
                prevDownNode = prevMoveNode;

                // send event
                if (prevDownNode != null) {
                    // XXX hack, replace with position set by the layout engine
                    event.setPosX(eventPos.x);
                    event.setPosY(eventPos.y);

                    // If a layout ran during dispatch, handling stops here so no dynamic style is
                    // applied to a stale box.
                    if (!callDispatchEvent(event, prevDownNode)) return;
                }
                if (prevDownBox != null) prevDownBox.applyDynamicStyle(event.typeId);
                break;
            }

            case 4: // mouse release
                // XXX hack, replace with position set by the layout engine
                if (prevMoveNode != null) {
                    event.detail = clickCounter;
                    event.setPosX(eventPos.x);
                    event.setPosY(eventPos.y);
                    event.relatedNode = prevMoveNode;
                    if (!callDispatchEvent(event, prevMoveNode)) return;
                    if (prevDownBox != null) prevDownBox.applyDynamicStyle(event.typeId);
                }
                // These are cleared even when no node was under the pointer, so a release always
                // ends the press.
                prevDownBox  = null;
                prevDownNode = null;
                break;

            case 8:
            case 9:
            case 10:
            case 23: { // key events
                DNode node = null;
                if (focusedBox != null) {
                    node = focusedBox.getDomNode();
                }
                // Key events with no focused box go to the body. If there is no body, they are
                // dropped.
                if (node == null) {
                    // if there is no focusednode assign the Body, so that everything gets notified
                    node = (DNode)doc.getBody();
                }
                if (node != null && !callDispatchEvent(event, node)) return;
                break;
            }

            case 5: // mouse enter
                doMouseOver(event, viewportX, viewportY, scrollX, scrollY, true);
                break;

           case 7: // mouse exit
                // Leaving the view restarts click counting.
                clickCounter = 0;
                doMouseOut(event);
                break;
        }
    }

    private final void doMouseOver(DOMUIEvent event, int viewportX, int viewportY,
                                   int scrollX, int scrollY, boolean invokeEvent) {
        final CSSBox p = getBoxAt(viewportX, viewportY, scrollX, scrollY, eventPos);
        DNode node = null;
        if (p != null) {
            if (p instanceof ObjectBox) {
                node = ((ObjectBox)p).getDomNode(eventPos.x, eventPos.y);
                // event is null when this is called from do_layout to restore hover. This guard,
                // together with invokeEvent false, keeps that path from touching the event.
                if (node != p.getDomNode() && event != null) {
                    event.nodeAfterMap = p.getDomNode();
                }
            } else {
                node = p.getDomNode();
            }
        }

        prevMoveBox   = p;
        prevMoveNode  = node;
        prevMoveX     = viewportX;
        prevMoveY     = viewportY;
        prevMoveScrollX = scrollX;
        prevMoveScrollY = scrollY;

        if (node != null && invokeEvent) {
            // fire mouse over event
            event.setPosX(eventPos.x);
            event.setPosY(eventPos.y);

            // fire a mouse over event on the new node
            if (!callDispatchEvent(event, node)) return;
        }

        doApplyDynamicStyle(p, 5);

        // set cursor
        if (cursorOver(p, node) >= 0) {
            docPane.setCursor(cursorOver(p, node));
        }
    }

    /** The cursor of the box p over node, -1 if unset: a map area with an href shows a link's hand. */
    private static int cursorOver(CSSBox p, DNode node) {
        if (node instanceof DAreaElement && ((DAreaElement)node).getAttribute(46) != null)
            return Cursor.HAND_CURSOR;
        return p != null ? p.css.cursor : -1;
    }

    private final void doMouseOut(DOMUIEvent event) {
        // The old values are copied and the fields nulled before dispatching, so handlers already
        // see no hover state.
        final CSSBox prevMoveBox = this.prevMoveBox;
        final DNode prevMoveNode = this.prevMoveNode;
        this.prevMoveBox = null;
        this.prevMoveNode = null;
        // -1 marks the pointer as outside the view, which do_layout checks.
        prevMoveX = -1;

        if (prevMoveNode != null) {
            if (!callDispatchEvent(event, prevMoveNode)) return;
        }

        // set cursor back
        if (cursorOver(prevMoveBox, prevMoveNode) >= 0) {
            docPane.setCursor(Cursor.DEFAULT_CURSOR);
        }
        doApplyDynamicStyle(prevMoveBox, event.typeId);
    }

    private final void doMouseMove(DOMUIEvent event, int viewportX, int viewportY,
                                   int scrollX, int scrollY) {
        final CSSBox p = getBoxAt(viewportX, viewportY, scrollX, scrollY, eventPos);
        DNode node = null;
        if (p != null) {
            if (p instanceof ObjectBox) {
                node = ((ObjectBox)p).getDomNode(eventPos.x, eventPos.y);
                // remember node before map so that the browser can check if map structure has changed
                if (node != p.getDomNode()) event.nodeAfterMap = p.getDomNode();
            } else {
                node = p.getDomNode();
            }
        }

        final CSSBox prevMoveBox = this.prevMoveBox;
        final DNode prevMoveNode = this.prevMoveNode;
        this.prevMoveBox   = p;
        this.prevMoveNode  = node;
        this.prevMoveX     = viewportX;
        this.prevMoveY     = viewportY;
        this.prevMoveScrollX = scrollX;
        this.prevMoveScrollY = scrollY;

        // With the same box and node, only the move event is dispatched. There is no exit and over
        // pair, and no style change.
        if (p == prevMoveBox && node == prevMoveNode) {
            // still over the same node, just fire the mouse move event
            if (node != null) {
                // XXX hack, replace with position set by the layout engine
                event.setPosX(eventPos.x);
                event.setPosY(eventPos.y);

                // User killed the document and re-layout was forced
                if (!callDispatchEvent(event, node)) return;
            }
        } else {
            // Crossing to another node restarts click counting, so a multi-click needs the same
            // node.
            clickCounter = 0;

            // --- first deal with mouse exit event
            if (prevMoveNode != null) {
                // The exit event goes to the old node with the new node as related node, and it is
                // always dispatched before the over event.
                final DOMUIEvent nevent = (DOMUIEvent)doc.createDOMEvent(7);
                nevent.copyUIDataFrom(event);

                if (prevMoveNode instanceof DAreaElement && prevMoveBox != null) {
                    nevent.nodeAfterMap = prevMoveBox.getDomNode().getParentDNode().getNextDSibling();
                }
                nevent.relatedNode = node;

                // User killed the document and re-layout was forced
                if (!callDispatchEvent(nevent, prevMoveNode))return;
            }

            // if cursor is set then set cursor back
            if (cursorOver(prevMoveBox, prevMoveNode) >= 0) {
                docPane.setCursor(Cursor.DEFAULT_CURSOR);
            }
            doApplyDynamicStyle(prevMoveBox, 7);

            // --- then deal with mouse over event
            if (node != null) {
                final DOMUIEvent nevent = (DOMUIEvent)doc.createDOMEvent(5);
                nevent.copyUIDataFrom(event);

                if (node instanceof DAreaElement && p != null) {
                    nevent.nodeAfterMap = p.getDomNode().getParentDNode().getNextDSibling();
                }

                // XXX hack, replace with position set by the layout engine
                nevent.setPosX(eventPos.x);
                nevent.setPosY(eventPos.y);
                // The over event carries the node just left as related node.
                nevent.relatedNode = prevMoveNode;

                // User killed the document and re-layout was forced
                if (!callDispatchEvent(nevent, node))return;
            }
            doApplyDynamicStyle(p, 5);

            // --- finally set cursor
            if (cursorOver(p, node) >= 0) docPane.setCursor(cursorOver(p, node));
        }
    }

    /**
     * Dispatching can run handlers that force a new layout, which rebuilds the boxes and nodes
     * that callers hold in locals. The stamp comparison returns false in that case, so callers
     * stop before touching stale boxes.
     */
    private boolean callDispatchEvent(DOMUIEvent event, DNode node) {
        int stamp = layoutCallCount;
        node.dispatchEvent(event);
        return stamp == layoutCallCount; // false if killed the document
    }

    /**
     * Apply the dynamic style of the box to the CSSBox.
     * If it is a button, the style is applied to the block inside.
     * On blur the hover style of the box under the mouse is applied again
     * if the focus style differs from the current style.
     *
     * @param box box object to apply dynamic styles to
     * @param event the event which will have triggered the style application
     */
    private void doApplyDynamicStyle(CSSBox box, int event) {
        if (box == null) return;

        if (box instanceof ButtonBox) {
            box = ((ButtonBox)box).getBlock();
        }
        box.applyDynamicStyle(event);

        if (event == 7) {
            final CSSBox focusedBox = this.focusedBox;
            // keep focus indicator on
            if (focusedBox != null) {
                focusedBox.applyDynamicStyle(21);
            }
        }

        if (event == 22) {
            final CSSBox focusedBox = this.focusedBox;
            if (focusedBox != null) {
                final CSSAttribs da = getDynamicStyle(focusedBox, 1);
                if (da != null && focusedBox.css != da) {
                    if (prevMoveBox != null) {
                        prevMoveBox.applyDynamicStyle(5);
                    }
                }
            }
        }
    }

    CSSAttribs getDynamicStyle(CSSBox box, int idx) {
        final DNode node = box.getDomNode();
        if (node == null) return null;

        final CSSAttribs attrs[] = (CSSAttribs[])dynamicStyles.get(node);
        // Index 4 shares the slot of index 3. Any index outside the array, or a box with no DOM
        // node, gives null.
        if (idx == 4) idx = 3;

        if (attrs != null && idx >= 0 && idx < attrs.length) {
            return attrs[idx];
        } else {
            return null;
        }
    }

    // --------------------- search box code -----------------------------------------------

    /**
     * Gets the box that is found at the given location.
     *
     * @param x x location
     * @param y y location
     * @return box found at the given location, null if box not found
     */
    CSSBox getBoxAt(int x, int y, int scrollX, int scrollY, Point pos) {
        // Fixed boxes are hit-tested in viewport coordinates; all others get the scroll offset
        // added. The order decides which box wins where boxes overlap: fixed, positioned, floats,
        // then normal flow.
        CSSBox p = fixedPainter.getBoxAt(x, y, pos);
        if (p == null) {
            p = boxList.getBoxAt(x + scrollX, y + scrollY, pos);
        }
        if (p == null) {
            p = floatPainter.getBoxAt(x + scrollX, y + scrollY, pos);
        }
        if (p == null) {
            if (topBox != null)
                p = topBox.getBoxAt((x + scrollX), (y + scrollY), pos);
        }

        // ignore boxes that are not visible
        if (p != null && (p.css.misc & 1) == 0) {
            p = null;
        }

        return p;
    }

    /**
     * Finds the CSSBox that corresponds to the dom node.
     *
     * @param node specifies the dom node of the corresponding box
     * @return corresponding box for the dom node, null if no box found
     */
    CSSBox findCSSBox(DNode node) {
        // check if node has static box information stored
        CSSBox ret = null;
        // hack_box is a fast path. In print mode it is never set, so lookups fall back to
        // searching the tree, the fixed and float painters, and then boxList.
        if (node instanceof DElement) {
            ret = ((DElement)node).hack_box;
        }
        // if node isn't stored within a element then search the boxes
        if (ret == null) {
            ret = find_r( topBox, node);
            if (ret == null) ret = find_inpainter( fixedPainter, node);
            if (ret == null) ret = find_inpainter( floatPainter, node);
            if (ret == null) ret = boxList.findCSSBox(node);
        }
        return ret;
    }

    ObjectBox getWrappedObjectBoxOrNull( CSSBox box ) {
        // Returns the first ObjectBox among an inline box's direct children, or the box itself
        // when it is one.
        if (box instanceof InlineBox) {
            CSSBox p = ((InlineBox)box).first;
            while (p != null) {
                if (p instanceof ObjectBox) {
                    return (ObjectBox)p;
                }
                p = p.next;
            }
        } else if (box instanceof ObjectBox) {
            return (ObjectBox)box;
        }
        return null;
    }

    /**
     * Searches every box in the painter's chain, starting at getFirst, together with its subtree.
     */
    private CSSBox find_inpainter(FloatPainter painter, DNode node) {
        CSSBox child = painter.getFirst();
        CSSBox found = null;
        while (child != null && found == null) {
            found = find_r( child, node);
            child = child.next;
        }
        return found;
    }

    /**
     * Depth-first and pre-order; the first box whose DOM node matches wins.
     */
    private CSSBox find_r(CSSBox cssbox, DNode node) {

        if (cssbox == null) return null;                // not found
        if (cssbox.getDomNode() == node) return cssbox; // found

        CSSBox child = cssbox.getFirstChild();
        CSSBox found = null;
        while (child != null && found == null) {

            found = find_r(child, node);
            child = child.next;
        }

        return found;
    }

    // ------------------------ focus redraw code ------------------------------------------

    void clearSelection() {
        firstDNodeForSelection = null;
        firstOffsetForSelection = 0;

        if (somethingSelected) {
            selection.empty();
            somethingSelected = false;
            docPane.reqRepaint();
        }
    }

    void setSelection(int x1, int y1, int x2, int y2, int scrollX, int scrollY) {
        // Stored in document coordinates for sel_accept.
        sel_y1 = y1 + scrollY;
        sel_y2 = y2 + scrollY;

        DNode startNode = null;
        DNode endNode = null;
        int offset1 = 0;
        int offset2 = 0;
        Point p1 = new Point();
        Point p2 = new Point();
        Point point1 = new Point();
        Point point2 = new Point();
        int line1 = 0;
        int line2 = 0;

        final CSSBox box1 = getBoxAt(x1, y1, scrollX, scrollY, p1);
        if (box1 != null && box1 instanceof TextBox) {
            startNode = box1.getDomNode();
            box1.findAbsolutePosition(point1);
            line1 = ((TextBox)box1).getRenderedLineNumber(y1 + scrollY - point1.y);
        }

        // sometimes source or endNode is null
        final CSSBox box2 = getBoxAt(x2, y2, scrollX, scrollY, p2);
        if (box2 != null && box2 instanceof TextBox) {
            endNode = box2.getDomNode();
            box2.findAbsolutePosition(point2);
            line2 = ((TextBox)box2).getRenderedLineNumber(y2 + scrollY - point2.y);
        }

        boolean sameLine = line2 == line1;
        if (box1 != null && box1 instanceof TextBox) {
            // isStart is true when the drag runs backwards, either upward across lines or leftward
            // on one line. The start box gets the flag inverted and the end box gets it as is.
            boolean isStart = !sameLine && y1 > y2 || sameLine && x1 > x2;
            offset1 = ((TextBox)box1).getCharacterIndex(p1.x, !isStart);
        }
        if (box2 != null && box2 instanceof TextBox) {
            boolean isStart = !sameLine && y1 > y2 || sameLine && x1 > x2;
            offset2 = ((TextBox)box2).getCharacterIndex(p2.x, isStart);
        }

        if (startNode != null && endNode != null) {
            selection.setRange(startNode, offset1, endNode, offset2);
            somethingSelected = true;
            docPane.reqRepaint();
        } else if (startNode == null && endNode != null) {
            if (firstDNodeForSelection == null) {
                firstDNodeForSelection = box2.getDomNode();
                firstOffsetForSelection = ((TextBox)box2).getCharacterIndex(p2.x, y2 > y1);
            }
            selection.setRange(firstDNodeForSelection, firstOffsetForSelection, endNode, offset2);
            somethingSelected = true;
            docPane.reqRepaint();
        }
    }

    void selectWord(int x, int y, int scrollX, int scrollY) {
        final Point point1 = new Point();

        final CSSBox box = getBoxAt(x, y, scrollX, scrollY, point1);
        if (box == null || !(box instanceof TextBox)) return;

        final TextBox tb = (TextBox)box;
        if (!(tb.getDomNode() instanceof DTextNode)) return;

        final DTextNode node = (DTextNode)tb.getDomNode();
        // charNum is relative to the text box. getIndexAtPoint already returns the index one
        // before the hit.
        final int charNum = getIndexAtPoint(x, y, scrollX, scrollY) - tb.getStartingCharacterOffset();
        int start = 0;
        int end = tb.getText().length;
        final int bo[] = ((DTextNode) tb.getDomNode()).breakOffset;
        // iterate through all the break offsets
        for (int i = 0; i < bo.length; i++) {
            int offset = bo[i];
            // check for negative break offsets - forced line break
            final int value = Math.abs(offset);
            // check if we are before our range
            if (value <= charNum) {
                start = value;
            }
            // check if we crossed our range
            if (value > charNum) {
                end = value - 1;
                break;
            }
        }

        // now create the selection range around the word
        selection.setRange(node, start, node, end);
        somethingSelected = true;

        // repaint the selected text
        docPane.reqRepaint();
    }

    void selectAll() {
        int type = 1;
        // Select all the text
        final DNode startNode = getNodeByIndex(type, 0);
        // Example: 120 characters give end 119. If the last box starts at offset 100, end becomes
        // 19 and the range ends at 20, just after that character.
        int end = getCount(type) - 1;
        final DNode node = getNodeByIndex(type, end);
        CSSBox endBox = findCSSBox(node);

        end -= endBox.getStartingCharacterOffset();

        //Set the range
        selection.setRange(startNode, 0, node, end + 1);
        somethingSelected = true;

        // repaint the selected text
        docPane.reqRepaint();
    }

    /**
     * Depth-first search starting from the first or the last child, depending on direction. It
     * returns the first text node that sel_accept takes, or pnode itself when that is a text node.
     */
    final private DNode findTextNode_r(DNode pnode, boolean direction) {
        if (pnode == null || pnode instanceof DTextNode) {
            return pnode;
        }

        if (direction) {
            for (DNode node = pnode.first;
                 node != null;
                 node = node.next) {

                final DNode ret = findTextNode_r(node, direction);
                if (ret != null && sel_accept(ret, direction)) {
                    return ret;
                }
            }
        } else {
            for (DNode node = pnode.last;
                 node != null;
                 node = node.prev) {

                final DNode ret = findTextNode_r(node, direction);
                if (ret != null && sel_accept(ret, direction)) {
                    return ret;
                }
            }
        }
        return null;
    }

    private final boolean sel_accept(DNode textnode, boolean direction) {
        final CSSBox box = findCSSBox(textnode);
        if (box == null) return false;

        sel_tmp.x = 0;
        sel_tmp.y = 0;
        sel_tmp.width  = 0;
        sel_tmp.height = 0;
        box.findBoundingBox(sel_tmp);

        // Accepts a box whose vertical extent strictly overlaps the selection band. With sel_y1
        // 100 and sel_y2 200, a box at y 190 with height 20 passes, but a box at y 200 does not.
        if (sel_tmp.y + sel_tmp.height > sel_y1 &&
            sel_tmp.y < sel_y2) {
            return true;
        }
        return false;
    }

    // --------------------- intercepted calls ---------------------------------------------

    /**
     * Callback from an object painter to draw itself.
     */
    void paintCallback(Graphics g, ObjectPainter painter) {
        painter.draw(g);
    }

    // --------------------- helpermethods -------------------------------------------------
    private CSSBox postProcessBox(CSSBox box) {
        if (box instanceof TextBox) {
            return box.parentBox;
        }
        return box;
    }

    final void checkDocumentFocusOutline() {
        Color color = null;
        int width = 0;

        // initialize the 'documentFocusOutlineColor' and 'documentFocusOutlineWidth'
        // from the "ice.pilots.html4.documentFocusOutline" property
        String value = Defs.sysProperty("ice.pilots.html4.documentFocusOutline");
        if (value != null) {
            // parse the CSS declarations
            String str = "outline: " + value;
            char[] chars = str.toCharArray();
            // skip the "outline: " prefix
            int length = str.length() - 9;
            CSSDecl decl = CSSLookup.parseDeclaration(sdata, chars, 0, 7, 9, length);
            // apply declarations
            CSSAttribs attr = new CSSAttribs(sdata, getLayoutZoom());
            while (decl != null) {
                CSSLookup.apply(attr, decl, getLayoutZoom(), null);
                decl = decl.next;
            }
            // check results
            color = attr.outline_color;
            width = attr.outline_width;
            // When the property is set but yields no color or no positive width, black and 1 pixel
            // are used.
            if (color == null) color = Color.black;
            if (width <= 0) width = 1;
        }

        documentFocusOutlineColor = color;
        documentFocusOutlineWidth = width;
    }

    /**
     * dispatch DOM events which occur on the document
     */
    public void handleEvent(Event evt) {
        // While noLayoutUpdate is non-zero, all document events are dropped, load included.
        if (doc.pilot.noLayoutUpdate != 0) return;

        DOMEvent ev = (DOMEvent) evt;
        switch (ev.getTypeId()) {
        default:
            // Only the event types registered in the constructor are expected here.
            Defs.badArg();
            break;

        case 13: // load
            // Load triggers regeneration only once; unload re-arms it.
            if (!hasReceivedLoadEvent) {
                hasReceivedLoadEvent = true;
                doc.mutate();
                validateLayout();
            }
            break;

        case 14: // unload
            if (hasReceivedLoadEvent) {
                hasReceivedLoadEvent = false;
            }
            break;
  
        case 21: { // focus
            final DOMUIEvent uiEvent = (DOMUIEvent)ev;
            final DNode node = (DNode)ev.getTarget();
            final CSSBox box = findCSSBox(node);
            // memorize focused box
            this.focusedBox = box;
            doApplyDynamicStyle(box,  21);
            if (node instanceof DAreaElement) {
                final Point point = new Point();
                final CSSBox imgBox = getBoxAt(uiEvent.getPosX() + 1, uiEvent.getPosY() + 1, 0, 0, point);
                if (imgBox instanceof ObjectBox) {
                    ((ObjectBox)imgBox).onBoxFocusChange(node, 21);
                }
            }
            break;
        }
        case 22: { // blur
            final DOMUIEvent uiEvent = (DOMUIEvent)ev;
            // remove focus from prev. focused Node
            final DNode node = (DNode)ev.getTarget();
            doApplyDynamicStyle(findCSSBox(node),  22);
            if (node instanceof DAreaElement) {
                final Point point = new Point();
                final CSSBox imgBox = getBoxAt(uiEvent.getPosX() + 1, uiEvent.getPosY() + 1, 0, 0, point);
                if (imgBox instanceof ObjectBox) {
                    ((ObjectBox)imgBox).onBoxFocusChange(node, 22);
                }
            }
            focusedBox = null;
            break;
        }
        case 25:
        case 27:
            doc.mutate();
                validateLayout();
            break;

        case 26: { // node inserted
            DMutationEvent de = (DMutationEvent)ev;
            final DNode node = (DNode)de.getTarget();
            // check if node has been already removed from document
            if (node == null) return;
            handleDOMNodeInserted(de, node);
            break;
        }

        case 28: { // attribute modified
            final DMutationEvent de = (DMutationEvent)ev;
            final EventTarget target = de.getTarget();
            final String attrName = de.getAttrName();
            if (target instanceof DElement && ((DElement)target).tagId == 34) {
                // support for onload of framesets
                doc.pilot.updateFrameset((DElement)target);
                break;
            } else if (target instanceof DInputElement) {
                if ("type".equals(attrName)) {
                    ((DInputElement)target).updateType();
                } else if ("value".equals(attrName)) {
                    tryObjectPainterModified(de);
                    validateLayout();
                    return;
                }
            }
            // When an object painter handles the attribute, nothing is relaid out or repainted
            // here.
            if (tryObjectPainterModified(de))
                return;
            else if (target instanceof DTextNode
                && "value".equals(attrName)) {
                validateLayout();
                return;
            } else if ("bgcolor".equals(attrName)) {
                docPane.reqRepaint();
                return;
            }

            doc.mutate();
            validateLayout();
            break;
        }

        case 29: { // CSS modified
            final DMutationEvent de = (DMutationEvent)ev;
            final Element node = (Element)de.getTarget();
            final String attrName = de.getAttrName();
            final String newValue = de.getNewValue();

            // A style value that has been removed is not applied incrementally; the document is
            // regenerated instead.
            if (newValue == null) {
                doc.mutate();
                validateLayout();
                break;
            }

            // changeStyle returns false when a declaration needs a new layout or the box is
            // missing. Otherwise validateLayout only repaints.
            if (!changeStyle(node, attrName, newValue)) {
                doc.mutate();
            }
            validateLayout();

            break;
        }
        }
    }

    private void handleDOMNodeInserted(DMutationEvent de, DNode node) {
        // Only elements other than select and option force regeneration. A select, with or without
        // a painter, never mutates the document here.
        switch (node.getNameId()) {
        case 71: // select
            if (((DSelectElement)node).getSelectPainter() != null) {
                return;
            }
            break;

        default:
            doc.mutate();
            validateLayout();
            break;

        case 63: { // option
            try {
                final DOptionElement optel = (DOptionElement)node;
                // A parent that is not a select throws ClassCastException, which is caught below.
                final DSelectElement selEl = (DSelectElement)optel.getParentNode();
                if (selEl != null) {
                    final DSelectElement.SelectPainter selPainter = selEl.getSelectPainter();
                    if (selPainter != null) {
                        selPainter.onOptionStructChange();
                    }
                }
            } catch (ClassCastException e) {
                if (Debug.ex) Debug.ex(e);
                if (Debug.trace) Debug.trace("HTML.TAG_OPTION - classcast exp");
            }
            break;
        }
        }
    }

    private boolean tryObjectPainterModified(DMutationEvent de) {
        try {
            final EventTarget target = de.getTarget();
            if (!(target instanceof DElement)) {
                return false;
            }
            final DElement node = (DElement)target;
            final ObjectPainter nodePainter = doc.pilot.objectPool.getNodePainter(node);
            if (nodePainter != null) {
                final String attrName = de.getAttrName();
                // Returns true only after the painter has been notified, which tells callers to
                // skip layout.
                if (attrName == null) return false;
                nodePainter.onElementAttrChange(node, (DAttr)node.getAttributeNode(attrName));
                return true;
            }
        } catch (ClassCastException e) {
            if (Debug.ex) Debug.ex(e);
            if (Debug.trace) Debug.trace("BAD: " + de.toString());
        }
        return false;
    }

    /**
     * Name and value are joined without a separator, and parseDeclaration gets the two spans. For
     * "color" and "red" the result is "colorred", with the name at 0 to 5 and the value from 5
     * with length 3.
     */
    private boolean changeStyle(Element n, String name, String value) {
        int len = name.length();
        final char chars[] = new char[len + value.length()];
        name.getChars(0, len, chars, 0);
        value.getChars(0, value.length(), chars, len);

        final CSSDecl head = CSSLookup.parseDeclaration(sdata, chars, 0, len, len, chars.length - len);
        return changeStyle(n, head);
    }

    /**
     * Applies each declaration to the box in place. Returns false when a new layout is needed or
     * the box is missing. An exception stops processing and returns the flag as it stood.
     */
    private boolean changeStyle(Element n, CSSDecl head) {
        boolean ok = true;

        try {

        final CSSBox box = findCSSBox((DElement)n);
        // XXX this one checks if we can apply the style to the box while the
        // XXX     layout thread processes events and creates child boxes :(
        if (box == null) return false;

        CSSAttribs pa = null;
        if (box.getParentBox() != null) {
            pa = box.getParentBox().css;
        }

        while (head != null) {
            final int oldTop = (box.css.top == CSSAttribs.AUTO) ? 0 : box.css.top;
            final int oldLeft = (box.css.left == CSSAttribs.AUTO) ? 0 : box.css.left;

            // skip visibility declarations that leave the visibility as it is
            if (head.id == 97) {
                final int visible = box.css.misc & 1;
                if (head.type == 121 && visible == 0 || head.type == 120 && visible != 0) {
                    head = head.next;
                    continue;
                }
            }

            // fill a copy of the dynamic styles with the new value
            if (box.dynamic > 0) {
                final CSSAttribs da[] = (CSSAttribs[])dynamicStyles.get(box.getDomNode());
                if (da != null) {
                    for (int i = 0; i < da.length; i++) {
                        final CSSAttribs dSt = da[i];
                        if (dSt != null) {
                            CSSLookup.apply(dSt, head, getLayoutZoom(), pa);
                        }
                    }
                }
            }

            // apply the css declaration to the box's css attributes
            CSSLookup.apply(box.css, head, getLayoutZoom(), pa);

            // apply the style change in the box tree
            switch (head.id) {
            case 5:
            case 33: {
                // update the painter colors of a wrapped object box
                ObjectBox oBox = getWrappedObjectBoxOrNull(box);
                if (oBox != null) oBox.updatePainterColors();
                // the colour is inherited: child element boxes need a new style
                for (CSSBox c = box.getFirstChild(); head.id == 33 && c != null; c = c.next) {
                    if (!(c instanceof TextBox) && c != oBox) ok = false;
                }
                break;
            }
            case 15:
            case 16:
            case 17:
            case 18:
            case 32:
                // painted from the box's own values
                break;
            default:
                // sizes, fonts, text and values inherited by the child boxes need a new layout
                ok = false;
                break;
            case 39:
            case 46:
            case 51:
            case 74:
            case 100:
            case 102:
                // these values need a new layout
                ok = false;
                break;

            case 52: { // left
                // Example: left going from 10 to 25 gives dx 15.
                final int dx = box.css.left - oldLeft;
                // PositionedBox doesn't react on getMinX(), so we have to move
                // it manually
                if (box instanceof PositionedBox) {
                    ((PositionedBox)box).changeTopAndLeft(dx, 0);
                } else {
                    box.ox += dx;
                }
                break;
            }
            case 94: { // top
                final int dy = box.css.top - oldTop;
                // PositionedBox doesn't react on getMinY(), so we have to move
                // it manually
                if (box instanceof PositionedBox) {
                    ((PositionedBox)box).changeTopAndLeft(0, dy);
                } else {
                    box.oy += dy;
                }
                break;
            }
            case 97: // visibility
                // inherited property
                if ((box.css.misc & 0x20) != 0
                    && box.parentBox != null) {
                    // inherit value from parent box
                    box.css.misc &= ~1;
                    box.css.misc |= (box.parentBox.css.misc & 1);
                }
                // propagate visibility to all children
                box.propagateVisibility(box.css.misc, false);
                break;
            }

            head = head.next;
        }

        // When ok is false the caller mutates the document, so no repaint is requested here.
        if (ok && docPane != null) {
            docPane.reqRepaint();
        }
        } catch (Exception e) {
            if (Debug.ex) Debug.ex(e);
            if (Debug.trace) Debug.trace("Style not changed: " + e);
        }
        return ok;
    }

    /**
     * Works purely through reflection and runs only when JavaVersion reports 1.2 or later. Returns
     * null when no property is set, which makes paint skip hints. The constructor taking a single
     * Map is called with null.
     */
    private static Object instantiateRenderingHints() {
        Object hints = null;
        String antiAliasing = Defs.sysProperty("ice.pilots.html4.antiAliasing");
        String textAntiAliasing = Defs.sysProperty("ice.pilots.html4.textAntiAliasing");
        String renderQuality = Defs.sysProperty("ice.pilots.html4.renderQuality");
        String alphaInterpolation = Defs.sysProperty("ice.pilots.html4.alphaInterpolation");
        String dithering = Defs.sysProperty("ice.pilots.html4.dithering");
        String fractionalMetrics = Defs.sysProperty("ice.pilots.html4.fractionalMetrics");
        String interpolation = Defs.sysProperty("ice.pilots.html4.interpolation");
        String strokeControl = Defs.sysProperty("ice.pilots.html4.strokeControl");
        if (antiAliasing == null && textAntiAliasing == null && renderQuality == null
            && alphaInterpolation == null && dithering == null && fractionalMetrics == null
            && interpolation == null && strokeControl == null) return null;
        try {
            Class renderingHintsClass = Class.forName("java.awt.RenderingHints");
            Class mapClass = Class.forName("java.util.Map");
            Constructor[] constructors = renderingHintsClass.getConstructors();
            if (constructors.length > 0) {
                for (int i = 0; i < constructors.length; i++) {
                    Class p[] = constructors[i].getParameterTypes();
                    if (p.length != 1 || !p[0].equals(mapClass)) continue;
                    hints = constructors[i].newInstance(new Object[] { null });
                    if (antiAliasing != null)
                        addKeyValue(hints, "KEY_ANTIALIASING", antiAliasing);
                    if (textAntiAliasing != null)
                        addKeyValue(hints, "KEY_TEXT_ANTIALIASING", textAntiAliasing);
                    if (renderQuality != null)
                        addKeyValue(hints, "KEY_RENDERING", renderQuality);
                    if (alphaInterpolation != null)
                        addKeyValue(hints, "KEY_ALPHA_INTERPOLATION", alphaInterpolation);
                    if (dithering != null)
                        addKeyValue(hints, "KEY_DITHERING", dithering);
                    if (fractionalMetrics != null)
                        addKeyValue(hints, "KEY_FRACTIONALMETRICS", fractionalMetrics);
                    if (interpolation != null)
                        addKeyValue(hints, "KEY_INTERPOLATION", interpolation);
                    if (strokeControl != null)
                        addKeyValue(hints, "KEY_STROKE_CONTROL", strokeControl);
                    break;
                }
            }
            Class graphics2DClass = Class.forName("java.awt.Graphics2D");
            rHintsMethod = graphics2DClass.getMethod("addRenderingHints", new Class[] { mapClass });
        } catch(Exception ex) {
            if (Debug.ex) Debug.ex(ex);
        }
        return hints;
    }

    private static void addKeyValue(Object hints, String keyName, String valueName) {
        Class k = hints.getClass();
        try {
            Object obja[] = new Object[2];
            obja[0] = k.getField(keyName).get(hints);
            // Property values name RenderingHints fields, for example "VALUE_ANTIALIAS_ON" for
            // ice.pilots.html4.antiAliasing. An unknown name is logged and that hint is skipped.
            obja[1] = k.getField(valueName).get(hints);
            k.getMethod("put", new Class[] { Object.class, Object.class }).invoke(hints, obja);
        } catch (Exception ex) {
            if (Debug.ex) Debug.ex(ex);
        }
    }

    // ---------------- refreshEvent private handling  ---------------------------------------

    void refresh() {
        refresh(false);
    }

    void refresh(boolean rgc) {
        // if the layout isn't valid anymore
        if (!isLayoutValid()) {
            // Refresh requests are coalesced. While one event is pending, another is posted only
            // if the last post is older than maxRefreshDelay. With the defaults, a request 300 ms
            // after a post is dropped, and one at 600 ms posts a new event delayed by 50 ms.
            if (refreshEventComingUp && !rgc) {
                // wait till the previous refresh event has passed, unless it takes too long
                if (System.currentTimeMillis() - prevRefreshEventTime > maxRefreshDelay) {
                    hasBeenPurged = false;
                    new RefreshEvent(this).postToEventThread(minRefreshDelay);
                    prevRefreshEventTime = System.currentTimeMillis();
                }
            } else {
                refreshEventComingUp = true;
                prevRefreshEventTime = System.currentTimeMillis();
                hasBeenPurged = false;
                final RefreshEvent re = new RefreshEvent(this);
                // Only an rgc refresh registers an onload blocker with the viewport. It also
                // always posts a fresh event, even while one is pending.
                if (rgc) {
                    re._loadSessionTag = doc.pilot.getPilotViewport().addOnloadBlocker(this);
                }
                re.postToEventThread(minRefreshDelay);
            }
        }
    }

    void eventThreadRevalidate() {
        if (docPane != null) {
            docPane.revalidate();
        }
        // Clearing the flag after revalidating lets the next refresh post at once instead of going
        // through the delay check.
        refreshEventComingUp = false;
    }

    // ------------- Loaded Document Inteface Methods -----------------------------------------

    /**
     * Gets the number characters, words or sentences in the document.
     * boundary type can any of the three levels in the enumeration.
     */
    int getCount(int type) {
        Point p = new Point();
        // Types 0 to 3 are accepted, but only 1 to 3 are cached in _position.
        if (type < 0 || type > 3) {
            throw new IllegalArgumentException("Boundary type enumeration out of range: "+type);
        }
        int ret = topBox.getCount(type, p);
        switch (type) {
        case 1: // characters
            _position._maxCharacters = ret;
            break;
        case 2: // words
            _position._maxWords = ret;
            break;
        case 3: // sentences
            _position._maxSentences = ret;
            break;
        }
        return ret;
    }

    /**
     * Gets the currently selected text from the document.
     */
    String getSelectedText() {
        return selection.toString();
    }

    int getSelectionStart() {
        checkInit();
        DNode node = selection.startContainer;
        int ret = 0;
        if (node != null) {
            CSSBox box = findCSSBox(node);
            if (box != null) {
                ret = box.getStartingCharacterOffset() + selection.startOffset;
            }
        }
        return ret;
    }

    int getSelectionEnd() {
        checkInit();
        DNode node = selection.endContainer;
        int ret = 0;
        if (node != null) {
            CSSBox box = findCSSBox(node);
            if (box != null && box instanceof TextBox) {
                ret = box.getStartingCharacterOffset() + selection.endOffset;
            }
        }
        return ret;
    }

    /**
     * Places the document at the given position handles only character, word and sentence.
     */
    void positionToIndex(int boundaryType, int index) {
        checkInit();
        switch (boundaryType) {
        case 1: // characters
            if (index >= 0 && index < _position._maxCharacters) {
                _position._characterInDoc = index;
                getText(boundaryType, index, true);
            }
            break;
        case 2: // words
            if (index >= 0 && index < _position._maxWords) {
                _position._wordInDoc = index;
                getText(boundaryType, index, true);
            }
            break;
        case 3: // sentences
            if (index >= 0 && index < _position._maxSentences) {
                _position._sentenceInDoc = index;
                getText(boundaryType, index, true);
            }
            break;
        }
    }

    String getText(int boundaryType, int index, boolean updatePosition) {
        checkInit();
        if (index == -1) index = 0;
        // An index of -1 is read as 0.
        CSSBox box = ((BlockBox)topBox).findChildByIndex(boundaryType, index);
        if (box != null) {
            if (updatePosition) {
                return box.getText(boundaryType, index, _position);
            } else {
                return box.getText(boundaryType, index, _tempPosition);
            }
        }
        return null;
    }

    public DNode getNodeByIndex(int boundaryType, int index) {
        checkInit();
        CSSBox box = ((BlockBox)topBox).findChildByIndex(boundaryType, index);
        if (box != null) {
            return box.getDomNode();
        }
        return null;
    }

    private void checkInit() {
        // _needsReview is set by every layout. The counts are then redone and positions beyond
        // them reset to 0.
        if (_position._needsReview) {
            // If view hasn't initalized yet, get the ball rolling.
            getCount(1);
            getCount(2);
            getCount(3);
            // Validate the data current is in synch with what is painted
            // Set it to a known state (0) if it is of out bounds.
            if (_position._characterInDoc > _position._maxCharacters)
                _position._characterInDoc = 0;
            if (_position._wordInDoc > _position._maxWords)
                _position._wordInDoc = 0;
            if (_position._sentenceInDoc > _position._maxSentences)
                _position._sentenceInDoc = 0;
            _position._needsReview = false;
        }
    }

    /**
     * Gets the current character, word or sentence from the document.
     */
    String getCurrentText(int boundaryType) {
        checkInit();
        switch (boundaryType) {
        case 1: // characters
            if (_position._characterInDoc < _position._maxCharacters)
                return getText(boundaryType, _position._characterInDoc, false);
            break;
        case 2: // words
            if (_position._wordInDoc < _position._maxWords)
                return getText(boundaryType, _position._wordInDoc, false);
            break;
        case 3: // sentences
            if (_position._sentenceInDoc < _position._maxSentences)
                return getText(boundaryType, _position._sentenceInDoc, false);
            break;
        }
        return null;
    }

    String getTextAt(int boundaryType, int x, int y, int scrollX, int scrollY) {
        checkInit();
        int index = getIndexAtPoint(x, y, scrollX, scrollY);
        _position._characterInDoc = index;
        return getText(boundaryType, index, true);
    }

    int getCaretPosition(int boundaryType) {
        int ret = 0;
        switch (boundaryType) {
        case 1: // characters
            ret = _position._characterInDoc;
            break;
        case 2: // words
            ret = _position._wordInDoc;
            break;
        case 3: // sentences
            ret = _position._sentenceInDoc;
            break;
        }
        // A position of -1 is reported as 0.
        if (ret == -1) ret = 0;
        return ret;
    }

    public CSSAttribs getCharAttribs(int index) {
        checkInit();
        CSSBox box = ((BlockBox)topBox).findChildByIndex(1, index);
        if (box != null) {
            return box.css;
        }
        return null;
    }

    public int getIndexAtPoint(int viewportX, int viewportY, int scrollX, int scrollY) {
        checkInit();
        int index = 0;
        final Point point1 = new Point();
        final Point point2 = new Point();
        int charNumber = 0;
        int result = 0;
        final CSSBox box = getBoxAt(viewportX, viewportY, scrollX, scrollY, point1);

        if (box != null && box instanceof TextBox) {
            box.findAbsolutePosition(point2);
        }

        if (box != null && box instanceof TextBox) {
            charNumber = ((TextBox)box).getCharacterIndex(point1.x, false);
            index = box.getStartingCharacterOffset() + charNumber;
            // the index in the document is one character before the hit position
            if (index > 0) {
                result = index - 1;
            }
        }
        return result;
    }

    /**
     * Gets next item in the document.
     */
    public String getNext(int boundaryType) {
        checkInit();
        switch (boundaryType) {
        case 1: // characters
            // Moving past the last item wraps to the first; getPrevious wraps the other way.
            if (_position._characterInDoc < _position._maxCharacters - 1)
                return getText(boundaryType, _position._characterInDoc + 1, true);
            else
                return getText(boundaryType, 0, true);
        case 2: // words
            if (_position._wordInDoc < _position._maxWords - 1)
                return getText(boundaryType, _position._wordInDoc + 1, true);
            else
                return getText(boundaryType, 0, true);
        case 3: // sentences
            if (_position._sentenceInDoc < _position._maxSentences - 1)
                return getText(boundaryType, _position._sentenceInDoc + 1, true);
            else
                return getText(boundaryType, 0, true);
        }
        return null;
    }

    /**
     * Gets previous item in the document.
     */
    public String getPrevious(int boundaryType) {
        checkInit();
        switch (boundaryType) {
        case 1: // characters
            if (_position._characterInDoc > 0)
                return getText(boundaryType, _position._characterInDoc - 1, true);
            else
                return getText(boundaryType, _position._maxCharacters - 1, true);
        case 2: // words
            if (_position._wordInDoc > 0)
                return getText(boundaryType, _position._wordInDoc - 1, true);
            else
                return getText(boundaryType, _position._maxWords - 1, true);
        case 3: // sentences
            if (_position._sentenceInDoc > 0)
                return getText(boundaryType, _position._sentenceInDoc - 1, true);
            else
                return getText(boundaryType, _position._maxSentences - 1, true);
        }
        return null;
    }

    void moveCaretToNode(DNode node) {
        checkInit();
        CSSBox box = findCSSBox(node);
        // The caret goes to the first character of the node's box.
        positionToIndex(1, box.getStartingCharacterOffset());
    }
}
