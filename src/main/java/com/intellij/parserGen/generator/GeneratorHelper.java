/*
 * Declares the code-fragment builders used by the parser generator. Each method takes grammar data
 * (sets of terminal occurrences or symbols, a terminal, or a nonterminal) together with a
 * CodeWriter, and returns a String. Whether an implementation writes to the writer, returns text,
 * or both is left to that implementation.
 */
package com.intellij.parserGen.generator;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.Terminal;
import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.Set;

public interface GeneratorHelper {
  String generateGetTokenType(CodeWriter printer);
  String generateLookaheadCheck(Set<TerminalOccurence> first, CodeWriter printer);
  String generateNotInFollowCheck(Set<TerminalOccurence> follow, CodeWriter printer, boolean withContextFollow);
  String generateMatch(Terminal terminal, String specialChecking, CodeWriter outputStream);
  String generateSkip(CodeWriter outputStream);
  String generateUnmatchedToken(Set<Symbol> expectedSymbols, CodeWriter outputStream, boolean discardResult);
  String generateFollowsFailure(Set<Terminal> expectedTerminals, CodeWriter outputStream);
  String generateNonterminalParserName(Nonterminal nt, CodeWriter printer);
}
