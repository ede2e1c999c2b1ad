/*
 * Checks the cascade rules of the style engine, one small page per test. It covers specificity
 * before source order before origin, how !important reverses the origins, which properties inherit
 * and what inherit copies, how shorthands split into their parts, how counters are scoped, and how
 * declarations, selectors and at-rules that do not parse are dropped while the rest of the sheet
 * is kept. Each test builds a StyledPage, reads the computed CSSAttribs of elements by id and
 * disposes the page in a finally block, so it is released even when an assertion fails.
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
 * The rules the cascade rests on: specificity and origin order, !important, inheritance,
 * shorthand expansion and the skipping of what does not parse.
 */
public class CascadeRulesTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Puts the style text in a STYLE element in the head, so every rule passed here is an author
   * rule; the page's files go under the rule's temporary folder.
   */
  private StyledPage load(StormHost host, String style, String body) throws Exception {
    return new StyledPage(host, tmp.getRoot(),
        "<html><head><style>" + style + "</style></head><body>" + body + "</body></html>");
  }

  @Test
  public void specificityThenOrderThenOrigin() throws Exception {
    StormHost host = new StormHost();
    // The user rule is added through the host's base before the page is built; no author rule sets
    // margin-right, so only this sheet can give it 9.
    ThePilot.getUserStyleSheet(host.base).insertRule("p { margin-left: 9px; margin-right: 9px }", 0);
    StyledPage page = load(host,
        "#i { color: #00f } p.c { color: #0f0 } p { color: #f00 } .c { padding-left: 1px }"
        + " .c { padding-left: 2px } div p { padding-right: 5px } p { padding-right: 6px }"
        + " p { margin-left: 1px } p { margin-top: 0 }",
        "<div><p id=i class=c style='margin-top: 4px'>a</p><p id=k class=c>b</p></div>");
    try {
      // The id selector outranks p.c and p whatever their order, so element i is blue.
      assertEquals(Color.blue, page.css("i").color);
      assertEquals(Color.green, page.css("k").color);
      // Both .c rules have equal specificity, so the later one wins: 2, not 1.
      assertEquals(2, page.css("i").padding_left);
      // div p has two type selectors against the one of p, so 5 beats the later 6.
      assertEquals(5, page.css("i").padding_right);
      // The style attribute outranks every sheet rule, so its 4 beats the author's margin-top of
      // 0.
      assertEquals(4, page.css("i").margin_top);
      // author beats user, user beats the default sheet
      assertEquals(1, page.css("i").margin_left);
      assertEquals(9, page.css("i").margin_right);
    } finally {
      page.dispose();
    }
  }

  @Test
  public void importantTurnsTheOriginsRound() throws Exception {
    StormHost host = new StormHost();
    ThePilot.getUserStyleSheet(host.base).insertRule("p { margin-left: 9px !important }", 0);
    StyledPage page = load(host,
        "p { color: #f00 !important; margin-left: 1px !important; padding-left: 3px !important }"
        + " #i { color: #00f; padding-top: 2px !important; padding-top: 5px }"
        + " p { padding-right: 1px !important; padding-right: 2px }",
        "<p id=i style='color: #0f0; padding-left: 4px; padding-top: 6px !important'>a</p>");
    try {
      CSSAttribs p = page.css("i");
      assertEquals(Color.red, p.color);
      // For important declarations the user sheet beats the author: 9, not 1.
      assertEquals(9, p.margin_left);
      assertEquals(3, p.padding_left);
      // Trace: #i sets 2 as important, then 5 as normal, which cannot displace it; the attribute's
      // important 6 then outranks the sheet's important 2.
      assertEquals(6, p.padding_top);
      // In one origin an earlier important 1 still beats a later normal 2.
      assertEquals(1, p.padding_right);
    } finally {
      page.dispose();
    }
  }

  @Test
  public void inheritedAndNotInheritedValues() throws Exception {
    StyledPage page = load(new StormHost(),
        "div { color: #00f; font-size: 20px; text-align: center; border: 2px solid; margin: 3px;"
        + " background-color: #ff0; font-style: italic }"
        + " span { font-size: 1.5em } p.i { border: inherit; margin: inherit; background-color: inherit }",
        "<div id=d><span id=s>s</span><p id=p>p</p><p id=q class=i>q</p></div>");
    try {
      CSSAttribs s = page.css("s");
      assertEquals(Color.blue, s.color);
      // 1.5em is taken against the inherited size: 1.5 × 20 = 30.
      assertEquals(30, s.font_size);
      assertEquals(Font.ITALIC, s.font_style);
      CSSAttribs p = page.css("p");
      assertEquals(2, p.text_align);
      // Border, margin and background do not inherit, so P keeps zero widths and no background
      // colour while it still inherits text-align.
      assertEquals(0, p.border_top_width);
      assertEquals(0, p.margin_left);
      assertNull(p.background_color);
      CSSAttribs q = page.css("q");
      // With inherit, q copies the DIV's border width and style, margin and background instead of
      // the defaults that p got.
      assertEquals(2, q.border_top_width);
      assertEquals(150, q.border_top_style);
      assertEquals(3, q.margin_left);
      assertEquals(Color.yellow, q.background_color);
    } finally {
      page.dispose();
    }
  }

  @Test
  public void shorthandsExpandIntoTheirParts() throws Exception {
    StyledPage page = load(new StormHost(),
        "#a { margin: 1px 2px 3px; padding: 1px 2px; border-top: thick dotted #f00 }"
        + " #b { font: italic bold 12px/18px monospace; background: #0f0 no-repeat right top;"
        + " list-style: square inside; border-width: 1px 2px 3px 4px; border-style: solid }",
        "<p id=a style='margin: 7px; margin-top: 8px'>a</p><ul><li id=b>b</li></ul>");
    try {
      CSSAttribs a = page.css("a");
      // The style attribute beats #a, and within it margin: 7px sets all four sides before
      // margin-top: 8px replaces the top, giving 8 7 7 7.
      assertEquals("8 7 7 7", a.margin_top + " " + a.margin_right + " " + a.margin_bottom + " " + a.margin_left);
      // With two padding values, the first goes to top and bottom and the second to right and
      // left.
      assertEquals("1 2 1 2", a.padding_top + " " + a.padding_right + " " + a.padding_bottom + " " + a.padding_left);
      assertEquals(5, a.border_top_width);
      assertEquals(148, a.border_top_style);
      assertEquals(Color.red, a.border_top_color);
      assertEquals(0, a.border_left_width);
      CSSAttribs b = page.css("b");
      assertEquals(Font.BOLD | Font.ITALIC, b.font_style);
      assertEquals(12, b.font_size);
      assertEquals(18, b.line_height);
      assertEquals(Color.green, b.background_color);
      assertEquals(3, b.background_params & 3);
      assertEquals(100, b.background_position_x);
      assertEquals(0, b.background_position_y);
      assertEquals(3, b.listStyleType);
      assertEquals("1 2 3 4", b.border_top_width + " " + b.border_right_width + " " + b.border_bottom_width
          + " " + b.border_left_width);

      // a shorthand set through the style object gives one entry per part
      DStyleDeclaration style = page.element("a").getStyle();
      style.setProperty("padding", "3px", "");
      // Eight entries are expected: four margin sides, with the later margin-top replacing one
      // rather than adding a fifth, then four padding sides ending with padding-left at index 7.
      assertEquals(8, style.getLength());
      assertEquals("padding-left", style.item(7));
    } finally {
      page.dispose();
    }
  }

  @Test
  public void countersReachFollowingSiblingsAndNest() throws Exception {
    StyledPage page = load(new StormHost(),
        "h2 { counter-increment: sec; counter-reset: sub } h3:before { counter-increment: sub;"
        + " content: counter(sec) \".\" counter(sub, lower-roman) \" \" }"
        + " ol { counter-reset: item } li { display: block }"
        + " li:before { counter-increment: item; content: counters(item, \".\") \" \" }",
        "<h2>A</h2><h3 id=a>a</h3><h3 id=b>b</h3><h2>B</h2><h3 id=c>c</h3>"
        + "<ol><li id=l1>x<ol><li>y</li><li id=l12>z</li></ol></li></ol><ol><li id=m1>w</li></ol>");
    try {
      // h2 increments sec and resets sub, and each h3:before increments sub, so a shows sec 1 and
      // sub 1 in lower roman: 1.i.
      assertEquals("1.i a", page.text("a"));
      assertEquals("1.ii b", page.text("b"));
      assertEquals("2.i c", page.text("c"));
      // counters() joins every nested item counter with a dot: the outer li is 1 and y is 1.1, so
      // z is 1.2.
      assertEquals("1.2 z", page.text("l12"));
      assertEquals("1 w", page.text("m1"));
    } finally {
      page.dispose();
    }
  }

  @Test
  public void whatDoesNotParseIsSkipped() throws Exception {
    StyledPage page = load(new StormHost(),
        "@import url(late.css); p { color: #f00; nonsense: 1px; padding: 3px }"
        + " p { display: italic; cursor: pointer; cursor: sometimes; text-decoration: underline;"
        + " text-decoration: wavy; padding: -2px; margin-left: 1foo; color: }"
        + " p..x, p { color: #00f } @font-face { p { color: #0f0 } } p { font-size: 20px; } @import url(x.css);"
        + " p { margin-top: 5px",
        "<p id=p>p</p>");
    try {
      CSSAttribs p = page.css("p");
      assertEquals(41, p.display);
      // The empty color: is skipped, and so are the rule whose selector list holds p..x and the p
      // inside @font-face, so the first rule's red stays.
      assertEquals(Color.red, p.color);
      assertEquals(Cursor.HAND_CURSOR, p.cursor);
      assertEquals(1, p.text_decoration);
      // padding: -2px is rejected and leaves the earlier 3; margin-left: 1foo likewise leaves 0.
      assertEquals(3, p.padding_left);
      assertEquals(0, p.margin_left);
      assertEquals(20, p.font_size);
      // The last rule has no closing brace; the end of the sheet closes it, and its declaration
      // still applies.
      assertEquals(5, p.margin_top);
      assertEquals(5, ((DStyleSheet) page.doc.getStyleSheets().item(0)).getCssRules().getLength());
    } finally {
      page.dispose();
    }
  }
}
