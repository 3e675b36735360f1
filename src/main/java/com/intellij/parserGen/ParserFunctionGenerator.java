/*
 * Contract for emitting a complete parser function of a given function type around the body
 * supplied by a ParserBodyGenerator.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

public interface ParserFunctionGenerator {
  public void generateParserFunction (ParserBodyGenerator bodyGenerator, String functionType,
                                      GeneratorHelper helper, CodeWriter printer);
}
