/*
 * Represents a grammar terminal as a Symbol whose FIRST set is just itself and never holds
 * epsilon. The names used in generated code come from the grammar options: token-type prefix plus
 * symbol name, token-type interface and package. Its error-message text expands the
 * "Terminal.ErrorMessageText" template with the terminal's name and qualified element type.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.EnvironmentNames;

import java.util.Set;

import org.apache.velocity.VelocityContext;

/**
 * Terminal symbol
 */

public class Terminal extends Symbol {

  public Terminal(String name) {
    super(name);
  }

  public void first(Set result) {
    result.add(this);
  }

  public boolean firstHasEpsilon() {
    return false;
  }

  /**
   * Example: a prefix such as "T_" and the name PLUS give T_PLUS.
   */
  public String getElementType() {
    return getGrammar().getOptions().getTokenTypePrefix() + getName();
  }

  protected String getTypeInterfaceName() {
    return getGrammar().getOptions().getTokenTypeInterfaceName();
  }

  /**
   * By default, terminal corresponds to token element and has no children
   */
  public String getFqSourcePsiInterfaceName() {
    return EnvironmentNames.getPsiElementClassFQName();
  }

  /**
   * The role is ignored; each call returns a new type bound to this terminal.
   */
  public NamedValueType createTypeFromSymbol(Role role) {
    return new TerminalNamedValueType(this);
  }

  public String getErrorMessageText(CodeWriter writer) {
    VelocityContext vc = new VelocityContext();
    vc.put("name", getName());
    vc.put("eltype", getQualifiedElementType());
    return writer.expandTemplateToString("Terminal.ErrorMessageText", vc);
  }

  protected String getSymbolTypePackageName() {
    return getGrammar().getOptions().getTokenTypePackageName();
  }
}
