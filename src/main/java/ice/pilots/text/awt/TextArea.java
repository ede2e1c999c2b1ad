/*
 * Wraps the AWT text area as a read-only VisualComponent, so ThePilot can set its text, font and
 * cursor through the shared interface.
 */
package ice.pilots.text.awt;

import ice.pilots.text.VisualComponent;

import java.awt.Cursor;
import java.awt.Font;

public class TextArea extends java.awt.TextArea implements VisualComponent {
    public TextArea() {
        setEditable(false);
    }
    public Font getTheFont() {
        return getFont();
    }
    public void setTheFont(Font font) {
        setFont(font);
    }
    public void setTheText(String text) {
        setText(text);
    }
    public void setTheCursor(Cursor c) {
        setCursor(c);
    }
}
