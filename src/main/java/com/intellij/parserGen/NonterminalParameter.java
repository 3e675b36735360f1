/*
 * Holds a named parameter of a nonterminal together with its value type, built from an explicit
 * type string, a nonterminal or a terminal.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.EnvironmentNames;

public class NonterminalParameter {
  private final String myTypeText;
  private final String myName;
  private final NamedValueType  myType;

  public NonterminalParameter(String name, String type) {
    myName = name;
    myTypeText = type;
    myType = NamedValueType.SOURCE_ROOT_TYPE;
  }

  public NonterminalParameter(String name, Nonterminal nonterminal) {
    myName = name;
    myTypeText = null;
    // Passing a null role makes this a non-semantic type.
    myType = NonterminalNamedValueType.createTypeForSymbol(nonterminal, null);
  }
  
  public NonterminalParameter(String name, Terminal terminal) {
    myName = name;
    myTypeText = null;
    myType = new TerminalNamedValueType(terminal);
  }
  
  /**
   * Only the string constructor sets the text; nonterminal and terminal parameters emit the tree
   * element class name here, while their real type is kept in getType.
   */
  public String getTypeText() {
    if (myTypeText != null) return myTypeText;
    return EnvironmentNames.getTreeElementClassFQName();
  }

  public NamedValueType getType() {
    return myType;
  }

  public String getName() {
    return myName;
  }
}
