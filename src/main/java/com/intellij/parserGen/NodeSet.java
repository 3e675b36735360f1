/*
 * Collects rendered bitset declarations for a grammar and emits them all in one template
 * expansion. Token sets and element sets are deduplicated by set equality in two separate maps.
 * Each new set is named after its map's current size, while FIRST bitsets are added every time
 * they are requested. All rendered strings go into one list in call order, so generateTokenBitsets
 * includes only those added before it runs.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import org.apache.velocity.VelocityContext;

public class NodeSet {
  /**
   * Keys are compared by set equality, so an equal set built elsewhere reuses the name. A set
   * changed after insertion may no longer be found.
   */
  private final HashMap<Set, String> myTokenSetToBitsetName = new HashMap<Set, String>();
  private final HashMap<Set, String> myElementSetToBitsetName = new HashMap<Set, String>();
  /**
   * Holds rendered declarations from all three add paths, in the order they were added.
   */
  private final ArrayList<String> myTokenBitsets = new ArrayList<String>();
  private Grammar myGrammar;

  public NodeSet(Grammar grammar) {
    myGrammar = grammar;
  }

  public void generateTokenBitsets(CodeWriter writer) {
    VelocityContext vc = new VelocityContext();
    vc.put("stubpackage", myGrammar.getOptions().getParserPackage());
    vc.put("name", "TokenBitsets");
    ArrayList bitsets = new ArrayList();
    // Copies the list so the template receives a separate raw ArrayList.
    for (Iterator<String> iter = myTokenBitsets.iterator(); iter.hasNext();) {
      String bitset = iter.next();
      bitsets.add(bitset);
    }
    vc.put("bitsets", bitsets);

    writer.expandTemplate("Grammar.Bitsets", vc);
  }

  public String generateElementSet(CodeWriter writer, Set elementSet) {
    String bitset = myElementSetToBitsetName.get(elementSet);
    if (bitset != null) {
      return bitset;
    }

    // Numbering is per map: the third distinct element set becomes "ElementBitset_2", independent
    // of the token-set counter.
    String name = "ElementBitset_" + Integer.toString(myElementSetToBitsetName.size());
    addSymbolBitset(name, elementSet, writer);
    myElementSetToBitsetName.put(elementSet, name);
    return name;
  }

  public String generateTokenBitset(CodeWriter writer, Set<TerminalOccurence> termset) {
    String bitset = myTokenSetToBitsetName.get(termset);
    if (bitset != null) {
      return bitset;
    }

    // For example, the first token set gets "TokenBitset_0", and any equal set passed later
    // returns that same name without rendering again.
    String name = "TokenBitset_" + Integer.toString(myTokenSetToBitsetName.size());
    addTokenBitset(name, termset, writer);
    myTokenSetToBitsetName.put(termset, name);
    return name;
  }

  public void addAllFirstBitsets(CodeWriter writer, Collection<Nonterminal> nonterminals) {
    Iterator<Nonterminal> iterator = nonterminals.iterator();
    while (iterator.hasNext()) {
      Nonterminal nonterminal = iterator.next();
      // Names come from nonterminal names and are not checked against earlier calls, so calling
      // this twice renders each FIRST bitset twice.
      String name = "FIRST_" + nonterminal.getName();
      TreeSet<TerminalOccurence> first = new TreeSet<TerminalOccurence>();
      nonterminal.first(first);
      addTokenBitset(name, first, writer);
    }
  }

  private void addTokenBitset(String name, Set<TerminalOccurence> termset, CodeWriter writer) {
    VelocityContext vc = new VelocityContext();

    ArrayList tokenTypes = new ArrayList();
    for (Iterator<TerminalOccurence> iter = termset.iterator(); iter.hasNext();) {
      // Each entry is written as token type package, interface name and element type joined by
      // dots.
      Terminal term = iter.next().getTerminal();
      tokenTypes.add(myGrammar.getOptions().getTokenTypePackageName()
         + "."
         + term.getTypeInterfaceName()
         + "."
         + term.getElementType());
    }

    vc.put("name", name);
    vc.put("tokentypes", tokenTypes);
    String newBitSet = writer.expandTemplateToString("Grammar.TokenBitset", vc);

    myTokenBitsets.add(newBitSet);
  }

  private void addSymbolBitset(String name, Set symbolset, CodeWriter writer) {
    VelocityContext vc = new VelocityContext();
    ArrayList tokenTypes = new ArrayList();

    for (Iterator iterator = symbolset.iterator(); iterator.hasNext();) {
      Symbol symbol = (Symbol) iterator.next();
      tokenTypes.add(symbol.getQualifiedElementType());
    }

    vc.put("name", name);
    vc.put("tokentypes", tokenTypes);
    vc.put("stubpackage", myGrammar.getOptions().getPsiStubsPackageName());
    // Element sets use the same template as token sets; only the extra stubpackage value differs.
    String newBitSet = writer.expandTemplateToString("Grammar.TokenBitset", vc);
    myTokenBitsets.add(newBitSet);
  }
}
