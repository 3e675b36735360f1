/*
 * Describes one alternative within a precedence level: a nonterminal whose rule is a sequence,
 * plus an associativity such as LEFTA or RIGHTA. The head is the sequence's first sub rule when
 * that sub rule is a nonterminal. getFirst and generateParser both work on the sequence with that
 * head removed; for recursive elements, the level's loop has already parsed the head.
 * generateParser fills the LevelElement.Parser template and rewires references to the level's
 * common nonterminal by associativity.
 */
package com.intellij.parserGen.multilevel;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.DelegatingGeneratorHelper;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.rules.NonterminalRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.SequenceRule;
import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

public class LevelElement {
  public static final int LEFTA = 0;
  public static final int RIGHTA = 1;

  private final Nonterminal myNonterminal;
  private final int myAssoc;

  public LevelElement(Nonterminal nonterminal, int assoc) {
    myNonterminal = nonterminal;
    myAssoc = assoc;
  }

  public Nonterminal getNonterminal() {
    return myNonterminal;
  }

  /**
   * Filled on the first getFirst call and never recomputed, so later changes to the nonterminal's
   * rule are not reflected; callers only get a read-only view.
   */
  private Set<TerminalOccurence> myCachedFirst = null;
  public Set<TerminalOccurence> getFirst() {
    if(myCachedFirst == null) {
      calculateFirst();
    }
    return Collections.unmodifiableSet(myCachedFirst);
  }

  private void calculateFirst() {
    final List strippedHeadRule = getStrippedHeadRule();
    myCachedFirst = new HashSet<TerminalOccurence>();
    SequenceRule.firstForSequence(strippedHeadRule, myCachedFirst);
  }

  /**
   * Requires the rule to be a SequenceRule with at least one sub rule, or the cast or get(0) in
   * getHead fails. The sub rule list is copied before index 0 is removed, so the rule itself keeps
   * its head.
   */
  private List getStrippedHeadRule() {
    SequenceRule rule = (SequenceRule) myNonterminal.getRule();
    final List subRules = rule.getSubRules();
    final ArrayList strippedHead = new ArrayList(subRules);
    if(getHead() != null) {
      strippedHead.remove(0);
    }
    return strippedHead;
  }

  /**
   * Returns null when the sequence starts with anything other than a nonterminal reference, such
   * as a terminal.
   */
  public Nonterminal getHead() {
    SequenceRule rule = (SequenceRule) myNonterminal.getRule();
    Rule firstRule = rule.getSubRules().get(0);
    if(firstRule instanceof NonterminalRule) {
      return ((NonterminalRule) firstRule).getNonterminal();
    } else {
      return null;
    }
  }

  public String generateParser(final Nonterminal commonNonterminal, final String levelParsingFunctionName, final String nextLevelParsingFunction, final boolean isRecursive, GeneratorHelper helper, final CodeWriter printer) {
    VelocityContext vc = new VelocityContext();
    vc.put("createelem", myNonterminal.generateElementCreation(printer));
    // Template flags are passed as strings: head is "yes" or empty, and isRecursive is "true" or
    // "false".
    vc.put("head", this.getHead() != null ? "yes" : "");
    vc.put("isRecursive", Boolean.valueOf(isRecursive).toString());
    final List strippedHeadRule = getStrippedHeadRule();
    vc.put("gettokentype", helper.generateGetTokenType(printer));
    vc.put("stripped", SequenceRule.generateParserForSequence(strippedHeadRule, new DelegatingGeneratorHelper(helper) {
        // Example: in a left-associative element "E + E" with common nonterminal E, the stripped
        // sequence "+ E" calls the next level's function for E, so "a + b + c" is extended by the
        // level's loop. Any assoc other than LEFTA calls this level's own function instead, which
        // nests to the right. Other nonterminals keep their own parser function.
        public String generateNonterminalParserName(final Nonterminal nt, final CodeWriter printer) {
          if(nt.equals(commonNonterminal)) {
            if(myAssoc != LEFTA) {
              return levelParsingFunctionName;
            } else {
              return nextLevelParsingFunction;
            }
          } else {
            return nt.getParserFunctionName();
          }
        }
      }, printer));
    return printer.expandTemplateToString("LevelElement.Parser", vc);
  }
}
