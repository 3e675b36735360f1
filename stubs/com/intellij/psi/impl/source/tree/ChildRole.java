// Stand-in for the host platform's class of public child roles, which can't be had here.
// GeneratedNames loads it by name and asks only whether a public static field of a role's name
// exists: such a role is public, and the generated stubs refer to the host's constant.
package com.intellij.psi.impl.source.tree;

public class ChildRole {
  public static final int NONE = 0;
  public static final int NAME = 1;
  public static final int LAST = NAME;
}
