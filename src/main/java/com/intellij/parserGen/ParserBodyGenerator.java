/*
 * Contract for objects that name a parsing function and write its body text through the generator
 * helper and code writer.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

public interface ParserBodyGenerator {
  public String getParsingFunctionName();
  public String generateParserBody(GeneratorHelper helper, CodeWriter printer);
}
