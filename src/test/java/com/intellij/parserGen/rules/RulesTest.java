/*
 * Parses one grammar into a shared constant and checks rule behaviour on it. The checks cover
 * FIRST_k sets as space-joined terminal names, OrRule.reduce dropping a skipped alternative, and
 * the text of TestGeneratorHelper's not-in-follow check for a rule's FIRST terminals.
 */
package com.intellij.parserGen.rules;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.TestGeneratorHelper;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.parsing.GrammarParsing;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** FIRST_k sets, reduction and the test helper's follow check, on rules of parsed grammars. */
public class RulesTest {
  /**
   * e starts with an errorIfNonNull prefix, p with the predicate &x, l is a LIST of B separated by
   * COMMA, and o has three single-terminal alternatives.
   */
  private static final Grammar GRAMMAR = GrammarParsing.parse(
      "e : errorIfNonNull[x : \"m\"] B C; private p[node x] : &x B C; l : LIST B SEP COMMA; o : B | C | D;");

  @Test
  public void firstKPassesOverEmptyRulesAndRepeatsSeparatorThenItem() {
    // Neither e's prefix nor p's predicate adds a terminal, so both FIRST_2 sets are just B C.
    assertEquals(Arrays.asList("B C"), firstK("e", 2));
    assertEquals(Arrays.asList("B C"), firstK("p", 2));
    // With k = 3 the list gives one item, or item, separator and item again.
    assertEquals(Arrays.asList("B", "B COMMA B"), firstK("l", 3));
  }

  @Test
  public void reduceDropsSkippedAlternativesOfARuleBuiltFromAnArray() {
    // A grammar of its own, since marking a rule skipped changes it.
    List<Rule> alternatives = GrammarParsing.parse("o : B | C | D;").getNonterminal("o").getRule().getSubRules();
    OrRule rule = new OrRule(alternatives.toArray(new Rule[0]));
    // The second alternative is marked skipped after the OrRule holds the array, so reduce must
    // see the flag through the shared alternative objects; two remain.
    alternatives.get(1).setSkipInTree(true);
    rule.reduce();
    assertEquals(2, rule.getSubRules().size());
  }

  @Test
  public void notInFollowCheckListsTheSortedTerminals() {
    // A TreeSet keeps the terminals ordered, and the check lists them in that order.
    Set<TerminalOccurence> follow = new TreeSet<>();
    for (Rule alternative : GRAMMAR.getNonterminal("o").getRule().getSubRules()) {
      alternative.first(follow);
    }
    assertEquals("!isFollowIn(B, C, D)", TestGeneratorHelper.INSTANCE.generateNotInFollowCheck(follow, null, false));
  }

  /**
   * Each sequence becomes its terminal names joined by spaces, and the list is sorted so the
   * result does not depend on getFirstK's iteration order.
   */
  private static List<String> firstK(String nonterminal, int k) {
    List<String> result = new ArrayList<>();
    for (KSeq seq : GRAMMAR.getNonterminal(nonterminal).getRule().getFirstK(k)) {
      List<String> names = new ArrayList<>();
      for (int i = 0; i < seq.length(); i++) {
        names.add(seq.get(i).getTerminal().getName());
      }
      result.add(String.join(" ", names));
    }
    Collections.sort(result);
    return result;
  }
}
