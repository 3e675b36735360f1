/*
 * Immutable sequence of at most k terminal occurrences, used for k-bounded lookahead. Appending
 * stops once the length reaches k, so longer strings are cut to their first k terminals. Public
 * construction starts from the empty sequence (epsilon) or a single occurrence. Longer sequences
 * come only from append, which builds new objects, or returns this when nothing fits. The static
 * append combines two sets of sequences pairwise. compareTo orders sequences lexicographically so
 * they can be kept in TreeSets.
 */
package com.intellij.parserGen.data;

import com.intellij.parserGen.rules.TerminalOccurence;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class KSeq implements Comparable {
  /**
   * Holds at most myK elements and is not modified by any method after construction.
   */
  private final TerminalOccurence[] myTerminalOccurences;
  private final int myK;

  private KSeq(int k) {
    this.myK = k;
    myTerminalOccurences = new TerminalOccurence[0];
  }

  public KSeq(int k, TerminalOccurence o) {
    // The bound k is checked only when assertions are enabled.
    assert (k > 0);

    myK = k;
    myTerminalOccurences = new TerminalOccurence[] {o};
  }

  private KSeq(int k, TerminalOccurence[] data) {
    this.myK = k;
    myTerminalOccurences = data;
  }

  /**
   * An index past the end yields null instead of throwing; a negative index still throws
   * ArrayIndexOutOfBoundsException.
   */
  public TerminalOccurence get(int index) {
    return index < myTerminalOccurences.length ?
           myTerminalOccurences[index] :
           null;
  }

  public int length() {
    return myTerminalOccurences.length;
  }

  public KSeq append(TerminalOccurence o) {
    int currentLength = myTerminalOccurences.length;
    // Returning this itself when full is what the static append detects by identity.
    if (currentLength >= myK) return this;

    TerminalOccurence[] result = new TerminalOccurence[currentLength + 1];
    System.arraycopy(
      myTerminalOccurences, 0,
      result, 0,
      currentLength
    );
    result[currentLength] = o;
    return new KSeq(myK, result);
  }

  public KSeq append(KSeq seq) {
    int currentLength = myTerminalOccurences.length;
    if (currentLength >= myK) return this;

    int otherLength = seq.length();
    // Example: with k = 3, this = [a] and seq = [b, c, d], newLength = min(4, 3) = 3. The result
    // is [a, b, c], and d is dropped.
    final int newLength = Math.min(currentLength + otherLength, myK);
    final TerminalOccurence[] result = new TerminalOccurence[newLength];

    System.arraycopy(
      myTerminalOccurences, 0,
      result, 0,
      currentLength
    );

    System.arraycopy(
      seq.myTerminalOccurences, 0,
      result, currentLength,
      newLength - currentLength
    );

    return new KSeq(myK, result);
  }

  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof KSeq)) return false;

    final KSeq kSeq = (KSeq) o;

    // Equality ignores myK, so equal occurrences with different bounds compare equal.
    if (!Arrays.equals(myTerminalOccurences, kSeq.myTerminalOccurences)) return false;

    return true;
  }

  /**
   * The first differing occurrence decides the order. If one sequence is a prefix of the other,
   * the shorter one sorts first, e.g. [a] before [a, b]. Like equals, this ignores myK.
   */
  public int compareTo(Object o) {
    KSeq kSeq = (KSeq)o;
    int length = this.myTerminalOccurences.length;
    int otherLength = kSeq.myTerminalOccurences.length;

    int minLength = Math.min(length, otherLength);

    for (int i = 0; i < minLength; i++) {
      TerminalOccurence terminalOccurence = myTerminalOccurences[i];
      TerminalOccurence otherTerminalOccurence = kSeq.myTerminalOccurences[i];
      int cmp = terminalOccurence.compareTo(otherTerminalOccurence);
      if (cmp != 0) {
        return cmp;
      }
    }
    return length < otherLength ? -1 : length == otherLength ? 0 : 1;
  }

  /**
   * Polynomial hash with base 13, so epsilon hashes to 0.
   */
  public int hashCode() {
    int result = 0;
    for (int i = 0; i < myTerminalOccurences.length; i++) {
      TerminalOccurence terminalOccurence = myTerminalOccurences[i];
      result = result*13 + terminalOccurence.hashCode();
    }
    return result;
  }

  public static KSeq epsilon(int k) {
    return new KSeq(k);
  }

  /**
   * Returns a mutable TreeSet holding only epsilon, the neutral start for set concatenation.
   */
  public static Set<KSeq> epsilonSet(int k) {
    final TreeSet<KSeq> kSeqs = new TreeSet<KSeq>();
    kSeqs.add(epsilon(k));
    return kSeqs;
  }

  /**
   * Convolutes kseq set using bounded concatenation
   * @return <code>true</code> when any sequence of the first set was extended
   */
  public static boolean append(Set<KSeq> result, Set<KSeq> first, Set<KSeq> second) {
    boolean anyChanged = false;
    for(Iterator i = first.iterator(); i.hasNext();) {
      KSeq seq1 = (KSeq) i.next();
      for(Iterator j = second.iterator(); j.hasNext();) {
        KSeq seq2 = (KSeq) j.next();
        KSeq resSeq = seq1.append(seq2);
        // seq1.append(seq2) returns seq1 itself only when seq1 already holds k occurrences. So the
        // flag turns on whenever first has a sequence shorter than k and second is not empty.
        if (resSeq != seq1) anyChanged = true;

        // Every pair's result is added. For example, with k = 2, first = {[a]} and second = {[b],
        // epsilon}, the result gets [a, b] and [a].
        result.add(resSeq);
      }
    }
    return anyChanged;
  }
}
