package com.intellij.parserGen.rules;

import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;

public class AbstractRule extends Rule {
    public void first(Set<TerminalOccurence> result) {
        // nop
    }

    public void firstK(int k, Set<KSeq> result) {
        // Adding one epsilon sequence of length k lets an enclosing sequence pass straight through
        // this rule when it concatenates k-prefixes.
        result.add(KSeq.epsilon(k));
    }

    public boolean firstHasEpsilon() {
        return true;
    }

    public String[] getPhantoms() {
        return new String[0];
    }

    public void print(StringBuffer buffer) {
        buffer.append("abstractRule");
    }

    public void updateTails(Set nonterminalTails) {
        // ignore
    }

    public String generateParser(GeneratorHelper helper, CodeWriter printer) {
        throw new UnsupportedOperationException("AbstractRule.generateParser");
    }

    public Rule[] getFirstSubRules() {
        return new Rule[0];
    }

    public String generateGetChildRole(CodeWriter printer) {
        throw new UnsupportedOperationException("AbstractRule.generateGetChildRole");
    }

    public void psiFirst(Set result) {
        // nop
    }

    public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
        throw new UnsupportedOperationException("AbstractRule.generateCreateElementWithRole");
    }

    /**
     * The rule reports epsilon for parsing but not for PSI; EmptyRule, by contrast, reports
     * epsilon for both.
     */
    public boolean psiFirstHasEpsilon() {
        return false;
    }

    public Object accept(RuleVisitor visitor) {
        return visitor.visitAbstractRule(this);
    }
}
