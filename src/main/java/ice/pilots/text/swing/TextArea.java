/*
 * Wraps a read-only Swing text area in a scroll pane as a VisualComponent; every font, text and
 * cursor call goes to the inner area, not the pane.
 */
package ice.pilots.text.swing;

import ice.pilots.text.VisualComponent;

import java.awt.Cursor;
import java.awt.Font;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class TextArea extends JScrollPane implements VisualComponent{
	/**
	 * The scroll pane itself is what ThePilot adds to the GUI, while this inner area holds the
	 * text.
	 */
	private JTextArea text=new JTextArea();

	public TextArea(){
		text.setEditable(false);
		this.setViewportView(text);
	}

	public Font getTheFont(){
		return text.getFont();
	}

	public void setTheFont(Font font){
	 	text.setFont(font);
	}

	public void setTheText(String s){
		text.setText(s);
	}
  public void setTheCursor(Cursor c){
  	text.setCursor(c);
  }
}
