/*
 * Keeps, for one page, the images and the embedded-object painters that the layout code asks for,
 * and releases them when the page goes away. Layout calls createEmbeddedObjectPainter for each
 * element that needs one, and the result is cached per element in painterHash. A rebuild must be
 * wrapped in beginCreating and endCreating, so that painters from the previous layout are reused
 * and the rest are disposed. Images are fetched through the shared image cache via loadImage, and
 * the pool observes them to keep a count of outstanding loads, which it reports as
 * "outstandingImages" property changes on the pilot.
 */
package ice.pilots.html4;

import ice.debug.Debug;
import ice.storm.ContentLoader;

import java.awt.Container;
import java.awt.Image;
import java.awt.image.ImageObserver;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Implements repository for page-specific objects:  images, applets, embedded documents...
 */
class ObjectPool implements ImageObserver
{
 private ThePilot pilot;

 /**
  * Maps a resolved image URL to its Image so a page that repeats the same source shares one image;
  * dispose releases every entry back to the shared cache.
  */
 private Hashtable imageHash = new Hashtable();
 /**
  * Reverse map from Image to URL, used by imageUpdate to name the finished image in the
  * outstanding-images event.
  */
 private Hashtable urlHash = new Hashtable();

 /**
  * Main painter map.  Painters put into this map may be reused accross
  * layout recreations.
  */
 private Hashtable painterHash = new Hashtable();

 /**
  * Incremented in loadImage for each image not yet complete and decremented in imageUpdate when
  * loading finishes, fails or is abandoned; both updates lock this pool because imageUpdate runs
  * on image-loading threads.
  */
 private int imagesToLoad = 0;

 ObjectPool(ThePilot pilot) { this.pilot = pilot; }


 /**
  * Order matters: images are released to the cache before flushImages(false) runs at the end, and
  * painters are disposed before the map is cleared so none is left without being disposed.
  */
 void dispose()
 {
  for(Enumeration im = imageHash.elements(); im.hasMoreElements(); )
  {
   Image image = (Image) im.nextElement();
   pilot.sdata.imageCache.release(image);
  }
  imageHash.clear();
  urlHash.clear();

  // Dispose painters
  for(Enumeration pen = painterHash.elements(); pen.hasMoreElements(); )
    ((ObjectPainter)pen.nextElement()).dispose();
  painterHash.clear();

  // Flush disposed images
  pilot.sdata.imageCache.flushImages(false);
 }

 void stopImageLoading()
 {
  for(Enumeration im = imageHash.elements(); im.hasMoreElements(); )
  {
   Image image = (Image) im.nextElement();
   pilot.sdata.imageCache.stopLoading(image);
  }
 }

 /**
  * The old value carries the URL of the image that just finished (null when called from
  * loadImage), and the new value is the current count as a string.
  */
 private void fireOutstandingImagesEvent(String url)
 {
  pilot.firePropertyChange("outstandingImages", url, ""+imagesToLoad);
 }
 void fireOutstandingImagesEvent() { fireOutstandingImagesEvent(null); }


 /**
  * Holds the previous layout's painters between beginCreating and endCreating;
  * createEmbeddedObjectPainter takes reused painters out of it, so after endCreating it is empty
  * but not null.
  */
 private Hashtable oldPainterHash = null;

 /**
  * Perpares to replacing main painter map by new empty one.
  * During layout recreations we want to preserve existing
  * subpages associated with embedded object (IFRAME, OBJECT,...).
  *
  * Usage:
  *  beginCreating	// start rebuilding main painter hash
  *  ....
  *  endCreating	// dispose painters that is not used
  */
 void beginCreating()
 {
  // createEmbeddedObjectPainter reads oldPainterHash without a null check, so beginCreating must
  // have run at least once before any painter is requested.
  oldPainterHash = painterHash;
  painterHash = new Hashtable();
 }
 /**
  * Whatever is still in the old map was not reclaimed by the new layout, so those painters are
  * disposed here; reclaimed ones were already moved into painterHash.
  */
 void endCreating()
 {
  // Dispose painters
  for(Enumeration pen = oldPainterHash.elements(); pen.hasMoreElements(); )
    ((ObjectPainter)pen.nextElement()).dispose();
  oldPainterHash.clear();
 }

 /**
  * Returns ObjectPainter for DNode or null.
  */
 ObjectPainter getNodePainter(DNode node)
 {
  return (ObjectPainter) painterHash.get(node);
 }

 /**
  * Creates ObjectPainter for embedded form controls, images, frames, applets
  * and objects, and a CSS scroller for scroll boxes.
  * Returns null if painter can not be created now.
  */
 ObjectPainter createEmbeddedObjectPainter(DElement elem, CSSBox box)
 {
  // WorkAround: to preserve subpages, get it from old main painter map
  ObjectPainter painter = (ObjectPainter) oldPainterHash.get(elem);
  // A painter from the previous layout is moved into the new map and returned as is, which keeps
  // the page already loaded inside it; invalidating a Container makes it lay itself out again for
  // the new layout.
  if(painter != null)
  {
   if(painter instanceof Container)
    ((Container)painter).invalidate();
   oldPainterHash.remove(elem);
   painterHash.put(elem, painter);
   return painter;
  }

  // Covers a second request for the same element within one layout; only non-null painters are
  // ever stored, so an element that returned null earlier is tried again.
  painter = (ObjectPainter) painterHash.get(elem);
  if(painter != null)  // already created ?
   return painter;

  if(elem.isFormControl())
  {
   // INPUT type="image"
   if(elem.tagId == 47 && "image".equalsIgnoreCase(elem.getAttribute("type")))
   {
    String src = elem.getAttribute(102);
    if(src != null)
    {
     Image image = loadImage(elem.doc.resolveUrl(src));
     if(image != null)
      painter = new ImageObjectPainter(image);
    }
   }
   else
    painter = pilot.getCSSLayout().docPane.createFormControl(elem);
  }
  else if(elem.tagId == DOM.TAG_MARQUEE)
  {
   painter = new MarqueeObjectPainter(elem.doc);
  }
  else if(elem.tagId == 46)  // IMG
  {
   String src = elem.getAttribute(102);
   // An IMG without a source still gets a painter, with a null image; with a source, a null from
   // loadImage (type disabled or images off) leaves no painter.
   if(src == null)
    painter = new ImageObjectPainter(null);
   else
   {
    Image image = loadImage(elem.doc.resolveUrl(src));
    if(image != null)
     painter = new ImageObjectPainter(image);
   }
  }
  else if(elem.tagId == 45)  // IFRAME
  {
   // The frame's default size is set only when both width and height parse to non-negative
   // lengths; then loadIFrame fills in the properties and, unless the page comes from history,
   // starts loading the frame's content.
   EmbeddedObject eo = new EmbeddedObject(pilot.getStorm(), elem);
   eo.setFrameArrayMember();
   String wi = elem.getAttribute(119);
   String hi = elem.getAttribute(45);
   if(wi!=null && hi!=null)
   {
    int w = CSSUtil.parseLength(wi);
    int h = CSSUtil.parseLength(hi);
    if(w>=0 && h>=0) eo.setDefaultSize(w, h);
   }

   painter = eo;
   loadIFrame((DIFrameElement)elem, eo, pilot.isFromHistory);
  }
  else if(elem.tagId == 5)  // APPLET
  {
   // Returning null here is not cached, so the layout can ask again once the element reports its
   // PARAM children as loaded.
   if(!((DAppletElement)elem).isLoaded())
    return null; // cannot create painter until all PARAMs are loaded

   Hashtable params = getObjectParams(elem);
   String className = (String) params.get("code");
   if(className == null)
   {
    if(ice.debug.Debug.trace) ice.debug.Debug.trace("No applet code: elem="+elem);
    return null;
   }
   // Turns a path-style code value into a class name, for example "com/x/Foo.class" becomes
   // "com.x.Foo"; a name shorter than the suffix makes regionMatches return false and stays
   // unchanged.
   className = className.replace('/', '.');
   int len = className.length();
   if(".class".regionMatches(true, 0, className, len-6, 6))
    className = className.substring(0, len-6);
   else if(".java".regionMatches(true, 0, className, len-5, 5))
    className = className.substring(0, len-5);

   String type = "application/java";
   if(!pilot.getStorm().isMimeTypeEnabled(type))
    return null;

   painter = loadSubview(elem, type, className, params);
  }
  else if(elem.tagId == 60)  // OBJECT
  {
   // The params merge the element's attributes with its PARAM children, so "data", "type" and the
   // rest can come from either.
   Hashtable params = getObjectParams(elem);
   String attrLoc = (String) params.get("data");
   String type = (String) params.get("type");

   // Detect object type
   String classId = (String) params.get("classid");
   if(classId != null)
   {
    // The class id is compared without its "clsid:" prefix; a "java:" id uses the rest as the
    // location, for example "java:Foo.class" gives "Foo.class".
    if(classId.startsWith("clsid:"))
     classId = classId.substring(6);
        // Flash Objector
    if(classId.equals("D27CDB6E-AE6D-11cf-96B8-444553540000"))
    {
     type = "application/x-shockwave-flash";
     attrLoc = (String) params.get("movie");
    }
        // Java2 Objector
    else if(classId.equals("8AD9C840-044E-11D1-B3E9-00805F499D93") ||
            (classId.startsWith("CAFEEFAC") && classId.endsWith("ABCDEFFEDCBA")))
    {
     type = "application/java";
     attrLoc = (String) params.get("code");
    }
        // Java1 Objector
    else if(classId.startsWith("java:"))
    {
     attrLoc = classId.substring(5);
     type = "application/java";
    }
        // Java applet ?
    else
    {
     String codeType = (String) params.get("codetype");
     if(codeType!=null && codeType.equals("application/java"))
     {
      attrLoc = classId;
      type = "application/java";
     }
    }
   }
   else if(type!=null && type.equals("application/x-weblet"))
   {
    // The weblet location falls back to "docbase", which getObjectParams fills from the document's
    // base URL when one exists.
    attrLoc = (String) params.get("weblet_codebase");
    if(attrLoc == null)
    {
     attrLoc = (String) params.get("docbase");
     if(attrLoc == null)
     {
      if(ice.debug.Debug.trace) ice.debug.Debug.trace("Bad weblet tag: elem="+elem);
      return null;
     }
    }
    addWebletsParams(elem, params);
   }

   // At least one of location or type is needed, which is also what loadSubview expects.
   if(attrLoc==null && type==null)
   {
    if(ice.debug.Debug.trace) ice.debug.Debug.trace("NO location and type: elem="+elem);
    return null;
   }

   // A disabled content type stops creation, except the DOM-extension type, which is let through
   // to loadDomExtension.
   if(type!=null && !pilot.getStorm().isMimeTypeEnabled(type)
      && !type.equals("application/x-ice-dom-extension"))
    return null;

   // Image types are painted directly instead of through an embedded view and need a location to
   // load from.
   if(type != null && type.startsWith("image/"))
   {
    if(attrLoc == null)
    {
     if(ice.debug.Debug.trace) ice.debug.Debug.trace("NO image location: elem="+elem);
     return null;
    }
    Image image = loadImage(elem.doc.resolveUrl(attrLoc));
    if(image != null)
     painter = new ImageObjectPainter(image);
   }
   else if(type != null && type.equals("application/x-ice-dom-extension"))
   {
    painter = loadDomExtension(elem, params);
   }
   else
    painter = loadSubview(elem, type, attrLoc, params);
  }
  // Scroller ?
  else if(box!=null && (box instanceof ScrollBox))
    painter = pilot.getCSSLayout().docPane.createScroller();

  // Only successful results are cached, so any null return above can be retried on the next layout
  // request.
  if(painter != null)
    painterHash.put(elem, painter);

  return painter;
 }

 void loadIFrame(DIFrameElement frm, EmbeddedObject eo) {
   loadIFrame(frm, eo, false);
 }

 /**
  * Sets up the embedded view for an IFRAME: margins default to "0" when the attribute is absent,
  * and the document encoding is passed on when known.
  */
 private void loadIFrame(DIFrameElement frm, EmbeddedObject eo, boolean isFromHistory)
 {
  String loc = null;
  String attrLoc = frm.getAttribute(102);
  if(attrLoc!=null && attrLoc.length()>0)
    loc = frm.doc.resolveUrl(attrLoc);

  String scrolling = frm.getAttribute(97);
  if(scrolling != null)
   eo.setProperty("scrolling", scrolling);

  String marginWidth = frm.getAttribute(58);
  if(marginWidth == null)
   marginWidth = "0";
  eo.setProperty("marginwidth", marginWidth);

  String marginHeight = frm.getAttribute(57);
  if(marginHeight == null)
   marginHeight = "0";
  eo.setProperty("marginheight", marginHeight);

  // Setup i18n
  String encoding = pilot.getEncoding();
  if(encoding != null)
   eo.setProperty("encoding", encoding);

  frm.setAsEmbeddedViewHolder(eo);

  // Content type of the frame
  String type = frm.getAttribute(111);

  if(loc != null)
  {
   // Setup PARAM's if any
   Hashtable params = frm.getAttributesAsHashtable();
   // PARAM children override attributes of the same name, with names lowercased, for example PARAM
   // name="Src" is stored under "src".
   DNode child = frm.getFirstDChild();
   for(; child!=null; child=child.next)
   {
    if(child.getNameId() == 65)  // PARAM
    {
     DElement param = (DElement) child;
     String name  = param.getAttribute(63);
     String value = param.getAttribute(114);
     if(name!=null && value!=null)
      params.put(name.toLowerCase(), value);
    }
   }

   ContentLoader content = new ContentLoader(loc, type);
   content.setParams(params);
   content.setIframe(true);
   
   // With a source, content is rendered only for a fresh load; without one, a fresh load clears
   // the view as "text/html" unless the element gives a type, and a history load does neither.
   if (!isFromHistory) {
     // Render iframe content only if it was not loaded from history
     pilot.getStorm().renderViewportContent(content, eo);
   }
  }
  else if(!isFromHistory)
  {
   if(type == null)
    type = "text/html";
   // Render iframe content only if it was not loaded from history
   pilot.getStorm().clearVieportContent(type, eo);
  }
 }

 /**
  * The type is guessed only from the extension: a URL ending in ".gif" is checked as "image/gif"
  * and any other, for example "a.png", as "image/jpeg"; if that type is disabled or images are
  * off, null is returned and nothing is loaded.
  */
 Image loadImage(String iloc)
 {
  String streamType = "image/jpeg";
  if(iloc.toLowerCase().endsWith(".gif"))
   streamType = "image/gif";
  if(!pilot.getStorm().isMimeTypeEnabled(streamType) || !pilot.canLoadImages())
    return null;

  // A URL already in the pool reuses its image and is only prepared again, without an observer, so
  // it is not counted a second time.
  Image image = (Image) imageHash.get(iloc);
  if(image == null)
  {
   image = pilot.sdata.imageCache.getImage(iloc);
   if(image != null)
   {
    imageHash.put(iloc, image);
    urlHash.put(image, iloc);

    // checkImage with -1 sizes asks for the status at natural size; a frame, full image, error or
    // abort all count as finished, and anything else adds one outstanding image and registers this
    // pool as observer.
    int bits = pilot.sdata.imageCache.getAwtToolkit().checkImage(image, -1, -1, this);
    boolean loaded = (bits & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS
                              | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;

    if(!loaded)
    {
     synchronized(this) { imagesToLoad++; }
     fireOutstandingImagesEvent();
     ThePilot.prepareImage(image, this);
    }
   }
  }
  else
   ThePilot.prepareImage(image, null);

  return image;
 }

 /**
  * Any of the finished flags, or images being turned off, or a missing pilot, ends observation;
  * returning false tells AWT to stop sending updates for this image.
  */
 public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
 {
  boolean done = (infoflags & (ImageObserver.FRAMEBITS | ImageObserver.ALLBITS
                               | ImageObserver.ERROR | ImageObserver.ABORT)) != 0;
  if(!done)
  {
   if(pilot != null)
   {
    if(!pilot.canLoadImages())
     done = true;
   }
   else
    done = true;  // pilot is null
  }

  if(done)
  {
   // A completed frame rather than the whole image marks an animated image, which the cache is
   // told about.
   if((infoflags & ImageObserver.FRAMEBITS)!=0)
    pilot.sdata.imageCache.checkForAnimatedImagesBug();
   // Each image counted in loadImage is expected to reach this branch once, bringing the count
   // back down.
   synchronized(this) { imagesToLoad--; }
   fireOutstandingImagesEvent((String) urlHash.get(img));
   return false;
  }
  return true;
 }


/**
 * Builds an embedded view for APPLET and non-image OBJECT content; callers pass at least a source
 * or a content type.
 */
private ObjectPainter loadSubview(DElement elem, String contentType,
				  String source, Hashtable params)
{
 if(source==null && contentType==null) Debug.bug();

 EmbeddedObject eo = new EmbeddedObject(pilot.getStorm(), elem);
                            // Setup custom
 String scrolling = (String)params.get("scrolling");
 if(scrolling != null)
  eo.setProperty("scrolling", scrolling);
 String marginWidth = (String)params.get("marginwidth");
 if(marginWidth != null)
  eo.setProperty("marginwidth", marginWidth);
 String marginHeight = (String)params.get("marginheight");
 if(marginHeight != null)
  eo.setProperty("marginheight", marginHeight);
                            // Setup i18n
 String encoding = pilot.getEncoding();
 if(encoding != null)
  eo.setProperty("encoding", encoding);
                            // Setup frame's name
 String frameName = (String)params.get("name");
 if(frameName != null)
  eo.setProperty("name", frameName);

 // Width and height go through twice: as raw properties for the embedded content, and as a default
 // size when both parse to non-negative lengths.
 String height = (String)params.get("height");
 if(height != null)
  eo.setProperty("height", height);
 String width = (String)params.get("width");
 if(width != null)
  eo.setProperty("width", width);
                            // Setup EmbeddedObject size
 String wi = (String)params.get("width");
 String hi = (String)params.get("height");
 if(wi!=null && hi!=null)
 {
  int w = CSSUtil.parseLength(wi);
  int h = CSSUtil.parseLength(hi);
  if(w>=0 && h>=0) eo.setDefaultSize(w, h);
 }
                            // Setup internal
 elem.setAsEmbeddedViewHolder(eo);

 String loc;
 // With no source the content is loaded against the document's base URL; the base URL is also sent
 // as the referer.
 if(source == null)
   loc = elem.doc.getBaseUrl();
 else
   loc = elem.doc.resolveUrl(source);

 ContentLoader content = new ContentLoader(loc, contentType);
 content.setReferer(elem.doc.getBaseUrl());
 content.setParams(params);
 pilot.getStorm().renderViewportContent(content, eo);

 return eo;
}

 private ObjectPainter loadDomExtension(DElement elem, Hashtable params)
 {
  return null;
 }

 /**
  * PARAM values override attributes with the same lowercased name, and "docbase" is always set to
  * the base URL when there is one, replacing any attribute or PARAM of that name.
  */
 private Hashtable getObjectParams(DElement elem)
 {
  Hashtable params = elem.getAttributesAsHashtable();
  if(params == null)
    params = new Hashtable();
  DNode child = elem.getFirstDChild();
  for(; child!=null; child=child.next)
  {
   if(child.getNameId() == 65)  // PARAM
   {
    DElement param = (DElement) child;
    String name  = param.getAttribute(63);
    String value = param.getAttribute(114);
    if(name!=null && value!=null)
     params.put(name.toLowerCase(), value);
   }
  }

  // Add base URL to params
  String baseUrl = elem.doc.getBaseUrl();
  if(baseUrl != null)
   params.put("docbase", baseUrl);

  return params;
 }
 
 /**
  * Unlike getObjectParams, the PARAM names in elementProperties keep their original case.
  */
 private void addWebletsParams(DElement element, Hashtable params)
 {
  // Add some properties
  params.put("ownerDocument", element.getOwnerDocument());
  params.put("objectElement", element);
  params.put("creatorViewportId", pilot.getViewportId());

  // Get PARAMs
  Properties elementProperties = new Properties();
  DNode param = element.getFirstDChild();
  for(; param != null; param = param.next)
  {
    if(param.getNameId() == 65)  // PARAM
    {
      DElement paramElement = (DElement) param;
      String name  = paramElement.getAttribute(63);
      String value = paramElement.getAttribute(114);
      if(name!=null && value!=null)
        elementProperties.put(name, value);
    }
  }
  params.put("elementProperties", elementProperties);
 }
}
