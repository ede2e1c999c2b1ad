/*
 * Loads one page whose style comes from every source the engine reads: the default sheet, a user
 * sheet rule, a linked file, a STYLE element, a style attribute and presentational attributes.
 * Each element's computed CSSAttribs shows that its source reached the box. The :focus variant is
 * read from the layout's dynamicStyles map, and generated content through the element's text.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Font;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Style from the default, user, linked and embedded sheets, the style attribute and HTML
 * attributes cascades onto the elements' boxes.
 */
public class CascadeTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void everySourceReachesTheBoxes() throws Exception {
    StormHost host = new StormHost();
    // The user rule is inserted through the host's base before the page is built.
    DStyleSheet user = ThePilot.getUserStyleSheet(host.base);
    user.insertRule("li { margin-left: 11px }", 0);
    // The linked file lies next to the page, so the relative href linked.css finds it.
    StormHost.write(tmp.getRoot(), "linked.css", "div.box { border: 3px solid #00f; padding: 2px 4px }");
    StyledPage page = new StyledPage(host, tmp.getRoot(), "<html><head>"
        + "<link rel=stylesheet href=linked.css>"
        + "<style>div { color: #f00 } div > span { font-weight: bold }"
        + " td[title] { text-align: right } a:focus { color: #0f0 }"
        + " em:before { content: \"[\" } em:after { content: \"]\" }</style></head>"
        + "<body id=b bgcolor=yellow><div id=d class=box style='margin: 5px'><span id=s>x</span>"
        + " <a id=a href=next.html>link</a> <em id=e>e</em></div>"
        + "<ul><li id=li>item</li></ul>"
        + "<table id=t cellspacing=6><tr><td id=td title=t width=40 nowrap>c</td></tr></table>"
        + "</body></html>");
    try {
      // default sheet: blocks, list items, tables, links
      assertEquals(41, page.css("d").display);
      assertEquals(42, page.css("li").display);
      assertEquals(46, page.css("t").display);
      assertEquals(54, page.css("td").display);
      assertEquals(Cursor.HAND_CURSOR, page.css("a").cursor);
      assertEquals(Color.blue, page.css("a").color);
      // linked sheet, style element, style attribute
      CSSAttribs d = page.css("d");
      assertEquals(3, d.border_left_width);
      assertEquals(150, d.border_left_style);
      assertEquals(Color.blue, d.border_left_color);
      // padding: 2px 4px gives left the second value.
      assertEquals(4, d.padding_left);
      assertEquals(5, d.margin_top);
      assertEquals(Color.red, d.color);
      // inherited colour, child selector, attribute selector
      assertEquals(Color.red, page.css("s").color);
      // The mask keeps only the bold flag that div > span adds and ignores any other bits of
      // font_style.
      assertEquals(Font.BOLD, page.css("s").font_style & Font.BOLD);
      assertEquals(3, page.css("td").text_align);
      // presentational attributes
      assertEquals(Color.yellow, page.css("b").background_color);
      assertEquals(6, page.css("t").border_spacing_x);
      assertEquals(40, page.css("td").width);
      assertEquals(0xc, page.css("td").misc & 0xc);
      // user sheet
      assertEquals(11, page.css("li").margin_left);
      // :focus variant and generated content
      CSSAttribs[] a = (CSSAttribs[]) page.layout.dynamicStyles.get(page.element("a"));
      // The layout keeps an array of style variants per element; entry 3 is the one whose colour
      // a:focus sets.
      assertEquals(Color.green, a[3].color);
      assertEquals("[e]", page.text("e"));
    } finally {
      page.dispose();
    }
  }
}
