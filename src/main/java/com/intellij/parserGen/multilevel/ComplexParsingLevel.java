/*
 * Generates the parse function for one precedence level of a multilevel nonterminal, built from an
 * array of LevelElement alternatives. getCommonHead splits the elements into those whose leading
 * nonterminal is the level's own nonterminal and all the others. generateParserBody emits the
 * others as plain alternatives and falls back to calling the next level's function. It then wraps
 * the first group in a loop that keeps extending the parsed result while lookahead matches one of
 * them. The inherited myNext link must be set before generateParserBody runs, because the body
 * calls into it; MultilevelParserGenerator.addLevel sets it.
 */
package com.intellij.parserGen.multilevel;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.ParserBodyGenerator;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.EnvironmentNames;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.rules.NonterminalRule;
import com.intellij.parserGen.rules.OrRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.TerminalOccurence;
import com.intellij.parserGen.util.Pair;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.velocity.VelocityContext;

public class ComplexParsingLevel extends ParsingLevel {

  private Nonterminal myNonterminal;
  /**
   * The nonterminal's parser function name with the level name appended, e.g. "parseExpr" and
   * "Sum" give "parseExprSum".
   */
  private final String myParsingFunctionName;
  private final LevelElement[] myLevelElements;


  private final ParserBodyGenerator myParserBodyGenerator = new MyParserBodyGenerator();

  ComplexParsingLevel(Nonterminal nonterminal, String name, LevelElement[] levelElements) {
    myNonterminal = nonterminal;
    myParsingFunctionName = myNonterminal.getParserFunctionName() + name;
    myLevelElements = levelElements;
  }

  /**
   * Each element's set is computed after its leading nonterminal is removed, so the union holds
   * the tokens that can follow a head here.
   */
  public Set getFirst() {
    HashSet first = new HashSet();
    for (int i = 0; i < myLevelElements.length; i++) {
      LevelElement levelElement = myLevelElements[i];
      first.addAll(levelElement.getFirst());
    }
    return first;
  }

  /**
   * Matches on the element's own nonterminal, not on its head; SimpleParsingLevel uses this to
   * keep nonterminals owned by a level out of its own alternatives.
   */
  public boolean contains(final Nonterminal nt) {
    for (int i = 0; i < myLevelElements.length; i++) {
      LevelElement levelElement = myLevelElements[i];
      if (levelElement.getNonterminal().equals(nt)) {
        return true;
      }
    }
    return false;
  }

  public static class NoCommonHeadError extends RuntimeException{
    public NoCommonHeadError(final String message) {
      super(message);
    }
  }

  public ParserBodyGenerator getParserBodyGenerator() {
    return myParserBodyGenerator;
  }

  public String getParsingFunctionName() {
    return myParsingFunctionName;
  }

  /**
   * The left list keeps the elements whose first sub rule is this level's nonterminal, in array
   * order. Everything else goes right, including elements whose rule starts with a terminal,
   * because their head is null and never equals myNonterminal.
   */
  private Pair<List<LevelElement>, List<LevelElement>> getCommonHead() {
    final List<LevelElement> recursiveElements = new ArrayList<LevelElement>();
    final List<LevelElement> nonRecursiveElements = new ArrayList<LevelElement>();
    for (int i = 0; i < myLevelElements.length; i++) {
      LevelElement levelElement = myLevelElements[i];
      final Nonterminal head = levelElement.getHead();
      if (myNonterminal.equals(head)) {
        recursiveElements.add(levelElement);
      } else {
        nonRecursiveElements.add(levelElement);
      }
    }
    return Pair.create(recursiveElements, nonRecursiveElements);
 

  }

  private class MyParserBodyGenerator implements ParserBodyGenerator {
    public String getParsingFunctionName() {
      return myParsingFunctionName;
    }

    public String generateParserBody(GeneratorHelper helper, CodeWriter printer) {
      final Pair<List<LevelElement>, List<LevelElement>> commonHead = getCommonHead();
      final List<LevelElement> recursiveElements = commonHead.getLeft();
      final List<LevelElement> nonRecursiveElements = commonHead.getRight();

      StringBuffer sb = new StringBuffer();
      // With no non-recursive elements, no alternatives and no enclosing else block are emitted,
      // and the body starts directly with the call to the next level.
      final boolean hasNonrecursiveRules = nonRecursiveElements.size() > 0;
      final boolean hasRecursiveRules = recursiveElements.size() > 0;
      if (hasNonrecursiveRules) {
        final List<Rule> nonRecursiveRules = new ArrayList<Rule>();
        for (Iterator iterator = nonRecursiveElements.iterator(); iterator.hasNext();) {
          LevelElement levelElement = (LevelElement)iterator.next();
          // Each non-recursive element is offered as one alternative that calls the parser of its
          // whole nonterminal.
          final NonterminalRule nonterminalRule = new NonterminalRule(levelElement.getNonterminal());
          nonterminalRule.setSkipInTree(true);
          nonRecursiveRules.add(nonterminalRule);
        }

        HashSet<Symbol> expectedSymbols = new HashSet<Symbol>();
        OrRule.generateAlternatives(nonRecursiveRules, sb, expectedSymbols, helper, printer, myNonterminal.getGrammar(), true);
        // The else opened here holds the next-level call and the loop. It is closed at the end of
        // the method under the same hasNonrecursiveRules test, so the two checks must stay in
        // step.
        sb.append("else {\n");
      }

      VelocityContext vc = new VelocityContext();
      // For the last complex level this is the simple level's function, because addLevel points
      // every new level at it until a later level is added.
      vc.put("parse", myNext.getParserBodyGenerator().getParsingFunctionName() + "()");
      sb.append(printer.expandTemplateToString("ComplexParsingLevel.ParserBody.CommonHead", vc) + "\n");
      if(hasRecursiveRules) {
        sb.append(EnvironmentNames.getRestartLevelLabelName() + ":\n");
        sb.append("while (true) {\n");
        sb.append(helper.generateGetTokenType(printer));
        // Every recursive element is tried in array order, so an earlier element wins when lookahead
        // sets overlap. The final else break ends the loop on a token that starts none of them.
        for (int i = 0; i < recursiveElements.size(); i++) {
          LevelElement levelElement = recursiveElements.get(i);
          if(i > 0) sb.append(" else ");
          sb.append("if (");
          Set<TerminalOccurence> levelFirst = levelElement.getFirst();
          sb.append(helper.generateLookaheadCheck(levelFirst, printer));
          sb.append(") {\n");
          // isRecursive is true here. LevelElement gets both this level's and the next level's
          // function names and picks one for nested references to the common nonterminal,
          // according to its associativity.
          sb.append(levelElement.generateParser(myNonterminal, myParsingFunctionName, myNext.getParsingFunctionName(), true, helper, printer) + "\n");
          sb.append("}");
        }
        sb.append(" else break;\n");
        sb.append("}\n");
      }
      if(hasNonrecursiveRules) {
        sb.append("}");
      }
      return sb.toString();
    }
  }
}
