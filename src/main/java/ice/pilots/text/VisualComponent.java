package ice.pilots.text;

import java.awt.Cursor;
import java.awt.Font;

/**
 * The read-only text view of the text pilot, whatever the toolkit. Implementations are
 * java.awt.Component subclasses with a public no-argument constructor, loaded by name as
 * ice.pilots.text.TOOLKIT.TextArea.
 */
public interface VisualComponent {

  Font getTheFont();

  void setTheFont(Font font);

  void setTheText(String text);

  void setTheCursor(Cursor cursor);
}
