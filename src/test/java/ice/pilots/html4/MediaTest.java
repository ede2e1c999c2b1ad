/*
 * Builds one styled page whose sheets, imports and @media blocks target print or screen. It reads
 * the computed CSS of two paragraphs in the screen layout and then after print(), so the same
 * element gets different values per medium, and a class change between two print() calls is picked
 * up.
 */
package ice.pilots.html4;

import static org.junit.Assert.*;

import ice.storm.StormHost;
import java.awt.Color;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Sheets, @import and @media rules apply only to their media: the screen layout and the print
 * layout of one page differ.
 */
public class MediaTest {
  @Rule public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void rulesFollowTheMediumInUse() throws Exception {
    StormHost.write(tmp.getRoot(), "print.css", "p.b { margin-left: 7px }");
    StyledPage page = new StyledPage(new StormHost(), tmp.getRoot(), "<html><head>"
        + "<link rel=stylesheet media=print href=print.css>"
        + "<style>@import url(print.css) print; p { color: #f00 }"
        + " @media print { p { color: #00f } .no { display: none } }"
        + " @media screen, tv { p.b { padding-top: 3px } }</style>"
        + "<style media='screen'>p.b { font-style: italic }</style></head>"
        + "<body><p id=a>a</p><p id=b class='b no'>b</p></body></html>");
    try {
      // On screen only the unqualified and screen rules apply: red, 3px padding from screen, tv,
      // italic from the screen-only style element, and no margin from print.css.
      assertEquals(Color.red, page.css("a").color);
      assertEquals(3, page.css("b").padding_top);
      assertEquals(0, page.css("b").margin_left);
      assertEquals(2, page.css("b").font_style);

      page.print();
      assertEquals(Color.blue, page.css("a").color);
      // Under print, class no gets display none, so b has no box and css returns null.
      assertNull(page.css("b"));
      page.element("b").setAttribute("class", "b");
      page.print();
      CSSAttribs b = page.css("b");
      assertEquals(0, b.padding_top);
      assertEquals(7, b.margin_left);
      assertEquals(0, b.font_style);
    } finally {
      page.dispose();
    }
  }
}
