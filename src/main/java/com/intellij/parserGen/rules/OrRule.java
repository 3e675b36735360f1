/*
 * Alternation rule. FIRST, epsilon and PSI-first answers are unions or any-of over the
 * alternatives, phantoms are their common prefix, and tails are split per alternative and merged
 * back. generateParser emits an if/else-if chain on each alternative's lookahead, then a fallback
 * that parses a nullable alternative or reports an unmatched token. generateGetChildRole does the
 * same over PSI lookaheads through the OrRule.GetChildRole template.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.NonterminalTail;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

public class OrRule extends Rule {
  public OrRule(Rule[] rules) {
    super(rules);
  }

  public OrRule() {
  }

  public void first(Set<TerminalOccurence> result) {
    for (Rule rule : getSubRules()) {
      rule.first(result);
    }
  }

  public void firstK(int k, Set<KSeq> result) {
    for (Rule rule : getSubRules()) {
      rule.firstK(k, result);
    }
  }

  public boolean firstHasEpsilon() {
    for (Rule rule : getSubRules()) {
      if (rule.firstHasEpsilon()) return true;
    }
    return false;
  }

  /**
   * Keeps the longest common prefix of the alternatives' phantoms: [a, b, c] and [a, b, d] give
   * [a, b]. With no alternatives the result is empty.
   */
  public String[] getPhantoms() {
    List<Rule> subRules = getSubRules();
    String[] result = null;
    for (Iterator iterator = subRules.iterator(); iterator.hasNext();) {
      Rule rule = (Rule) iterator.next();
      if (result == null) {
        result = rule.getPhantoms();
      } else {
        String[] phantoms = rule.getPhantoms();
        String[] newResult = new String[result.length];
        int minLength = Math.min(phantoms.length, result.length);
        int last = 0;
        for (; last < minLength; last++) {
          if (!phantoms[last].equals(result[last])) break;
          newResult[last] = result[last];
        }
        // The result shrinks only when matching stopped early: [a,b,c] vs [a,b] gives last=2 and
        // result [a,b], while [a,b] vs [a,b,c] leaves [a,b].
        if (last < result.length) {
          result = new String[last];
          System.arraycopy(newResult, 0, result, 0, last);
        }
      }
    }
    return result == null ? new String[0] : result;
  }


  /**
   * Each alternative updates its own tail set from splitFuture; mergeFutures then merges them back
   * into the caller's set.
   */
  public void updateTails(Set nonterminalTails) {
    List<Rule> subRules = getSubRules();
    Set[] futuresForRule = NonterminalTail.splitFuture(nonterminalTails, subRules.size());
    for (int i = 0; i < subRules.size(); i++) {
      Rule rule = subRules.get(i);
      rule.updateTails(futuresForRule[i]);
    }
    NonterminalTail.mergeFutures(nonterminalTails, futuresForRule);
  }

  public void print(StringBuffer buffer) {
    buffer.append("( ");
    for (Iterator i = getSubRules().iterator(); i.hasNext();) {
      Rule rule = (Rule) i.next();
      rule.print(buffer);
      if (i.hasNext())
        buffer.append(" | ");
    }
    buffer.append(" )");
  }

  public String generateParser(GeneratorHelper helper, CodeWriter printer) {
    Set<Symbol> expectedSymbols = new HashSet<Symbol>();
    StringBuffer sb = new StringBuffer();
    // True when no lookahead branch was emitted, which decides whether the fallback opens with
    // "else".
    boolean isFirst = generateAlternatives(getSubRules(), sb, expectedSymbols, helper, printer, getOwner().getGrammar(), false);
    boolean anyRules = !getSubRules().isEmpty();
    boolean hasEmptyFirst = false;
    if (anyRules) {
      // A nullable alternative becomes the else branch, run when no lookahead test matched; with
      // no preceding test it is emitted bare.
      for (Rule rule : getSubRules()) {
        if (rule.firstHasEpsilon()) {
          if (!isFirst)
            sb.append(" else {\n");
          sb.append(rule.generateParser(helper, printer));
          if (!isFirst) {
            sb.append("\n");
            sb.append("}\n");
          }
          isFirst = false;
          hasEmptyFirst = true;
        }
      }
    }
    // With no nullable alternative the fallback is an error: error elements for shared phantoms,
    // if any, then an unmatched-token report.
    if (!hasEmptyFirst) {
      if (anyRules)
        sb.append(" else {\n");
      String[] phantoms = getPhantoms();
      if (phantoms.length > 0) {
        sb.append(generateErrorElementForPhantoms("", phantoms, printer));
        sb.append(generateTreeAdd(printer));
      }
      // At the top of a nonterminal's rule the expected set becomes the owner alone, so the report
      // names the nonterminal instead of its alternatives' symbols.
      if (getParentRule() == null) {
        expectedSymbols.clear();
        expectedSymbols.add(getOwner());
      }
      sb.append(helper.generateUnmatchedToken(expectedSymbols, printer, !getOwner().isInterface() && !getOwner().isPrivate()))
              .append("\n");
      if (anyRules) sb.append("}\n");
    }
    return sb.toString();
  }

  /**
   * Emits the token-type fetch, then an "if (lookahead) { parser }" per alternative, chained by
   * else. Alternatives with an empty test get no branch but still add expected symbols. Returns
   * true if no branch was emitted.
   */
  public static boolean generateAlternatives(List<Rule> subRules, StringBuffer sb, Set<Symbol> expectedSymbols, GeneratorHelper helper, CodeWriter printer, Grammar g, boolean forMultilevel) {
    sb.append(helper.generateGetTokenType(printer));
    boolean isFirst = true;
    for (Rule rule : subRules) {
      Set<TerminalOccurence> set = rule.getFirst();
      String s = helper.generateLookaheadCheck(set, printer);
      if (!s.equals("")) {
        if (!isFirst) sb.append(" else ");
        sb.append("if (");
        sb.append(s);
        sb.append(") {\n");
        sb.append(rule.generateParser(helper, printer));
        // With forMultilevel each branch copies tempParsingResult into result.
        if(forMultilevel) sb.append("result = (CompositeElement) tempParsingResult;\n");
        sb.append("}");
        isFirst = false;
      }
      RuleUtil.addExpectedSymbols(expectedSymbols, rule);
    }
    return isFirst;
  }

  public Rule[] getFirstSubRules() {
    return getSubRules().toArray(new Rule[getSubRules().size()]);
  }


  /**
   * Alternatives with an empty PSI lookahead get no branch.
   */
  public String generateGetChildRole(CodeWriter printer) {
    List<Rule> subRules = getSubRules();

    ArrayList<String> actionList = new ArrayList<String>();

    boolean isFirst = true;
    boolean anyPsiFirstHasEpsilon = false;
    for (Rule subRule : subRules) {
      Set psiFirst = subRule.getPsiFirst();
      StringBuffer sb = new StringBuffer();
      String s = generatePsiLookahead(myOwner.getGrammar(), psiFirst, printer, false);
      if (!s.equals("")) {
        if (!isFirst) sb.append(" else ");
        sb.append("if (");
        sb.append(s);
        sb.append(") {\n");
        sb.append(subRule.generateGetChildRole(printer) + "\n");
        sb.append("}\n");
        actionList.add(sb.toString());
        isFirst = false;
      }
      anyPsiFirstHasEpsilon = anyPsiFirstHasEpsilon || subRule.psiFirstHasEpsilon();
    }

    VelocityContext vc = new VelocityContext();
    vc.put("actionlist", actionList);
    // "yes" only when no alternative can be empty in PSI terms.
    vc.put("finish", !anyPsiFirstHasEpsilon ? "yes" : "no");
    return printer.expandTemplateToString("OrRule.GetChildRole", vc);
  }

  public void psiFirst(Set result) {
    List<Rule> subRules = getSubRules();
    for (Iterator iterator = subRules.iterator(); iterator.hasNext();) {
      Rule rule = (Rule) iterator.next();
      rule.psiFirst(result);
    }
  }

  /**
   * Alternatives returning null or "" are ignored. The shared code is returned if the rest agree,
   * null on any disagreement or if none produced code.
   */
  public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
    List<Rule> subRules = getSubRules();
    String result = null;
    // With no role, only the first alternative is asked.
    if (role == null) return subRules.get(0).generateCreateElementWithRole(printer, role, context);
    for (Rule rule : subRules) {
      String tmp = rule.generateCreateElementWithRole(printer, role, context);
      if (tmp != null && !tmp.equals("")) {
        if (result != null && !result.equals(tmp)) return null;
        result = tmp;
      }
    }
    return result;
  }

  public boolean psiFirstHasEpsilon() {
    List<Rule> subRules = getSubRules();
    for (Rule rule : subRules) {
      if (rule.psiFirstHasEpsilon()) return true;
    }
    return false;
  }

  public Object accept(RuleVisitor visitor) {
    return visitor.visitOrRule(this);
  }

  /**
   * Any alternative can end the rule, so each contributes its trailing leaf rules.
   */
  public void getTrailingLeafRules(Collection<Rule> collection) {
    List<Rule> subRules = getSubRules();
    for (Rule rule : subRules) {
      rule.getTrailingLeafRules(collection);
    }
  }
}
