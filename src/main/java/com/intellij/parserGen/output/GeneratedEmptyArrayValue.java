/*
 * Renders an empty-array creation for a value type; for example, type text "Foo" gives "new
 * Foo[0]".
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.NamedValueType;

public class GeneratedEmptyArrayValue implements GeneratedValue {
  private NamedValueType myValueType;

  public GeneratedEmptyArrayValue(NamedValueType valueType) {
    myValueType = valueType;
  }

  public String getGeneratedText() {
    return "new " + myValueType.getGeneratedText() + "[0]";
  }
}
