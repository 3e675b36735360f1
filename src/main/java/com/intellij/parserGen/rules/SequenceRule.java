/*
 * Concatenation rule whose children must match one after another. First sets go left to right and
 * stop after the first child that cannot derive epsilon. Parser code, role code and printed form
 * join the children's output in order. reduce collapses a sequence with one child into that child.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

public class SequenceRule extends Rule
{
  public SequenceRule(Rule[] rules)
  {
    super(rules);
  }

  public SequenceRule()
  {
  }


  public void first(Set<TerminalOccurence> result)
  {
    firstForSequence(getSubRules(),result);
  }

  /**
   * Starts from the epsilon set and appends each child's first-k set in order. When KSeq.append
   * returns false the loop stops, and the result is the set built before that child.
   */
  public void firstK(int k, Set<KSeq> result) {
    Set<KSeq> temp=KSeq.epsilonSet(k);
    for(Iterator<Rule> iterator=getSubRules().iterator();iterator.hasNext();) {
      Rule rule= iterator.next();
      TreeSet<KSeq> cur = new TreeSet<KSeq>();
      if (!KSeq.append(cur, temp, rule.getFirstK(k))) break;
      temp = cur;
    }
    result.addAll(temp);
  }

  public void reduce() {
    super.reduce();
    // A sequence of exactly one child is replaced by that child; empty sequences stay as they are.
    if (getSubRules().size()==1)
      replaceBy(getSubRule());
  }

  /**
   * Adds each rule's first set and stops after the first rule that cannot derive epsilon. For
   * example, for [nullable X, B, C] it adds first(X) and first(B) but not first(C).
   */
  public static void firstForSequence(List sequence, Set<TerminalOccurence> result)
  {
    for(Iterator i= sequence.iterator();i.hasNext();)
    {
      Rule rule=(Rule)i.next();
      rule.first(result);
      if(!rule.firstHasEpsilon())  return;
    }
  }

  public static String generateParserForSequence(List sequence,GeneratorHelper helper,CodeWriter printer)
  {
    StringBuffer sb=new StringBuffer();
    for(Iterator iterator = sequence.iterator(); iterator.hasNext();)
    {
      Rule rule=(Rule)iterator.next();
      sb.append(rule.generateParser(helper,printer));
      sb.append("\n");
    }
    return sb.toString();
  }



  /**
   * True only if every child is nullable, so an empty sequence is nullable.
   */
  public boolean firstHasEpsilon()
  {
    for(Iterator i= getSubRules().iterator();i.hasNext();)
    {
      Rule rule=(Rule)i.next();
      if(!rule.firstHasEpsilon()) return false;
    }
    return true;
  }

  public String []getPhantoms()
  {
    ArrayList<String> result = new ArrayList<String>();
    List subRules = getSubRules();
    for (int i = 0; i <subRules.size(); i++)
    {
      Rule rule = (Rule)subRules.get(i);
      // Takes phantoms only from children whose skip-in-tree flag matches this sequence's, so a
      // skipped child inside a kept sequence adds none.
      if (rule.isSkipInTree()==isSkipInTree())
      {
        String []rulePhantoms=rule.getPhantoms();
        result.addAll(Arrays.asList(rulePhantoms));
      }
    }
    return result.toArray(new String[result.size()]);
  }

  public void updateTails(Set nonterminalTails)
  {
    for(Iterator i= getSubRules().iterator();i.hasNext();)
    {
      Rule rule=(Rule)i.next();
      rule.updateTails(nonterminalTails);
    }
  }

  public String generateParser(GeneratorHelper helper,CodeWriter printer)
  {
    return generateParserForSequence(getSubRules(),helper,printer);
  }

  public Rule[] getFirstSubRules()
  {
    // Collects the children up to and including the first non-nullable one, or all of them if
    // every child is nullable.
    List<Rule> result=new ArrayList<Rule>();
    for(Iterator i= getSubRules().iterator();i.hasNext();)
    {
      Rule rule=(Rule)i.next();
      result.add(rule);
      if(!rule.firstHasEpsilon())   break;
    }
    return result.toArray(new Rule[result.size()]);
  }

  public String generateGetChildRole(CodeWriter printer) {
    List subRules = getSubRules();
    StringBuffer sb=new StringBuffer();
    for(Iterator iterator = subRules.iterator(); iterator.hasNext();)
    {
      Rule rule=(Rule)iterator.next();
      sb.append(rule.generateGetChildRole(printer)+"\n");
    }
    return sb.toString();
  }

  public void psiFirst(Set result) {
    List subRules = getSubRules();
    for(int i=0;i<subRules.size();i++)
    {
      Rule rule = (Rule)subRules.get(i);
      rule.psiFirst(result);
      // Same stopping rule as first, applied to PSI first sets and PSI nullability.
      if(!rule.psiFirstHasEpsilon()) return;
    }
  }

  public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
    List subRules = getSubRules();
    StringBuffer sb=new StringBuffer();
    for(int i=0;i<subRules.size();i++)
    {
      Rule rule=(Rule)subRules.get(i);
      String result=rule.generateCreateElementWithRole(printer,role,context);
      // A null from any child makes the whole result null, and the text built so far is discarded.
      if(result==null) return result;
      sb.append(result);
    }
    return sb.toString();
  }

  public boolean psiFirstHasEpsilon() {
    List subRules = getSubRules();
    for(int i=0;i<subRules.size();i++)
    {
      Rule rule = (Rule)subRules.get(i);
      if (!rule.psiFirstHasEpsilon()) return false;
    }
    return true;
  }

  public void print(StringBuffer buffer)
  {
    for (Iterator i = getSubRules().iterator(); i.hasNext();) {
      Rule rule = (Rule) i.next();
      rule.print(buffer);
      // Children are separated by single spaces, with none after the last.
      if (i.hasNext()) buffer.append(" ");
    }
  }

  public Object accept(RuleVisitor visitor) {
    return visitor.visitSequenceRule(this);
  }

  /**
   * Вычисляет шаблон инфо о ролях, последовательно соединяя инфо подправил.
   */
  public Nonterminal.RoleInfo calcRoleInfo() {
    Nonterminal.RoleInfo roleInfo = new Nonterminal.RoleInfo();
    for (Iterator iter = getSubRules().iterator(); iter.hasNext();) {
      Rule rule = (Rule) iter.next();
      roleInfo.joinWithSeq(rule.calcRoleInfo());
    }
    return roleInfo;
  }
}
