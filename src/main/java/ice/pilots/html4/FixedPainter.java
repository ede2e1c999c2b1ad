package ice.pilots.html4;

/**
 * The position:fixed boxes of a document, chained through next. They are laid out against the
 * viewport, their ox/oy are viewport coordinates, and they are painted and hit-tested after the
 * scroll translation has been undone.
 */
class FixedPainter extends FloatPainter {

  void add(CSSBox box) {
    // Each box is added alone, so its old next link must not pull other boxes into the chain.
    box.next = null;
    super.add(box);
  }

  boolean isEmpty() {
    return first == null;
  }

  void layout(int viewportWidth, int viewportHeight) {
    for (CSSBox b = first; b != null; b = b.next) {
      // The containing block of a fixed box is the viewport, at 0,0 with the viewport's size.
      BoxList.layoutPositioned(b, 0, 0, viewportWidth, viewportHeight, false);
    }
  }
}
