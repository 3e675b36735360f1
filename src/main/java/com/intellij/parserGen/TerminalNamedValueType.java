/*
 * Describes the value type of a terminal in generated code. Every instance yields the same token
 * element class name as its text, so instances differ only by the terminal they carry. A null
 * terminal stands for the generic token type (TOKEN_TYPE), which becomes the common result when
 * two different terminals are unified. That generic type is also a supertype of every terminal
 * type. Equality and hashing follow the terminal, so two types for the same terminal compare
 * equal.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.EnvironmentNames;

/**
 * NamedValueType that corresponds to terminal
 */

public class TerminalNamedValueType implements NamedValueType {
  private final Terminal myTerminal;
  private final String myText;

  public TerminalNamedValueType(Terminal terminal) {
    myTerminal = terminal;
    myText = EnvironmentNames.getTokenElementClassFQName();
  }

  public String getGeneratedText() {
    return myText;
  }
  public static final TerminalNamedValueType TOKEN_TYPE = new TerminalNamedValueType(null);

  /**
   * Equal types yield the argument, and a type that is not a terminal type yields
   * SOURCE_ROOT_TYPE. If either side is the generic type, the generic side is returned. Two
   * distinct terminals, e.g. "PLUS" and "MINUS", yield a new generic token type.
   */
  public NamedValueType unifyType(NamedValueType type) {
    if (type.equals(this)) return type;

    if (!(type instanceof TerminalNamedValueType)) return SOURCE_ROOT_TYPE;
    if (myTerminal == null) return this;

    TerminalNamedValueType otherType = (TerminalNamedValueType) type;
    if (otherType.myTerminal == null) return otherType;

    // Different terminal types map to the same Psi Element
    return new TerminalNamedValueType(null);
  }

  public NamedValueType getSemanticType() {
    return null;
  }

  /**
   * A specific terminal type is a supertype only of itself and of a NullNamedValueType. The
   * generic type (null terminal) is a supertype of every terminal type.
   */
  public boolean isSuperTypeFor(NamedValueType type)
  {
    if (this.equals(type)) return true;

    if (type instanceof NullNamedValueType) return true;
    if (!(type instanceof TerminalNamedValueType)) return false;
    if (myTerminal == null) return true;

    return false;
  }

  public Symbol getSymbol() {
    return myTerminal;
  }

  public boolean isSemantic() {
    return false;
  }

  public NamedValueType getSourceType() {
    return this;
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TerminalNamedValueType)) return false;

    TerminalNamedValueType otherType = (TerminalNamedValueType) o;
    // Generic types equal each other regardless of text, and a specific terminal never equals the
    // generic type.
    if (myTerminal == null) return otherType.myTerminal == null;
    if (!myTerminal.equals(otherType.myTerminal)) return false;

    if (!myText.equals(otherType.myText))
      return false;

    return true;
  }

  /**
   * Hashes only the terminal, which stays consistent with equals because the text is the same for
   * all instances.
   */
  public int hashCode() {
    return myTerminal == null ? 0 : myTerminal.hashCode();
  }

  public String toString() {
    // Prints the terminal name in quotes, or "token" for the generic type.
    return "\"" + (myTerminal == null ? "token" : myTerminal.getName()) + "\"";
  }
}
