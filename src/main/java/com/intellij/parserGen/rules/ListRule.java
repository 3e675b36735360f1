/*
 * Separated list, printed as "LIST item SEP separator": one or more occurrences of the item rule
 * with a separator terminal between each pair. The separator is kept in three forms: the Terminal,
 * a one-element set for lookahead checks, and a TerminalRule. The TerminalRule is also registered
 * as a sub-rule and is folded explicitly into roles, calcRoleInfo, findPathsToRoles and
 * private-nonterminal expansion. FIRST sets come from the item alone, since the list always starts
 * with an item. Parser and child-role generation feed the item's code twice, around the separator
 * check, into Velocity templates.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.NonterminalTail;
import com.intellij.parserGen.ParameterBinding;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Terminal;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.velocity.VelocityContext;

public class ListRule extends MultiRule {
    private final Terminal mySeparator;
    /**
     * Built once in the constructor so that generateParser can pass a ready lookahead set to the
     * helper.
     */
    private final Set<TerminalOccurence> mySeparatorSingleton;
    /**
     * Not final because expandPrivateNonterminals reassigns it on the copy that super returns.
     */
    private TerminalRule mySeparatorRule;

    public Rule expandPrivateNonterminals(ParameterBinding parameterBinding, Stack<NonterminalRule> context) {
        if (isSkipInTree()) {
            return null;
        }
        // The returned copy's separator field is reassigned to an expanded separator rule, so it
        // points to the expanded rule rather than to this rule's separator.
        ListRule listRule = (ListRule) super.expandPrivateNonterminals(parameterBinding, context);
        listRule.mySeparatorRule = (TerminalRule) mySeparatorRule.expandPrivateNonterminals(parameterBinding, context);
        return listRule;
    }

    public ListRule(Rule subRule, Terminal separator, Role role) {
        super(subRule);
        mySeparator = separator;
        mySeparatorSingleton = new HashSet<TerminalOccurence>();
        mySeparatorSingleton.add(new TerminalOccurence(separator, null));
        mySeparatorRule = new TerminalRule(separator, role);
        // Registering the separator as a subrule lets the generic Rule traversals visit it.
        addSubRule(mySeparatorRule);
        mySeparatorRule.setReturnTypeForRole();
        // A list yields several elements under one role, so a non-null role is marked as an array;
        // a null role is allowed.
        if (role != null)
            role.setArray(true);
    }

    public Terminal getSeparator() {
        return mySeparator;
    }

    public TerminalRule getSeparatorRule() {
        return mySeparatorRule;
    }

    public void roles(List list) {
        super.roles(list);
        mySeparatorRule.roles(list);
    }

    public Nonterminal.RoleInfo calcRoleInfo() {
        Nonterminal.RoleInfo roleInfo = super.calcRoleInfo();
        roleInfo.joinWith(mySeparatorRule.calcRoleInfo());
        return roleInfo;
    }

    public boolean firstHasEpsilon() {
        return getSubRule().firstHasEpsilon();
    }

    public String[] getPhantoms() {
        return new String[0];
    }

    public void first(Set<TerminalOccurence> result) {
        // Only the item can begin a list; the separator appears only after an item.
        getSubRule().first(result);
    }

    /**
     * Iterates: each round extends accu by one more separator-with-item step and collects all
     * prefixes in temp. It stops when KSeq.append returns false.
     */
    public void firstK(int k, Set<KSeq> result) {
        Set<KSeq> temp = new TreeSet<KSeq>();
        Set<KSeq> subFirstK = getSubRule().getFirstK(k);
        Set<KSeq> oneIteration = new TreeSet<KSeq>();
        // oneIteration holds one separator-then-item step: the separator followed by each k-prefix
        // of the item.
        KSeq.append(oneIteration,
                Collections.singleton(new KSeq(k, new TerminalOccurence(mySeparator))),
                subFirstK);
        // The seed is the item's own k-prefixes, so every collected sequence starts with at least
        // one item.
        Set<KSeq> accu = new TreeSet<KSeq>(subFirstK);
        while (true) {
            // Each round's prefixes are kept, so temp ends up holding the forms with one item, two
            // items, three items and so on, up to where append stops.
            temp.addAll(accu);
            TreeSet<KSeq> r = new TreeSet<KSeq>();
            if (!KSeq.append(r, accu, oneIteration))
                break;
            accu = r;
        }
        result.addAll(temp);
    }

    protected boolean psiFirstHasEpsilon() {
        return getSubRule().psiFirstHasEpsilon();
    }

    public void psiFirst(Set result) {
        getSubRule().psiFirst(result);
    }

    public String generateCreateElementWithRole(CodeWriter printer, Role role,
                                                TraversalContext context)
    {
        // PSI element creation follows the item alone.
        return getSubRule().generateCreateElementWithRole(printer, role, context);
    }

    public String generateGetChildRole(CodeWriter printer) {
        Rule subRule = getSubRule();
        VelocityContext vc = new VelocityContext();
        vc.put("subrule1", subRule.generateGetChildRole(printer));
        // The template gets the item's child-role code twice, one on each side of the separator
        // lookahead and the separator's own code, mirroring item (separator item)*.
        vc.put("lookahead", generatePsiLookahead(mySeparator, printer, false));
        vc.put("seprule", mySeparatorRule.generateGetChildRole(printer));
        vc.put("subrule2", subRule.generateGetChildRole(printer));
        return printer.expandTemplateToString("ListRule.GetChildRole", vc);
    }

    public void print(StringBuffer buffer) {
        buffer.append("LIST ");
        getSubRule().print(buffer);
        buffer.append(" SEP ");
        mySeparator.print(buffer);
    }

    public void updateTails(Set nonterminalTails) {
        Rule subRule = getSubRule();
        subRule.updateTails(nonterminalTails);
        // The incoming tails are split into two futures. The first is the end of the list, where
        // epsilon is appended. The second is the path through a separator, where the separator is
        // appended, the item's tails are updated again, and the separator is appended once more.
        // Both futures are then merged back into the caller's set.
        Set[] futures = NonterminalTail.splitFuture(nonterminalTails, 2);
        NonterminalTail.appendEpsilon(futures[0]);
        Set separatorFuture = futures[1];
        NonterminalTail.appendTerminal(mySeparator, separatorFuture);
        subRule.updateTails(separatorFuture);
        NonterminalTail.appendTerminal(mySeparator, separatorFuture);
        NonterminalTail.mergeFutures(nonterminalTails, futures);
    }

    public String generateParser(GeneratorHelper helper, CodeWriter printer) {
        Rule subRule = getSubRule();
        VelocityContext vc = new VelocityContext();
        // The item's parser code is generated twice, as two independent calls, for the first item
        // and for each item after a separator.
        vc.put("subrule1", subRule.generateParser(helper, printer));
        vc.put("gettokentype", helper.generateGetTokenType(printer));
        vc.put("lookahead", helper.generateLookaheadCheck(mySeparatorSingleton,
                printer));
        vc.put("seprule", mySeparatorRule.generateParser(helper, printer));
        // The label-nullification code is placed between the separator and the repeated item.
        vc.put("labnull", generateLabelsNullification(helper, printer));
        vc.put("subrule2", subRule.generateParser(helper, printer));
        return printer.expandTemplateToString("ListRule.Parser", vc);
    }

    public Rule[] getFirstSubRules() {
        return new Rule[]{getSubRule()};
    }

    public Object accept(RuleVisitor visitor) {
        return visitor.visitListRule(this);
    }

    public void findPathsToRoles(Set<ArrayList<Rule>> pathSet, Collection<Role> roles) {
        super.findPathsToRoles(pathSet, roles);
        // The separator rule is searched too, so role paths through the separator are found.
        mySeparatorRule.findPathsToRoles(pathSet, roles);
    }
}
