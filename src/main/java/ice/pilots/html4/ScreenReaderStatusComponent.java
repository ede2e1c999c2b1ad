package ice.pilots.html4;

/**
 * Sink for the text that a screen reader announces, such as the link under the caret.
 */
public interface ScreenReaderStatusComponent {

  /**
   * Takes the text to announce; how it is announced is left to the implementation.
   */
  void setScreenReaderStatus(String text);
}
