package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.EnvironmentNames;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.generator.MyVelocityContext;
import com.intellij.parserGen.generator.TargetLanguage;
import com.intellij.parserGen.multilevel.MultilevelParserGenerator;
import com.intellij.parserGen.output.GeneratedAdderAfter;
import com.intellij.parserGen.output.GeneratedAdderBefore;
import com.intellij.parserGen.output.GeneratedAdvancedGetter;
import com.intellij.parserGen.output.GeneratedClass;
import com.intellij.parserGen.output.GeneratedGetter;
import com.intellij.parserGen.output.GeneratedInterface;
import com.intellij.parserGen.output.GeneratedMethod;
import com.intellij.parserGen.output.GeneratedNavigationMethod;
import com.intellij.parserGen.output.GeneratedRemover;
import com.intellij.parserGen.output.GeneratedSetter;
import com.intellij.parserGen.rules.NonterminalRule;
import com.intellij.parserGen.rules.NotDefinedRule;
import com.intellij.parserGen.rules.PhantomRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.RuleVisitor;
import com.intellij.parserGen.rules.TerminalOccurence;
import com.intellij.parserGen.rules.TraversalContext;
import com.intellij.parserGen.util.NamedValueTypeUtil;
import com.intellij.parserGen.util.Pair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TreeSet;

import org.apache.velocity.VelocityContext;

public class Nonterminal extends Symbol {

    /** The rule of this nonterminal.
     *
     */

    private Rule myRule = new NotDefinedRule();

    /** Paramaters for the parser function
     *
     */

    private NonterminalParameter[] myParameters = new NonterminalParameter[0];

    /** If \{abstract\} is set, then this nonterminal produces almost nothing */

    private boolean myIsAbstract = false;

    /** If \{private\} is set, then this nonterminal produces no nodes */

    private boolean myIsPrivate = false;

    /** If \{interface\} is set, then this nonterminal is alias for several more low-level nts */

    private boolean myIsInterface = false;

    /** If \{errorhandling\} is set, then error handling code is generated in a parser */

    private boolean myIsErrorHandling = false;

    /** If \{customimpl\} is set, then no PSI impl class is generated, except an abstract base one */

    private boolean myIsCustomImpl = false;

    /** If set, then PSI interface is written manually */

    private boolean myIsCustomInterface = false;

    /** If \{customnavigator\} is set, then only roles are generated, nodes must be written manually */

    private boolean myIsCustomNavigator = false;

    /**
     * If {fakeStub} is set, the PSI stub is not abstract even if it is customImpl, and it
     * implements the interface stub instead of the PSI interface
     */

    private boolean myIsFakeStub = false;

    /** If set, then this nonterminal is parsed directly by lexer */

    private boolean myIsExpectedSymbol = false;

    /** If \{custom-constructor\} is set, then Psi(ASTNode) constructor is custom */

    private boolean myCustomConstructor = false;

    /** If \{custom-tostring\} is set, then toString() method is custom */

    private boolean myIsCustomToString = false;

    /** If the nonterminal is abstract, we need to store parent class or interface for it
     */

    private String myInterfaceNameForAbstract = EnvironmentNames.getPsiElementClassFQName();

    /** Base class for PSI stub. */

    private String myStubBase = null;

    /** Custom element type */

    private String myCustomElementType = null;

    /** Custom element type set */

    private String myCustomElementTypeSet = null;

    /** Custom visit method in navigator */

    private String myCustomVisit = null;

    /** If set, this interface will inherit another base interface */

    private String myInterfaceBase = null;

    /** Multilevel parser that generates the parser function for this nt. */

    private MultilevelParserGenerator myMultilevelParserGenerator = null;

    /**
     * Default body generator. generateParser() passes it to generateParserFunction() whenever no
     * multilevel generator is set. It is an inner class because its methods read this
     * nonterminal's flags and rule.
     */
    private final MyParserBodyGenerator myParserBodyGenerator = new MyParserBodyGenerator();

    /** In this set occurences that are accidentally was excluded from the set of follow symbol
     *  for this nonterminal are collected.
     */

    private final Set<TerminalOccurence> myAdditionalFollows = new TreeSet<>();

    /** In this set occurences that are accidentally was included in the set of follow symbol
     *  for this nonterminal are collected.
     */

    private final Set<TerminalOccurence> myNotInFollows = new TreeSet<>();

    /** The nonterminal whose node this auxiliary nonterminal stands for ({result = ...}) */

    private Nonterminal myResultNonterminal = null;

    /** Used if nonterminal is parametrized by roles.
     * */

    private String[] myRoleParameters = new String[0];

    /** Rules where this nonterminal is referenced */

    private List<Rule> myReferencedRules = new ArrayList<>();

    /**
     * Joins the configured stubs package and getPsiStubName() with a dot, e.g. package "p" and
     * stub name "S" give "p.S".
     */
    public String getFqPsiStubName() {
        return getGrammar().getOptions().getPsiStubsPackageName()+ "." + getPsiStubName();
    }

    /** Returns name of the navigator for the nonternminal to navigate
     *  along nontermimal hierarchy.
     */

    public String getPsiNodeNavigatorName() {
        // Appends "Navigator" to the source interface name before undecorating, so the class name
        // is derived from the interface name without the interface-only decoration.
        return EnvironmentNames.undecorateInterfaceName(getSourcePsiInterfaceName() + "Navigator");
    }

    /**
     * Accumulates role data for a rule. Per role constant name it keeps one ChildRoleInfo, merged
     * over all occurrences of that role. Per symbol it keeps the set of constant names that symbol
     * can fill. Rules build small infos and merge them with joinWith for alternatives or
     * joinWithSeq for sequences.
     */
    public static class RoleInfo {
        private HashMap<String, ChildRoleInfo> myRoleInfos = new HashMap<>();
        /**
         * Keys are normalised to the representing nonterminal by bindSymbolToRole, so an auxiliary
         * nonterminal and the one it stands for share one entry.
         */
        private HashMap<Symbol, HashSet<String>> mySymbolToRoles = new HashMap<>();

        /**
         * Seeds the info with a single occurrence: the role is stored under its constant name and
         * the symbol is bound to it. The seq argument does not matter here because the map starts
         * empty.
         */
        public RoleInfo(Symbol symbol, Role role) {
            ChildRoleInfo roleInfo = new ChildRoleInfo(role);
            addRoleInfo(role.getConstantName(), roleInfo, false);
            bindSymbolToRole(symbol, role.getConstantName());
        }

        private void bindSymbolToRole(Symbol symbol, String role) {
            // A null symbol still leaves the role registered by the constructor; it only skips the
            // symbol binding.
            if (symbol == null) {
                return;
            }
            // Normalises a nonterminal through its chain of result nonterminals, so roles are
            // recorded against the nonterminal whose node actually appears in the tree.
            symbol = symbol instanceof Nonterminal ? ((Nonterminal)symbol).getRepresentingNonterminal() : symbol;

            // Get-or-create of the role set. Binding the same symbol to the same role twice is
            // absorbed by the HashSet.
            HashSet<String> roles = mySymbolToRoles.get(symbol);
            if (roles == null) {
                roles = new HashSet<>();
                mySymbolToRoles.put(symbol, roles);
            }
            roles.add(role);
        }

        /**
         * Starts with no roles and no symbols. Joining this into another info leaves the other
         * unchanged, and joining another into this copies the other's data.
         */
        public RoleInfo() {
        }

        /**
         * The first occurrence of a name is stored as given. Each further occurrence is combined
         * with the stored one, using CombineSeq when both occur in sequence and CombineAlt when
         * they are alternatives, and the combined result replaces the stored entry.
         */
        public void addRoleInfo(String name, ChildRoleInfo roleInfo, boolean seq) {
            ChildRoleInfo oldInfo = myRoleInfos.get(name);
            if (oldInfo == null) {
                myRoleInfos.put(name, roleInfo);
            } else {
                ChildRoleInfo resultInfo = seq ? oldInfo.CombineSeq(roleInfo) : oldInfo.CombineAlt(roleInfo);
                myRoleInfos.put(name, resultInfo);
            }
        }

        /**
         * Re-binds every symbol/role pair of the other info into this one. The sets are merged by
         * union, so the same role reached from both sides is counted once.
         */
        private void joinSymbols(RoleInfo other) {
            for (Symbol otherSymbol : other.mySymbolToRoles.keySet()) {
                HashSet<String> otherRoles = other.mySymbolToRoles.get(otherSymbol);

                for (String otherRole : otherRoles) {
                    bindSymbolToRole(otherSymbol, otherRole);
                }
            }
        }

        /**
         * Merges the other info as an alternative. Roles present on both sides are combined with
         * CombineAlt, and roles present on one side are copied as they are.
         */
        public void joinWith(RoleInfo other) {
            for (Map.Entry<String, ChildRoleInfo> entry : other.myRoleInfos.entrySet()) {
                addRoleInfo(entry.getKey(), entry.getValue(), false);
            }
            joinSymbols(other);
        }

        /**
         * Same as joinWith, except that roles present on both sides are combined with CombineSeq,
         * as for parts of one sequence.
         */
        public void joinWithSeq(RoleInfo other) {
            for (Map.Entry<String, ChildRoleInfo> entry : other.myRoleInfos.entrySet()) {
                addRoleInfo(entry.getKey(), entry.getValue(), true);
            }
            joinSymbols(other);
        }

        public Pair<NamedValueType, Boolean> getType(String constantName) {
            // An unknown constant name gets null from the map, so the call on it throws
            // NullPointerException. Callers pass names taken from the rule's own roles.
            return myRoleInfos.get(constantName).getReturnType();
        }

        public ChildRoleInfo getChildRoleInfo(String constantName) {
            return myRoleInfos.get(constantName);
        }

        public HashSet<String> getAllChildRoles(Symbol symbol) {
            // Returns null for a symbol with no binding. The lookup uses the symbol as given,
            // while the keys were stored normalised to representing nonterminals.
            return mySymbolToRoles.get(symbol);
        }

        public Set<Symbol> getAllSymbolsInChildRoles() {
            // Returns the map's own key set, not a copy.
            return mySymbolToRoles.keySet();
        }
    }

    public Nonterminal(String name) {
        // The rule starts as a NotDefinedRule, so isUndefined() reports true until setRule()
        // installs a real rule.
        super(name);
    }

    /** Returns names of the phantoms of this nonterminal's rule.
     */

    public String[] getPhantoms() {
        return myRule.getPhantoms();
    }

    /** Simple accessors, setter and hierarchy management */

    public Rule getRule() {
        return myRule;
    }

    public void setRule(Rule rule) {
        // Ownership is set only for a non-null rule. Rules nested below it get their owner later
        // in preprocess().
        myRule = rule;
        if (myRule != null) {
            myRule.setOwner(this);
        }
    }

    /** Returns list of rules where this nonterminal is refenced */

    public List<Rule> getReferencedRules() {
        return myReferencedRules;
    }

    /** Add rule to the list of rules wehere there is reference to this nt */

    public void addReferencedRule(Rule rule) {
        // Called from the visitor in preprocess() for each NonterminalRule or PhantomRule that
        // points here. Duplicates are not filtered, and getInEdges() makes one edge per entry.
        myReferencedRules.add(rule);
    }

    /** returns parameters of this nonterminals if any. */

    public NonterminalParameter[] getParameters() {
        return myParameters;
    }

    /** Returns index of a named parameter in myParameters array, or -1. */

    public int getParameterPosition(String parameterName) {
        // Linear scan by name in which the first match wins. For parameters (a, b), "b" gives 1
        // and an unknown name gives -1.
        for (int i = 0; i < myParameters.length; i++) {
            NonterminalParameter parameter = myParameters[i];
            if (parameter.getName().equals(parameterName)) {
                return i;
            }

        }
        return -1;
    }

    /** Return the parameter with given index */

    public NonterminalParameter getParameter(int i) {
        // No check beyond the array's own: an index outside 0..length-1 throws
        // ArrayIndexOutOfBoundsException.
        return myParameters[i];

    }

    /** returns true if given label is defined in this nonterminal's
     *  rule creation codeBlock
     */

    public boolean isLabelDefined(String name) {
        // Goes through getLabels(), so for an interface nonterminal only labels shared by every
        // extender count, and the label list is cached on first use.
        for (Label label : getLabels()) {
            if (label.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** returns true if this nonterminal is tokenizeble directly
     *  via lexem
     *
     */

    public boolean isExpectedSymbol() {
        return myIsExpectedSymbol;
    }

    public void setExpectedSymbol(boolean isExpectedSymbol) {
        this.myIsExpectedSymbol = isExpectedSymbol;
    }

    public void setParameters(NonterminalParameter[] parameters) {
        myParameters = parameters;
    }

    /** returns names of roles that are used as parameters of this nonterminal. */

    public String[] getRoleParameters() {
        return myRoleParameters;
    }

    public void setRoleParameters(String[] myRoleParameters) {
        this.myRoleParameters = myRoleParameters;
    }

    /** Let we have a notion that 'interface nonterminal' is the one, that
     *  has declaration \{interface\}. This nonterminal is actually not
     *  produced by parser, but is used to describe groups of another
     *  nonterminals that produces similar results.
     */

    public boolean isInterface() {
        return myIsInterface;
    }

    public void setIsInterface(boolean anInterface) {
        // The skip flag is put on the rule present at call time. setRule() must therefore come
        // before setIsInterface(true) for the flag to reach the final rule, and passing false does
        // not clear a flag already set.
        myIsInterface = anInterface;
        if (myIsInterface) {
            myRule.setSkipInTree(true);
        }
    }

    /** Field for calculateExtendingNonterminals().
     * Cleaned by resetCachedData(), may be obsolete after processing
     */

    private Nonterminal[] myCachedExtendingNonterminals = null;

    /** Returns for an \{interface\} nonterminal an array of all other
     * nonterminals that extend this nonterminal. For non-interface
     * nonterminals returns an empty array.
     */

    public Nonterminal[] getExtendingNonterminals() {
        // A non-interface nonterminal gets a fresh empty array on each call. An interface
        // nonterminal's array is computed once and reused until resetCachedData().
        if (!myIsInterface) {
            return new Nonterminal[0];
        }
        if (myCachedExtendingNonterminals == null) {
            myCachedExtendingNonterminals = calculateExtendingNonterminals();
        }
        return myCachedExtendingNonterminals;
    }

    /**
     * Only these five caches are cleared. The label cache and the generation info with its built
     * flag survive a reset.
     */
    public void resetCachedData() {
        myCachedExtendingNonterminals = null;
        myCachedNameToTypeMap = null;
        myCachedRoleInfo = null;
        myCachedRoleList = null;
        mySuperNonterminals = null;
    }

    /** actual method that extends getExtendingNonterminals()
     * do actual computation of myCachedExtendingNonterminals
     */

    private Nonterminal[] calculateExtendingNonterminals() {
        if (!myIsInterface) {
            // null for non-interface nonterminals; getExtendingNonterminals() checks the flag
            // first, so it never reaches this branch.
            return null;
        }
        List<NonterminalRule> subRules = new ArrayList<>();
        // Each NonterminalRule found in the interface's rule becomes an extender, in rule order,
        // e.g. a rule "A | B" yields [A, B].
        getExtendingNonterminalRules(myRule, subRules);
        ArrayList<Nonterminal> result = new ArrayList<>();

        for (NonterminalRule subRule : subRules) {
            result.add(subRule.getNonterminal());
        }

        return result.toArray(new Nonterminal[result.size()]);
    }

    public void getExtendingNonterminalRules(Rule rule, List<NonterminalRule> result) {
        // A NonterminalRule is a leaf here and is not expanded into the referenced nonterminal's
        // rule. It counts unless the user marked it skip-in-tree.
        if (rule instanceof NonterminalRule) {
            if (!rule.isUserSkipInTree()) {
                result.add((NonterminalRule)rule);
            }
        } else {
            // Any other rule marked skip-in-tree by the user hides its whole subtree; otherwise
            // the walk recurses into its sub-rules.
            if (rule.isUserSkipInTree()) {
                return;
            }
            Iterator<Rule> i = rule.getSubRules().iterator();
            while (i.hasNext()) {
                getExtendingNonterminalRules(i.next(), result);
            }
        }
    }

    /** Returns a set of a all labels of this nonterminal with added class
     *  parameter labels. These are labels that could be referenced by
     *  advanced getter roles and semantic expressions.
     *
     * @return - a set of string - labels
     */

    private Set<String> getDeclaredLabels() {
        // Parameter names come first, then labels of this nonterminal's own rule. myRule.labels is
        // used instead of getLabels(), so an interface sees its own rule's labels rather than the
        // intersection, and a name shared by a parameter and a label appears once.
        HashSet<String> result = new HashSet<>();
        for (int i = 0; i < myParameters.length; i++) {
            NonterminalParameter parameter = myParameters[i];
            result.add(parameter.getName());
        }
        ArrayList<Label> ruleLabels = new ArrayList<>();
        myRule.labels(ruleLabels);
        for(int i = 0; i < ruleLabels.size(); i++) {
            Label label = ruleLabels.get(i);
            result.add(label.getName());
        }
        return result;
    }

    /** simple boolean property accessors and getters */

    public boolean isAbstract() {
        return myIsAbstract;
    }

    public void setAbstract(boolean anAbstract) {
        myIsAbstract = anAbstract;
    }

    public boolean isPrivate() {
        return myIsPrivate;
    }

    public void setPrivate(boolean aPrivate) {
        myIsPrivate = aPrivate;
    }

    public boolean isErrorHandling() {
        return myIsErrorHandling;
    }

    public void setErrorHandling(boolean errorHandling) {
        myIsErrorHandling = errorHandling;
    }

    public boolean isCustomImpl() {
        return myIsCustomImpl;
    }

    public void setCustomImpl(boolean customImpl) {
        myIsCustomImpl = customImpl;
    }

    public void setCustomInterface(boolean customInterface) {
        myIsCustomInterface = customInterface;
    }

    public boolean isCustomInterface() {
        return myIsCustomInterface;
    }

    public boolean isCustomNavigator() {
        return myIsCustomNavigator;
    }

    public void setCustomNavigator(boolean myIsCustomNavigator) {
        this.myIsCustomNavigator = myIsCustomNavigator;
    }

    /** Propagates first() call to the rule.
     */

    public void first(Set<TerminalOccurence> result) {
        // Delegates FIRST-set computation to the rule, which adds its terminal occurrences into
        // result.
        myRule.first(result);
    }

    public boolean firstHasEpsilon() {
        // True when the rule can derive the empty string; delegated to the rule.
        return myRule.firstHasEpsilon();
    }

    private void generatePsiInterfaceStub(CodeWriter printer, String interfaceName, String extendsList,
                                         boolean generateToTreeNode, GeneratedInterface generatedInterface)
    {
        // Shared by the source and semantic interface stubs. The method prototypes come from the
        // given GeneratedInterface, and the flags are passed to the template as the strings
        // "yes"/"no".
        GrammarOptions options = getGrammar().getOptions();
        VelocityContext vc = new VelocityContext();
        vc.put("istubpackage", options.getPsiInterfaceStubsPackageName());
        vc.put("istubname", interfaceName);
        vc.put("extend", extendsList);

        vc.put("getters", generatedInterface.generateMethodPrototypes(printer));

        vc.put("toTreeNode", generateToTreeNode ? "yes" : "no");
        vc.put("sourceInterface", getFqSourcePsiInterfaceName());
        printer.expandTemplate("PsiInterface", vc);
    }

    public void generateSourcePsiInterfaceStub(CodeWriter printer) {
        // Builds a comma-separated extends list from every super nonterminal's fully qualified
        // source interface, e.g. supers X and Y give "p.X, p.Y".
        String extendsList = "";
        Nonterminal[] superNonterminals = getSuperNonterminals();


        boolean first = true;
        for (Nonterminal superNonterminal : superNonterminals) {
            if (!first) {
                extendsList += ", ";
            }
            extendsList += superNonterminal.getFqSourcePsiInterfaceName();
            first = false;
        }

        // With no supers the interface extends the base PSI element class instead.
        if ("".equals(extendsList)) {
            extendsList = EnvironmentNames.getPsiElementClassFQName();
        }
        // The semantic interface is appended after the fallback, so a root nonterminal that has a
        // semantic interface extends both the base PSI element class and its own semantic
        // interface.
        if (hasSemanticInterface()) {
            extendsList += "," +  getFqSemanticPsiInterfaceName();
        }

        // false for the toTreeNode flag; the source interface's methods come from the source half
        // of this nonterminal's generation info.
        generatePsiInterfaceStub(printer, getPsiInterfaceStubName(), extendsList, false, myGenerationInfo.mySourceInterface);
    }

    public void generateSemanticPsiInterfaceStub(CodeWriter printer) {
        String extendsList = "";
        Nonterminal[] superNonterminals = getSuperNonterminals();

        boolean first = true;
        for (int i = 0; i < superNonterminals.length; i++) {
            // Each super is replaced by its nearest ancestor that has a semantic interface. Supers
            // with no such ancestor are skipped, and getSemanticSuperNonterminal() throws if the
            // climb meets a nonterminal with several supers.
            Nonterminal superNonterminal = superNonterminals[i].getSemanticSuperNonterminal();

            if (superNonterminal == null) {
                continue;
            }

            if (!first) {
                extendsList += ", ";
            }
            extendsList += superNonterminal.getFqSemanticPsiInterfaceName();
            first = false;
        }



        // When no super contributed, the base semantic PSI element class is used.
        if (extendsList.equals("")) {
            extendsList = EnvironmentNames.getSemanticPsiElementClassFQName();
        }


        // A declared interface base is appended last, after any fallback.
        if (myInterfaceBase != null) {
            extendsList += ", " + myInterfaceBase;
        }


        // Unlike the source stub, the semantic stub asks the template for toTreeNode support.
        generatePsiInterfaceStub(printer, getSemanticPsiInterfaceStubName(), extendsList, true, myGenerationInfo.mySemanticInterface);
    }

    private static boolean producesNavigationMethod(GeneratedMethod method) {
        // Navigation methods, together with their implicit setters, adders and removers, come from
        // plain getters and from advanced getters that are not bottom-up.
        return method instanceof GeneratedGetter || (method instanceof GeneratedAdvancedGetter && !((GeneratedAdvancedGetter)method).isBottomUpGetter());
    }

    private static GenerationInfo findCommonInfo(Nonterminal owner, GenerationInfo[] otherInfos) {
        // Splits each extender's info into four parallel arrays, one per generated part, so each
        // part can be reduced to what all extenders have in common.
        GeneratedInterface[] sourceInterfaces = new GeneratedInterface[otherInfos.length];
        GeneratedInterface[] semanticInterfaces = new GeneratedInterface[otherInfos.length];
        GeneratedClass[] navigatorClasses = new GeneratedClass[otherInfos.length];
        GeneratedClass[] nodeNavigatorClasses = new GeneratedClass[otherInfos.length];

        for(int i = 0; i < otherInfos.length; i++) {
            GenerationInfo otherInfo = otherInfos[i];
            sourceInterfaces[i] = otherInfo.mySourceInterface;
            semanticInterfaces[i] = otherInfo.mySemanticInterface;
            navigatorClasses[i] = otherInfo.myNavigatorClass;
            nodeNavigatorClasses[i] = otherInfo.myNodeNavigatorClass;
        }

        // The result's stub class and constant-name maps are not filled from the extenders and
        // stay empty.
        GenerationInfo result = new GenerationInfo(owner);

        result.mySourceInterface = GeneratedInterface.findCommonInterface(sourceInterfaces);
        result.mySemanticInterface = GeneratedInterface.findCommonInterface(semanticInterfaces);
        result.myNavigatorClass    = GeneratedClass.findCommonClass(navigatorClasses);
        result.myNodeNavigatorClass    = GeneratedClass.findCommonClass(nodeNavigatorClasses);

        return result;
    }

    /**
     * Collects what will be generated for one nonterminal: the source and semantic PSI interfaces,
     * the stub class and the two navigator classes. It also keeps maps from role constant name to
     * the getter, setter, adders and remover made for that role, so callers can find a method by
     * the role's constant name.
     */
    public static class GenerationInfo {
        private Nonterminal myOwner;

        private GeneratedInterface mySourceInterface = new GeneratedInterface();
        private GeneratedInterface mySemanticInterface = new GeneratedInterface();
        private GeneratedClass myStubClass = new GeneratedClass();
        private GeneratedClass myNavigatorClass = new GeneratedClass();
        private GeneratedClass myNodeNavigatorClass = new GeneratedClass();

        /**
         * Only the getter map is filled by addGetter; the other four maps are filled in
         * addImplicitMethods.
         */
        private HashMap<String, GeneratedMethod> myConstantNameToGetterMap = new HashMap<>();
        private HashMap<String, GeneratedMethod> myConstantNameToSetterMap = new HashMap<>();
        private HashMap<String, GeneratedMethod> myConstantNameToAdderAfterMap = new HashMap<>();
        private HashMap<String, GeneratedMethod> myConstantNameToAdderBeforeMap = new HashMap<>();
        private HashMap<String, GeneratedMethod> myConstantNameToRemoverMap = new HashMap<>();

        public GenerationInfo(Nonterminal owner) {
            myOwner = owner;
        }

        public GeneratedMethod getSetterByConstantName(String constantName) {
            return myConstantNameToSetterMap.get(constantName);
        }

        public GeneratedMethod getGetterByConstantName(String constantName) {
            return myConstantNameToGetterMap.get(constantName);
        }

        public GeneratedMethod getAdderAfterByConstantName(String constantName) {
            return myConstantNameToAdderAfterMap.get(constantName);
        }

        public GeneratedMethod getAdderBeforeByConstantName(String constantName) {
            return myConstantNameToAdderBeforeMap.get(constantName);
        }

        public GeneratedMethod getRemoverByConstantName(String constantName) {
            return myConstantNameToRemoverMap.get(constantName);
        }

        // internal methods go only to the stub class; others go to the semantic
        // or source interface first, and the stub gets the interface's method
        private void addMethod(GeneratedMethod method) {
            if (method.isInternal()) {
                myStubClass.addMethod(method);
            } else {
                GeneratedMethod addedMethod;
                if (method.isSemantic()) {
                    addedMethod = mySemanticInterface.addMethod(method);
                } else {
                    addedMethod = mySourceInterface.addMethod(method);
                }
                myStubClass.addMethod(addedMethod);
            }
        }

        public void addGetter(Role role) {
            // A role without a getter name produces neither a getter nor a map entry.
            String getterName = role.getGetterName();

            if (getterName == null) {
                return;
            }

            Pair<NamedValueType, Boolean> newReturnType = role.getGetterType();

            // The getter is stored under the role's constant name. A later role with the same
            // constant name replaces the map entry, though both getters are passed to addMethod.
            GeneratedGetter getter = new GeneratedGetter(myOwner, getterName, makeArrayPossibly(newReturnType, role), role);
            myConstantNameToGetterMap.put(role.getConstantName(), getter);
            addMethod(getter);

            // A semantic getter also gets a companion named getterName + "Node" that returns the
            // source type of the same value, e.g. "getBody" also yields "getBodyNode". The
            // companion is routed by its own isSemantic().
            if (getter.isSemantic()) {
                NamedValueType sourceValueType = newReturnType.getLeft().getSourceType();
                Pair<NamedValueType, Boolean> returnType = makeArrayPossibly(Pair.create(sourceValueType, newReturnType.getRight()), role);
                GeneratedGetter sourceGetter = new GeneratedGetter(myOwner, getterName + "Node", returnType, role);
                addMethod(sourceGetter);
            }
        }

        private Pair<NamedValueType, Boolean> makeArrayPossibly(Pair<NamedValueType, Boolean> newReturnType, Role role) {
            // Unifies the type with itself and sets the array flag when either the given flag is
            // set or the owner's role info marks the role as an array. E.g. (T, false) for an
            // array role becomes (T unified with T, true).
            return findCommonType(newReturnType, new Pair<>(newReturnType.getLeft(), myOwner.isRoleArray(role)));
        }

        public void addRoles(List<Role> roles) {
            // Adds one getter per role, in list order.
            for (Iterator<Role> iter = roles.iterator(); iter.hasNext();) {
                Role role = iter.next();
                addGetter(role);
            }
        }

        public Nonterminal getOwner() {
            return myOwner;
        }

        public GenerationInfo intersectWith(GenerationInfo other) {
            // Keeps only members common to both infos. The stub class is left out, since interface
            // nonterminals produce no stub.
            mySourceInterface.intersectWith(other.mySourceInterface);
            mySemanticInterface.intersectWith(other.mySemanticInterface);
            myNavigatorClass.intersectWith(other.myNavigatorClass);
            myNodeNavigatorClass.intersectWith(other.myNodeNavigatorClass);
            return this;
        }

        public GenerationInfo joinWith(GenerationInfo other) {
            // Merges everything, including the stub class; calcGenerationInfo uses it to fold a
            // freshly built info into the existing one.
            mySourceInterface.joinWith(other.mySourceInterface);
            mySemanticInterface.joinWith(other.mySemanticInterface);
            myStubClass.joinWith(other.myStubClass);
            myNavigatorClass.joinWith(other.myNavigatorClass);
            myNodeNavigatorClass.joinWith(other.myNodeNavigatorClass);
            return this;
        }

        public void addAdvancedGetter(GeneratedAdvancedGetter getter) {
            // Records the getter's grammar path before adding the getter itself, so validatePsi()
            // can later check every path.
            myOwner.myGrammarPaths.add(getter.getGrammarPath());
            addMethod(getter);
        }

        public void pullUpMethods() {
            // For each super nonterminal, hands this info's interfaces to
            // GeneratedInterface.pullUpMethods together with the super's matching interface; what
            // gets moved is decided there.
            Nonterminal[] superNonterminals = myOwner.getSuperNonterminals();

            for (int i = 0; i < superNonterminals.length; i++) {
                Nonterminal superNt = superNonterminals[i];
                GenerationInfo superGenInfo = superNt.getGenerationInfo();
                mySourceInterface.pullUpMethods(superGenInfo.mySourceInterface);
                mySemanticInterface.pullUpMethods(superGenInfo.mySemanticInterface);
            }
        }

        public void calcTrueTypes() {
            // Only semantic interface methods get their return types recomputed here.
            for (Iterator<GeneratedMethod> iterator = mySemanticInterface.getMethods().iterator(); iterator.hasNext();) {
                GeneratedMethod method = iterator.next();
                method.calcReturnType();
            }
        }

        private GeneratedMethod addMethod(HashSet<GeneratedMethod> to, GeneratedMethod method) {
            // Returns its argument so that each implicit method can be added to the pending set
            // and put into a map in one expression.
            to.add(method);
            return method;
        }

        /**
         * Derives implicit members from the navigation-producing methods: a navigation method for
         * each, then either a setter for a single value or adders and a remover for a multiple
         * value. Semantic methods are handled first and source methods second.
         */
        public void addImplicitMethods() {

            HashSet<GeneratedMethod> newSemanticMethods = new HashSet<>();
            HashSet<GeneratedMethod> newSourceMethods = new HashSet<>();

            for(GeneratedMethod method : mySemanticInterface.getMethods()) {
                if (!producesNavigationMethod(method)) {
                    continue;
                }

                String name = method.getSingularName();
                String constantName;

                // A constant name is known only for a one-step grammar path. Longer paths store
                // their mutators under the null key, where the last one written wins.
                if (method.getGrammarPath().size() == 1) {
                    constantName = method.getGrammarPath().getLastElement().getChildRole();
                } else {
                    constantName = null;
                }

                // Every navigation-producing semantic method gets a same-named navigation method
                // in the navigator class, with true as the last argument. The source loop below
                // passes false and uses the node navigator class.
                myNavigatorClass.addMethod(new GeneratedNavigationMethod(name, method.getGrammarPath(), method.getReturnType().getLeft(), true));

                Nonterminal typeNt = myOwner;

                if (method.isMultiple()) {
                    // Adders and removers take the element type, not the collection type. When
                    // working-PSI generation is on, no adders or removers are made for multiple
                    // values.
                    Pair<NamedValueType, Boolean> newType = NonterminalUtil.getSingularType(method.getReturnType());

                    if (!getOwner().getGrammar().getOptions().isGenerateWorkingPsi()) {
                        myConstantNameToAdderAfterMap.put(constantName, addMethod(newSemanticMethods, new GeneratedAdderAfter(typeNt, name, newType, method)));
                        myConstantNameToAdderBeforeMap.put(constantName, addMethod(newSemanticMethods, new GeneratedAdderBefore(typeNt, name, newType, method)));
                        myConstantNameToRemoverMap.put(constantName, addMethod(newSemanticMethods, new GeneratedRemover(typeNt, name, newType, method)));
                    }
                } else {
                    // A single-valued getter gets a setter with the getter's full return type.
                    myConstantNameToSetterMap.put(constantName, addMethod(newSemanticMethods, new GeneratedSetter(typeNt, name, method.getReturnType(), method)));
                }
            }

            for(GeneratedMethod method: mySourceInterface.getMethods()) {
                if (!producesNavigationMethod(method)) {
                    continue;
                }
                // Source methods qualify only when they return a nonterminal type. Others get no
                // node navigation method and no mutators.
                if (!(method.getReturnType().getLeft() instanceof NonterminalNamedValueType)) {
                    continue;
                }
                String name = method.getSingularName();

                // Here the constant name is taken from the last path element for any path length.
                // This loop runs after the semantic one, so its entries replace semantic entries
                // with the same constant name.
                String constantName = method.getGrammarPath().getLastElement().getChildRole();


                myNodeNavigatorClass.addMethod(new GeneratedNavigationMethod(name, method.getGrammarPath(), method.getReturnType().getLeft(), false));

                Nonterminal typeNt = myOwner;


                if (method.isMultiple()) {
                    Pair<NamedValueType, Boolean> newType = NonterminalUtil.getSingularType(method.getReturnType());
                    if (!getOwner().getGrammar().getOptions().isGenerateWorkingPsi()) {
                        myConstantNameToAdderAfterMap.put(constantName, addMethod(newSourceMethods, new GeneratedAdderAfter(typeNt, name, newType, method)));

                        myConstantNameToAdderBeforeMap.put(constantName, addMethod(newSourceMethods, new GeneratedAdderBefore(typeNt, name, newType, method)));
                        myConstantNameToRemoverMap.put(constantName, addMethod(newSourceMethods, new GeneratedRemover(typeNt, name, newType, method)));
                    }
                } else {
                    myConstantNameToSetterMap.put(constantName, addMethod(newSourceMethods, new GeneratedSetter(typeNt, name, method.getReturnType(), method)));
                }
            }

            // New methods are added only after both loops finish, so the method collections being
            // walked do not change during iteration. This also means the source loop never sees
            // the semantic setters just made.
            for (Iterator<GeneratedMethod> iterator = newSemanticMethods.iterator(); iterator.hasNext();) {
                GeneratedMethod newMethod = iterator.next();
                mySemanticInterface.addMethod(newMethod);
                myStubClass.addMethod(newMethod);
            }

            for (Iterator<GeneratedMethod> iterator = newSourceMethods.iterator(); iterator.hasNext();) {
                GeneratedMethod newMethod = iterator.next();
                mySourceInterface.addMethod(newMethod);
                myStubClass.addMethod(newMethod);
            }
        }
    }

    /**
     * For an interface nonterminal, calcGenerationInfo replaces this object outright, so a
     * reference obtained earlier through getGenerationInfo() keeps pointing at the previous
     * object.
     */
    private GenerationInfo myGenerationInfo = new GenerationInfo(this);

    /**
     * Memo flag for calcGenerationInfo. resetCachedData() does not clear it.
     */
    private boolean myGenerationInfoBuilt = false;

    public GenerationInfo getGenerationInfo() {
        return myGenerationInfo;
    }

    public boolean hasSemanticInterface() {
        // True when there are semantic methods to generate or the semantic interface is declared
        // as external. Before computeGenerationInfo the first part is false.
        return needGenerateSemanticInterface() || myHasExternalSemanticInterface;
    }

    public boolean needGenerateSemanticInterface() {
        // Depends on the generation info, so it reflects role data only after
        // computeGenerationInfo has run.
        return !myGenerationInfo.mySemanticInterface.isEmpty();
    }

    public void preprocess() {
        // marks all rules attached to this nonterminal and registers
        // references to the nonterminals they use
        RuleVisitor ruleVisitor = new RuleVisitor(){
            // General rules get this nonterminal as owner and are passed on to the default
            // visiting.
            public Object visitRule(Rule r) {
                r.setOwner(Nonterminal.this);
                return super.visitRule(r);
            }

            public Object visitNonterminalRule(NonterminalRule r) {
                // A reference to a nonterminal is recorded on the referenced nonterminal, which is
                // what getInEdges() and getReferencedRules() later report. This override returns
                // without delegating to super.
                r.setOwner(Nonterminal.this);
                r.getNonterminal().addReferencedRule(r);

                return null;

            }

            public Object visitPhantomRule(PhantomRule r) {
                r.setOwner(Nonterminal.this);
                // A phantom may reference no nonterminal, in which case only its owner is set.
                if (r.getReferencedNonterminal() != null) {
                    r.getReferencedNonterminal().addReferencedRule(r);
                }
                return null;
            }
        };

        myRule.accept(ruleVisitor);
    }

    public void transformRule() {
        // Private and interface nonterminals keep their rule unreduced.
        if (isPrivate() || isInterface()) {
            return;
        }
        myRule.reduce();
    }

    public void computeGenerationInfo() {
        // Auxiliary, abstract and private nonterminals keep the empty info created with the field,
        // so they contribute no interface methods of their own.
        if (isAuxiliary() || isAbstract() || isPrivate()) {
            return;
        }

        calcGenerationInfo();
    }

    private void fixReturnTypes(GeneratedInterface superIface) {
        for(Iterator<GeneratedMethod> iter = superIface.getMethods().iterator(); iter.hasNext(); ) {
            GeneratedMethod superIfaceMethod = iter.next();
            // Matches by name: each super-interface method must have a same-named method in the
            // stub class, whose return type is then overwritten with the super's.
            GeneratedMethod classMethod = myGenerationInfo.myStubClass.getMethod(superIfaceMethod.getName());

            classMethod.setReturnType(superIfaceMethod.getReturnType());
        }
    }

    public void propagateGenerationInfo() {
        if (isAuxiliary() || isAbstract() || isPrivate()) {
            return;
        }
        // Semantic return types are recomputed first so the implicit setters and adders below are
        // built with the final types.
        myGenerationInfo.calcTrueTypes();

        if (TargetLanguage.getTargetLanguageInfo().isWriteInterfaceSupported()) {
            // Implicit methods are added only when the target language supports writing
            // interfaces.
            myGenerationInfo.addImplicitMethods();
        }
    }

    public void pullUpMethods() {
        // Types are recomputed before pulling up, so the super interfaces receive methods with
        // current return types.
        myGenerationInfo.calcTrueTypes();
        myGenerationInfo.pullUpMethods();
        // Only a nonterminal with a stub class gets its stub's return types aligned with each
        // super's semantic and source interfaces.
        if (!myIsInterface) {
            Nonterminal[] superNts = getSuperNonterminals();
            for (Nonterminal superNt : superNts) {
                fixReturnTypes(superNt.getGenerationInfo().mySemanticInterface);
                fixReturnTypes(superNt.getGenerationInfo().mySourceInterface);
            }
        }
    }

    public static Pair<NamedValueType, Boolean> findCommonType(Pair<NamedValueType, Boolean> t1, Pair<NamedValueType, Boolean> t2) {
        // The result is an array if either input is. E.g. (A, false) and (B, true) give (A unified
        // with B, true).
        boolean isArray = t1.getRight() || t2.getRight();

        NamedValueType commonType = t1.getLeft().unifyType(t2.getLeft());

        return new Pair<>(commonType, isArray);

    }

    public static Pair<NamedValueType, Boolean> findCommonType(List<Pair<NamedValueType, Boolean>> t) {
        // The array flag is set if any entry is an array; the element types are unified together
        // by NamedValueTypeUtil. For an empty list the flag stays false and an empty array is
        // unified.
        boolean isArray = false;
        NamedValueType[] types = new NamedValueType[t.size()];
        for (int i = 0; i < t.size(); i++) {
            Pair<NamedValueType, Boolean> type = t.get(i);
            if (type.getRight()) {
                isArray = true;
            }
            types[i] = type.getLeft();
        }

        NamedValueType commonType = NamedValueTypeUtil.findCommonType(types);
        return new Pair<>(commonType, isArray);

    }

    public static Nonterminal findCommonSuperNonterminal(Nonterminal[] nts) {
        // Returns null for no input and the single element for one input.
        if (nts.length == 0) {
            return null;
        }

        Nonterminal first = nts[0];

        if (nts.length == 1) {
            return first;
        }

        // If the first nonterminal already covers all the others, it is the answer.
        if (first.isSuperNonterminalFor(nts)) {
            return first;
        }

        Nonterminal result = null;

        // Otherwise the search climbs from the first nonterminal's supers one level at a time,
        // checking whether each candidate covers every input.
        HashSet<Nonterminal> worklist = new HashSet<>(Arrays.asList(first.getSuperNonterminals()));

        while (!worklist.isEmpty()) {
            int coveringCount = 0;
            for (Iterator<Nonterminal> iterator = worklist.iterator(); iterator.hasNext();) {
                Nonterminal firstSuper = iterator.next();
                if (firstSuper.isSuperNonterminalFor(nts)) {
                    result = firstSuper;
                    coveringCount++;
                }
            }

            // A level with exactly one covering candidate ends the search with that candidate.
            // With zero or several, the next level is made of all supers of the current
            // candidates. E.g. for inputs {A, B} with A's supers {X, Y}, X alone covering both
            // gives X, while X and Y both covering moves up to their supers.
            if (coveringCount != 1) {
                result = null;
                HashSet<Nonterminal> newWorklist = new HashSet<>();
                for (Iterator<Nonterminal> superIterator = worklist.iterator(); superIterator.hasNext();) {
                    Nonterminal firstSuper = superIterator.next();
                    newWorklist.addAll(Arrays.asList(firstSuper.getSuperNonterminals()));
                }
                worklist = newWorklist;
            } else {
                break;
            }
        }

        // null when the climb runs out of supers without finding a level with a single covering
        // candidate.
        return result;
    }

    private boolean isSuperNonterminalFor(Nonterminal[] all) {
        // True only if this nonterminal covers each element; an empty array gives true.
        for (int i = 0; i < all.length; i++) {
            Nonterminal nonterminal = all[i];
            if (!isSuperNonterminalFor(nonterminal)) {
                return false;
            }
        }
        return true;
    }

    public static Nonterminal findCommonSuperNonterminal(Nonterminal first, Nonterminal second) {

        return findCommonSuperNonterminal(new Nonterminal[] {first, second});
    }


    /** Builds and caches map 'name' -> type map for all 'named thingies' declared in the rule
     *  (labels and explicit parameters).
     *
     */

    /** Cleaned by resetCachedData, may be obsolete after processing */

    private HashMap<String, NamedValueType> myCachedNameToTypeMap = null;

    public HashMap<String, NamedValueType> getNameToTypeMap() {
        // Parameters are entered first and labels second, and the map is kept until
        // resetCachedData().
        if (myCachedNameToTypeMap != null) {
            return myCachedNameToTypeMap;
        }

        myCachedNameToTypeMap = new HashMap<>();

        for (int i = 0; i < myParameters.length; i++) {
            NonterminalParameter parameter = myParameters[i];
            myCachedNameToTypeMap.put(parameter.getName(), parameter.getType());
        }

        ArrayList<Label> labelsList = getLabels();
        for(int i = 0; i < labelsList.size(); i++) {
            Label label = labelsList.get(i);
            String labelName = label.getName();
            NamedValueType oldType = myCachedNameToTypeMap.get(labelName);
            if (oldType == null) {
                myCachedNameToTypeMap.put(labelName, label.getType());
            } else {
                // When a name has two different types, whether from two labels or from a parameter
                // and a label, the entry collapses to SOURCE_ROOT_TYPE. E.g. label x typed A in
                // one branch and B in another maps x to SOURCE_ROOT_TYPE, while two equal types
                // keep the first.
                if (!oldType.equals(label.getType())) {
                    myCachedNameToTypeMap.put(labelName, NamedValueType.SOURCE_ROOT_TYPE);

                }
            }
        }

        return myCachedNameToTypeMap;
    }


    private RoleInfo myCachedRoleInfo = null;
    private ArrayList<Role> myCachedRoleList = null;

    private boolean canCacheRoleInfo() {
        // Role info and role lists are cached only when there are no role parameters, whether the
        // array is null or empty. Otherwise they are recomputed from the rule on every call.
        return myRoleParameters == null || myRoleParameters.length == 0;
    }

    private RoleInfo getRoleInfo() {
        if (myCachedRoleInfo == null) {
            // Computed from the rule; without a cache every caller gets a fresh RoleInfo.
            RoleInfo roleInfo = myRule.calcRoleInfo();
            if (canCacheRoleInfo()) {
                myCachedRoleInfo = roleInfo;
                return myCachedRoleInfo;
            } else {
                return roleInfo;
            }
        } else {
            return myCachedRoleInfo;
        }
    }

    private List<Role> getRoles() {
        if (myCachedRoleList == null) {
            List<Role> roleList = new ArrayList<>();
            // The roles are collected in rule order. The cached list is a copy, so the list passed
            // to the rule is not retained.
            myRule.roles(roleList);
            if (canCacheRoleInfo()) {
                myCachedRoleList = new ArrayList<>();
                myCachedRoleList.addAll(roleList);
                return myCachedRoleList;
            } else {
                return roleList;
            }
        } else {
            return myCachedRoleList;
        }
    }

    private GenerationInfo calcGenerationInfo() {
        // Built only once per nonterminal; the flag also stops rebuilding when several interfaces
        // share an extender.
        if (myGenerationInfoBuilt) {
            return myGenerationInfo;
        }
        List<NonterminalRule> subRules = new ArrayList<>();
        // Extender rules are collected in every case but used only in the interface branch.
        getExtendingNonterminalRules(myRule, subRules);

        if (!isInterface()) {
            GenerationInfo result = new GenerationInfo(this);


            // A non-interface nonterminal gets one getter per role of its own rule, merged into
            // the existing info.
            List<Role> rolesList = getRoles();
            result.addRoles(rolesList);

            myGenerationInfo.joinWith(result);
        } else {
            GenerationInfo[] otherInfos = new GenerationInfo[subRules.size()];
            for(int i = 0; i < subRules.size(); i++) {
                NonterminalRule rule = subRules.get(i);
                // Calls calcGenerationInfo directly on each extender, which bypasses the
                // auxiliary/abstract/private checks in computeGenerationInfo, so every extender's
                // info is built here.
                otherInfos[i] = rule.getNonterminal().calcGenerationInfo();
            }
            // The interface's info becomes what all extenders share, replacing the previous info
            // object.
            myGenerationInfo = findCommonInfo(this, otherInfos);
        }

        myGenerationInfoBuilt = true;

        return myGenerationInfo;
    }

    /** Calculates the labels that can be used in the parser function composing
     *  for this nonterminal.
     *  if this nonterminal IS NOT an interface then all labels from nonterminal
     *    rule are collected.
     *  If if this nonterminal IS an interface then intersection of all labels
     *    in the nonterminals that extend it is collected
     *  The labels are returned as a list.
     */

    private ArrayList<Label> myCachedLabels = null;

    private ArrayList<Label> getLabels() {
        // Computed on first use and kept. resetCachedData() does not clear it.
        if (myCachedLabels == null) {
            myCachedLabels = calculateLabels();
        }
        return myCachedLabels;
    }

    public void prepareToTransform() {
        // Fills the label cache now; later calls to getLabels() return labels as they were at this
        // point, even after transformRule().
        getLabels();
    }

    private ArrayList<Label> calculateLabels() {
        ArrayList<Label> labelsList = new ArrayList<>();
        // If this nonterminal is not an interface then
        // we have just to collect all labels in the resulting rule.
        if (!myIsInterface) {
            // A plain nonterminal takes every label in its rule, in rule order, with repeats kept.
            myRule.labels(labelsList);
        // If it is an interface then intersection of all labels
        // are colleced from the nonterminal that exteds self
        } else {
            // labels stays null until the first extender is seen. If there is none, the result is
            // empty. Sameness follows Label equality, and the result order follows HashSet
            // iteration.
            HashSet<Label> labels = null;
            List<NonterminalRule> subRules = new ArrayList<>();
            getExtendingNonterminalRules(myRule, subRules);
            for(int i = 0; i < subRules.size(); i++) {
                NonterminalRule rule = subRules.get(i);
                HashSet<Label> ruleLabelsSet = new HashSet<>(rule.getNonterminal().getLabels());
                if (labels == null) {
                    labels = ruleLabelsSet;
                } else {
                    /** this method just intersect two collections */
                    labels.retainAll(ruleLabelsSet);
                }
            }
            if (labels != null) {
                labelsList.addAll(labels);
            }
        }

        return labelsList;
    }

    private boolean isPublicChildRole(String childRole) {
        // With reflection disabled, a role counts as public when its upper-cased name starts with
        // the configured prefix, e.g. prefix "PUB" and role "pubName" give "PUBNAME", which
        // matches. The prefix itself is not upper-cased.
        if (getGrammar().getOptions().isReflectionDisabled()) {
			return childRole.toUpperCase().startsWith(getGrammar().getOptions().getPublicChildRolePrefix());
		}
        // Otherwise the decision is left to GeneratedNames.isPublicRole.
        return GeneratedNames.isPublicRole(childRole);
    }

    public void generatePsiStub(CodeWriter printer) {
        // Fills the "Nonterminal.PsiStub" template with the stub's class header, the role
        // constants, the cache fields, the child-role dispatch, the methods of the stub class and
        // the to-tree-node conversions. It needs the generation info computed first.
        GrammarOptions options = getGrammar().getOptions();
        VelocityContext vc = new MyVelocityContext();

        vc.put("stubpackage", options.getPsiStubsPackageName());
        vc.put("parserpackage", options.getParserPackage());
        vc.put("interfacepackage", options.getPsiInterfaceStubsPackageName());
        vc.put("visitorClassName", options.getVisitorClassName());
        vc.put("visitsuffix", options.getVisitorMethodSuffixName());


        // all abstract and customimplemented classes are abstract
        boolean isAbstract = !myIsFakeStub && (!getSourcePsiInterfaceName().equals(getPsiInterfaceStubName()) || myIsCustomImpl);

        // Superclass that this one inherits from: the stub base, the single super's custom impl or
        // stub base, or the default stub base
        String superClass = getStubBase();

        vc.put("abstract", isAbstract ? "yes" : "no");
        vc.put("name", getPsiStubName());
        vc.put("super", superClass);
        String implementedInterface;
        // A normal stub implements the fully qualified source interface, plus the semantic
        // interface when there is one and the hierarchies are separate. A fake stub implements the
        // non-custom interface stub instead.
        if (!myIsFakeStub) {
            implementedInterface = getFqSourcePsiInterfaceName();
            if (hasSemanticInterface() && getGrammar().getOptions().isSeparateHierarchies()) {
                implementedInterface += ", " + getFqSemanticPsiInterfaceName();
            }
        } else {
            implementedInterface = getGrammar().getOptions().getPsiInterfaceStubsPackageName() + "." + getPsiInterfaceStubName();
        }

        vc.put("semantic", hasSemanticInterface() ? "yes" : "no");

        if (implementedInterface != null) {
            vc.put("implist", implementedInterface);
        }

        vc.put("custom", myIsCustomImpl ? "yes" : "no");
        vc.put("fakestub", myIsFakeStub ? "yes" : "no");

        vc.put("eltypeiface", options.getElementTypeInterfaceName());
        vc.put("eltype", getElementType());
        vc.put("generateToString", myIsCustomToString ? "no" : "yes");

        vc.put("generateConstructor", isCustomConstructor() ? "no" : "yes");

        vc.put("suppressVisitor", getGrammar().getOptions().isSuppressVisitor() ? "yes" : "no");

        ArrayList<String> constList = new ArrayList<>();

        List<Role> roles = getRoles();

        HashSet<String> generatedConsts = new HashSet<>();
        // Constants are numbered by position in the full role list, and a repeated constant name
        // is emitted only at its first position. Non-public roles get "<class>.LAST + (i+1)",
        // public ones refer to the same-named constant in the public role class. E.g. roles [A, B,
        // A, C] with C non-public give C "LAST + 4".
        for (int i = 0; i < roles.size(); i++) {
            String constantName =  roles.get(i).getConstantName();

            if (!generatedConsts.contains(constantName)) {
                String initial;
                if (!isPublicChildRole(constantName)) {
                    initial = getGrammar().getOptions().getPublicChildRoleClass() + ".LAST + " + (i + 1);
                } else {
                    initial = getGrammar().getOptions().getPublicChildRoleClass() + "." + constantName;
                }


                constList.add(constantName + "= " + initial);

                generatedConsts.add(constantName);
            }
        }

        ArrayList<String> cachedNamesList = new ArrayList<>();
        ArrayList<String> resetCachedFieldsList = new ArrayList<>();
        ArrayList<String> cachedDeclarationsList = new ArrayList<>();


        // Roles carrying the cached parameter get cache fields with the getter's type.
        for (Role role : roles) {
            if (role.getNamedParameter(Role.CACHED_PARAMETER) != null) {
                Pair<NamedValueType, Boolean> getterType = role.getGetterType();
                String cacheName = role.getCacheName();
                addCache(cachedNamesList, cacheName, cachedDeclarationsList, resetCachedFieldsList, getterType);

            }
        }

        // Advanced getters marked as cached get cache fields as well, typed by their return type.
        for (GeneratedMethod method : myGenerationInfo.myStubClass.getMethods()) {
            if (method instanceof GeneratedAdvancedGetter) {
                GeneratedAdvancedGetter advGetter = (GeneratedAdvancedGetter) method;
                if (advGetter.isCached()) {
                    addCache(cachedNamesList, advGetter.getCacheName(), cachedDeclarationsList, resetCachedFieldsList, advGetter.getReturnType());
                }
            }
        }

        vc.put("generateCache", cachedNamesList.isEmpty() ? "no" : "yes");
        vc.put("resetCachedFields", resetCachedFieldsList);
        vc.put("cachedFieldDeclarations", cachedDeclarationsList);

        vc.put("constlist", constList);
        // generateGetChildRole throws for an abstract nonterminal, so this method must not be used
        // for one; doesNotProduceStub() excludes abstract nonterminals.
        vc.put("getchildrole", generateGetChildRole(printer));

        GeneratedClass genClass = myGenerationInfo.myStubClass;


        vc.put("fields", genClass.getFields());
        vc.put("getterlist", genClass.generateMethods(printer));

        vc.put("ifacename", getSemanticPsiInterfaceName());
        vc.put("visitname", getVisitMethodName());

        // The conversions cover this nonterminal and all of its ancestors.
        vc.put("toTreeNodeList", generateSpecificToTreeNodeList(printer, new ArrayList<>()));

        printer.expandTemplate("Nonterminal.PsiStub", vc);
    }

    private void addCache(ArrayList<String> cachedNamesList, String cacheName, ArrayList<String> cachedDeclarationsList, ArrayList<String> resetCachedFieldsList, Pair<NamedValueType, Boolean> getterType) {
        // E.g. cache name "c" with type T adds the declarations "private T c;" and "private
        // volatile bool cValid;" and the reset text "cValid = false; c = default(T);".
        cachedNamesList.add(cacheName);
        String type = GeneratedMethod.generateReturnType(getterType);
        cachedDeclarationsList.add(MessageFormat.format("private {0} {1};", type, cacheName));
        cachedDeclarationsList.add(MessageFormat.format("private volatile bool {0}Valid;", cacheName));
        resetCachedFieldsList.add(MessageFormat.format("{0}Valid = false; {1} = default({2});", cacheName, cacheName, type));
    }

    private List<String> generateSpecificToTreeNodeList(CodeWriter printer, ArrayList<String> result) {
        // Walks this nonterminal and then, recursively, every super. Text reached along several
        // paths is added once because of the contains check.
        generateSpecificToTreeNodeImpl(result, printer);
        Nonterminal[] superNonterminals = getSuperNonterminals();
        for (int i = 0; i < superNonterminals.length; i++) {
            Nonterminal superNonterminal =  superNonterminals[i];
            superNonterminal.generateSpecificToTreeNodeList(printer, result);
        }
        return result;
    }

    private void generateSpecificToTreeNodeImpl(ArrayList<String> result, CodeWriter printer) {
        // Only nonterminals with a semantic interface contribute a conversion from their source
        // interface to their semantic interface.
        if (hasSemanticInterface()) {
            VelocityContext vc = new VelocityContext();
            vc.put("sourceInterface", getFqSourcePsiInterfaceName());
            vc.put("semanticInterface", getFqSemanticPsiInterfaceName());
            String s = printer.expandTemplateToString("Nonterminal.ToTreeNode", vc);
            if (!result.contains(s)) {
                result.add(s);
            }
        }
    }

    private Nonterminal getInterfaceNonterminal() {
        // Starts from the representing nonterminal and climbs past nonterminals declared with no
        // interface, through each one's unique super. The result is null when the climb reaches
        // one without a unique super.
        Nonterminal nt = getRepresentingNonterminal();

        while (nt != null) {
            if (nt.isNoInterface()) {
                nt = nt.getRepresentingNonterminal().getSuperNonterminal();
            } else {
                break;
            }
        }
        return nt;
    }

    /** returns name of PSI inferface for this nonterminal */

    public String getSourcePsiInterfaceName() {
        // An auxiliary nonterminal uses the name of the nonterminal it stands for.
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getSourcePsiInterfaceName();
        }

        Nonterminal nt = getInterfaceNonterminal();

        // The name is built from the interface nonterminal found above, with its first letter
        // upper-cased between the configured prefixes and suffix, e.g. "expr" gives prefix +
        // source prefix + "Expr" + suffix before decoration. null falls back to the base PSI
        // element class name.
        return nt == null ?
            EnvironmentNames.getPsiElementClassFQName()
          :  EnvironmentNames.decorateInterfaceName(
                EnvironmentNames.getPsiClassesPrefix()
                    + EnvironmentNames.getSourceInterfaceNamePrefix()
                    + Character.toUpperCase(nt.getName().charAt(0))
                    + nt.getName().substring(1)
                    + EnvironmentNames.getSourceInterfaceNameSuffix());
    }

    public String getSemanticPsiInterfaceName() {
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getSemanticPsiInterfaceName();
        }

        Nonterminal nt = getInterfaceNonterminal();

        // The null check uses the interface nonterminal, but the name part is this nonterminal's
        // own name, without the source prefix and suffix.
        return nt == null ?
            EnvironmentNames.getSemanticPsiElementClassFQName()
          :  EnvironmentNames.decorateInterfaceName(
                EnvironmentNames.getPsiClassesPrefix()
                    + Character.toUpperCase(getName().charAt(0))
                    + getName().substring(1));
    }

    public String getFqSourcePsiInterfaceName() {
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getFqSourcePsiInterfaceName();
        }

        // An abstract nonterminal uses the name set through setInterfaceName, which defaults to
        // the base PSI element class.
        if (myIsAbstract) {
            return myInterfaceNameForAbstract;
        }

        // A custom interface lives in the custom interface package; otherwise the interface stubs
        // package is used.
        return myIsCustomInterface ?
            getGrammar().getOptions().getCustomInterfacePackage() + "." + getSourcePsiInterfaceName() :
            getGrammar().getOptions().getPsiInterfaceStubsPackageName() + "." + getSourcePsiInterfaceName();
    }

    public String getFqNonCustomSemanticPsiInterfaceName() {
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getFqNonCustomSemanticPsiInterfaceName();
        }

        // Same package choice as the source name, applied to the semantic interface name.
        return myIsCustomInterface ?
            getGrammar().getOptions().getCustomInterfacePackage() + "." + getSemanticPsiInterfaceName() :
            getGrammar().getOptions().getPsiInterfaceStubsPackageName() + "." + getSemanticPsiInterfaceName();
    }


    public String getFqSemanticPsiInterfaceName() {
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getFqSemanticPsiInterfaceName();
        }

        // Same as the non-custom variant, but built from getSemanticPsiInterfaceStubName().
        return myIsCustomInterface ?
            getGrammar().getOptions().getCustomInterfacePackage() + "." + getSemanticPsiInterfaceStubName() :
            getGrammar().getOptions().getPsiInterfaceStubsPackageName() + "." + getSemanticPsiInterfaceStubName();
    }


    public String getPsiInterfaceStubName() {
        // The source interface stub carries the source interface's name.
        return getSourcePsiInterfaceName();
    }

    public String getSemanticPsiInterfaceStubName() {
        // The semantic interface stub carries the semantic interface's name.
        return  getSemanticPsiInterfaceName();
    }

    /** Returns the name of PSI class for this nonterminal. Will be used in
     *  stub generator to create instances of PSI classes.
     */

    public String getPsiStubName() {
        String interfaceName = null;
        // With a custom implementation the stub is named after the semantic interface plus "Stub"
        // and then undecorated, e.g. "X" becomes the undecorated form of "XStub".
        if (myIsCustomImpl) {
          interfaceName = getSemanticPsiInterfaceName() + "Stub";
        } else {
            interfaceName = getSemanticPsiInterfaceName();
        }
        // interface takes concrete name prefix, but classes doesn't.
        return EnvironmentNames.undecorateInterfaceName(interfaceName);
    }

    /** Returns the name of nonterminal's navigator.
     *
     */

    public String getPsiNavigatorName() {
        // Built like getPsiNodeNavigatorName(), but from the semantic interface name.
        return EnvironmentNames.undecorateInterfaceName(getSemanticPsiInterfaceName() + "Navigator");
    }

    /** Returns the name for the custom PSI implementation (to allow user to write)
     */

    public String getPsiCustomImplName() {
        // Semantic interface name plus the configured custom-implementation suffix, undecorated.
        return EnvironmentNames.undecorateInterfaceName(
                getSemanticPsiInterfaceName() +
                EnvironmentNames.getCustomImplSuffix()
        );
    }

    /** Returns fully-qualified name for the {@see getPsiCustomImplName()}
     *  name.
     */


    public String getFqPsiCustomImplName() {
        // Prefixes the custom implementation name with the configured custom implementation
        // package.
        return getGrammar().getOptions().getCustomImplPackage() + "." + getPsiCustomImplName();
    }

    /** Returns name of PSI implementation class for this nonterminal:
     *  the custom implementation if there is one, otherwise the stub.
     */

    public String getPsiImplName() {
        // Code that instantiates PSI classes gets the hand-written class when custom
        // implementation is declared, otherwise the generated stub.
        return myIsCustomImpl ? getPsiCustomImplName() : getPsiStubName();
    }

    /** Returns name of the method that will be generated in visitor
     *  for this nonterminal.
     */

    public String getVisitMethodName() {
        // The first letter is upper-cased, e.g. "expr" gives "Expr". An empty name throws
        // StringIndexOutOfBoundsException.
        return Character.toUpperCase(getName().charAt(0)) + getName().substring(1);
    }

    /** Returns the constant name for element type for this nonterminal */

    public String getElementType() {
        // An auxiliary nonterminal shares the element type of the nonterminal it stands for.
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getElementType();
        }

        String name = getName();
        // The configured prefix is followed by the name in upper snake case. An abstract
        // nonterminal gets a leading "_", so prefix P and name "exprList" give P + "EXPR_LIST",
        // and "_" + P + "EXPR_LIST" when abstract.
        String base = getGrammar().getOptions().getElementTypePrefix() + capitalizeName(name);
        return myIsAbstract ? "_" + base : base;

    }

    /**
     * Converts name from "someHambleName" form to "SOME_HAMBLE_NAME"
     */

    private static String capitalizeName(String name) {
        // Each upper-case letter is preceded by '_', e.g. "someName" gives "SOME_NAME". A leading
        // capital also gets one, so "Foo" gives "_FOO".
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isUpperCase(c)) {
                buffer.append('_');
            }
            buffer.append(Character.toUpperCase(c));
        }
        return buffer.toString();
    }

    /** Outside API to parser generation.
     * @param helper - the helper class to generate terminal/nonterminal bitsets and call expectInput().
     * @param printer - the writer used to expand templates
     * @return an empty string for a semantic declaration, otherwise the text
     * of the parser function(s) for this nonterminal
     */

    public String generateParser(GeneratorHelper helper, CodeWriter printer) {
        // A semantic declaration produces no parser code.
        if (myIsSemanticDeclaration ) {
            return "";
        }
        // A multilevel generator, when set, produces the parser functions itself; otherwise the
        // single function is built with the default body generator, in interface mode for
        // interface nonterminals.
        if (myMultilevelParserGenerator == null) {
            return generateParserFunction(myParserBodyGenerator, myIsInterface, helper, printer);
        } else {
            return myMultilevelParserGenerator.generateParsers(helper, printer);
        }
    }

    public String generateElementCreation(CodeWriter printer) {
            // Expands the element creation snippet from the stubs package, the element type
            // interface and this nonterminal's element type; the parser body embeds it.
            VelocityContext vc = new VelocityContext();
            vc.put("stubpackage", getGrammar().getOptions().getPsiStubsPackageName());
            vc.put("typeiface", getGrammar().getOptions().getElementTypeInterfaceName());
            vc.put("eltype", getElementType());
            return printer.expandTemplateToString("Nonterminal.ElementCreation", vc);
    }

    protected String generateErrorHandler(GeneratorHelper helper, CodeWriter printer) {
        // Nonterminals without error handling get no handler function.
        if (!myIsErrorHandling) {
            return "";
        }
        VelocityContext vc = new VelocityContext();
        vc.put("name", getErrorHandlingFunctionName());
        // The handler skips tokens by checking them against this nonterminal's FOLLOW set. The
        // final argument is negated from isParsingContext().
        TreeSet<TerminalOccurence> followTerminals = getGrammar().follow(this).getTerminalOccurences();
        vc.put("gettokentype", helper.generateGetTokenType(printer));
        vc.put("followcheck", helper.generateNotInFollowCheck(followTerminals, printer, !isParsingContext()));
        vc.put("skip", helper.generateSkip(printer));
        return printer.expandTemplateToString("Nonterminal.ErrorHandler", vc);
    }

    /** Bean class for templating suport
     *
     */

    public static class SubtypeNavigatorCall {
        /**
         * Public fields plus getters, so templates can read the values either way.
         */
        public String navigatorName;
        public String returnType;
        public boolean isMultiple;

        public SubtypeNavigatorCall(boolean multiple, String name, String returnType) {
            isMultiple = multiple;
            navigatorName = name;
            this.returnType = returnType;
        }

        public boolean getIsMultiple() {
            return isMultiple;
        }

        public String getNavigatorName() {
            return navigatorName;
        }

        public String getReturnType() {
            return returnType;
        }
    }

    public void generatePsiNavigator(CodeWriter printer) {
        // Generates the semantic navigator, reading each nonterminal's navigator class.
        generatePsiNavigator(printer, new GenerationInfoGetter() {
            public GeneratedClass get(Nonterminal nonterminal) {
                return nonterminal.myGenerationInfo.myNavigatorClass;

            }
        }, getPsiNavigatorName());
    }

    public void generatePsiNodeNavigator(CodeWriter printer) {
        // Generates the node navigator, reading each nonterminal's node navigator class under the
        // node navigator name.
        generatePsiNavigator(printer, new GenerationInfoGetter() {
            public GeneratedClass get(Nonterminal nonterminal) {
                return nonterminal.myGenerationInfo.myNodeNavigatorClass;

            }
        }, getPsiNodeNavigatorName());
    }

    /**
     * Picks which navigator class of a nonterminal's generation info to read, so one generator
     * serves both navigator kinds.
     */
    private static interface GenerationInfoGetter {
        public GeneratedClass get(Nonterminal nonterminal);
    }

    private void generatePsiNavigator(CodeWriter printer, GenerationInfoGetter getter, String psiNavigatorName) {
        VelocityContext vc = new MyVelocityContext();


        vc.put("custom", myIsCustomNavigator ? "yes" : "no");
        vc.put("name", psiNavigatorName);
        vc.put("interfacepackage", getGrammar().getOptions().getPsiInterfaceStubsPackageName());
        vc.put("visitorClassName", getGrammar().getOptions().getVisitorClassName());
        vc.put("visitsuffix", getGrammar().getOptions().getVisitorMethodSuffixName());
        vc.put("stubpackage", getGrammar().getOptions().getPsiStubsPackageName());

        // An interface nonterminal has no tree node of its own, so each of its navigation methods
        // dispatches to the same-named method of every extender.
        if (myIsInterface) {
            ArrayList<String> generatedMethods = new ArrayList<>();
            Collection<GeneratedNavigationMethod> methods = getter.get(this).getMethods(GeneratedNavigationMethod.class);
            // for all abstract methods
            for(GeneratedNavigationMethod navigationMethod :methods) {
                String navigationMethodName = navigationMethod.getName();
                boolean isMultiple = navigationMethod.isMultiple();

                VelocityContext tempVc = new VelocityContext();

                tempVc.put("name", navigationMethodName);
                tempVc.put("returntype", navigationMethod.getReturnType().getLeft().getGeneratedText());
                tempVc.put("collectiontype", GeneratedMethod.generateReturnTypeForNavigator(navigationMethod.getReturnType()));
                tempVc.put("paramtype", navigationMethod.getParameterType().getGeneratedText());
                ArrayList<SubtypeNavigatorCall> subtypeCalls = new ArrayList<>();
                Nonterminal[] extendingNonterminals = getExtendingNonterminals();
                // Extenders lacking the method are left out. For the others the call targets the
                // semantic navigator or the node navigator, depending on whether the extender's
                // method is semantic.
                for(int i = 0; i < extendingNonterminals.length; i++) {
                    Nonterminal extendingNonterminal = extendingNonterminals[i];
                    GeneratedMethod subtypeNavigationMethod = getter.get(extendingNonterminal).getMethod(navigationMethodName);
                    if (subtypeNavigationMethod != null) {
                        subtypeCalls.add(new SubtypeNavigatorCall(
                                subtypeNavigationMethod.isMultiple(),
                                subtypeNavigationMethod.isSemantic() ?
                                        extendingNonterminal.getPsiNavigatorName()
                                        : extendingNonterminal.getPsiNodeNavigatorName(),
                                subtypeNavigationMethod.getReturnType().getLeft().getGeneratedText()));
                    }
                }
                tempVc.put("subtypeCalls", subtypeCalls);
                // Multiple-valued methods use the plural template.
                String methodTemplateName = isMultiple ? "NavigationMethod.Interface.Plural" : "NavigationMethod.Interface";
                generatedMethods.add(printer.expandTemplateToString(methodTemplateName, tempVc));
            }
            vc.put("methods", generatedMethods);
        } else {
            // A plain nonterminal expands its own navigation methods directly.
            vc.put("methods", getter.get(this).generateMethods(printer));
        }

        printer.expandTemplate("Navigator", vc);
    }

    public String generateGetChildRole(CodeWriter printer) {
        // Abstract nonterminals have no child-role dispatch, and asking for one is an error.
        if (myIsAbstract) {
            throw new UnsupportedOperationException("Nonterminal.generateGetChildRole: abstract " + getName());
        }

        List<Role> roles = getRoles();
        // Without roles no dispatch code is generated.
        if (roles.isEmpty()) {
            return "";
        }

        boolean needGenerateGeneralCase = false;
        ArrayList<String> determinedRoles = new ArrayList<>();
        int index = 0;
        // Each symbol that maps to exactly one role becomes one or more "element type, role"
        // pairs. Any ambiguous symbol sets the general case, which falls back to the rule's own
        // role dispatch.
        for(Iterator<Symbol> iter = getAllSymbolsInChildRoles().iterator(); iter.hasNext(); ) {
            Symbol currSym = iter.next();

            if (!isSymbolDeterminesChildRole(currSym)) {
                needGenerateGeneralCase = true;
                continue;
            }

            // Symbols come from the role map's keys, so each has at least one role, and passing
            // the check above leaves exactly one.
            String onlyRole =  getChildRolesBySymbol(currSym).iterator().next();

            if (currSym instanceof Nonterminal) {
               Nonterminal nt = (Nonterminal)currSym;
               TreeSet<Symbol> extSymbols = new TreeSet<>();
               nt.getAllExtendingLeaves(extSymbols);
               ArrayList<String> types =  new ArrayList<>();

                for(Iterator<Symbol>  symIter = extSymbols.iterator(); symIter.hasNext();) {
                  Symbol symbol =  symIter.next();
                  types.add(symbol.getQualifiedElementType());

                }

                for(int i = 0; i < types.size(); i++) {
                    determinedRoles.add(types.get(i) + ", " + onlyRole);
                }
            } else {
                determinedRoles.add(currSym.getQualifiedElementType() + ", " + onlyRole);
            }
        }

        VelocityContext vc = new VelocityContext();
        vc.put("determined", determinedRoles.size() > 0 ? "yes" : "no");
        vc.put("roles", determinedRoles);
        vc.put("general", needGenerateGeneralCase ? "yes" : "no");
        vc.put("type", EnvironmentNames.getTreeElementClassFQName());
        vc.put("lookahead", Rule.generatePsiLookaheadNullCheck( printer));
        vc.put("rule", myRule.generateGetChildRole(printer));
        return printer.expandTemplateToString("Nonterminal.GetChildRole", vc);
    }

    public void setNoInternalParseFunction() {
        myNoInternalParseFunction = true;
    }

    public boolean isNoInternalParseFunction() {
        return myNoInternalParseFunction;
    }

    public String generateGetChildRole(String role, CodeWriter printer) {
        // A custom element type set takes precedence over all other forms.
        if (myCustomElementTypeSet != null) {
            VelocityContext vc = new VelocityContext();
            vc.put("typeset", myCustomElementTypeSet);
            vc.put("rolecheck", Symbol.generateRoleCheck(role, printer));
            return printer.expandTemplateToString("Nonterminal.GetChildRole.CustomElementTypeSet", vc);
        }
        // An interface is recognised by the element types of all its leaf extenders.
        if (myIsInterface) {
            TreeSet lookahead = new TreeSet();
            getAllExtendingLeaves(lookahead);
            return Symbol.generateGetChildRoleLookaheadCheck(getGrammar(), lookahead, role,  printer);
        } else if (myIsPrivate && !myIsAbstract) {
            return myRule.generateGetChildRole(printer);
        } else {
            return super.generateGetChildRole(role, printer);
        }
    }

    /** List of super-nonterminals, that is nonterminals that can be self's parents.
     *  Generated by calcSuperNonterminals().
     */

    /** Cleaned by resetCachedData, may be obsolete after processing */

    private Nonterminal[] mySuperNonterminals = null;

    public Nonterminal getSemanticSuperNonterminal() {
        // Climbs from this nonterminal through unique supers until one has a semantic interface.
        // It returns null at a root and throws when a nonterminal on the way has several supers.
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getSemanticSuperNonterminal();
        }
        Nonterminal nt = this;
        while (nt != null && !nt.hasSemanticInterface()) {
            Nonterminal[] superNts = nt.getSuperNonterminals();
            if (superNts.length == 1) {
                nt = superNts[0];
            } else if (superNts.length > 1) {
                throw new RuntimeException("getSemanticSuperNonterminal:" + getName());
            } else {
                nt = null;
            }
        }
        return nt;
    }

    /** Collects all the nonterminals that list this one among their
     *  extending nonterminals.
     */

    private void calcSuperNonterminals() {
        // Scans every nonterminal of the grammar and keeps those whose extender list contains this
        // one. The result is cached until resetCachedData().
        if (mySuperNonterminals == null) {
            Grammar grammar = getGrammar();
            List<Nonterminal> nonterminals = grammar.getNonterminals();

            ArrayList<Nonterminal> result = new ArrayList<>();

            for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
                Nonterminal nonterminal = iter.next();

                Nonterminal[] extendingNonterminals = nonterminal.getExtendingNonterminals();
                for (int j = 0; extendingNonterminals != null && j < extendingNonterminals.length; j++) {
                    Nonterminal extendingNonterminal = extendingNonterminals[j];
                    if (extendingNonterminal == this) {
                        result.add(nonterminal);
                    }
                }
            }

            mySuperNonterminals = result.toArray(new Nonterminal[0]);
        }
    }

    /** Returns the unique super nonterminal for this nonterminal
     *  or null if not unique.
     */

    public Nonterminal getSuperNonterminal() {
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getSuperNonterminal();
        }
        calcSuperNonterminals();

        // The unique super nonterminal, or null when there is none or more than one.
        return mySuperNonterminals.length == 1 ? mySuperNonterminals[0] : null;
    }

    /** Returns all the nonterminals that may aquire (via PSI class extends
     *  this nonterminal's PSI class)
     */

    public Nonterminal[] getSuperNonterminals() {
        if (getResultNonterminal() != null) {
            return getResultNonterminal().getSuperNonterminals();
        }
        calcSuperNonterminals();

        // Returns the cached array itself; callers see an empty array when there are no supers.
        return mySuperNonterminals;
    }

    /** Returns true if this nonterminal is a superclass for other noterminal.
     */

    public boolean isSuperNonterminalFor(Nonterminal other) {
        // Reflexive: each nonterminal counts as its own super. Both sides are normalised to
        // representing nonterminals, and the check recurses up through the other side's supers.
        Nonterminal nt = getRepresentingNonterminal();
        Nonterminal otherNt = other.getRepresentingNonterminal();
        if (nt.equals(otherNt)) {
            return true;
        } else {
            Nonterminal[] otherSuperNts = otherNt.getSuperNonterminals();
            for (int i = 0; i < otherSuperNts.length; i++) {
                Nonterminal otherSuperNt =  otherSuperNts[i];
                if (nt.isSuperNonterminalFor(otherSuperNt)) {
                    return true;
                }
            }
            return false;
        }

    }

    public String generateVisit(CodeWriter writer, String template) {
        VelocityContext vc = new MyVelocityContext();

        // supervisit is empty when there is no unique super nonterminal.
        Nonterminal superNonterminal = getSuperNonterminal();
        vc.put("name", getName());
        vc.put("type", getFqSourcePsiInterfaceName());
        vc.put("visit", getVisitMethodName());
        vc.put("customvisit", myCustomVisit != null ? myCustomVisit : "");
        vc.put("supervisit", superNonterminal != null ? superNonterminal.getVisitMethodName() : "");
        vc.put("visitsuffix", getGrammar().getOptions().getVisitorMethodSuffixName());

        return writer.expandTemplateToString(template, vc);
    }

    public String generateSemanticVisit(CodeWriter writer) {
        VelocityContext vc = new MyVelocityContext();

        vc.put("name", getName());
        // Typed by the non-custom semantic interface name and expanded with the plain visit
        // template.
        vc.put("type", getFqNonCustomSemanticPsiInterfaceName());
        vc.put("visit", getVisitMethodName());

        return writer.expandTemplateToString("Nonterminal.Visit", vc);
    }

    public String generateParametrizedSemanticVisit(CodeWriter writer) {
        VelocityContext vc = new MyVelocityContext();


        // Same values as generateSemanticVisit, expanded with the parametrized visit template.
        vc.put("name", getName());
        vc.put("type", getFqNonCustomSemanticPsiInterfaceName());
        vc.put("visit", getVisitMethodName());

        return writer.expandTemplateToString("Nonterminal.ParametrizedVisit", vc);
    }

    private String getParseFunctionReturnType() {
        return EnvironmentNames.getTreeElementClassFQName();
    }

    protected String getTypeInterfaceName() {
        return getGrammar().getOptions().getElementTypeInterfaceName();
    }

    /** Sets the name of the class or interface used for this nonterminal
     *  when it is abstract.
     *
     */

    public void setInterfaceName(String interfaceNameForAbstract) {
        myInterfaceNameForAbstract = interfaceNameForAbstract;
    }

    /** Getters and setters.
     *  No special logic.
     */

    public boolean isFakeStub() {
        return myIsFakeStub;
    }

    public void setFakeStub(boolean fakeStub) {
        myIsFakeStub = fakeStub;
    }

    /** Returns the class this stub inherits from: the explicitly set stub base,
     *  otherwise the custom implementation or stub base of the unique super
     *  nonterminal, or the default stub base class if there is none.
     */

    public String getStubBase() {
        // An explicit stub base wins. Otherwise the stub extends the unique super's custom
        // implementation when it has one, otherwise whatever that super extends, recursively, and
        // falls back to the configured default when there is no unique super.
        if (myStubBase != null) {
            return myStubBase;
        } else {
            Nonterminal superNonterminal = getSuperNonterminal();
            if (superNonterminal == null) {
                return getGrammar().getOptions().getStubBaseClassName();
            } else if (superNonterminal.isCustomImpl()) {
                return superNonterminal.getFqPsiCustomImplName();
            } else {
                return superNonterminal.getStubBase();
            }
        }
    }

    public void setStubBase(String stubBase) {
        myStubBase = stubBase;
    }

    public String getCustomElementType() {
        return myCustomElementType;
    }

    public void setCustomElementType(String customElementType) {
        myCustomElementType = customElementType;
    }

    public MultilevelParserGenerator getMultilevelParserGenerator() {
        return myMultilevelParserGenerator;
    }

    /** Intended only for multilevel parsing protocol.
     *
     */

    public void setMultilevelParserGenerator(MultilevelParserGenerator multilevelParserGenerator) {
        myMultilevelParserGenerator = multilevelParserGenerator;
    }

    public String getParserFunctionName() {
        // E.g. "expr" gives "parseExpr".
        return "parse" + capitalizeNTName(this);
    }
    public String getErrorHandlingFunctionName() {
        // E.g. "expr" gives "handleErrorInExpr".
        return "handleErrorIn" + capitalizeNTName(this);
    }
    public static String capitalizeNTName(Nonterminal nt) {
        // Upper-cases only the first letter, e.g. "exprList" gives "ExprList".
        return Character.toUpperCase(nt.getName().charAt(0)) + nt.getName().substring(1);
    }

    /** The body generator for multilevel parsing protocols
     */

    public ParserBodyGenerator getParserBodyGenerator() {
        return myParserBodyGenerator;
    }

    private class MyParserBodyGenerator implements ParserBodyGenerator {
        public String getParsingFunctionName() {
           return getParserFunctionName();
        }

        public String generateParserBody(GeneratorHelper helper, CodeWriter printer) {
            VelocityContext vc = new VelocityContext();
            // Only nonterminals that produce a node assign a result and create an element;
            // interface and private ones just run the rule's parser.
            vc.put("resultasgn", (!myIsInterface && !myIsPrivate) ? "yes" : "");
            if (!myIsInterface && !myIsPrivate) {
                vc.put("createelem", generateElementCreation(printer));
            }
            vc.put("ruleparser", getRule().generateParser(helper, printer));
            return printer.expandTemplateToString("Nonterminal.ParserBody", vc);
        }
    }

    private String generateParserFunctionHeader(boolean isAbstract, boolean mustOverride, String parseFunctionName, CodeWriter printer) {

        // Private nonterminals produce no node, so their parse function returns void.
        String returnType = isPrivate() ? "void" : getParseFunctionReturnType();
        VelocityContext vc = new VelocityContext();
        vc.put("context", isParsingContext() ? getParsingContextName() : "");
        vc.put("abstract", isAbstract ? "yes" : "");
        vc.put("returntype", returnType);
        vc.put("name", parseFunctionName);
        vc.put("private", myIsPrivate ? "yes" : "");
        vc.put("protected", mustOverride ? "yes" : "");

        ArrayList<String> paramList = new ArrayList<>();
        // For a private nonterminal every parameter gets a leading ", ", otherwise only those
        // after the first. E.g. (int a, String b) gives ", int a", ", String b" when private and
        // "int a", ", String b" otherwise.
        for (int i = 0; i < myParameters.length; i++) {
            NonterminalParameter parameter = myParameters[i];
            StringBuffer param = new StringBuffer();
            if (isPrivate() || i > 0) {
                param.append(", ");
            }
            param.append(parameter.getTypeText());
            param.append(" ");
            param.append(parameter.getName());

            paramList.add(param.toString());
        }

        vc.put("paramlist", paramList);

        return printer.expandTemplateToString("Nonterminal.ParserFunctionHeader", vc);
    }

    public String generateParserFunctionHeader(ParserBodyGenerator parserBodyGenerator, boolean generateInterfaceParser, CodeWriter printer) {
        // A custom parse function is declared abstract like an abstract nonterminal; its body goes
        // to the "Internal" function below. Without an internal parse function there is no body.
        return generateParserFunctionHeader(myIsAbstract || myCustomParseFunction || myNoInternalParseFunction, false, parserBodyGenerator.getParsingFunctionName(), printer);
    }

    public String generateParserFunction(ParserBodyGenerator parserBodyGenerator, boolean generateInterfaceParser, GeneratorHelper helper, CodeWriter printer) {
        String parseFunctionHeader = generateParserFunctionHeader(parserBodyGenerator, generateInterfaceParser, printer);

        // Abstract nonterminals, and those without an internal parse function, get only a
        // declaration ending in ";".
        if (myIsAbstract || myNoInternalParseFunction) {
            return parseFunctionHeader + ";";

        }

        if (myCustomParseFunction) {
            // With a custom parse function the header is followed by a protected "Internal"
            // header, and the generated body belongs to that one, e.g. "parseExprInternal".
            parseFunctionHeader += ";\n" + generateParserFunctionHeader( false, true, getParserFunctionName() + "Internal", printer);
        }

        VelocityContext vc = new VelocityContext();
        vc.put("context", isParsingContext() ? getParsingContextName() : "");
        vc.put("header", parseFunctionHeader);
        vc.put("ifaceparser", generateInterfaceParser ? "yes" : "no");
        vc.put("private", isPrivate() ? "yes" : "no");
        vc.put("errhandling", myIsErrorHandling ? "yes" : "no");
        ArrayList<Label> labels = new ArrayList<>();
        ArrayList<String> labelNames = new ArrayList<>();
        myRule.labels(labels);
        HashSet<Label> generated = new HashSet<>();
        // Labels may repeat in the rule; each is declared once, in first-seen order.
        for (int i = 0; i < labels.size(); i++) {
            Label s =  labels.get(i);
            if(!generated.contains(s)) {
            labelNames.add(s.toString());
             generated.add(s);
            }

        }

        vc.put("labels", labelNames);
        vc.put("parserbody", parserBodyGenerator.generateParserBody(helper, printer));

        // The error-handling path checks tokens against FOLLOW and reports a failure listing the
        // follow terminals.
        if (myIsErrorHandling) {
            TerminalSet terminalSet = getGrammar().follow(this);
            Set<TerminalOccurence> follow = terminalSet.getTerminalOccurences();

            vc.put("gettokentype", helper.generateGetTokenType(printer));
            vc.put("followcheck", helper.generateNotInFollowCheck(follow, printer, false));
            vc.put("followfail", helper.generateFollowsFailure(terminalSet.getTerminals(), printer));
        }

        String[] phantoms = myRule.getPhantoms();
        Set<String> declaredLabels = getDeclaredLabels();
            // Phantom support is enabled only when the first phantom is a declared label or
            // parameter, and then only phantoms that are declared get listed.
            if (phantoms.length > 0) {
            String firstPhantom = phantoms[0];
            if (declaredLabels.contains(firstPhantom)) {
                vc.put("phantoms", "yes");
                vc.put("firstphantom", firstPhantom);

                ArrayList<String> declaredPhantoms = new ArrayList<>();

                for (int i = 0; i < phantoms.length; i++) {
                    String phantom = phantoms[i];
                    if (declaredLabels.contains(phantom)) {
                        declaredPhantoms.add(phantom);
                    }
                }
                vc.put("phantomlist", declaredPhantoms);
            }
        }

        // Error-result hanging is added for non-private functions outside interface mode, and for
        // private functions that do their own error handling.
        if (!myIsPrivate && !generateInterfaceParser) {
            vc.put("errhanging", generateErrorParsingResultHanging(printer));
        } else if (myIsPrivate && myIsErrorHandling) {
            vc.put("errhanging", generateErrorParsingResultHanging(printer));
        }

        if (myIsErrorHandling) {
            vc.put("errhandler", getErrorHandlingFunctionName());
        }
        
        return printer.expandTemplateToString("Nonterminal.ParserFunctionBody", vc);
    }

    private String generateErrorParsingResultHanging(CodeWriter printer) {
        return printer.expandTemplateToString("Nonterminal.ErrorResultHanging", null);
    }

    public void getAllExtendingLeaves(Collection result) {
        // A plain nonterminal is its own leaf. An interface contributes the leaves of all its
        // extenders, recursively; repeats collapse only if the given collection removes them.
        if (!myIsInterface) {
            result.add(this);
        } else {
            Nonterminal[] extendingNonterminals = getExtendingNonterminals();
            for (int i = 0; i < extendingNonterminals.length; i++) {
                Nonterminal extendingNonterminal =  extendingNonterminals[i];
                extendingNonterminal.getAllExtendingLeaves(result);
            }
        }
    }

    public String getCustomElementTypeSet() {
        return myCustomElementTypeSet;
    }

    public void setCustomElementTypeSet(String customElementTypeSet) {
        this.myCustomElementTypeSet = customElementTypeSet;
    }

    public String getCustomVisit() {
        return myCustomVisit;
    }

    public void setCustomVisit(String customVisit) {
        myCustomVisit = customVisit;
    }

    public String getErrorMessageText(CodeWriter writer) {
        VelocityContext vc = new VelocityContext();

        vc.put("name", getName());
        vc.put("eltype", getElementType());
        vc.put("stubpackage", getGrammar().getOptions().getCustomImplPackage());
        vc.put("parserMessages", getGrammar().getOptions().getParserMessagesClass());
        return writer.expandTemplateToString("Nonterminal.ErrorMessageText", vc);
    }


    public NamedValueType createTypeFromSymbol(Role role) {
        return NonterminalNamedValueType.createTypeForSymbol(this, role);
    }

    public String generateBitset(CodeWriter printer) {
        // Only non-abstract interface nonterminals get a bitset of their leaves' element types.
        if (!myIsInterface || myIsAbstract) {
            return "";
        }


        VelocityContext vc = new VelocityContext();
        vc.put("eltype", getElementType());
        vc.put("eltypeinterface", getGrammar().getOptions().getElementTypeInterfaceFQName());
        ArrayList extendingLeaves =  new ArrayList();
        ArrayList<String> leafTypes =  new ArrayList<>();
        getAllExtendingLeaves(extendingLeaves);
        // Sorting makes the generated list independent of the grammar's reference order; it needs
        // the leaves to be mutually comparable.
        Collections.sort(extendingLeaves);
        for(int i = 0; i < extendingLeaves.size(); i++) {
            Nonterminal nonterminal = (Nonterminal)extendingLeaves.get(i);
            leafTypes.add(nonterminal.getElementType());
        }
        vc.put("leaftypes", leafTypes);
        return printer.expandTemplateToString("Nonterminal.Bitset", vc);
    }

    public Set<TerminalOccurence> getAdditionalFollows() {
        return myAdditionalFollows;
    }

    public Set<TerminalOccurence> getNotInFollows() {
        return myNotInFollows;
    }

    /** Generates element creation code for the roles of this nonterminal.
     */

    public List<String> generateParentCreators(CodeWriter writer) {
        ArrayList<String> result = new ArrayList<>();

        List<Role> roles = getRoles();

        HashMap<Role, NamedValueType> rolesToParamType = new HashMap<>();

        // Roles that refer to a nonterminal are grouped by role, and the child type of a group is
        // the unification of the nonterminal types seen for it. Roles without a nonterminal are
        // skipped.
        for(int i = 0; i < roles.size(); i++) {
            Role role  = roles.get(i);
            if (role.getNonterminal() != null) {
                NamedValueType roleType = role.getNonterminal().createTypeFromSymbol(null);
                NamedValueType type = rolesToParamType.get(role);
                if (type != null) {
                    type = type.unifyType(roleType);
                } else {
                    type = roleType;
                }
                rolesToParamType.put(role, type);
            }
        }

        // The output order follows HashMap iteration over roles, so it is not tied to rule order.
        for (Iterator<Map.Entry<Role, NamedValueType>> iter = rolesToParamType.entrySet().iterator(); iter.hasNext();) {
            Map.Entry<Role, NamedValueType> entry =  iter.next();
            Role role  = entry.getKey();
            NamedValueType type = entry.getValue();
            String creationBody = getRule().generateCreateElementWithRole(writer, role, new TraversalContext(false));
            // Roles for which the rule yields no creation code produce no creator.
            if (creationBody == null) {
                continue;
            }

            String childSuffix = role.getGetterName();
            // Array roles drop one trailing "s" from the getter name, e.g. "Statements" becomes
            // "Statement".
            if (childSuffix != null && isRoleArray(role) && childSuffix.endsWith("s")) {
                childSuffix = childSuffix.substring(0, childSuffix.length() - 1);
            }

            VelocityContext vc = new VelocityContext();

            vc.put("parent", capitalizeNTName(this));
            vc.put("eltype", getElementType());
            vc.put("child", childSuffix);
            vc.put("parenttype", this.createTypeFromSymbol(null).getGeneratedText());
            vc.put("childtype", type.getGeneratedText());
            vc.put("stubpackage", getGrammar().getOptions().getPsiStubsPackageName());
            vc.put("body", creationBody);

            result.add(writer.expandTemplateToString("ElementCreation", vc));
        }

        return result;
    }

    private void generateInterfaceTest(CodeWriter writer, GeneratedInterface iface, ArrayList<String> list) {
        for (Iterator<GeneratedMethod> iter = iface.getMethods().iterator(); iter.hasNext(); ) {
            GeneratedMethod method = iter.next();
            // Internal methods are not part of the public interface and get no test.
            if (method.isInternal()) {
                continue;
            }

            // -- getters
            if (method instanceof GeneratedGetter || method instanceof GeneratedAdvancedGetter) {
                NamedValueType type = method.getReturnType().getLeft();
                boolean isArray = method.getReturnType().getRight();


                VelocityContext tempVc = new VelocityContext();

                // A nonterminal return type is named by that nonterminal's source interface; any
                // other type uses its generated text, shortened for the simple name.
                Nonterminal returnTypeNt = (type instanceof NonterminalNamedValueType) ? ((NonterminalNamedValueType)type).getNonterminal() : null;
                String strType = returnTypeNt != null ? returnTypeNt.getSourcePsiInterfaceName() : EnvironmentNames.getShortName(type.getGeneratedText());
                String strFqType;
                if (returnTypeNt != null) {
                    strFqType  = (returnTypeNt).getFqSourcePsiInterfaceName();
                } else {
                    strFqType = type.getGeneratedText();
                }

                tempVc.put("truetype", method.isSemantic() ? getFqSemanticPsiInterfaceName() : getFqSourcePsiInterfaceName());
                tempVc.put("type", EnvironmentNames.undecorateInterfaceName(strType));
                tempVc.put("fqsourcetype", strFqType);
                tempVc.put("fqtype", type.getGeneratedText());
                tempVc.put("get", method.getName());

                list.add(isArray ?
                        writer.expandTemplateToString("Nonterminal.Test.GetterPlural", tempVc) :
                        writer.expandTemplateToString("Nonterminal.Test.Getter", tempVc));
            }
        }

    }
    public String generateTest(CodeWriter writer) {
        // Getter tests come from both the source and the semantic interface. An interface
        // nonterminal adds one case per distinct interface nonterminal among its extenders.
        VelocityContext vc = new VelocityContext();
        vc.put("type", EnvironmentNames.undecorateInterfaceName(getSourcePsiInterfaceName()));
        vc.put("fqtype", getFqSourcePsiInterfaceName());

        ArrayList<String> getterList = new ArrayList<>();


        ArrayList<String> caseList = new ArrayList<>();


        generateInterfaceTest(writer, myGenerationInfo.mySourceInterface, getterList);
        generateInterfaceTest(writer, myGenerationInfo.mySemanticInterface, getterList);


        Nonterminal[] extNonterminals = getExtendingNonterminals();

        if (extNonterminals != null) {
            HashSet<Nonterminal>  generatedNonterminals = new HashSet<>();

            // This nonterminal is marked as done first, so an extender resolving back to it
            // produces no case.
            generatedNonterminals.add(this);

            for (int i = 0; i < extNonterminals.length; i++) {
                Nonterminal nt = extNonterminals[i].getInterfaceNonterminal();

                if (generatedNonterminals.contains(nt)) {
                    continue;
                }

                generatedNonterminals.add(nt);

                VelocityContext tempVc = new VelocityContext();


                tempVc.put("type", EnvironmentNames.undecorateInterfaceName(nt.getSourcePsiInterfaceName()));
                tempVc.put("fqsourcetype", nt.getFqSourcePsiInterfaceName());
                // Only the first case is flagged, which lets the template treat it differently
                // from the rest.
                tempVc.put("first", caseList.isEmpty() ? "yes" : "");
                caseList.add(writer.expandTemplateToString("Nonterminal.Test.Interface", tempVc));
            }
        }

        vc.put("iface", myIsInterface ? "yes" : "");
        vc.put("getterlist", getterList);
        vc.put("caselist", caseList);
        return writer.expandTemplateToString("Nonterminal.Test", vc);
    }

    public Nonterminal getRepresentingNonterminal() {

        Nonterminal reprNt = this;

        // Follows the chain of result nonterminals to its end; a nonterminal without one
        // represents itself.
        while (reprNt.getResultNonterminal() != null) {
            reprNt = reprNt.getResultNonterminal();
        }

        return reprNt;
    }

    public Nonterminal getResultNonterminal() {
        return myResultNonterminal;
    }

    public void setResultNonterminal(Nonterminal myResultNonterminal) {
        this.myResultNonterminal = myResultNonterminal;
    }

    public boolean isAuxiliary() {
        // Auxiliary means this nonterminal stands for another through a result declaration.
        return getResultNonterminal() != null;
    }

    public boolean doesNotProduceStub() {
        // Interfaces get navigators and element type sets but no stub. Abstract nonterminals get
        // an element type but neither stub nor navigator.
        return isPrivate() || isAbstract() || isInterface() || isAuxiliary();
    }

    public boolean doesNotProduceNavigator() {
        return isPrivate() || isAbstract() || isAuxiliary() ;
    }

    public boolean doesNotProduceElementType() {
        return isPrivate() || isInterface() || isAuxiliary() ;
    }

    public boolean isUndefined() {
        // True until setRule() replaces the initial NotDefinedRule.
        return getRule() instanceof NotDefinedRule;
    }

    public List<GrammarEdge> getInEdges() {
        List<GrammarEdge> result =  new ArrayList<>();
        // One edge per recorded referencing rule, repeats included.
        for (Iterator<Rule> iter = myReferencedRules.iterator(); iter.hasNext();) {
            Rule rule = iter.next();
            result.add(new GrammarEdge(rule, this));
        }
        return result;
    }

    public Role getRoleByConstantName(String constantName) {
        // First role in rule order with this constant name, or null.
        List<Role> roles = getRoles();

        for (Iterator<Role> iter = roles.iterator(); iter.hasNext();) {
            Role role = iter.next();

            if (role.getConstantName().equals(constantName)) {
                return role;
            }

        }

        return null;
    }

    public ArrayList<Role> getRolesByConstantName(String constantName) {
        // Every role sharing the constant name, in rule order; empty when none.
        ArrayList<Role> l = new ArrayList<>();
        List<Role> roles = getRoles();

        for (Iterator<Role> iter = roles.iterator(); iter.hasNext();) {
            Role role = iter.next();

            if (role.getConstantName().equals(constantName)) {
                l.add(role);
            }

        }

        return l;
    }

    public boolean isRoleArray(Role role) {
        // Array when the merged role info says so or the role itself is declared as an array.
        Pair<NamedValueType, Boolean> type = getRoleInfo().getType(role.getConstantName());
        return type.getRight() || role.isArray();
    }

    public ChildRoleInfo getChildRoleInfo(Role role) {
        return getChildRoleInfoByConstantName(role.getConstantName());
    }

    public ChildRoleInfo getChildRoleInfoByConstantName(String constantName) {
        return getRoleInfo().getChildRoleInfo(constantName);
    }

    public HashSet<String> getChildRolesBySymbol(Symbol symbol) {
        // May return the set held inside the role info, so changes to it reach that info; an
        // unbound symbol gets a fresh empty set.
        HashSet<String> allChildRoles = getRoleInfo().getAllChildRoles(symbol);


        return allChildRoles == null ? new HashSet<>() : allChildRoles;

    }

    public boolean isSymbolDeterminesChildRole(Symbol symbol) {
        // Counts the roles bound to a nonterminal symbol, all its ancestors and all its
        // descendants through extenders. The symbol determines the child role when that total is
        // at most one, e.g. symbol X in role R while its interface super is in role R2 gives two,
        // so false.
        if (symbol instanceof Nonterminal) {
            Stack<Nonterminal> stack = new Stack<>();
            stack.push((Nonterminal)symbol);
            int count = 0;

            while (!stack.isEmpty()) {
                Nonterminal nonterminal = stack.pop();
                count += getChildRolesBySymbol(nonterminal).size();

                Nonterminal[] superNonterminals = nonterminal.getSuperNonterminals();

                for (int i = 0; i < superNonterminals.length; i++) {
                    Nonterminal superNonterminal =  superNonterminals[i];
                    stack.push(superNonterminal);
                }
            }

            // The symbol itself was already counted in the upward pass, so the downward pass
            // starts from its extenders.
            pushExtendingNonterminals((Nonterminal)symbol, stack);


            while (!stack.isEmpty()) {
                Nonterminal nonterminal = stack.pop();
                count += getChildRolesBySymbol(nonterminal).size();
                pushExtendingNonterminals(nonterminal, stack);
            }

            return count <= 1;


        } else {
            // A terminal symbol only needs at most one role bound to itself.
            return getChildRolesBySymbol(symbol).size() <= 1;
        }
    }

    private void pushExtendingNonterminals(Nonterminal nonterminal, Stack<Nonterminal> stack) {
        // Pushes every extender of the given nonterminal; non-interface nonterminals push nothing.
        Nonterminal[] extendingNonterminals = nonterminal.getExtendingNonterminals();

        for (int i = 0; i < extendingNonterminals.length; i++) {
            Nonterminal extendingNonterminal =  extendingNonterminals[i];
            stack.push(extendingNonterminal);
        }
    }

    public Set<Symbol> getAllSymbolsInChildRoles() {
        return getRoleInfo().getAllSymbolsInChildRoles();
    }

    public void validatePsi(Diagnostics diagnostics) {
        // Checks each grammar path recorded by addAdvancedGetter against this nonterminal.
        for (Iterator<Grammar.Path> iter = myGrammarPaths.iterator(); iter.hasNext();) {
            Grammar.Path path = iter.next();
            getGrammar().validatePath(this, path, diagnostics);
        }
    }

    public void validateParser(Diagnostics diagnostics) {
        // Semantic declarations produce no parser, so their rule is not validated as one.
        if (!myIsSemanticDeclaration) {
            myRule.validateParser(diagnostics);
        }
    }

    public void setInterfaceBase(String myInterfaceBase) {
        this.myInterfaceBase = myInterfaceBase;
    }

    public void setSemanticDeclaration() {
        myIsSemanticDeclaration = true;
    }

    public boolean hasExternalSemanticInterface() {
        return myHasExternalSemanticInterface;
    }

    public void setHasExternalSemanticInterface() {
        myHasExternalSemanticInterface = true;
    }

    public boolean isCustomParseFunction() {
        return myCustomParseFunction;
    }

    public void setCustomParseFunction() {
        myCustomParseFunction = true;
    }

    public boolean isNoInterface() {
        return myNoInterface;
    }

    public void setNoInterface() {
        myNoInterface = true;
    }

    /** Prevents generation of the internal parser function body */

    private boolean myNoInternalParseFunction;
    /**
     * Set for semantic declarations, which produce no parser and skip parser validation.
     */
    private boolean myIsSemanticDeclaration;
    /**
     * Makes hasSemanticInterface() true even when no semantic methods were generated.
     */
    private boolean myHasExternalSemanticInterface;
    /**
     * Grammar paths of advanced getters, collected for validatePsi().
     */
    private List<Grammar.Path> myGrammarPaths = new ArrayList<>();
    /**
     * Makes the public parse function abstract and puts the generated body into an "Internal"
     * function.
     */
    private boolean myCustomParseFunction;
    /**
     * Nonterminals with this flag are passed over when interface names are resolved, in favour of
     * their unique super.
     */
    private boolean myNoInterface;
    /**
     * Adds the parsing context name to parse function headers and changes the follow check in the
     * error handler.
     */
    private boolean myIsParsingContext;


    public boolean isParsingContext() {
        return myIsParsingContext;
    }

    public void setParsingContext(boolean myIsParsingContext) {
        this.myIsParsingContext = myIsParsingContext;
    }

    public String getParsingContextName() {
        // The context name is the upper-cased nonterminal name, e.g. "expr" gives "EXPR".
        return getName().toUpperCase();
    }

    public String generateIsInFollowsCase(CodeWriter writer) {
        // Emits a context case that checks the current token against this nonterminal's FOLLOW
        // set.
        TerminalSet follow = getGrammar().follow(this);

        TreeSet<TerminalOccurence> terminalOccurences = follow.getTerminalOccurences();

        VelocityContext vc = new VelocityContext();


        vc.put("context", getParsingContextName());
        vc.put("followcheck", getGrammar().generateTermSetCheck(terminalOccurences, writer, false));
        return writer.expandTemplateToString("Nonterminal.IsInFollowsCase", vc);
    }

    protected String getSymbolTypePackageName() {
        // Nonterminal element symbols live in the PSI stubs package.
        return getGrammar().getOptions().getPsiStubsPackageName();
    }

    public void setCustomToString(boolean isCustomToString) {
        this.myIsCustomToString = isCustomToString;
    }

    public boolean isCustomConstructor() {
        return myCustomConstructor;
    }

    public void setCustomConstructor(boolean customConstructor) {
        myCustomConstructor = customConstructor;
    }
}
