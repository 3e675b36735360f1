package com.intellij.parserGen.generator;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.velocity.VelocityContext;

/**
 * Expands the templates of the target language through the engine of MyVelocity. A template name
 * such as "Grammar.Parser" is resolved by TargetLanguage.getTemplateName. A null context is
 * replaced by an empty one, because Velocity fails on the first reference in a null context.
 */
public class CodeWriter {
  private PrintWriter myWriter;

  public CodeWriter(PrintWriter writer) {
    myWriter = writer;
  }

  /**
   * Writes the expansion into the underlying writer.
   */
  public void expandTemplate(String name, VelocityContext vc) {
    merge(name, vc, myWriter);
    myWriter.flush();
  }

  public String expandTemplateToString(String name, VelocityContext vc) {
    StringWriter writer = new StringWriter();
    merge(name, vc, writer);
    return writer.toString();
  }

  public void close() {
    myWriter.close();
  }

  private static void merge(String name, VelocityContext vc, Writer writer) {
    try {
      MyVelocity.getInstance().getTemplate(TargetLanguage.getTemplateName(name))
        .merge(vc != null ? vc : new VelocityContext(), writer);
    }
    catch (Exception e) {
      throw new RuntimeException("Cannot expand template " + name + ": " + e, e);
    }
  }
}
