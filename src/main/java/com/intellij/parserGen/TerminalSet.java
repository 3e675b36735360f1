/*
 * Holds a sorted set of terminal occurrences plus a flag saying whether the empty sequence
 * (epsilon) belongs to the set. The append methods implement concatenation: elements are added
 * only while the set can still be empty. union merges another set and reports whether anything
 * changed, which lets a caller repeat until nothing does. Elements go into a TreeSet with no
 * comparator, so TerminalOccurence must be Comparable. getTerminals maps occurrences to their
 * terminals, collapsing duplicates.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

/**
 * Ordered set of terminal symbols
 */

public class TerminalSet {
  private final TreeSet<TerminalOccurence> mySet;
  private boolean myHasEmptyElement;

  /**
   * Copies the elements into a new TreeSet, so later changes to the argument do not affect this
   * set.
   */
  public TerminalSet(Set<TerminalOccurence> set, boolean hasEmptyElement) {
    mySet = new TreeSet<TerminalOccurence>();
    Iterator iterator = set.iterator();
    while (iterator.hasNext()) {
      TerminalOccurence terminalOccurence = (TerminalOccurence) iterator.next();
      mySet.add(terminalOccurence);
    }
    myHasEmptyElement = hasEmptyElement;
  }

  /**
   * Same as the other constructor with the arguments swapped; it copies through the TreeSet copy
   * constructor.
   */
  public TerminalSet(boolean hasEmptyElement, Set<TerminalOccurence> set) {
      mySet = new TreeSet<TerminalOccurence>(set);
    myHasEmptyElement = hasEmptyElement;
  }

  public TreeSet<Terminal> getTerminals() {
    TreeSet<Terminal> result = new TreeSet<Terminal>();
    Iterator<TerminalOccurence> iterator = mySet.iterator();
    while (iterator.hasNext()) {
      TerminalOccurence terminalOccurence = iterator.next();
      result.add(terminalOccurence.getTerminal());
    }
    return result;
  }

  /**
   * Returns the internal set itself, so changes made by the caller alter this TerminalSet.
   */
  public TreeSet<TerminalOccurence> getTerminalOccurences() {
    return mySet;
  }

  public boolean hasEmptyElement() {
    return myHasEmptyElement;
  }

  /**
   * If this set cannot be empty, nothing after it can start the sequence, so the call does
   * nothing. Otherwise the other set's occurrences are added and emptiness is inherited from it.
   * For example, {a, epsilon} followed by {b} gives {a, b} without epsilon.
   */
  public void append(TerminalSet set) {
    if (!myHasEmptyElement) return;
    mySet.addAll(set.getTerminalOccurences());
    myHasEmptyElement = set.myHasEmptyElement;
  }

  public void append(TerminalOccurence t) {
    if (!myHasEmptyElement) return;
    mySet.add(t);
    // A single terminal can never be empty, so after it the set can no longer be empty.
    myHasEmptyElement = false;
  }

  public boolean union(TerminalSet set) {
    boolean setChanged = mySet.addAll(set.mySet);
    boolean oldHasEmptyElement = myHasEmptyElement;
    myHasEmptyElement = myHasEmptyElement || set.hasEmptyElement();
    // Reports true if a new occurrence was added or the epsilon flag turned on.
    return setChanged || (oldHasEmptyElement != myHasEmptyElement);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof TerminalSet)) return false;

    TerminalSet terminalSet = (TerminalSet) o;

    if (myHasEmptyElement != terminalSet.myHasEmptyElement) return false;
    if (!mySet.equals(terminalSet.mySet)) return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = mySet.hashCode();
    result = 29 * result + (myHasEmptyElement ? 1 : 0);
    return result;
  }

  /**
   * Epsilon, when present, is printed first, e.g. "epsilon, [a, b]".
   */
  public String toString() {
    final ArrayList arrayList = new ArrayList(mySet);
    Collections.sort(arrayList);
    if (!hasEmptyElement()) {
      return arrayList.toString();
    }
    else {
      return "epsilon, " + arrayList.toString();
    }
  }

}
