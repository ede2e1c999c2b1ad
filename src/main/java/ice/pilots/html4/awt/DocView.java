package ice.pilots.html4.awt;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;

import java.awt.Canvas;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.TextComponent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

/**
 * The AWT document pane: an outer panel holding the document panel and the two scroll bars. It
 * creates the AWT form controls of the document.
 */
class DocView extends DocPaneXml implements AdjustmentListener {

  boolean enableTextSelection = true;
  /** delay in ms before the controls are shown again after scrolling */
  long repaintTimeout = 200;
  Scrollbar vbar;
  Scrollbar hbar;
  /** depth of the running validateTree calls of the pane panel */
  int validateTreeNesting;
  PanePanel _panePanel;
  private DocPanel docPanel;

  public void init(int scrolling) {
    _panePanel = new PanePanel();
    docPanel = new DocPanel(this);
    // TAB reaches the document, which moves the focus through its elements
    docPanel.setFocusTraversalKeysEnabled(false);
    _panePanel.add(docPanel);
    // With scrolling 2 no bars are made and vbar and hbar stay null, so every other use checks
    // vbar for null first.
    if (scrolling != 2) {
      vbar = new Scrollbar(Scrollbar.VERTICAL);
      hbar = new Scrollbar(Scrollbar.HORIZONTAL);
      // The bars start hidden, and doLayout gives a bar room only while it is visible.
      vbar.setVisible(false);
      hbar.setVisible(false);
      vbar.addAdjustmentListener(this);
      hbar.addAdjustmentListener(this);
      _panePanel.add(vbar);
      _panePanel.add(hbar);
    }
  }

  public Component getPaneComponent() {
    return _panePanel;
  }

  protected Container getDocPanel() {
    return docPanel;
  }

  // -------------------------------------------------------------- scrolling

  public void adjustmentValueChanged(AdjustmentEvent e) {
    // Both values are read from the bars, so a move of either bar scrolls both axes to their
    // current positions.
    docPanel.scroll(hbar.getValue(), vbar.getValue());
  }

  public int getScrollX() {
    return docPanel.nsx;
  }

  public int getScrollY() {
    return docPanel.nsy;
  }

  public void setScrollPosition(int x, int y) {
    if (vbar != null) {
      // the bars keep the value within the document
      vbar.setValue(y);
      hbar.setValue(x);
      x = hbar.getValue();
      y = vbar.getValue();
    } else {
      x = Math.max(0, Math.min(x, getDocWidth() - getPaneWidth()));
      y = Math.max(0, Math.min(y, getDocHeight() - getPaneHeight()));
    }
    docPanel.scroll(x, y);
  }

  /**
   * Shows the controls of the panel again once scrolling has settled.
   */
  void postShowChildren(final DocPanel p) {
    // Each call schedules its own run, repaintTimeout ms later, on the event thread.
    getPilot().getStorm().runOnEventThreadLater(new Runnable() {
        public void run() {
          p.showChildren();
        }
      }, repaintTimeout);
  }

  // -------------------------------------------------------------- layout

  public void do_clear() {
    // The offsets and the bars go back to the origin before the document itself is cleared.
    docPanel.sx = docPanel.sy = docPanel.nsx = docPanel.nsy = 0;
    if (vbar != null) {
      vbar.setValue(0);
      hbar.setValue(0);
    }
    super.do_clear();
  }

  /**
   * Adds the control of a box to the document panel, or hides it when it lost its box.
   */
  void checkAwtTree(ObjectBox box, Component c) {
    if (box != null) {
      // The control is added only when it is not already a child, so each control is added to the
      // panel once.
      if (c.getParent() != docPanel) docPanel.add(c);
    } else {
      // A control without a box stays in the panel and is only hidden.
      c.setVisible(false);
    }
  }

  // -------------------------------------------------------------- controls

  public ObjectPainter createFormControl(DElement elem) {
    switch (elem.getNameId()) {
    case 47: { // input
      String type = elem.getAttribute("type");
      // A missing type counts as text, and lower-casing makes the type match case-insensitive.
      type = (type == null) ? "text" : type.toLowerCase();
      if (type.equals("hidden")) return null;
      if (type.equals("password")) {
        FormInputText t = new FormInputText(this, elem);
        t.setEchoChar('*');
        return t;
      }
      if (type.equals("file")) return new FormInputUpload(this, elem);
      if (type.equals("checkbox")) return new FormInputCheckbox(this, elem, null);
      if (type.equals("radio")) {
        return new FormInputCheckbox(this, elem, (CheckboxGroup)getRadioGroup(elem));
      }
      if (type.equals("submit") || type.equals("reset") || type.equals("button")) {
        return new FormInputButton(this, elem);
      }
      // Any other or unknown type falls back to a text field.
      return new FormInputText(this, elem);
    }
    case 71: { // select
      int size = elem.getAttributeAsInt("size");
      // A multiple select, or one with size above 1, becomes a list. A multiple select with no
      // size, or with size 1 or less, shows 4 rows.
      if (elem.getAttribute("multiple") != null || size > 1) {
        return new FormSelectList(this, elem, size > 1 ? size : 4);
      }
      return new FormSelectChoice(this, elem);
    }
    case 82: // textarea
      return new FormTextArea(this, elem);
    }
    return null;
  }

  protected Object createRadioGroup() {
    return new CheckboxGroup();
  }

  public ObjectPainter createScroller() {
    return new Scroller(this);
  }

  public Component createFramesDividerComponent() {
    Canvas divider = new Canvas();
    divider.setBackground(Color.lightGray);
    return divider;
  }

  public void onNodeSelectCall(DNode node) {
    ObjectPainter painter = getPilot().getView().getNodePainter(node);
    // Text controls get their whole text selected. An upload control only takes the focus.
    if (painter instanceof TextComponent) {
      ((TextComponent)painter).selectAll();
    } else if (painter instanceof FormInputUpload) {
      ((Component)painter).requestFocus();
    }
  }

  /**
   * The outer panel: the document panel with the vertical bar on the right and the horizontal
   * bar below, each only while it is visible.
   */
  class PanePanel extends Panel {

    PanePanel() {
      // With no layout manager, doLayout places every child itself.
      setLayout(null);
    }

    public void doLayout() {
      Dimension d = getSize();
      // A missing or hidden bar takes no room. Example: pane 500x300 with a 16-wide vertical bar
      // and a hidden horizontal bar gives a 484x300 document panel and a bar at x 484, 300 high.
      int barW = (vbar != null && vbar.isVisible()) ? vbar.getPreferredSize().width : 0;
      int barH = (hbar != null && hbar.isVisible()) ? hbar.getPreferredSize().height : 0;
      if (barW > 0) vbar.setBounds(d.width - barW, 0, barW, d.height - barH);
      if (barH > 0) hbar.setBounds(0, d.height - barH, d.width - barW, barH);
      docPanel.setBounds(0, 0, d.width - barW, d.height - barH);
    }

    protected void validateTree() {
      // The count is decremented in finally, so it returns to its old depth even when validation
      // throws.
      validateTreeNesting++;
      try {
        synchronized (getTreeLock()) {
          super.validateTree();
        }
      } finally {
        validateTreeNesting--;
      }
    }
  }
}
