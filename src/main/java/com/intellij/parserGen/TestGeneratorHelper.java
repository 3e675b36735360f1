/*
 * Implements GeneratorHelper by emitting short fixed pseudo-code strings instead of real parser
 * code. Each method turns lookahead sets, matched terminals or expected symbols into one line of
 * text built from their toString. None of the methods uses its CodeWriter argument, nor the
 * specialChecking, withContextFollow or discardResult flags. Both failure methods go through
 * generateException, which lists the expected terminals sorted and space-separated inside a
 * SyntaxError throw.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class TestGeneratorHelper implements GeneratorHelper {
  /**
   * The class keeps no state, so one shared object serves all callers.
   */
  public static GeneratorHelper INSTANCE = new TestGeneratorHelper();

  public String generateGetTokenType(CodeWriter printer) {
    return "lookahead = getTokenType;\n";
  }

  /**
   * Joins one equality test per occurrence with "||" in the set's own iteration order, unlike the
   * follow check, which sorts first. Two occurrences give lookahead == "x"||lookahead == "y",
   * where x and y are their toString text. An empty set yields an empty string.
   */
  public String generateLookaheadCheck(Set<TerminalOccurence> first, CodeWriter printer) {
    final StringBuffer sb = new StringBuffer();
    ArrayList<TerminalOccurence> list = new ArrayList<TerminalOccurence>(first);
    for(int i = 0; i < list.size(); i++) {
      TerminalOccurence s = list.get(i);
      if(i > 0) sb.append("||");
      sb.append("lookahead == \"" + s + "\"");
    }
    return sb.toString();
  }

  /**
   * Sorts the occurrences, then lists their terminals comma-separated inside !isFollowIn(...). The
   * same terminal reached through two occurrences is listed twice.
   */
  public String generateNotInFollowCheck(Set<TerminalOccurence> follow, CodeWriter printer, boolean withContextFollow) {
    StringBuffer sb = new StringBuffer();
    sb.append("!isFollowIn(");
    ArrayList list = new ArrayList(follow);
    Collections.sort(list);
    for(int i = 0; i < list.size(); i++) {
      Terminal terminal = ((TerminalOccurence)list.get(i)).getTerminal();

      if(i > 0) sb.append(", ");

      sb.append(terminal);
    }
    sb.append(")");
    return sb.toString();
  }

  public String generateMatch(Terminal terminal, String specialChecking, CodeWriter outputStream) {
    return "advance(" + terminal + ");\n";
  }

  public String generateSkip(CodeWriter outputStream) {
    return "skip();";
  }

  /**
   * Expands each expected symbol into terminals. Terminals are kept as they are. Any other symbol
   * is cast to Nonterminal, and the terminals of its first occurrences are collected. The HashSet
   * drops duplicates before generateException sorts them.
   */
  public String generateUnmatchedToken(Set<Symbol> expectedSymbols, CodeWriter outputStream, boolean discardResult) {
    Set<Terminal> expectedTerminals = new HashSet<Terminal>();

    for(Iterator iterator = expectedSymbols.iterator(); iterator.hasNext();) {
      Symbol symbol = (Symbol)iterator.next();
      if (symbol instanceof Terminal) {
        expectedTerminals.add((Terminal)symbol);
      }
      else {
        TreeSet<TerminalOccurence> set = new TreeSet<TerminalOccurence>();
        ((Nonterminal)symbol).first(set);

        for(Iterator<TerminalOccurence> innerIterator = set.iterator(); innerIterator.hasNext();) {
          TerminalOccurence item = innerIterator.next();
          expectedTerminals.add(item.getTerminal());
        }
      }
    }

    return generateException("SyntaxError", expectedTerminals, outputStream);
  }

  /**
   * Terminals are sorted by their natural order. Two expected terminals print as throw new
   * SyntaxError(x y), and an empty set gives throw new SyntaxError();.
   */
  private String generateException(String exceptionName, Set<Terminal> expectedTerminals, CodeWriter outputStream) {
    StringBuffer sb = new StringBuffer();
    sb.append("throw new " + exceptionName + "(");

    ArrayList sortedTerms = new ArrayList(expectedTerminals);

    Collections.sort(sortedTerms);
    for(Iterator iterator = sortedTerms.iterator(); iterator.hasNext();) {
      Terminal terminal = (Terminal)iterator.next();
      sb.append(terminal.toString());
      if (iterator.hasNext()) sb.append(" ");
    }
    sb.append(");");
    return sb.toString();
  }

  public String generateFollowsFailure(Set<Terminal> expectedTerminals, CodeWriter outputStream) {
    return generateException("SyntaxError", expectedTerminals, outputStream);
  }

  public String generateNonterminalParserName(Nonterminal nt, CodeWriter printer) {
    return nt.getParserFunctionName();
  }
}
