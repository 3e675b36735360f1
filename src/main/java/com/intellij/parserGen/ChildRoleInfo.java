/*
 * Records a child role's return type and a kind level. The return type is a pair of NamedValueType
 * and a Boolean flag. CombineAlt and CombineSeq merge two records: each takes the higher of the
 * two kinds and asks Nonterminal.findCommonType for a shared type.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.util.Pair;

public final class ChildRoleInfo {
  private Pair<NamedValueType,Boolean> myReturnType;
  private int myKind = KIND_UNDEFINED;
  public static int KIND_UNDEFINED = 0;
  public static int KIND_CHILD_ROLE_DEFINED_BY_ELEMENT_TYPE = 1;
  public static int KIND_OTHER = 2;
  private Symbol mySymbol;


  public ChildRoleInfo(Pair<NamedValueType, Boolean> returnType) {
    myReturnType = returnType;
  }

  public ChildRoleInfo(Role role) {
    myReturnType = role.getGetterType();
  }

  public ChildRoleInfo(Pair<NamedValueType, Boolean> returnType, int kind) {
    myReturnType = returnType;
    myKind = kind;
  }

  /**
   * For alternatives, the flag in the common type is kept exactly as findCommonType returns it.
   */
  public ChildRoleInfo CombineAlt(ChildRoleInfo other){
    Pair<NamedValueType, Boolean> commonType = Nonterminal.findCommonType(myReturnType, other.myReturnType);
    return new ChildRoleInfo(commonType,Math.max(myKind, other.myKind));
  }
  public ChildRoleInfo CombineSeq(ChildRoleInfo other){
    Pair<NamedValueType, Boolean> commonType = Nonterminal.findCommonType(myReturnType ,other.myReturnType);
    // A sequence always forces the merged pair's flag to true, whatever flags the two inputs
    // carried.
    commonType = new Pair<NamedValueType, Boolean>(commonType.getLeft(), true);
    return new ChildRoleInfo(commonType, Math.max(myKind, other.myKind));
  }


  public Pair<NamedValueType, Boolean> getReturnType() {
    return myReturnType;
  }

  public int getKind() {
    return myKind;
  }

  public Symbol getSymbol() {
    return mySymbol;
  }

  public void setSymbol(Symbol mySymbol) {
    this.mySymbol = mySymbol;
    // Each call raises the kind by one and stops at KIND_OTHER, so from KIND_UNDEFINED (0) two
    // calls reach 2 and further calls leave it there.
    if (myKind < KIND_OTHER) {
      myKind++;
    }
  }
}
