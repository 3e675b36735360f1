/*
 * Static string and type helpers for the generator; the private constructor prevents instances.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.util.Pair;
import com.intellij.parserGen.util.StringUtil;

public class NonterminalUtil {
  private NonterminalUtil() { }
  
  public static String escapeStringCharacters(String s) {
    StringBuffer buffer = new StringBuffer();
    StringUtil.escapeStringCharacters(s.length(), s, buffer);
    return buffer.toString();
  }
  
  /**
   * Keeps the type and clears the flag, which Role.getGetterType uses as the array marker, so the
   * same type is reported as non-array.
   */
  public static Pair<NamedValueType,Boolean> getSingularType(Pair<NamedValueType, Boolean> type) {
    return new Pair<NamedValueType, Boolean>(type.getLeft(), Boolean.FALSE);
  }
}
