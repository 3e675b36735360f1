/*
 * Generated method that removes an element reached through an existing getter, reusing that
 * getter's grammar path and source line. Its body and prototype come from the Remover and
 * RemoverPrototype templates filled with the inherited type and name context.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.util.Pair;

import org.apache.velocity.VelocityContext;

public class GeneratedRemover extends GeneratedWriteMethodBase {

  public GeneratedRemover(Nonterminal startNonterminal, String name, Pair<NamedValueType, Boolean> returnType,
                          GeneratedMethod getter) {
    // The name gains a prefix, e.g. "Item" becomes "RemoveItem".
    super(startNonterminal, "Remove" + name, returnType, getter.getGrammarPath(), getter.getSourceLine());
  }

  public String generate(CodeWriter writer) {
    VelocityContext vc = getContextForPrototype();
    return writer.expandTemplateToString("Remover", vc);
  }

  public boolean isSemantic() {
    return true;
  }

  public String generatePrototype(CodeWriter codeWriter) {
    // Uses the RemoverPrototype template instead of the inherited WriteMethodPrototype.
    return codeWriter.expandTemplateToString("RemoverPrototype", getContextForPrototype());
  }
}
