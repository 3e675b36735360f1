/*
 * Pairs the CodeWriter that receives generated output with a Velocity context shared by generation
 * steps; the one-argument constructor supplies a fresh, empty VelocityContext.
 */
package com.intellij.parserGen.generator;

import org.apache.velocity.VelocityContext;

public class GenerationContext {
  private CodeWriter myCodeWriter;
  private VelocityContext myCommonContext;

  public GenerationContext(CodeWriter writer, VelocityContext context) {
    myCodeWriter = writer;
    myCommonContext = context;
  }

  public GenerationContext(CodeWriter writer) {
    myCodeWriter = writer;
    myCommonContext = new VelocityContext();
  }

  public CodeWriter getCodeWriter() {
    return myCodeWriter;
  }

  public VelocityContext getCommonContext() {
    return myCommonContext;
  }
}
