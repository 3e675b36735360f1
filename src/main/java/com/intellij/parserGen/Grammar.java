/*
 * Holds a grammar's terminals and nonterminals, created on first lookup by name, and drives code
 * generation from them by expanding Velocity templates through a CodeWriter. It produces the
 * parser, element and token types, factories, visitors, bitsets, tests, error messages and empty
 * arrays. prepareForPsiGeneration runs the rule transformations and analysis passes in a fixed
 * order, and follow sets are computed lazily on the first follow() call, then kept. Named role
 * paths are built by createPath, checked by validatePath and split by Path.split. DerivationFinder
 * walks grammar-node in-edges backwards to list derivations. Error message texts gathered while
 * the parser helper builds syntax errors are written out only by a later generateErrorMessages
 * call.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.EnvironmentNames;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.generator.MyVelocityContext;
import com.intellij.parserGen.generator.TargetLanguage;
import com.intellij.parserGen.rules.NonterminalRule;
import com.intellij.parserGen.rules.OrRule;
import com.intellij.parserGen.rules.RoledRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.RuleVisitor;
import com.intellij.parserGen.rules.TerminalOccurence;
import com.intellij.parserGen.util.NamedValueTypeUtil;
import com.intellij.parserGen.util.Pair;
import com.intellij.parserGen.util.StringUtil;

import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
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

/**
 * Owns every symbol added through add, so each Terminal and Nonterminal gets this grammar set as
 * its owner; the nonterminal list, follow sets and error messages below are shared by all
 * generation methods.
 */
public class Grammar {
  /**
   * Raw list re-sorted after every terminal add, so generateTokenTypes always walks terminals in
   * their natural order; the C# "previous + 1" numbering depends on that order.
   */
  private List myTerminals = new ArrayList();
  /**
   * Keyed by nonterminal name; adding a second nonterminal with an existing name replaces the
   * first.
   */
  private HashMap<String, Nonterminal> myNonTerminals = new HashMap<String, Nonterminal>();
  /**
   * Null until follow() first runs calculateFollows; nothing in this class clears it afterwards,
   * so rule changes made after that call are not reflected.
   */
  private HashMap<Nonterminal, TerminalSet> myFollows;

  private final GrammarOptions myOptions = new GrammarOptions();

  private Diagnostics myDiagnostics = new Diagnostics();

  /**
   * Receives this during field initialization, before fields declared further down (myPaths,
   * myErrorMessages and others) are assigned, so NodeSet's constructor must not reach that state.
   */
  private NodeSet myNodeSet = new NodeSet(this);

  /**
   * Names that fail to load are dropped, so the result can be shorter than the input; the order of
   * the remaining classes is kept.
   */
  public static Class[] loadPredefinedClasses(String[] classNames) {
    List<Class> classes = new ArrayList<Class>();
    for (String name : classNames) {
      Class aClass = loadPredefinedClass(name);
      if (aClass != null) {
        classes.add(aClass);
      }
    }
    return classes.toArray(new Class[classes.size()]);
  }

  /**
   * Returns null when the class cannot be found, after printing a note to stderr; Class.forName
   * also initializes the class, and errors other than ClassNotFoundException propagate.
   */
  public static Class loadPredefinedClass(String name) {
    Class aClass = null;
    try {
      aClass = Class.forName(name);
    } catch (ClassNotFoundException e) {
      System.err.println("Class "+name+" not found.");
    }
    return aClass;
  }

  /**
   * Resolved once when Grammar is loaded; if the class is absent the array is empty, and
   * reflective token lookup then finds nothing.
   */
  private static Class[] ourPredefinedTokenTypes = loadPredefinedClasses(new String[] { "com.intellij.psi.JavaTokenType" });

  public void addErrorMessage(String errorMessage) {
    myErrorMessages.add(errorMessage);
  }

  /**
   * The count doubles as the next message id in generateSyntaxError, since the id is read before
   * the new message is appended.
   */
  public int getErrorMessageCount() {
    return myErrorMessages.size();
  }

  public Terminal[] getTerminals() {
    return (Terminal[])myTerminals.toArray(new Terminal[myTerminals.size()]);
  }

  /**
   * One step of a role path: a nonterminal and the constant name of one of its child roles;
   * toString gives "Name:ROLE".
   */
  public static class PathElem {
    private Nonterminal myNonterminal = null;
    private String myChildRole = null;

    public PathElem(Nonterminal nt, String childRole) {
      myNonterminal = nt;
      myChildRole = childRole;
    }

    public Nonterminal getNonterminal() {
      return myNonterminal;
    }

    public String getChildRole() {
      return myChildRole;
    }

    public String toString() {
      return myNonterminal.getName()+":"+myChildRole;
    }
  }

  /**
   * Ordered role path with a direction flag; the constructors keep the given list itself rather
   * than a copy, so a caller changing that list changes the path.
   */
  public static class Path {
    private final List<PathElem> myPath;
    private final boolean myIsLeftToRight;

    public Path(List<PathElem> path) {
      myPath = path;
      myIsLeftToRight = true;
    }

    public Path(List<PathElem> path, boolean isLeftToRight) {
      myPath = path;
      myIsLeftToRight = isLeftToRight;
    }

    public Path(PathElem pathElem) {
      myPath = new ArrayList<PathElem>();
      myPath.add(pathElem);
      myIsLeftToRight = true;
    }

    /**
     * Copies the elements in the same order and flips only the flag; split and getLastElement read
     * the order according to that flag.
     */
    public Path invert() {
      ArrayList<PathElem> path = new ArrayList<PathElem>(myPath);
      return new Path(path, !myIsLeftToRight);
    }

    public Iterator<PathElem> getIterator() {
      return myPath.iterator();
    }

    public PathElem get(int i) {
      return myPath.get(i);
    }

    public int size() {
      return myPath.size();
    }

    /**
     * Prints elements comma-separated in angle brackets, e.g. "<A:X,B:Y>" for two elements.
     */
    public String toString() {
      StringBuffer sb = new StringBuffer();
      sb.append("<");
      boolean first = true;

      for(Iterator<PathElem> iter = myPath.iterator(); iter.hasNext();) {
        if (!first) {
          sb.append(",");
        }
        sb.append(iter.next().toString());
        first = false;
      }
      sb.append(">");
      return sb.toString();
    }

    public boolean isEmpty() {
      return myPath.isEmpty();
    }

    /**
     * @return pair of paths - upper (bottom-up) path and lower (top-down) path
     */
    public Pair<Path,Path> split(Nonterminal startNonterminal) {
      // An empty path is returned unchanged as the upper part, with null as the lower part.
      if (isEmpty()) {
        return new Pair<Path,Path>(this, null);
      }
      
      // Elements go to the upper part until one repeats the previous element's nonterminal; from
      // there every element goes to the lower part. Example, left to right: A:x, B:y, B:z, C:w
      // gives upper [A:x, B:y] and lower [B:z, C:w].
      Nonterminal prev = null;
      List<PathElem> pathUp = new ArrayList<PathElem>();
      List<PathElem> pathDown = new ArrayList<PathElem>();
      boolean currDirectionUp = true;

      // Only the left-to-right walk checks the start nonterminal: if the first element is on it,
      // the whole path counts as top-down.
      if (myIsLeftToRight) {
        PathElem firstElem = get(0);
        if (firstElem.getNonterminal().equals(startNonterminal)) {
          currDirectionUp = false;
        }

        for (int i = 0; i < size(); i++) {
          PathElem currElem = get(i);

          if (currElem.getNonterminal().equals(prev)) {
            currDirectionUp = false;
          }
          if (currDirectionUp) {
            pathUp.add(currElem);
          }
          else {
            pathDown.add(currElem);
          }
          prev = currElem.getNonterminal();
        }
      } else {
        // Walks from the last stored element to the first, so both parts are collected in reverse
        // of the stored order.
        for (int i = size() - 1; i>=0; i--) {
          PathElem currElem = get(i);

          if (currElem.getNonterminal().equals(prev)) {
            currDirectionUp = false;
          }
          if (currDirectionUp) {
            pathUp.add(currElem);
          }
          else {
            pathDown.add(currElem);
          }
          prev = currElem.getNonterminal();
        }
      }

      // Both parts keep this path's direction flag.
      return new Pair<Path,Path>(new Path(pathUp, myIsLeftToRight), new Path(pathDown, myIsLeftToRight));
    }

    /**
     * Index 0 is the last element for a right-to-left path; an empty path throws
     * IndexOutOfBoundsException here.
     */
    public PathElem getLastElement() {
      if (myIsLeftToRight) {
        return myPath.get(myPath.size() - 1);
      }
      else {
        return myPath.get(0);
      }
    }

    public PathElem[] getPathAsArray() {
      return myPath.toArray(new PathElem[myPath.size()]);
    }
  }

  /**
   * Path aliases registered by createPath(String, List); registering an alias again replaces the
   * earlier path.
   */
  private final HashMap<String, Path> myPaths = new HashMap<String, Path>();

  public Path getPath(String alias) {
    return myPaths.get(alias);
  }

  /**
   * Each pair is either (alias, null), which splices in the elements of a path registered earlier,
   * or (nonterminal name, role), which adds one element; getNonterminal creates unknown
   * nonterminals as a side effect. Example: alias p = <A:X> and pairs [(p, null), (Expr, LEFT)]
   * give <A:X,Expr:LEFT>. An unknown alias records an error and returns null.
   */
  public Path createPath(List<Pair<String,String>> pathExpr) {
    ArrayList<PathElem> newPath = new ArrayList<PathElem>();
    Iterator<Pair<String, String>> iter = pathExpr.iterator();
    while (iter.hasNext()) {
      Pair<String, String> pair = iter.next();
      if (pair.getRight() == null) {
        String pathAlias = pair.getLeft();
        Path path = getPath(pathAlias);
        if (path == null) {
          myDiagnostics.addError("Can't find path " + StringUtil.quote(pathAlias));
          return null;
        }
        for (Iterator<PathElem> iter2 = path.getIterator(); iter2.hasNext();) {
          newPath.add(iter2.next());
        }
      } else {
        newPath.add(new PathElem(getNonterminal(pair.getLeft()), pair.getRight()));
      }
    }
    return new Path(newPath, true);
  }

  /**
   * The alias is registered only when the path was built; on failure null is returned and nothing
   * is stored.
   */
  public Path createPath(String pathAlias, List pathExpr) {
    Path newPath = createPath(pathExpr);
    if (newPath != null) {
      myPaths.put(pathAlias, newPath);
    }
    return newPath;
  }

  private List<String> myErrorMessages = new ArrayList<String>();
  private HashSet<Symbol> myAllExpectedSymbols = new HashSet<Symbol>();
  /**
   * Cleared by add whenever a nonterminal is added, and rebuilt lazily by getNonterminals.
   */
  private ArrayList<Nonterminal> myCachedNonterminalsAsList = null;

  /**
   * Sorted by the Nonterminal natural order and cached; every caller gets the same list object, so
   * all generation loops visit nonterminals in one stable order.
   */
  public List<Nonterminal> getNonterminals() {
    if (myCachedNonterminalsAsList == null) {
      myCachedNonterminalsAsList = new ArrayList<Nonterminal>();
      for (Iterator<Nonterminal> iter = myNonTerminals.values().iterator(); iter.hasNext();) {
        myCachedNonterminalsAsList.add(iter.next());
      }
      Collections.sort(myCachedNonterminalsAsList);
    }
    return myCachedNonterminalsAsList;
  }

  /**
   * Collects into a TreeSet, so every element the nonterminal adds must be comparable with the
   * others.
   */
  public Set first(Nonterminal nt) {
    Set result = new TreeSet();
    nt.first(result);
    return result;
  }

  public boolean firstHasEpsilon(Nonterminal nt) {
    return nt.firstHasEpsilon();
  }

  public Diagnostics getDiagnostics() {
    return myDiagnostics;
  }

  public NodeSet getNodeSet() {
    return myNodeSet;
  }


  /**
   * Each nonterminal, in sorted order, contributes its parse function and error handler joined by
   * a newline; parsing contexts also add their name and follow case. Special-check names go into a
   * TreeSet so duplicates collapse and their declarations come out sorted. The lists then fill the
   * Grammar.Parser template.
   */
  public void generateParser(CodeWriter printer) {
    // Printing follows calls follow(), so in verbose mode the follow sets are computed here at the
    // latest.
    if (Main.ourVerbose) {
      printFollows(System.out);
    }

    ArrayList parsingContexts = new ArrayList();
    ArrayList followCases = new ArrayList();
    ArrayList parseFunctions = new ArrayList();

    // Inner-class helper, so the templates it expands can read this grammar's options and add to
    // its error messages and expected-symbol set.
    GeneratorHelper helper = new GrammarGeneratorHelper();

    TreeSet<String> specialCheckNames = new TreeSet<String>();
    for (Nonterminal nonterminal : getNonterminals()) {
      if (nonterminal.isParsingContext()) {
        parsingContexts.add(nonterminal.getParsingContextName());
        followCases.add(nonterminal.generateIsInFollowsCase(printer));
      }
      parseFunctions.add(
        nonterminal.generateParser(helper, printer) + "\n" + nonterminal.generateErrorHandler(helper, printer)
      );
      specialCheckNames.addAll(nonterminal.getRule().getSpecialChecks());
    }

    ArrayList<String> specialChecks = new ArrayList<String>();
    for (Iterator i = specialCheckNames.iterator(); i.hasNext(); ) {
      String s = (String) i.next();
      VelocityContext vc = new VelocityContext();
      vc.put("specialChecking", s);
      specialChecks.add(printer.expandTemplateToString("Parser.SpecialCheckingDeclarations", vc));
    }

    VelocityContext vc = new MyVelocityContext();

    // "yes" as soon as any nonterminal is abstract or lacks a generated parse function; see
    // isParserClassAbstract.
    vc.put("abstract", isParserClassAbstract()?"yes":"no");
    vc.put("parserpackage", getOptions().getParserPackage());
    vc.put("stubpackage", getOptions().getPsiStubsPackageName());
    vc.put("factory", getOptions().getFactoryClassName());
    vc.put("eltype", getOptions().getElementTypeInterfaceName());
    vc.put("tokentype", getOptions().getTokenTypeInterfaceName());
    vc.put("tokentypepackage", getOptions().getTokenTypePackageName());
    vc.put("parser", getOptions().getParserClassName());
    vc.put("lexer", EnvironmentNames.getLexerClassName());
    vc.put("parselist", parseFunctions);
    vc.put("parsingContexts", parsingContexts);
    vc.put("followCases", followCases);
    vc.put("specialCheckList", specialChecks);
    vc.put("parserMessages", getOptions().getParserMessagesClass());

    printer.expandTemplate("Grammar.Parser", vc);    
  }

  /**
   * True on the first nonterminal that is abstract, has a custom parse function or has no internal
   * parse function; false only when none of them does.
   */
  private boolean isParserClassAbstract() {
    for (Nonterminal nonterminal : getNonterminals()) {
      if (nonterminal.isAbstract() || nonterminal.isCustomParseFunction() || nonterminal.isNoInternalParseFunction()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Any symbol that is not a Terminal is cast to Nonterminal, so other Symbol types throw
   * ClassCastException. A terminal add re-sorts the whole list; a nonterminal add replaces any
   * same-named entry and drops the cached sorted list.
   */
  public void add(Symbol symbol) {
    if (symbol instanceof Terminal) {
      Terminal terminal = (Terminal)symbol;
      myTerminals.add(terminal);
      Collections.sort(myTerminals);
    }
    else {
      Nonterminal nonTerminal = (Nonterminal)symbol;
      myNonTerminals.put(nonTerminal.getName(), nonTerminal);
      myCachedNonterminalsAsList = null;
    }
    symbol.setGrammar(this);
  }

  /**
   * Writes "Name : rule;" per nonterminal in sorted order, with newlines between entries but none
   * after the last.
   */
  public void print(StringBuffer buffer) {
    for (Iterator i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonTerminal = (Nonterminal)i.next();
      buffer.append(nonTerminal.getName());
      buffer.append(" : ");
      nonTerminal.getRule().print(buffer);
      buffer.append(";");
      if (i.hasNext()) {
        buffer.append('\n');
      }
    }
  }

  public void dump() {
    StringBuffer sb = new StringBuffer();
    print(sb);
    System.out.println(sb);
  }

  /**
   * Compares error counts before and after, so errors recorded earlier do not make this fail;
   * validateParser instead fails on any recorded error.
   */
  public boolean validatePsi() {
    int errorCountBefore = myDiagnostics.errorsCount();

    for (Iterator i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonTerminal = (Nonterminal)i.next();
      nonTerminal.validatePsi(myDiagnostics);
    }
    return myDiagnostics.errorsCount() == errorCountBefore;
  }

  public boolean validateParser() {
    for (Iterator i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonTerminal = (Nonterminal)i.next();
      nonTerminal.validateParser(myDiagnostics);
    }
    // Any error already in the diagnostics, even from earlier steps, makes this return false.
    return !myDiagnostics.hasErrors();
  }

  /**
   * Each pass finishes for all nonterminals before the next starts; resetCachedData follows the
   * transformations and preprocessing, so data cached before them is dropped before return types
   * and generation info are computed.
   */
  public void prepareForPsiGeneration() {
    transform();
    preprocess();
    resetCachedData();
    setReturnTypesForRoles();
    computeGenerationInfo();
  }

  /**
   * The visitor overrides only visitRoledRule, so each RoledRule it is handed sets its return type
   * and other rule kinds fall to the RuleVisitor defaults.
   */
  public void setReturnTypesForRoles() {
    List<Nonterminal> nonterminals = getNonterminals();
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      nonterminal.getRule().accept(new RuleVisitor() {
        public Object visitRoledRule(RoledRule r) {
          r.setReturnTypeForRole();
          return null;
        }
      });
    }
  }

  public void preprocess() {
    List<Nonterminal> nonterminals = getNonterminals();
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      nonterminal.preprocess();
    }
  }

  public void resetCachedData() {
    List<Nonterminal> nonterminals = getNonterminals();
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      nonterminal.resetCachedData();
    }
  }

  /**
   * Two full passes: every nonterminal is prepared before any rule is transformed, so a transform
   * never meets a nonterminal that has not been prepared.
   */
  public void transform() {
    List<Nonterminal> nonterminals = getNonterminals();
    for (Iterator iterator = nonterminals.iterator(); iterator.hasNext();) {
      Nonterminal nonterminal = (Nonterminal) iterator.next();
      nonterminal.prepareToTransform();
    }
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      nonterminal.transformRule();
    }
  }

  /**
   * Four ordered passes: non-interface nonterminals compute their info, every nonterminal
   * propagates it, then interfaces compute theirs from the propagated data, and last non-auxiliary
   * nonterminals pull up methods.
   */
  private void computeGenerationInfo() {
    List<Nonterminal> nonterminals = getNonterminals();
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      if (!nonterminal.isInterface()) {
        nonterminal.computeGenerationInfo();
      }
    }
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      nonterminal.propagateGenerationInfo();
    }
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      if (nonterminal.isInterface()) {
        nonterminal.computeGenerationInfo();
      }
    }
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      if (!nonterminal.isAuxiliary()) {
        nonterminal.pullUpMethods();
      }
    }
  }

  /**
   * Fixed-point follow computation. Each nonterminal starts with an empty set, and each rule lists
   * its tails: a nonterminal used in it plus the terminal set after that use. A tail's set is
   * merged into that nonterminal's follows; if the set can be empty, the rule owner's follows are
   * merged too. Example: follow(A) = {x} and A's rule has tail (B, {c, empty}), so follow(B)
   * becomes {c, x}.
   */
  private void calculateFollows() {
    List<Nonterminal> nonterminals = getNonterminals();

    HashMap<Nonterminal, Set> nonterminalTails = new HashMap<Nonterminal, Set>();
    HashMap nonterminalsToFollow = new HashMap();

    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      nonterminalsToFollow.put(nonterminal, new TerminalSet(new HashSet<TerminalOccurence>(), true));
      nonterminalTails.put(nonterminal, new HashSet<NonterminalTail>());
      // The rule fills the tail set created for its own nonterminal, so each map entry holds the
      // tails found in that nonterminal's rule.
      nonterminal.getRule().updateTails(nonterminalTails.get(nonterminal));
    }

    boolean anyChanged;
    // Sets only grow and union reports whether anything was added, so the loop stops after the
    // first pass that adds nothing.
    do {
      anyChanged = false;
      for (Iterator<Map.Entry<Nonterminal,Set>> entryIterator = nonterminalTails.entrySet().iterator(); entryIterator.hasNext();) {
        Map.Entry<Nonterminal, Set> entry = entryIterator.next();
        Set tails = entry.getValue();
        TerminalSet parentFollowSet = (TerminalSet) nonterminalsToFollow.get(entry.getKey());
        for (Iterator tailIterator = tails.iterator(); tailIterator.hasNext();) {
          NonterminalTail tail = (NonterminalTail)tailIterator.next();
          Nonterminal nonterminal = tail.getNonterminal();
          TerminalSet followSet = (TerminalSet) nonterminalsToFollow.get(nonterminal);
          boolean anyAdded = followSet.union(tail.getTail());
          if (tail.getTail().hasEmptyElement()) {
            boolean anyChangesFromParent = followSet.union(parentFollowSet); 
            anyAdded = anyAdded || anyChangesFromParent;
          }
          anyChanged = anyChanged || anyAdded;
        }
      }
    }
    while (anyChanged);

    // Additional follows and exclusions are applied only after the fixed point, so they change
    // this nonterminal's set but never flow into other nonterminals' follows.
    myFollows = nonterminalsToFollow;
    for (Iterator<Nonterminal> followIter = nonterminals.iterator(); followIter.hasNext();) {
      Nonterminal nonterminal = followIter.next();
      TerminalSet follows = myFollows.get(nonterminal);
      follows.getTerminalOccurences().addAll(nonterminal.getAdditionalFollows());
      follows.getTerminalOccurences().removeAll(nonterminal.getNotInFollows());
    }
  }

  /**
   * Prints the follow set of each nonterminal, computing the sets on first use through follow().
   */
  private void printFollows(final PrintStream outputStream) {
    for (Iterator iterator = getNonterminals().iterator(); iterator.hasNext();) {
      final Nonterminal nonterminal = (Nonterminal) iterator.next();
      outputStream.print("Follows for " + nonterminal + ":");
      // Triggers calculateFollows on the first call.
      TerminalSet follows = follow(nonterminal);
      TreeSet<TerminalOccurence> terminals = follows.getTerminalOccurences();
      for (Iterator<TerminalOccurence> iterator1 = terminals.iterator(); iterator1.hasNext();) {
        TerminalOccurence terminal = iterator1.next();
        outputStream.print(terminal + " ");
      }
      outputStream.println();
    }
  }

  /**
   * Computes the follows of all nonterminals once; a nonterminal not known when they were computed
   * yields null.
   */
  public TerminalSet follow(Nonterminal nt) {
    if (myFollows == null) {
      calculateFollows();
    }
    return myFollows.get(nt);
  }

  /**
   * Linear search by name; a name not found becomes a new terminal that is added and the list
   * re-sorted, so this never returns null, and a misspelled name quietly creates a terminal.
   */
  public Terminal getTerminal(String text) {
    for (Iterator i = myTerminals.iterator(); i.hasNext();) {
      Terminal terminal = (Terminal)i.next();
      if (terminal.getName().equals(text)) {
        return terminal;
      }
    }
    Terminal result = new Terminal(text);
    add(result);
    return result;
  }

  /**
   * Like getTerminal but through the name map; an unknown name creates and registers a
   * nonterminal.
   */
  public Nonterminal getNonterminal(String text) {
    Nonterminal result = myNonTerminals.get(text);
    if (result != null) {
      return result;
    }
    result = new Nonterminal(text);
    add(result);
    return result;
  }

  public GrammarOptions getOptions() {
    return myOptions;
  }

  public String toString() {
    StringBuffer buffer = new StringBuffer();
    print(buffer);
    return buffer.toString();
  }

  /**
   * With reflection disabled the name is qualified with the configured token type class without
   * checking that it exists. Otherwise the public fields of the preloaded classes are searched for
   * an exact name match, returning "ClassName.field". An empty result means nothing matched, which
   * callers check for.
   */
  private String tryToLocatePredefinedTokenType(String tokenType) {
    if (getOptions().isReflectionDisabled()) {
      return EnvironmentNames.getTokenTypeClassFQName()+"."+tokenType;
    }
    for (int classIndex = 0; classIndex < ourPredefinedTokenTypes.length; classIndex++) {
      Class aClass = ourPredefinedTokenTypes[classIndex];

      Field[] fields = aClass.getFields();
      for (int fieldIndex = 0; fieldIndex < fields.length; fieldIndex++) {
        Field field = fields[fieldIndex];
        if (field.getName().equals(tokenType)) {
          return aClass.getName() + "." + field.getName();
        }
      }
    }
    return "";
  }

  public void generateElementTypes(CodeWriter writer) {
    GrammarOptions options = getOptions();
    ArrayList<String> constList = new ArrayList<String>();

    // prevType starts at the configured element type before the first one.
    String prevType = options.getElementTypeBeforeFirst();
    for (Iterator i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonterminal = (Nonterminal)i.next();
      // Skipped and abstract nonterminals leave prevType unchanged, so for C# it ends as the last
      // concrete element type, which becomes the range's last type.
      if (nonterminal.doesNotProduceElementType()) {
        continue;
      }
      // An abstract nonterminal never adds its own constant: it is skipped, aliased to its custom
      // element type, or aliased to a predefined token type when one is found; otherwise it adds
      // nothing.
      if (nonterminal.isAbstract()) {
        if (nonterminal.getCustomElementTypeSet() != null) {
          continue;
        }
        if (nonterminal.getCustomElementType() != null) {
          if (!TargetLanguage.isTargetCSharp()) {
            constList.add(nonterminal.getElementType() + " = " + nonterminal.getCustomElementType());
          }
          else {
            VelocityContext vc = new VelocityContext();
            vc.put("constname", nonterminal.getElementType());
            vc.put("othername", nonterminal.getCustomElementType());
            constList.add(writer.expandTemplateToString("ElementType.AbstractConst", vc));            
          }
          continue;
        }
        // The lookup uses the element type name without its first character; an empty element type
        // name would throw here.
        String tokenConst = tryToLocatePredefinedTokenType(nonterminal.getElementType().substring(1));
        if(!tokenConst.equals("")) {
          if (!TargetLanguage.isTargetCSharp()) {
            constList.add(nonterminal.getElementType() + " = " + tokenConst);
          }
          else {
            VelocityContext vc = new VelocityContext();
            vc.put("constname", nonterminal.getElementType());
            vc.put("othername", tokenConst);
            constList.add(writer.expandTemplateToString("ElementType.AbstractConst", vc));
          }
        }
        continue;
      }
      else {
        // Concrete nonterminals get a full constant: the C# template form or a Java
        // IAspectElementType instance.
        if(TargetLanguage.isTargetCSharp()) {
          constList.add(getCSharpElementType(nonterminal, prevType, writer));
        } else {
          constList.add(getJavaElementType(nonterminal));
        }
      }
      prevType = nonterminal.getElementType();
    }

    VelocityContext vc = new MyVelocityContext();
    vc.put("stubpackage", options.getPsiStubsPackageName());
    vc.put("constlist", constList);
    vc.put("firstelementtype", options.getElementTypeBeforeFirst());
    if (TargetLanguage.isTargetCSharp()) {
      // For C# the range starts one past the configured before-first type and ends at the last
      // concrete type kept in prevType.
      vc.put("firsttype", options.getElementTypeBeforeFirst()+" + 1");
      vc.put("lasttype", prevType);
    }

    writer.expandTemplate("ElementType", vc);
  }

  /**
   * For element type FOO this yields: FOO = new IAspectElementType("FOO").
   */
  private String getJavaElementType(Nonterminal nonterminal) {
    return nonterminal.getElementType()+" = new IAspectElementType("+ "\"" + nonterminal.getElementType() + "\"" + ")";
  }

  private String getCSharpElementType(Nonterminal nonterminal, String prevType, CodeWriter codeWriter) {
    VelocityContext vc = new VelocityContext();
    vc.put("constname", nonterminal.getElementType());
    // The nested class name is the element type with "_INTERNAL" appended; the stub comes from
    // getPsiStubName.
    vc.put("classname", nonterminal.getElementType()+"_INTERNAL");
    vc.put("stubname", getPsiStubName(nonterminal));
    vc.put("elementTypeBaseClass", getOptions().getElementTypeBaseClass());
    return codeWriter.expandTemplateToString("ElementType.Const", vc);
  }

  /**
   * Terminals that match a predefined token type get an alias and do not advance prevType. For C#,
   * the others are numbered in sequence: with before-first B and plain terminals T1, T2 the
   * entries are "T1 = B + 1" and "T2 = T1 + 1", and the last type is T2 unless one is configured.
   */
  public void generateTokenTypes(CodeWriter writer) {
    GrammarOptions options = getOptions();
    ArrayList constList = new ArrayList();
    String prevType = options.getTokenTypeBeforeFirst();
    for (Iterator i = myTerminals.iterator(); i.hasNext(); ) {
      Terminal terminal = (Terminal)i.next();
      String tokenConst = tryToLocatePredefinedTokenType(terminal.getName());
      if(!tokenConst.equals("")) {
        constList.add(terminal.getElementType()+" = "+tokenConst);
      }
      else {
        if (TargetLanguage.isTargetCSharp()) {
          constList.add(terminal.getElementType()+" = "+prevType +" + 1");
        }
        else {
          constList.add(terminal.getElementType()+" = "+"new IAspectElementType("+"\""+terminal.getElementType()+"\""+")");
        }
        prevType = terminal.getElementType();
      }
    }

    VelocityContext vc = new VelocityContext();
    vc.put("stubpackage", options.getTokenTypePackageName());
    vc.put("constlist", constList);
    if (TargetLanguage.isTargetCSharp()) {
      // A configured first or last token type overrides the computed one only when it is a
      // non-empty string.
      vc.put("firsttype", options.getTokenTypeFirst().equals("") ? options.getTokenTypeBeforeFirst() + " + 1" : options.getTokenTypeFirst());
      vc.put("lasttype", options.getTokenTypeLast().equals("") ? prevType : options.getTokenTypeLast());
    }

    writer.expandTemplate("TokenType", vc);
  }

  /**
   * Follows the result-nonterminal chain to its end; the chain must terminate, since a cycle would
   * never return.
   */
  private Nonterminal getResultNonterminal(Nonterminal nt) {
    Nonterminal result = nt;
    while (result.getResultNonterminal() != null) {
      result = result.getResultNonterminal();
    }
    return result;
  }

  /**
   * Custom implementations use the custom package plus the custom implementation name instead of
   * the plain stub name.
   */
  private String getPsiStubName(Nonterminal nt) {
    if (!nt.isCustomImpl()) {
      return nt.getPsiStubName();
    }
    else {
      return getOptions().getCustomImplPackage() + "." + nt.getPsiCustomImplName();
    }
  }

  public void generateFactory(CodeWriter writer) {
    GrammarOptions options = getOptions();
    ArrayList caseList = new ArrayList();
    for (Iterator i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonterminal = (Nonterminal)i.next();
      // Nonterminals that produce no stub get no factory entry.
      if (nonterminal.doesNotProduceStub()) {
        continue;
      }
      // The stub class comes from the end of the result chain while the constant is this
      // nonterminal's own element type, so several element types can create the same stub class.
      String psiStubName = getPsiStubName(getResultNonterminal(nonterminal));
      String constName = options.getElementTypeInterfaceName()+"."+nonterminal.getElementType();
      if (TargetLanguage.isTargetCSharp()) {
        caseList.add("case "+constName+" : element = new "+psiStubName+"(); break;");
      }
      else {
        // Java entries form an if/else-if chain, and each ends in "else ", so the text the
        // template puts after the list completes the last branch.
        caseList.add("if (type == " + constName + ") { element = new " + psiStubName + "(); }" + "\n" + "else ");
      }
    }

    VelocityContext vc = new VelocityContext();
    vc.put("tokentypepackage", options.getTokenTypePackageName());
    vc.put("tokentype", options.getTokenClassName());
    vc.put("stubpackage", options.getPsiStubsPackageName());
    vc.put("caselist", caseList);

    writer.expandTemplate("FactoryStub", vc);
  }

  /**
   * Shared by the three visitor variants, which differ only in class and method templates;
   * abstract, private and auxiliary nonterminals get no visit method.
   */
  private void generateVisitorImpl(CodeWriter writer, String classTemplate, String methodTemplate) {
    GrammarOptions options = getOptions();
    VelocityContext vc = new VelocityContext();
    vc.put("istubpackage", options.getPsiInterfaceStubsPackageName());
    vc.put("visitor", options.getVisitorClassName());
    vc.put("visitorsuper", options.getVisitorSuperClassName());
    vc.put("visitsuffix", options.getVisitorMethodSuffixName());

    ArrayList visitMethods = new ArrayList();
    for (Iterator<Nonterminal> i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonterminal = i.next();
      if (nonterminal.isAbstract()) continue;
      if (nonterminal.isPrivate()) continue;
      if (nonterminal.isAuxiliary()) continue;
      
      visitMethods.add(nonterminal.generateVisit(writer, methodTemplate));
    }
    vc.put("visitlist", visitMethods);

    writer.expandTemplate(classTemplate, vc);
  }

  public void generateVisitor(CodeWriter writer) {
    generateVisitorImpl(writer, "Grammar.NodeVisitor", "Nonterminal.NodeVisit");
  }

  public void generateParametrizedVisitor(CodeWriter writer) {
    generateVisitorImpl(writer, "Grammar.ParametrizedNodeVisitor", "Nonterminal.ParametrizedNodeVisit");
  }

  public void generateParametrizedVisitor2(CodeWriter writer) {
    generateVisitorImpl(writer, "Grammar.ParametrizedNodeVisitor2", "Nonterminal.ParametrizedNodeVisit2");
  }

  /**
   * Same filters as the plain visitors, plus the nonterminal must have a semantic interface and
   * must not be an interface itself.
   */
  public void generateSemanticVisitor(CodeWriter writer) {
    GrammarOptions options = getOptions();
    VelocityContext vc = new VelocityContext();
    vc.put("istubpackage", options.getPsiInterfaceStubsPackageName());
    vc.put("visitor", options.getSemanticVisitorClassName());

    ArrayList visitMethods = new ArrayList();
    for (Iterator i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonterminal = (Nonterminal)i.next();
      if (nonterminal.isAbstract()) continue;
      if (nonterminal.isPrivate()) continue;
      if (nonterminal.isAuxiliary()) continue;
      if (!nonterminal.hasSemanticInterface()) continue;
      if (nonterminal.isInterface()) continue;
      
      visitMethods.add(nonterminal.generateSemanticVisit(writer));
    }
    vc.put("visitlist", visitMethods);

    writer.expandTemplate("Grammar.Visitor", vc);
  }

  /**
   * Uses the same visitor class name option as generateSemanticVisitor; only the method and class
   * templates differ.
   */
  public void generateParametrizedSemanticVisitor(CodeWriter writer) {
    GrammarOptions options = getOptions();
    VelocityContext vc = new VelocityContext();
    vc.put("istubpackage", options.getPsiInterfaceStubsPackageName());
    vc.put("visitor", options.getSemanticVisitorClassName());

    ArrayList visitMethods = new ArrayList();
    for (Iterator i = getNonterminals().iterator(); i.hasNext(); ) {
      Nonterminal nonterminal = (Nonterminal)i.next();
      if (nonterminal.isAbstract()) continue;
      if (nonterminal.isPrivate()) continue;
      if (nonterminal.isAuxiliary()) continue;
      if (!nonterminal.hasSemanticInterface()) continue;
      if (nonterminal.isInterface()) continue;
      
      visitMethods.add(nonterminal.generateParametrizedSemanticVisit(writer));
    }
    vc.put("visitlist", visitMethods);

    writer.expandTemplate("Grammar.ParametrizedVisitor", vc);
  }

  /**
   * For each nonterminal whose PSI first set contains itself, every nonterminal reference that can
   * start its rule is replaced by an OrRule of that referenced nonterminal's alternatives, up to
   * but excluding the first that refers back. Example: Operand : Literal | Name | Expr | Paren,
   * inside Expr, becomes (Literal | Name); Paren is dropped as well.
   */
  public void eliminateRecursion() {
    ntLoop:
    for (Iterator ntIter = getNonterminals().iterator(); ntIter.hasNext(); ) {
      Nonterminal nonterminal = (Nonterminal)ntIter.next();
      HashSet psiFirst = new HashSet();
      nonterminal.getRule().psiFirst(psiFirst);
      if (!psiFirst.contains(nonterminal)) {
        continue;
      }
      if (Main.ourVerbose) {
        System.out.println("Left recursion found in " + nonterminal);
      }
      Set firstNtSubRules = new HashSet();
      collectFirstNtSubRules(firstNtSubRules, nonterminal.getRule());
      for (Iterator ruleIter = firstNtSubRules.iterator(); ruleIter.hasNext();) {
        NonterminalRule rule = (NonterminalRule)ruleIter.next();

        Nonterminal nt = rule.getNonterminal();
        if (!nt.isInterface() && !nt.isPrivate()) {
          System.err.println("Recursion can't be eleminated - non-interface and non-private recursive element type ");
          // Moves on to the next nonterminal; replacements already made for earlier references in
          // this nonterminal are kept, and the HashSet gives no fixed order among them.
          continue ntLoop;
        }

        if (!(nt.getRule() instanceof OrRule)) {
          System.err.println("Recursion can't be eleminated - non-or rule");
          continue ntLoop;
        }
        // The parent is found by identity search from the nonterminal's top rule.
        Rule parent = findParentRule(nonterminal.getRule(), rule);
        List subRules = parent.getSubRules();
        List newRules = new ArrayList();
        Rule alternative = new OrRule();
        for (Iterator altIter = nt.getRule().getSubRules().iterator(); altIter.hasNext();) {
          Rule r = (Rule) altIter.next();
          // Each alternative before the recursive one must be a NonterminalRule, since the cast
          // throws otherwise.
          if (((NonterminalRule)r).getNonterminal() == nonterminal) {
            break;
          }
          alternative.addSubRule(r);
        }
        // The parent's sub-rules are rebuilt in order, with only the matched reference, compared
        // by identity, swapped for the new alternative.
        for (Iterator subRuleIter = subRules.iterator(); subRuleIter.hasNext();) {
          Rule subRule = (Rule) subRuleIter.next();
          if (subRule == rule) {
            newRules.add(alternative);
          }
          else {
            newRules.add(subRule);
          }
        }
        parent.setSubRules(newRules); 
      }
      if (Main.ourVerbose) {
        System.out.println("Recursion eliminated");
      }
    }
  }

  /**
   * Depth-first search by identity; returns the rule whose direct sub-rules contain desc, or null
   * if desc is not below anc. anc itself is never matched against desc.
   */
  private Rule findParentRule(Rule anc, Rule desc) {
    List subRules = anc.getSubRules();
    for (Iterator i = subRules.iterator(); i.hasNext();) {
      Rule rule = (Rule) i.next();
      if (rule == desc) {
        return anc;
      }
      Rule parent = findParentRule(rule, desc);
      if (parent != null) {
        return parent;
      }
    }
    return null;
  }

  /**
   * Descends through the first sub-rules of each rule until it reaches nonterminal references,
   * which are collected and not expanded further.
   */
  private void collectFirstNtSubRules(Set result, Rule rule) {
    if (rule instanceof NonterminalRule) {
      result.add(rule);
      return;
    }
    Rule[] rules = rule.getFirstSubRules();
    for (int i = 0; i<rules.length; i++) {
      collectFirstNtSubRules(result, rules[i]);
    }
  }

  public void generateElementTypeBitsets(CodeWriter writer) {
    GrammarOptions options = getOptions();
    VelocityContext vc = new VelocityContext();
    vc.put("stubpackage", options.getPsiStubsPackageName());
    vc.put("name", options.getElementTypeBitsetsInterfaceName());

    ArrayList bitsets = new ArrayList();
    List<Nonterminal> nonterminals = getNonterminals();
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      // One bitset per nonterminal, in sorted order.
      bitsets.add(nonterminal.generateBitset(writer));
    }
    vc.put("bitsets", bitsets);

    writer.expandTemplate("Grammar.Bitsets", vc);
  }

  public String generateTermSetCheck(Set<TerminalOccurence> termset, CodeWriter printer, boolean checkEOF) {
    // A bitset is used only when the target supports optimized lookahead and the number of plain
    // terminals (no checking method) reaches the threshold; below it every element becomes an
    // equality test.
    if (TargetLanguage.getTargetLanguageInfo().isOptimizedLookaheadSupported() && noSpecialCheckingTerminals(termset) >= getOptions().getTokenBitsetThreshold()) {
      // When all elements are plain the check is a single bitset test.
      if (noSpecialCheckingTerminals(termset) == termset.size()) {
        return generateTermSetCheckUsingBitset(termset, printer, checkEOF);
      }
      else {
        Set<TerminalOccurence> goodtermset = new TreeSet<TerminalOccurence>();
        Set<TerminalOccurence> badtermset = new TreeSet<TerminalOccurence>();
        for (Iterator<TerminalOccurence> iterator = termset.iterator(); iterator.hasNext();) {
          TerminalOccurence item = iterator.next();
          if (item.getCheckingMethod() == null) {
            goodtermset.add(item);
          }
          else {
            badtermset.add(item);
          }
        }
        // Mixed set: plain terminals go into the bitset and special ones into explicit checks,
        // OR-ed after it. Example with threshold 3: four plain and one special terminal give one
        // bitset test "||" one expect call.
        return generateTermSetCheckUsingBitset(goodtermset, printer, checkEOF) + "\n||" + generateTermSetCheckUsingEquality(badtermset, printer);
      }
    }
    else {
      return generateTermSetCheckUsingEquality(termset, printer);
    }
  }

  /**
   * Each plain terminal becomes "tokenType == <token type interface>.<element type>" and each
   * special one "expect<Method>()"; all but the last get a trailing newline and "||". An empty set
   * passes an empty list.
   */
  private String generateTermSetCheckUsingEquality(Set<TerminalOccurence> termset, CodeWriter printer) {
    VelocityContext vc = new VelocityContext();
    ArrayList tokens = new ArrayList();
    for (Iterator<TerminalOccurence> iterator = termset.iterator(); iterator.hasNext();) {
      TerminalOccurence item = iterator.next();
      String value;
      if (item.getCheckingMethod() == null) {
        value = "tokenType == " + myOptions.getTokenTypeInterfaceFQName() + "." + item.getTerminal().getElementType();
      }
      else {
        value = "expect" + item.getCheckingMethod() + "()";
      }
      if (iterator.hasNext()) {
        value += "\n||";
      }
      tokens.add(value);
    }
    vc.put("tokens", tokens);
    return printer.expandTemplateToString("Grammar.TermSetCheck", vc);
  }

  /**
   * checkEOF reaches the template as "yes" or "no"; the bitset text comes from the node set.
   */
  private String generateTermSetCheckUsingBitset(Set<TerminalOccurence> termset, CodeWriter printer, boolean checkEOF) {
    VelocityContext vc = new VelocityContext();
    String bitset = getNodeSet().generateTokenBitset(printer, termset);
    vc.put("checkEOF", checkEOF?"yes":"no");
    vc.put("bitset", bitset);
    return printer.expandTemplateToString("Grammar.BitsetTermSetCheck", vc);
  }

  /**
   * Counts elements without a checking method.
   */
  private int noSpecialCheckingTerminals(Set<TerminalOccurence> termset) {
    int count = 0;
    for (Iterator<TerminalOccurence> iterator = termset.iterator(); iterator.hasNext();) {
      TerminalOccurence item = iterator.next();
      if (item.getCheckingMethod() == null) {
        count++;
      }
    }
    return count;
  }

  /**
   * Static cache filled by the first expansion and reused by every later grammar and printer while
   * this class is loaded.
   */
  private static String ourGetTokenType = null;

  private class GrammarGeneratorHelper implements GeneratorHelper {
    /**
     * Messages for one or two expected symbols get the "expected" flag in the resource template.
     */
    private static final int MAX_EXPECTED_SYMBOLS = 2;

    public GrammarGeneratorHelper() {
    }

    public String generateGetTokenType(CodeWriter printer) {
      if (ourGetTokenType == null) {
        VelocityContext vc = new VelocityContext();
        ourGetTokenType = printer.expandTemplateToString("GetTokenType", vc);
      }
      return ourGetTokenType;
    }

    public String generateLookaheadCheck(Set<TerminalOccurence> first, CodeWriter printer) {
      // Lookahead checks pass true for EOF checking; follow checks in generateNotInFollowCheck
      // pass false.
      return generateTermSetCheck(first, printer, true);
    }

    public String generateNotInFollowCheck(Set<TerminalOccurence> follow, CodeWriter printer, boolean withContextFollow) {
      VelocityContext vc = new VelocityContext();
      // Template flags: "yes" or "no" for a non-empty follow set, and "yes" or an empty string for
      // the context follow.
      vc.put("follow", !follow.isEmpty()?"yes":"no");
      vc.put("followcheck", generateTermSetCheck(follow, printer, false));
      vc.put("contextfollow", withContextFollow ? "yes":"");
      return printer.expandTemplateToString("Grammar.NotInFollowCheck", vc);

    }

    public String generateMatch(Terminal terminal, final String specialChecking, final CodeWriter printer) {
      // A plain match passes the qualified token type interface, the terminal's element type and
      // its escaped, quoted error text; a special match passes only the check name.
      if (specialChecking == null) {
        VelocityContext vc = new VelocityContext();
        vc.put("tokentype", myOptions.getTokenTypePackageName() + "." + myOptions.getTokenTypeInterfaceName());
        vc.put("termtype", terminal.getElementType());
        vc.put("errmsg", "\"" + NonterminalUtil.escapeStringCharacters(terminal.getErrorMessageText(printer)) + "\"");
        return printer.expandTemplateToString("Grammar.Match", vc);
      }
      else {
        VelocityContext vc = new VelocityContext();
        vc.put("specialChecking", specialChecking);
        return printer.expandTemplateToString("Grammar.Match.Special", vc);
      }
    }

    public String generateSkip(CodeWriter outputStream) {
      return outputStream.expandTemplateToString("Grammar.Skip", null);
    }

    public String generateFollowsFailure(Set<Terminal> expectedTerminals, CodeWriter outputStream) {
      return generateSyntaxError("FollowsFailure", expectedTerminals, outputStream, false);
    }

    /**
     * Expected symbols are added to the grammar-wide set, their texts sorted and joined with " or
     * " plus " expected", e.g. texts b and a give "a or b expected". A null set yields "Unexpected
     * token"; an empty set yields " expected" alone.
     */
    private String generateSyntaxError(String exceptionName, Set<? extends Symbol> expectedSymbols, CodeWriter outputStream, boolean discardResult) {
      VelocityContext vc = new VelocityContext();
      vc.put("discardResult", discardResult?"yes":"");
      vc.put("exception", exceptionName);
      StringBuffer errmsgBuffer = new StringBuffer();
      if (expectedSymbols != null) {
        myAllExpectedSymbols.addAll(expectedSymbols);
        ArrayList stringsToOutput = new ArrayList();
        for (Iterator symbolIterator = expectedSymbols.iterator(); symbolIterator.hasNext();) {
          Symbol symbol = (Symbol) symbolIterator.next();
          stringsToOutput.add(symbol.getErrorMessageText(outputStream));
        }
        Collections.sort(stringsToOutput);

        for(Iterator stringIterator = stringsToOutput.iterator(); stringIterator.hasNext();) {
          String s = (String) stringIterator.next();
          errmsgBuffer.append(s);
          if (stringIterator.hasNext()) {
            errmsgBuffer.append(" or ");
          }
        }
        errmsgBuffer.append(" expected");
        
        // With resources, the same texts are comma-joined into a message template; its id is the
        // current message count, read before appending, so ids run 0, 1, 2 in creation order and
        // match list positions.
        if (TargetLanguage.getTargetLanguageInfo().areResourcesSupported()) {
          VelocityContext tempVc = new VelocityContext();
          StringBuffer expectedSymbolsBuffer = new StringBuffer();
          for(Iterator expectedIterator = stringsToOutput.iterator(); expectedIterator.hasNext();) {
            String s = (String)expectedIterator.next();
            expectedSymbolsBuffer.append(s);
            if (expectedIterator.hasNext()) {
              expectedSymbolsBuffer.append(",");
            }
          }
          tempVc.put("expectedSymbols", expectedSymbolsBuffer);
          // "yes" only for one or two expected texts; otherwise an empty string.
          tempVc.put("expected", stringsToOutput.size() > 0 && stringsToOutput.size() <= MAX_EXPECTED_SYMBOLS ? "yes" : "");
          String id = Integer.toString(getErrorMessageCount());
          tempVc.put("id", id);
          vc.put("id", id);
          tempVc.put("parserMessages", getOptions().getParserMessagesClass());
          addErrorMessage(outputStream.expandTemplateToString("Parser.GetErrorMessage", tempVc));
        }
      }
      else {
        errmsgBuffer.append("Unexpected token");
      }
      vc.put("errmsg", errmsgBuffer.toString());
      return outputStream.expandTemplateToString("Grammar.SyntaxError", vc);
    }

    public String generateUnmatchedToken(Set<Symbol> expectedSymbols, CodeWriter outputStream, boolean discardResult) {
      return generateSyntaxError("UnexpectedToken", expectedSymbols, outputStream, discardResult);
    }

    public String generateNonterminalParserName(Nonterminal nt, CodeWriter printer) {
      return nt.getParserFunctionName();
    }
  }

  /**
   * Sequence of derivation entries compared element by element; the list passed in is kept, not
   * copied.
   */
  public static class Derivation {
    List<DerivationEntry> myPath;

    public Derivation(List<DerivationEntry> path) {
      myPath = path;
    }

    public static class DerivationEntry {
      private final Nonterminal myNonterminal;
      private final boolean myIsMultiple;

      public DerivationEntry(Nonterminal nt, boolean isMultiple) {
        myNonterminal = nt;
        myIsMultiple = isMultiple;
      }

      public Nonterminal getNonterminal() {
        return myNonterminal;
      }

      public boolean isMultiple() {
        return myIsMultiple;
      }

      /**
       * Nonterminals are compared by identity, together with the multiple flag.
       */
      public boolean equals(Object o) {
        if (o != null && o instanceof DerivationEntry) {
          DerivationEntry otherEntry = (DerivationEntry)o;
          return otherEntry.myNonterminal == myNonterminal && otherEntry.myIsMultiple == myIsMultiple;
        }
        return false;
      }

      public int hashCode() {
        int result = myNonterminal.hashCode();
        // Multiplies by 29 and adds 1 when multiple, so the same nonterminal hashes differently
        // with and without the flag.
        result = 29 * result + (myIsMultiple ? 1 : 0);
        return result;
      }
    }

    public boolean equals(Object o) {
      if (o != null && o instanceof Derivation) {
        Derivation otherDerivation = (Derivation)o;
        // Lengths are checked first so the two iterators can advance together without running out.
        if (otherDerivation.getLength() != getLength()) {
          return false;
        }
        for (Iterator<DerivationEntry> thisIter = getIterator(), otherIter = otherDerivation.getIterator(); thisIter.hasNext();) {
          DerivationEntry thisEntry = thisIter.next();
          DerivationEntry otherEntry = otherIter.next();
          if (!thisEntry.equals(otherEntry)) {
            return false;
          }
        }
        return true;
      }
      return false;
    }

    /**
     * Combines entry hashes in order: two entries h1, h2 give 29 * h1 + h2, consistent with the
     * ordered equality above.
     */
    public int hashCode() {
      int result = 0;
      for (Iterator<DerivationEntry> iter = getIterator(); iter.hasNext();) {
        DerivationEntry entry = iter.next();
        result = 29 * result + entry.hashCode();
      }
      return result;
    }

    public Iterator<DerivationEntry> getIterator() {
      return myPath.iterator();
    }

    public int getLength() {
      return myPath.size();
    }
  }

  /**
   * Derivations are kept in a set, so identical derivations reached over different edge paths are
   * stored once.
   */
  public static class DerivationInfo {
    private final Set<Derivation> myPaths = new HashSet<Derivation>();

    /**
     * Reads the edge stack from top to bottom, i.e. from the root end toward the target.
     * Nonterminals that are neither private nor interface become entries; once a multiple rule has
     * been passed, every later entry is marked multiple. Example: nonterminal N1, a multiple rule,
     * then nonterminal N2 give (N1, false), (N2, true).
     */
    public void addPath(Stack<GrammarEdge> path) {
      List<Derivation.DerivationEntry> newPath = new ArrayList<Derivation.DerivationEntry>();
      boolean multiple = false;
      for (int i = path.size() - 1; i >= 0; i--) {
        GrammarNode node = path.get(i).getStart();
        if (node instanceof Nonterminal) {
          Nonterminal nt = (Nonterminal)node;
          if (!(nt.isPrivate() || nt.isInterface())) {
            newPath.add(new Derivation.DerivationEntry(nt, multiple));
          }
        }
        else {
          Rule rule = (Rule)node;
          if (rule.isMultiple()) {
            multiple = true;
          }
        }
      }
      myPaths.add(new Derivation(newPath));
    }

    public Iterator<Derivation> getIterator() {
      return myPaths.iterator();
    }

    /**
     * Returns an arbitrary derivation in hash order; with no derivations the iterator throws
     * NoSuchElementException.
     */
    public Derivation getSingleDerivation() {
      return myPaths.iterator().next();
    }

    public int getPathCount() {
      return myPaths.size();
    }
  }

  /**
   * Depth-first search backwards from the target over in-edges; the stack holds the edges of the
   * current path, and each node with no in-edges ends a path that is recorded.
   */
  public class DerivationFinder {
    private final GrammarNode myTarget;
    private final Stack<GrammarEdge> myCurrPath = new Stack<GrammarEdge>();
    private final DerivationInfo derivationInfo;

    public DerivationFinder(GrammarNode target, DerivationInfo di) {
      myTarget = target;
      derivationInfo = di;
    }

    /**
     * Push and pop are paired, so after each call the stack is back to its state on entry.
     */
    private void followEdge(GrammarEdge edge) {
      myCurrPath.push(edge);
      findAllDerivations(edge);
      myCurrPath.pop();
    }

    public void findAllDerivations() {
      for(Iterator<GrammarEdge> iter = myTarget.getInEdges().iterator(); iter.hasNext();) {
        followEdge(iter.next());
      }
    }

    private void findAllDerivations(GrammarEdge currEdge) {
      GrammarNode currTarget = currEdge.getStart();
      List<GrammarEdge> incomingEdges = currTarget.getInEdges();
      if (incomingEdges.isEmpty()) {
        // addPath builds a new list from the stack, so later pushes and pops do not change the
        // recorded derivation.
        derivationInfo.addPath(myCurrPath);
      }
      else {
        for (Iterator<GrammarEdge> iter = incomingEdges.iterator(); iter.hasNext();) {
          GrammarEdge edge = iter.next();
          // An edge already on the current path is not followed again, so cycles end the branch
          // instead of recursing endlessly; contains is a linear scan of the stack.
          if (!myCurrPath.contains(edge)) {
            followEdge(edge);
          }
        }
      }
    }
  }

  /**
   * Each call uses a fresh finder and result holder.
   */
  public DerivationInfo findAllDerivations(GrammarNode to) {
    DerivationInfo di = new DerivationInfo();
    new DerivationFinder(to, di).findAllDerivations();
    return di;
  }

  /**
   * An empty path is invalid without a diagnostic. If the first element is on the start
   * nonterminal and names one of its roles, the walk starts top-down; otherwise it starts
   * bottom-up from the start. Example: start S and <S:BODY, Block:STMT> go top-down: BODY must
   * hold a super-type of Block, and STMT, being last, is accepted on any match.
   */
  public boolean validatePath(Nonterminal startNonterminal, Path path, Diagnostics diagnostics) {
    Nonterminal prev = null;
    Nonterminal prevNt = null;

    if (path.isEmpty()) return false;

    PathElem firstElem = path.getIterator().next();
    boolean currDirectionUp = true;
    Role childRole = startNonterminal.getRoleByConstantName(firstElem.getChildRole());
    if (childRole != null && startNonterminal.equals(firstElem.getNonterminal())) {
      currDirectionUp = false;
    }
    if (currDirectionUp) {
      prev = startNonterminal;
    }

    PathElem[] pathAsArray = path.getPathAsArray();
    for (int pathEntry = 0; pathEntry < pathAsArray.length; pathEntry++) {
      PathElem currElem = pathAsArray[pathEntry];

      Nonterminal nt = currElem.getNonterminal();
      if (nt != null) {
        // The same nonterminal twice in a row marks the turn from the bottom-up part to the
        // top-down part.
        if (prevNt != null && prevNt.equals(nt)) {
          currDirectionUp = false;
          prev = null;
        }
        Role role = null;
        List<Role> roles = nt.getRolesByConstantName(currElem.getChildRole());
        if (!roles.isEmpty()) {

          Iterator<Role> roleIter = roles.iterator();
          while (roleIter.hasNext()) {
            Role currRole = roleIter.next();
            Nonterminal currNt = currRole.getNonterminal();
            // Going up, the role's nonterminal must be a super-type of the nonterminal reached so
            // far.
            if (currDirectionUp) {
              if (currNt != null && currNt.isSuperNonterminalFor(prev)) {
                role = currRole;
                break;
              }
            }
            else {
              // Going down, a role's nonterminal must be a super-type of the next element's
              // nonterminal; a role with no nonterminal records an error and ends the search.
              if (pathEntry < pathAsArray.length - 1) {
                PathElem nextElem = pathAsArray[pathEntry + 1];
                if (currNt == null) {
                  diagnostics.addError(currRole.getRule(), "Can't find nonterminal used in role " + StringUtil.quote(currRole.getConstantName()));
                  break;
                }
                else if (currNt.isSuperNonterminalFor(nextElem.getNonterminal())) {
                  role = currRole;
                  break;
                }
              }
              else {
                // On the last top-down element any role with the name is accepted.
                role = currRole;
                break;
              }
            }
          }
          if (role != null) {
            Nonterminal childNt = role.getNonterminal();
            // Going up, the element's own nonterminal becomes the one to match next; going down,
            // the chosen role's nonterminal does.
            if (currDirectionUp) {
              prev = nt;
            }
            else {
              prev = childNt;
            }
            prevNt = nt;
            continue;
          }
          else {
            if (currDirectionUp) {
              diagnostics.addError("Can't find child role " + StringUtil.quote(currElem.getChildRole()) + " in nonterminal " + StringUtil.quote(nt.getName()) + ". " +
                                   "The type of this role must be c super-type for nonterminal " +
                                   StringUtil.quote(prev.getName()) +" on bottom-up path");
            }
            else {
              if (pathEntry < pathAsArray.length - 1) {
                PathElem nextElem = pathAsArray[pathEntry + 1];
                diagnostics.addError("Can't find child role " + StringUtil.quote(currElem.getChildRole()) + " in nonterminal " + StringUtil.quote(nt.getName()) + ". " +
                                     "The type of this role must be super-type for nonterminal " +
                                     StringUtil.quote(nextElem.getNonterminal().getName()) +" on top-down path");
              }
            }
          }
        }
        else {
          diagnostics.addError("Can't find role " + StringUtil.quote(currElem.getChildRole() +
                               " in nonterminal " + StringUtil.quote(nt.getName())));
        }
      }
      // Reached by any element that did not find a role, so validation stops at the first failing
      // element with this summary error; true only when every element matched.
      diagnostics.addError(startNonterminal, "Path " + path + " declared in nonterminal " + startNonterminal.getName() + " is invalid");
      return false;
    }
    return true;
  }

  public void generateTests(CodeWriter writer) {
    // On a target without test generation an error is recorded and the writer is left open.
    if (!TargetLanguage.getTargetLanguageInfo().isTestsGenerationSupported()) {
      myDiagnostics.addError("Tests generation" + myDiagnostics.getUnsupportedSuffix());
      return;
    }
    
    List<Nonterminal> nonterminals = getNonterminals();
    VelocityContext vc = new VelocityContext();
    ArrayList testList = new ArrayList();
    for (Iterator<Nonterminal> iter = nonterminals.iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      // Private, auxiliary and no-interface nonterminals get no test.
      if (nonterminal.isPrivate() || nonterminal.isAuxiliary() || nonterminal.isNoInterface()) {
        continue;
      }
      testList.add(nonterminal.generateTest(writer));
    }
    vc.put("testlist", testList);
    vc.put("stubpackage", myOptions.getPsiStubsPackageName());
    writer.expandTemplate("Test", vc);
    // The writer is closed once the tests are written, so the caller cannot write to it
    // afterwards.
    writer.close();
  }

  public void generateErrorMessages(CodeWriter writer) {
    VelocityContext vc  = new VelocityContext();
    vc.put("package", getOptions().getParserPackage());
    // Passes the messages collected so far by syntax-error generation; messages added after this
    // call are not written.
    vc.put("messages", myErrorMessages);
    writer.expandTemplate("Grammar.ErrorMessages", vc);
  }

  public void addAllFirstBitsets(CodeWriter writer) {
    // Passes the map's values in map order rather than the sorted list.
    getNodeSet().addAllFirstBitsets(writer, myNonTerminals.values());
  }

  /**
   * Generates the parent factory.
   */
  public void generateParentFactory(CodeWriter writer) {
    VelocityContext vc = new VelocityContext();
    List creators = new ArrayList();
    for (Iterator<Nonterminal> iter = getNonterminals().iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      // Private, auxiliary and interface nonterminals get no creators; each other nonterminal may
      // add several.
      if (nonterminal.isPrivate() || nonterminal.isAuxiliary() || nonterminal.isInterface()) {
        continue;
      }
      creators.addAll(nonterminal.generateParentCreators(writer));
    }

    vc.put("creators", creators);
    vc.put("stubpackage", myOptions.getPsiStubsPackageName());
    writer.expandTemplate("ParentFactory", vc);
  }

  /**
   * Identity and ordering come from the generated variable name alone, so two types that yield the
   * same name count as one array; compareTo throws ClassCastException for other types.
   */
  public class EmptyArray implements Comparable {
    private NamedValueType myType;
    private String myName;

    public EmptyArray(NamedValueType type) {
      myType = type;
      myName = NamedValueTypeUtil.getVariableName(myType);
    }

    public String getName() {
      return myName;
    }

    public String getType() {
      return myType.getGeneratedText();
    }

    public int compareTo(Object o) {
      EmptyArray otherArray = (EmptyArray)o;
      return getName().compareTo(otherArray.getName());
    }

    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof EmptyArray)) return false;

      final EmptyArray emptyArray = (EmptyArray)o;

      if (!myName.equals(emptyArray.myName)) return false;

      return true;
    }

    public int hashCode() {
      return myName.hashCode();
    }

    public String toString() {
      return "EmptyArray:"+myName;
    }
  }

  public void generateEmptyArrays(CodeWriter writer) {
    VelocityContext vc = new VelocityContext();
    ArrayList<EmptyArray> arrays = new ArrayList<EmptyArray>();
    vc.put("stubpackage", getOptions().getPsiInterfaceStubsPackageName());
    for (Iterator<Nonterminal> iter = getNonterminals().iterator(); iter.hasNext();) {
      Nonterminal nonterminal = iter.next();
      // Each non-private, non-auxiliary nonterminal gives its PSI type, plus its semantic type
      // when it has a semantic interface; three fixed types are added after the loop.
      if (!nonterminal.isPrivate() && !nonterminal.isAuxiliary()) {
        NamedValueType type = NonterminalNamedValueType.createTypeForSymbol(nonterminal, false);
        arrays.add(new EmptyArray(type));
        if (nonterminal.hasSemanticInterface()) {
          NamedValueType semanticType = NonterminalNamedValueType.createTypeForSymbol(nonterminal, true);
          arrays.add(new EmptyArray(semanticType));
        }
      }
    }
    arrays.add(new EmptyArray(TerminalNamedValueType.TOKEN_TYPE));
    arrays.add(new EmptyArray(NamedValueType.SOURCE_ROOT_TYPE));
    arrays.add(new EmptyArray(NamedValueType.SEMANTIC_ROOT_TYPE));

    // The HashSet drops entries with repeated names, and sorting restores a fixed output order
    // that the set alone does not give.
    HashSet<EmptyArray> arraysSet = new HashSet<EmptyArray>(arrays);
    ArrayList<EmptyArray> arraysNew = new ArrayList<EmptyArray>(arraysSet);
    Collections.sort(arraysNew);
    
    vc.put("arrays", arraysNew);
    writer.expandTemplate("EmptyArrays", vc);
  }
}
