/*
 * Drives HTML forms in visible frames under each toolkit named in TOOLKITS, once per test body. A
 * page is loaded, the layout's node painter for an element is taken as its control, and the tests
 * either feed key, mouse and item events to those controls or set DOM values, then compare what
 * the controls show with the DOM. Polling helpers wait for focus, layout and controls, and sync
 * drains the event queue between steps so that assertions see settled state. Submissions go to a
 * local echo server whose recorded requests are compared byte for byte, and each toolkit round
 * ends by disposing the host's base.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import ice.storm.Viewport;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Panel;
import java.awt.TextComponent;
import java.awt.TextField;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;

/**
 * HTML forms under both toolkits: the controls, submitting to a local server, reset and the
 * link between controls and DOM, and the restore of typed values when going back.
 */
public class FormsTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Each test runs its body once per name here, and the name is passed to the base as its
   * component toolkit.
   */
  static final String[] TOOLKITS = {"awt", "swing"};

  /** A host whose top-level viewports are shown in frames, so that their pages get laid out. */
  static StormHost host(String toolkit) {
    // Puts each top-level viewport's panel into a visible 500 by 400 frame; the panel, not the
    // frame, is returned to the base.
    StormHost host = new StormHost() {
      public Container createTopLevelContainer(Viewport view) {
        Container panel = super.createTopLevelContainer(view);
        Frame frame = new Frame();
        frame.add(panel);
        frame.setSize(500, 400);
        frame.setVisible(true);
        return panel;
      }
    };
    // shown, keyTarget and choose tell the two toolkits apart by their control classes, AWT for
    // one name and Swing for the other.
    host.base.setComponentToolkitName(toolkit);
    return host;
  }

  /** Loads the page into the viewport and returns its pilot once the page is laid out. */
  static ThePilot load(StormHost host, String url, String viewportName) throws Exception {
    host.load(url, viewportName);
    // the controls take the keyboard focus only in the focused window
    Window window = SwingUtilities.getWindowAncestor(
        host.base.findViewportByName(viewportName).getContainer());
    // Up to 50 tries of 100 ms, about five seconds, to bring the frame forward; the loop stops
    // early once the window is focused, and it does not fail if focus never comes.
    for (int i = 0; i < 50 && !window.isFocused(); i++) {
      window.toFront();
      Thread.sleep(100);
    }
    return laidOut(host, viewportName);
  }

  static ThePilot laidOut(StormHost host, String viewportName) throws Exception {
    ThePilot pilot = (ThePilot) host.base.findViewportByName(viewportName).getPilot();
    // Polls up to 100 times at 50 ms for the layout's top box, then drains the event queue; after
    // about five seconds it goes on without failing.
    for (int i = 0; i < 100 && pilot.getCSSLayout().topBox == null; i++) Thread.sleep(50);
    sync();
    return pilot;
  }

  /** Lets the event queue run out. */
  static void sync() throws Exception {
    // invokeAndWait returns only after this empty task has run, and the queue is first in first
    // out, so every event posted before it has been handled. It throws when called on the event
    // thread, so sync must not run there.
    EventQueue.invokeAndWait(new Runnable() { public void run() {} });
  }

  static DElement element(ThePilot pilot, String name) {
    // getElementsByName returns the first match, so for the radio pair r2 this is the first
    // button.
    return (DElement) pilot.getDDocument().getElementsByName(name).item(0);
  }

  /** The control of the named element, once the layout has made it. */
  static Component control(ThePilot pilot, String name) throws Exception {
    // A control exists only once the layout reaches its element, so this polls for up to five
    // seconds; the result can still be null afterwards.
    for (int i = 0; i < 100 && pilot.getView().getNodePainter(element(pilot, name)) == null; i++) {
      Thread.sleep(50);
    }
    return (Component) pilot.getView().getNodePainter(element(pilot, name));
  }

  /** What a control shows, the same way for both toolkits. */
  static String shown(Component c) {
    // A masked field gets a trailing * so it can be told apart from a plain one: value pw shows as
    // pw*.
    if (c instanceof TextField && ((TextField) c).echoCharIsSet()) return ((TextField) c).getText() + "*";
    if (c instanceof JPasswordField) return new String(((JPasswordField) c).getPassword()) + "*";
    if (c instanceof TextComponent) return ((TextComponent) c).getText();
    if (c instanceof JTextComponent) return ((JTextComponent) c).getText();
    if (c instanceof Checkbox) return "" + ((Checkbox) c).getState();
    if (c instanceof JToggleButton) return "" + ((JToggleButton) c).isSelected();
    if (c instanceof Button) return ((Button) c).getLabel();
    if (c instanceof AbstractButton) return ((AbstractButton) c).getText();
    if (c instanceof Choice) return ((Choice) c).getSelectedItem();
    if (c instanceof JComboBox) return "" + ((JComboBox) c).getSelectedItem();
    // Lists show their selected indexes, e.g. [0, 2] when x and z are selected.
    if (c instanceof java.awt.List) return Arrays.toString(((java.awt.List) c).getSelectedIndexes());
    if (c instanceof JList) return Arrays.toString(((JList) c).getSelectedIndices());
    // A text area or Swing list sits in a scroll pane, and the view inside it is what gets shown.
    if (c instanceof JScrollPane) return shown(((JScrollPane) c).getViewport().getView());
    // Any other component is taken to be the file input's container: its field, then its button,
    // so an empty field next to a Browse button gives +Browse.
    Container upload = (Container) c; // the file input: a field and a button
    return shown(upload.getComponent(0)) + "+" + shown(upload.getComponent(1));
  }

  /** What the controls of the named elements show, each followed by a space. */
  static String shown(ThePilot pilot, String names) throws Exception {
    String[] name = names.split(" ");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < name.length; i++) sb.append(shown(control(pilot, name[i]))).append(' ');
    return sb.toString();
  }

  /** The component that gets the keys of a control; the document panel for one without. */
  static Component keyTarget(ThePilot pilot, DNode node) {
    Component c = (Component) pilot.getView().getNodePainter(node);
    // An element with no painter gets its keys through the document panel.
    if (c == null) return pilot.getCSSLayout().docPane.getDocPanel();
    if (c instanceof JScrollPane) return ((JScrollPane) c).getViewport().getView();
    // Keys for a scrolled control go to its view, and keys for a panel-wrapped control such as the
    // file input go to its first child, the field.
    if (c instanceof Panel || c instanceof JPanel) return ((Container) c).getComponent(0);
    return c;
  }

  static void key(Component c, int code) {
    // Sends one KEY_PRESSED with no character, straight to the component rather than through the
    // event queue; no typed or released event follows it.
    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code,
        KeyEvent.CHAR_UNDEFINED));
  }

  static void click(Component c) {
    // A MOUSE_CLICKED with button 1 at the centre, dispatched directly with no press or release
    // before it, so only handling of clicked events sees it.
    c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
        c.getWidth() / 2, c.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
  }

  /**
   * Both radios named r2 are checked in the markup, and the BUTTON element bt is missing from
   * NAMES because it is checked through its box.
   */
  static final String ALL_CONTROLS = "<form><input name=t value=hello>"
      + "<input type=password name=p value=pw><input type=file name=f>"
      + "<input type=checkbox name=c checked><input type=radio name=r value=a checked>"
      + "<input type=radio name=r2 value=b checked><input type=radio name=r2 value=c checked>"
      + "<select name=s><option>one<option selected>two</select>"
      + "<select name=m multiple><option selected>x<option>y<option selected>z</select>"
      + "<textarea name=ta>some\ntext</textarea><input type=submit name=go value=Go>"
      + "<input type=reset name=re><input type=button name=bu value=B>"
      + "<button name=bt>Press</button></form>";

  /**
   * The names of the controls in document order; r2 reaches only the first of its pair.
   */
  static final String[] NAMES = {"t", "p", "f", "c", "r", "r2", "s", "m", "ta", "go", "re", "bu"};

  @Test
  public void showsEveryControlWithItsValueAndTabsInDocumentOrder() throws Exception {
    String url = StormHost.write(tmp.getRoot(), "all.html", ALL_CONTROLS);
    for (int k = 0; k < TOOLKITS.length; k++) {
      StormHost host = host(TOOLKITS[k]);
      ThePilot pilot = load(host, url, "main");
      StringBuffer sb = new StringBuffer();
      for (int i = 0; i < NAMES.length; i++) {
        Component c = control(pilot, NAMES[i]);
        // Each control must be on screen, not merely created.
        assertTrue(NAMES[i], c.isShowing());
        sb.append(NAMES[i]).append('=').append(shown(c)).append(' ');
      }
      Component c = (Component) pilot.getView().getNodePainter(
          (DNode) pilot.getDDocument().getElementsByName("r2").item(1));
      sb.append("r2c=").append(shown(c));
      // r2=false with r2c=true: of the two radios checked in the markup, only the later keeps its
      // check; m=[0, 2] are x and z.
      assertEquals(TOOLKITS[k], "t=hello p=pw* f=+Browse c=true r=true r2=false s=two m=[0, 2] "
          + "ta=some\ntext go=Go re=Reset bu=B r2c=true", sb.toString());
      // of two radio buttons checked in the markup, the later one stays checked
      assertFalse(((DInputElement) element(pilot, "r2")).getChecked());
      assertTrue(pilot.getCSSLayout().findCSSBox(element(pilot, "bt")) instanceof ButtonBox);

      // TAB from the focused element's own component moves through the elements in order
      FocusManager fm = pilot.getCSSLayout().getFocusManager();
      // Focus starts at t, and each round sends TAB to the component behind whichever element is
      // focused at that moment.
      fm.setFocusedBox(element(pilot, "t"));
      StringBuffer order = new StringBuffer("t");
      // 14 presses step through the other 13 stops, with r2 counted twice for its two buttons and
      // bt included, and then wrap back to t.
      for (int i = 0; i < 14; i++) {
        key(keyTarget(pilot, fm.getFocusedElement()), KeyEvent.VK_TAB);
        sync();
        Thread.sleep(300); // the AWT pane shows its controls again once scrolling settled
        sync();
        order.append(' ').append(((DElement) fm.getFocusedElement()).getName());
      }
      assertEquals(TOOLKITS[k], "t p f c r r2 r2 s m ta go re bu bt t", order.toString());
      // the keyboard focus is in the control again, although the pane scrolled on the way
      assertSame(TOOLKITS[k], control(pilot, "t"),
          KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner());
      // Releases this round's base before the next toolkit gets a new host.
      host.base.dispose();
    }
  }

  /** A server on 127.0.0.1 that records each request as method, URI, content type and body. */
  static HttpServer echoServer(final Vector requests) throws Exception {
    // Port 0 lets the system pick a free port, which is read back from getAddress; a backlog of 0
    // takes the system default.
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", new HttpHandler() {
      public void handle(HttpExchange x) throws java.io.IOException {
        InputStream in = x.getRequestBody();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) body.write(b);
        // One string per request: method and URI, the Content-Type (null when absent, as for a
        // GET), then the body decoded as ISO-8859-1 so that each byte maps to one char.
        requests.addElement(x.getRequestMethod() + " " + x.getRequestURI() + "\n"
            + x.getRequestHeaders().getFirst("Content-Type") + "\n" + body.toString("ISO-8859-1"));
        byte[] page = "<p>done".getBytes();
        x.getResponseHeaders().set("Content-Type", "text/html");
        x.sendResponseHeaders(200, page.length);
        x.getResponseBody().write(page);
        x.close();
      }
    });
    server.start();
    return server;
  }

  @Test
  public void submitsGetPostAndMultipartToTheServer() throws Exception {
    Vector requests = new Vector();
    HttpServer server = echoServer(requests);
    String action = "http://127.0.0.1:" + server.getAddress().getPort();
    File upload = tmp.newFile("up.txt");
    FileOutputStream out = new FileOutputStream(upload);
    out.write("file\r\nbytes".getBytes());
    out.close();
    // new char[9000] is 9000 NUL chars, and each is replaced by b, giving a body far larger than a
    // short field.
    String big = new String(new char[9000]).replace('\0', 'b');
    String url = StormHost.write(tmp.getRoot(), "submit.html",
        "<form action='" + action + "/get?old=1#top'><input name=q value='a b&c'>"
        + "<input type=checkbox name=c value=on1 checked><input type=checkbox name=d>"
        + "<select name=s><option>x<option selected>y</select></form>"
        + "<form action='" + action + "/post' method=post><input name=t value='1+1=2'>"
        + "<textarea name=ta>area</textarea><button name=go value=Send>Send <b>it</b></button></form>"
        + "<form action='" + action + "/multi' method=post enctype=multipart/form-data target=out>"
        + "<input name=n value=v><input type=file name=f><input type=hidden name=f value=kept>"
        + "<textarea name=big>" + big + "</textarea><input type=submit name=up value=Up></form>");
    try {
      for (int k = 0; k < TOOLKITS.length; k++) {
        // requests is shared across rounds and read by index from 0, so it is emptied first.
        requests.removeAllElements();
        final StormHost host = host(TOOLKITS[k]);
        // Enter in a text field submits by GET
        final ThePilot get = load(host, url, "main");
        get.getCSSLayout().getFocusManager().setFocusedBox(element(get, "q"));
        host.runAndWait(new Runnable() { public void run() {
          key(keyTarget(get, element(get, "q")), KeyEvent.VK_ENTER);
        } });
        // a BUTTON element submits by POST, with its own name and value
        final ThePilot post = load(host, url, "main");
        post.getCSSLayout().getFocusManager().setFocusedBox(element(post, "go"));
        host.runAndWait(new Runnable() { public void run() {
          key(keyTarget(post, element(post, "go")), KeyEvent.VK_ENTER);
        } });
        // a chosen file goes in a multipart body, into the viewport the target names
        final ThePilot multi = load(host, url, "main");
        // The file input's field is the first child of its container; the path is set directly, as
        // typing it would.
        Component field = ((Container) control(multi, "f")).getComponent(0);
        if (field instanceof TextField) ((TextField) field).setText(upload.getPath());
        else ((JTextComponent) field).setText(upload.getPath());
        sync();
        final Component up = control(multi, "up");
        host.runAndWait(new Runnable() { public void run() { click(up); } });
        // Expected GET: the action's own query old=1 and fragment #top give way to the form data.
        // a b&c becomes a+b%26c, the unchecked d sends nothing and s sends the selected y. A GET
        // has no Content-Type, hence null, and no body.
        assertEquals(TOOLKITS[k], "GET /get?q=a+b%26c&c=on1&s=y\nnull\n", requests.elementAt(0));
        // The POST escapes + and = as %2B and %3D, and the BUTTON sends its value Send, not its
        // content.
        assertEquals(TOOLKITS[k], "POST /post\napplication/x-www-form-urlencoded\n"
            + "t=1%2B1%3D2&ta=area&go=Send", requests.elementAt(1));
        // Parts follow document order: the file part carries only the file's base name and its
        // bytes with the inner CRLF intact, the hidden f is a separate part after it, and the
        // clicked submit's own name and value come last.
        assertEquals(TOOLKITS[k], "POST /multi\nmultipart/form-data; boundary=AaB03x\n"
            + "--AaB03x\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n"
            + "--AaB03x\r\nContent-Disposition: form-data; name=\"f\"; filename=\"up.txt\"\r\n"
            + "Content-Type: application/octet-stream\r\n\r\nfile\r\nbytes\r\n"
            + "--AaB03x\r\nContent-Disposition: form-data; name=\"f\"\r\n\r\nkept\r\n"
            + "--AaB03x\r\nContent-Disposition: form-data; name=\"big\"\r\n\r\n" + big + "\r\n"
            + "--AaB03x\r\nContent-Disposition: form-data; name=\"up\"\r\n\r\nUp\r\n"
            + "--AaB03x--\r\n", requests.elementAt(2));
        // the uploaded file is closed once sent
        File[] open = new File("/proc/self/fd").listFiles();
        // Each open descriptor appears under /proc/self/fd; where that directory is absent,
        // listFiles gives null and the check is skipped.
        for (int i = 0; open != null && i < open.length; i++) {
          assertFalse(TOOLKITS[k], upload.getCanonicalPath().equals(open[i].getCanonicalPath()));
        }
        // target=out sends the response into a viewport named out, while main keeps the form page.
        assertEquals(action + "/multi", host.base.findViewportByName("out").getLocation());
        assertTrue(host.base.findViewportByName("main").getLocation().endsWith("submit.html"));
        host.base.dispose();
      }
    } finally {
      // Stopped at once with no delay, whatever the outcome of the rounds.
      server.stop(0);
    }
  }

  @Test
  public void listFollowsOptionsAddedAndSelectedAtOnceAndUploadFieldTakesTyping() throws Exception {
    String url = StormHost.write(tmp.getRoot(), "list.html", "<form><select name=m multiple>"
        + "<option selected>x<option>y<option selected>z</select>"
        + "<input type=file name=f maxlength=-1></form>");
    for (int k = 0; k < TOOLKITS.length; k++) {
      StormHost host = host(TOOLKITS[k]);
      final ThePilot pilot = load(host, url, "main");
      final Component list = control(pilot, "m");
      final String[] chosen = new String[1];
      // a script puts an option first and selects it; the list shows it at once
      EventQueue.invokeAndWait(new Runnable() { public void run() {
        DSelectElement sel = (DSelectElement) element(pilot, "m");
        DOptionElement w = (DOptionElement) pilot.getDDocument().createElement("option");
        w.appendChild(pilot.getDDocument().createTextNode("w"));
        // Adding before option 0 puts w first; selecting it in a multiple list keeps x and z,
        // giving [w, x, z].
        sel.add(w, sel.getDOption(0));
        w.setSelected(true);
        chosen[0] = list instanceof java.awt.List
            ? Arrays.toString(((java.awt.List) list).getSelectedItems())
            : ((JList) ((JScrollPane) list).getViewport().getView()).getSelectedValuesList().toString();
      } });
      assertEquals(TOOLKITS[k], "[w, x, z]", chosen[0]);
      // a negative maxlength sets no limit on what the user types
      type(((Container) control(pilot, "f")).getComponent(0), "typed");
      sync();
      assertEquals(TOOLKITS[k], "typed", ((DInputElement) element(pilot, "f")).getValue());
      host.base.dispose();
    }
  }

  /** Does what the toolkit does when the user ticks a box or picks an item. */
  static void choose(Component c, int index) {
    if (c instanceof Checkbox) {
      Checkbox box = (Checkbox) c;
      // setState fires no ItemEvent itself, so the event a user's tick would produce is dispatched
      // by hand; the same holds for select on a Choice below.
      box.setState(!box.getState());
      box.dispatchEvent(new ItemEvent(box, ItemEvent.ITEM_STATE_CHANGED, box,
          box.getState() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
    } else if (c instanceof Choice) {
      ((Choice) c).select(index);
      c.dispatchEvent(new ItemEvent((Choice) c, ItemEvent.ITEM_STATE_CHANGED,
          ((Choice) c).getSelectedItem(), ItemEvent.SELECTED));
    } else if (c instanceof JRadioButton) {
      click(c); // the radio button leaves the click to the document
    } else if (c instanceof AbstractButton) {
      ((AbstractButton) c).doClick();
    } else {
      // a pick with the mouse in the popup: the action event carries the button
      JComboBox combo = (JComboBox) c;
      // The selection is set first, and then each action listener is called directly with
      // BUTTON1_MASK, as a pick with the mouse would reach it.
      combo.setSelectedIndex(index);
      ActionListener[] listeners = combo.getActionListeners();
      for (int i = 0; i < listeners.length; i++) {
        listeners[i].actionPerformed(new ActionEvent(combo, ActionEvent.ACTION_PERFORMED,
            "comboBoxChanged", InputEvent.BUTTON1_MASK));
      }
    }
  }

  static void type(Component c, String text) {
    // A text area comes inside a scroll pane, and the text goes to its view.
    if (c instanceof JScrollPane) c = ((JScrollPane) c).getViewport().getView();
    if (c instanceof TextComponent) ((TextComponent) c).setText(text);
    else ((JTextComponent) c).setText(text);
  }

  @Test
  public void resetsAndKeepsControlsAndDomInStep() throws Exception {
    String url = StormHost.write(tmp.getRoot(), "reset.html", "<form action=x.html>"
        + "<input name=t value=a><input type=checkbox name=c><select name=s><option>x<option>y"
        + "</select><textarea name=ta>orig</textarea><input type=reset name=re>"
        + "<input type=submit name=go></form>");
    for (int k = 0; k < TOOLKITS.length; k++) {
      StormHost host = host(TOOLKITS[k]);
      ThePilot pilot = load(host, url, "main");
      final StringBuffer log = new StringBuffer();
      EventListener recorder = new EventListener() {
        public void handleEvent(Event e) {
          log.append(e.getType()).append(' ').append(((DNode) e.getTarget()).getNodeName())
              .append(';');
          // Cancelling submit keeps the page, which the final location check relies on.
          if (e.getType().equals("submit")) e.preventDefault();
        }
      };
      DDocument doc = pilot.getDDocument();
      doc.addEventListener("change", recorder, false);
      doc.addEventListener("submit", recorder, false);
      doc.addEventListener("reset", recorder, false);

      // the user types, ticks and picks; the DOM has it, and change reaches the listener
      FocusManager fm = pilot.getCSSLayout().getFocusManager();
      fm.setFocusedBox(element(pilot, "t"));
      sync();
      type(control(pilot, "t"), "typed");
      // Moving focus off t is what fires its change; the loop below waits up to five seconds for
      // that entry to be logged.
      fm.setFocusedBox(element(pilot, "c")); // the focus leaves the field: change
      for (int i = 0; i < 50 && log.length() == 0; i++) {
        Thread.sleep(100);
        sync();
      }
      // The index is ignored for a checkbox; for the select, 1 picks y.
      choose(control(pilot, "c"), 0);
      sync();
      choose(control(pilot, "s"), 1);
      type(control(pilot, "ta"), "new");
      sync();
      assertEquals("typed", ((DInputElement) element(pilot, "t")).getValue());
      assertTrue(((DInputElement) element(pilot, "c")).getChecked());
      assertEquals("y", ((DSelectElement) element(pilot, "s")).getValue());
      assertEquals("new", ((DTextAreaElement) element(pilot, "ta")).getValue());

      // the submit event reaches its listener, which keeps the page
      click(control(pilot, "go"));
      sync();
      // The two INPUT changes come from t and the checkbox, and the text area adds no change entry
      // before the submit.
      assertEquals(TOOLKITS[k], "change INPUT;change INPUT;change SELECT;submit FORM;",
          log.toString());

      // reset brings back the markup's values, in DOM and controls
      click(control(pilot, "re"));
      sync();
      // Reset brings back the markup values: a, an unticked box, the first option x and orig.
      assertEquals(TOOLKITS[k], "a false x orig ", shown(pilot, "t c s ta"));
      assertEquals("a", ((DInputElement) element(pilot, "t")).getValue());

      // a value set through the DOM shows in the control
      ((DInputElement) element(pilot, "t")).setValue("dom");
      ((DInputElement) element(pilot, "c")).setChecked(true);
      ((DSelectElement) element(pilot, "s")).setSelectedIndex(1);
      ((DTextAreaElement) element(pilot, "ta")).setValue("set");
      sync();
      assertEquals(TOOLKITS[k], "dom true y set ", shown(pilot, "t c s ta"));
      // The reset event was logged after the submit, and the location still ends in reset.html
      // because the submit was cancelled.
      assertTrue(log.toString().endsWith("reset FORM;"));
      assertTrue(host.base.findViewportByName("main").getLocation().endsWith("reset.html"));
      host.base.dispose();
    }
  }

  @Test
  public void goingBackRestoresWhatWasTyped() throws Exception {
    String url = StormHost.write(tmp.getRoot(), "back.html", "<form><input name=t value=a>"
        + "<input type=checkbox name=c><input type=radio name=r value=1 checked>"
        + "<input type=radio name=r value=2><select name=s><option>x<option>y</select>"
        + "<textarea name=ta>orig</textarea></form>");
    String other = StormHost.write(tmp.getRoot(), "other.html", "<p>other");
    for (int k = 0; k < TOOLKITS.length; k++) {
      final StormHost host = host(TOOLKITS[k]);
      ThePilot pilot = load(host, url, "main");
      type(control(pilot, "t"), "typed");
      choose(control(pilot, "c"), 0);
      sync();
      // The second r button is picked through its own painter, which element() would not reach.
      choose((Component) pilot.getView().getNodePainter(
          (DNode) pilot.getDDocument().getElementsByName("r").item(1)), 0);
      sync();
      choose(control(pilot, "s"), 1);
      type(control(pilot, "ta"), "new");
      sync();
      // Loading another page into main puts the form page into the history that goBack returns to.
      load(host, other, "main");
      host.runAndWait(new Runnable() { public void run() { host.base.goBack("main"); } });
      // A fresh pilot is taken from the viewport once the page shown after going back is laid out.
      pilot = laidOut(host, "main");
      // Every typed, ticked and picked value comes back, and the second radio is still checked.
      assertEquals(TOOLKITS[k], "typed true y new true", shown(pilot, "t c s ta")
          + shown((Component) pilot.getView().getNodePainter(
              (DNode) pilot.getDDocument().getElementsByName("r").item(1))));
      // The first r, checked in the markup, has lost its check to the second.
      assertFalse(((DInputElement) element(pilot, "r")).getChecked());
      host.base.dispose();
    }
  }
}
