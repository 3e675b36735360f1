// Stand-in for the host platform's token type class, which can't be had here. Grammar loads it by
// name and reads only the names of its public static fields: a terminal of the same name becomes
// an alias of the predefined token type instead of getting a constant of its own.
package com.intellij.psi;

public class JavaTokenType {
  public static final int IDENTIFIER = 1;
  public static final int INTEGER_LITERAL = 2;
  public static final int STRING_LITERAL = 3;
  public static final int SEMICOLON = 4;
  public static final int COMMA = 5;
}
