/*
 * Tests reading and changing CSS through the DOM style interfaces on a page loaded by StyledPage.
 * Rules are inserted, added, deleted and edited in the single style sheet, and inline style
 * declarations are set. After each change page.layout() lays the page out again and page.css reads
 * the resulting style from the element's box. The page's StormBase is disposed in a finally block.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import java.awt.Color;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.css.CSSMediaRule;
import org.w3c.dom.css.CSSRuleList;
import org.w3c.dom.css.CSSStyleDeclaration;
import org.w3c.dom.css.CSSStyleRule;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.stylesheets.StyleSheetList;

/**
 * The style object model reads and changes sheets, rules and style attributes, and the
 * changes restyle the elements they affect.
 */
public class StyleObjectModelTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void readsAndChangesRulesAndStyles() throws Exception {
    // The sheet holds a p rule and a @media print rule; the later check that p is red shows the
    // print rule does not apply in this layout.
    StyledPage page = new StyledPage(new StormHost(), tmp.getRoot(), "<html><head>"
        + "<style>p { color: #f00 } @media print { p { color: #00f } }</style></head>"
        + "<body><div id=d style='margin-left: 3px'><p id=p class=x>p</p><span id=s>s</span></div></body></html>");
    try {
      StyleSheetList sheets = page.doc.getStyleSheets();
      assertEquals(1, sheets.getLength());
      CSSStyleSheet sheet = (CSSStyleSheet) sheets.item(0);
      CSSRuleList rules = sheet.getCssRules();
      assertEquals(2, rules.getLength());
      assertEquals("p", ((CSSStyleRule) rules.item(0)).getSelectorText());
      // The value comes back serialized in rgb() form, not as the #f00 that was written.
      assertEquals("rgb(255, 0, 0)", ((CSSStyleRule) rules.item(0)).getStyle().getPropertyValue("color"));
      assertEquals("print", ((CSSMediaRule) rules.item(1)).getMedia().getMediaText());

      // insertRule returns the new rule's index, 1, moving the media rule to index 2; the class
      // rule .x then gives p green text and 4px padding.
      assertEquals(1, sheet.insertRule(".x { color: #0f0; padding: 4px }", 1));
      page.layout();
      assertEquals(Color.green, page.css("p").color);
      assertEquals(4, page.css("p").padding_left);
      // Deleting index 1 removes .x; addRule appends #s after the media rule, giving three rules
      // again.
      sheet.deleteRule(1);
      ((DStyleSheet) sheet).addRule("#s", "color: #0f0");
      assertEquals(3, sheet.getCssRules().getLength());
      page.layout();
      assertEquals(Color.green, page.css("s").color);
      // Removing #s and then adding margin-top 9px to the p rule's own declaration; with .x gone,
      // p is red again.
      sheet.deleteRule(2);
      ((CSSStyleRule) sheet.getCssRules().item(0)).getStyle().setProperty("margin-top", "9px", "");
      page.layout();
      assertEquals(Color.red, page.css("p").color);
      assertEquals(9, page.css("p").margin_top);

      // The declaration of div d's inline style attribute.
      CSSStyleDeclaration style = page.element("d").getStyle();
      assertEquals("3px", style.getPropertyValue("margin-left"));
      style.setProperty("color", "blue", "");
      style.setProperty("font-size", "30px", "");
      page.layout();
      // Properties serialize in the order they were set, each followed by "; ".
      assertEquals("margin-left: 3px; color: rgb(0, 0, 255); font-size: 30px; ", style.getCssText());
      // The span inherits blue and the paragraph inherits the 30px size from the div.
      assertEquals(Color.blue, page.css("s").color);
      assertEquals(30, page.css("p").font_size);
      // the rule for p still beats the inherited colour
      assertEquals(Color.red, page.css("p").color);
      // a merged text whose new property comes before an existing one adds each property once
      style.setCssText("padding-top: 2px; color: red");
      // The text is merged, not a replacement: margin-left and font-size stay, color is updated
      // where it stood, and padding-top is appended, four properties in all.
      assertEquals("margin-left: 3px; color: rgb(255, 0, 0); font-size: 30px; padding-top: 2px; ",
                   style.getCssText());
      assertEquals(4, style.getLength());
    } finally {
      page.dispose();
    }
  }
}
