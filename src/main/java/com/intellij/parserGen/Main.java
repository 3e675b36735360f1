/*
 * Command-line driver for a code generator. It reads options into static fields, parses the
 * grammar file, and validates it in two stages: once before the parser is written and once before
 * the PSI sources. Every output goes through createFile and MyPrintWriterAdapter. The adapter
 * buffers the text and records each file's lowercased absolute path as generated or skipped, and
 * records its directory as a target. After a run without errors, files in those directories that
 * fall in neither set are deleted. Collected diagnostics are printed in main's finally block,
 * which exits with -2 if any error exists.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.TargetLanguage;
import com.intellij.parserGen.parsing.GrammarParsing;
import com.intellij.parserGen.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class Main {
  /**
   * Set to true by the -v option.
   */
  public static boolean ourVerbose = false;

  /**
   * Set by -c. It makes generatePsiInterfaces write a semantic interface stub for every eligible
   * nonterminal, not only for those that report a semantic interface.
   */
  private static boolean ourGenerateAll = false;

  /**
   * Root for implementation sources, given by -s; main requires it.
   */
  private static String ourImplementationPath;
  /**
   * Root for interface sources, given by -i; main copies ourImplementationPath into it when -i is
   * absent.
   */
  private static String ourInterfacePath;
  /**
   * Any argument that is not a recognized option; if there are several, the last one wins.
   */
  private static String ourGrammarFile;
  /**
   * Given by -t and passed to ParserGen.init before any generation.
   */
  private static String ourTemplatePath;
  private static Grammar ourGrammar;
  // The grammar's diagnostics once it is parsed; before that, these collect the error of the run.
  private static Diagnostics ourDiagnostics = new Diagnostics();
  /**
   * Lowercased absolute paths of files whose content was written during this run.
   */
  private static HashSet<String> ourGeneratedFiles = new HashSet<String>();
  /**
   * Lowercased absolute paths of files left alone because their content was already identical.
   */
  private static HashSet<String> ourSkippedFiles = new HashSet<String>();
  /**
   * Parent directories of every file opened through MyPrintWriterAdapter, kept as given rather
   * than absolute; deleteObsoleteFiles scans each one.
   */
  private static HashSet<String> ourTargetDirs = new HashSet<String>();

  public static void main(String[] args) {
    try {
      processArgs(args);

      // Both a grammar file and -s are required; without either, usage is printed and the process
      // exits with -2.
      if (ourGrammarFile == null || ourImplementationPath == null) {
        printUsage();
        System.exit(-2);
      } else {
        if (ourInterfacePath == null) {
          ourInterfacePath = ourImplementationPath;
        }

        ourGrammar = parseGrammar();

        if (ourGrammar == null)
          System.exit(-2);
        // From here on, writer failures and the catch block below add to the grammar's own list,
        // so a single report covers parsing and generation.
        ourDiagnostics = ourGrammar.getDiagnostics();

        compileGrammar();
      }
    } catch (final Throwable e) {
      e.printStackTrace(System.err);
      ourDiagnostics.addError("An internal error has occurred. The following exception has been thrown:" + e.toString());
    } finally {
      final Diagnostics diagnostics = ourDiagnostics;
      for (Diagnostics.Message msg : diagnostics.getMessages()) {
        System.err.println(GetCscMessage(msg));
      }

      // With 2 errors and 1 warning the summary line reads "2 error(s), 1 warning(s)"; with
      // neither, an empty line is printed.
      final String errorsMessage = diagnostics.errorsCount() > 0 ? diagnostics.errorsCount() + " error(s)" : "";
      final String warningsMessage = diagnostics.warningsCount() > 0 ? diagnostics.warningsCount() + " warning(s)" : "";

      // The comma appears only when both parts are non-empty.
      final String delimiter = (!errorsMessage.equals("") && !warningsMessage.equals("")) ? ", " : "";

      System.err.println(errorsMessage + delimiter + warningsMessage);

      System.err.flush();

      if (diagnostics.hasErrors()) {
        System.exit(-2);
      }
    }
  }

  public static String GetCscErrorMessage(String message) {
    // Wraps the text as an error so it gets the same format as collected diagnostics.
    return GetCscMessage(new Diagnostics.Error(message));
  }

  public static String GetCscWarningMessage(String message) {
    return GetCscMessage(new Diagnostics.Warning(message));
  }

  public static String GetCscMessage(Diagnostics.Message msg) {
    // The grammar file path is prefixed directly to the message text, with no separator added
    // here.
    return String.format("%1$s%2$s", ourGrammarFile, msg.getText());
  }

  /**
   * Order matters. ParserGen.init runs first, then the parser is validated and written, then
   * prepareForPsiGeneration runs, and only then is PSI validated. The parser file therefore stays
   * on disk even if PSI validation fails.
   */
  private static void compileGrammar() throws IOException {
    ParserGen.init(ourTemplatePath);

    // Returning early also skips deleteObsoleteFiles, so outputs from earlier runs remain. The
    // printed line is not a diagnostic, so the exit code depends on what validateParser recorded.
    if (!ourGrammar.validateParser()) {
      System.err.println("There are critical errors in the grammar. " + "Stage : parser generation." + " Compilation aborted");
      return;
    }

    generateParser();

    ourGrammar.prepareForPsiGeneration();

    if (!ourGrammar.validatePsi()) {
      System.err.println("There are critical errors in the grammar. " + "Stage : PSI generation." + " Compilation aborted");
      return;
    }

    generatePsiInterfaces();
    generatePsiStubs();
    generateTokenTypes();
    generateElementTypes();
    generateElementTypeBitsets();
    generateFactory();
    generateVisitor();
    generateTests();
    generateSemanticVisitors();
    generateRest();

    // These counts cover only files closed through MyPrintWriterAdapter. Each file is counted once
    // per path, because the sets hold unique lowercased paths.
    System.out.println("Generated " + ourGeneratedFiles.size() + " files");
    System.out.println("Skipped generation of " + ourSkippedFiles.size() + " files");

    // Runs last: any file in a target directory that was not written or skipped through
    // MyPrintWriterAdapter during this run counts as obsolete. A run with errors, such as a file
    // that could not be written, leaves the files of earlier runs in place.
    if (!ourDiagnostics.hasErrors()) {
      deleteObsoleteFiles();
    }
  }

  private static void deleteObsoleteFiles() {
    int count = 0;
    // Each directory that received any output is scanned, including one where every write failed.
    for (String targetDir : ourTargetDirs) {
      File[] files = new File(targetDir).listFiles();
      for (File file : files) {

        // Only regular files are considered, so subdirectories are never deleted. Paths are
        // lowercased to match the keys stored by MyPrintWriterAdapter, so a file whose name
        // differs only in case is kept.
        if (file.isFile() &&
            !ourGeneratedFiles.contains(file.getAbsolutePath().toLowerCase()) &&
            !ourSkippedFiles.contains(file.getAbsolutePath().toLowerCase())) {

          file.delete();
          count++;
        }
      }
    }
    System.out.println("Deleted " + count + " obsolete files");
  }

  private static void generateRest() throws IOException {
    // This method must run after the parser and PSI generators, because generateTokenBitsets
    // renders only the bitsets the NodeSet has collected up to this call.
    PrintWriter tokenBitsetsWriter = createFile(ourImplementationPath,
        ourGrammar.getOptions().getParserTargetSubdir(),
        ourGrammar.getOptions().getParserPackage(),
        "TokenBitsets");

    CodeWriter codeWriter = TargetLanguage.createCodeWriter(tokenBitsetsWriter);

    ourGrammar.addAllFirstBitsets(codeWriter);
    ourGrammar.getNodeSet().generateTokenBitsets(codeWriter);

    tokenBitsetsWriter.close();

    // The ErrorMessages file is produced only when the target language reports resource support.
    // Otherwise no file of that name is written, and a leftover one from an earlier run would be
    // deleted as obsolete.
    if (TargetLanguage.getTargetLanguageInfo().areResourcesSupported()) {
      PrintWriter resourcesWriter = createFile(ourImplementationPath,
          ourGrammar.getOptions().getParserTargetSubdir(),
          ourGrammar.getOptions().getParserPackage(),
          "ErrorMessages");
      ourGrammar.generateErrorMessages(TargetLanguage.createCodeWriter(resourcesWriter));
      resourcesWriter.close();
    }

    generatePsiNavigators();
  }

  private static void generateVisitor() throws IOException {
    if (ourGrammar.getOptions().isSuppressVisitor()) {
      return;
    }

    // Three files are written. With a visitor class name "Visitor", the names are "Visitor",
    // "Visitor`1" and "Visitor`2". The backtick suffix goes into the file name given to
    // TargetLanguage.getFilePath.
    PrintWriter visitorWriter = createFile(ourInterfacePath,
        ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
        ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
        ourGrammar.getOptions().getVisitorClassName());
    ourGrammar.generateVisitor(TargetLanguage.createCodeWriter(visitorWriter));
    visitorWriter.close();

    visitorWriter = createFile(ourInterfacePath,
        ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
        ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
        ourGrammar.getOptions().getVisitorClassName() + "`1");
    ourGrammar.generateParametrizedVisitor(TargetLanguage.createCodeWriter(visitorWriter));
    visitorWriter.close();

    visitorWriter = createFile(ourInterfacePath,
        ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
        ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
        ourGrammar.getOptions().getVisitorClassName() + "`2");
    ourGrammar.generateParametrizedVisitor2(TargetLanguage.createCodeWriter(visitorWriter));
    visitorWriter.close();
  }

  private static void generateFactory() throws IOException {
    // When the target is C#, no factory file is produced.
    if (TargetLanguage.isTargetCSharp()) {
      return;
    }

    PrintWriter factoryWriter = createFile(ourImplementationPath,
        ourGrammar.getOptions().getPsiStubsTargetSubdir(),
        ourGrammar.getOptions().getPsiStubsPackageName(),
        ourGrammar.getOptions().getFactoryClassName());
    ourGrammar.generateFactory(TargetLanguage.createCodeWriter(factoryWriter));
    factoryWriter.close();
  }

  private static void generateParser() throws IOException {
    PrintWriter parserWriter = createFile(ourImplementationPath,
        ourGrammar.getOptions().getParserTargetSubdir(),
        ourGrammar.getOptions().getParserPackage(),
        ourGrammar.getOptions().getParserClassName());
    ourGrammar.generateParser(TargetLanguage.createCodeWriter(parserWriter));
    parserWriter.close();
  }

  private static void generatePsiInterfaces() throws IOException {
    List<Nonterminal> nonterminals = ourGrammar.getNonterminals();
    for (Nonterminal nonterminal : nonterminals) {
      // Private, abstract, auxiliary and no-interface nonterminals get no interface files at all.
      if (nonterminal.isPrivate() || nonterminal.isAbstract() || nonterminal.isAuxiliary() || nonterminal.isNoInterface()) {
        continue;
      }

      PrintWriter interfaceWriter = createFile(ourInterfacePath,
          ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
          ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
          nonterminal.getPsiInterfaceStubName());
      nonterminal.generateSourcePsiInterfaceStub(TargetLanguage.createCodeWriter(interfaceWriter));
      interfaceWriter.close();

      // The semantic stub is written only with -c or when the nonterminal has a semantic
      // interface.
      if (!ourGenerateAll && !nonterminal.hasSemanticInterface()) {
        continue;
      }

      interfaceWriter = createFile(ourInterfacePath,
          ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
          ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
          nonterminal.getSemanticPsiInterfaceStubName());
      nonterminal.generateSemanticPsiInterfaceStub(TargetLanguage.createCodeWriter(interfaceWriter));
      interfaceWriter.close();
    }
  }

  private static void generatePsiStubs() throws IOException {
    List<Nonterminal> nonterminals = ourGrammar.getNonterminals();
    for (Nonterminal nonterminal : nonterminals) {
      // Stubs go under the implementation root, whereas interfaces go under the interface root.
      if (nonterminal.doesNotProduceStub()) {
        continue;
      }

      PrintWriter implWriter = createFile(ourImplementationPath,
          ourGrammar.getOptions().getPsiStubsTargetSubdir(),
          ourGrammar.getOptions().getPsiStubsPackageName(),
          nonterminal.getPsiStubName());
      nonterminal.generatePsiStub(TargetLanguage.createCodeWriter(implWriter));
      implWriter.close();

    }
  }

  private static void generatePsiNavigators() throws IOException {
    // Navigators are generated only for targets that support advanced getters.
    if (!TargetLanguage.getTargetLanguageInfo().areAdvancedGettersSupported()) {
      return;
    }

    List<Nonterminal> nonterminals = ourGrammar.getNonterminals();
    for (Nonterminal nonterminal : nonterminals) {
      if (nonterminal.doesNotProduceNavigator()) {
        continue;
      }

      // A semantic navigator needs a semantic interface, but the node navigator below is written
      // for every nonterminal not excluded above.
      if (nonterminal.hasSemanticInterface()) {
        PrintWriter navigatorWriter = createFile(ourInterfacePath,
            ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
            ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
            nonterminal.getPsiNavigatorName());
        nonterminal.generatePsiNavigator(TargetLanguage.createCodeWriter(navigatorWriter));
        navigatorWriter.close();
      }

      PrintWriter navigatorWriter = createFile(ourInterfacePath,
          ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
          ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
          nonterminal.getPsiNodeNavigatorName());
      nonterminal.generatePsiNodeNavigator(TargetLanguage.createCodeWriter(navigatorWriter));
      navigatorWriter.close();

    }
  }

  private static void generateTokenTypes() throws IOException {
    PrintWriter interfaceWriter = createFile(ourInterfacePath,
        ourGrammar.getOptions().getTokenTypeTargetSubdir(),
        ourGrammar.getOptions().getTokenTypePackageName(),
        ourGrammar.getOptions().getTokenTypeInterfaceName());
    ourGrammar.generateTokenTypes(TargetLanguage.createCodeWriter(interfaceWriter));
    interfaceWriter.close();
  }

  private static void generateElementTypes() throws IOException {
    PrintWriter interfaceWriter = createFile(ourImplementationPath,
        ourGrammar.getOptions().getPsiStubsTargetSubdir(),
        ourGrammar.getOptions().getPsiStubsPackageName(),
        ourGrammar.getOptions().getElementTypeInterfaceName());
    ourGrammar.generateElementTypes(TargetLanguage.createCodeWriter(interfaceWriter));
    interfaceWriter.close();
  }

  private static void generateElementTypeBitsets() throws IOException {
    PrintWriter interfaceWriter = createFile(ourImplementationPath,
        ourGrammar.getOptions().getPsiStubsTargetSubdir(),
        ourGrammar.getOptions().getPsiStubsPackageName(),
        ourGrammar.getOptions().getElementTypeBitsetsInterfaceName());
    ourGrammar.generateElementTypeBitsets(TargetLanguage.createCodeWriter(interfaceWriter));
    interfaceWriter.close();
  }

  public static void generateTests() throws IOException {
    // Tests are generated only when a non-empty test subdirectory is configured; an empty package
    // name is passed for them.
    if (ourGrammar.getOptions().getTestTargetSubdir() == null || ourGrammar.getOptions().getTestTargetSubdir().equals("")) {
      return;
    }

    PrintWriter testWriter = createFile(ourImplementationPath,
        ourGrammar.getOptions().getTestTargetSubdir(),
        "",
        "PsiGeneratedTest");
    ourGrammar.generateTests(TargetLanguage.createCodeWriter(testWriter));
    testWriter.close();
  }

  public static void generateSemanticVisitors() throws IOException {
    // With a semantic visitor class name set, the plain file and a "`2" file are written; unlike
    // generateVisitor, no "`1" file is made.
    if (ourGrammar.getOptions().getSemanticVisitorClassName() == null) {
      return;
    }

    PrintWriter visitorWriter = createFile(ourInterfacePath,
        ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
        ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
        ourGrammar.getOptions().getSemanticVisitorClassName());
    ourGrammar.generateSemanticVisitor(TargetLanguage.createCodeWriter(visitorWriter));
    visitorWriter.close();

    visitorWriter = createFile(ourInterfacePath,
        ourGrammar.getOptions().getPsiInterfacesTargetSubdir(),
        ourGrammar.getOptions().getPsiInterfaceStubsPackageName(),
        ourGrammar.getOptions().getSemanticVisitorClassName() + "`2");
    ourGrammar.generateParametrizedSemanticVisitor(TargetLanguage.createCodeWriter(visitorWriter));
    visitorWriter.close();
  }

  private static Grammar parseGrammar() throws Exception {
    InputStream inputStream = new FileInputStream(ourGrammarFile);
    // If this returns null, main exits with -2 before generating anything.
    Grammar grammar = GrammarParsing.parse(inputStream);
    inputStream.close();
    return grammar;
  }

  private static void printUsage() {
    System.out.println("usage: java " + Main.class.getName() + " [args] file.psi");
    System.out.println("-s sourceDir        specify the source root for file generation");
    System.out.println("-l language         specify the target language and environment for generation.");
    System.out.println("                    Possible values: Java (default), CSharp");
    System.out.println("-v verbose          verbose output");
  }

  private static void processArgs(final String[] args) {
    // Options that take a value consume the next argument with ++i. For example, "-s out g.psi"
    // sets ourImplementationPath to "out" and ourGrammarFile to "g.psi". A value option given as
    // the last argument throws ArrayIndexOutOfBoundsException, which main's catch reports as an
    // internal error.
    for (int i = 0; i < args.length; i++) {
      String arg = args[i];

      if (arg.equals("-s")) {
        ourImplementationPath = args[++i];
      } else if (arg.equals("-i")) {
        ourInterfacePath = args[++i];
      } else if (arg.equals("-t")) {
        ourTemplatePath = args[++i];
      } else if (arg.equals("-l")) {
        // The language is applied as soon as -l is read.
        TargetLanguage.setTargetLanguageInfo(args[++i]);
      } else if (arg.equals("-v")) {
        ourVerbose = true;
      } else if (arg.equals("-c")) {
        ourGenerateAll = true;
      } else {
        ourGrammarFile = args[i];
      }
    }
  }

  /**
   * An existing file is not modified here. A missing one is created empty, together with its
   * parent directories. No text reaches disk until the returned writer is closed.
   */
  private static PrintWriter createFile(String sourcePath, String subdir, String packageName, String className) throws IOException {
    // TargetLanguage turns the source root, subdirectory, package and class name into the file's
    // path.
    String path = TargetLanguage.getFilePath(sourcePath, subdir, packageName, className);
    File file = new File(path);
    // A file created empty here is found by close(). If the generated text is also empty, the file
    // is counted as skipped rather than generated.
    if (!file.exists()) {
      file.getParentFile().mkdirs();
      file.createNewFile();
    }
    return new MyPrintWriterAdapter(path);
  }

  /**
   * Collects all output in memory and decides on close whether the file on disk needs rewriting.
   */
  private static class MyPrintWriterAdapter extends PrintWriter {
    private String myFilePath;

    public MyPrintWriterAdapter(String filePath) {
      super(new StringWriter());
      myFilePath = filePath;

      // The directory is registered when the writer is opened, before anything is written, so
      // deleteObsoleteFiles scans it even if the later write fails.
      ourTargetDirs.add(new File(filePath).getParent());
    }

    public void close() {
      // PrintWriter.close sets out to null, so a second close returns here at once and does not
      // write again.
      if (out == null) {
        return;
      }

      // The buffer must be read before super.close, which drops the reference to it.
      String resultText = ((StringWriter) out).getBuffer().toString();
      super.close();

      try {
        // This key has the same form that deleteObsoleteFiles looks up.
        String lowerPath = new File(myFilePath).getAbsolutePath().toLowerCase();

        // Files whose content is unchanged are left untouched
        if (new File(myFilePath).exists()) {
          // The file is read with the platform default charset, the same one FileWriter uses
          // below, so unchanged content compares equal.
          FileReader reader = new FileReader(myFilePath);
          StringBuffer buffer = new StringBuffer();
          int c;
          while ((c = reader.read()) >= 0)
            buffer.append((char) c);
          reader.close();
          String oldText = buffer.toString();
          if (oldText.equals(resultText)) {
            ourSkippedFiles.add(lowerPath);
            return;
          }
        }
        // The path is recorded before the write is attempted, so a failed write still counts the
        // file as generated.
        ourGeneratedFiles.add(lowerPath);

        FileWriter writer = new FileWriter(myFilePath);
        writer.write(resultText);
        writer.close();
      } catch (IOException e) {
        e.printStackTrace();
        // The failure is kept in the writer's error flag, which checkError reports, and is an
        // error of the run.
        setError();
        ourDiagnostics.addError("Can't write file " + StringUtil.quote(myFilePath) + ", details:" + e);
      }
    }
  }
}
