/*
 * Emits a method from the "ToTreeNode" template, passing only the owner's fully qualified source
 * PSI interface name. It reports itself as semantic and has no grammar path.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.generator.CodeWriter;

import org.apache.velocity.VelocityContext;

public class SpecificToTreeNodeMethod extends GeneratedMethod {
  private final Nonterminal myOwner;

  public SpecificToTreeNodeMethod(Nonterminal ownerNonterminal) {
    myOwner = ownerNonterminal;
  }

  public boolean isSemantic() {
    return true;
  }

  public String generate(CodeWriter writer) {
    VelocityContext vc = new VelocityContext();
    vc.put("sourceinterface", myOwner.getFqSourcePsiInterfaceName());

    return writer.expandTemplateToString("ToTreeNode", vc);
  }

  public Grammar.Path getGrammarPath() {
    return null;
  }
}
