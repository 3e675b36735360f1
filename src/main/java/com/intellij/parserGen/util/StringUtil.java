package com.intellij.parserGen.util;

public final class StringUtil {
  private StringUtil() {
  }

  /**
   * The part after the last dot: "a.b.Foo" gives "Foo", and a name without dots is returned as is.
   */
  public static String getShortName(String fqName) {
    return fqName.substring(fqName.lastIndexOf('.') + 1);
  }

  public static String quote(String s) {
    return "\"" + s + "\"";
  }

  /**
   * Appends the first length characters of s to out, escaped for use between the quotes of a
   * string literal.
   */
  public static void escapeStringCharacters(int length, String s, StringBuffer out) {
    for (int i = 0; i < length; i++) {
      char c = s.charAt(i);
      switch (c) {
        case '\\': out.append("\\\\"); break;
        case '"': out.append("\\\""); break;
        case '\n': out.append("\\n"); break;
        case '\r': out.append("\\r"); break;
        case '\t': out.append("\\t"); break;
        case '\b': out.append("\\b"); break;
        case '\f': out.append("\\f"); break;
        default:
          if (c < 0x20) {
            out.append(String.format("\\u%04x", (int)c));
          }
          else {
            out.append(c);
          }
      }
    }
  }
}
