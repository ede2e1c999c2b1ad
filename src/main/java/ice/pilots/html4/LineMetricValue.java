package ice.pilots.html4;

/**
 * Vertical metrics of one inline box within a LineBox: the top and bottom of its content and of
 * its inline area, relative to the baseline until LineBox.doneLine normalizes them to the line top.
 */
class LineMetricValue {
  /**
   * Identifies the inline box these metrics belong to.
   */
  int boxId;
  int verticalAlign;
  int topOfContent;
  int topOfInline;
  int bottomOfInline;
  int bottomOfContent;
}
