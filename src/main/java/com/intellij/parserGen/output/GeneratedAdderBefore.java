/*
 * Generates an "add…Before" write method: the prototype context plus the base class's "stepsDown"
 * code, expanded with the "AddBefore" template, while the prototype uses the shared
 * "AdderPrototype" template.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.TargetLanguage;
import com.intellij.parserGen.util.Pair;

import org.apache.velocity.VelocityContext;

public class GeneratedAdderBefore extends GeneratedWriteMethodBase {
  public GeneratedAdderBefore(Nonterminal startNonterminal, String name, Pair<NamedValueType, Boolean> returnType, GeneratedMethod getter) {
    // The method name is "add" + name + "Before", capitalized by the target language; the grammar
    // path and source line are copied from the getter.
    super(startNonterminal, TargetLanguage.capitalizeMethodName("add" + name + "Before"), returnType, getter.getGrammarPath(), getter.getSourceLine());
  }

  public String generate(CodeWriter writer) {
    VelocityContext vc = getContextForPrototype();
    vc.put("stepsDown", generateStepsDown(writer));
    return writer.expandTemplateToString("AddBefore", vc);
  }

  public boolean isSemantic() {
    return true;
  }

  public String generatePrototype(CodeWriter writer) {
    return writer.expandTemplateToString("AdderPrototype", getContextForPrototype());
  }
}
