/*
 * Orders generated methods by kind and sorts methods of the same concrete class by name. The kinds
 * run getter, advanced getter, setter, adder-before, adder-after and remover.
 */
package com.intellij.parserGen.output;

import java.util.Comparator;

public class GeneratedMethodComparator implements Comparator {
  public static GeneratedMethodComparator INSTANCE = new GeneratedMethodComparator();

  public int compare(Object o1, Object o2) {
    GeneratedMethod method1 = (GeneratedMethod) o1;
    GeneratedMethod method2 = (GeneratedMethod) o2;
    // Methods of the same concrete class are sorted alphabetically by name.
    if (method1.getClass() == method2.getClass())
      return method1.getName().compareTo(method2.getName());
    if (method1 instanceof GeneratedGetter) return -1;
    if (method1 instanceof GeneratedAdvancedGetter) {
      if (method2 instanceof GeneratedSetter) return -1;
      if (method2 instanceof GeneratedAdderAfter) return -1;
      if (method2 instanceof GeneratedAdderBefore) return -1;
      if (method2 instanceof GeneratedRemover) return -1;
    }
    else if (method1 instanceof GeneratedSetter) {
      if (method2 instanceof GeneratedAdderAfter) return -1;
      if (method2 instanceof GeneratedAdderBefore) return -1;
      if (method2 instanceof GeneratedRemover) return -1;
    }
    else if (method1 instanceof GeneratedAdderBefore) {
      if (method2 instanceof GeneratedAdderAfter) return -1;
      if (method2 instanceof GeneratedRemover) return -1;
    }
    else if (method1 instanceof GeneratedAdderAfter) {
      if (method2 instanceof GeneratedRemover) return -1;
    }
    else if (method1 instanceof GeneratedRemover) {
      return 1;
    }
    // Each ordering is written only from the earlier kind's side, and other pairs are answered by
    // swapping and negating. For example, compare(setter, advancedGetter) falls through to
    // -compare(advancedGetter, setter) = 1.
    return -compare(o2, o1);
  }
}
