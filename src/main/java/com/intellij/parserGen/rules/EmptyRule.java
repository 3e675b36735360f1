/*
 * A nonterminal that is referenced but never defined gets this rule, as the parse tests show with
 * "b : <NOT_DEFINED>". It behaves as epsilon everywhere: FIRST is empty, firstK yields one epsilon
 * sequence, and both epsilon checks return true.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;

/**
 * A rule that matches the empty input and generates empty code. It prints as <NOT_DEFINED>.
 */
public class EmptyRule extends Rule {
    public void first(Set<TerminalOccurence> result) {
        // nop
    }

    public void firstK(int k, Set<KSeq> result) {
        // A k-length epsilon sequence makes this rule transparent when an enclosing rule
        // concatenates k-prefixes.
        result.add(KSeq.epsilon(k));
    }

    public boolean firstHasEpsilon() {
        return true;
    }

    public String[] getPhantoms() {
        return new String[0];
    }

    public void updateTails(Set nonterminalTails) {
        // ignore
    }

    public void print(StringBuffer buffer) {
        buffer.append("<NOT_DEFINED>");
    }

    public String generateParser(GeneratorHelper helper, CodeWriter printer) {
        // The empty string splices nothing into the enclosing template, unlike AbstractRule, which
        // throws here.
        return "";
    }

    public Rule[] getFirstSubRules() {
        return new Rule[0];
    }

    public String generateGetChildRole(CodeWriter printer) {
        return "";
    }

    public void psiFirst(Set result) {
        // no psi
    }

    public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
        return "";
    }

    /**
     * Reporting PSI epsilon too means a PSI-first computation looks past this rule to what follows
     * it.
     */
    public boolean psiFirstHasEpsilon() {
        return true;
    }

    public Object accept(RuleVisitor visitor) {
        return visitor.visitEmptyRule(this);
    }
}
