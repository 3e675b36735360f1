/*
 * Holds the settings that steer code generation: class and package names, output subdirectories,
 * name prefixes, visitor classes, a bitset threshold and boolean switches. Most fields are plain
 * get/set pairs whose defaults are set at the declaration. A few getters derive their value: the
 * token-type package and subdirectory fall back to the PSI stubs ones, and the fully qualified
 * interface names join a package and a simple name. Fields without an initializer start as null,
 * or false for the booleans.
 */
package com.intellij.parserGen;

public class GrammarOptions {
    /**
     * No initializer, so the parser class name, package and output subdirectory stay null until
     * set.
     */
    private String myParserClassName;
    private String myParserPackage;
    private String myParserTargetSubdir;
    /**
     * Default PSI interface package. It is read through getPsiInterfaceStubsPackageName, whose
     * name differs from that of its setter.
     */
    private String myPsiInterfacePackageName = "psi";
    private String myPsiInterfacesTargetSubdir;
    /**
     * Null here means "same as the stubs package"; see getTokenTypePackageName.
     */
    private String myTokenTypePackageName = null;
    private String myPsiStubsPackageName = "psi.impl";
    private String myPsiStubsTargetSubdir;
    /**
     * Also null by default, which makes getTokenTypeTargetSubdir fall back to the stubs
     * subdirectory.
     */
    private String myTokenTypeTargetSubdir;
    private String myElementTypeBeforeFirst;
    private String myTokenTypeBeforeFirst;
    /**
     * Simple names for the generated interfaces and factory, in contrast to the fully qualified
     * defaults for the token and visitor classes below.
     */
    private String myElementTypeInterfaceName = "ElementType";
    private String myElementTypeBitSetsInterfaceName = "ElementBitsets";
    private String myTokenTypeInterfaceName = "TokenType";
    private String myFactoryClassName = "Factory";
    /**
     * Fully qualified class names, given with their packages.
     */
    private String myTokenClassName = "com.intellij.psi.impl.source.tree.LeafElement";
    /**
     * Both prefixes start as empty strings rather than null, so string concatenation with them
     * adds nothing instead of the text "null".
     */
    private String myTokenTypePrefix = "";
    private String myElementTypePrefix = "";
    private String myVisitorClassName = "com.intellij.psi.PsiElementVisitor";
    private String myVisitorMethodSuffixName = "Node";
    /**
     * Null unless set, unlike the visitor class name, which has a default.
     */
    private String myVisitorSuperClassName = null;
    private String myStubBaseClassName = "LengthCachingCompositePsiElement";
    /**
     * No defaults; both custom packages are null until set.
     */
    private String myCustomImplPackage;
    private String myCustomInterfacePackage;
    /**
     * Both switches are off unless a setter turns them on.
     */
    private boolean myDefaultErrorHandling = false;
    private boolean myDisableReflection = false;
    /**
     * The first, last and test-subdirectory strings default to empty, while the other
     * subdirectories default to null.
     */
    private String myTokenTypeFirst = "";
    private String myTokenTypeLast = "";
    private String myTestTargetSubdir = "";
    /**
     * Both semantic visitor names stay null until set.
     */
    private String mySemanticVisitorClassName = null;
    private String myHierarchicalSemanticVisitorClassName = null;
    /**
     * No default; the element type base class is null until set.
     */
    private String myElementTypeBaseClass;
    private boolean mySeparateHierarchies = false;
    private boolean mySuppressVisitor = false;
    /**
     * Defaults to 5. The setter stores any int unchanged, including zero or negative values.
     */
    private int myTokenBitsetThreshold = 5;

    /**
     * Defaults for public child role naming, kept until the setters replace them.
     */
    private String myPublicChildRolePrefix = "CSHARP";
    private String myPublicChildRoleClass = "ChildRole";
    private String myParserMessagesClass;
    /**
     * No initializer, so working PSI generation stays off until setGenerateWorkingPsi(true) is
     * called.
     */
    private boolean myGenerateWorkingPsi;

    public String getParserClassName() {
        return myParserClassName;
    }

    public void setParserClassName(String parserClassName) {
        myParserClassName = parserClassName;
    }

    public String getParserPackage() {
        return myParserPackage;
    }

    public void setParserPackage(String parserPackage) {
        myParserPackage = parserPackage;
    }

    /**
     * Returns the value stored by setPsiInterfacePackageName, which is "psi" unless changed.
     */
    public String getPsiInterfaceStubsPackageName() {
        return myPsiInterfacePackageName;
    }

    public void setPsiInterfacePackageName(String psiInterfacePackageName) {
        myPsiInterfacePackageName = psiInterfacePackageName;
    }

    public String getElementTypeBeforeFirst() {
        return myElementTypeBeforeFirst;
    }

    public void setElementTypeBeforeFirst(String elementTypeBeforeFirst) {
        myElementTypeBeforeFirst = elementTypeBeforeFirst;
    }

    public String getTokenTypeBeforeFirst() {
        return myTokenTypeBeforeFirst;
    }

    public void setTokenTypeBeforeFirst(String tokenTypeBeforeFirst) {
        myTokenTypeBeforeFirst = tokenTypeBeforeFirst;
    }

    /**
     * Falls back to the PSI stubs package while no token-type package is set, so with the defaults
     * this returns "psi.impl". Passing null to the setter brings the fallback back.
     */
    public String getTokenTypePackageName() {
        if (myTokenTypePackageName == null) {
            return myPsiStubsPackageName;
        }
        return myTokenTypePackageName;
    }

    public void setTokenTypePackageName(String tokenTypePackageName) {
        myTokenTypePackageName = tokenTypePackageName;
    }

    /**
     * Same fallback for the output directory: null here means the stubs subdirectory is used, and
     * that one may itself still be null.
     */
    public String getTokenTypeTargetSubdir() {
      if(myTokenTypeTargetSubdir == null) return getPsiStubsTargetSubdir(); 
      return myTokenTypeTargetSubdir;
    }

    public void setTokenTypeTargetSubdir(String tokenTypeTargetSubdir) {
      myTokenTypeTargetSubdir = tokenTypeTargetSubdir;
    }

    public String getPsiStubsPackageName() {
        return myPsiStubsPackageName;
    }

    public void setPsiStubsPackageName(String psiStubsPackageName) {
        myPsiStubsPackageName = psiStubsPackageName;
    }

    public String getElementTypeInterfaceName() {
        return myElementTypeInterfaceName;
    }

    public void setElementTypeInterfaceName(String elementTypeInterfaceName) {
        myElementTypeInterfaceName = elementTypeInterfaceName;
    }

    public String getTokenTypeInterfaceName() {
        return myTokenTypeInterfaceName;
    }

    public void setTokenTypeInterfaceName(String tokenTypeInterfaceName) {
        myTokenTypeInterfaceName = tokenTypeInterfaceName;
    }

    /**
     * Joins the effective token-type package and the interface name, so with the defaults this
     * gives "psi.impl.TokenType".
     */
    public String getTokenTypeInterfaceFQName() {
        return getTokenTypePackageName() + "." + myTokenTypeInterfaceName;
    }

    /**
     * Always uses the stubs package, with no separate override, so with the defaults this gives
     * "psi.impl.ElementType".
     */
    public String getElementTypeInterfaceFQName() {
        return myPsiStubsPackageName + "." + myElementTypeInterfaceName;
    }

    public String getFactoryClassName() {
        return myFactoryClassName;
    }

    public void setFactoryClassName(String factoryClassName) {
        myFactoryClassName = factoryClassName;
    }

    public String getTokenClassName() {
        return myTokenClassName;
    }

    public void setTokenClassName(String tokenClassName) {
        myTokenClassName = tokenClassName;
    }

    public String getTokenTypePrefix() {
        return myTokenTypePrefix;
    }

    public void setTokenTypePrefix(String tokenTypePrefix) {
        myTokenTypePrefix = tokenTypePrefix;
    }

    public String getElementTypePrefix() {
        return myElementTypePrefix;
    }

    public void setElementTypePrefix(String elementTypePrefix) {
        myElementTypePrefix = elementTypePrefix;
    }

    public String getVisitorClassName() {
        return myVisitorClassName;
    }

    public void setVisitorClassName(String visitorClassName) {
        myVisitorClassName = visitorClassName;
    }

    public String getVisitorMethodSuffixName() {
        return myVisitorMethodSuffixName;
    }

    public void setVisitorMethodSuffixName(String visitorMethodSuffixName) {
        myVisitorMethodSuffixName = visitorMethodSuffixName;
    }

    public String getVisitorSuperClassName() {
        return myVisitorSuperClassName;
    }

    public void setVisitorSuperClassName(String visitorSuperClassName) {
        myVisitorSuperClassName = visitorSuperClassName;
    }

    public String getStubBaseClassName() {
        return myStubBaseClassName;
    }

    public void setStubBaseClassName(String stubBaseClassName) {
        myStubBaseClassName = stubBaseClassName;
    }

    public boolean isDefaultErrorHandling() {
        return myDefaultErrorHandling;
    }

    public void setDefaultErrorHandling(boolean defaultErrorHandling) {
        myDefaultErrorHandling = defaultErrorHandling;
    }

    public String getCustomImplPackage() {
        return myCustomImplPackage;
    }

    public void setCustomImplPackage(String customImplPackage) {
        myCustomImplPackage = customImplPackage;
    }

    public String getCustomInterfacePackage() {
        return myCustomInterfacePackage;
    }

    public void setCustomInterfacePackage(String customInterfacePackage) {
        myCustomInterfacePackage = customInterfacePackage;
    }

    /**
     * The getter spells "Bitsets" and the setter "BitSets"; both refer to the same field, which
     * defaults to "ElementBitsets".
     */
    public String getElementTypeBitsetsInterfaceName() {
        return myElementTypeBitSetsInterfaceName;
    }

    public void setElementTypeBitSetsInterfaceName(String elementTypeBitSetsInterfaceName) {
        myElementTypeBitSetsInterfaceName = elementTypeBitSetsInterfaceName;
    }

    /**
     * Returns the flag as stored: true means reflection is disabled.
     */
    public boolean isReflectionDisabled() {
        return myDisableReflection;
    }

    public void setDisableReflection(boolean myDisableReflection) {
        this.myDisableReflection = myDisableReflection;
    }

    public String getTokenTypeLast() {
        return myTokenTypeLast;
    }

    public void setTokenTypeLast(String myTokenTypeLast) {
        this.myTokenTypeLast = myTokenTypeLast;
    }

    public String getTokenTypeFirst() {
        return myTokenTypeFirst;
    }

    public void setTokenTypeFirst(String myTokenTypeFirst) {
        this.myTokenTypeFirst = myTokenTypeFirst;
    }

    public String getParserTargetSubdir() {
        return myParserTargetSubdir;
    }

    public void setParserTargetSubdir(String myParserTargetSubdir) {
        this.myParserTargetSubdir = myParserTargetSubdir;
    }

    public String getPsiInterfacesTargetSubdir() {
        return myPsiInterfacesTargetSubdir;
    }

    public void setPsiInterfacesTargetSubdir(String myPsiInterfacesTargetSubdir) {
        this.myPsiInterfacesTargetSubdir = myPsiInterfacesTargetSubdir;
    }

    public String getPsiStubsTargetSubdir() {
        return myPsiStubsTargetSubdir;
    }

    public void setPsiStubsTargetSubdir(String myPsiStubsTargetSubdir) {
        this.myPsiStubsTargetSubdir = myPsiStubsTargetSubdir;
    }

    public String getTestTargetSubdir() {
        return myTestTargetSubdir;
    }

    public void setTestTargetSubdir(String myTestTargetSubdir) {
        this.myTestTargetSubdir = myTestTargetSubdir;
    }

    public String getSemanticVisitorClassName() {
        return mySemanticVisitorClassName;
    }

    public void setSemanticVisitorClassName(String mySemanticVisitorClassName) {
        this.mySemanticVisitorClassName = mySemanticVisitorClassName;
    }

    public String getHierarchicalSemanticVisitorClassName() {
        return myHierarchicalSemanticVisitorClassName;
    }

    public void setHierarchicalSemanticVisitorClassName(String myHierarchicalSemanticVisitorClassName) {
        this.myHierarchicalSemanticVisitorClassName = myHierarchicalSemanticVisitorClassName;
    }

    /**
     * False by default; setSeparateHierarchies sets it in either direction.
     */
    public boolean isSeparateHierarchies() {
        return mySeparateHierarchies;
    }

    public void setSeparateHierarchies(boolean separateHierarchies) {
        this.mySeparateHierarchies = separateHierarchies;
    }

    public int getTokenBitsetThreshold() {
        return myTokenBitsetThreshold;
    }

    public void setTokenBitsetThreshold(int myTokenBitsetThreshold) {
        this.myTokenBitsetThreshold = myTokenBitsetThreshold;
    }

    /**
     * One-way switch: no method turns visitor suppression back off once it has been set.
     */
    public void suppressVisitor() {
        mySuppressVisitor = true;
    }

    public boolean isSuppressVisitor() {
        return mySuppressVisitor;
    }

    public String getElementTypeBaseClass() {
        return myElementTypeBaseClass;
    }

    public void setElementTypeBaseClass(String elementTypeBaseClass) {
        this.myElementTypeBaseClass = elementTypeBaseClass;
    }

    public String getPublicChildRolePrefix() {
        return myPublicChildRolePrefix;
    }

    public void setPublicChildRolePrefix(String publicChildRolePrefix) {
        myPublicChildRolePrefix = publicChildRolePrefix;
    }

    public String getPublicChildRoleClass() {
        return myPublicChildRoleClass;
    }

    public void setPublicChildRoleClass(String publicChildRoleClass) {
        this.myPublicChildRoleClass = publicChildRoleClass;
    }

    /**
     * Plain flag, false until this is called with true.
     */
    public void setGenerateWorkingPsi(boolean generateWorkingPsi) {
        this.myGenerateWorkingPsi = generateWorkingPsi;
    }

    public boolean isGenerateWorkingPsi() {
        return myGenerateWorkingPsi;
    }

    /**
     * Null until set; there is no default messages class.
     */
    public String getParserMessagesClass() {
        return myParserMessagesClass;
    }

    public void setParserMessagesClass(String myParserMessagesClass) {
        this.myParserMessagesClass = myParserMessagesClass;
    }
}
