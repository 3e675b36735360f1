/*
 * Abstract base for the nodes of a grammar rule tree: each rule keeps an ordered list of child
 * rules and a link to its parent, and finds its owning nonterminal by walking up those links.
 * Static helpers fill Velocity templates through a CodeWriter to build snippets of generated
 * parser code, such as labels, lookahead tests, tree-add calls and error elements. Default methods
 * recurse over the children, while subclasses supply first sets, nullability and parser
 * generation. The myReentered flag is set during some recursive walks so that a cycle back to the
 * same rule object ends instead of looping.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Diagnostics;
import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.GrammarEdge;
import com.intellij.parserGen.GrammarNode;
import com.intellij.parserGen.Label;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.ParameterBinding;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.velocity.VelocityContext;

public abstract class Rule extends GrammarNode
{
  /**
   * Returns the filled "Rule.Label" template for a label, or an empty string when there is none,
   * so callers can concatenate the result either way.
   */
  static String generateLabel(Label label,CodeWriter printer)
  {
    if (label!=null)
    {
      VelocityContext vc=new VelocityContext();
      vc.put("label",label.getName());
      return      printer.expandTemplateToString("Rule.Label",vc);
    }
    else
    {
      return "";
    }
  }

  /**
   * Builds a boolean expression that tests whether the current node's type, or the next node's
   * when next is true, is in firstInPsi. At or above the grammar's bitset threshold it indexes a
   * generated element set in TokenBitsets by node type. Below the threshold it joins one check per
   * symbol with a newline and "||". For example, with a threshold of 3 and symbols A and B, it
   * gives checkA, a newline, then ||checkB. An empty set under a positive threshold yields an
   * empty string.
   */
  public static String generatePsiLookahead(Grammar grammar, Set firstInPsi,CodeWriter printer,boolean next)
  {
    if (firstInPsi.size()>=grammar.getOptions().getTokenBitsetThreshold())
    {
      String tokenSet=grammar.getNodeSet().generateElementSet(printer,firstInPsi);
      return "TokenBitsets."+tokenSet+"["+(next?"next.NodeType":"current.NodeType")+"]";
    }
    else
    {
      StringBuffer sb=new StringBuffer();
      Iterator i=firstInPsi.iterator();
      while (i.hasNext())
      {
        Object o=i.next();
        // In this branch every element must be a Symbol, or the cast fails.
        sb.append(generatePsiLookahead((Symbol)o,printer,next));
        if (i.hasNext()) sb.append("\n||");
      }
      return sb.toString();

    }
  }



  public static String generatePsiLookahead(Symbol symbol, CodeWriter printer, boolean next)
  {
    VelocityContext vc=new VelocityContext();
    vc.put("type",symbol.getQualifiedElementType());
    // The "SetChild.PsiLookahead" template tests the next node and "Rule.PsiLookahead" the current
    // one; both get the symbol's qualified element type.
    return        next?
            printer.expandTemplateToString("SetChild.PsiLookahead",vc):
            printer.expandTemplateToString("Rule.PsiLookahead",vc);
  }

  public static String generatePsiAdvance(CodeWriter printer)
  {
    VelocityContext vc=new VelocityContext();
    // The advance snippet embeds the null-check snippet, so both come from the same template
    // source.
    vc.put("nullcheck",generatePsiLookaheadNullCheck(printer));
    return      printer.expandTemplateToString("PsiAdvance",vc);
  }

  public static String generatePsiLookaheadNullCheck(CodeWriter printer)
  {
    return      printer.expandTemplateToString("PsiLookaheadNullCheck",null);
  }


  public final Set<String> getSpecialChecks()
  {
    // A TreeSet gives the checks from the whole subtree in sorted order without duplicates.
    TreeSet<String> result=new TreeSet<String>();
    specialCheckings(result);
    return result;
  }

  /**
   * The default only walks the children; rules that carry checks of their own add them to result.
   */
  protected void specialCheckings(TreeSet<String> result) {
    List subRules = getSubRules();
    for (Iterator iterator = subRules.iterator(); iterator.hasNext();)
    {
      Rule rule = (Rule) iterator.next();
      rule.specialCheckings(result);
    }
  }




  /**
   * Returns a clone of this rule whose child list is rebuilt from the expanded children, dropping
   * any child that expands to null. A rule marked skip-in-tree expands to null itself, so skipped
   * parts vanish from the copy. Each kept child is re-parented to the clone.
   */
  protected Rule expandPrivateNonterminals(ParameterBinding parameterBinding, Stack<NonterminalRule> context)
  {
    if (isSkipInTree()) return null;
    try {
      Rule clonedRule=(Rule)super.clone();
      ArrayList<Rule> reducedSubRules=new ArrayList<Rule>();
      for (Iterator iter = mySubRules.iterator(); iter.hasNext();) {
        Rule subRule=((Rule)iter.next()).expandPrivateNonterminals(parameterBinding,context);
        if (subRule!=null)
        {
          subRule.setParentRule(clonedRule);
          reducedSubRules.add(subRule);
        }
      }
      // The clone gets a new list here, so the original rule keeps its own children.
      clonedRule.mySubRules=reducedSubRules;
      return clonedRule;
    } catch (CloneNotSupportedException e) {
      // A clone failure gives null, the same result as a skipped rule, so the parent drops it.
      return null;
    }
  }

  public void reduce() {
    for (Iterator iter = mySubRules.iterator(); iter.hasNext();) {
      Rule rule =(Rule) iter.next();
      // Skipped children are removed through the iterator itself, which keeps the ongoing
      // iteration valid; the others are reduced in turn.
      if (rule.isSkipInTree()) iter.remove();
      else rule.reduce();
    }
  }

  public Set getPsiFirst()
  {
    // A raw TreeSet, so everything psiFirst adds must be mutually comparable.
    TreeSet set=new TreeSet();
    psiFirst(set);
    return set;
  }

  /**
   * Children in grammar order; first sets, printing and code generation all follow this order.
   */
  private List<Rule>	mySubRules;
  /**
   * True when this rule builds no tree node; setSkipInTree pushes it down to every descendant.
   */
  private boolean mySkipInTree=false;
  /**
   * Set only by setUserSkipInTree and never cleared here, so it stays true even if skipping is
   * later turned off.
   */
  private boolean myUserSkipInTree=false;
  public Rule()
  {
    mySubRules=new ArrayList<Rule>();
  }

  public List<Rule> getSubRules()
  {
    return mySubRules;
  }

  public Rule getSubRule()
  {
    // Gives null on an empty list rather than throwing.
    return mySubRules.isEmpty()?null: mySubRules.get(0);
  }

  private void setSubRule(Rule rule)
  {
    ArrayList al=new ArrayList();
    al.add(rule);
    setSubRules(al);
  }

  /**
   * Keeps the given list itself, not a copy, and makes this rule the parent of every element in
   * it.
   */
  public void setSubRules(List<Rule> subRules)
  {
    mySubRules=subRules;
    for (Iterator iter = subRules.iterator(); iter.hasNext();)
    {
      Rule subRule=(Rule)iter.next();
      subRule.setParentRule(this);
    }
  }

  public void addSubRule(Rule rule){
    mySubRules.add(rule);
    rule.setParentRule(this);
  }

  public boolean isSkipInTree()
  {
    return mySkipInTree;
  }

  /**
   * Applied recursively, so a whole subtree is skipped or kept together.
   */
  public void setSkipInTree(boolean value)
  {
    mySkipInTree=value;
    for (int i = 0; i < mySubRules.size(); i++)
    {
      Rule rule =mySubRules.get(i);
      rule.setSkipInTree(value);
    }
  }

  public void setUserSkipInTree()
  {
    myUserSkipInTree=true;
    setSkipInTree(true);
  }

  public boolean isUserSkipInTree() {
    return myUserSkipInTree;
  }

  public Rule(Rule subRule)
  {
    // Wraps the single child in a new one-element list and makes this rule its parent.
    setSubRule(subRule);
  }

  public Rule(Rule[] subRules)
  {
    // Copying into an ArrayList makes the list resizable, which addSubRule and the removal in
    // reduce need; Arrays.asList alone is fixed-size.
    setSubRules(new ArrayList<Rule>(Arrays.asList(subRules)));
  }

  public abstract boolean firstHasEpsilon();

  public abstract String []getPhantoms();


  public abstract void first(Set<TerminalOccurence> result);

  public abstract void firstK(int k, Set<KSeq> result);

  public final Set<KSeq> getFirstK(int k){
    TreeSet<KSeq> result=new TreeSet<KSeq>();
    firstK(k,result);
    return result;
  }

  Set<TerminalOccurence> getFirst()
  {
    Set<TerminalOccurence> firstSet=new TreeSet<TerminalOccurence>();
    first(firstSet);
    return firstSet;
  }

  public abstract void updateTails(Set	nonterminalTails);
  public abstract String generateParser(GeneratorHelper helper,CodeWriter printer);
  public abstract Rule[] getFirstSubRules();
  public abstract String generateGetChildRole(CodeWriter printer);
  protected abstract boolean psiFirstHasEpsilon();
  public abstract void psiFirst(Set result);

  public abstract String generateCreateElementWithRole(CodeWriter printer,Role role,TraversalContext context);

  String generateTreeAdd(CodeWriter printer)
  {
    // Only rules that appear in the tree emit the "Rule.TreeAdd" snippet; skipped rules add
    // nothing.
    if (!mySkipInTree)
      return printer.expandTemplateToString("Rule.TreeAdd",null);
    else
      return "";
  }

  public final void printEx(StringBuffer buffer)
  {
    // The identity hash prefix tells apart rules that print the same in debug output.
    buffer.append(""+hashCode()+" ");
    print(buffer);
  }

  public abstract void print(StringBuffer buffer);

  public String toString()
  {
    StringBuffer buffer=new StringBuffer();
    print(buffer);
    return buffer.toString();
  }

  protected static String generateErrorElementForPhantoms(String errorMessage,String []referencedNames,CodeWriter printer)
  {
    VelocityContext vc=new VelocityContext();
    // The message is wrapped in quotes to make a Java string literal but is inserted as given,
    // with no escaping of quotes or backslashes inside it.
    String errorMessageCode="\""+ errorMessage +"\"";
    vc.put("errmsg",errorMessageCode);
    vc.put("namelist",referencedNames);
    return printer.expandTemplateToString("Rule.ErrorElementForPhantoms",vc);
  }

  void setIsOptional(boolean value)
  {
    // The default only forwards the flag to every child.
    List subRules = getSubRules();
    for(int i=0;i<subRules.size();i++)
    {
      Rule rule = (Rule)subRules.get(i);
      rule.setIsOptional(value);
    }
  }


  /**
   * Set only on a rule attached directly to a nonterminal; other rules reach it through getOwner.
   */
  protected Nonterminal myOwner = null;

  /**
   * Returns owning nonterminal
   * @return owner
   */
  public Nonterminal getOwner() {
    if (myOwner != null) return myOwner;
    if (myParentRule != null) return myParentRule.getOwner();
    return null;
  }

  public void setOwner(Nonterminal myOwner) {
    this.myOwner = myOwner;
  }

  public void validatePsi(Diagnostics diagnostics) {
    for (Iterator iterator = mySubRules.iterator(); iterator.hasNext();) {
      Rule rule = (Rule) iterator.next();
      rule.validatePsi(diagnostics);
    }
  }

  public void validateParser(Diagnostics diagnostics) {
    for (Iterator iterator = mySubRules.iterator(); iterator.hasNext();) {
      Rule rule = (Rule) iterator.next();
      rule.validateParser(diagnostics);
    }
  }


  public Object accept(RuleVisitor visitor) {
    return visitor.visitRule(this);
  }

  /**
   * Cycle guard shared by labels, roles and psiFirst(Nonterminal, Set); it is true only while that
   * walk is inside this rule.
   */
  protected boolean myReentered =false;

  /**
   * Adds the PSI first set of a reference to nt. A real nonterminal adds itself, a private one
   * adds the PSI first of its own rule, and an interface adds its extending leaves. If expanding a
   * private nonterminal leads back to this same rule object, the inner call returns at once, which
   * ends left recursion through private nonterminals.
   */
  public void psiFirst(Nonterminal nt,Set result)
  {
    if(myReentered) return;
    final boolean nonterminalIsFake = nt.isPrivate() || nt.isInterface();
    if (!nonterminalIsFake)
      result.add(nt);
    else
    {
     if (nt.isPrivate())
     {
      myReentered = true;
      nt.getRule().psiFirst(result);
      myReentered = false;
     }
     else
     {
       nt.getAllExtendingLeaves(result);
     }
    }
  }

  protected Rule myParentRule=null;

  public Rule getParentRule() {
    return myParentRule;
  }

  public void setParentRule(Rule myParent) {
    this.myParentRule = myParent;
  }

  /**
   * Returns true iff this rule belongs to multiple part (star, plus, separator of star etc.)
   * @return belongs to multiple part
   */
  public boolean isMultiple()
  {
    // A rule without a parent is not multiple; otherwise the nearest ancestor that decides gives
    // the answer.
    if (myParentRule==null) return false;
    return myParentRule.isMultiple();
  }			

  /**
   * Puts otherRule in this rule's place. At the root it becomes the owner's rule; otherwise it
   * takes this rule's index in the parent's list and this rule loses its parent link.
   */
  public void replaceBy(Rule otherRule) {
    if (myParentRule==null)
    {
      getOwner().setRule(otherRule);
      otherRule.setParentRule(null);
    }
    else
    {
      int index= myParentRule.mySubRules.indexOf(this);
      myParentRule.mySubRules.set(index,otherRule);
      otherRule.setParentRule(myParentRule);
      myParentRule=null;
    }
  }

  /**
   * Совершает просмотр всех правил. реакция в зависимости от типа правила.
   * Если правило уже обходится, вызов игнорируется.
   */
  public void labels(List list) {
    if (myReentered) return;
    myReentered =true;

    for (Iterator iterator = mySubRules.iterator(); iterator.hasNext();) {
      Rule rule = (Rule) iterator.next();
      rule.labels(list);
    }
    // Clearing the flag after the children lets later walks visit this rule again.
    myReentered =false;
  }

  /**
   * Same guarded walk as labels, collecting roles instead.
   */
  public void roles(List list) {
    if (myReentered) return;
    myReentered =true;

    for (Iterator iterator = mySubRules.iterator(); iterator.hasNext();) {
      Rule rule = (Rule) iterator.next();
      rule.roles(list);
    }
    myReentered =false;
  }

  /**
   * Returns the nearest MultiRule among this rule and its ancestors, or null if there is none.
   */
  public MultiRule getContainingMultiRule() {
    Rule current = this;
    while (current != null && !(current instanceof MultiRule)) {
      current = current.getParentRule();
    }
    return current != null ? (MultiRule)current : null;
  }

  /**
   * Вычисляет шаблон инфо о ролях из подправил.
   */
  public Nonterminal.RoleInfo calcRoleInfo() {
    Nonterminal.RoleInfo roleInfo = new Nonterminal.RoleInfo();
    // Children are merged with joinWith; SequenceRule overrides this to chain them with
    // joinWithSeq instead.
    for (Iterator iter = mySubRules.iterator(); iter.hasNext();) {
      Rule rule = (Rule) iter.next();
      Nonterminal.RoleInfo info = rule.calcRoleInfo();
      roleInfo.joinWith(info);
    }
    return roleInfo;
  }

  public List<GrammarEdge> getInEdges() {
    List<GrammarEdge> result = new ArrayList<GrammarEdge>();
    // A single edge from the owning nonterminal to this rule; the owner is null if no ancestor has
    // one.
    result.add(new GrammarEdge(getOwner(), this));
    return result;
  }

  public void findPathsToRoles(Set<ArrayList<Rule>> pathSet, Collection<Role> roles) {
    for (Iterator iter = mySubRules.iterator(); iter.hasNext();) {
      Rule rule = (Rule) iter.next();
      rule.findPathsToRoles(pathSet, roles);
    }
  }

  /**
   * Follows the last child down; this default adds nothing itself, so only overriding rules put
   * entries in the collection.
   */
  public void getTrailingLeafRules(Collection<Rule> collection) {
    if (mySubRules.isEmpty()) return;
    Rule lastRule = mySubRules.get(mySubRules.size() - 1);
    lastRule.getTrailingLeafRules(collection);
  }
}
