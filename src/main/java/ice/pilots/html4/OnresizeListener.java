package ice.pilots.html4;

import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

/**
 * Class OnresizeListener is event handler for the onresize event.
 */
  final class OnresizeListener extends ComponentAdapter
  {
   private DElement target;
   private DDocument doc;

   OnresizeListener(DElement target, DDocument doc)
   { this.target = target; this.doc = doc; }

   /**
    * Each resize of the component fires event 11 on the target element through its document.
    */
   public void componentResized(ComponentEvent ev)
   { doc.processEvent(11, target); }  // resize event
  }   // end of OnresizeListener
