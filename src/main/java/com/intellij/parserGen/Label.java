/*
 * Named label bound to a grammar symbol. Its value type is computed once, at construction, from
 * the symbol and a role via Symbol.createTypeFromSymbol. Instances come only from createLabel,
 * which returns null when the name is null.
 */
package com.intellij.parserGen;

public class Label implements Cloneable {

  private final String myName;
  private final String myTypeText;
  private final Symbol mySymbol;
  private final NamedValueType myType;

  private Label(String name, Symbol symbol, Role role) {
    myName = name;
    mySymbol = symbol;

    myTypeText = null;
    // The symbol must be non-null here, because the type is derived from it right away.
    this.myType = mySymbol.createTypeFromSymbol(role);
  }

  public String getName() {
    return myName;
  }

  public NamedValueType getType() {
    return myType;
  }

  public String toString() {
    return myName;
  }

  /**
   * Equality and hashing use the name, the symbol and the type text; the computed type is not part
   * of the comparison.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Label)) return false;

    final Label label = (Label) o;

    if (!myName.equals(label.myName)) return false;
    if (mySymbol != null ? !mySymbol.equals(label.mySymbol) : label.mySymbol != null) return false;
    if (myTypeText != null ? !myTypeText.equals(label.myTypeText) : label.myTypeText != null) return false;

    return true;
  }

  public int hashCode() {
    int result;
    result = myName.hashCode();
    result = 29 * result + (myTypeText != null ? myTypeText.hashCode() : 0);
    result = 29 * result + (mySymbol != null ? mySymbol.hashCode() : 0);
    return result;
  }

  static public Label createLabel(String name, Symbol symbol, Role role) {
    if (name != null) {
      return new Label(name, symbol, role);
    }
    return null;
  }
}
