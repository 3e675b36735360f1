/*
 * Generates the source text of a setter for one child role of a nonterminal, in one of two shapes.
 * When the grammar path taken from the getter has more than one element, generate splits it at the
 * start nonterminal and hands the write to the setter already registered on the last nonterminal
 * for that role. Otherwise it gathers every role sharing the target's constant name, plus the
 * roled siblings of a plain alternative, and finds the rule paths to them. It then walks the start
 * rule with MyRuleVisitor, whose inherited state machine marks the part to create or match. Each
 * rule kind returns template-expanded text that its parent embeds.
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
import com.intellij.parserGen.rules.OrRule;
import com.intellij.parserGen.rules.QuestionRule;
import com.intellij.parserGen.rules.RoledRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

/**
 * Generates the setter for one role, named "Set" plus the getter's name, with the method-name
 * capitalization of TargetLanguage applied. It takes the grammar path and source line from the
 * matching getter, so both methods walk the same path.
 */
public class GeneratedSetter extends GeneratedWriteMethodBase {
  public GeneratedSetter(Nonterminal nonterminal, String name, Pair<NamedValueType, Boolean> returnType,
                         GeneratedMethod getter) {
    super(nonterminal, TargetLanguage.capitalizeMethodName("Set" + name), returnType, getter.getGrammarPath(), getter.getSourceLine());
  }

  /**
   * Builds the code that steps over one child element. The lookahead set is the symbol itself for
   * a terminal, or every extending leaf for a nonterminal. Both flags reach the template as "yes"
   * or an empty string, and "cancreate" is false only when the symbol is a nonterminal that is an
   * interface.
   */
  private static String generatePsiAdvance(Symbol elementSymbol, boolean isMatched, boolean needCreate, GenerationContext context) {
    Set lookAhead = new HashSet();
    if (elementSymbol instanceof Nonterminal) {
      Nonterminal nonterminal = (Nonterminal)elementSymbol;
      nonterminal.getAllExtendingLeaves(lookAhead);
    } else {
      lookAhead.add(elementSymbol);
    }

    // Cloning gives this call its own context, so the per-element keys set below are not written
    // into the shared common context.
    VelocityContext vc = (VelocityContext) context.getCommonContext().clone();
    vc.put("create", needCreate?"yes":"");
    vc.put("match", isMatched?"yes":"");
    vc.put("eltype", elementSymbol.getQualifiedElementType());
    vc.put("cancreate", (!(elementSymbol instanceof Nonterminal) || !((Nonterminal)elementSymbol).isInterface()));
    vc.put("lookahead", Rule.generatePsiLookahead(elementSymbol.getGrammar(), lookAhead, context.getCodeWriter(), true));
    return context.getCodeWriter().expandTemplateToString("SetChild.PsiAdvance", vc);
  } 

  /**
   * True when every alternative is a RoledRule; an OrRule with no alternatives also counts as
   * simple.
   */
  private static boolean isSimpleOrRule(OrRule r) {
    List subRules = r.getSubRules();
    for (int i = 0; i < subRules.size(); i++) {
      Rule rule = (Rule)subRules.get(i);
      if (!(rule instanceof RoledRule)) {
        return false;
      }
    }
    
    return true;
  }

  /**
   * Renders the setter body, overriding roled leaves, alternatives and optional parts; every other
   * rule kind is rendered by RuleVisitorBase.
   */
  private class MyRuleVisitor extends RuleVisitorBase {
    /**
     * The last rule of each path, meaning the roled rules the setter targets; visitOrRule uses it
     * to spot a choice whose alternatives hold every target.
     */
    private Set<Rule> myPathEnds = new HashSet<Rule>();

    public MyRuleVisitor(Set<ArrayList<Rule>> paths, GenerationContext context) {
      super(paths, context);
      Iterator<ArrayList<Rule>> iterator = paths.iterator();
      while (iterator.hasNext()) {
        ArrayList<Rule> rules = iterator.next();
        // Each path must be non-empty, since its last element is read.
        myPathEnds.add(rules.get(rules.size() - 1));
      }
    }

    /**
     * A leaf that ends a path opens and closes a region around itself, so it is rendered with both
     * match and create set. A leaf inside an enclosing region gets create only. Once the outermost
     * region closes, later leaves render nothing.
     */
    public Object visitRoledRule(RoledRule r) {
      if (isAfterRuleOfInterest())  {
        return "";
      }
      enterLeafRule(r);
      String result = generatePsiAdvance(r.getReferencedSymbol(), isEndOfPath(r), isInRuleOfInterest(), myContext);
      leaveLeafRule(r);
      return result;
    }

    public Object visitOrRule(OrRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }

      List subRules = r.getSubRules();
      // The choice itself becomes the region of interest only if its alternatives include every
      // path end and all of them are plain roled rules.
      boolean isRuleOfInterest = subRules.containsAll(myPathEnds);
      isRuleOfInterest &= isSimpleOrRule(r);

      if (isRuleOfInterest) {
        enterRuleOfInterest();
      }

      ArrayList actionList = new ArrayList();
      Rule ruleOnPath = null;

      boolean isFirst = true;
      for (int i = 0; i < subRules.size(); i++) {
        Rule rule = (Rule)subRules.get(i);
        // Only the first alternative lying on any path is kept; it decides the "singular" branch
        // below.
        if (isOnPath(rule) && ruleOnPath == null) {
          ruleOnPath = rule;
        }
        Set psiFirst = rule.getPsiFirst();
        StringBuffer sb = new StringBuffer();
        String s = Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true);
        // Alternatives with an empty lookahead get no branch, and " else " is added only after a
        // branch has been emitted. Example: lookaheads "x", "" and "y" yield "if (x) {...}" and "
        // else if (y) {...}".
        if (!s.equals("")) {
          if (!isFirst) {
            sb.append(" else ");
          }
          sb.append("if (");
          sb.append(s);
          sb.append(") {\n");
          // Alternatives are visited in order, and each visit can change the shared region state
          // seen by the next one.
          sb.append(rule.accept(this) + "\n");
          sb.append("}\n");
          
          actionList.add(sb.toString());
          isFirst = false;
        }
      }


      VelocityContext vc = new VelocityContext();
      vc.put("actionlist", actionList);
      vc.put("create", isInRuleOfInterest()?"yes":"");
      if (ruleOnPath != null) {
        Set psiFirst = ruleOnPath.getPsiFirst();
        // With exactly one PSI first symbol, the on-path alternative is visited again after the
        // loop to fill "subrule", and that symbol's element type is passed; otherwise only an
        // empty "singular" is set.
        boolean psiSingular = (psiFirst.size() == 1);
        vc.put("singular", psiSingular?"yes":"");
        if (psiSingular) {
          vc.put("subrule", ruleOnPath.accept(this));
          vc.put("eltype", ((Symbol)psiFirst.iterator().next()).getQualifiedElementType());
        }
      }
      
      // The region is left only after all alternatives and the extra subrule are rendered, so all
      // of them are generated inside it.
      if (isRuleOfInterest) {
        leaveRuleOfInterest();
      }
      
      return myContext.getCodeWriter().expandTemplateToString("OrRule.SetChild", vc);
    }

    /**
     * An optional part on a path is rendered inside its own region with create set, and gets the
     * same singular/eltype keys as an alternative. An off-path optional part is rendered under
     * whatever state currently holds.
     */
    public Object visitQuestionRule(QuestionRule r) {
      if (isAfterRuleOfInterest()) {
        return "";
      }
      Set psiFirst = r.getSubRule().getPsiFirst();
      boolean psiSingular = (psiFirst.size() == 1);
      VelocityContext vc = new VelocityContext();
      vc.put("lookahead", Rule.generatePsiLookahead(myStartNonterminal.getGrammar(), psiFirst, myContext.getCodeWriter(), true));
      if (isOnPath(r)) {
        vc.put("create", "yes");
        enterRuleOfInterest();
        vc.put("subrule", r.getSubRule().accept(this));
        // If this was the outermost region, leaving it moves the state to after, so later siblings
        // render as empty strings.
        leaveRuleOfInterest();
        vc.put("singular", psiSingular?"yes":"");
        if (psiFirst.size() == 1) {
          vc.put("eltype", ((Symbol)psiFirst.iterator().next()).getQualifiedElementType());
        }
      } else {
        vc.put("subrule", r.getSubRule().accept(this));
      }
      return myContext.getCodeWriter().expandTemplateToString("QuestionRule.SetChild", vc);
    }


  }

  public String generate(CodeWriter writer) {
    VelocityContext vc = getContextForPrototype();

    Grammar.Path path = getGrammarPath();
    // More than one element means the role sits below another nonterminal, so the write is
    // delegated down the path instead of rendering rules here.
    if (path.size() > 1) {
      Pair<Grammar.Path, Grammar.Path> splittedPath = path.split(myStartNonterminal);
      Grammar.PathElem[] bottomUpPath = splittedPath.getLeft().getPathAsArray();
      Grammar.PathElem[] topDownPath = splittedPath.getRight().getPathAsArray();

      List<String> stepsUp = new ArrayList<String>();
      List<String> stepsDown = new ArrayList<String>();

      // Every element of the bottom-up part contributes its source PSI interface name.
      for (int i = 0; i < bottomUpPath.length; i++) {
        stepsUp.add(bottomUpPath[i].getNonterminal().getFqSourcePsiInterfaceName());
      }

      // The loop stops one short because each step names the next element's interface as
      // "childtype". Example: a top-down part of 3 gives 2 steps, 0 to 1 and 1 to 2.
      for (int i = 0; i < topDownPath.length - 1; i++) {
        VelocityContext tempVc = new VelocityContext();
        tempVc.put("type", topDownPath[i].getNonterminal().getPsiStubName());
        tempVc.put("role", topDownPath[i].getChildRole());
        tempVc.put("childtype", topDownPath[i + 1].getNonterminal().getFqSourcePsiInterfaceName());
        stepsDown.add(writer.expandTemplateToString("Setter.Complex.StepDown", tempVc));
      }

      Grammar.PathElem lastElem = topDownPath[topDownPath.length - 1];
      GeneratedMethod setter =
        lastElem.getNonterminal().getGenerationInfo().getSetterByConstantName(lastElem.getChildRole());

      // A missing setter is reported against this setter's source line. The template is still
      // expanded, but without lasttype, setter and paramtype.
      if (setter == null) {
        myStartNonterminal.getGrammar().getDiagnostics().addError(
          getSourceLine(),
          "Cannot find Set method in the nonterminal \"" + lastElem.getNonterminal().getName() +
          "\"" + " for child role:" + "\"" + lastElem.getChildRole() + "\"");
      }
      else {
        vc.put("lasttype", lastElem.getNonterminal().getPsiStubName());
        vc.put("setter", setter.getName());
        // The parameter type is the left part of the found setter's return type pair.
        vc.put("paramtype", setter.getReturnType().getLeft().getGeneratedText());
      }

      vc.put("stepsUp", stepsUp);
      vc.put("stepsDown", stepsDown);

      return writer.expandTemplateToString("Setter.Complex", vc);
    }

    Set<ArrayList<Rule>> pathSet = new HashSet<ArrayList<Rule>>();
    // Several roles can share one constant name; all of them become targets.
    ArrayList<Role> roles = myStartNonterminal.getRolesByConstantName(getGrammarPath().getLastElement().getChildRole());
    HashSet<Role> rolesSet = new HashSet<Role>(roles);
    for (int i = 0; i < roles.size(); i++) {
      Role role = roles.get(i);
      Rule parentRule = role.getRule().getParentRule();
      // When a role's rule sits directly in an OrRule, every roled sibling is added too, so paths
      // are also found to the other alternatives. Each non-roled sibling adds a warning, once for
      // each role that reaches it.
      if (parentRule instanceof OrRule) {
        List subRules = parentRule.getSubRules();
        for (int j = 0; j < subRules.size(); j++) {
          Rule subRule = (Rule)subRules.get(j);
          if (subRule instanceof RoledRule) {
            rolesSet.add(((RoledRule)subRule).getRole());
          } 
          else {
            myStartNonterminal.getGrammar().getDiagnostics().addWarning(parentRule, "Generation of setters for complex alternatives is not fully supported yet");
          }
        }
      }
    }
    // Fills pathSet with one rule list per reachable target role; the visitor reads these lists.
    myStartNonterminal.getRule().findPathsToRoles(pathSet, rolesSet);
    MyRuleVisitor visitor = new MyRuleVisitor(pathSet, new GenerationContext(writer, vc));

    vc.put("rule", myStartNonterminal.getRule().accept(visitor));
    return writer.expandTemplateToString("Setter", vc);
  }

  public boolean isSemantic() {
    return true;
  }
}
