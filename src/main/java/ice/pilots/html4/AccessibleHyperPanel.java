/*
 * Makes the document pane readable for Java accessibility clients. It answers text, caret,
 * selection, attribute and hyperlink queries through an Html4DocumentAccess built on the pilot,
 * and hands states, index in parent, children and component to the pane's default context. Anchors
 * are collected by a depth-first walk when the object is built and again on each load event, and
 * the title becomes the name and description at the same times. Focus and goto events move the
 * access position to the target node, speak the word there through the status component and fire a
 * caret property change. Text queries also reposition that same access object before reading from
 * it.
 */
package ice.pilots.html4;

import ice.storm.DocPane;
import ice.util.encoding.CharIO;

import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Locale;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleHyperlink;
import javax.accessibility.AccessibleHypertext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;
import javax.swing.text.AttributeSet;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.html.CSS;

import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * Accessible context of the document pane for screen readers that read through the Java
 * accessibility API ("jaws" mode). It serves the document text, caret, character attributes and
 * links from the pilot, announces focused links and caret moves through the status component,
 * and leaves component, states and children to the pane's default context.
 */
public class AccessibleHyperPanel extends AccessibleContext
    implements AccessibleText, AccessibleHypertext, EventListener {

  /**
   * Source of the document, its encoding and pane, and target of the DOM listeners registered in
   * the constructor.
   */
  private ThePilot pilot;
  private AccessibleContext defaultContext;
  /**
   * May be null; every announcement checks it first.
   */
  private ScreenReaderStatusComponent status;
  /**
   * Holds the current position that getText and moveCaretTo both reposition before they read from
   * it.
   */
  private Html4DocumentAccess access;
  /** the anchors of the document in document order */
  private Vector links;

  public AccessibleHyperPanel(ThePilot pilot, AccessibleContext defaultContext,
                              ScreenReaderStatusComponent status) {
    this.pilot = pilot;
    this.defaultContext = defaultContext;
    this.status = status;
    access = new Html4DocumentAccess(pilot);
    // Listeners are registered before the first readDocument, and the load listener reruns it, so
    // the links and title follow each new document.
    pilot.addPersistentDOMEventListener("load", this, true);
    pilot.addPersistentDOMEventListener("focus", this, true);
    pilot.addPersistentDOMEventListener("goto", this, true);
    readDocument();
    // The reported parent is the one the default context has at construction.
    setAccessibleParent(defaultContext.getAccessibleParent());
  }

  // ------------------------------------------------------------- AccessibleContext

  public AccessibleRole getAccessibleRole() {
    return AccessibleRole.TEXT;
  }

  public AccessibleStateSet getAccessibleStateSet() {
    return defaultContext.getAccessibleStateSet();
  }

  public int getAccessibleIndexInParent() {
    return defaultContext.getAccessibleIndexInParent();
  }

  public int getAccessibleChildrenCount() {
    return defaultContext.getAccessibleChildrenCount();
  }

  public Accessible getAccessibleChild(int i) {
    return defaultContext.getAccessibleChild(i);
  }

  public AccessibleComponent getAccessibleComponent() {
    return defaultContext.getAccessibleComponent();
  }

  public AccessibleText getAccessibleText() {
    return this;
  }

  public Locale getLocale() throws IllegalComponentStateException {
    Locale locale = null;
    String encoding = pilot.getEncoding();
    // The locale comes from the page encoding through CharIO, then from the default context, then
    // from the JVM default, so the result is never null.
    if (encoding != null) locale = CharIO.getEncodingLocale(encoding);
    if (locale == null) locale = defaultContext.getLocale();
    if (locale == null) locale = Locale.getDefault();
    return locale;
  }

  // ------------------------------------------------------------- AccessibleText

  public int getIndexAtPoint(Point p) {
    // Returns -1 for a missing point or pane; otherwise the point is resolved together with the
    // pane's scroll offsets.
    if (p == null) return -1;
    DocPane pane = pilot.getDocPane();
    if (pane == null) return -1;
    return access.getIndexAtPoint(p.x, p.y, pane.getScrollX(), pane.getScrollY());
  }

  public Rectangle getCharacterBounds(int i) {
    return new Rectangle();
  }

  public int getCharCount() {
    return access.getCount(1);
  }

  public int getCaretPosition() {
    return access.getCaretPosition(1);
  }

  public String getAtIndex(int part, int index) {
    return getText(part, index, 0);
  }

  public String getAfterIndex(int part, int index) {
    return getText(part, index, 1);
  }

  public String getBeforeIndex(int part, int index) {
    return getText(part, index, 2);
  }

  /** direction 0 is the unit at the index, 1 the next and 2 the previous one */
  private String getText(int part, int index, int direction) {
    int unit;
    // Maps the AccessibleText part to the access unit, with 1 for a character, 2 for a word and 3
    // for a sentence; any other part returns null before the position is touched.
    switch (part) {
    case AccessibleText.CHARACTER: unit = 1; break;
    case AccessibleText.WORD: unit = 2; break;
    case AccessibleText.SENTENCE: unit = 3; break;
    default: return null;
    }
    // The position moves to the index first, so the unit read is relative to it; e.g.
    // getAfterIndex(WORD, 10) positions at character 10 and returns access.getNext(2).
    access.positionToIndex(1, index);
    switch (direction) {
    case 0: return access.getCurrentText(unit);
    case 1: return access.getNext(unit);
    default: return access.getPrevious(unit);
    }
  }

  public AttributeSet getCharacterAttribute(int i) {
    // An index equal to the count passes this check; indexes outside that range give null.
    if (i < 0 || i > getCharCount()) return null;
    CharacterAttributes ca = access.getCharAttributes(i);
    if (ca == null) return null;
    // Only the values passed without Integer or Byte wrapping can be null, and add then leaves
    // them out; every wrapped number is always present, zero included.
    SimpleAttributeSet sas = new SimpleAttributeSet();
    add(sas, CSS.Attribute.BACKGROUND_COLOR, ca.background_color);
    add(sas, CSS.Attribute.BACKGROUND_IMAGE, ca.background_image);
    add(sas, CSS.Attribute.BORDER_TOP_COLOR, ca.border_top_color);
    add(sas, CSS.Attribute.BORDER_RIGHT_COLOR, ca.border_right_color);
    add(sas, CSS.Attribute.BORDER_BOTTOM_COLOR, ca.border_bottom_color);
    add(sas, CSS.Attribute.BORDER_LEFT_COLOR, ca.border_left_color);
    add(sas, CSS.Attribute.BORDER_TOP_STYLE, new Integer(ca.border_top_style));
    add(sas, CSS.Attribute.BORDER_RIGHT_STYLE, new Integer(ca.border_right_style));
    add(sas, CSS.Attribute.BORDER_BOTTOM_STYLE, new Integer(ca.border_bottom_style));
    add(sas, CSS.Attribute.BORDER_LEFT_STYLE, new Integer(ca.border_left_style));
    add(sas, CSS.Attribute.BORDER_TOP_WIDTH, new Integer(ca.border_top_width));
    add(sas, CSS.Attribute.BORDER_RIGHT_WIDTH, new Integer(ca.border_right_width));
    add(sas, CSS.Attribute.BORDER_BOTTOM_WIDTH, new Integer(ca.border_bottom_width));
    add(sas, CSS.Attribute.BORDER_LEFT_WIDTH, new Integer(ca.border_left_width));
    add(sas, CSS.Attribute.COLOR, ca.color);
    add(sas, CSS.Attribute.FONT_FAMILY, new Integer(ca.font_family));
    add(sas, CSS.Attribute.FONT_SIZE, new Integer(ca.font_size));
    add(sas, CSS.Attribute.FONT_STYLE, new Integer(ca.font_style));
    add(sas, CSS.Attribute.MARGIN_TOP, new Integer(ca.margin_top));
    add(sas, CSS.Attribute.MARGIN_RIGHT, new Integer(ca.margin_right));
    add(sas, CSS.Attribute.MARGIN_BOTTOM, new Integer(ca.margin_bottom));
    add(sas, CSS.Attribute.MARGIN_LEFT, new Integer(ca.margin_left));
    add(sas, CSS.Attribute.PADDING_TOP, new Integer(ca.padding_top));
    add(sas, CSS.Attribute.PADDING_RIGHT, new Integer(ca.padding_right));
    add(sas, CSS.Attribute.PADDING_BOTTOM, new Integer(ca.padding_bottom));
    add(sas, CSS.Attribute.PADDING_LEFT, new Integer(ca.padding_left));
    add(sas, CSS.Attribute.TEXT_ALIGN, new Integer(ca.text_align));
    add(sas, CSS.Attribute.TEXT_DECORATION, new Byte(ca.text_decoration));
    add(sas, CSS.Attribute.TEXT_INDENT, new Integer(ca.text_indent));
    add(sas, CSS.Attribute.VERTICAL_ALIGN, new Integer(ca.vertical_align_type));
    add(sas, CSS.Attribute.DISPLAY, new Integer(ca.display));
    add(sas, CSS.Attribute.HEIGHT, new Integer(ca.height));
    add(sas, CSS.Attribute.LINE_HEIGHT, new Integer(ca.line_height));
    add(sas, CSS.Attribute.LIST_STYLE_TYPE, new Byte(ca.listStyleType));
    return sas;
  }

  private static void add(SimpleAttributeSet sas, Object key, Object value) {
    if (value != null) sas.addAttribute(key, value);
  }

  public int getSelectionStart() {
    return access.getSelectionStart();
  }

  public int getSelectionEnd() {
    return access.getSelectionEnd();
  }

  public String getSelectedText() {
    return access.getSelectedText();
  }

  // ------------------------------------------------------------- AccessibleHypertext

  public int getLinkCount() {
    return links.size();
  }

  public AccessibleHyperlink getLink(int i) {
    // A new Link wraps the anchor on each call.
    if (i < 0 || i >= links.size()) return null;
    return new Link((DAnchorElement)links.elementAt(i));
  }

  /**
   * The link that contains the character at the index, or -1.
   */
  public int getLinkIndex(int charIndex) {
    // Walks from the node at the character index up through its ancestors, and the first anchor
    // found decides. Vector.indexOf gives -1 if that anchor is not in the last collected list.
    if (charIndex < 0 || charIndex > getCharCount()) return -1;
    for (DNode n = access.getNodeByIndex(1, charIndex); n != null; n = n.getParentDNode()) {
      if (n instanceof DAnchorElement) return links.indexOf(n);
    }
    return -1;
  }

  /**
   * Collects the links and takes the title as name and description.
   */
  private void readDocument() {
    // Each call builds a fresh list, so indexes given to getLink refer to the latest collection.
    links = new Vector();
    collect_r(pilot.getDDocument().getRootDNode());
    String title = pilot.getDDocument().getTitle();
    setAccessibleName(title);
    setAccessibleDescription(title);
  }

  private void collect_r(DNode node) {
    if (node == null) return;
    // Pre-order: a node is added before its descendants, which keeps document order; e.g. a nested
    // anchor comes after its enclosing one.
    if (node instanceof DAnchorElement) links.addElement(node);
    for (DNode n = node.first; n != null; n = n.next) {
      collect_r(n);
    }
  }

  // ------------------------------------------------------------- DOM events

  public void handleEvent(Event e) {
    DOMEvent ev = (DOMEvent)e;
    DNode target = (DNode)e.getTarget();
    // Only the three type ids registered in the constructor are handled; any other type does
    // nothing.
    switch (ev.getTypeId()) {
    case 13: // load
      // Only a load whose target has name id 13 rebuilds the links and title; the property change
      // then tells listeners to query the text again.
      if (target != null && target.getNameId() == 13) {
        readDocument();
        firePropertyChange(ACCESSIBLE_TEXT_PROPERTY, Boolean.FALSE, Boolean.TRUE);
      }
      break;
    case 21: // focus
      if (target != null) {
        moveCaretTo(target);
        // This LINK announcement comes after moveCaretTo, which may already have set the word at
        // the new position.
        if (target instanceof DAnchorElement && status != null) {
          status.setScreenReaderStatus("LINK " + target.getInnerText());
        }
      }
      break;
    case 30: // goto
      if (target != null) moveCaretTo(target);
      break;
    }
  }

  private void moveCaretTo(DNode node) {
    // Nothing happens for a node with no index, or for the index the caret already has, so
    // repeated focus on one node neither re-announces nor fires an event.
    int index = access.getIndexOfNode(node);
    if (index < 0) return;
    int old = access.getCaretPosition(1);
    if (index == old) return;
    access.positionToIndex(1, index);
    // Unit 2 is the word unit, so the word at the new caret position is spoken.
    String s = access.getCurrentText(2);
    if (status != null && s != null) status.setScreenReaderStatus(s);
    // The event carries the old and new indexes, e.g. 12 and 40.
    firePropertyChange(ACCESSIBLE_CARET_PROPERTY, new Integer(old), new Integer(index));
  }

  /**
   * One anchor of the document; clicking it follows the link.
   */
  private class Link extends AccessibleHyperlink {

    private DAnchorElement anchor;

    Link(DAnchorElement anchor) {
      this.anchor = anchor;
    }

    public boolean isValid() {
      // A link is valid only while the pilot is not disposed and its current document still holds
      // the anchor; each action below checks this first.
      return !pilot.isDisposed() && pilot.getDDocument().contains(anchor);
    }

    public int getAccessibleActionCount() {
      return 1;
    }

    public boolean doAccessibleAction(int i) {
      // Only action 0 exists.
      if (i != 0 || !isValid()) return false;
      anchor.click();
      return true;
    }

    public String getAccessibleActionDescription(int i) {
      if (i != 0 || !isValid()) return null;
      String text = anchor.getInnerText();
      // Falls back to the alt attribute when the anchor has no inner text.
      if (text == null) text = anchor.getAttribute("alt");
      return text;
    }

    public Object getAccessibleActionObject(int i) {
      if (i != 0 || !isValid()) return null;
      return anchor.getAttribute("href");
    }

    public Object getAccessibleActionAnchor(int i) {
      return getAccessibleActionDescription(i);
    }

    public int getStartIndex() {
      int start = access.getIndexOfNode(anchor);
      // Returns -1 if the anchor has no index or lies past the character count.
      if (start < 0 || start > access.getCount(1)) return -1;
      return start;
    }

    public int getEndIndex() {
      int start = getStartIndex();
      String text = getAccessibleActionDescription(0);
      if (start < 0 || text == null) return -1;
      // The end is derived from the description length: start 40 with the text "Home" gives 44.
      // The result is -1 when that end passes the count, or when the start or the text is missing.
      int end = start + text.length();
      return (end > access.getCount(1)) ? -1 : end;
    }
  }
}
