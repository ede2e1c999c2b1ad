/*
 * Shows a single-selection drop-down select as an AWT Choice and keeps its items and selection
 * matched to the DOM select element's options. Option structure changes are coalesced and copied
 * later on the event thread, while selection and label changes are applied at once. The
 * ignoreItemChange flag marks these programmatic edits so they are not reported back as user
 * choices. Arrow keys put the control into a temporary selection state in which browsing is not
 * committed until Enter, Tab or a mouse click. Events go through the document view first, and DOM
 * key events handed back in handleEvent reach the Choice's own handling.
 */
package ice.pilots.html4.awt;

import ice.pilots.html4.CSSAttribs;
import ice.pilots.html4.DAttr;
import ice.pilots.html4.DElement;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.DOptionElement;
import ice.pilots.html4.DSelectElement;
import ice.pilots.html4.ObjectBox;

import java.awt.AWTEvent;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormSelectChoice extends Choice implements Runnable, DSelectElement.SelectPainter, ItemListener, Movable, EventListener {

    private DocView docView;
    private DSelectElement sel;
    private ObjectBox box;
    /**
     * Set while this code changes items or selection, so itemStateChanged does not pass those
     * changes to the element.
     */
    private boolean ignoreItemChange;
    /**
     * True from an up or down arrow key until Enter, Tab or a mouse click; item changes in this
     * state are not committed.
     */
    private boolean tempSelection = false;

    FormSelectChoice(DocView docView, DElement element) {
        this.docView = docView;
        this.sel = (DSelectElement) element;
        copyOptionsToView();
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK
                | AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
        addItemListener(this);
    }

    private void copyOptionsToView() {
        int itemsChecked = 0;
        DOptionElement check = sel.firstDOption();
        // scan existing items for first difference
        int numItems = getItemCount();
        // Compares items and options pairwise until one side runs out or a text differs.
        for (; itemsChecked < numItems && check != null; itemsChecked++) {
            String item = getItem(itemsChecked);
            String option = check.getTextOrEmptyString();
            if (item.length() != option.length() || ! item.equals(option)) {
                break;
            }
            check = sel.nextDOption(check);
        }
        // Example: items A, B and options A, B, C; both items match but an option remains, so
        // every item is rebuilt, while equal lists skip the rebuild.
        if (itemsChecked != numItems || check != null) { // differs
            int numadds = 0;
            ignoreItemChange = true;
            removeAll();
            DOptionElement option = sel.firstDOption();
            while (option != null) {
                addItem(option.getTextOrEmptyString());
                option = sel.nextDOption(option);
                ++numadds;
            }
            // The rebuild replaces every item and then reapplies the disabled state.
            checkAttributes();
            ignoreItemChange = false;
        }

        // Selection is synced whether or not the items were rebuilt.
        updateSelection();
    }

    private void updateSelection() {
        ignoreItemChange = true;
        int index = sel.getSelectedIndex();
        int numItems = getItemCount();
        // A selected index of -1 or beyond the items leaves the Choice's current selection as it
        // is.
        if (index >= 0 && index < numItems) {
            select(index);
        }
        ignoreItemChange = false;
    }

    private void checkAttributes() {
        setEnabled(!sel.getDisabled());
    }

    // java.awt.event.ItemListener
    public void itemStateChanged(ItemEvent e) {
        if (!ignoreItemChange && !tempSelection) {
            // User choices reach the element unless they come from programmatic edits or from
            // arrow-key browsing.
            sel.setSelectedIndexByUser(getSelectedIndex());
        }
    }

    // one of our DOM attrs changed, update awt accordingly
    public void onElementAttrChange(DElement element, DAttr attr) {
        checkAttributes();
    }

    // DSelectElement.SelectPainter

    boolean onMyWay = false;
    public void run() {
        // Cleared before copying, so a structure change during or after the copy schedules a new
        // run.
        onMyWay = false;
        copyOptionsToView();
    }

    public void onOptionStructChange() {
        if (!onMyWay) {
            onMyWay = true;
            // Runs this object's run on the event thread after a delay of 100, so a burst of
            // option changes costs one copy.
            docView.getPilot().getStorm().runOnEventThreadLater(this, 100);
        }
    }
    public void onOptionSelectionChange() {
        updateSelection();
    }
    public void onOptionAttrChange(DOptionElement option, DAttr attr) {
        int index = sel.getOptionIndex(option);
        int numItems = getItemCount();
        // Only options that already have an item are relabelled; others are picked up by the next
        // structure copy.
        if (index >= 0 && index < numItems) {
            ignoreItemChange = true;
            String newText = option.getLabel();
            if (newText != null && !getItem(index).equals(newText)) {
                // Choice cannot replace item text, must remove/insert
                remove(index);
                insert(newText, index);
                // The box is invalidated and asked to reflow so layout accounts for the new label.
                box.invalidate();
                box.reqReflow();
            }
            ignoreItemChange = false;
        }
    }

    // ObjectPainter
    public void dispose() {
        Container parent = getParent();
        if (parent != null) {
            parent.remove(this);
        }
    }
    public void setBox(ObjectBox box) {
        this.box = box;
        docView.checkAwtTree(box,this);
        if (box != null) {
            // is a new object associated with this existing awt component
            // in order to maintain sync between box and component, must
            // copy state from underlying model to new view.
            copyOptionsToView();
        }
    }
    public ObjectBox getBox() {return box;}
    public int getPrefWidth() {return getPreferredSize().width;}
    public int getPrefHeight() {return getPreferredSize().height;}
    public void setPainterSize(int w, int h) {setSize(w,h);}
    public boolean getFocusTraversalKeysEnabled() {return false;}

    public boolean isFocusable() {return true;}
    public boolean isFocusTraversable() {return false;}

    public void draw(Graphics g) {
        if (isVisible()) return;
        g.setColor(Color.lightGray);
        g.drawRect(0,0,getSize().width-1,getSize().height-1);
    }

    // ObjectPainter
    public void syncDom(int x, int y, boolean visible) {
        // Lays out the Choice before it is moved and shown.
        super.doLayout();
        setLocation(x, y);
        setVisible(visible);
    }

    protected void processEvent(AWTEvent e) {
        // handle javascript event
        FormSelectChoice target = null;
        if (e instanceof KeyEvent) {
            int code = ((KeyEvent)e).getKeyCode();
            // suppress up/down events and thread though box object
            if (code == KeyEvent.VK_UP ||
                code == KeyEvent.VK_DOWN) {
                // Arrow keys name this Choice as the target for the document view and start
                // temporary selection.
                tempSelection = true;
                target = this;
            }
            // during temp selection state, allow tab/return to select
            if ((code == KeyEvent.VK_ENTER ||
                 code == KeyEvent.VK_TAB) && tempSelection) {
                // Enter or Tab during temporary selection commits the index currently shown and
                // ends the state.
                sel.setSelectedIndexByUser(getSelectedIndex());
                tempSelection = false;
            }
        }
        // a mouse click returns to mouse selection
        if (e instanceof MouseEvent && e.getID() == MouseEvent.MOUSE_CLICKED) {
            // A click only ends the state, so item changes that follow are committed again by
            // itemStateChanged.
            tempSelection = false;
        }
        if (docView.onComponentEvent(this,e,target)) {
            super.processEvent(e);
        }
    }

    // org.w3c.dom.events.EventListener
    public void handleEvent(Event evt) {
        // make use of keyboard events by forwarding them to choice implementation
        if (((DOMEvent)evt).getTypeId() == 22) { // blur
            return;
        }
        DOMUIEvent e = (DOMUIEvent) evt;
        // The carried AWT event goes to Choice's own handling, skipping this class's processEvent
        // so it is not sent through the document view again.
        super.processEvent((AWTEvent) e.getSystemEvent());
        e.setDefaultDone();
    }

    public void setFont(Font f) {
        // re-add so the native component picks up the new font
        Container parent = getParent();
        // Requires a parent container; Container.add puts the Choice back at the end of the
        // parent's children.
        parent.remove(this);
        super.setFont(f);
        parent.add(this);
    }
    public void setBorderVisible(boolean visible){}
    public void setFontHints(CSSAttribs cssAttribs) {
        Font font = cssAttribs.getFont();
        // The font is set only when it differs, avoiding a remove and re-add for every hint.
        if (!font.equals(getFont())) {
            setFont(font);
        }
    }
}
