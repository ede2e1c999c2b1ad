/*
 * Shows HTML pages through a StormHost in a 400x300 AWT frame and checks their layout boxes and
 * painted pixels. show writes and loads a page, waits until it is ready, puts it in the frame and
 * calls settle. shot finds the document panel by class name and paints it into an image on the
 * event thread, and box and bounds turn an element id into its CSS box and its absolute rectangle.
 * Mouse events go straight to the panel, and clickAndWait wraps a click in host.runAndWait. The
 * tests share the host and frame fields, and close disposes both after each test.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.DynEnv;
import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Pages shown through StormBase in a window (awt unless a test says otherwise): the laid-out boxes
 * and the painted pixels of the document panel.
 */
public class PageTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * JUnit makes a new instance for every test, so each test gets its own host, whose base close
   * disposes.
   */
  private StormHost host = new StormHost();
  /**
   * Set by show; stays null in tests that never open a window, which close checks for.
   */
  private Frame frame;

  @After
  public void close() {
    if (frame != null) frame.dispose();
    host.base.dispose();
  }

  /** Loads html into viewport "main", shows it in a 400x300 window and lets it lay out. */
  private ThePilot show(String html) throws Exception {
    // The page goes to page.html in the temp folder, and waitReady blocks until main has loaded
    // it, before any window exists.
    host.load(StormHost.write(tmp.getRoot(), "page.html", html), "main");
    host.waitReady("main");
    Viewport view = host.base.findViewportByName("main");
    frame = new Frame();
    frame.add(view.getTopLevelContainer());
    frame.setSize(400, 300);
    frame.setVisible(true);
    // The page is laid out again once the frame gives it a size, so settle waits for that before
    // the pilot is returned.
    settle();
    return (ThePilot) view.getPilot();
  }

  /** Waits for the pending layout refresh and the event queue. */
  private static void settle() throws Exception {
    // The 700 ms sleep lets a pending layout refresh run; the empty invokeAndWait then returns
    // only after the events queued before it have been handled.
    Thread.sleep(700);
    EventQueue.invokeAndWait(new Runnable() { public void run() { } });
  }

  /** The panel that the document is painted into. */
  private static Component panel(Component c) {
    // Matches any class whose name ends in .DocPanel; the search is depth first and returns the
    // first match, or null when there is none.
    if (c.getClass().getName().endsWith(".DocPanel")) return c;
    if (c instanceof Container) {
      Component[] cs = ((Container) c).getComponents();
      for (int i = 0; i < cs.length; i++) {
        Component p = panel(cs[i]);
        if (p != null) return p;
      }
    }
    return null;
  }

  /** What the panel paints. */
  private BufferedImage shot() throws Exception {
    final Component p = panel(frame);
    // The image is the panel's size, so its pixels use the panel's coordinates; painting runs on
    // the event thread, and invokeAndWait makes it finish before the image is returned.
    final BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
    EventQueue.invokeAndWait(new Runnable() { public void run() {
      java.awt.Graphics g = img.getGraphics();
      p.paint(g);
      g.dispose();
    }});
    return img;
  }

  private static int rgb(BufferedImage img, int x, int y) {
    // getRGB puts alpha in the top byte; masking it off lets pixels be compared with 0xRRGGBB
    // literals such as 0xff00ff.
    return img.getRGB(x, y) & 0xffffff;
  }

  private static CSSBox box(ThePilot pilot, String id) {
    CSSBox b = pilot.getCSSLayout().findCSSBox((DNode) pilot.getDDocument().getElementById(id));
    // A float's box wraps the block that holds its size and position, so the block is returned
    // instead.
    return (b instanceof FloatBox) ? ((FloatBox) b).getBlock() : b;
  }

  private static Rectangle bounds(ThePilot pilot, String id) {
    CSSBox b = box(pilot, id);
    // a block's own position finds its first line; the border box starts at ox, oy in its parent
    Point p = new Point(b.ox, b.oy);
    // For other positions ox and oy are relative to the parent, and findAbsolutePosition adds the
    // offsets of the boxes above to give page coordinates; for 126 and 6 they are used as they
    // stand.
    if (b.css.position != 126 && b.css.position != 6) b.parentBox.findAbsolutePosition(p);
    return new Rectangle(p.x, p.y, b.width, b.height);
  }

  private static void mouse(Component p, int id, int x, int y) {
    // Button 1 is held for every kind of event but a move, and only press, release and click carry
    // a click count of 1.
    p.dispatchEvent(new MouseEvent(p, id, System.currentTimeMillis(),
                                   id == MouseEvent.MOUSE_MOVED ? 0 : InputEvent.BUTTON1_MASK,
                                   x, y, id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED
                                   || id == MouseEvent.MOUSE_CLICKED ? 1 : 0, false));
  }

  private static void click(Component p, int x, int y) {
    mouse(p, MouseEvent.MOUSE_PRESSED, x, y);
    mouse(p, MouseEvent.MOUSE_RELEASED, x, y);
    mouse(p, MouseEvent.MOUSE_CLICKED, x, y);
  }

  /** Clicks and waits for the load that the click starts. */
  private void clickAndWait(final Component p, final int x, final int y) throws Exception {
    host.runAndWait(new Runnable() { public void run() { click(p, x, y); } });
  }

  /** Writes a w x h picture of one colour. */
  private void picture(String name, String format, int w, int h, int rgb) throws Exception {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    // Every pixel gets the same colour, so any pixel sampled inside the shown image should have
    // it, within what JPEG compression changes.
    for (int y = 0; y < h; y++)
      for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
    // ImageIO.write returns false when it has no writer for the format name, and the file would
    // then be missing.
    assertTrue(javax.imageio.ImageIO.write(img, format, new File(tmp.getRoot(), name)));
  }

  /** A 20x20 GIF of two frames, red then blue, 0.1 s each, looping. */
  private void animation(String name) throws Exception {
    String hex = "47494638396114001400f00000ff000000000021f904000a00000021ff0b4e45545343415045322e300301"
        + "0000002c0000000014001400000211848fa9cbed0fa39cb4da8bb3debcfbaf150021f904000a0000002c00000000"
        + "14001400800000ff0000000211848fa9cbed0fa39cb4da8bb3debcfbaf15003b";
    // Each byte comes from two hex digits, so there are half as many bytes as characters; they are
    // written unchanged.
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    FileOutputStream out = new FileOutputStream(new File(tmp.getRoot(), name));
    out.write(b);
    out.close();
  }

  /** The box that shows a replaced element (image, marquee). */
  private static ObjectBox object(ThePilot pilot, String id) {
    // Null when the element's box wraps no replaced object.
    return pilot.getCSSLayout().getWrappedObjectBoxOrNull(box(pilot, id));
  }

  private static Dimension size(CSSBox b) {
    return new Dimension(b.width, b.height);
  }

  private static Point position(ObjectBox b) {
    Point p = new Point();
    // Starts at 0,0 so the result is the object's absolute position on the page.
    b.findAbsolutePosition(p);
    return p;
  }

  @Test
  public void pageIsLaidOutPaintedScrolledAndResized() throws Exception {
    ThePilot pilot = show("<html><body style='margin:0; background:white'>"
        + "<div id=fl style='float:right; width:100px; height:50px; background:#00ff00'></div>"
        + "<p id=p style='margin:0'>Some <b>bold</b> and <i>italic</i> words that go on long enough to"
        + " wrap beside the float and below it.</p>"
        + "<table id=t cellspacing=0 cellpadding=0><tr><td id=a>A</td><td id=b>BBBB</td></tr>"
        + "<tr><td id=ab colspan=2>C</td></tr><tr><td id=tall rowspan=2>D</td><td id=e>E</td></tr>"
        + "<tr><td id=f>F</td></tr></table>"
        + "<div id=abs style='position:absolute; left:150px; top:20px; width:40px; height:30px;"
        + " background:#0000ff'></div>"
        + "<div id=fix style='position:fixed; right:0; bottom:0; width:30px; height:20px;"
        + " background:#ff0000; outline:2px solid #00ffff'></div>"
        + "<div id=bg style='width:50px; height:20px; background:#ff00ff; border:2px solid #000080'></div>"
        + "<div>end<div id=last style='float:left; width:20px; height:20px; background:#0000ff'></div></div>"
        + "<div style='clear:left; font-size:20px'><span id=l1>Alpha</span><br>\n<span id=l2>Beta</span></div>"
        + "<div style='height:1000px'></div></body></html>");
    CSSLayout layout = pilot.getCSSLayout();
    int w = layout.getWidth();
    // Expected x comes from the width the layout used rather than the frame's, so it follows the
    // real page width; with body margin 0 the right float sits at y 0.
    assertEquals(new Rectangle(w - 100, 0, 100, 50), bounds(pilot, "fl"));
    assertEquals(new Rectangle(150, 20, 40, 30), bounds(pilot, "abs"));
    // With cellspacing and cellpadding 0, a cell spanning two columns is exactly as wide as the
    // two cells above it, and one spanning two rows is as tall as the two cells beside it.
    assertEquals(bounds(pilot, "a").width + bounds(pilot, "b").width, bounds(pilot, "ab").width);
    assertEquals(bounds(pilot, "e").height + bounds(pilot, "f").height, bounds(pilot, "tall").height);
    Rectangle bg = bounds(pilot, "bg");
    BufferedImage img = shot();
    // 10,10 inside is past the 2px border, in the magenta background, while the box's first column
    // is the navy border.
    assertEquals(0xff00ff, rgb(img, bg.x + 10, bg.y + 10));
    assertEquals(0x000080, rgb(img, bg.x, bg.y + 10));
    Rectangle last = bounds(pilot, "last"); // a float after the last text of its block
    // The expected y is bg's bottom, the top of the line that holds "end", so the float is not
    // pushed below that text.
    assertEquals(new Rectangle(0, bg.y + bg.height, 20, 20), last);
    assertEquals(0x0000ff, rgb(img, last.x + 10, last.y + 10));
    assertEquals(bounds(pilot, "l1").x, bounds(pilot, "l2").x); // no space starts the line after <br>
    int pw = img.getWidth(), ph = img.getHeight();
    // The fixed box is 30x20 at the panel's bottom-right corner, so pw - 5, ph - 5 is inside it;
    // its 2px outline lies just outside, at pw - 32 and pw - 31.
    assertEquals(0xff0000, rgb(img, pw - 5, ph - 5));
    assertEquals(0x00ffff, rgb(img, pw - 32, ph - 5)); // the fixed box's outline

    // scrolled, the page moves up and the fixed box stays
    layout.docPane.setScrollPosition(0, 40);
    settle();
    img = shot();
    // The same page point is now 40 pixels higher in the panel, while the fixed box keeps its
    // place.
    assertEquals(0xff00ff, rgb(img, bg.x + 10, bg.y - 40 + 10));
    assertEquals(0xff0000, rgb(img, pw - 5, ph - 5));
    // a wheel unit scrolls by the bars' unit increment
    Component panel = layout.docPane.getDocPanel();
    panel.dispatchEvent(new MouseWheelEvent(panel, MouseEvent.MOUSE_WHEEL, 0, 0, 10, 10, 0, false,
        MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1));
    // From 40, one wheel unit moves the scroll to 60, so the unit increment here is 20.
    assertEquals(60, layout.docPane.getScrollY());

    // a narrower window lays the page out again
    int height = bounds(pilot, "p").height;
    frame.setSize(250, 300);
    frame.validate();
    settle();
    // At 250 wide the float moves with the new page width, and the paragraph beside it has less
    // room, so it wraps to more lines.
    assertEquals(layout.getWidth() - 100, bounds(pilot, "fl").x);
    assertTrue(bounds(pilot, "p").height > height);
  }

  @Test
  public void imagesShowAtTheirSizeAndAnimate() throws Exception {
    picture("i.gif", "gif", 40, 30, 0xff0000);
    picture("i.png", "png", 50, 40, 0x00ff00);
    picture("i.jpg", "jpeg", 30, 20, 0x0000ff);
    animation("a.gif");
    ThePilot pilot = show("<html><body><img id=g src=i.gif><img id=p src=i.png>"
        + "<img id=j src=i.jpg width=60 height=45><img id=c src=i.png style='width:25px; height:20px'>"
        + "<img id=a src=a.gif></body></html>");
    ObjectBox p = object(pilot, "p"), j = object(pilot, "j");
    // Without attributes an image takes the picture's size; width and height attributes or CSS
    // width and height override it, scaling the 30x20 JPEG to 60x45 and the 50x40 PNG to 25x20.
    assertEquals(new Dimension(40, 30), size(object(pilot, "g")));
    assertEquals(new Dimension(50, 40), size(p));
    assertEquals(new Dimension(60, 45), size(j));
    assertEquals(new Dimension(25, 20), size(object(pilot, "c")));
    BufferedImage img = shot();
    Point at = position(p);
    // 25,20 is the middle of the 50x40 green PNG.
    assertEquals(0x00ff00, rgb(img, at.x + 25, at.y + 20));
    at = position(j);
    int c = rgb(img, at.x + 55, at.y + 40);
    // JPEG is lossy, so the check only asks for blue above 0xe0 and red below 0x20, and reports
    // the colour in hex on failure; 55,40 lies inside the 60x45 scaled image.
    assertTrue(Integer.toHexString(c), (c & 0xff) > 0xe0 && (c >> 16) < 0x20); // jpeg's blue
    // the animation shows both of its frames
    at = position(object(pilot, "a"));
    int seen = 0;
    // Samples up to 40 times, 25 ms apart, setting bit 1 for red and bit 2 for blue; seen reaches
    // 3 once both frames have been painted, which ends the loop early.
    for (int i = 0; i < 40 && seen != 3; i++) {
      c = rgb(shot(), at.x + 10, at.y + 10);
      seen |= c == 0xff0000 ? 1 : c == 0x0000ff ? 2 : 0;
      Thread.sleep(25);
    }
    assertEquals(3, seen);
  }

  @Test
  public void linksHoverAndLoadTheirTargets() throws Exception {
    picture("i.png", "png", 50, 40, 0x00ff00);
    StormHost.write(tmp.getRoot(), "b.html", "<html><body>b</body></html>");
    StormHost.write(tmp.getRoot(), "c.html", "<html><body>c</body></html>");
    ThePilot pilot = show("<html><head><style>a:hover { color: #ff0000 }</style></head>"
        + "<body style='margin:0'><p style='margin:0'><a id=l href=b.html target=other>link</a></p>"
        + "<p style='margin:0'><a id=f href=#end>jump</a></p>"
        + "<p style='margin:0'><img id=m src=i.png usemap=#mm border=0></p>"
        + "<map name=mm><area href=c.html shape=rect coords=0,0,25,40></map>"
        + "<div style='height:1000px'></div><p><a name=end id=end>end</a></p>"
        + "<div style='height:1000px'></div></body></html>");
    Component panel = panel(frame);
    Rectangle r = new Rectangle();
    // findBoundingBox fills r with the link's extent, which must not be empty before the mouse is
    // aimed 3 pixels inside it.
    box(pilot, "l").findBoundingBox(r);
    assertTrue(r.toString(), r.width > 0 && r.height > 0);
    mouse(panel, MouseEvent.MOUSE_MOVED, r.x + 3, r.y + 3);
    // Hovering gives the hand cursor, and the a:hover rule restyles the link red.
    assertEquals(Cursor.HAND_CURSOR, panel.getCursor().getType());
    assertEquals(new java.awt.Color(0xff0000), box(pilot, "l").css.color);
    // 300,250 lies over the empty 1000px div, away from any link.
    mouse(panel, MouseEvent.MOUSE_MOVED, 300, 250);
    assertEquals(Cursor.DEFAULT_CURSOR, panel.getCursor().getType());

    // The click leads to a viewport named other, and its location must be b.html.
    clickAndWait(panel, r.x + 3, r.y + 3);
    Viewport other = host.base.findViewportByName("other");
    assertTrue(other.getLocation(), other.getLocation().endsWith("b.html"));

    box(pilot, "f").findBoundingBox(r);
    // A fragment link scrolls instead of loading, so a plain click and settle are enough; the
    // scroll ends with the end anchor's y at the top of the view.
    click(panel, r.x + 3, r.y + 3);
    settle();
    Point end = new Point();
    pilot.getView().findPosition((DNode) pilot.getDDocument().getElementById("end"), end);
    assertEquals(end.y, pilot.getCSSLayout().docPane.getScrollY());

    pilot.getCSSLayout().docPane.setScrollPosition(0, 0);
    settle();
    // Scrolled back to the top, the image's page position is also its panel position.
    Point map = position(object(pilot, "m"));
    mouse(panel, MouseEvent.MOUSE_MOVED, map.x + 5, map.y + 5); // over the map's area
    assertEquals(Cursor.HAND_CURSOR, panel.getCursor().getType());
    // The area covers x 0 to 25 of the 50-pixel-wide image, so x + 5 is inside it and x + 40 is
    // outside.
    mouse(panel, MouseEvent.MOUSE_MOVED, map.x + 40, map.y + 5);
    assertEquals(Cursor.DEFAULT_CURSOR, panel.getCursor().getType());
    // With no target, the area loads c.html into main itself.
    clickAndWait(panel, map.x + 5, map.y + 5);
    Viewport main = host.base.findViewportByName("main");
    assertTrue(main.getLocation(), main.getLocation().endsWith("c.html"));
  }

  @Test
  public void aboutPagesShow() throws Exception {
    host.load("about:", "main");
    ThePilot pilot = (ThePilot) host.base.findViewportByName("main").getPilot();
    // Lays out at 400x300 by hand, with no window; about: has visible text, while about:blank has
    // an empty body.
    pilot.getCSSLayout().layout(400, 300);
    assertTrue(pilot.getCSSLayout().getHeight() > 0);
    assertTrue(((DNode) pilot.getDDocument().getBody()).getInnerText().trim().length() > 0);
    host.load("about:blank", "main");
    pilot = (ThePilot) host.base.findViewportByName("main").getPilot();
    pilot.getCSSLayout().layout(400, 300);
    assertEquals("", ((DNode) pilot.getDDocument().getBody()).getInnerText().trim());
  }

  @Test
  public void metaRefreshLoadsItsUrlAfterItsDelay() throws Exception {
    StormHost.write(tmp.getRoot(), "b.html", "<html><body>b</body></html>");
    host.load(StormHost.write(tmp.getRoot(), "r.html", "<html><head>"
        + "<meta http-equiv=refresh content='1;url=b.html'></head><body>wait</body></html>"), "main");
    // The clock starts after load returns, and runAndWait with an empty task waits for the next
    // load, the refresh; at least 800 ms against the 1-second delay leaves room for time that
    // passed before the start.
    long start = System.currentTimeMillis();
    host.runAndWait(new Runnable() { public void run() { } });
    assertTrue(System.currentTimeMillis() - start >= 800);
    String location = host.base.findViewportByName("main").getLocation();
    assertTrue(location, location.endsWith("b.html"));
  }

  @Test
  public void marqueeScrollsItsText() throws Exception {
    ThePilot pilot = show("<html><body>"
        + "<marquee id=m style='width:200px; background:#00ff00'>MMMM moving</marquee></body></html>");
    ObjectBox m = object(pilot, "m");
    assertEquals(200, m.width);
    Point at = position(m);
    BufferedImage a = shot();
    // x + 199 is the last column of the 200-pixel box, which shows the green background on its top
    // row.
    assertEquals(0x00ff00, rgb(a, at.x + 199, at.y));
    Thread.sleep(400);
    BufferedImage b = shot();
    boolean moved = false;
    // Any pixel that differs between the two shots 400 ms apart means the text moved; the scan
    // stops at the first one.
    for (int x = 0; x < 200 && !moved; x++)
      for (int y = 0; y < m.height && !moved; y++)
        moved = rgb(a, at.x + x, at.y + y) != rgb(b, at.x + x, at.y + y);
    assertTrue(moved);
  }

  @Test
  public void zoomLaysThePageOutLargerAndSmaller() throws Exception {
    ThePilot pilot = show("<html><body><div id=d style='width:100px; height:50px'>x</div></body></html>");
    Viewport view = host.base.findViewportByName("main");
    // The assertions expect 512 to double the 100x50 div and 128 to halve it.
    view.setZoom(512);
    settle();
    assertEquals(new Dimension(200, 100), size(box(pilot, "d")));
    view.setZoom(128);
    settle();
    assertEquals(new Dimension(50, 25), size(box(pilot, "d")));
  }

  @Test
  public void backAndForwardRestorePageAndScrollPosition() throws Exception {
    host.base.setComponentToolkitName("swing");
    ThePilot pilot = show("<html><body><div style='height:2000px'>long</div></body></html>");
    pilot.getCSSLayout().docPane.setScrollPosition(0, 600);
    settle();
    String first = host.base.findViewportByName("main").getLocation();
    host.load(StormHost.write(tmp.getRoot(), "two.html", "<html><body>two</body></html>"), "main");
    // goBack runs inside runAndWait so the test goes on only after the first page has loaded
    // again.
    host.runAndWait(new Runnable() { public void run() { host.base.goBack("main"); } });
    settle();
    Viewport view = host.base.findViewportByName("main");
    assertEquals(first, view.getLocation());
    // The 600 scroll position comes back with the page.
    assertEquals(600, ((ThePilot) view.getPilot()).getCSSLayout().docPane.getScrollY());
    host.runAndWait(new Runnable() { public void run() { host.base.goForward("main"); } });
    assertTrue(view.getLocation().endsWith("two.html"));
    // the short page needs no scroll bar, and its panel takes the bar's place
    settle();
    Component panel = panel(frame);
    assertEquals(panel.getParent().getWidth(), panel.getWidth());
  }

  @Test
  public void withoutToolkitThePageIsLaidOutWithoutPane() throws Exception {
    host.base.setComponentToolkitName("none");
    host.load(StormHost.write(tmp.getRoot(), "n.html", "<html><body style='margin:0'>"
        + "<div id=d style='width:100px; height:50px'></div><p id=p>text</p></body></html>"), "main");
    host.waitReady("main");
    ThePilot pilot = (ThePilot) host.base.findViewportByName("main").getPilot();
    // Without a toolkit the layout has no docPane, and layout(300, 200) has to be called by hand.
    assertNull(pilot.getCSSLayout().docPane);
    pilot.getCSSLayout().layout(300, 200);
    assertEquals(new Rectangle(0, 0, 100, 50), bounds(pilot, "d"));
    assertEquals(50 + 16, bounds(pilot, "p").y); // below the div and the paragraph's 1em margin
  }

  @Test
  public void bodyOffsetWithoutPaneOrBox() throws Exception {
    host.base.setComponentToolkitName("none");
    host.load(StormHost.write(tmp.getRoot(), "n.html", "<html><body>text</body></html>"), "main");
    host.waitReady("main");
    ThePilot pilot = (ThePilot) host.base.findViewportByName("main").getPilot();
    // getOffsetTop of the body is 0 even when there is neither a pane nor a laid-out box.
    assertEquals(0, pilot.getView().getOffsetTop(pilot.getDDocument().getDBody()));
  }

  @Test
  public void scriptsReadTheWindowScrollOffsets() throws Exception {
    ThePilot pilot = show("<html><body><div style='height:2000px'>long</div></body></html>");
    pilot.getCSSLayout().docPane.setScrollPosition(0, 40);
    // Every method of the proxy returns its first argument, so an int that getDynamicValueOnWindow
    // wraps through env comes back as an Integer equal to the plain number.
    DynEnv env = (DynEnv) Proxy.newProxyInstance(DynEnv.class.getClassLoader(), new Class[] {DynEnv.class},
        new InvocationHandler() {
          public Object invoke(Object proxy, Method m, Object[] args) { return args[0]; } // wrapInt
        });
    // Nothing is scrolled sideways, so pageXOffset is 0, and pageYOffset equals the 40 set above.
    assertEquals(0, pilot.getDynamicValueOnWindow(null, "pageXOffset", env));
    assertEquals(40, pilot.getDynamicValueOnWindow(null, "pageYOffset", env));
  }

  @Test
  public void backgroundsAndBordersPaintOverTheirBoxes() throws Exception {
    picture("px.png", "png", 1, 1, 0xff0000);
    ThePilot pilot = show("<html><body style='margin:0; background:white'>"
        + "<div id=px style='width:40px; height:20px; background-image:url(px.png)'></div>"
        + "<p style='margin:20px 0'>a <span style='position:relative; top:10px; background:#00ff00;"
        + " border:3px solid #0000ff'>moved <b>bold</b></span></p>"
        + "<div id=top style='border-top:4px solid #000080; height:10px'></div></body></html>");
    BufferedImage img = shot();
    Rectangle px = bounds(pilot, "px");
    // The 1x1 red image repeats over the 40x20 box, so 30,15 is red.
    assertEquals(0xff0000, rgb(img, px.x + 30, px.y + 15)); // a one-pixel image fills the box
    // the moved span's background lies inside its borders, from the top-left corner to below the box
    int x = 0, y = 0;
    // Scans the rows from the top left for the first blue pixel, the top-left corner of the span's
    // 3px border.
    while (rgb(img, x, y) != 0x0000ff)
      if (++x == img.getWidth()) { x = 0; y++; }
    // x + 4, y + 3 lies just inside both borders, in the green background.
    assertEquals(0x00ff00, rgb(img, x + 4, y + 3));
    while (rgb(img, x, y) == 0x0000ff) y++;
    // After walking down the border's left column to its end, the pixel below the box at x + 4 is
    // still the white body background.
    assertEquals(0xffffff, rgb(img, x + 4, y + 1));
    // a left border of no width beside a top border
    CSSBox top = box(pilot, "top");
    img = new BufferedImage(top.width, top.height, BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics g = img.getGraphics();
    // paintBorders draws the div's borders into an image of the box's own size, and 5,1 falls
    // inside the 4px navy top border.
    top.paintBorders(g, new Rectangle(0, 0, top.width, top.height), 0, 0, top.width, top.height,
                     true, false, true, false);
    g.dispose();
    assertEquals(0x000080, rgb(img, 5, 1));
  }

  @Test
  public void linesOfSubscriptsAndLinesBelowFloatsShow() throws Exception {
    ThePilot pilot = show("<html><body style='margin:0; background:white'>"
        + "<div style='float:left; width:330px; height:30px'></div>"
        + "<p style='margin:0; font-size:16px'><span id=w style='background:#ff0000'>WWWWWWWWWW<b>WWW</b>"
        + "</span> <span style='font-size:40px'>B</span></p>"
        + "<p id=s style='margin:0'><sub>sub</sub></p></body></html>");
    // the long word goes below the float on a line with the big B, and sits on that line's baseline
    Rectangle w = new Rectangle();
    box(pilot, "w").findBoundingBox(w);
    BufferedImage img = shot();
    // Sampling 10 pixels above the bottom of the span's bounding box lands in its red background
    // only if the box covers the word on that tall line.
    assertEquals(0xff0000, rgb(img, w.x + 5, w.y + w.height - 10));
    // a line of subscript alone is as high as the subscript, and shows it
    Rectangle s = bounds(pilot, "s");
    assertTrue(s.toString(), s.height > 5);
    boolean ink = false;
    // Ink is any non-white pixel in the first 30 columns across the height of the subscript's
    // line.
    for (int y = s.y; y < s.y + s.height; y++)
      for (int x = 0; x < 30; x++) ink |= rgb(img, x, y) != 0xffffff;
    assertTrue(ink);
  }

  @Test
  public void textIsFoundByWordAndSentence() throws Exception {
    ThePilot pilot = show("<html><body><p>One. Two. Three. Four.</p><pre>ab\ncd</pre></body></html>");
    CSSLayout layout = pilot.getCSSLayout();
    layout.positionToIndex(1, 10); // the T of Three
    // The assertions show the argument choosing the unit: 3 gives the sentence with its trailing
    // space, 1 one character, and 2 the word with the newline after it.
    assertEquals("Three. ", layout.getCurrentText(3));
    layout.positionToIndex(1, 22); // the first letter of the pre
    assertEquals("a", layout.getCurrentText(1));
    assertEquals("ab\n", layout.getCurrentText(2));
    // a font for text whose style is not known
    assertNotNull(new FontCache().getTestedFont("ab".toCharArray(), 0, 2, null));
  }
}
