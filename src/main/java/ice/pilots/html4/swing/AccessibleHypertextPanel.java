/*
 * Exposes an HTML document view to assistive technology as accessible hypertext, covering text by
 * character, word and sentence, hyperlinks, the caret, the selection and per-character style
 * attributes. Text and position queries go to an Html4DocumentAccess built on the view's pilot.
 * Links come from an AccessibleLinkIndex that is rebuilt on each document load. Component, state
 * set and children are delegated to the wrapped default context. The panel listens on the pilot
 * for DOM load, unload, keyup, focus and goto events, which rebuild the index, fire property
 * changes, or move the caret and push the text reached to an optional screen-reader status
 * component.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.CharacterAttributes;
import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.pilots.html4.DOMEvent;
import ice.pilots.html4.DOMUIEvent;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ScreenReaderStatusComponent;
import ice.pilots.html4.ThePilot;
import ice.util.encoding.CharIO;

import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.util.Locale;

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
 * Serves as its own AccessibleText through AccessibleHypertext. It needs the Swing context it
 * wraps, because several queries fall back to that context.
 */
public class AccessibleHypertextPanel extends AccessibleContext
      implements AccessibleHypertext, EventListener {


   protected DocView docView;
   protected ThePilot htmlPilot;
   /**
    * Wrapped context that answers the component, state set, children and locale fallback queries
    * this class does not compute itself.
    */
   protected AccessibleContext defaultContext;
   protected Html4DocumentAccess accessProvider;
   /**
    * A new index replaces this one on every load. It is first set when init calls handleLoad.
    */
   protected AccessibleLinkIndex linkIndex;
   /**
    * Optional; every screen-reader announcement is skipped while this is null, which holds until
    * setAccessibleStatus is called.
    */
   protected ScreenReaderStatusComponent status;

   protected AccessibleContext getAccessibleContext(){
      return defaultContext;
   }

   /**
    * The view must already have its pilot and document, since init reads both immediately.
    */
   public AccessibleHypertextPanel(DocView docView, AccessibleContext aContext){
      this.docView = docView;
      defaultContext = aContext;
      init();
   }

   /**
    * Order matters here: the access provider must exist before handleLoad builds the link index
    * from it. handleLoad is called directly so link queries work before the first load event
    * arrives.
    */
   private void init(){
      htmlPilot = docView.getPilot();
      accessProvider = new Html4DocumentAccess(htmlPilot);

      // All five event types are routed to handleEvent, which picks the handler by the event's
      // type id.
      htmlPilot.addPersistentDOMEventListener("load",this,true);
      htmlPilot.addPersistentDOMEventListener("unload",this,true);
      htmlPilot.addPersistentDOMEventListener("keyup",this,true);
      htmlPilot.addPersistentDOMEventListener("focus",this,true);
      htmlPilot.addPersistentDOMEventListener("goto",this,true);

      handleLoad(null);
      DDocument dDocument = htmlPilot.getDDocument();

      // Name and description both take the document title here. handleLoad only re-fires the name
      // it already has and does not reset it.
      setAccessibleName(dDocument.getTitle());
      setAccessibleDescription(dDocument.getTitle());
      setAccessibleParent(defaultContext.getAccessibleParent());

   }

   // STUFF THIS CLASS WILL DELEGATE: =======================
   public AccessibleText getAccessibleText(){
           return this;
   }

   public AccessibleComponent getAccessibleComponent(){
           return defaultContext.getAccessibleComponent();
   }

   public AccessibleRole getAccessibleRole(){
           return AccessibleRole.TEXT;
   }

   public AccessibleStateSet getAccessibleStateSet(){
           return defaultContext.getAccessibleStateSet();
   }

   public int getAccessibleIndexInParent(){
           return -1;// not used
   }

   public int getAccessibleChildrenCount(){
           return defaultContext.getAccessibleChildrenCount();
   }

   public Accessible getAccessibleChild(int i){
           return defaultContext.getAccessibleChild(i);
   }

   /**
    * Falls back step by step: first the locale implied by the page encoding, then the wrapped
    * context, then the document panel, and last the JVM default, so the result is never null.
    */
   public Locale getLocale()  throws IllegalComponentStateException{
      Locale locale = null;
      String encoding = htmlPilot.getEncoding();
      if ( encoding != null ){
          locale = CharIO.getEncodingLocale( encoding );
      }

      if ( locale == null )
                   locale = defaultContext.getLocale();
      if ( locale == null )
                   locale = docView.docPanel.getLocale();
      if ( locale == null)
                   locale = Locale.getDefault();
      return locale;
   }


 // End STUFF THIS CLASS WILL DELEGATE ====================

   /**
    * Returns the number of links within this hypertext document.
    */
   public int getLinkCount(){
           return linkIndex.getLinkCount();
   }

   /**
    * Returns the i-th link within this hypertext document.
    * @param i - zero-based index of link
    */
   public AccessibleHyperlink getLink(int i){
           return linkIndex.getLink(i,docView);
   }

   /**
    * Returns the index into an array of hyperlinks that is associated
    * with this character index, or -1 if there is not a link associated
    * with this index.
    * @param chIndex index
    */
   public int getLinkIndex(int chIndex){
      if (isBadIndex(chIndex))
          return -1;
       // 1 selects character units
       DNode d = accessProvider.getNodeByIndex(1,chIndex);
       if (d == null){
          return -1;
       }
       // Only the node at the index and its direct parent are checked, so text nested two levels
       // inside an anchor, such as inside an emphasis element within a link, gives -1.
       if ( d instanceof DAnchorElement){
           // The result is the anchor's position in the link index's document-order list, or -1 if
           // the index does not hold it.
           return linkIndex.getIndexFromNode((DAnchorElement)d);
       }
       DNode p = d.getParentDNode();
       if (p instanceof DAnchorElement){
               return linkIndex.getIndexFromNode((DAnchorElement)p);
       }

       return -1;

   }

   public int getIndexAtPoint(Point p) {
      if (p == null)
          return -1;
      // The view's current scroll offsets are passed along with the point for the provider to
      // resolve.
      return accessProvider.getIndexAtPoint(p.x, p.y,
                            docView.getScrollX(), docView.getScrollY());
   }

   /**
    * Retrieves the bounding rectangle of the character at index i.
    * @param i the 0 based index of the character
    * @return always an empty rectangle
    */
   public Rectangle getCharacterBounds(int i) {
          return new Rectangle();
   }

   /**
    * Returns the number of characters (valid indicies)
    */
   public int getCharCount(){
           // Character units; this count is also the inclusive upper bound that isBadIndex
           // accepts.
           return accessProvider.getCount(1);

   }

   /**
    * Returns the index into the character array of the current character caret
    * position (ie, position of the cursor in a text field).
    */
   public int getCaretPosition(){
           return accessProvider.getCaretPosition(1);
   }

   /**
    * Returns the String at a given index.
    * @param part the kind of text unit: CHARACTER, WORD or SENTENCE
    * @param i the index in the character array from which to base the request
    */
   public String getAtIndex(int part, int i)
   {
                return getText(part, i, 0);
   }

   /**
    * Returns the String after a given index.
    * @param part the kind of text unit: CHARACTER, WORD or SENTENCE
    * @param i the index in the character array from which to base the request
    */
   public String getAfterIndex(int part, int i)
   {
                return getText(part, i, 1);
   }

   /**
    * Returns the String before a given index.
    * @param part the kind of text unit: CHARACTER, WORD or SENTENCE
    * @param i the index in the character array from which to base the request
    */
   public String getBeforeIndex(int part, int i)
   {
          return getText(part, i, 2);
   }

   /**
    * Direction codes match NONE, NEXT and PREVIOUS: 0 reads the unit at i, 1 the next unit and 2
    * the previous one, and any other code leaves the result null.
    */
   private String getText(int part, int i, int direction)
   {
           String text = null;
     int type = mapJavaToICETextType(part);
     // A part other than CHARACTER, WORD or SENTENCE maps to -1 and returns null without moving
     // the provider's position.
     if (type < 0) // error
         return text;
           // The provider is always positioned in character units whatever the requested unit,
           // because i is a character index. For example, getAfterIndex(WORD, 5) maps WORD to 2,
           // positions at character 5, then asks for the next word.
           accessProvider.positionToIndex(1,i);

     switch (direction) {
           case 0:
              text = accessProvider.getCurrentText(type);
              break;
            case 1:
              text = accessProvider.getNext(type);
              break;
            case 2:
              text = accessProvider.getPrevious(type);
              break;
      }

          return text;
   }


   /**
    * Retrieves the attibute set associated with a given character.
    * @param i the index into the text
    * @return the attribute set
    */
   public AttributeSet getCharacterAttribute(int i){
      // Out-of-range indexes and characters for which the provider returns no attributes both give
      // null.
      if (isBadIndex(i))
          return null;
          CharacterAttributes ca = accessProvider.getCharAttributes(i);
          if (ca == null)
              return null;
          return getAttributeSet(ca);
   }

/**
 * Object-valued fields are skipped when null; primitive fields are always added, boxed.
 * SimpleAttributeSet keeps one value per key, so COLOR, which the outline color is also added
 * under, ends with the last value added: the text color whenever that is non-null.
 */
private AttributeSet getAttributeSet(CharacterAttributes ca){
              SimpleAttributeSet sas = new SimpleAttributeSet();

              addAttributeSafely(sas, CSS.Attribute.BACKGROUND_COLOR, ca.background_color);
              addAttributeSafely(sas, CSS.Attribute.BACKGROUND_IMAGE,ca.background_image);
              // Only the bottom border color is stored under the general BORDER_COLOR key.
              addAttributeSafely(sas, CSS.Attribute.BORDER_COLOR,ca.border_bottom_color);
              // Styles, widths and the other primitive fields are stored as the numeric values
              // CharacterAttributes holds, boxed, not as CSS value strings.
              sas.addAttribute(CSS.Attribute.BORDER_BOTTOM,  new Integer(ca.border_bottom_style));
              sas.addAttribute(CSS.Attribute.BORDER_BOTTOM_WIDTH, new Integer(ca.border_bottom_width));

              addAttributeSafely(sas, CSS.Attribute.BORDER_LEFT_COLOR,ca.border_left_color);
              sas.addAttribute(CSS.Attribute.BORDER_LEFT,  new Integer(ca.border_left_style));
              sas.addAttribute(CSS.Attribute.BORDER_LEFT_WIDTH, new Integer(ca.border_left_width));

              addAttributeSafely(sas, CSS.Attribute.BORDER_RIGHT_COLOR,ca.border_right_color);
              sas.addAttribute(CSS.Attribute.BORDER_RIGHT,  new Integer(ca.border_right_style));
              sas.addAttribute(CSS.Attribute.BORDER_RIGHT_WIDTH, new Integer(ca.border_right_width));

              addAttributeSafely(sas, CSS.Attribute.BORDER_TOP_COLOR,ca.border_top_color);
              sas.addAttribute(CSS.Attribute.BORDER_TOP,  new Integer(ca.border_top_style));
              sas.addAttribute(CSS.Attribute.BORDER_TOP_WIDTH, new Integer(ca.border_top_width));

              sas.addAttribute(CSS.Attribute.FONT_FAMILY,  new Integer(ca.font_family));

              sas.addAttribute(CSS.Attribute.FONT_SIZE,  new Integer(ca.font_size));
              sas.addAttribute(CSS.Attribute.FONT_STYLE,  new Integer(ca.font_style));
              sas.addAttribute(CSS.Attribute.MARGIN_BOTTOM, new Integer(ca.margin_bottom));
              sas.addAttribute(CSS.Attribute.MARGIN_LEFT, new Integer(ca.margin_left));
              sas.addAttribute(CSS.Attribute.MARGIN_RIGHT, new Integer(ca.margin_right));
              sas.addAttribute(CSS.Attribute.MARGIN_TOP, new Integer(ca.margin_top));
              sas.addAttribute(CSS.Attribute.PADDING_BOTTOM, new Integer(ca.padding_bottom));
              sas.addAttribute(CSS.Attribute.PADDING_LEFT, new Integer(ca.padding_left));
              sas.addAttribute(CSS.Attribute.PADDING_RIGHT, new Integer(ca.padding_right));
              sas.addAttribute(CSS.Attribute.PADDING_TOP, new Integer(ca.padding_top));
              sas.addAttribute(CSS.Attribute.TEXT_ALIGN, new Integer(ca.text_align));
              // Text decoration and list style type are boxed as Byte rather than Integer, so
              // readers must not cast every value to Integer.
              sas.addAttribute(CSS.Attribute.TEXT_DECORATION, new Byte(ca.text_decoration));
              sas.addAttribute(CSS.Attribute.TEXT_INDENT, new Integer(ca.text_indent));
              sas.addAttribute(CSS.Attribute.VERTICAL_ALIGN, new Integer(ca.vertical_align_type));

              addAttributeSafely(sas, CSS.Attribute.COLOR,ca.outline_color);
              addAttributeSafely(sas, CSS.Attribute.COLOR,ca.color);
              sas.addAttribute(CSS.Attribute.DISPLAY,  new Integer(ca.display));
              sas.addAttribute(CSS.Attribute.HEIGHT,  new Integer(ca.height));
              sas.addAttribute(CSS.Attribute.LINE_HEIGHT,  new Integer(ca.line_height));
              sas.addAttribute(CSS.Attribute.LIST_STYLE_TYPE, new Byte(ca.listStyleType) );


              return sas;
}

/**
 * Drops the pair when either key or value is null; used for the object-valued fields only.
 */
private void addAttributeSafely(SimpleAttributeSet sas, Object key, Object value){
   if (key == null || value == null)
       return;

    sas.addAttribute(key, value);
}

/**
 * The upper bound is inclusive: with 10 characters, index 10 passes and 11 is rejected, as is any
 * negative index.
 */
private boolean isBadIndex(int i){
        if ( i >= 0 && i <= getCharCount())
                return false;
        return true;
}

 public int getSelectionStart(){
                   return accessProvider.getSelectionStart();
        }

        public int getSelectionEnd(){
                   return accessProvider.getSelectionEnd();

        }

        public String getSelectedText(){
                   return accessProvider.getSelectedText();
        }

      public void handleEvent(Event e){
                    // Each event registered in init arrives here; its target is cast to DNode.
                    DOMEvent domEvent = (DOMEvent) e;
                    DNode target = (DNode)e.getTarget();
                    // event type ids: 10 keyup, 13 load, 14 unload, 21 focus, 30 goto
                    switch (domEvent.getTypeId()){
          // Keyup is handled without a target check; handleKeyUp uses only the key data.
          case 10:
            handleKeyUp((DOMUIEvent)e);
            break;
          case 13:
           // Load and unload are acted on only when the target's name id is 13; other targets of
           // these event types are ignored.
           if (target != null && target.getNameId()== 13)
               handleLoad(target);
          break;
                   case 14:
                        if (target != null && target.getNameId()== 13)
                            handleUnLoad(target);
              break;
          case 21:
                                    if (target != null){
                                        handleFocus(target);
                                    }
              break;
                             case 30:
                                          if (target != null){
                                              handleGoto(target);
                                          }
                                break;

          default: break;
       }
    }

  private void handleLoad(DNode d)
  {
          // A fresh index is built rather than clearing the old one, so links of the previous
          // document are dropped. The whole current document is walked before the change events
          // fire.
          linkIndex = new AccessibleLinkIndex( accessProvider);
                linkIndex.processDoc (htmlPilot.getDDocument());
                // Name goes from null to the current name, and text and selection go from false to
                // true, so listeners see each one as changed.
                firePropertyChange(AccessibleContext.ACCESSIBLE_NAME_PROPERTY,
                                   null, getAccessibleName());
                firePropertyChange(AccessibleContext.ACCESSIBLE_TEXT_PROPERTY,
                                                          false, true);
                firePropertyChange(AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY,
                                                          false, true);
  }
  private void handleUnLoad(DNode d)
  {
                // Reverses the load notifications for name and text only. The link index stays
                // until the next load replaces it.
                firePropertyChange(AccessibleContext.ACCESSIBLE_NAME_PROPERTY,
                                   getAccessibleName(), null);
                firePropertyChange(AccessibleContext.ACCESSIBLE_TEXT_PROPERTY,
                                                          true, false);
  }

  private void handleGoto(DNode d) {
          moveCaretToNode(d);
     }

  private void handleFocus(DNode d)
  {
          if (d == null)
              return;
          // The caret moves first, with its own announcement of the text at the new position. For
          // an anchor, the link announcement is sent after it.
          moveCaretToNode(d);
                  if ( d instanceof DAnchorElement && status != null){
                   status.setScreenReaderStatus("LINK "+d.getInnerText());
                  }
  }

  private void moveCaretToNode(DNode d){
          int i = accessProvider.getIndexOfNode(d);
                int last = accessProvider.getCaretPosition(1);
                // The old caret is passed as current and the node's index as last, with NONE. The
                // provider is therefore positioned at that index and reads the character there; if
                // the node already holds the caret, nothing happens.
                updateCaretPosition(1, last, i, NONE);
  }

  // text units: 1 characters, 2 words, 3 lines
  private void handleKeyUp(DOMUIEvent e){
                if (! docView.docPanel.hasFocus())
                   return;
         // determine the key
    long key = e.getKeyCode();
    if (key == KeyEvent.VK_UNDEFINED){
       return;
    }

    // Ctrl with Left/Right moves by words and plain Left/Right by characters. The Up/Down check
    // below moves by lines whether or not Ctrl is held.
    if (e.getCtrlKey()) {

       int last = accessProvider.getCaretPosition(2);
               int b =accessProvider.getCount(2);
               // Right is ignored once the caret reaches the count, and Left is ignored at 0.
               if (key == KeyEvent.VK_RIGHT && last < b){
                       // Post-increment passes the old caret as current and the new one as last.
                       // With the caret at 4, current is 4 and last is 5, so they differ and NEXT
                       // reads the following word.
                       updateCaretPosition(2, last++, last, NEXT);
               }
               if (key == KeyEvent.VK_LEFT && last > 0){
                       updateCaretPosition(2, last--, last, PREVIOUS);
               }

       }
    else {
            int last = accessProvider.getCaretPosition(1);
                int b =accessProvider.getCount(1);
                if (key == KeyEvent.VK_RIGHT && last < b){
                        updateCaretPosition(1, last++, last, NEXT);
                }
                if (key == KeyEvent.VK_LEFT && last > 0){
                        updateCaretPosition(1, last--, last, PREVIOUS);
                }

       }

            // Checked after the horizontal branch for every key; Left and Right never match here.
            int last = accessProvider.getCaretPosition(3);
            int b =accessProvider.getCount(3);
            if (key == KeyEvent.VK_UP && last > 0){
                    updateCaretPosition(3, last--, last, PREVIOUS);
            }
            if (key == KeyEvent.VK_DOWN && last < b){
                    updateCaretPosition(3, last++, last, NEXT);
            }

  }

  /**
   * Does nothing when current equals last. NEXT and PREVIOUS step from the provider's own
   * position; any other direction positions explicitly at last.
   */
  private void updateCaretPosition(int type, int current, int last,int direction){

     if (current != last){
                   String s = null;
                   if (direction == NEXT)
                        s = accessProvider.getNext(type);
                    else if (direction == PREVIOUS)
                                   s = accessProvider.getPrevious(type);
                         else {
                                  accessProvider.positionToIndex(type, last);
                                  s = accessProvider.getCurrentText(type);
                         }
                 // Text is announced only when a status component is set and the provider returned
                 // text; the caret event fires in either case.
                 if (this.status != null && s != null)
                  status.setScreenReaderStatus(s);
                 // Old and new positions are boxed Integers, for example 4 and 5 after a right
                 // arrow.
                 firePropertyChange(AccessibleContext.ACCESSIBLE_CARET_PROPERTY, new Integer(current), new Integer(last));
              }
   }

  /**
   * Returns -1 for any other part, which getText treats as an error.
   */
  public int mapJavaToICETextType(int javaType){
      int typeId = -1;

      switch (javaType){
           case AccessibleText.CHARACTER:
                typeId = 1;
                break;
                    case AccessibleText.WORD:
                            typeId = 2;
                            break;
                    case AccessibleText.SENTENCE:
                            typeId = 3;
                            break;
            }
      return typeId;
  }

   /**
    * Passing null turns the announcements off again.
    */
   public void setAccessibleStatus( ScreenReaderStatusComponent status){
          this.status = status;
  }

   /**
    * Direction codes for updateCaretPosition; getText uses the same numbers 0, 1 and 2 for
    * current, next and previous.
    */
   public final static int NONE = 0;
   public final static int NEXT = 1;
   public final static int PREVIOUS = 2;


}
