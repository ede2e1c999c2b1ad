package ice.pilots.html4.swing;

import ice.debug.Debug;
import ice.pilots.html4.AccessibleHyperPanel;
import ice.pilots.html4.ComponentFactory;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ObjectBox;
import ice.util.Defs;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.accessibility.AccessibleContext;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollBar;

class DocPanel extends JPanel {

	// -------------------------------------------------------------------------
	// Methods inherited from Component
	// -------------------------------------------------------------------------

	public boolean getFocusTraversalKeysEnabled() {
		// Returning false keeps Tab and similar keys from moving focus away, so they reach this
		// panel's key handling.
		return false;
	}
	public boolean isFocusable() {
		return true;
	}
	public boolean isFocusTraversable() {
		return true;
	}
	public boolean isManagingFocus() {
		return true;
	}
	// -------------------------------------------------------------------------
	// Constructor
	// -------------------------------------------------------------------------

DocPanel(DocView docView) {
	this.docView = docView;
	enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
		| AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
	setLayout(null);
	scrollHeight = Defs.sysPropertyInt("ice.pilots.html4.scrollHeight",
		scrollHeight);
	scrollTimeout = Defs.sysPropertyInt("ice.pilots.html4.scrollTimeout",
		scrollTimeout);
	
	String selectButtonStr = Defs.sysProperty(
		"ice.pilots.html4.selectButton");
	// With text selection disabled, the select button is forced to "none" whatever the system
	// property says.
	if (!docView.enableTextSelection) {
		// We over-ride the system and specify not to
		// allow text selection. This only allows scrolling
		selectButtonStr = "none";
	}
	selectButton = ComponentFactory.parseButton(selectButtonStr,
		selectButton);
	scrollButton = ComponentFactory.parseButton(
		Defs.sysProperty("ice.pilots.html4.scrollButton"),
		scrollButton);
}

	// -------------------------------------------------------------------------
	// DocPanel methods
	// -------------------------------------------------------------------------

/** If we put any lightweight components in this pane, we need 
  * to tell them when we scroll or they don't get repainted properly */
void scrollLightweightChildren()
{
	int count = getComponentCount();
	try {
		for(int i=0; i<count; i++) {
			java.awt.Component c = getComponent(i);
			if (c == null) continue;
			if (c instanceof javax.swing.JComponent == false) continue;
			if (c instanceof Movable) {
				Movable comp = (Movable)c;

				// Only sync the component's position and visibility
				// with its box in the document.
				ObjectBox box = comp.getBox();
				if (box != null) {
					Point origin = new Point(0,0);
					box.findAbsolutePosition(origin);
					comp.syncDom(origin.x - sx, origin.y - sy,
						box.checkIfVisible());
				}
			}
			else 
			if (c.isVisible() == false) {

				// Other lightweight children are always shown
				c.setVisible(true);
			}
		}
	} catch (java.lang.ArrayIndexOutOfBoundsException e) { }
}

	/* Lays out the document and sets the scrollbar values, showing or
	 * hiding the scrollbars as needed. If a scrollbar changed visibility,
	 * the pane tree is validated again instead of finishing the layout.
	 */

	public void doLayout() {
		if (docView.isPilotDisposed()) return;

		Dimension container = getSize();
		int containerW = container.width, containerH = container.height;

		docView.docLayout(containerW, containerH);

		JScrollBar vbar = docView.vbar, hbar = docView.hbar;
		JPanel spacer = docView.spacer;
		Color spacerColor = docView.spacerBackColor;

if (vbar != null && isVisible()) {
	int valueY = vbar.getValue();				// Offset into workspace of "scroll view"
	int absoluteHeight = docView.getDocHeight();		// absolute height of component
	int visibleHeight = containerH;
	if (visibleHeight > absoluteHeight) visibleHeight = absoluteHeight;	// Actual height of scroll view 
	
	// Clamp the scroll offset so the view never runs past the document end, e.g. doc 1000, view
	// 400, value 700 becomes 600; sx/sy follow so painting agrees with the bar.
	if (valueY + visibleHeight > absoluteHeight) {
		valueY = absoluteHeight - visibleHeight;
		nsy = valueY;		// UPDATE GLOBAL DOC POSITION
		sy = valueY;		// MOVE VIEW UP
	}
	
	vbar.setValues(valueY, visibleHeight, 0, absoluteHeight);
		vbar.setBlockIncrement(visibleHeight);
		vbar.setUnitIncrement(20);

	int valueX = hbar.getValue();
	int absoluteWidth = docView.getDocWidth();
	int visibleWidth = containerW;
	if (visibleWidth > absoluteWidth) visibleWidth = absoluteWidth;
	
	if (valueX + visibleWidth > absoluteWidth) {
		valueX = absoluteWidth - visibleWidth;

		nsx = valueX;	// UPDATE GLOBAL DOC POSITION
		sx = valueX;	// MOVE VIEW LEFT
	}
	hbar.setValues(valueX, visibleWidth, 0, absoluteWidth);
		hbar.setBlockIncrement(visibleWidth);
		hbar.setUnitIncrement(20);


	// Show/hide scrollbars
	boolean docLayout = false;
	// Hiding a bar is skipped while validation is nested deeper than one level; showing one is not
	// restricted.
	if (absoluteHeight <= visibleHeight) {
		// only hide the scrollbar when the tree validation isn't nested
		if (vbar.isVisible() && docView.validateTreeNesting <= 1) {
				vbar.setVisible(false);
				docLayout = true;
		}
	}
	else if (vbar.isVisible() == false) {
		vbar.setVisible(true);
		docLayout = true;
	}
	
	if (absoluteWidth <= visibleWidth) {
		if (hbar.isVisible() && docView.validateTreeNesting <= 1) {
				hbar.setVisible(false);
				docLayout = true;
		}
	}
	else if (hbar.isVisible() == false) {
		hbar.setVisible(true);
		docLayout = true;
	}

	// A scrollbar changed visibility, so the space for this panel changed; layout is restarted
	// through validateTree and docPostLayout runs on that next pass instead.
	if (docLayout) {
		// Place the spacer in the corner between the scrollbars
		if (vbar.isVisible()) {
			if (hbar.isVisible()) {
				docView.southPanel.add(spacer, "East");
				spacer.setVisible(true);
				spacer.setBackground(spacerColor);
			}
			else
				spacer.setVisible(false);
		}
		else {
			docView.eastPanel.add(spacer, "South");
			spacer.setVisible(true);
			spacer.setBackground(Color.white);
		}
		// validateTree() below causes a layout() on ourselves
		docView._panePanel.validateTree();
		return;
	}
}
	docView.docPostLayout();
	scrollLightweightChildren();
}
	
	/* Perform the actual scrolling. Presumes that 'nsx'
	 * and 'nsy' are valid scroll positions. */
	void scroll(int nsx, int nsy) {

		// Nothing changes when the doc view refuses the position; otherwise both the pending and
		// the current offsets take the new values.
		if (docView.canScroll(nsx, nsy) == false) return;

		this.nsx = nsx;
		this.nsy = nsy;

		sx = this.nsx;
		sy = this.nsy;

		scrollLightweightChildren();
		repaint();
	}

public AccessibleContext getAccessibleContext() {
	// Returns null when accessibility is off. The context is built once and cached, and only for
	// the "java" or "jaws" modes.
	if (DocView.isAccessible == false) return null;
	if (accessibleContext == null) {
		if (DocView.accessibility.equalsIgnoreCase("java")) {
			AccessibleHypertextPanel hypertextPanel 
				= new AccessibleHypertextPanel(docView, super.getAccessibleContext());
			// Add a hidden status panel to the pane panel.
			SwingScreenReaderStatusPanel statusPanel = new SwingScreenReaderStatusPanel();
			docView._panePanel.add(statusPanel, "North");
			statusPanel.setVisible(false);
			hypertextPanel.setAccessibleStatus(statusPanel);
			accessibleContext = hypertextPanel;
		}
		if (DocView.accessibility.equalsIgnoreCase("jaws")) {
			// Add a hidden status panel to the pane panel.
			SwingScreenReaderStatusPanel statusPanel = new SwingScreenReaderStatusPanel();
			docView._panePanel.add(statusPanel, "North");
			statusPanel.setVisible(false);
			accessibleContext = new AccessibleHyperPanel(docView.getPilot(),
				super.getAccessibleContext(), statusPanel);
		}
	}
	if (Debug.trace) Debug.trace("AccessibleContext <" 
		+DocView.accessibility+" > created for "+this);
	return accessibleContext;
}

public void paintComponent(Graphics g) {
	if (docView.isPilotDisposed()) return;
	long s = System.currentTimeMillis();

	// A Graphics without a clip gets one covering the whole panel, so paintInto always has a
	// rectangle to fill.
	Rectangle clip = g.getClipBounds();
	if (clip == null) {
		g.setClip(0, 0, getSize().width, getSize().height);
		clip = g.getClipBounds();
	}

	paintInto(g, clip);

	scrollLightweightChildren();

	long e = System.currentTimeMillis() - s;
}

private void paintInto(Graphics g, Rectangle clip) {

	g.setColor(Color.white);
	g.fillRect(clip.x, clip.y, clip.width, clip.height);

	// Move the origin to the scrolled document position
	g.translate(-sx, -sy);

	// Clip in document coordinates
	g.setClip(clip.x + sx, clip.y + sy, clip.width, clip.height);

	docView.docPaint(g);

	// Document may be scrolled, we have to translate the origin back
	// before painting the fixed boxes.
	g.translate(sx, sy);

	// Fixed boxes paint in panel coordinates, so they stay in place while the document scrolls.
	docView.docPaintFixed(g);
}


	// -------------------------------------------------------------------------
	// Event Processing
	// -------------------------------------------------------------------------

	private void mouseDragged(MouseEvent event) {

		lastDraggedY = event.getY();
		
		if (isButtonDown(scrollButton, event)) {
			if (scrollMouseX >= 0) {
				int dx = scrollMouseX - event.getX(), dy = scrollMouseY - event.getY();
				// Scroll along the dominant axis only, so a diagonal drag moves the view in one
				// direction.
				if (Math.abs(dx) > Math.abs(dy)) dy = 0;
				else dx = 0;
				docView.setScrollPosition(sx + dx, sy + dy);
			}
			// Remember this position as the base for the next drag delta; -1 (set on release or
			// exit) means no base yet, so the first drag only records it.
			scrollMouseX = event.getX(); scrollMouseY = event.getY();
		}
		else
		if (isButtonDown(selectButton, event)) {
			if (selectMouseX >= 0) {
				
				int scroll = 0;
				// Dragging below or above the panel starts autoscroll by scrollHeight pixels;
				// inside the panel the delta is 0 and only the selection updates.
				if (event.getY() > getSize().height)
					scroll = scrollHeight;
				else
				if (event.getY() < 0)
					scroll = -scrollHeight;
					
				scrollAndSelect(scroll, event.getX(), event.getY());
			}
			else {
				selectMouseX = event.getX();
				selectMouseY = event.getY();
			}
		}
	}

	/**
	 * Defaults, replaceable by system properties in the constructor: autoscroll step in pixels and
	 * the minimum delay in milliseconds between steps.
	 */
	private int scrollHeight = 14;
	private int scrollTimeout = 100;
	private long scrollTimestamp;

	private int lastDraggedY;
	
	private static class DelayedScroll implements Runnable {
		private final DocPanel owner;
		private final int dragY, selX, scrollDelta;
	
		DelayedScroll(DocPanel owner, int selX, int dragY, int scrollDelta) {
			this.owner = owner;
			this.dragY = dragY;
			this.scrollDelta = scrollDelta;
			this.selX = selX;
		}
		public void run() {
			owner.verifyScrollTime(this);
		}
	}
	
	private void scrollAndSelect(int scrollDelta, int selX, int dragY) { 
		if (scrollDelta != 0) {
			// we should scroll here
			
			long ts = System.currentTimeMillis();
			long diff = ts - scrollTimestamp;
			// Throttle: at most one scroll step per scrollTimeout milliseconds while the mouse is
			// held outside the panel.
			if (diff > scrollTimeout) {
				
				// scroll, then do a selection and queue a timer job!
				int max = docView.vbar.getMaximum(), vis = docView.vbar.getVisibleAmount(),
					val = docView.vbar.getValue();
				
				// ensure we don't scroll too far
				if (scrollDelta > 0 && val + vis == max) return;
				if (scrollDelta < 0 && val == 0) return;
				
				docView.setScrollPosition(sx, sy + scrollDelta);
				scrollTimestamp = ts;

				// selectMouseX, selectMouseY - the ORIGINAL Position that
				// we started the select from
		
				// This is what we have to do to remain anchored to the original
				// selection point
				selectMouseY -= scrollDelta;
			}
			
			// Queued even when throttled, so autoscroll keeps going while the mouse is held still
			// outside the panel; the job arrives just after the timeout has passed.
			DelayedScroll delay = new DelayedScroll(this, selX, dragY, scrollDelta);
			docView.getPilot().getStorm().runOnEventThreadLater(delay, scrollTimeout + 10);
		}
		
		// Selection end is offset by scrollDelta so it tracks the point under the mouse after the
		// scroll.
		docView.docSetSelection(selectMouseX, selectMouseY, selX, dragY + scrollDelta);
	}
	
	/**
	 * Runs from the delayed job; it repeats the scroll only while the select drag is still active
	 * and the mouse has not moved since the job was queued.
	 */
	private void verifyScrollTime(DelayedScroll scroll) {
		// same mouse button held down
		if (selectMouseX == -1) return;

		// mouse was dragged since then
		if (scroll.dragY != lastDraggedY) return;
		
		// ok, everything else checks out, let's scroll again
		scrollAndSelect(scroll.scrollDelta, scroll.selX, scroll.dragY);
	}
	
	private int selectButton = 0, scrollButton = 1, scrollMouseX = -1, scrollMouseY = -1,
		selectMouseX = -1, selectMouseY = -1;

	private void mousePressed(MouseEvent event) {
		requestFocus();	// Grab focus!
		
		if (isButtonDown(selectButton, event)) {
			// On Mac OS a Ctrl-press keeps the current selection; everywhere else a select-button
			// press clears it.
			if (
				(!System.getProperty("os.name").startsWith("Mac OS")) ||
				((event.getModifiers() & InputEvent.CTRL_MASK) == 0)
			)
			docView.docClearSelection();
		}
	}
	
	private void mouseReleased(MouseEvent event) {
		scrollMouseX = -1;
		selectMouseX = -1;
	}
	
	private void mouseExited(MouseEvent event) {
		scrollMouseX = -1;
	}
	
	private void mouseClicked(MouseEvent event) {
		if (isButtonDown(selectButton, event)) {
			int clickCount = event.getClickCount();
			int eventX = event.getX();
			int eventY = event.getY();
			Html4DocumentAccess docAccess = new Html4DocumentAccess(
				docView.getPilot());
			// Double click uses mode 2 and quadruple click mode 0; other counts change nothing.
			switch (clickCount) {
			case 2:
				docAccess.setSelection(2,eventX,eventY);
				break;
			case 4:
				docAccess.setSelection(0,eventX,eventY);
				break;
			}
		}
	}

	/**
	 * buttonSpec 0 means button 1, also matched when no modifiers are set; 1 means button 3; a
	 * negative value, or any other number, matches nothing.
	 */
	private boolean isButtonDown(int buttonSpec, InputEvent event) {
		if (buttonSpec < 0) return false;
		int buttons = event.getModifiers();
		if (buttonSpec == 0)
			if (buttons == 0 || (buttons & InputEvent.BUTTON1_MASK) != 0) return true;
		if (buttonSpec == 1)
			if ((buttons & InputEvent.BUTTON3_MASK) != 0) return true;
		return false;
	}

	// Events are handled only when the doc view lets them through.
	protected void processEvent(AWTEvent event)
	{
		// Whenever the doc view returns false, the event is dropped before any listener or handler
		// below sees it.
		if (docView.onComponentEvent(this, event) == false)
			return;
		super.processEvent(event);
		switch (event.getID()) {
		case MouseEvent.MOUSE_DRAGGED:
			mouseDragged((MouseEvent)event);
			break;
		case MouseEvent.MOUSE_CLICKED:
			mouseClicked((MouseEvent)event);
			break;	
		case MouseEvent.MOUSE_PRESSED:
			// After the base handling has run, mouse events feed the drag-scroll and drag-select
			// state below; non-mouse IDs fall through with no extra work.
			mousePressed((MouseEvent)event);
			break;
		case MouseEvent.MOUSE_RELEASED:
			mouseReleased((MouseEvent)event);
			break;
		case MouseEvent.MOUSE_EXITED:
			mouseExited((MouseEvent)event);
			break;
		}
	}
	
	// -------------------------------------------------------------------------
	// Instance variables
	// -------------------------------------------------------------------------

DocView docView;

/**
 * sx/sy is the offset used for painting and child placement; nsx/nsy is the requested offset, and
 * both pairs are always set together.
 */
int
	sx = 0, sy = 0,
	nsx = 0, nsy = 0;
private boolean afterScrollBarShowHide = false;
}
