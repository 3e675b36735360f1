/*
 * Contract for values that render themselves as generated source text.
 */
package com.intellij.parserGen.output;

public interface GeneratedValue {
  public String getGeneratedText();
}
