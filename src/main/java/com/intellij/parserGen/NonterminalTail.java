/*
 * Tracks, for one nonterminal, the set of terminal sequences that can follow it while the grammar
 * is walked. Static helpers work on whole sets of tails. splitFuture makes independent copies for
 * n branches, appendTerminal and appendEpsilon extend every tail in place, and mergeFutures folds
 * the branch copies back into the original set. A walk therefore splits, extends each branch, then
 * merges.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class NonterminalTail {
  final Nonterminal myNonterminal;
  TerminalSet myTail;

  public NonterminalTail(final Nonterminal nonterminal) {
    myNonterminal = nonterminal;
    // A new tail starts from an empty TreeSet with the flag set to true, the same shape that
    // appendEpsilon appends.
    myTail = new TerminalSet(new TreeSet(), true);
  }

  private NonterminalTail(final Nonterminal nonterminal, final TerminalSet tail) {
    myNonterminal = nonterminal;
    myTail = tail;
  }

  public TerminalSet getTail() {
    return myTail;
  }

  public Nonterminal getNonterminal() {
    return myNonterminal;
  }

  /**
   * The clone gets its own TerminalSet object, so appending to the clone does not replace or
   * extend this tail's set object.
   */
  NonterminalTail getClone() {
    TerminalSet tail = new TerminalSet(myTail.hasEmptyElement(), myTail.getTerminalOccurences());
    return new NonterminalTail(myNonterminal, tail);
  }

  /**
   * Every branch gets a clone of every tail. With 3 tails and n = 2, the result is 2 sets of 3
   * clones each. The input set itself is not changed.
   */
  public static Set[] splitFuture(final Set nonterminalTails, final int n) {
    Set[] result = new Set[n];
    for (int i = 0; i < n; i++) {
      result[i] = new HashSet();
      Iterator iterator = nonterminalTails.iterator();
      while (iterator.hasNext()) {
        NonterminalTail nonterminalTail = (NonterminalTail)iterator.next();
        result[i].add(nonterminalTail.getClone());
      }
    }
    return result;
  }

  /**
   * The input set is cleared first and then refilled from all branches. NonterminalTail keeps
   * identity equality, so the 3 tails from the example above come back as 6 distinct elements in a
   * hash set.
   */
  public static void mergeFutures(final Set nonterminalTails, final Set[] futures) {
    nonterminalTails.clear();
    for (int i = 0; i < futures.length; i++) {
      Set future = futures[i];
      nonterminalTails.addAll(future);
    }
  }

  public static void appendEpsilon(final Set nonterminalTails) {
    TerminalSet empty = new TerminalSet(new HashSet(), true);
    Iterator iterator = nonterminalTails.iterator();
    while (iterator.hasNext()) {
      NonterminalTail nonterminalTail = (NonterminalTail)iterator.next();
      nonterminalTail.getTail().append(empty);
    }
  }

  /**
   * Mutates each tail's set in place; no tail is copied.
   */
  public static void appendTerminal(final Terminal terminal, final Set nonterminalTails) {
    Iterator iterator = nonterminalTails.iterator();
    while (iterator.hasNext()) {
      NonterminalTail nonterminalTail = (NonterminalTail)iterator.next();
      nonterminalTail.getTail().append(new TerminalOccurence(terminal));
    }
  }
}
