/*
 * Generates a simple getter for one child role of the start nonterminal. It fills a Velocity
 * context with the return types, result variable name, role constant and cache settings, then
 * expands "GetterPlural" or "Getter" depending on the return type's plural flag.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.util.NamedValueTypeUtil;
import com.intellij.parserGen.util.Pair;

import org.apache.velocity.VelocityContext;

public class GeneratedGetter extends GeneratedMethod {
  private final Role myChildRole;

  public GeneratedGetter(Nonterminal startNonterminal, String name, Pair<NamedValueType, Boolean> returnType, Role childRole) {
    super(startNonterminal, name, returnType, childRole.getSourceLine());
    myChildRole = childRole;
  }

  public String generate(CodeWriter writer) {
    // The return type must be supplied at construction; a null value throws with the getter's
    // name.
    if (myReturnType == null) {
      throw new RuntimeException("type == null for " + myName);
    }
    boolean isPlural = myReturnType.getRight().booleanValue();

    VelocityContext vc = new VelocityContext();
    vc.put("returntype", generateReturnType(myReturnType));
    vc.put("returntypeEnumerable", generateReturnTypeEnumerable(myReturnType));
    vc.put("elemreturntype", generateElemReturnType());
    vc.put("resultname", NamedValueTypeUtil.getVariableName(getReturnType().getLeft()));
    vc.put("name", myName);
    vc.put("nameEnumerable", myName + ENUMERABLE_SUFFIX);
    vc.put("const", myChildRole.getConstantName());
    // Caching is on when the role carries the cached named parameter.
    vc.put("cached", (myChildRole.getNamedParameter(Role.CACHED_PARAMETER) != null) ? "yes" : "no");
    vc.put("cacheName", myChildRole.getCacheName());
    String getterTemplate = isPlural ? "GetterPlural" : "Getter";

    return writer.expandTemplateToString(getterTemplate, vc);
  }

  public boolean isSemantic() {
    return myReturnType.getLeft().isSemantic();
  }

  public Grammar.Path getGrammarPath() {
    // The path has one element: the start nonterminal plus this role's constant name.
    return new Grammar.Path(new Grammar.PathElem(myStartNonterminal, myChildRole.getConstantName()));
  }

  public String generatePrototype(CodeWriter writer) {
    return writer.expandTemplateToString("GetterPrototype", getContextForPrototype());
  }

  public String generatePrototypeEnumerable(CodeWriter writer) {
    // Singular getters have no enumerable variant, so they contribute empty text.
    if (!myReturnType.getRight().booleanValue()) {
      return "";
    }
    return writer.expandTemplateToString("GetterPrototype", getContextForPrototypeEnumerable());
  }
}
