/*
 * Turns one char into a one-char String; nothing instantiates it.
 */
package app.text;

final class CharTexts {
  static String charToString(char c) {
    return String.valueOf(c);
  }

  private CharTexts() {
  }
}
