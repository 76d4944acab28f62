/*
 * Public static entry points that pass character-to-string, letter-or-digit and code point span
 * calls straight to the package-private base classes.
 */
package app.text;

public abstract class CharUtils extends CharBase {
  public static String charToString(char c) {
    return CharBase.charToString(c);
  }

  public static boolean isLetterOrDigitChar(char c) {
    return CharCore.isLetterOrDigitChar(c);
  }

  public static int codePointSpan(int codePoint) {
    return CharCore.codePointSpan(codePoint);
  }
}
