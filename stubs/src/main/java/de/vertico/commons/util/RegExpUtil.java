// Stands in for the host's pattern helper (not the host): '*' is any characters, '?' one
// character, and every other character stands for itself.
package de.vertico.commons.util;

public final class RegExpUtil {

  private RegExpUtil() {
  }

  public static String convertSimpleRegexpToJava(final String pattern) {
    final StringBuilder regex = new StringBuilder();
    for (final char c : pattern.toCharArray()) {
      if (c == '*') {
        regex.append(".*");
      } else if (c == '?') {
        regex.append('.');
      } else {
        if (!Character.isLetterOrDigit(c)) {
          regex.append('\\');
        }
        regex.append(c);
      }
    }
    return regex.toString();
  }
}
