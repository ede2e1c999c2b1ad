package ice.pilots.html4;

/**
 * Current character, word and sentence position of the text access API, with the document totals
 * they are counted against. _needsReview asks for a recount after the layout changed.
 */
class AccessPosition {
  /**
   * Starts true, so the totals are counted before their first use.
   */
  boolean _needsReview = true;
  int _maxCharacters;
  int _maxWords;
  int _maxSentences;
  int _characterInDoc;
  int _wordInDoc;
  int _sentenceInDoc;
}
