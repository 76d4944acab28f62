package app.text;

abstract class CharBase extends CharCore {
  /**
   * Returns true if both characters are equal. If ignoreCase is true the characters are also
   * considered equal if uppercase or lowercase forms of the characters are equal.
   */
  public static final boolean charsEqualIgnoreCase(char c1, char c2, boolean ignoreCase) {
    // Identical chars match regardless of ignoreCase, so the case-folding path runs only when they
    // differ.
    if (c1 == c2) {
      return true;
    } else if (ignoreCase) {
      // The characters differ but case may be ignored, so compare their uppercase forms.
      char u1 = Character.toUpperCase(c1);
      char u2 = Character.toUpperCase(c2);
      if (u1 == u2) {
        return true;
        // Also compare the lowercase forms of the uppercase forms.
      } else if (Character.toLowerCase(u1) == Character.toLowerCase(u2)) {
        return true;
      }
    }
    return false;
  }

  public static String charToString(char c) {
    return CharTexts.charToString(c);
  }

}
