/*
 * Base for generated accessor methods of parse-tree classes. Each instance carries a name, a
 * return type and a start nonterminal, and subclasses supply the grammar path. The return type is
 * a pair of element type and a flag that is true when the method yields a collection.
 * calcReturnType walks the path to derive that type. generateGetterBody splits the same path at
 * the start nonterminal and expands a Velocity template through the CodeWriter for each upward and
 * downward step. The static findCommonMethods and unifyReturnType helpers intersect method maps by
 * name and merge return types on clones, so the originals keep their own types.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.NonterminalNamedValueType;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.util.NamedValueTypeUtil;
import com.intellij.parserGen.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.velocity.VelocityContext;

/**
 * Cloneable lets the unify helpers copy a method before replacing its return type, and Comparable
 * orders by name alone.
 */
public abstract class GeneratedMethod implements Cloneable, Comparable {
  /**
   * Appended to the method name in the enumerable prototype context, e.g. "Items" becomes
   * "ItemsEnumerable".
   */
  public static final String ENUMERABLE_SUFFIX = "Enumerable";

  protected String myName;
  /**
   * The left part is the element type, and the right part selects the collection wrapper in
   * generateReturnType and the "multiple" template flag.
   */
  protected Pair<NamedValueType , Boolean> myReturnType;
  protected Nonterminal myStartNonterminal;
  /**
   * Holds -1 when the three-argument constructor is used, and 0 after the no-argument constructor;
   * calcReturnType reports diagnostics against it.
   */
  private int mySourceLine;
  protected GeneratedClass myEnclosingClass;

  /**
   * Keeps each name that has a non-null method in both maps, storing a clone of the first map's
   * method with the common type of both return types. Unlike the list overload, it does not
   * consult unifies.
   */
  public static HashMap<String, GeneratedMethod> findCommonMethods(HashMap<String, GeneratedMethod> firstMethodSet, HashMap<String, GeneratedMethod> secondMethodSet) {
    HashMap<String, GeneratedMethod> result = new HashMap<String, GeneratedMethod>();
    for(Iterator<Map.Entry<String, GeneratedMethod>> iter = firstMethodSet.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry<String, GeneratedMethod> entry = iter.next();
      String methodName = entry.getKey();
      GeneratedMethod firstMethod = entry.getValue();
      GeneratedMethod secondMethod = secondMethodSet.get(methodName);
      if (firstMethod != null && secondMethod != null) {
        result.put(methodName, firstMethod.unifyReturnType(secondMethod.getReturnType()));
      }
    }
    return result;
  }

  /**
   * Returns an empty map for an empty list. Otherwise it narrows the first map to names present in
   * every map, e.g. {a,b} and {b,c} leave {b}. It then merges each name's methods across all maps
   * and drops names whose methods do not unify.
   */
  public static HashMap<String, GeneratedMethod> findCommonMethods(List<HashMap<String, GeneratedMethod>> methodSet) {
    HashMap<String, GeneratedMethod> resultSet = new HashMap<String, GeneratedMethod>();
    if (methodSet.isEmpty()) return resultSet;
    resultSet.putAll(methodSet.get(0));
    for(int i = 1; i < methodSet.size(); i++) {
      // The key set is a live view, so retainAll removes whole entries from resultSet.
      resultSet.keySet().retainAll(methodSet.get(i).keySet());
    }
    for(Iterator<Map.Entry<String, GeneratedMethod>> iter = resultSet.entrySet().iterator(); iter.hasNext(); ) {
      Map.Entry<String, GeneratedMethod> entry = iter.next();
      String methodName = entry.getKey();
      ArrayList<GeneratedMethod> methods = new ArrayList<GeneratedMethod>();
      for(int i = 0; i < methodSet.size(); i++) {
        methods.add(methodSet.get(i).get(methodName));
      }
      GeneratedMethod unifiedMethod = unifyReturnType(methods);
      if (unifiedMethod != null) {
        entry.setValue(unifiedMethod);
      }
      else {
        // Removing through the iterator keeps the enclosing loop from throwing
        // ConcurrentModificationException.
        iter.remove();
      }
    }
    return resultSet;
  }

  public void setEnclosingClass(GeneratedClass enclosingClass) {
    myEnclosingClass = enclosingClass;
  }

  public void setSourceLine(int mySourceLine) {
    this.mySourceLine = mySourceLine;
  }

  public int getSourceLine() {
    return mySourceLine;
  }

  public String getName() {
    return myName;
  }

  public Pair<NamedValueType, Boolean> getReturnType() {
    return myReturnType;
  }

  /**
   * Requires myReturnType to have been set, either by a constructor, setReturnType or
   * calcReturnType.
   */
  public final boolean isMultiple() {
    return getReturnType().getRight();
  }

  public void setReturnType(Pair<NamedValueType, Boolean> type) {
    myReturnType = type;
  }

  public GeneratedMethod(Nonterminal startNonterminal, String name, Pair<NamedValueType, Boolean> returnType) {
    this(startNonterminal, name, returnType, -1);
  }

  public GeneratedMethod(Nonterminal startNonterminal, String name, Pair<NamedValueType, Boolean> returnType, int sourceLine) {
    myStartNonterminal = startNonterminal;
    myName = name;
    myReturnType = returnType;
    mySourceLine = sourceLine;
  }

  public GeneratedMethod() {
  }

  // Возвращает копию метода с возвращаемым типом, обобщённым с otherReturnType
  public final GeneratedMethod unifyReturnType(final Pair<NamedValueType, Boolean> otherReturnType) {
    GeneratedMethod newMethod;
    try {
      newMethod = (GeneratedMethod) clone();
    }
    catch (CloneNotSupportedException e) {
      // On this failure the caller receives null instead of a method.
      return null;
    }
    // Only the copy's field is reassigned, so the receiver keeps its own return type.
    newMethod.myReturnType = Nonterminal.findCommonType(newMethod.getReturnType(), otherReturnType);
    return newMethod;
  }

  /**
   * Default rule: methods unify when their names match; subclasses can narrow or replace this.
   */
  protected boolean unifies(GeneratedMethod method) {
    return myName.equals(method.myName);
  }

  /**
   * Returns null for an empty list or when any pair fails unifies. Otherwise it returns a clone of
   * the first method whose return type is the common type of all of them. For example, three
   * methods named "Expr" give a copy of the first with their merged type.
   */
  public static  GeneratedMethod unifyReturnType(List<GeneratedMethod> methods) {
    if (methods.size() == 0) return null;
    GeneratedMethod newMethod;
    try {
      newMethod = (GeneratedMethod) methods.get(0).clone();
    }
    catch (CloneNotSupportedException e) {
      return null;
    }
    for(int i = 0; i < methods.size(); i++) {
      GeneratedMethod generatedMethod = methods.get(i);
      for(int j = i + 1; j < methods.size(); j++) {
        GeneratedMethod method = methods.get(j);
        // Each pair is checked once, with the later method's unifies applied to the earlier one,
        // so the override of the later element decides.
        if (!method.unifies(generatedMethod)) return null;
      }
    }
    ArrayList<Pair<NamedValueType, Boolean>> typeList = new ArrayList<Pair<NamedValueType, Boolean>>();
    for(int typeIndex = 0; typeIndex < methods.size(); typeIndex++) {
      GeneratedMethod method = methods.get(typeIndex);
      typeList.add(method.getReturnType());
    }
    newMethod.myReturnType = Nonterminal.findCommonType(typeList);
    return newMethod;
  }

  /**
   * Supplies the "type" and "name" keys that the prototype templates read, as GeneratedRemover
   * does.
   */
  protected VelocityContext getContextForPrototype() {
    VelocityContext vc = new VelocityContext();
    vc.put("type", generateReturnType(myReturnType));
    vc.put("name", getName());
    return vc;
  }

  protected VelocityContext getContextForPrototypeEnumerable() {
    VelocityContext vc = new VelocityContext();
    vc.put("type", generateReturnTypeEnumerable(myReturnType));
    vc.put("name", getName() + ENUMERABLE_SUFFIX);
    return vc;
  }

  public abstract String generate(CodeWriter codeWriter);

  /**
   * Returns the element type text whatever the multiplicity flag says.
   */
  public String generateElemReturnType() {
    return myReturnType.getLeft().getGeneratedText();
  }
  
  public static String generateReturnType(Pair<NamedValueType, Boolean> returnType) {
    if (returnType.getRight()) {
      return MessageFormat.format("JetBrains.ReSharper.Psi.Tree.TreeNodeCollection<{0}>", returnType.getLeft().getGeneratedText());
    }
    else {
      return returnType.getLeft().getGeneratedText();
    }
  }

  public static String generateReturnTypeEnumerable(Pair<NamedValueType, Boolean> returnType) {
    if (returnType.getRight()) {
      return MessageFormat.format("JetBrains.ReSharper.Psi.Tree.TreeNodeEnumerable<{0}>", returnType.getLeft().getGeneratedText());
    }
    else {
      return returnType.getLeft().getGeneratedText();
    }
  }

  /**
   * Currently produces the same text as generateReturnType; navigation methods call this entry
   * point.
   */
  public static String generateReturnTypeForNavigator(Pair<NamedValueType, Boolean> returnType) {
    if (returnType.getRight()) {
      return MessageFormat.format("JetBrains.ReSharper.Psi.Tree.TreeNodeCollection<{0}>", returnType.getLeft().getGeneratedText());
    }
    else {
      return returnType.getLeft().getGeneratedText();
    }
  }


  public String generatePrototype(CodeWriter codeWriter) {
    return generateReturnType(myReturnType) + " " + myName;
  }

  /**
   * Returns nothing at this level, so no enumerable prototype is emitted unless a subclass
   * overrides it.
   */
  public String generatePrototypeEnumerable(CodeWriter codeWriter) {
    return "";
  }

  /**
   * Strips one trailing "s" only from collection methods. "Items" becomes "Item", while "Children"
   * and a single-valued "Class" are unchanged.
   */
  public String getSingularName() {
    String name = getName();
    return isMultiple() && name.endsWith("s") ? name.substring(0, name.length() - 1) : name;
  }

  public boolean isInternal() {
    return myName.endsWith("Internal");
  }

  public void calcReturnType() {
    myReturnType = calcReturnType(null);
  }

  /**
   * Splits the path at the start nonterminal and uses the top-down half. With no top-down steps,
   * the type is the one for the last nonterminal's representing nonterminal, and the result is
   * never a collection. Otherwise any array role on the way makes it a collection, and the type
   * unifies all roles on the last nonterminal that match the last child role.
   */
  protected Pair<NamedValueType, Boolean> calcReturnType(NamedValueType customReturnType) {
    Grammar.PathElem lastElem = getGrammarPath().getLastElement();
    Nonterminal nt = lastElem.getNonterminal();
    Pair<Grammar.Path, Grammar.Path> splittedPath = getGrammarPath().split(myStartNonterminal);
    Grammar.Path topDownPath = splittedPath.getRight();
    NamedValueType type = null;
    boolean isArray = false;
    if (!topDownPath.isEmpty()) {
      Iterator<Grammar.PathElem> iter = topDownPath.getIterator();
      // The label lets the inner break leave both loops, since one array role anywhere on the path
      // already makes the result a collection.
      l1:
      while(iter.hasNext()) {
        final Grammar.PathElem currElem = iter.next();
        Nonterminal currNt = currElem.getNonterminal();
        ArrayList<Role> roles = currNt.getRolesByConstantName(currElem.getChildRole());
        for (final Role currRole : roles) {
          if (currNt.isRoleArray(currRole)) {
            isArray = true;
            break l1;
          }
        }
      }
      List<Role> targetRoles = nt.getRolesByConstantName(lastElem.getChildRole());
      if (targetRoles.isEmpty()) {
        // The error is recorded against this method's source line, and generation continues with
        // the root PSI type.
        nt.getGrammar().getDiagnostics().addError(mySourceLine, MessageFormat.format("Nonterminal {0} does not have children with role {1}", nt.getName(), lastElem.getChildRole()));
        type = NamedValueType.SOURCE_ROOT_TYPE;
      }
      // With several matching roles, the types are unified left to right. With none, the loop is
      // skipped and the root type set above remains.
      for (final Role role : targetRoles) {
        if (type == null) {
          type = role.getType();
        }
        else {
          type = type.unifyType(role.getType());
        }
      }
    }
    else {
      type = NonterminalNamedValueType.createTypeForSymbol(nt.getRepresentingNonterminal(), null);
    }
    // The semantic mapping applies to both branches. A custom type then overrides the element type
    // but keeps the multiplicity computed from the path.
    if (isSemantic()) {
      type = type.getSemanticType();
    }
    if (customReturnType != null) {
      type = customReturnType;
    }

    return new Pair<NamedValueType, Boolean>(type, isArray);
  }

  /**
   * Builds a CheckedStepUp fragment per bottom-up element. For the top-down half it builds either
   * a nested StepDown chain (plain getter) or a comma-separated role list (enumerable getter). It
   * then expands GetterBody with the flags both need. stepDownList is always passed empty.
   */
  protected String generateGetterBody(CodeWriter writer, final boolean enumerable) {
    Pair<Grammar.Path, Grammar.Path> splittedPath = getGrammarPath().split(myStartNonterminal);
    Grammar.Path bottomUpPath = splittedPath.getLeft();
    Grammar.Path topDownPath = splittedPath.getRight();

    VelocityContext vc = new VelocityContext();
    vc.put("returntype", generateElemReturnType());
    String collection = enumerable ? generateReturnTypeEnumerable(getReturnType()) : generateReturnType(getReturnType());
    vc.put("collection", collection);
    List<String> stepUpList = new ArrayList<String>();
    List<String> stepDownList = new ArrayList<String>();
    if (!bottomUpPath.isEmpty()) {
      Iterator<Grammar.PathElem> iter = bottomUpPath.getIterator();
      while(iter.hasNext()) {
        final Grammar.PathElem currElem = iter.next();
        VelocityContext tempVc = new VelocityContext();
        Nonterminal nt = currElem.getNonterminal().getRepresentingNonterminal();
        tempVc.put("collectionType", enumerable ? "Enumerable" : "Collection");
        tempVc.put("role", currElem.getChildRole());
        tempVc.put("type", nt.getFqPsiStubName());
        tempVc.put("returntype", generateElemReturnType());
        tempVc.put("multiple", getReturnType().getRight() ? "yes" : "");
        tempVc.put("collection", collection);
        stepUpList.add(writer.expandTemplateToString("AdvancedGetter.CheckedStepUp", tempVc));
      }
    }
    else {
      stepUpList = new ArrayList<String>();
    }
    // Optimization is dropped when any top-down element except the last has an array role.
    // [A.X(array), B.Y] gives false, [A.X, B.Y(array)] gives true, and the enumerable branch
    // leaves it true.
    boolean canOptimize = true;
    if (!topDownPath.isEmpty() && ! enumerable) {
      final Grammar.PathElem[] topDownPathAsArray = topDownPath.getPathAsArray();
      for(int i = 0; i < topDownPathAsArray.length - 1; i++) {
        Grammar.PathElem pathElem = topDownPathAsArray[i];
        Role role = pathElem.getNonterminal().getRoleByConstantName(pathElem.getChildRole());
        if (role.isArray()) {
          canOptimize = false;
          break;
        }
      }
      // A final copy is needed so the local class below can capture the flag.
      final boolean optimized = canOptimize;
      // Recursively nests fragments: entry i expands path element i and embeds the expansion of
      // i+1 as "nextstep", ending with StepDownFinal when the index reaches the path length. For a
      // two-element path, expand(0) yields StepDown(0, StepDown(1, StepDownFinal)).
      class TopDownPathExpander {
        final int myPathEntry;

        public TopDownPathExpander(int pathEntry) {
          this.myPathEntry = pathEntry;
        }

        public String expand() {
          VelocityContext tempVc = new VelocityContext();
          tempVc.put("currInd", Integer.toString(myPathEntry));
          // currInd and prevInd let templates name per-step variables; the first step has no
          // predecessor, so prevInd is empty.
          tempVc.put("prevInd", myPathEntry == 0 ? "" : Integer.toString(myPathEntry - 1));
          tempVc.put("returntype", generateElemReturnType());
          tempVc.put("optimized", optimized ? "yes" : "");
          tempVc.put("collectionType", enumerable ? "Enumerable" : "Collection");
          tempVc.put("sourceroot", NamedValueTypeUtil.getVariableName(NamedValueType.SOURCE_ROOT_TYPE));
          if (myPathEntry == topDownPathAsArray.length) {
            tempVc.put("multiple", getReturnType().getRight() ? "yes" : "");
            return writer.expandTemplateToString("AdvancedGetter.StepDownFinal", tempVc);
          }
          else {
            final Grammar.PathElem currElem = topDownPathAsArray[myPathEntry];
            final Nonterminal nt = currElem.getNonterminal();
            final Role role = nt.getRoleByConstantName(currElem.getChildRole());
            // Marks the last real path element, which is the one excluded from the optimization
            // check.
            tempVc.put("leaf", myPathEntry == topDownPathAsArray.length - 1 ? "yes" : "");
            tempVc.put("role", currElem.getChildRole());
            final boolean roleIsArray = nt.isRoleArray(role);
            final Nonterminal reprNt = nt.getRepresentingNonterminal();
            tempVc.put("nextstep", new TopDownPathExpander(myPathEntry + 1).expand());
            tempVc.put("type", reprNt.getFqPsiStubName());
            if (roleIsArray) {
              return writer.expandTemplateToString("AdvancedGetter.StepDownPlural", tempVc);
            }
            else {
              return writer.expandTemplateToString("AdvancedGetter.StepDownSingle", tempVc);
            }
          }
        }

      }
      vc.put("stepDown", new TopDownPathExpander(0).expand());
    }
    else if (enumerable) {
      StringBuilder roles = new StringBuilder();
      final Grammar.PathElem[] topDownPathAsArray = topDownPath.getPathAsArray();
      for(int i = 0; i < topDownPathAsArray.length; i++) {
        Grammar.PathElem pathElem = topDownPathAsArray[i];
        if (i != 0) roles.append(", ");
        roles.append(pathElem.getNonterminal().getRepresentingNonterminal().getFqPsiStubName());
        roles.append(".");
        roles.append(pathElem.getChildRole());
      }
      vc.put("roles", roles.toString());
    }
    vc.put("resultname", NamedValueTypeUtil.getVariableName(getReturnType().getLeft()));
    vc.put("collectionType", enumerable ? "Enumerable" : "Collection");
    vc.put("optimized", canOptimize ? "yes" : "");
    vc.put("stepUpList", stepUpList);
    vc.put("stepDownList", stepDownList);
    // When the top-down path is empty and the getter is not enumerable, neither branch above runs
    // and no "stepDown" is set; this flag signals that case.
    vc.put("onlyUp", topDownPath.isEmpty() ? "yes" : "");
    vc.put("multiple", getReturnType().getRight() ? "yes" : "");
    return writer.expandTemplateToString("GetterBody", vc);
  }

  /**
   * Compares names alone, so different kinds of method with the same name compare equal.
   */
  public int compareTo(Object o) {
    GeneratedMethod otherMethod = (GeneratedMethod) o;
    return getName().compareTo(otherMethod.getName());
  }

  public abstract boolean isSemantic();

  public abstract Grammar.Path getGrammarPath();

  public boolean isSingleStep() {
    return getGrammarPath().size() == 1;
  }
}
