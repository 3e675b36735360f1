/*
 * Base of each level in the chain: it exposes the first set, body generator and function name, and
 * holds myNext, the level this one falls through to.
 */
package com.intellij.parserGen.multilevel;

import com.intellij.parserGen.ParserBodyGenerator;

import java.util.Set;

public abstract class ParsingLevel {
  protected ParsingLevel myNext;

  public final void setNext(final ParsingLevel next) {
    myNext = next;
  }

  public abstract Set getFirst();

  public abstract ParserBodyGenerator getParserBodyGenerator();

  public abstract String getParsingFunctionName();
}
