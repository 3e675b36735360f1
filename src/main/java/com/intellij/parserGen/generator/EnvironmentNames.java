/*
 * Holds the names the generator substitutes for its target environment in process-wide static
 * fields with public static getters and setters. These are fully qualified class and method names,
 * names of generated variables and labels, and naming prefixes and suffixes. Values are set either
 * by direct setter calls or by setEnvironmentName, which finds the setter for a key through
 * reflection. The short-name getters derive a simple name from the matching FQName through
 * splitFQName. The fields are plain mutable statics with no synchronization, so everything that
 * reads them sees whatever was set last in the process.
 */
package com.intellij.parserGen.generator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class EnvironmentNames {
  /**
   * Fields declared without an initializer start as null; the short-name getters built on them
   * throw NullPointerException inside splitFQName until the matching setter has supplied a value.
   */
  private static String treeElementClassFQName;
  private static String compositeElementClassFQName;
  private static String leafElementClassFQName;
  private static String psiElementClassFQName;
  private static String sourceTreeToPsiMapClassFQName;
  private static String createErrorElementMethodFQName;
  private static String createTokenElementMethodFQName;
  private static String loggerClassFQName;
  private static String elementTypeClassFQName;

  /**
   * Takes the text after the last dot, e.g. "a.b.TokenElement" gives "TokenElement"; a name with
   * no dot is returned whole.
   */
  public static String getTokenElementClassName() {
    return splitFQName(getTokenElementClassFQName())[1];
  }

  public static String getTokenElementClassFQName() {
    return tokenElementClassFQName;
  }

  public static void setTokenElementClassFQName(String tokenElementClassFQName) {
    EnvironmentNames.tokenElementClassFQName = tokenElementClassFQName;
  }

  public static String getTreeElementClassFQName() {
    return treeElementClassFQName;
  }

  public static String getTreeElementClassName() {
    return splitFQName(getTreeElementClassFQName())[1];
  }

  public static void setTreeElementClassFQName(String treeElementName) {
    treeElementClassFQName = treeElementName;
  }

  public static String getCompositeElementClassFQName() {
    return compositeElementClassFQName;
  }

  public static String getCompositeElementClassName() {
    return splitFQName(getCompositeElementClassFQName())[1];
  }

  public static void setCompositeElementClassFQName(String compositeElementName) {
    compositeElementClassFQName = compositeElementName;
  }

  public static String getLeafElementClassFQName() {
    return leafElementClassFQName;
  }

  public static void setLeafElementClassFQName(String leafElementName) {
    leafElementClassFQName = leafElementName;
  }

  public static String getPsiElementClassFQName() {
    return psiElementClassFQName;
  }
  public static String getPsiElementClassName() {
    return splitFQName(getPsiElementClassFQName())[1];
  }

  public static void setPsiElementClassFQName(String psiElementName) {
    psiElementClassFQName = psiElementName;
  }

  public static String getSourceTreeToPsiMapClassFQName() {
    return sourceTreeToPsiMapClassFQName;
  }

  public static String getSourceTreeToPsiMapClassName() {
    return splitFQName(getSourceTreeToPsiMapClassFQName())[1];
  }

  public static void setSourceTreeToPsiMapClassFQName(String sourceTreeToPsiMapName) {
    sourceTreeToPsiMapClassFQName = sourceTreeToPsiMapName;
  }

  public static String getCreateErrorElementMethodFQName() {
    return createErrorElementMethodFQName;
  }

  public static void setCreateErrorElementMethodFQName(String createErrorElementName) {
    createErrorElementMethodFQName = createErrorElementName;
  }

  public static String getLoggerClassFQName() {
    return loggerClassFQName;
  }

  public static void setLoggerClassFQName(String loggerName) {
    loggerClassFQName = loggerName;
  }

  /**
   * While no explicit value is set, the result follows the current element type class, e.g.
   * "x.y.ElementType" yields "x.y.ElementType.LAST". An explicit value is returned as is, and
   * setting null brings back the derived form.
   */
  public static String getLastElementTypeFQName() {
    return lastElementTypeFQName != null ? lastElementTypeFQName : elementTypeClassFQName + ".LAST";
  }

  public static void setLastElementTypeFQName(String lastElementTypeFQName) {
    EnvironmentNames.lastElementTypeFQName = lastElementTypeFQName;
  }

  public static String getCreateTokenElementMethodFQName() {
    return createTokenElementMethodFQName;
  }

  public static void setCreateTokenElementMethodFQName(String createTokenElementName) {
    createTokenElementMethodFQName = createTokenElementName;
  }

  public static String getElementTypeClassFQName() {
    return elementTypeClassFQName;
  }

  public static void setElementTypeClassFQName(String elementTypeClassFQName) {
    EnvironmentNames.elementTypeClassFQName = elementTypeClassFQName;
  }

  public static String getParserGenRuntimePackageName() {
    return parserGenRuntimePackageName;
  }

  public static void setParserGenRuntimePackageName(String parserGenRuntimePackageName) {
    EnvironmentNames.parserGenRuntimePackageName = parserGenRuntimePackageName;
  }

  public static String getVarResultName() {
    return varResultName;
  }

  public static void setVarResultName(String varResultName) {
    EnvironmentNames.varResultName = varResultName;
  }

  public static String getChildParameterName() {
    return childParameterName;
  }

  public static void setChildParameterName(String childParameterName) {
    EnvironmentNames.childParameterName = childParameterName;
  }

  public static String getVarCurrentChildName() {
    return varCurrentChildName;
  }

  public static void setVarCurrentChildName(String varCurrentChildName) {
    EnvironmentNames.varCurrentChildName = varCurrentChildName;
  }

  public static String getVarTempParsingResultName() {
    return varTempParsingResultName;
  }

  public static void setVarTempParsingResultName(String varTempParsingResultName) {
    EnvironmentNames.varTempParsingResultName = varTempParsingResultName;
  }

  public static String getSyntaxErrorClassFQName() {
    return syntaxErrorClassFQName;
  }

  public static void setSyntaxErrorClassFQName(String syntaxErrorClassFQName) {
    EnvironmentNames.syntaxErrorClassFQName = syntaxErrorClassFQName;
  }

  public static String getUnexpectedTokenClassFQName() {
    return unexpectedTokenClassFQName;
  }

  public static String getUnexpectedTokenClassName() {
    return splitFQName(getUnexpectedTokenClassFQName())[1];
  }


  public static void setUnexpectedTokenClassFQName(String unexpectedTokenClassFQName) {
    EnvironmentNames.unexpectedTokenClassFQName = unexpectedTokenClassFQName;
  }

  public static String getMainFactoryClassFQName() {
    return mainFactoryClassFQName;
  }

  public static void setMainFactoryClassFQName(String mainFactoryClassFQName) {
    EnvironmentNames.mainFactoryClassFQName = mainFactoryClassFQName;
  }

  public static String getVarMultilevelTempRootName() {
    return varMultilevelTempRootName;
  }

  public static void setVarMultilevelTempRootName(String varMultilevelTempRootName) {
    EnvironmentNames.varMultilevelTempRootName = varMultilevelTempRootName;
  }

  public static String getRestartLevelLabelName() {
    return restartLevelLabelName;
  }

  public static void setRestartLevelLabelName(String restartLevelLabelName) {
    EnvironmentNames.restartLevelLabelName = restartLevelLabelName;
  }

  public static String getInterfaceNamePrefix() {
    return interfaceNamePrefix;
  }

  public static void setInterfaceNamePrefix(String interfaceNamePrefix) {
    EnvironmentNames.interfaceNamePrefix = interfaceNamePrefix;
  }

  public static String getTokenTypeClassFQName() {
    return tokenTypeClassFQName;
  }

  public static void setTokenTypeClassFQName(String tokenTypeClassFQName) {
    EnvironmentNames.tokenTypeClassFQName = tokenTypeClassFQName;
  }

  public static String getAddChildrenMethodName() {
    return addChildrenMethodName;
  }

  public static void setAddChildrenMethodName(String addChildrenMethodName) {
    EnvironmentNames.addChildrenMethodName = addChildrenMethodName;
  }

  public static String getVisitMethodPrefix() {
    return visitMethodPrefix;
  }

  public static void setVisitMethodPrefix(String visitMethodPrefix) {
    EnvironmentNames.visitMethodPrefix = visitMethodPrefix;
  }

  public static String getLexerClassName() {
    return lexerClassName;
  }

  public static void setLexerClassName(String lexerClassName) {
    EnvironmentNames.lexerClassName = lexerClassName;
  }

  /**
   * Plain concatenation: with the default empty prefix the name comes back unchanged, and
   * decorating an already decorated name adds the prefix a second time.
   */
  public static String decorateInterfaceName(String undecoratedInterfaceName) {
    return getInterfaceNamePrefix() + undecoratedInterfaceName;
  }

  /**
   * Removes at most one leading copy of the prefix. With prefix "I", "IFoo" becomes "Foo", "IIFoo"
   * becomes "IFoo", "Foo" is left alone, and "Item" is cut to "tem". Every string starts with the
   * empty default prefix, so by default the input is returned unchanged.
   */
  public static String undecorateInterfaceName(String decoratedInterfaceName) {
    if(decoratedInterfaceName.startsWith(getInterfaceNamePrefix())) {
      return decoratedInterfaceName.substring(getInterfaceNamePrefix().length());
    }
    else {
      return decoratedInterfaceName;
    }
  }

  /**
   * Chooses a setter from a configuration key: the key's first character is upper-cased and "set"
   * is prepended, so "varResultName" calls setVarResultName. The setter is invoked with a null
   * receiver because it is static. The key must match a public static method taking one String,
   * exactly apart from its first letter.
   */
  public static void setEnvironmentName(String envName, String envValue) {
    try {
      // An empty envName throws StringIndexOutOfBoundsException here, and none of the handlers
      // below catch it.
      String setMethodName = "set"+Character.toUpperCase(envName.charAt(0))+ envName.substring(1);
      // getMethod sees only public methods, so a field can be configured this way only through a
      // public setter.
      Method setMethod = EnvironmentNames.class.getMethod(setMethodName, new Class[]{String.class});
      try {
        // Access and invocation failures are caught and dropped without a message, so an exception
        // thrown inside the setter does not reach the caller.
        setMethod.invoke(null, new Object[] {envValue});
      }
      catch (IllegalAccessException e) {

      }
      catch(InvocationTargetException e) {

      }
    }
    catch(NoSuchMethodException e) {
      // Unknown keys are reported on standard error and the method then returns normally, leaving
      // every field unchanged.
      System.err.println("Attempted to set unknown environment name:" + envName);
    }
    catch(SecurityException e) { }
  }

  /**
   * Splits at the last dot into {qualifier, simple name}. "a.b.C" gives {"a.b", "C"}, "C" gives
   * {"", "C"}, and "a.b." gives an empty simple name. Null input throws NullPointerException.
   */
  private static String[] splitFQName(String strFQName) {
    int dotIndex = strFQName.lastIndexOf(".");
    if(dotIndex<0) {
      return new String[]{"", strFQName};
    }
    else {
      return new String[]{strFQName.substring(0, dotIndex), strFQName.substring(dotIndex+1)};
    }
  }

  /**
   * Public access to the same split, for names that are not stored in this class.
   */
  public static String getShortName(String strFQName) {
    return splitFQName(strFQName)[1];
  }

  public static String getPsiElementVisitorClassFQName() {
    return psiElementVisitorClassFQName;
  }

  public static void setPsiElementVisitorClassFQName(String psiElementVisitorClassFQName) {
    EnvironmentNames.psiElementVisitorClassFQName = psiElementVisitorClassFQName;
  }

  public static String getPsiClassesPrefix() {
    return psiClassesPrefix;
  }

  public static void setPsiClassesPrefix(String psiClassesPrefix) {
    EnvironmentNames.psiClassesPrefix = psiClassesPrefix;
  }

  public static String getSourceInterfaceNamePrefix() {
    return sourceInterfaceNamePrefix;
  }

  public static void setSourceInterfaceNamePrefix(String sourceInterfacesPrefix) {
    EnvironmentNames.sourceInterfaceNamePrefix = sourceInterfacesPrefix;
  }

  public static String getSemanticPsiElementClassFQName() {
    return semanticPsiElementClassFQName;
  }

  public static void setSemanticPsiElementClassFQName(String semanticPsiElementClassFQName) {
    EnvironmentNames.semanticPsiElementClassFQName = semanticPsiElementClassFQName;
  }

  public static String getCustomImplSuffix() {
    return customImplSuffix;
  }

  public static void setCustomImplSuffix(String customImplSuffix) {
    EnvironmentNames.customImplSuffix = customImplSuffix;
  }

  public static String getSourceInterfaceNameSuffix() {
    return sourceInterfaceNameSuffix;
  }

  public static void setSourceInterfaceNameSuffix(String sourceInterfaceNameSuffix) {
    EnvironmentNames.sourceInterfaceNameSuffix = sourceInterfaceNameSuffix;
  }

  public static String getObjectClassFQName() {
    return objectClassFQName;
  }

  public static void setObjectClassFQName(String objectClassFQName) {
    EnvironmentNames.objectClassFQName = objectClassFQName;
  }

  /**
   * Until setLastElementTypeFQName is called, the getter derives it from the current
   * elementTypeClassFQName.
   */
  private static String lastElementTypeFQName;
  private static String parserGenRuntimePackageName;
  /**
   * Fields from here on that have initializers are usable from class load onward, so their getters
   * return non-null even if configuration never mentions them.
   */
  private static String varResultName = "result";
  private static String childParameterName = "child";
  private static String varCurrentChildName = "current";
  private static String varTempParsingResultName = "tempParsingResult";
  private static String syntaxErrorClassFQName;
  private static String unexpectedTokenClassFQName;
  private static String mainFactoryClassFQName;
  private static String varMultilevelTempRootName = "tempRoot";
  private static String restartLevelLabelName = "restartLevel";
  /**
   * With this empty default, decorateInterfaceName and undecorateInterfaceName both return their
   * input unchanged until a prefix is configured.
   */
  private static String interfaceNamePrefix="";
  private static String psiElementVisitorClassFQName;
  /**
   * Starts as the empty string rather than null, unlike most FQName fields, so string
   * concatenation with it never produces the text "null".
   */
  private static String tokenTypeClassFQName="";
  private static String addChildrenMethodName;
  private static String visitMethodPrefix = "visit";
  private static String lexerClassName;
  private static String psiClassesPrefix = "Psi";
  private static String sourceInterfaceNamePrefix = "";
  private static String sourceInterfaceNameSuffix = "";
  private static String semanticPsiElementClassFQName;
  private static String tokenElementClassFQName;
  private static String customImplSuffix = "Impl";
  private static String objectClassFQName = "java.lang.Object";
}
