/*
 * Reports whether a name is a public field of the predefined ChildRole class, which is loaded once
 * through Grammar.loadPredefinedClass. If the field is missing or access is denied, the answer is
 * false.
 */
package com.intellij.parserGen;

public class GeneratedNames {
  private static final Class PUBLIC_CHILD_ROLES = Grammar.loadPredefinedClass("com.intellij.psi.impl.source.tree.ChildRole");

  public static boolean isPublicRole(String role){
    try {
      PUBLIC_CHILD_ROLES.getField(role);
      return true;
    }
    catch (NoSuchFieldException e) {
      return false;
    }
    catch (SecurityException e) {
      return false;
    }
  }

  private GeneratedNames() {
  }
}
