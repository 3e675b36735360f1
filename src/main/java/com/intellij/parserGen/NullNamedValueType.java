/*
 * Value type of a null value, used through the shared NULL_TYPE instance; it is its own semantic
 * and source type and has no symbol.
 */
package com.intellij.parserGen;

public class NullNamedValueType implements NamedValueType {
  public static final NullNamedValueType NULL_TYPE = new NullNamedValueType();

  public String getGeneratedText() {
    return "null";
  }
  
  /**
   * equals is not overridden, so only the same instance unifies; any other type yields null.
   */
  public NamedValueType unifyType(NamedValueType t) {
    if (equals(t)) return this;
    return null;
  }

  public NamedValueType getSemanticType() {
    return this;
  }

  public boolean isSuperTypeFor(NamedValueType t) { return equals(t); }
  
  public Symbol getSymbol() {
    return null;
  }

  public boolean isSemantic() {
    return false;
  }
  
  public NamedValueType getSourceType() {
    return this;
  }
}
