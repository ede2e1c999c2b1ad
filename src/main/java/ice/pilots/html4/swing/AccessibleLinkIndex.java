/*
 * Keeps a document's anchor elements in one list, in the order a depth-first walk from the root
 * meets them, so an anchor's position in the list is its accessible link index. processDoc fills
 * the list and the lookups read it. getLink wraps the anchor at an index in a new AccessibleLink
 * on each call.
 */
package ice.pilots.html4.swing;

import ice.pilots.html4.DAnchorElement;
import ice.pilots.html4.DDocument;
import ice.pilots.html4.DNode;
import ice.pilots.html4.Html4DocumentAccess;

import java.util.Vector;

class AccessibleLinkIndex {
   private Vector links;
   private Html4DocumentAccess docAccess;

   public AccessibleLinkIndex(Html4DocumentAccess docAccess){
          this.docAccess = docAccess;
          links = new Vector();
  }

  // this might be improved to not have to do the
  // processDoc part, only when asked by the AT
  public void processDoc(DDocument dDocument){
      // Entries are only appended, so calling this twice on one index lists each anchor twice.
      DNode d = dDocument.getRootDNode();
      processNodes(d);
  }

  private void processNodes( DNode node)
  {
                 if ( node == null){

                   return;
                }
                processNode(node);

                DNode next =  (DNode) node.getFirstChild();
                  while (next != null) {
                          // Children are visited after their parent, so recursion depth follows
                          // the tree depth.
                          processNodes(next);
                          next =  (DNode) next.getNextSibling();
                  }



  }

   private void processNode(DNode t)
   {
        if ( !(t instanceof DAnchorElement))
           return;
        DAnchorElement link = (DAnchorElement)t;
        links.addElement(link);

   }

  public int getLinkCount(){

          return links.size();
  }


  public AccessibleLink getLink(int i, DocView docView){
          int size = links.size();
          // An index outside 0..size-1 gives null rather than an exception.
          if (i < 0 || i >= size)
             return null;

          DAnchorElement node = (DAnchorElement)links.get(i);
            return new AccessibleLink( node, docView, docAccess);
  }

  public int getIndexFromNode(DAnchorElement d){

      // Gives -1 when the anchor is not in the list.
      return links.indexOf(d);
  }
}
