/*
 * PositiveStarRule is a one-or-more repetition of a single sub-rule, printed as "( sub )+". First
 * sets, PSI first sets and element creation are taken from the sub-rule unchanged, while first-k
 * is built by repeated concatenation. The generated parser tests the sub-rule's first set once. If
 * the test fails, it reports an unmatched token listing the expected symbols. Otherwise it loops
 * in a do/while, clearing labels before each pass. The rule refuses extra sub-rules.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.NonterminalTail;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.velocity.VelocityContext;

public class PositiveStarRule extends MultiRule {
  public PositiveStarRule(final Rule subRule) {
    super(subRule);
  }

  public void first(final Set<TerminalOccurence> result) {
    getSubRule().first(result);
  }

  public void firstK(final int k, final Set<KSeq> result) {
    // Starting from the empty sequence, each round appends the sub-rule's first-k set once more,
    // collecting sequences for 1, 2, … repetitions. The initial set of the empty sequence itself
    // is not added. The loop ends only when KSeq.append returns false.
    final Set<KSeq> temp = new TreeSet<>();
    final Set<KSeq> subFirstK = getSubRule().getFirstK(k);
    Set<KSeq> accu = KSeq.epsilonSet(k);
    while (true) {
      final TreeSet<KSeq> r = new TreeSet<>();
      // Each round concatenates the sequences of the previous round with the sub-rule's first-k
      // set into a fresh set.
      if (!KSeq.append(r, accu, subFirstK)) break;
      accu = r;
      temp.addAll(accu);
    }
    result.addAll(temp);
  }

  public boolean firstHasEpsilon() {
    return getSubRule().firstHasEpsilon();
  }

  public String[] getPhantoms() {
    return new String[]{};
  }


  public void addSubRule(final Rule rule) {
    throw new UnsupportedOperationException("PositiveStarRule.addSubRule()");
  }

  public void updateTails(final Set nonterminalTails) {
    // Future 0 sees one pass of the sub-rule followed by an empty continuation. Future 1 sees two
    // passes in a row. Both are merged back into the caller's tails.
    final Set[] future = NonterminalTail.splitFuture(nonterminalTails, 2);
    getSubRule().updateTails(future[0]);
    NonterminalTail.appendEpsilon(future[0]);
    getSubRule().updateTails(future[1]);
    getSubRule().updateTails(future[1]);
    NonterminalTail.mergeFutures(nonterminalTails, future);
  }

  public String generateParser(final GeneratorHelper helper, final CodeWriter printer) {
    final Set<TerminalOccurence> subFirst = getSubRule().getFirst();
    final StringBuffer sb = new StringBuffer();
    sb.append(helper.generateGetTokenType(printer));
    // The opening lookahead test guarantees at least one pass; without it, the do/while body would
    // run on any token.
    sb.append("if (");
    sb.append(helper.generateLookaheadCheck(subFirst, printer));
    sb.append(") {\n");

    sb.append("do {\n");
    // Labels are cleared at the start of every pass, so each repetition starts without values left
    // from the previous one.
    sb.append(generateLabelsNullification(helper, printer) + "\n");
    sb.append(getSubRule().generateParser(helper, printer) + "\n");
    // The token type is read again after each pass, so the while condition tests the token that
    // follows the repetition just parsed.
    sb.append(helper.generateGetTokenType(printer));
    sb.append("}\n");
    sb.append("while (");
    sb.append(helper.generateLookaheadCheck(subFirst, printer));
    sb.append(");\n");
    sb.append("} else {\n");

    final Set expectedSymbols = new HashSet();
    RuleUtil.addExpectedSymbols(expectedSymbols, getSubRule());
    // The last argument is true only when the owner is neither an interface nor private.
    sb.append(helper.generateUnmatchedToken(expectedSymbols, printer, !getOwner().isInterface() && !getOwner().isPrivate()) + "\n");
    sb.append("}\n");
    return sb.toString();
  }

  public Rule[] getFirstSubRules() {
    return new Rule[]{getSubRule()};
  }

  public String generateGetChildRole(final CodeWriter printer) {
    final Set psiFirst = getSubRule().getPsiFirst();
    final VelocityContext vc = new VelocityContext();
    // The same lookahead is generated twice, once for each of the template's two lookahead slots.
    vc.put("lookahead1", generatePsiLookahead(myOwner.getGrammar(), psiFirst, printer, false));
    vc.put("subrule", getSubRule().generateGetChildRole(printer));
    vc.put("lookahead2", generatePsiLookahead(myOwner.getGrammar(), psiFirst, printer, false));
    return printer.expandTemplateToString("PositiveStarRule.GetChildRole", vc);
  }

  public void psiFirst(final Set result) {
    getSubRule().psiFirst(result);
  }

  public String generateCreateElementWithRole(final CodeWriter printer, final Role role, final TraversalContext context) {
    return getSubRule().generateCreateElementWithRole(printer, role, context);
  }

  public boolean psiFirstHasEpsilon() {
    return getSubRule().psiFirstHasEpsilon();
  }

  public void print(final StringBuffer buffer) {
    buffer.append("( ");
    getSubRule().print(buffer);
    buffer.append(" )+");
  }

  public Object accept(final RuleVisitor visitor) {
    return visitor.visitPositiveStarRule(this);
  }


}
