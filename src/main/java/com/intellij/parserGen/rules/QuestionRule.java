/*
 * QuestionRule is an optional occurrence of one sub-rule, printed as "( sub )?". The constructor
 * marks the sub-rule optional. First-k adds the empty sequence, and both epsilon checks always
 * report true. The generated parser wraps the sub-rule's code in a lookahead test when the
 * sub-rule's first set is non-empty. The empty alternative is added as a separate future when
 * tails are updated.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.NonterminalTail;
import com.intellij.parserGen.ParameterBinding;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;
import java.util.Stack;

import org.apache.velocity.VelocityContext;

public class QuestionRule extends Rule {
  public QuestionRule(final Rule subRule) {
    super(subRule);
    // Marking the sub-rule optional lets rules such as PhantomRule generate code that tolerates an
    // absent value.
    subRule.setIsOptional(true);
  }

  protected Rule expandPrivateNonterminals(final ParameterBinding parameterBinding, final Stack<NonterminalRule> context) {
    final Rule reducedSubRule = getSubRule().expandPrivateNonterminals(parameterBinding, context);
    // If the sub-rule vanishes in expansion, the whole optional part vanishes; the new instance
    // marks the reduced sub-rule optional again.
    if (reducedSubRule == null) return null;
    return new QuestionRule(reducedSubRule);
  }

  public void first(final Set<TerminalOccurence> result) {
    getSubRule().first(result);
  }

  public void firstK(final int k, final Set<KSeq> result) {
    getSubRule().firstK(k, result);
    result.add(KSeq.epsilon(k));
  }

  public boolean isSkipInTree(){
    // The optional wrapper is skipped in the tree exactly when its content is.
    return getSubRule().isSkipInTree();
  }
  public boolean firstHasEpsilon() {
    return true;
  }

  public String[] getPhantoms() {
    return new String[]{};
  }

  public void print(final StringBuffer buffer) {
    buffer.append("( ");
    getSubRule().print(buffer);
    buffer.append(" )?");
  }

  public void updateTails(final Set nonterminalTails) {
    final Set[] futures = NonterminalTail.splitFuture(nonterminalTails, 2);
    // futures[0] takes the branch where the sub-rule is absent, and futures[1] the branch where it
    // is present.
    NonterminalTail.appendEpsilon(futures[0]);
    getSubRule().updateTails(futures[1]);
    NonterminalTail.mergeFutures(nonterminalTails, futures);
  }

  public String generateParser(final GeneratorHelper helper, final CodeWriter printer) {
    final Set<TerminalOccurence> subFirst = getSubRule().getFirst();
    final StringBuffer sb = new StringBuffer();
    // With an empty first set there is no terminal to test, for example when the sub-rule is a
    // phantom, so the sub-rule's code is emitted without a guard.
    if (!subFirst.isEmpty()) {
      sb.append(helper.generateGetTokenType(printer));
      sb.append("if (");
      sb.append(helper.generateLookaheadCheck(subFirst, printer));
      sb.append(") {\n");
    }
    sb.append(getSubRule().generateParser(helper, printer) + "\n");
    if (!subFirst.isEmpty()) sb.append("}\n");
    return sb.toString();
  }

  public Rule[] getFirstSubRules() {
    return new Rule[]{getSubRule()};
  }

  public String generateGetChildRole(final CodeWriter printer) {
    final VelocityContext vc = new VelocityContext();
    vc.put("lookahead", generatePsiLookahead(myOwner.getGrammar(), getSubRule().getPsiFirst(), printer, false));
    vc.put("subrule", getSubRule().generateGetChildRole(printer));
    return printer.expandTemplateToString("QuestionRule.GetChildRole", vc);
  }

  public void psiFirst(final Set result) {
    getSubRule().psiFirst(result);
  }

  public String generateCreateElementWithRole(final CodeWriter printer, final Role role, final TraversalContext context) {
    // Once an earlier child has been added, this optional part creates nothing, and a null from
    // the sub-rule is likewise turned into "".
    if (context.hasChildBeenAdded()) return "";
    final String result = getSubRule().generateCreateElementWithRole(printer, role, context);
    if (result == null) return "";
    return result;
  }

  public boolean psiFirstHasEpsilon() {
    return true;
  }

  public Object accept(final RuleVisitor visitor) {
    return visitor.visitQuestionRule(this);
  }
}
