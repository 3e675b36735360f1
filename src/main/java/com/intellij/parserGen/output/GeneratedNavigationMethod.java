/*
 * Generated method that navigates from a node of the parameter type back along a getter's grammar
 * path. The constructor names it "getBy" plus the getter name, inverts the path and computes the
 * return type from the inverted path. It takes the start nonterminal from the role on the original
 * path's last element. generate then expands the NavigationMethod template around a non-enumerable
 * getter body built from that path.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.TargetLanguage;

import org.apache.velocity.VelocityContext;

public class GeneratedNavigationMethod extends GeneratedMethod {
  private Grammar.Path myGrammarPath;
  private NamedValueType myParameterType;
  private final boolean myIsSemantic;

  public GeneratedNavigationMethod(String getterName, Grammar.Path path, NamedValueType paramType, boolean isSemantic) {
    final Nonterminal lastNonterminal = path.getLastElement().getNonterminal();
    final Role startRole = lastNonterminal.getRoleByConstantName(path.getLastElement().getChildRole());
    // When no role matches, myStartNonterminal keeps its default, and it is later used to split
    // the path.
    if (startRole != null) {
      myStartNonterminal = startRole.getNonterminal();
    }
    myName = getNavigationMethodNameByGetterName(getterName);
    myGrammarPath = path.invert();
    myParameterType = paramType;
    myReturnType = calcReturnType(null);
    myIsSemantic = isSemantic;
  }

  /**
   * Example: getter "Body" gives the capitalized form of "getByBody".
   */
  public static String getNavigationMethodNameByGetterName(String getterName) {
    return TargetLanguage.capitalizeMethodName("getBy" + getterName);
  }

  public String generate(CodeWriter writer) {
    calcReturnType(null);
    VelocityContext vc = new VelocityContext();
    vc.put("name", getName());
    vc.put("returntype", generateReturnTypeForNavigator(myReturnType));
    vc.put("paramtype", myParameterType.getGeneratedText());
    vc.put("body", generateGetterBody(writer, false));
    // This flag uses "no" for the single case, whereas the other template flags use an empty
    // string.
    vc.put("ismultiple", isMultiple() ? "yes" : "no");
    if (isMultiple()) {
      vc.put("elementreturntype", myReturnType.getLeft().getGeneratedText());
    }
    return writer.expandTemplateToString("NavigationMethod", vc);
  }

  public boolean isSemantic() {
    return myIsSemantic;
  }

  /**
   * Navigation methods unify only with navigation methods whose parameter type is equal; names are
   * not compared.
   */
  protected boolean unifies(GeneratedMethod method) {
    return method instanceof GeneratedNavigationMethod && myParameterType.equals(((GeneratedNavigationMethod)method).myParameterType);
  }

  public NamedValueType getParameterType() {
    return myParameterType;
  }

  public Grammar.Path getGrammarPath() {
    return myGrammarPath;
  }
}
