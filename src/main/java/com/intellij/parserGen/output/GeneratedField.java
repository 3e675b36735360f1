/*
 * Describes a generated field by name, type and initial value, and renders it as declaration text
 * or as separate type and initializer strings.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.util.Pair;

public class GeneratedField {
  private String myName;
  private Pair<NamedValueType, Boolean> myType;
  private GeneratedValue myInitialValue;

  public GeneratedField(String name, Pair<NamedValueType, Boolean> type, GeneratedValue value) {
    myName = name;
    myType = type;
    myInitialValue = value;
  }

  public String generate(CodeWriter printer) {
    // Uses only the element type, with no spaces around "=" and no semicolon; for example, "int",
    // "x" and "0" give "int x=0".
    return myType.getLeft().getGeneratedText() + " " + myName + "=" + myInitialValue.getGeneratedText();
  }

  public String getName() {
    return myName;
  }

  public String getType() {
    // Appends "[]" when the plural flag is true, for example "Foo[]".
    return myType.getLeft().getGeneratedText() + (myType.getRight().booleanValue() ? "[]" : "");
  }

  public String getInitial() {
    return myInitialValue.getGeneratedText();
  }
}
