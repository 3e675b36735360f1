/*
 * Forwards each GeneratorHelper call unchanged to one wrapped helper and returns that helper's
 * string. A subclass can override single generation steps and inherit the rest from the wrapped
 * helper. The delegate is the only state and is not checked for null, so a null delegate makes
 * every method throw NullPointerException.
 */
package com.intellij.parserGen.generator;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.Terminal;
import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.Set;

public class DelegatingGeneratorHelper implements GeneratorHelper {
  /**
   * Package-private and not final, so code in this package can swap the target after construction;
   * every call reads the current value.
   */
  GeneratorHelper myDelegate;

  public DelegatingGeneratorHelper(GeneratorHelper delegate) { myDelegate = delegate; }

  public String generateGetTokenType(CodeWriter printer) {
    return myDelegate.generateGetTokenType(printer);
  }

  public String generateLookaheadCheck(Set<TerminalOccurence> first, CodeWriter printer) {
    return myDelegate.generateLookaheadCheck(first, printer);
  }

  public String generateNotInFollowCheck(Set<TerminalOccurence> follow, CodeWriter printer, boolean withContextFollow) {
    return myDelegate.generateNotInFollowCheck(follow, printer, withContextFollow);
  }

  public String generateMatch(Terminal terminal, String specialChecking, CodeWriter outputStream) {
    return myDelegate.generateMatch(terminal, specialChecking, outputStream);
  }

  public String generateSkip(CodeWriter outputStream) {
    return myDelegate.generateSkip(outputStream);
  }

  public String generateUnmatchedToken(Set<Symbol> expectedSymbols, CodeWriter outputStream, boolean discardResult) {
    return myDelegate.generateUnmatchedToken(expectedSymbols, outputStream, discardResult);
  }

  public String generateFollowsFailure(Set<Terminal> expectedTerminals, CodeWriter outputStream) {
    return myDelegate.generateFollowsFailure(expectedTerminals, outputStream);
  }

  public String generateNonterminalParserName(Nonterminal nt, CodeWriter printer) {
    return myDelegate.generateNonterminalParserName(nt, printer);
  }
}
