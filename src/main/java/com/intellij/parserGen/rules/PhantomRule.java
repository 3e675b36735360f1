/*
 * PhantomRule matches no input: it refers to a named value of the nonterminal that owns it. Its
 * first sets add no terminal, first-k adds only the empty sequence, and it never fails. When
 * private nonterminals are expanded, its referenced name is rewritten by following argument
 * positions up the stack of enclosing calls. The resolved name is then looked up in the owner's
 * name-to-type map to find the symbol used for PSI lookahead, element creation and validation.
 * Parser and child-role code come from Velocity templates filled with the optional flag, the name
 * and the role.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Diagnostics;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.ParameterBinding;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;
import java.util.Stack;

import org.apache.velocity.VelocityContext;

/**
 * A rule that stands for a named parameter value, printed as "&name". It matches no tokens, so its
 * first sets hold no terminal, it always derives the empty sequence and it never fails.
 */
public class PhantomRule extends RoledRule {
  /**
   * Parameter or label name this rule refers to; an expanded copy holds the name resolved in the
   * outermost caller the walk reaches.
   */
  private String myReferencedName;
  /**
   * Set through setIsOptional, which QuestionRule calls on its sub-rule, and passed to the parser
   * template as "yes" or "no".
   */
  private boolean myIsOptional;

  public PhantomRule(final String referencedName, final Role role) {
    super(role);
    myReferencedName = referencedName;
  }

  public void setReturnTypeForRole() {
    if (getRole() != null) {
      getRole().obtainReturnType(this);
    }
  }

  public Rule expandPrivateNonterminals(final ParameterBinding parameterBinding, final Stack<NonterminalRule> context) {
    // A rule skipped in the tree has no place in the expansion, and returning null drops it.
    if (isSkipInTree()) return null;
    final PhantomRule rule = (PhantomRule)super.expandPrivateNonterminals(parameterBinding, context);
    String currParam = myReferencedName;
    // The walk tracks a position, not a name. For example, if the name is the owner's parameter 1
    // and the innermost call passes x as argument 1, x is looked up among that caller's
    // parameters. If x is parameter 0 there, the next outer call's argument 0 is read.
    int currParamPos = getOwner().getParameterPosition(currParam);
    // Follow the parameter through the chain of enclosing private nonterminals
    for (int i = context.size() - 1; i >= 0; i--) {
      NonterminalRule currRule = context.get(i);
      currParam = context.get(i).getParameter(currParamPos);
      // An argument written literally as "null" means no value reaches this phantom, so it is
      // removed from the expansion.
      if (currParam.equals("null")) {
        return null;
      }
      currParamPos = currRule.getOwner().getParameterPosition(currParam);
      // The argument is not a parameter of the caller. If it is a label there, the name resolves
      // to that label and the walk stops. Otherwise an error is reported, and the walk stops too.
      if (currParamPos == -1) {
        if (currRule.getOwner().isLabelDefined(currParam)) {
          break;
        }
        getOwner().getGrammar().getDiagnostics().addError(this, "Cannot find symbol " + currParam + " in the nonterminal " +
                                                                currRule.getOwner().getName());
        break;
      }
    }
    // Only the copy is renamed; this rule keeps its own name for later expansions in other
    // contexts.
    rule.myReferencedName = currParam;
    return rule;
  }

  public void first(final Set<TerminalOccurence> result) {
  }

  public void firstK(final int k, final Set<KSeq> result) {
    // Matching nothing, the rule contributes just the empty k-sequence.
    result.add(KSeq.epsilon(k));
  }

  public boolean firstHasEpsilon() {
    return true;
  }

  public String[] getPhantoms() {
    return new String[]{myReferencedName};
  }

  public void print(final StringBuffer buffer) {
    buffer.append("&");
    buffer.append(myReferencedName);
    if (getRole() != null) {
      getRole().print(buffer);
    }
  }

  public void updateTails(final Set nonterminalTails) {
  }

  /**
   * The isEssential flag is not used here; only the optional flag, the resolved name and the
   * tree-add code reach the template.
   */
  public String generateParser(final boolean isEssential, final GeneratorHelper helper, final CodeWriter printer) {
    final VelocityContext vc = new VelocityContext();
    vc.put("optional", myIsOptional ? "yes" : "no");
    vc.put("name", myReferencedName);
    vc.put("treeadd", generateTreeAdd(printer));
    return printer.expandTemplateToString("PhantomRule.Parser", vc);
  }

  public Rule[] getFirstSubRules() {
    return new Rule[]{};
  }

  public boolean canFail() {
    return false;
  }

  public String generateGetChildRole(final CodeWriter printer) {
    final VelocityContext vc = new VelocityContext();
    vc.put("roleflag", getRole() != null ? "yes" : "no");
    vc.put("role", getRole() != null ? getRole().getConstantName() : "");
    vc.put("advance", generatePsiAdvance(printer));
    return printer.expandTemplateToString("PhantomRule.GetChildRole", vc);
  }

  public String getReferencedName() {
    return myReferencedName;
  }

  public void psiFirst(final Set result) {
    // A nonterminal contributes its own PSI first set, another symbol is added directly, and an
    // unresolved name adds nothing.
    final Symbol symbol = getReferencedSymbol();
    if (symbol instanceof Nonterminal) {
      psiFirst((Nonterminal)symbol, result);
    }
    else if (symbol != null) {
      result.add(symbol);
    }
  }

  public String generateCreateElementWithRole(final CodeWriter printer, final Role role, final TraversalContext context) {
    // Returns "" when the name has no type or symbol. For a nonterminal it returns null unless the
    // given role matches this rule's role. A terminal symbol always uses the terminal template.
    final NamedValueType type = getOwner().getNameToTypeMap().get(myReferencedName);
    final Symbol symbol = type == null ? null : type.getSymbol();
    if (symbol != null) {
      final VelocityContext vc = new VelocityContext();
      vc.put("eltype", symbol.getElementType());
      vc.put("stubpackage", symbol.getGrammar().getOptions().getTokenTypePackageName());
      String templateName;
      if (symbol instanceof Nonterminal) {
        if (checkRole(role)) {
          templateName = "ElementCreation.NonterminalRule.MatchedRole";
        }
        else {
          templateName = null;
        }
      }
      else {
        templateName = "ElementCreation.TerminalRule";
      }
      return templateName == null ? null : printer.expandTemplateToString(templateName, vc);
    }
    else {
      return "";
    }
  }

  public boolean psiFirstHasEpsilon() {
    // The rule stands for a child in the tree unless it is skipped, so only a skipped phantom lets
    // PSI lookahead pass through empty.
    return isSkipInTree();
  }

  public void setIsOptional(final boolean value) {
    myIsOptional = value;
  }

  public String getErrorMessage() {
    return "error message Not implemented yet";
  }

  public Object accept(final RuleVisitor visitor) {
    return visitor.visitPhantomRule(this);
  }

  public Nonterminal getReferencedNonterminal() {
    final Symbol s = getReferencedSymbol();
    return s instanceof Nonterminal ? (Nonterminal)s : null;
  }

  public Symbol getReferencedSymbol() {
    final NamedValueType type = getOwner().getNameToTypeMap().get(myReferencedName);
    if (type != null) {
      return type.getSymbol();
    }
    return null;
  }

  public void validateParser(final Diagnostics diagnostics) {
    super.validateParser(diagnostics);
    final NamedValueType type = getOwner().getNameToTypeMap().get(getReferencedName());
    if (type == null) {
      // Each name used by a phantom must be declared in the owner's name-to-type map; the other
      // lookups in this class return null or "" when it is not.
      diagnostics.addError(this, "Usage of undeclared parameter " + getReferencedName() + " in nonterminal " + getOwner().getName());
    }
  }
}
