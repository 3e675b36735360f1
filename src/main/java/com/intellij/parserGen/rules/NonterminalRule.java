/*
 * Rule for one use of a nonterminal. It forwards FIRST-set, epsilon and phantom queries to the
 * nonterminal, caching some answers and using the inherited myReentered flag to stop recursion
 * through cyclic references. Uses of private nonterminals are inlined: reduce and
 * expandPrivateNonterminals bind this use's role arguments, expand the nonterminal's rule with
 * this use pushed on a context stack, then pop and unbind. For other nonterminals, generateParser
 * fills the NonterminalRule.Parser template. validatePsi and validateParser report mismatched
 * arguments, roles and types to Diagnostics.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Diagnostics;
import com.intellij.parserGen.Label;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.NonterminalParameter;
import com.intellij.parserGen.NonterminalTail;
import com.intellij.parserGen.NullNamedValueType;
import com.intellij.parserGen.ParameterBinding;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.TerminalSet;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.EnvironmentNames;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.velocity.VelocityContext;

public class NonterminalRule extends RoledRule {
  /**
   * Label built from the optional label text, the nonterminal and the role; labels skips it when
   * null.
   */
  private final Nonterminal myNonterminal;
  private final Label myLabel;

  /**
   * Actual parse-function arguments of this use, matched by position to the nonterminal's formal
   * parameters.
   */
  private String[] myParams = new String[0];

  /**
   * Linear search returning the first index whose argument equals the name, or -1.
   */
  public int getParameterPosition(String parameter) {
    for (int i = 0; i < myParams.length; i++) {
      String param = myParams[i];
      if (param.equals(parameter))
        return i;
    }
    return -1;
  }

  public String getParameter(int i) {
    return myParams[i];
  }

  /**
   * Skip-in-tree rules expand to null. For a private nonterminal, binding and push are undone in
   * reverse order after the nonterminal's rule is expanded, so the expansion sees this use's role
   * arguments and context.
   */
  public Rule expandPrivateNonterminals(ParameterBinding parameterBinding, Stack<NonterminalRule> context) {
    if (isSkipInTree())
      return null;
    if (myNonterminal.isPrivate()) {
      bindParameters(parameterBinding);
      context.push(this);
      Rule result = myNonterminal.getRule().expandPrivateNonterminals(parameterBinding, context);
      context.pop();
      unbindParameters(parameterBinding);
      return result;
    } else {
      return super.expandPrivateNonterminals(parameterBinding, context);
    }
  }

  /**
   * Use with no label, arguments, role or role arguments.
   */
  public NonterminalRule(Nonterminal nonterminal) {
    this(nonterminal, null, new String[]{}, null, new String[]{});
  }


  public NonterminalRule(Nonterminal nonterminal, String label, String[] params, Role role, String[] roleParams) {
    super(role);
    myNonterminal = nonterminal;
    // Needs myNonterminal assigned first, since the label is derived from it.
    myLabel = Label.createLabel(label, myNonterminal, role);
    myParams = params;
    myRoleParams = roleParams;
  }

  /**
   * Only private nonterminals are reduced. The expanded copy of the nonterminal's rule replaces
   * this use in the tree and is reduced while the bindings and context are still in place.
   * Non-private uses stay as they are.
   */
  public void reduce() {
    if (myNonterminal.isPrivate()) {
      ParameterBinding parameterBinding = new ParameterBinding();
      bindParameters(parameterBinding);
      Stack<NonterminalRule> context = new Stack<NonterminalRule>();
      context.push(this);
      Rule result = myNonterminal.getRule().expandPrivateNonterminals(parameterBinding, context);
      replaceBy(result);
      result.reduce();
      context.pop();
      unbindParameters(parameterBinding);
    }
  }

  /**
   * Role arguments: an entry starting with '@' names a value from the enclosing binding, others
   * are used literally (see bindParameters).
   */
  private String[] myRoleParams;

  public String[] getRoleParameters() {
    return myRoleParams;
  }

  public Nonterminal getNonterminal() {
    return myNonterminal;
  }

  /**
   * FIRST set of the nonterminal, filled by the first non-reentrant call to first.
   */
  private Set<TerminalOccurence> myCachedFirst = null;

  /**
   * A reentrant call adds nothing, so a cycle through this use contributes no terminals instead of
   * looping; later calls reuse the cached set.
   */
  public void first(Set<TerminalOccurence> result) {
    if (myReentered) return;
    if (myCachedFirst != null) {
      result.addAll(myCachedFirst);
      return;
    } else {
      myReentered = true;
      myCachedFirst = new HashSet<TerminalOccurence>();
      myNonterminal.first(myCachedFirst);
      result.addAll(myCachedFirst);
      myReentered = false;
    }
  }

  /**
   * Unlike first, not cached; recursion is cut off by the same reentry flag.
   */
  public void firstK(int k, Set<KSeq> result) {
    if (myReentered) return;
    myReentered = true;
    myNonterminal.getRule().firstK(k, result);
    myReentered = false;
  }

  /**
   * The separate calculated flag tells "computed as false" from "not computed yet".
   */
  private boolean myCachedFirstHasEpsilon = false;
  private boolean myFirstHasEpsilonCalculated = false;


  /**
   * A reentrant call answers false, so a cycle through this use does not by itself make it
   * nullable.
   */
  public boolean firstHasEpsilon() {
    if (myReentered) return false;
    if (myFirstHasEpsilonCalculated) return myCachedFirstHasEpsilon;
    myReentered = true;
    boolean result = myNonterminal.firstHasEpsilon();
    myFirstHasEpsilonCalculated = true;
    myCachedFirstHasEpsilon = result;
    myReentered = false;
    return result;
  }

  private String[] myCachedPhantoms = null;

  /**
   * The nonterminal's phantoms are formal parameter names. They are mapped to this usage's
   * arguments, and phantoms that are not formal parameters are dropped. For example, formals
   * (a, b), arguments (x, y) and phantoms {b, c} give {y}. Callers always get a copy, so they
   * cannot change the cache.
   */
  public String[] getPhantoms() {
    if (myReentered) return new String[]{};
    if (myCachedPhantoms != null) {
      String[] result = new String[myCachedPhantoms.length];
      System.arraycopy(myCachedPhantoms, 0, result, 0, myCachedPhantoms.length);
      return result;
    }
    HashMap formalToActual = new HashMap();

    NonterminalParameter[] parameters = myNonterminal.getParameters();
    // A count mismatch is a hard failure here, while validateParser only reports it as a
    // diagnostic.
    if (parameters.length != myParams.length)
      throw new RuntimeException("Incorrect number of parameters in " + toString());

    // The flag is set only after the count check, so a thrown exception does not leave it set.
    myReentered = true;
    for (int i = 0; i < parameters.length; i++) {
      NonterminalParameter parameter = parameters[i];
      formalToActual.put(parameter.getName(), myParams[i]);
    }
    String[] formalPhantoms = myNonterminal.getPhantoms();
    ArrayList<String> parameterPhantoms = new ArrayList<String>();
    for (int i = 0; i < formalPhantoms.length; i++) {
      String param = formalPhantoms[i];
      String actualParam = (String) formalToActual.get(param);
      if (actualParam != null)
        parameterPhantoms.add(actualParam);

    }
    myCachedPhantoms = parameterPhantoms.toArray(new String[parameterPhantoms.size()]);
    myReentered = false;

    String[] copy = new String[myCachedPhantoms.length];
    System.arraycopy(myCachedPhantoms, 0, copy, 0, myCachedPhantoms.length);
    return copy;
  }


  /**
   * Each open tail gets this nonterminal's FIRST set appended, with the epsilon flag from
   * firstHasEpsilon. A new tail starting at this nonterminal is then added to the set.
   */
  public void updateTails(Set nonterminalTails) {
    for (Iterator iterator = nonterminalTails.iterator(); iterator.hasNext();) {
      NonterminalTail nonterminalTail = (NonterminalTail) iterator.next();
      nonterminalTail.getTail().append(new TerminalSet(getFirst(), firstHasEpsilon()));
    }
    nonterminalTails.add(new NonterminalTail(myNonterminal));
  }

  public void labels(List list) {
    if (myLabel != null)
      list.add(myLabel);
  }


  /**
   * Prints the nonterminal, then the role if any, then arguments; arguments x and y append
   * "[x,y]".
   */
  public void print(StringBuffer buffer) {
    myNonterminal.print(buffer);
    if (getRole() != null)
      getRole().print(buffer);
    if (myParams.length > 0) {
      buffer.append("[");
      boolean first = true;
      for (int i = 0; i < myParams.length; i++) {
        if (!first)
          buffer.append(",");
        buffer.append(myParams[i]);
        first = false;
      }
      buffer.append("]");
    }
  }

  /**
   * A private nonterminal becomes a bare call statement with no label or tree code. Otherwise the
   * template gets the call, "yes"/"no" for essential, the element type, label code and tree-add
   * code.
   */
  public String generateParser(boolean isEssential, GeneratorHelper helper, CodeWriter printer) {
    if(myNonterminal.isPrivate())
      return generateParseFunctionCall(helper, printer) + ";\n";
    VelocityContext vc = new VelocityContext();
    vc.put("parse", generateParseFunctionCall(helper, printer));
    vc.put("essential", isEssential ? "yes" : "no");
    vc.put("elemtype", myNonterminal.getQualifiedElementType());
    vc.put("label", generateLabel(myLabel, printer));
    vc.put("treeadd", generateTreeAdd(printer));
    return printer.expandTemplateToString("NonterminalRule.Parser", vc);
  }


  public String getErrorMessage() {
    return "'" + myNonterminal.getName() + "' expected";
  }


  /**
   * A nonterminal reference can always fail to match.
   */
  public boolean canFail() {
    return true;
  }


  public Rule[] getFirstSubRules() {
    return new Rule[0];
  }


  /**
   * Builds "name(args)". A private nonterminal's function takes the result variable first, so
   * every argument is comma-prefixed; private with a, b gives "name(<result>, a, b)", non-private
   * gives "name(a, b)".
   */
  private String generateParseFunctionCall(GeneratorHelper helper, CodeWriter printer) {
    StringBuffer sb = new StringBuffer();
    sb.append(helper.generateNonterminalParserName(myNonterminal, printer));
    sb.append("(");
    if (myNonterminal.isPrivate())
      sb.append(EnvironmentNames.getVarResultName());

    for (int i = 0; i < myParams.length; i++) {
      String param = myParams[i];
      if (myNonterminal.isPrivate() || i > 0)
        sb.append(", ");
      sb.append(param);
    }
    sb.append(")");
    return sb.toString();
  }


  public String toString() {
    return myNonterminal.toString();
  }

  public void psiFirst(Set result) {
    psiFirst(myNonterminal, result);
  }

  /**
   * Only a matching role yields creation code, and it marks in the context that a child was added;
   * otherwise null.
   */
  public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
    VelocityContext vc = new VelocityContext();
    if (checkRole(role)) {
      context.setChildHasBeenAdded(true);
      return printer.expandTemplateToString("ElementCreation.NonterminalRule.MatchedRole", vc);
    }
    return null;
  }


  /**
   * Only private or interface nonterminals are looked through; any other nonterminal answers
   * false. A reentrant call also answers false.
   */
  public boolean psiFirstHasEpsilon() {
    if (myReentered) return false;
    if (!myNonterminal.isPrivate() && !myNonterminal.isInterface()) return false;
    myReentered = true;
    boolean result = myNonterminal.getRule().psiFirstHasEpsilon();
    myReentered = false;
    return result;
  }

  public void bindParameters(ParameterBinding roleBinding) {
    String[] paramValues = new String[myRoleParams.length];
    for (int i = 0; i < paramValues.length; i++) {
      String paramValue;
      if (myRoleParams[i].startsWith("@"))
        paramValue = roleBinding.getParameterValue(myRoleParams[i].substring(1));
      else
        paramValue = myRoleParams[i];
      paramValues[i] = paramValue;
    }
    roleBinding.bindParameters(myNonterminal.getRoleParameters(), paramValues);
  }

  /**
   * Undoes the latest bindParameters once the expansion is finished.
   */
  public void unbindParameters(ParameterBinding roleBinding) {
    roleBinding.unbindParameters();
  }

  public String generateGetChildRole(CodeWriter printer) {
    return myNonterminal.generateGetChildRole(getRole() == null ? null : getRole().getConstantName(), printer);
  }

  public void validatePsi(Diagnostics diagnostics) {
    boolean roleParamsOk = true;
    if(myRoleParams.length > 0 && !myNonterminal.isPrivate()) {
      diagnostics.addError(this, "Error: role parameters can not be specified for non-private nonterminal " + myNonterminal.getName());
      roleParamsOk = false;
    }
    // Checked only if the first check passed, so a non-private nonterminal with role arguments
    // gets one error.
    if(roleParamsOk && myRoleParams.length != myNonterminal.getRoleParameters().length) {

          diagnostics.addError(this, "Number of role parameters in the usage of the nonterminal " + myNonterminal.getName() +
                                      " and its definition do not match");
    }
  }

  public void validateParser(Diagnostics diagnostics) {
    super.validateParser(diagnostics);
    if (myNonterminal.isUndefined())
      diagnostics.addError(this, "Usage of undefined nonterminal " + myNonterminal.getName());
    else {
      NonterminalParameter[] ntParams = myNonterminal.getParameters();
      if (getRole() != null && myNonterminal.isPrivate())
        diagnostics.addError(this, "Role cannot be associated with private nonterminal " + myNonterminal.getName());

      if (myParams.length != ntParams.length)
        diagnostics.addError(this, "Number of parse function arguments in the usage of the nonterminal " + myNonterminal.getName() +
                                    " and its definition do not match");
      // Types are compared only over the shorter list, so a count mismatch is reported once and
      // extra arguments are not type-checked.
      for (int i = 0; i < Math.min(myParams.length, ntParams.length); i++) {
        NonterminalParameter formalParam = ntParams[i];
        String actualParam = myParams[i];
        // The literal "null" gets the null type; other arguments are looked up in the owner's
        // name-to-type map, and an unknown name is only a warning.
        NamedValueType actualParamType = actualParam.equals("null") ? NullNamedValueType.NULL_TYPE :
                getOwner().getNameToTypeMap().get(actualParam);
        NamedValueType formalParamType = formalParam.getType();
        if (actualParamType == null) {
          diagnostics.addWarning(this, "Undefined rule argument " + actualParam +
                                        " in the usage of the nonterminal " + myNonterminal.getName());
        } else if (!formalParamType.isSuperTypeFor(actualParamType))
          diagnostics.addWarning(this, "Type of the rule parameter \"" + formalParam.getName() + "\"" +
                  " is not a supertype for the rule argument " + "\"" + actualParam + "\"");
      }
    }
  }

  /**
   * The role takes its return type from the referenced nonterminal.
   */
  public void setReturnTypeForRole() {
    if (getRole() != null)
      getRole().obtainReturnType(myNonterminal);
  }

  public Symbol getReferencedSymbol() {
    return getNonterminal();
  }

  public Object accept(RuleVisitor visitor) {
    return visitor.visitNonterminalRule(this);
  }

}
