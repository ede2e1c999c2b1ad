package ice.storm;

import java.awt.Component;
import java.awt.Label;
import java.io.IOException;
import java.io.InputStream;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Serves "application/disabled" and types no pilot handles: it shows a line naming the type
 * and ignores the stream.
 */
final class DisabledPilot extends Pilot {
  private Label awtLabel;
  private JLabel swingLabel;
  /**
   * Empty until the first clear, so a label created before it starts blank.
   */
  private String text = "";

  public Component createComponent() {
    if ("none".equalsIgnoreCase(toolkitName))
      return null;
    if ("swing".equalsIgnoreCase(toolkitName)) {
      swingLabel = new JLabel(text, SwingConstants.CENTER);
      return swingLabel;
    }
    awtLabel = new Label(text, Label.CENTER);
    return awtLabel;
  }

  public void clear(String contentType) {
    // Parameters and case are dropped, so "Text/Plain; charset=x" shows as "text/plain". A null
    // type shows as "null".
    text = "Content of type " + PilotInfo.baseType(contentType) + " is not shown";
    if (awtLabel != null)
      awtLabel.setText(text);
    if (swingLabel != null)
      swingLabel.setText(text);
  }

  /** Only reports the location; an open stream is closed unread. */
  public void parse(ContentLoader cl) throws IOException {
    firePropertyChange("location", null, cl.getLocation());
    if (cl.hasReply()) {
      InputStream in = cl.getInputStream();
      if (in != null)
        in.close();
    }
  }
}
