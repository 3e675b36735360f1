/*
 * Models the value type of a grammar element that stands for a nonterminal, in either its source
 * or its semantic form, as part of the NamedValueType family. The generated text is the fully
 * qualified PSI interface name chosen by the semantic flag, and equality and hashing are built on
 * that text alone. unifyType walks to a common super nonterminal, and isSuperTypeFor defers to the
 * nonterminal hierarchy. createTypeForSymbol maps a symbol to a type and falls back to the source
 * root type for anything that is not a nonterminal.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.util.NamedValueTypeUtil;

public class NonterminalNamedValueType implements NamedValueType {
  private final Nonterminal myNonterminal;
  private final boolean myIsSemantic;
  public NonterminalNamedValueType(final Nonterminal nonterminal, final boolean isSemantic) {
    myNonterminal = nonterminal;
    myIsSemantic = isSemantic;
  }

  public String getGeneratedText() {
    return myIsSemantic ? myNonterminal.getFqNonCustomSemanticPsiInterfaceName() : myNonterminal.getFqSourcePsiInterfaceName();
  }

  /**
   * Equal types unify to the argument, and a type that is not a nonterminal type goes to the
   * shared helper. Otherwise the result sits on the nearest common super nonterminal and is
   * semantic if either side is. For example, a semantic A and a source B with common super C give
   * a semantic C. With no common super, the matching root type is returned.
   */
  public NamedValueType unifyType(NamedValueType t) {
    if (t.equals(this)) return t;
    if (!(t instanceof NonterminalNamedValueType)) return NamedValueTypeUtil.unifyDifferentTypes(this, t);
    NonterminalNamedValueType otherType = (NonterminalNamedValueType)t;
    Nonterminal result = Nonterminal.findCommonSuperNonterminal(getNonterminal(), otherType.getNonterminal());
    boolean semantic = myIsSemantic || otherType.myIsSemantic;
    if (result != null) return new NonterminalNamedValueType(result, semantic);
    else return semantic ? SEMANTIC_ROOT_TYPE : SOURCE_ROOT_TYPE;
  }

  /**
   * Climbs to the semantic super nonterminal, so the result is always semantic; when there is
   * none, the semantic root type is returned.
   */
  public NamedValueType getSemanticType() {
    Nonterminal nt = myNonterminal.getSemanticSuperNonterminal();
    if (nt == null) return SEMANTIC_ROOT_TYPE;
    return new NonterminalNamedValueType(nt, true);
  }
  
  public boolean isSuperTypeFor(NamedValueType t) {
    // The null type is accepted under every nonterminal type, while terminal and other types are
    // never subsumed.
    if (t instanceof NullNamedValueType) return true;
    if (!(t instanceof NonterminalNamedValueType)) return false;
    NonterminalNamedValueType otherType = (NonterminalNamedValueType)t;
    return myNonterminal.isSuperNonterminalFor(otherType.myNonterminal);
  }
  
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof NonterminalNamedValueType)) return false;
    NonterminalNamedValueType otherType = (NonterminalNamedValueType)o;
    // Two instances with different nonterminals or flags still compare equal if they produce the
    // same interface name; hashCode hashes the same text to stay consistent.
    if (!getGeneratedText().equals(otherType.getGeneratedText())) return false;
    return true;
  }

  public Symbol getSymbol() {
    return myNonterminal;
  }

  public boolean isSemantic() {
    return myIsSemantic;
  }

  /**
   * This method and getOriginalType both drop the semantic flag and keep the nonterminal.
   */
  public NamedValueType getSourceType() {
    return new NonterminalNamedValueType(myNonterminal, false);
  }

  public int hashCode() {
    return getGeneratedText().hashCode();
  }

  public static NamedValueType createTypeForSymbol(Symbol symbol, boolean isSemantic) {
    if (symbol instanceof Nonterminal)
      return new NonterminalNamedValueType((Nonterminal)symbol, isSemantic);
    return SOURCE_ROOT_TYPE;
  }
  
  /**
   * A null role counts as non-semantic.
   */
  public static NamedValueType createTypeForSymbol(Symbol symbol, final Role role) {
    return createTypeForSymbol(symbol, role != null && role.isSemantic());
  }

  public NonterminalNamedValueType getOriginalType() {
    return new NonterminalNamedValueType(myNonterminal, false);
  }

  public String toString() {
    return myNonterminal.toString();
  }
  
  public Nonterminal getNonterminal() {
    return myNonterminal;
  }
}
