/*
 * Generates the last level of a multilevel nonterminal: a choice among the nonterminals that
 * extend it but belong to no complex level. getSimpleNonterminals recomputes that set from the
 * shared level list on each call. getFirst instead caches the union of their first sets on first
 * use. The generated function is named after the nonterminal with "Simple" appended.
 */
package com.intellij.parserGen.multilevel;

import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.ParserBodyGenerator;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.rules.NonterminalRule;
import com.intellij.parserGen.rules.OrRule;
import com.intellij.parserGen.rules.Rule;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class SimpleParsingLevel extends ParsingLevel {
  private final Nonterminal myNonterminal;
  private final ArrayList myOtherLevels;

  public SimpleParsingLevel(final Nonterminal nonterminal, final ArrayList otherLevels) {
    myNonterminal = nonterminal;
    // This is MultilevelParserGenerator's own list, so it grows as levels are added; every entry
    // is cast to ComplexParsingLevel when it is read.
    myOtherLevels = otherLevels;
    myParsingFunctionName = myNonterminal.getParserFunctionName() + "Simple";
  }

  /**
   * Computed once, so levels added after the first getFirst call do not remove their nonterminals
   * from it.
   */
  Set myCachedFirst = null;
  public Set getFirst() {
    if(myCachedFirst == null) {
      myCachedFirst = new HashSet();
      final Nonterminal[] simpleNonterminals = getSimpleNonterminals();
      for (int i = 0; i < simpleNonterminals.length; i++) {
        Nonterminal simpleNonterminal = simpleNonterminals[i];
        simpleNonterminal.first(myCachedFirst);
      }
    }
    return myCachedFirst;
  }

  public ParserBodyGenerator getParserBodyGenerator() {
    return myParserBodyGenerator;
  }

  public String getParsingFunctionName() {
    return myParsingFunctionName;
  }

  private final ParserBodyGenerator myParserBodyGenerator = new MyParserBodyGenerator();
  private String myParsingFunctionName;

  // nonterminals that cannot be parsed in more complex functions
  private Nonterminal[] getSimpleNonterminals() {
    final Nonterminal[] extendingNonterminals = myNonterminal.getExtendingNonterminals();
    final ArrayList result = new ArrayList();
    NEXT:
    for (int i = 0; i < extendingNonterminals.length; i++) {
      Nonterminal extendingNonterminal = extendingNonterminals[i];
      for (int j = 0; j < myOtherLevels.size(); j++) {
        ComplexParsingLevel complexParsingLevel = (ComplexParsingLevel) myOtherLevels.get(j);
        if(complexParsingLevel.contains(extendingNonterminal)) continue NEXT;
      }
      result.add(extendingNonterminal);
    }
    return (Nonterminal[]) result.toArray(new Nonterminal[result.size()]);
  }

  private class MyParserBodyGenerator implements ParserBodyGenerator {
    public String getParsingFunctionName() {
      return myParsingFunctionName;
    }

    public String generateParserBody(GeneratorHelper helper, CodeWriter printer) {
      final Nonterminal[] simpleNonterminals = getSimpleNonterminals();
      final ArrayList nonterminalRules = new ArrayList();
      for (int i = 0; i < simpleNonterminals.length; i++) {
        Nonterminal simpleNonterminal = simpleNonterminals[i];
        nonterminalRules.add(new NonterminalRule(simpleNonterminal));
      }
      // The alternatives follow the order of getExtendingNonterminals, minus those contained in
      // any complex level.
      OrRule orRule = new OrRule((Rule[]) nonterminalRules.toArray(new Rule[nonterminalRules.size()]));
      orRule.setSkipInTree(true);
      orRule.setOwner(myNonterminal);
      return orRule.generateParser(helper, printer);

    }
  }
}
