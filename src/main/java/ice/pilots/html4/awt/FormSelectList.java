/*
 * Shows a list-box select as an AWT List with the given number of visible rows, in multiple mode
 * when the element allows several selections. It keeps the list's items and selected states
 * matched to the DOM select element's options. Structure changes are coalesced into one delayed
 * copy on the event thread, and selection changes set every item's state from its option after
 * applying any copy still pending. Label changes replace a single item. The ignoreItemChange flag
 * marks these programmatic edits so that only user selections reach the element. Events pass
 * through the document view before the List's default handling.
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
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.List;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

class FormSelectList extends List implements Runnable, DSelectElement.SelectPainter, ItemListener, Movable, EventListener {

    private DocView docView;
    private DSelectElement sel;
    private ObjectBox box;
    private boolean ignoreItemChange;

    FormSelectList(DocView docView, DElement element, int size) {
        // size is the number of visible rows given to List.
        super(size);
        this.docView = docView;
        this.sel = (DSelectElement) element;
        if (this.sel.getMultiple()) {
            // Multiple mode is set only here; the element's multiple flag is not read again in
            // this class.
            setMultipleMode(true);
        }
        copyOptionsToView();
        // Unlike the drop-down, the rebuild does not touch the disabled state, so it is set here
        // and then on each attribute change.
        checkAttributes();
        addItemListener(this);
        enableEvents(AWTEvent.FOCUS_EVENT_MASK | AWTEvent.KEY_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK);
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
        // Example: items A, B, C and options A, B; both options match but an item is left over, so
        // the list is rebuilt.
        if (itemsChecked == numItems && check == null) { // same
            return;
        }

        int numadds = 0;
        ignoreItemChange = true;
        removeAll();
        DOptionElement option = sel.firstDOption();
        while (option != null) {
            add(option.getTextOrEmptyString());
            // During the rebuild, items are selected from each option's selected flag, and numadds
            // is the index of the item just added.
            if (option.getSelected()) {
                select(numadds);
            }
            option = sel.nextDOption(option);
            ++numadds;
        }
        ignoreItemChange = false;
    }

    private void updateSelection() {
        // A structure copy still waiting to run is done first, so there is one item for each option.
        if (onMyWay) copyOptionsToView();
        ignoreItemChange = true;
        DOptionElement option = sel.firstDOption();
        int i = 0;
        // Each item's state is set from its option, so a multiple list matches the element
        // exactly.
        while (option != null) {
            if (option.getSelected()) {
                select(i);
            } else {
                deselect(i);
            }
            option = sel.nextDOption(option);
            ++i;
        }
        ignoreItemChange = false;
    }

    private void checkAttributes() {
        setEnabled(!sel.getDisabled());
    }

    // java.awt.event.ItemListener
    public void itemStateChanged(ItemEvent e) {
        if (!ignoreItemChange) {
            Object o = e.getItem();
            // List item events carry the item index as an Integer; select and deselect events
            // alike hand that index to the element as the user's choice.
            if (o instanceof Integer) {
                int index = ((Integer)o).intValue();
                sel.setSelectedIndexByUser(index);
            }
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
        // Because updateSelection flushes a pending copy, the scheduled run may then find items
        // and options equal and return early.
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
                // List can replace an item's text in place, so no remove and insert is needed.
                replaceItem(newText,index);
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
        // Lays out the List before it is moved and shown.
        super.doLayout();
        setLocation(x, y);
        setVisible(visible);
    }

    protected void processEvent(AWTEvent e) {
        // handle javascript event
        FormSelectList target = null;
        if (e instanceof KeyEvent) {
            int code = ((KeyEvent)e).getKeyCode();
            // suppress up/down events and thread though box object
            if (code == KeyEvent.VK_UP ||
                code == KeyEvent.VK_DOWN) {
                // Up and down arrows name this list as the target for the document view; there is
                // no temporary selection state here as in the drop-down.
                target = this;
            }
        }
        if (docView.onComponentEvent(this,e,target)) {
            super.processEvent(e);
        }
    }

    // org.w3c.dom.events.EventListener
    public void handleEvent(Event evt) {
        // make use of keyboard events by forwarding them to list implementation
        if (((DOMEvent)evt).getTypeId() == 22) { // blur
            return;
        }
        DOMUIEvent e = (DOMUIEvent) evt;
        // The carried AWT event goes to List's own handling, skipping this class's processEvent so
        // it is not sent through the document view again.
        super.processEvent((AWTEvent) e.getSystemEvent());
        e.setDefaultDone();
    }
    public void setBorderVisible(boolean visible){}
    public void setFontHints(CSSAttribs cssAttribs) {
        Font font = cssAttribs.getFont();
        // The font is set only when it differs, avoiding a remove and re-add for every hint.
        if (!font.equals(getFont())) {
            setFont(font);
        }
    }
    public void setFont(Font f) {
        // re-add so the native component picks up the new font
        Container parent = getParent();
        // Requires a parent container; Container.add puts the List back at the end of the parent's
        // children.
        parent.remove(this);
        super.setFont(f);
        parent.add(this);
    }
}
