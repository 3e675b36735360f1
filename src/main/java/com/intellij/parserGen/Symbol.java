/*
 * Base class for named grammar symbols, which are ordered and printed by name and bound to a
 * grammar after construction. Subclasses supply the element type, package and interface names from
 * which the qualified element type is assembled. The static helpers generate PSI code that checks
 * the lookahead for a child and then sets its role through the RoleCheck template.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.rules.Rule;

import java.util.HashSet;
import java.util.Set;

import org.apache.velocity.VelocityContext;

public abstract class Symbol extends GrammarNode implements Comparable {
  private final String myName;
  private Grammar myGrammar;

  public Symbol(final String name) {
    myName = name;
  }

  public String getName() {
    return myName;
  }

  public String toString() {
    return myName;
  }
  
  /**
   * Only comparable with other symbols; any other argument makes the cast throw
   * ClassCastException.
   */
  public int compareTo(Object o) {
    return myName.compareTo(((Symbol)o).myName);
  }

  public void print(StringBuffer buffer) {
    buffer.append(myName);
  }

  public Grammar getGrammar() {
    return myGrammar;
  }

  public void setGrammar(final Grammar grammar) {
    myGrammar = grammar;
  }

  public abstract String getElementType();

  /**
   * Joins three parts supplied by the subclass with dots, in the form package.Interface.ELEMENT.
   */
  public String getQualifiedElementType() {
    return getSymbolTypePackageName() + "." + getTypeInterfaceName() + "." + getElementType();
  }

  protected abstract String getSymbolTypePackageName();

  protected abstract String getTypeInterfaceName();
  
  /**
   * Uses a lookahead set holding only this symbol, along with the grammar stored by setGrammar,
   * which must be called first.
   */
  public String generateGetChildRole(String role, CodeWriter printer) {
    HashSet lookahead = new HashSet();
    lookahead.add(this);
    return generateGetChildRoleLookaheadCheck(myGrammar, lookahead, role, printer);
  }
  
  /**
   * The returned text opens a block with an if on the lookahead followed by the role check but
   * never closes it, so the caller must append the closing brace.
   */
  protected static String generateGetChildRoleLookaheadCheck(Grammar grammar, Set lookahead, String role, CodeWriter printer) {
    StringBuffer sb = new StringBuffer();
    sb.append("if (");
    sb.append(Rule.generatePsiLookahead(grammar, lookahead, printer, false));
    sb.append(") {\n");
    sb.append(generateRoleCheck(role, printer) + "\n");
    return sb.toString();
  }
  
  /**
   * A null role sets roleflag to no and puts the text <!NULL!> into role so the template can tell
   * the cases apart; advance carries the PSI advance code.
   */
  protected static String generateRoleCheck(String role, CodeWriter printer) {
    VelocityContext vc = new VelocityContext ();
    vc.put ("roleflag", role != null ? "yes" : "no");
    vc.put ("role", role != null ? role : "<!NULL!>");
    vc.put ("advance", Rule.generatePsiAdvance (printer));
    return printer.expandTemplateToString("RoleCheck", vc);
  }

  public abstract String getFqSourcePsiInterfaceName();

  public abstract String getErrorMessageText(CodeWriter printer);
  
  /**
   * A name counts as a terminal name when it has no letter that is lowercase or otherwise not
   * uppercase. Digits and underscores are ignored, so ID_2 is a terminal name and Id is not.
   */
  public static boolean isTerminalName (String name) {
    for (int i=0; i<name.length(); i++) {
      char c = name.charAt (i);
      if(Character.isLetter(c) && !Character.isUpperCase(c)) return false;
    }
    return true;
  }

  public abstract NamedValueType createTypeFromSymbol(Role role);
}
