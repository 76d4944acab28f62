package app.text;

abstract class CharCore {
  static boolean isLetterOrDigitChar(char c) {
    return Character.isLetterOrDigit(c);
  }

  /**
   * The number of chars (1 or 2) that the code point takes in a string.
   */
  static int codePointSpan(int codePoint) {
    return Character.charCount(codePoint);
  }
}
