package ice.pilots.html4.swing;

import ice.pilots.html4.DElement;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DocPaneXml;
import ice.pilots.html4.ObjectBox;
import ice.pilots.html4.ObjectPainter;
import ice.util.JVMCapabilities;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.text.JTextComponent;

/**
 * The Swing document pane: an outer panel with the document panel in the centre, the vertical
 * bar on the right, the horizontal bar below and a spacer in the corner. It creates the Swing
 * form controls of the document.
 */
class DocView extends DocPaneXml implements AdjustmentListener {

  /** accessibility mode of the panel: "java" or "jaws" */
  static String accessibility = "java";
  static boolean isAccessible = true;

  boolean enableTextSelection = true;
  JScrollBar vbar;
  JScrollBar hbar;
  JPanel spacer;
  Color spacerBackColor = Color.lightGray;
  JPanel southPanel;
  JPanel eastPanel;
  /** depth of the running validateTree calls of the pane panel */
  int validateTreeNesting;
  PanePanel _panePanel;
  DocPanel docPanel;

  public void init(int scrolling) {
    _panePanel = new PanePanel();
    docPanel = new DocPanel(this);
    // The document panel fills the centre, and the bars take the east and south regions.
    _panePanel.add(docPanel, BorderLayout.CENTER);
    if (scrolling != 2) {
      vbar = new JScrollBar(JScrollBar.VERTICAL);
      hbar = new JScrollBar(JScrollBar.HORIZONTAL);
      vbar.setVisible(false);
      hbar.setVisible(false);
      vbar.addAdjustmentListener(this);
      hbar.addAdjustmentListener(this);
      // the corner takes the width of a shown vertical bar and the height of a shown horizontal
      // one, so that it adds no column once the vertical bar is hidden
      spacer = new JPanel() {
        public Dimension getPreferredSize() {
          return new Dimension(vbar.isVisible() ? vbar.getPreferredSize().width : 0,
                               hbar.isVisible() ? hbar.getPreferredSize().height : 0);
        }
      };
      spacer.setVisible(false);
      eastPanel = new JPanel(new BorderLayout());
      eastPanel.add(vbar, BorderLayout.CENTER);
      southPanel = new JPanel(new BorderLayout());
      southPanel.add(hbar, BorderLayout.CENTER);
      _panePanel.add(eastPanel, BorderLayout.EAST);
      _panePanel.add(southPanel, BorderLayout.SOUTH);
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
    return docPanel.sx;
  }

  public int getScrollY() {
    return docPanel.sy;
  }

  public void setScrollPosition(int x, int y) {
    if (vbar != null) {
      // the bars keep the value within the document
      vbar.setValue(y);
      hbar.setValue(x);
      x = hbar.getValue();
      y = vbar.getValue();
    } else {
      // This branch runs only without bars. Example: document 1000 wide, pane 400, x 700 gives
      // 600. A document narrower than the pane gives a negative bound, which max turns into 0.
      x = Math.max(0, Math.min(x, getDocWidth() - getPaneWidth()));
      y = Math.max(0, Math.min(y, getDocHeight() - getPaneHeight()));
    }
    docPanel.scroll(x, y);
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
      if (c.getParent() != docPanel) {
        // shown by the panel once it is placed
        c.setVisible(false);
        docPanel.add(c);
      }
    } else {
      // A control without a box stays in the panel and is only hidden.
      c.setVisible(false);
    }
  }

  /**
   * Controls inside a scroll pane take the focus with their view.
   */
  protected boolean focusControl(ObjectPainter painter) {
    if (painter instanceof JScrollPane) {
      // The focus goes to the view inside the scroll pane. A pane without a view falls back to the
      // default.
      Component view = ((JScrollPane)painter).getViewport().getView();
      if (view != null) {
        view.requestFocus();
        return true;
      }
    }
    return super.focusControl(painter);
  }

  // -------------------------------------------------------------- controls

  public ObjectPainter createFormControl(DElement elem) {
    switch (elem.getNameId()) {
    case 47: { // input
      String type = elem.getAttribute("type");
      // A missing type counts as text, and lower-casing makes the type match case-insensitive.
      type = (type == null) ? "text" : type.toLowerCase();
      // A hidden input gets no control.
      if (type.equals("hidden")) return null;
      if (type.equals("password")) return new FormInputPasswordText(this, elem);
      if (type.equals("file")) return new FormInputUpload(this, elem);
      if (type.equals("checkbox")) return new FormInputCheckbox(this, elem);
      if (type.equals("radio")) {
        // The group comes from createRadioGroup, so its first element is the unshown button that
        // the radio uses to clear the group.
        ButtonGroup group = (ButtonGroup)getRadioGroup(elem);
        return new FormInputRadio(this, elem, (JRadioButton)group.getElements().nextElement(),
                                  group);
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
      // before 1.4 the combo box wrote every arrow key selection through, as the older variant does
      if (JVMCapabilities.getMajorVersion() == 1 && JVMCapabilities.getMinorVersion() < 4) {
        // Only a 1.x runtime with minor version below 4 gets this variant.
        return new FormSelectChoicePre14(this, elem);
      }
      return new FormSelectChoice(this, elem);
    }
    case 82: // textarea
      return new FormTextArea(this, elem);
    }
    return null;
  }

  /**
   * Its first button is a hidden one that is selected to clear the whole group.
   */
  protected Object createRadioGroup() {
    ButtonGroup group = new ButtonGroup();
    group.add(new JRadioButton());
    return group;
  }

  public ObjectPainter createScroller() {
    return new Scroller(this);
  }

  public Component createFramesDividerComponent() {
    JPanel divider = new JPanel();
    divider.setBackground(Color.lightGray);
    return divider;
  }

  public void onNodeSelectCall(DNode node) {
    ObjectPainter painter = getPilot().getView().getNodePainter(node);
    Object c = painter;
    // A control wrapped in a scroll pane is reached through its view.
    if (painter instanceof JScrollPane) c = ((JScrollPane)painter).getViewport().getView();
    if (c instanceof JTextComponent) {
      ((JTextComponent)c).selectAll();
    }
  }

  /**
   * The outer panel; it counts the depth of its validateTree calls for the document panel.
   */
  class PanePanel extends JPanel {

    PanePanel() {
      // BorderLayout gives the centre to the document panel and the edges to the bar panels.
      super(new BorderLayout());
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
