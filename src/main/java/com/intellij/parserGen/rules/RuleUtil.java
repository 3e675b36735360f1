/*
 * Static helper that finds the symbols able to start a rule. It descends through the leading
 * sub-rules, expands private nonterminals in place and falls back to terminal first sets at rules
 * with no leading sub-rules.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Symbol;

import java.util.Iterator;
import java.util.Set;

/**
 * Contains utility methods for Rule(s).
 */
public abstract class RuleUtil
{
  private RuleUtil() {
  }

  /**
   * Adds the symbols expected at the start of the alternative,
   * expanding private nonterminals.
   */
  public static void addExpectedSymbols (Set<Symbol> expectedSymbols, Rule alternative) {
    // A nonterminal reference adds the nonterminal itself, unless it is private and not flagged as
    // an expected symbol; then its rule is searched in its place.
    if (alternative instanceof NonterminalRule) {
      Nonterminal nonterminal = ((NonterminalRule) alternative).getNonterminal();

      if (nonterminal.isPrivate() && !nonterminal.isExpectedSymbol()) {
        addExpectedSymbols (expectedSymbols, nonterminal.getRule());
      }
      else {
        expectedSymbols.add(nonterminal);
      }
    }
    else {
      // Other rules recurse into each sub-rule that can start them.
      Rule [] firstSubRules = alternative.getFirstSubRules();

      if (firstSubRules.length > 0) {
        for (int i=0; i<firstSubRules.length; i++) {
          Rule firstSubRule = firstSubRules[i];
          addExpectedSymbols (expectedSymbols, firstSubRule);
        }
      }
      else {
        // Rules with no leading sub-rules add the terminals of their own first set.
        Set<TerminalOccurence> first = alternative.getFirst();
        for (Iterator<TerminalOccurence> iterator = first.iterator(); iterator.hasNext();) {
          TerminalOccurence item = iterator.next();
          expectedSymbols.add(item.getTerminal());
        }
      }
    }
  }

}
