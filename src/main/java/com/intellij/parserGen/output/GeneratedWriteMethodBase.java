/*
 * Shared base for generated write methods that keep a grammar path and render rule trees into code
 * through named templates. RuleVisitorBase holds the rule paths to the target rules and a
 * three-state machine (before, inside, past the region of interest) with a nesting counter.
 * Subclasses call enterRuleOfInterest and leaveRuleOfInterest in matched pairs. Once the outermost
 * region is left, every visit method here returns an empty string, so nothing after the target is
 * generated. calcReturnType forces the flag half of the return type to false.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GenerationContext;
import com.intellij.parserGen.rules.ListRule;
import com.intellij.parserGen.rules.MultiRule;
import com.intellij.parserGen.rules.PositiveStarRule;
import com.intellij.parserGen.rules.QuestionRule;
import com.intellij.parserGen.rules.RoledRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.RuleVisitor;
import com.intellij.parserGen.rules.SequenceRule;
import com.intellij.parserGen.rules.StarRule;
import com.intellij.parserGen.util.Pair;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

public abstract class GeneratedWriteMethodBase extends GeneratedMethod {
  /**
   * The path from the owning nonterminal to the target role, set once in the constructor.
   */
  private Grammar.Path myGrammarPath;

  protected abstract class RuleVisitorBase extends RuleVisitor {
    /**
     * enterRuleOfInterest asserts that the state never goes back from after to inside.
     */
    protected short STATE_BEFORE_RULE_OF_INTEREST = 1;
    protected short STATE_IN_RULE_OF_INTEREST = 2;
    protected short STATE_AFTER_RULE_OF_INTEREST = 3;

    private short myCurrentState = STATE_BEFORE_RULE_OF_INTEREST;
    /**
     * Nesting depth of open regions; the state turns to after only when this falls back to zero.
     */
    private int myCurrentStateCount = 0;
    protected Set<ArrayList<Rule>> myPaths;
    protected GenerationContext myContext;

    /**
     * A depth-first walk that emits one line per leaf. leafRule, compared by identity, gets the
     * matched-leaf template, other roled rules get the leaf template with their element type, and
     * any other rule recurses. Example: a sequence (A, B) with leaf B gives the LeafRule line for
     * A, then the MatchedLeafRule line.
     */
    private void generateRuleCreationInternal(Rule currRule, Rule leafRule, StringBuffer sb) {
      if (currRule == leafRule) {
        sb.append(myContext.getCodeWriter().expandTemplateToString("WriteMethod.RuleCreation.MatchedLeafRule", new VelocityContext()) + "\n");
      } else if (currRule instanceof RoledRule) {
        VelocityContext vc = new VelocityContext();
        vc.put("eltype", ((RoledRule)currRule).getReferencedSymbol().getQualifiedElementType());
        sb.append(myContext.getCodeWriter().expandTemplateToString("WriteMethod.RuleCreation.LeafRule", vc) + "\n");
      } else {
        Iterator subRuleIter = currRule.getSubRules().iterator();
        while (subRuleIter.hasNext()) {
          Rule subRule = (Rule) subRuleIter.next();
          generateRuleCreationInternal(subRule, leafRule, sb);
        }
      }
    }

    protected String generateRuleCreation(Rule ruleToCreate, Rule leafRule) {
      StringBuffer sb = new StringBuffer();
      generateRuleCreationInternal(ruleToCreate, leafRule, sb);
      return sb.toString();
    }


    /**
     * Compares by equals, whereas isEndOfPath compares by identity.
     */
    protected boolean isOnPath(ArrayList<Rule> path, Rule r) {
      for (int i = 0; i < path.size(); i++) {
        Rule curr = path.get(i);
        if (r.equals(curr)) {
          return true;
        }
      }
      return false;
    }

    /**
     * Scans from the end, so only the deepest MultiRule on the path can answer true; a path with
     * no MultiRule gives false.
     */
    protected boolean isLastMultiRuleOnPath(ArrayList<Rule> path, MultiRule r) {
       for (int i = path.size() - 1; i >= 0; i--) {
         Rule curr = path.get(i);
         if (curr instanceof MultiRule) {
           return r.equals(curr);
         }
       }
      return false;
    }


    /**
     * True if r lies on any path; with no paths it is false.
     */
    protected boolean isOnPath(Rule r) {
      Iterator<ArrayList<Rule>> listIter = myPaths.iterator();
      while (listIter.hasNext()) {
        ArrayList<Rule> path = listIter.next();
        
        if (isOnPath(path, r)) return true;
      }
      return false;
    }

    protected boolean isLastMultiRuleOnPath(MultiRule r) {
      Iterator<ArrayList<Rule>> listIter = myPaths.iterator();
      while (listIter.hasNext()) {
        ArrayList<Rule> path = listIter.next();

        if (isLastMultiRuleOnPath(path, r)) return true;
      }
      return false;
    }


    /**
     * Identity check against each path's last rule; every path must be non-empty.
     */
    protected boolean isEndOfPath(Rule r) {
      Iterator<ArrayList<Rule>> listIter = myPaths.iterator();
      while (listIter.hasNext()) {
        List<Rule> path = listIter.next();
        if (r == path.get(path.size() - 1)) return true;
      }

      return false;
    }

    protected RuleVisitorBase(Set<ArrayList<Rule>> paths, GenerationContext context) {
      myPaths = paths;
      myContext = context;
    }

    /**
     * Only a leaf that ends a path opens a region; it must be paired with leaveLeafRule on the
     * same rule.
     */
    protected void enterLeafRule(Rule r) {
      if (isEndOfPath(r)) {
        enterRuleOfInterest();
      }
    }


    protected void leaveLeafRule(Rule r) {
      if (isEndOfPath(r)) {
        leaveRuleOfInterest();
      }
    }

    protected boolean isBeforeRuleOfInterest() {
      return myCurrentState == STATE_BEFORE_RULE_OF_INTEREST;
    }

    protected boolean isInRuleOfInterest() {
      return myCurrentState == STATE_IN_RULE_OF_INTEREST;
    }

    protected boolean isAfterRuleOfInterest() {
      return myCurrentState == STATE_AFTER_RULE_OF_INTEREST;
    }

    protected void enterRuleOfInterest() {
      assert myCurrentState == STATE_BEFORE_RULE_OF_INTEREST || myCurrentStateCount > 0;
      myCurrentState = STATE_IN_RULE_OF_INTEREST;
      myCurrentStateCount++;
    }

    /**
     * Example: enter, enter, leave, leave moves the count through 1, 2, 1, 0, and the state
     * becomes after only at the final leave.
     */
    protected void leaveRuleOfInterest() {
      myCurrentStateCount--;

      if (myCurrentStateCount == 0)
        myCurrentState = STATE_AFTER_RULE_OF_INTEREST;
    }

    
    /**
     * Rule kinds with no override contribute no code.
     */
    public Object visitRule(Rule r) {
      return "";
    }

    public Object visitSequenceRule(SequenceRule r) {
      if (isAfterRuleOfInterest())  {
        return "";
      }
      List subRules = r.getSubRules();
      StringBuffer sb = new StringBuffer();
      for (Iterator iterator = subRules.iterator(); iterator.hasNext();) {
        Rule rule = (Rule) iterator.next();
        // Sub-rules reached after the region closes return "", leaving only their newline.
        sb.append(rule.accept(this) + "\n");
      }

      return sb.toString();
    }

    public Object visitListRule(ListRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }
      Rule subRule = r.getSubRule();
      
      VelocityContext vc = new VelocityContext();
      // The sub-rule is visited twice, for the first item and for items after a separator; the
      // second visit sees the state left by the first visit and by the separator.
      vc.put("subrule1", subRule.accept(this));
      vc.put("lookahead", Rule.generatePsiLookahead(r.getSeparator(), myContext.getCodeWriter(), true));
      vc.put("seprule", r.getSeparatorRule().accept(this));
      vc.put("subrule2", subRule.accept(this));

      return myContext.getCodeWriter().expandTemplateToString("ListRule.GetChildRole", vc);
    }

    public Object visitPositiveStarRule(PositiveStarRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }

      Set psiFirst = r.getSubRule().getPsiFirst();
      VelocityContext vc = new VelocityContext();
      // The same lookahead is computed twice to fill both template slots.
      vc.put("lookahead1", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true));
      vc.put("subrule", r.getSubRule().accept(this));
      vc.put("lookahead2", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true));

      return myContext.getCodeWriter().expandTemplateToString("PositiveStarRule.GetChildRole", vc);
    }

    public Object visitStarRule(StarRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }

      Set psiFirst = r.getSubRule().getPsiFirst();
      VelocityContext vc = new VelocityContext();
      vc.put("lookahead", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true));
      vc.put("subrule", r.getSubRule().accept(this));

      return myContext.getCodeWriter().expandTemplateToString("StarRule.GetChildRole", vc);
    }

    /**
     * Unlike the setter's override, this version never opens a region or sets create.
     */
    public Object visitQuestionRule(QuestionRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }
      Set psiFirst = r.getSubRule().getPsiFirst();
      VelocityContext vc = new VelocityContext();
      vc.put("lookahead", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true));
      vc.put("subrule", r.getSubRule().accept(this));
      return myContext.getCodeWriter().expandTemplateToString("QuestionRule.SetChild", vc);
    }

  }



  public GeneratedWriteMethodBase(Nonterminal nonterminal, String name, Pair<NamedValueType, Boolean> returnType, Grammar.Path path, int sourceLine) {
    super(nonterminal, name, returnType, sourceLine);
    myGrammarPath = path;
  }

  public Grammar.Path getGrammarPath() {
    return myGrammarPath;
  }
  
  public void calcReturnType() {
    super.calcReturnType();
    // Keeps the computed type but always sets the flag half to false.
    myReturnType = new Pair<NamedValueType, Boolean>(myReturnType.getLeft(), Boolean.FALSE);
  }
  
  /**
   * Paths of one element or none give no steps. The first element is skipped. Example: a path of
   * 3 yields steps for elements 1 and 2. Step 1 starts from "this" with element 0's role, and
   * step 2 starts from element 1's name with element 1's role.
   */
  protected List<String> generateStepsDown(CodeWriter writer) {
    ArrayList<String> result = new ArrayList<String>();
    Grammar.PathElem[] path = getGrammarPath().getPathAsArray();
    if (path.length <= 1) {
      return result;
    }

    String prev = "this";
    for (int i = 1; i < path.length; i++) {
      VelocityContext vc = new VelocityContext();
      vc.put("name", path[i].getNonterminal().getName());
      vc.put("prev", prev);
      vc.put("role", path[i - 1].getChildRole());
      prev = path[i].getNonterminal().getName();
      result.add(writer.expandTemplateToString("WriteMethod.StepDown", vc));
    }

    return result;
  }

  public String generatePrototype(CodeWriter writer) {
    return writer.expandTemplateToString("WriteMethodPrototype", getContextForPrototype());
  }
}
