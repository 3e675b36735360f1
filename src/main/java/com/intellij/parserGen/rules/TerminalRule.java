/*
 * A grammar rule matching a single terminal, optionally carrying a role, a label and a special
 * checking method. One TerminalOccurence is built in the constructor and reused by first, firstK
 * and updateTails, so every analysis sees the same terminal and checking pair. Parser generation
 * emits a match, a label assignment and a tree add. The PSI methods work on the bare terminal and
 * expand Velocity templates for element creation and child roles.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Label;
import com.intellij.parserGen.NonterminalTail;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.Terminal;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.velocity.VelocityContext;

public class TerminalRule extends RoledRule {
    private final Terminal myTerminal;
    private String mySpecialChecking;
    private final Label myLabel;
    private final TerminalOccurence myTerminalOccurence;

    public TerminalRule(Terminal terminal) {
        this(terminal, null, null, null);
    }

    public TerminalRule(Terminal terminal, Role role) {
        this(terminal, null, role, null);
    }

    public TerminalRule(Terminal terminal, String label, Role role, String specialChecking) {
        super(role);
        myTerminal = terminal;
        mySpecialChecking = specialChecking;
        // labels() checks for null, so this may yield no label.
        myLabel = Label.createLabel(label, terminal, role);
        // Built after mySpecialChecking is set so the occurrence carries the checking method.
        myTerminalOccurence = new TerminalOccurence(myTerminal, mySpecialChecking);
    }

    public Terminal getTerminal() {
        return myTerminal;
    }

    public String getSpecialChecking() {
        return mySpecialChecking;
    }

    public void setReturnTypeForRole() {
        if (getRole() != null) {
            getRole().obtainReturnType(myTerminal);
        }
    }

    public Symbol getReferencedSymbol() {
        return getTerminal();
    }

    public void first(Set<TerminalOccurence> result) {
        result.add(myTerminalOccurence);
    }

    /**
     * A single terminal is the whole k-prefix, whatever k is.
     */
    public void firstK(int k, final Set<KSeq> result) {
        result.add(new KSeq(k, myTerminalOccurence));
    }

    public boolean firstHasEpsilon() {
        return false;
    }

    public String[] getPhantoms() {
        return new String[0];
    }

    public void print(StringBuffer buffer) {
        myTerminal.print(buffer);
        if (getRole() != null) {
            getRole().print(buffer);
        }
    }

    /**
     * Whatever follows a nonterminal and reaches this rule continues with this terminal, so every
     * tail in the set is extended by it.
     */
    public void updateTails(Set nonterminalTails) {
        for (Iterator iterator = nonterminalTails.iterator(); iterator.hasNext();) {
            final NonterminalTail nonterminalTail = (NonterminalTail) iterator.next();
            nonterminalTail.getTail().append(myTerminalOccurence);
        }
    }

    /**
     * Emits, in this order and separated by newlines, the match call (with the special checking),
     * the label assignment and the tree addition, so the label is set only after a successful
     * match.
     */
    public String generateParser(boolean isEssential, GeneratorHelper helper, CodeWriter printer) {
        return helper.generateMatch(myTerminal, mySpecialChecking, printer) + "\n" +
               generateLabel(myLabel, printer) + "\n" +
               generateTreeAdd(printer);
    }

    /**
     * For example, a terminal named ";" gives "';' expected".
     */
    public String getErrorMessage() {
        return "'" + myTerminal.getName() + "' expected";
    }

    public boolean canFail() {
        return true;
    }

    public Rule[] getFirstSubRules() {
        return new Rule[0];
    }

    public void labels(List list) {
        if (myLabel != null) {
            list.add(myLabel);
        }
    }

    public String toString() {
        return myTerminal.toString();
    }

    protected void specialCheckings(TreeSet<String> result) {
        if (mySpecialChecking != null) {
            result.add(mySpecialChecking);
        }
    }

    /**
     * PSI lookahead uses the bare Terminal, ignoring any special checking.
     */
    public void psiFirst(Set result) {
        result.add(myTerminal);
    }

    public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
        VelocityContext vc = new VelocityContext();
        vc.put("eltype", myTerminal.getElementType());
        vc.put("stubpackage", myTerminal.getGrammar().getOptions().getTokenTypePackageName());
        return printer.expandTemplateToString("ElementCreation.TerminalRule", vc);
    }

    /**
     * A terminal skipped in the tree produces no PSI node, so PSI lookahead may pass over it as if
     * empty.
     */
    public boolean psiFirstHasEpsilon() {
        return isSkipInTree();
    }

    public String generateGetChildRole(CodeWriter printer) {
        // With no role, a null constant name is passed to the terminal.
        String roleConstantName = getRole() != null ? getRole().getConstantName() : null;
        return myTerminal.generateGetChildRole(roleConstantName, printer);
    }

    public Object accept(RuleVisitor visitor) {
        return visitor.visitTerminalRule(this);
    }
}
