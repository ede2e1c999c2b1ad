package ice.pilots.html4.swing;

import ice.pilots.html4.ScreenReaderStatusComponent;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Hidden panel whose text a screen reader announces: each new status becomes the text of its
 * label and the accessible name of the panel, which fires the name change that is read out.
 */
class SwingScreenReaderStatusPanel extends JPanel implements ScreenReaderStatusComponent {

  private JLabel label = new JLabel();

  SwingScreenReaderStatusPanel() {
    add(label);
  }

  public void setScreenReaderStatus(String text) {
    label.setText(text);
    // Setting the accessible name fires the name change that assistive technology reads out. The
    // label alone would not.
    getAccessibleContext().setAccessibleName(text);
  }
}
