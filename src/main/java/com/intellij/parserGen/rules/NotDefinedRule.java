/*
 * Rule that derives nothing: it has no terminals, phantoms or sub-rules and is not nullable. It
 * prints as <NOT_DEFINED>, and all of its code-generating methods return the empty string.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;

public class NotDefinedRule extends Rule {
  public void first(Set<TerminalOccurence> result) {
  }

  public void firstK(int k, Set<KSeq> result) {
  }


  public boolean firstHasEpsilon() {
    return false;
  }

  public String[] getPhantoms() {
    return new String[]{};
  }


  public void updateTails(Set nonterminalTails) {
  }

  public void print(StringBuffer buffer) {
    buffer.append("<NOT_DEFINED>");
  }

  public String generateParser(GeneratorHelper helper, CodeWriter printer) {
    return "";
  }

  public Rule[] getFirstSubRules() {
    return new Rule[0];
  }

  public String generateGetChildRole(CodeWriter printer) {
    return "";
  }

  public void psiFirst(Set result) {
  }

  /**
   * Returns "" rather than null; OrRule ignores both when collecting creation code.
   */
  public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
    return "";
  }


  public boolean psiFirstHasEpsilon() {
    return false;
  }

  public Object accept(RuleVisitor ruleVisitor) {
    return ruleVisitor.visitNotDefinedRule(this);
  }
}
