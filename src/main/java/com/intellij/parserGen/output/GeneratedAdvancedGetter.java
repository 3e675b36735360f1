/*
 * Generates a getter that follows a grammar path, optionally with a custom return type, hidden
 * from interfaces, or cached. The return type is computed lazily by calcReturnType and reused
 * afterwards. generate, generatePrototype and getReturnType all call it first. generate records an
 * error and returns empty text when the target language lacks advanced getters.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.LiteralNamedValueType;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.TargetLanguage;
import com.intellij.parserGen.util.Pair;

import org.apache.velocity.VelocityContext;

public class GeneratedAdvancedGetter extends GeneratedMethod {
  private final Grammar.Path myGrammarPath;
  private final String myInterfaceType;
  private final NamedValueType myCustomReturnType;
  private final boolean myIsHidden;
  private final Grammar myGrammar;
  /**
   * Defaults to false and is changed only through setIsCached; it feeds the "cached" template
   * value.
   */
  private boolean myIsCached; 

  public GeneratedAdvancedGetter(Grammar grammar, Nonterminal start, String name, Grammar.Path path, String interfaceType, boolean hidden) {
    // Passes a null return type; calcReturnType fills it later, and this constructor leaves the
    // custom type null.
    super(start, name, null);
    myGrammar = grammar;
    myGrammarPath = path;
    myInterfaceType = interfaceType;
    myCustomReturnType = null;
    myIsHidden = hidden;
  }

  public GeneratedAdvancedGetter(
    final Grammar grammar,
    Nonterminal start,
    String name,
    Grammar.Path path,
    String customReturnType,
    String interfaceType,
    boolean hidden
  ) {
    super(start, name, null);
    myGrammar = grammar;
    myGrammarPath = path;
    myInterfaceType = interfaceType;
    // The custom type text is wrapped as a literal type with its flag set to false.
    myCustomReturnType = new LiteralNamedValueType(customReturnType, false);
    myIsHidden = hidden;
  }

  public boolean isCached() {
    return myIsCached;
  }

  public void setIsCached(boolean isCached) {
    myIsCached = isCached;
  }

  /**
   * The path is split at the start nonterminal; the getter is top-down when the bottom-up (left)
   * part is empty.
   */
  public boolean isTopDownGetter() {
    Pair<Grammar.Path, Grammar.Path> splittedPath = myGrammarPath.split(myStartNonterminal);
    Grammar.Path bottomUpPath = splittedPath.getLeft();
    return bottomUpPath.isEmpty();
  }

  public boolean isBottomUpGetter() {
    Pair<Grammar.Path, Grammar.Path> splittedPath = myGrammarPath.split(myStartNonterminal);
    Grammar.Path topDownPath = splittedPath.getRight();
    return topDownPath.isEmpty();
  }

  public void calcReturnType() {
    // Computed only while null, so the first result sticks for every later call.
    if (myReturnType == null) {
      myReturnType = super.calcReturnType(myCustomReturnType);
    }
  }

  public boolean isSemantic() {
    // A null interface type counts as not semantic.
    return myInterfaceType != null && myInterfaceType.equals(Role.INTERFACE_PARAMETER_SEMANTIC);
  }

  public String generatePrototype(CodeWriter writer) {
    // Hidden getters contribute no prototype.
    if (myIsHidden) {
      return "";
    }
    else {
      calcReturnType();
      return writer.expandTemplateToString("GetterPrototype", getContextForPrototype());
    }
  }

  public String generatePrototypeEnumerable(CodeWriter writer) {
    // The enumerable prototype is emitted only for visible getters whose return type is plural
    // (right flag true).
    if (!myIsHidden && myReturnType.getRight().booleanValue()) {
      calcReturnType();
      return writer.expandTemplateToString("GetterPrototype", getContextForPrototypeEnumerable());
    }
    else {
      return "";
    }
  }

  public String generate(CodeWriter writer) {
    if (!TargetLanguage.getTargetLanguageInfo().areAdvancedGettersSupported()) {
      myGrammar.getDiagnostics().addError(getSourceLine(), "Advanced getters are" + myGrammar.getDiagnostics().getUnsupportedSuffix());
      return "";
    }

    calcReturnType();

    VelocityContext vc = getContextForPrototype();
    vc.put("returntype", generateElemReturnType());
    vc.put("typeEnumerable", generateReturnTypeEnumerable(getReturnType()));
    // The body is generated twice: once plain and once for the enumerable variant.
    vc.put("body", generateGetterBody(writer, false));
    vc.put("bodyEnumerable", generateGetterBody(writer, true));
    // "multiple" is "yes" or empty, while "cached" uses "yes" or "no".
    vc.put("multiple", (getReturnType().getRight().booleanValue() ? "yes" : ""));
    vc.put("cached", (myIsCached ? "yes" : "no"));
    vc.put("cacheName", getCacheName());
    return writer.expandTemplateToString("AdvancedGetter", vc);
  }

  public Grammar.Path getGrammarPath() {
    return myGrammarPath;
  }

  public Pair<NamedValueType, Boolean> getReturnType() {
    calcReturnType();
    return myReturnType;
  }

  /**
   * For example, a getter named "Foo" caches in "myCachedFoo".
   */
  public String getCacheName() {
    return "myCached" + getName();
  }
}
