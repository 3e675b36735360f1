/*
 * Models zero or more repetitions of one sub-rule and answers each grammar-analysis and
 * code-generation request by delegating to that sub-rule, while treating zero iterations as always
 * possible. firstK reaches a fixed point by appending one more iteration per round. updateTails
 * splits the incoming future into three copies for zero, one-or-more and two-or-more iterations,
 * then merges them back. generateParser emits a while-loop guarded by the sub-rule's FIRST
 * lookahead, and the PSI methods let the loop add at most one child.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.NonterminalTail;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;
import java.util.TreeSet;

import org.apache.velocity.VelocityContext;

public class StarRule extends MultiRule {
    public StarRule(Rule subRule) {
        super(subRule);
    }

    public void first(final Set<TerminalOccurence> result) {
        getSubRule().first(result);
    }

    /**
     * Collects the k-prefixes of every iteration count. It starts from the epsilon set, and each
     * round appends one more copy of the sub-rule's k-prefixes to the previous round's sequences.
     * It stops once KSeq.append returns false and then publishes everything gathered.
     */
    public void firstK(int k, final Set<KSeq> result) {
        final Set<KSeq> temp = new TreeSet<KSeq>();
        final Set<KSeq> subFirstK = getSubRule().getFirstK(k);
        Set<KSeq> accu = KSeq.epsilonSet(k);

        // keep appending iterations until no new sequences appear
        while (true) {
            // temp keeps the sequences from all rounds so far, so result gets prefixes for 0, 1,
            // 2… iterations and not only the last round's.
            temp.addAll(accu);
            TreeSet<KSeq> r = new TreeSet<KSeq>();
            if (!KSeq.append(r, accu, subFirstK)) {
                result.addAll(temp);
                return;
            }
            accu = r;
        }
    }

    /**
     * Zero iterations match empty input, so the loop is always nullable.
     */
    public boolean firstHasEpsilon() {
        return true;
    }

    public String[] getPhantoms() {
        return new String[0];
    }

    /**
     * futures[0] models skipping the loop, futures[1] models one pass followed by possible exit,
     * and futures[2] runs the sub-rule twice so tails see what can follow a first iteration inside
     * the loop. mergeFutures then folds all three back into the caller's set.
     */
    public void updateTails(Set future) {
        Set[] futures = NonterminalTail.splitFuture(future, 3);
        Set emptyFuture = futures[0];
        // first for empty sequence (0 iterations)
        {
            NonterminalTail.appendEpsilon(emptyFuture);
        }
        // first for non empty sequence (1..i iterations)
        {
            Set nonEmptyFuture = futures[1];
            getSubRule().updateTails(nonEmptyFuture);
            NonterminalTail.appendEpsilon(nonEmptyFuture);
        }
        // first for after first iteration (2..i iterations)
        {
            Set futureAfterFirstIteration = futures[2];
            getSubRule().updateTails(futureAfterFirstIteration);
            getSubRule().updateTails(futureAfterFirstIteration);
        }
        NonterminalTail.mergeFutures(future, futures);
    }

    /**
     * The star wraps exactly the one sub-rule given to the constructor, so more cannot be added.
     */
    public void addSubRule(Rule rule) {
        throw new UnsupportedOperationException("StarRule.addSubRule");
    }

    /**
     * The emitted code reads the token type and loops while it is in the sub-rule's FIRST set.
     * Each pass clears labels, parses one iteration and reads the token type again.
     */
    public String generateParser(GeneratorHelper helper, CodeWriter printer) {
        final Set<TerminalOccurence> subFirst = getSubRule().getFirst();

        StringBuffer sb = new StringBuffer();
        sb.append(helper.generateGetTokenType(printer));

        sb.append("while(");

        sb.append(helper.generateLookaheadCheck(subFirst, printer));

        sb.append(") {\n");

        sb.append(generateLabelsNullification(helper, printer) + "\n");

        sb.append(getSubRule().generateParser(helper, printer) + "\n");

        // Without re-reading here, the loop condition would test the token from before this
        // iteration.
        sb.append(helper.generateGetTokenType(printer));

        sb.append("}\n");

        return sb.toString();
    }

    public Rule[] getFirstSubRules() {
        return new Rule[]{getSubRule()};
    }

    public String generateGetChildRole(CodeWriter printer) {
        Set psiFirst = getSubRule().getPsiFirst();
        VelocityContext vc = new VelocityContext();
        vc.put("lookahead", generatePsiLookahead(myOwner.getGrammar(), psiFirst, printer, false));
        vc.put("subrule", getSubRule().generateGetChildRole(printer));
        return printer.expandTemplateToString("StarRule.GetChildRole", vc);
    }

    public void psiFirst(Set result) {
        getSubRule().psiFirst(result);
    }

    /**
     * Only one child of a star loop may get an element. Once the context records an added child,
     * nothing is emitted, and a null from the sub-rule also becomes an empty string.
     */
    public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
        if (context.hasChildBeenAdded()) {
            // can add only one child of *-loop in tree.
            return "";
        }
        String result = getSubRule().generateCreateElementWithRole(printer, role, context);
        if (result == null) {
            return "";
        }
        return result;
    }

    public boolean psiFirstHasEpsilon() {
        return true;
    }

    /**
     * For example, a sub-rule printing "A B" yields "( A B )*".
     */
    public void print(StringBuffer buffer) {
        buffer.append("( ");
        getSubRule().print(buffer);
        buffer.append(" )*");
    }

    public Object accept(RuleVisitor visitor) {
        return visitor.visitStarRule(this);
    }
}
