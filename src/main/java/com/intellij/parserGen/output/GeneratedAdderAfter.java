/*
 * Generates the source of an "add…After" write method for one child role of the start nonterminal.
 * It walks the nonterminal's grammar rule with a visitor that emits PSI-advancing code from
 * Velocity templates. The visitor tracks whether it is before, inside or after the repeating
 * MultiRule that contains the role's leaf, using the base class's enter/leave calls, and returns
 * empty text for rules after it. generate handles only single-element grammar paths, and only the
 * case where exactly one rule path leads to the role.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GenerationContext;
import com.intellij.parserGen.generator.TargetLanguage;
import com.intellij.parserGen.rules.MultiRule;
import com.intellij.parserGen.rules.OrRule;
import com.intellij.parserGen.rules.PositiveStarRule;
import com.intellij.parserGen.rules.RoledRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.StarRule;
import com.intellij.parserGen.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

public class GeneratedAdderAfter extends GeneratedWriteMethodBase {
  /**
   * Walks up the parents from rule until it reaches containingRule or an OrRule, and returns the
   * last rule visited below that stop. For example, leaf L under sequence S under MultiRule M goes
   * L, then S, then M, so S is returned. If rule itself is containingRule or an OrRule, rule is
   * returned unchanged.
   */
  private static Rule getRuleToCreate(Rule rule, MultiRule containingRule) {
    // find the first OrRule up to the containingRule
    Rule result = rule;
    Rule prev = result;
    while (result != containingRule && !(result instanceof OrRule)) {
      prev = result;
      result = result.getParentRule();
    }
    return prev;
  }

  private class MyRuleVisitor extends RuleVisitorBase {
    private final MultiRule myRuleOfInterest;
    private final Rule myRule;
    private final Rule myRuleToCreate;
    /**
     * Filled once in the constructor with the leaf rules that can end the rule of interest; used
     * to mark the "last" template flag.
     */
    private final HashSet<Rule> myTrailingRules = new HashSet<Rule>();

    public MyRuleVisitor(Set<ArrayList<Rule>> pathSet, GenerationContext context, MultiRule ruleOfInterest, Rule rule) {
      super(pathSet, context);
      myRule = rule;
      myRuleOfInterest = ruleOfInterest;
      // Computed once per visitor; each "create" entry in every template reuses it.
      myRuleToCreate = getRuleToCreate(rule, ruleOfInterest);
      myRuleOfInterest.getTrailingLeafRules(myTrailingRules);
    }
    
    /**
     * Emits nothing once past the rule of interest. Before it, emits a plain advance over the
     * referenced symbol. Inside it, also sets the "last" flag, and for the target leaf sets
     * "match" and the creation code.
     */
    public Object visitRoledRule(final RoledRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }

      Symbol symbol = r.getReferencedSymbol();
      VelocityContext vc = new VelocityContext();
      vc.put("type", getReturnType().getLeft().getGeneratedText());
      vc.put("eltype", symbol.getQualifiedElementType());
      // For a nonterminal the lookahead is every leaf that extends it; for a terminal it is the
      // symbol itself.
      HashSet lookahead = new HashSet();
      if (symbol instanceof Nonterminal) {
        ((Nonterminal) symbol).getAllExtendingLeaves(lookahead);
      }
      else {
        lookahead.add(symbol);
      }
      vc.put("lookahead", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), lookahead, myContext.getCodeWriter(), true));
      if (isBeforeRuleOfInterest()) {
        return myContext.getCodeWriter().expandTemplateToString("AddAfter.PsiAdvance", vc);
      }
      else {
        // "yes" when this roled rule can be the final element of the rule of interest; empty
        // otherwise.
        vc.put("last", myTrailingRules.contains(r) ? "yes" : "");
        if (r.equals(myRule)) {
          vc.put("match", "yes");
          vc.put("create", generateRuleCreation(myRuleToCreate, myRule));
          return myContext.getCodeWriter().expandTemplateToString("AddAfter.PsiAdvance", vc);
        }
        else {
          return myContext.getCodeWriter().expandTemplateToString("AddAfter.PsiAdvance", vc);
        }
      }
    }

    public Object visitPositiveStarRule(PositiveStarRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }

      Set psiFirst = r.getSubRule().getPsiFirst();
      VelocityContext vc = new VelocityContext();
      vc.put("lookahead", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true));
      // Entering before visiting the subrule makes nested roled rules take the "inside" branch.
      // Leaving afterwards makes every later sibling return empty text.
      if (r.equals(myRuleOfInterest)) {
        enterRuleOfInterest();
        vc.put("create", generateRuleCreation(myRuleToCreate, myRule));
      }
      vc.put("subrule", r.getSubRule().accept(this));
      if (r.equals(myRuleOfInterest)) {
        leaveRuleOfInterest();
      }
      vc.put("type", getReturnType().getLeft().getGeneratedText());
      return myContext.getCodeWriter().expandTemplateToString("PositiveStarRule.AddAfter", vc);
    }

    public Object visitStarRule(StarRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }

      Set psiFirst = r.getSubRule().getPsiFirst();
      VelocityContext vc = new VelocityContext();
      vc.put("lookahead", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true));
      if (r.equals(myRuleOfInterest)) {
        enterRuleOfInterest();
        vc.put("create", generateRuleCreation(myRuleToCreate, myRule));
      }
      vc.put("type", getReturnType().getLeft().getGeneratedText());
      vc.put("subrule", r.getSubRule().accept(this));
      if (r.equals(myRuleOfInterest)) {
        leaveRuleOfInterest();
      }
      return myContext.getCodeWriter().expandTemplateToString("StarRule.AddAfter", vc);
    }

    /**
     * Builds an if/else-if chain with one branch per alternative whose PSI-first lookahead text is
     * non-empty. Alternatives with empty lookahead are dropped and do not clear isFirst, so the
     * first emitted branch never starts with " else ". For example, alternatives with lookahead
     * "x", "" and "y" give two branches, x and then " else " y. No before/after check is made
     * here, so branches are still emitted after the rule of interest.
     */
    public Object visitOrRule(OrRule r) {
      List subRules = r.getSubRules();
      ArrayList actionList = new ArrayList();
      boolean isFirst = true;
      for (int i = 0; i < subRules.size(); i++) {
        Rule rule = (Rule)subRules.get(i);
        Set psiFirst = rule.getPsiFirst();
        StringBuffer sb = new StringBuffer();
        String s = Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true);
        if (!s.equals("")) {
          if (!isFirst) {
            sb.append(" else ");
          }
          sb.append("if (next != null && (");
          sb.append(s);
          sb.append(")) {\n");
          sb.append(rule.accept(this) + "\n");
          sb.append("}\n");
          actionList.add(sb.toString());
          isFirst = false;
        }
      }
      VelocityContext vc = new VelocityContext();
      vc.put("actionlist", actionList);
      return myContext.getCodeWriter().expandTemplateToString("OrRule.AddAfter", vc);
    }
  }

  private void generateUnsupportedWarning(String reason) {
    myStartNonterminal.getGrammar().getDiagnostics().addWarning(
      getSourceLine(),
      "Generation of complex AddAfter method is not supported yet. Details:" +
      reason
    );
  }

  public GeneratedAdderAfter(Nonterminal startNonterminal, String name, Pair<NamedValueType, Boolean> returnType, GeneratedMethod getter) {
    // The method name is "add" + name + "After", capitalized by the target language; the path and
    // source line come from the paired getter.
    super(startNonterminal, TargetLanguage.capitalizeMethodName("add" + name + "After"), returnType, getter.getGrammarPath(), getter.getSourceLine());
  }

  public String generate(CodeWriter writer) {
    VelocityContext vc = getContextForPrototype();
    Grammar.Path path = getGrammarPath();
    // Multi-step paths get kind "unsupported" and no "rule" entry.
    if (path.size() > 1) {
      vc.put("kind", "unsupported");
    }
    else {
      Set<ArrayList<Rule>> pathSet = new HashSet<ArrayList<Rule>>();
      // Roles are looked up by the constant name of the last path element's child role, and the
      // rule paths to any of them are collected.
      ArrayList<Role> roles = myStartNonterminal.getRolesByConstantName(getGrammarPath().getLastElement().getChildRole());
      myStartNonterminal.getRule().findPathsToRoles(pathSet, roles);
      if (pathSet.size() == 0) {
        throw new RuntimeException("Can't find any path to roles");
      }
      else if (pathSet.size() == 1) {
        ArrayList<Rule> rules = pathSet.iterator().next();
        Rule leafRule = rules.get(rules.size() - 1);
        MultiRule parentMultiRule = leafRule.getContainingMultiRule();
        // Without a containing multi rule, an error is recorded and the template expands without
        // "rule".
        if (parentMultiRule == null) {
          myStartNonterminal.getGrammar().getDiagnostics().addError(getSourceLine(), "Cannot find containing multi rule");
        }
        else {
          MyRuleVisitor visitor = new MyRuleVisitor(pathSet, new GenerationContext(writer, vc), parentMultiRule, leafRule);
          vc.put("rule", myStartNonterminal.getRule().accept(visitor));
        }
      }
    }

    return writer.expandTemplateToString("AddAfter", vc);
  }

  public boolean isSemantic() {
    return true;
  }

  public String generatePrototype(CodeWriter writer) {
    return writer.expandTemplateToString("AdderPrototype", getContextForPrototype());
  }
}
