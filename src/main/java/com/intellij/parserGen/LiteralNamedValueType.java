/*
 * Value type for a piece of literal text, with a flag marking it as semantic or source. Equality
 * and hashing use only the text, so the semantic and source variants of one literal are equal.
 * getSemanticType and getSourceType each return a new instance with the flag set or cleared.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.util.NamedValueTypeUtil;

public class LiteralNamedValueType implements NamedValueType {
  private final String myText;
  private final boolean myIsSemantic;

  public LiteralNamedValueType(String text, boolean isSemantic) {
    myText = text;
    myIsSemantic = isSemantic;
  }

  public String getGeneratedText() {
    return myText;
  }

  /**
   * Equal types unify to the argument itself; any other pair is handed to
   * NamedValueTypeUtil.unifyDifferentTypes.
   */
  public NamedValueType unifyType(NamedValueType t){
    if(t.equals(this)) return t;
    return NamedValueTypeUtil.unifyDifferentTypes(this, t);
  }

  public NamedValueType getSemanticType() {
    return new LiteralNamedValueType(myText, true);
  }

  /**
   * A NullNamedValueType counts as a subtype of any literal; otherwise only an equal literal,
   * meaning one with the same text, qualifies.
   */
  public boolean isSuperTypeFor(NamedValueType t) {
    if( t instanceof NullNamedValueType) return true;
    return t.equals(this);
  }

  public Symbol getSymbol() {
    return null;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof LiteralNamedValueType)) return false;

    final LiteralNamedValueType literalNamedValueType = (LiteralNamedValueType) o;

    if (!myText.equals(literalNamedValueType.myText)) return false;

    return true;
  }

  public int hashCode() {
    return myText.hashCode();
  }

  public String toString() {
    return "\"" + myText + "\"";
  }

  public boolean isSemantic() {
    return myIsSemantic;
  }

  public NamedValueType getSourceType() {
    return new LiteralNamedValueType(myText, false);
  }
}
