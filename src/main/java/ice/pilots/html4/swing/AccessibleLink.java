package ice.pilots.html4.swing;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.Html4DocumentAccess;
import ice.pilots.html4.ThePilot;

import javax.accessibility.AccessibleHyperlink;

/**
 * Wraps one anchor element. AccessibleLinkIndex.getLink creates a new instance on every call, so
 * instances carry no state beyond the anchor.
 */
public class AccessibleLink extends AccessibleHyperlink {

   protected DAnchorElement link;
   protected DocView docView;
   protected Html4DocumentAccess docAccess;

   public AccessibleLink(DAnchorElement link, DocView docView, Html4DocumentAccess access){
         this.link = link;
         this.docView = docView;
         this.docAccess = access;
   }

   /**
    * Since the document a link is associated with may have changed,
    * this method returns whether this Link is valid anymore (with
    * respect to the document it references).
    * @return a flag indicating whether this link is still valid with
    * respect to the AccessibleHypertext it belongs to
    */
   public boolean isValid(){
          ThePilot pilot = docView.getPilot();
          if (pilot == null)
             return false;
          DDocument d = pilot.getDDocument();
          if ( d == null )
                  return false;
          // A link stays valid only while the view's current document still contains the anchor.
          // After navigating away, every action method returns false or null.
          boolean isValid =  d.contains(link);

          // think about only returning true if link in viewport.
          return isValid;
  }

  /**
   * Returns the number of actions this link supports.
   */
  public int getAccessibleActionCount(){
          // we only support one action click link
                         return 1;
  }

  /**
   * Perform the specified Action on the object
   * @param i only 0 supported
   * @return true if the the action was performed; else false.
   * @see #getAccessibleActionCount
   */
  public boolean doAccessibleAction(int i){
        // Index 0, a click, is the only action.
        if (i != 0 || !isValid())
                return false;
        link.click();
        return true;
  }

  /**
   * @return the String description of this action
   * @param i 0, only one supported right now
   */
  public String getAccessibleActionDescription (int i) {
        if (i != 0 || !isValid())
                return null;
        // Inner text is preferred, then the alt attribute. Non-null inner text is returned even
        // when empty.
        String text = link.getInnerText();
        if (text != null)
            return text;
        text = link.getAttribute("alt");
        if (text != null){
                return text;
        }

        return null;
  }

   /**
    *  Return an Object represending the link... in this case the url string
    * @param i only 0 supported
    */
   public Object getAccessibleActionObject(int i){

           if ( i == 0 && isValid())
                return link.getAttribute("href");
           return null;
   }

   /**
   * Return an Object represending the link anchor... in this case the description text
   */
  public Object getAccessibleActionAnchor(int i){
          // i is ignored; the anchor is always the description of action 0.
          return getAccessibleActionDescription(0);
  }

   /**
    * Gets the index with the hypertext document at which this link
    * begins
    */
   public int getStartIndex() {
          // Returns -1 for positions outside 0 to the character count, inclusive.
          int incommingStart = docAccess.getIndexOfNode(link);
          // 1 selects character units
          if (incommingStart < 0 || incommingStart > docAccess.getCount(1))
              return -1;
          return incommingStart;
   }

   /**
    *  Gets the index with the hypertext document at which this link
    * ends
    */
   public int getEndIndex() {
          // The end is derived from the description length. For example, start 120 with text
          // "Home" gives 124. When the inner text is null, the alt text length is used instead.
          int start = getStartIndex();
          if (start == -1)
                  return -1;

          String text = getAccessibleActionDescription(0);
          if (text == null)
                  return -1;
          int end = start + text.length();
          if (end > docAccess.getCount(1))
             return -1;
          return end;
  }


}
