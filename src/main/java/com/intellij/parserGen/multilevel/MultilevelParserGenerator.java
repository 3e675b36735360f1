/*
 * Builds the chain of parse functions for a nonterminal split into precedence levels. The
 * constructor registers the generator with the nonterminal and creates a SimpleParsingLevel that
 * shares the live level list. addLevel appends ComplexParsingLevels in order, links each to the
 * next one, and points the last at the simple level. generateParsers emits an entry function named
 * after the nonterminal that forwards to the first level, then one function per complex level,
 * then the simple level's function.
 */
package com.intellij.parserGen.multilevel;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.NonterminalParameter;
import com.intellij.parserGen.ParserBodyGenerator;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.DelegatingGeneratorHelper;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.rules.NonterminalRule;

import java.util.ArrayList;

public class MultilevelParserGenerator {

  private final Nonterminal myNonterminal;
  private final ArrayList myLevels;
  private final SimpleParsingLevel mySimpleParsingLevel;

  public MultilevelParserGenerator(final Nonterminal nonterminal) {
    myNonterminal = nonterminal;
    myLevels = new ArrayList();
    myNonterminal.setMultilevelParserGenerator(this);

    // The simple level keeps this same list, not a copy, so it sees levels added later when it
    // works out which extending nonterminals remain for it.
    mySimpleParsingLevel = new SimpleParsingLevel(myNonterminal, myLevels);
  }

  /**
   * Call order sets the chain: the first level added is called by the entry function, and each
   * level falls through to the one added after it. For example, adding "Sum" then "Product" gives
   * entry, then Sum, then Product, then Simple.
   */
  public void addLevel(final String name, final LevelElement[] elements) {
    ParsingLevel last = null;
    if(!myLevels.isEmpty()) last = (ParsingLevel)myLevels.get(myLevels.size() - 1);
    ParsingLevel newLevel = new ComplexParsingLevel(myNonterminal, name, elements);
    myLevels.add(newLevel);
    // Set on every new level so the most recent level always falls through to the simple level;
    // the previous last level is then repointed at the new one.
    newLevel.setNext(mySimpleParsingLevel);
    if(last != null) {
      last.setNext(newLevel);
    }
  }

  /**
   * The simple level always comes last, so with no levels added, index 0 is the simple level.
   */
  public ParsingLevel[] getLevels() {
    final ArrayList levels = new ArrayList(myLevels);
    levels.add(mySimpleParsingLevel);
    return (ParsingLevel[]) levels.toArray(new ParsingLevel[myLevels.size()]);
  }

  public String generateParsers(GeneratorHelper helper, CodeWriter printer) {
    StringBuffer sb = new StringBuffer();
    sb.append(myNonterminal.generateParserFunction(myParserBodyGenerator, true, helper, printer));

    for (int i = 0; i < myLevels.size(); i++) {
      ParsingLevel parsingLevel = (ParsingLevel) myLevels.get(i);
      sb.append(myNonterminal.generateParserFunction(parsingLevel.getParserBodyGenerator(), false, helper, printer));
    }
    sb.append(myNonterminal.generateParserFunction(mySimpleParsingLevel.getParserBodyGenerator(), true, helper, printer));
    return sb.toString();
  }

  private final MyParserBodyGenerator myParserBodyGenerator = new MyParserBodyGenerator();

  class MyParserBodyGenerator implements ParserBodyGenerator {
    public String getParsingFunctionName() {
      return myNonterminal.getParserFunctionName();
    }

    public String generateParserBody(GeneratorHelper helper, CodeWriter printer) {
      // Resolved when the body is generated, so levels must be added before this; with none added,
      // the entry forwards straight to the simple level.
      final String parsingFunctionName =
        getLevels()[0].getParserBodyGenerator().getParsingFunctionName();
      final NonterminalParameter[] parameters = myNonterminal.getParameters();
      final ArrayList formals = new ArrayList();
      for (int i = 0; i < parameters.length; i++) {
        NonterminalParameter parameter = parameters[i];
        formals.add(parameter.getName());
      }
      // A rule referring to the nonterminal itself, given the names of that nonterminal's own
      // parameters.
      final NonterminalRule nonterminalRule = new NonterminalRule(myNonterminal,
                                                                 null,
                                                                 (String[]) formals.toArray(new String[formals.size()]),
                                                                 null, null);
      nonterminalRule.setSkipInTree(true);
      // Only the self-reference is renamed to the first level's function; other nonterminals keep
      // the name from the wrapped helper.
      return nonterminalRule.generateParser(new DelegatingGeneratorHelper(helper) {
        public String generateNonterminalParserName(final Nonterminal nt, final CodeWriter printer) {
          if(!myNonterminal.equals(nt)) {
            return super.generateNonterminalParserName(nt, printer);
          } else {
            return parsingFunctionName;
          }
        }
      }, printer);

    }
  }
}
