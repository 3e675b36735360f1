/*
 * Visitor over rule trees: Rule.accept calls the visit method for the rule's type, and each
 * default hands off to a more general one, ending at visitRule, which walks the children.
 * Overriding visitRule changes the fallback for every rule type that is not overridden.
 */
package com.intellij.parserGen.rules;

import java.util.Iterator;

/**
 * Base visitor over rule trees. Each visit method delegates to a more general one by default,
 * mostly the one for the rule's superclass; visitRule visits all sub-rules.
 */
public abstract class RuleVisitor {

  public RuleVisitor() {
  }

  /**
   * Each child is dispatched through accept, so it reaches its own visit method; the children's
   * results are dropped and null is returned.
   */
  public Object visitRule(Rule r) {
    Iterator iter = r.getSubRules().iterator();
    while (iter.hasNext()) {
      Rule rule = (Rule) iter.next();
      rule.accept(this);
    }
    return null;
  }

  public Object visitAbstractRule(AbstractRule r) {
    return visitRule(r);
  }

  public Object visitEmptyRule(EmptyRule r) {
    return visitRule(r);
  }

  public Object visitErrorIfNonNullRule(ErrorIfNonNullRule r) {
    return visitRule(r);
  }

  public Object visitListRule(ListRule r) {
    return visitRule(r);
  }

  public Object visitMultiRule(MultiRule r) {
    return visitRule(r);
  }

  public Object visitNonterminalRule(NonterminalRule r) {
    // Nonterminal, phantom and terminal rules all go through visitRoledRule, so one override
    // covers all three.
    return visitRoledRule(r);
  }

  public Object visitNotDefinedRule(NotDefinedRule r) {
    return visitRule(r);
  }

  public Object visitOrRule(OrRule r) {
    return visitRule(r);
  }

  public Object visitPhantomRule(PhantomRule r) {
    return visitRoledRule(r);
  }

  public Object visitPositiveStarRule(PositiveStarRule r) {
    // Star and positive-star rules both go through visitMultiRule.
    return visitMultiRule(r);
  }

  public Object visitQuestionRule(QuestionRule r) {
    return visitRule(r);
  }

  public Object visitRoledRule(RoledRule r) {
    return visitRule(r);
  }

  public Object visitSequenceRule(SequenceRule r) {
    return visitRule(r);
  }

  public Object visitStarRule(StarRule r) {
    return visitMultiRule(r);
  }

  public Object visitTerminalRule(TerminalRule r) {
    return visitRoledRule(r);
  }
}
