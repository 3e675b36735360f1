/*
 * Runs the generator's Main in a separate process on examples/Expr.psi or on small grammars
 * written on the spot, and checks the exit code, what is printed on standard output and standard
 * error, and which files are left under the -s directory. Each test works in its own temporary
 * directory, so tests share only the read-only EXAMPLE path. Several tests run the generator more
 * than once on the same output directory, and each later run is judged against what the earlier
 * run left there.
 */
package com.intellij.parserGen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Whole runs of the generator on the README's example grammar, as a user runs it.
 */
public class MainTest {
  /**
   * A relative path: the child JVM started by GeneratorRun.run inherits the working directory of
   * the test JVM, so the path resolves the same way in both.
   */
  private static final Path EXAMPLE = Path.of("examples/Expr.psi");

  @Test
  public void noArgumentsPrintUsage() throws Exception {
    // With no arguments the usage text goes to standard output, not standard error, yet the exit
    // code is the same 254 that the failing runs below expect.
    GeneratorRun run = GeneratorRun.run();
    assertEquals(254, run.exitCode);
    assertTrue(run.out, run.out.startsWith("usage: java com.intellij.parserGen.Main"));
  }

  @Test
  public void syntaxErrorIsReportedWithItsLine() throws Exception {
    Path dir = Files.createTempDirectory("parserGen");
    Path grammar = dir.resolve("bad.psi");
    Files.write(grammar, "/* two\nlines */ options { parserClassName = \"P\"; } // one\na : B\n  C;\nb : ( ;\n".getBytes());
    GeneratorRun run = GeneratorRun.run("-s", dir.toString(), grammar.toString());
    assertEquals(254, run.exitCode);
    assertTrue(run.err, run.err.startsWith(grammar + "(5,0): error :Syntax error during grammar parsing, details:"));
  }

  @Test
  public void missingGrammarFileIsReportedAsAnError() throws Exception {
    // Nothing exists at missing.psi, so reading the grammar throws FileNotFoundException. The
    // generator reports it as an internal error under the grammar's name and finishes with a count
    // line of exactly one error.
    GeneratorRun run = GeneratorRun.run("-s", "out", "missing.psi");
    assertEquals(254, run.exitCode);
    assertTrue(run.err, run.err.contains("missing.psi: error :An internal error has occurred. The following exception has "
        + "been thrown:java.io.FileNotFoundException: missing.psi"));
    assertTrue(run.err, run.err.endsWith("\n1 error(s)\n"));
  }

  @Test
  public void secondRunSkipsEveryFileAndRemovedNonterminalsLoseTheirFiles() throws Exception {
    // The grammar is copied so that later steps can edit it without touching examples/Expr.psi.
    Path dir = Files.createTempDirectory("parserGen");
    Path out = dir.resolve("out");
    Path grammar = dir.resolve("Expr.psi");
    String text = GeneratorRun.read(EXAMPLE);
    Files.writeString(grammar, text);

    GeneratorRun first = GeneratorRun.run("-s", out.toString(), grammar.toString());
    List<String> files = GeneratorRun.files(out);
    assertEquals(first.err, 0, first.exitCode);
    // On a fresh output directory every file written counts as generated, so the "Generated" count
    // must equal the number of files found under out.
    assertTrue(first.out, first.out.contains("Generated " + files.size() + " files\nSkipped generation of 0 files\nDeleted 0 obsolete files"));
    assertTrue(files.contains("Psi/Impl/PsiParen_expression.cs"));
    // Without -c only nonterminals with hasSemanticInterface get a semantic interface.
    assertTrue(files.contains("Psi/PsiCall.cs"));
    assertFalse(files.contains("Psi/PsiAssignment.cs"));

    // The grammar is unchanged, so every file is counted as skipped and none is generated or
    // deleted.
    GeneratorRun second = GeneratorRun.run("-s", out.toString(), grammar.toString());
    assertTrue(second.out, second.out.contains("Generated 0 files\nSkipped generation of " + files.size() + " files\nDeleted 0 obsolete files"));

    // This drops the paren_expression alternative and the rule itself. The regex's ".*" stops at
    // the end of a line, so this only works while the rule fits on one line of Expr.psi.
    Files.writeString(grammar, text.replace(" | paren_expression;", ";").replaceAll("\nparen_expression :.*", ""));
    GeneratorRun third = GeneratorRun.run("-s", out.toString(), grammar.toString());
    assertTrue(third.out, third.out.contains("Deleted 3 obsolete files"));
    List<String> left = GeneratorRun.files(out);
    assertFalse(left.contains("Psi/Impl/PsiParen_expression.cs"));
    assertFalse(left.contains("Psi/PsiParen_expressionNode.cs"));
    assertFalse(left.contains("Psi/PsiParen_expressionNodeNavigator.cs"));
    // Only the three files of paren_expression disappear, and no other file is added or removed.
    assertEquals(files.size() - 3, left.size());
  }

  @Test
  public void exampleAndTinyGrammarCompileAsOneWholeWithTheRunTime() throws Exception {
    Path example = Files.createTempDirectory("parserGen");
    GeneratorRun run = GeneratorRun.run("-s", example.toString(), EXAMPLE.toString());
    assertEquals(run.err, 0, run.exitCode);
    // Tiny has no elementTypeBaseClass, a nonterminal without an internal parse function, and
    // path getters and navigators with several results.
    Path tiny = GeneratorRun.generate("compile/Tiny.psi", text -> text);
    // Both outputs and the run-time are compiled together by mcs, so the test needs mcs on the
    // PATH of the test process.
    GeneratorRun.assertCompilesAsCSharp(example, tiny);
  }

  @Test
  public void invalidGrammarIsReportedAndEarlierFilesStay() throws Exception {
    Path dir = Files.createTempDirectory("parserGen");
    Path out = dir.resolve("out");
    Path grammar = dir.resolve("Expr.psi");
    String text = GeneratorRun.read(EXAMPLE);
    Files.writeString(grammar, text);
    GeneratorRun.run("-s", out.toString(), grammar.toString());
    List<String> files = GeneratorRun.files(out);

    // Adds a rule that refers to the undefined symbol "missing", placed just before the interfaces
    // block.
    String broken = text.replace("\ninterfaces {", "\nbroken : missing;\n\ninterfaces {");
    Files.writeString(grammar, broken);
    int line = (int) broken.substring(0, broken.indexOf("broken :")).lines().count() + 1;
    GeneratorRun run = GeneratorRun.run("-s", out.toString(), grammar.toString());
    assertEquals(254, run.exitCode);
    assertTrue(run.err, run.err.contains(grammar + "(" + line + ",0): error :"));
    assertTrue(run.err, run.err.contains("There are critical errors in the grammar"));
    assertTrue(run.err, run.err.contains("\n1 error(s)\n"));
    // A failed run must leave the earlier output exactly as it was.
    assertEquals(files, GeneratorRun.files(out));

    // A semantic getter whose path ends in a role that the nonterminal lacks is an error, not a crash.
    Files.writeString(grammar, text.replace("path = <callOfStatement> }", "path = <call:NOPE> interface = \"semantic\" }"));
    run = GeneratorRun.run("-s", out.toString(), grammar.toString());
    assertEquals(254, run.exitCode);
    assertTrue(run.err, run.err.contains("error :Nonterminal call does not have children with role NOPE"));
    assertFalse(run.err, run.err.contains("internal error"));
    assertEquals(files, GeneratorRun.files(out));

    // A file that can't be written is an error too, and obsolete files stay.
    Files.writeString(grammar, text);
    // A directory now stands where the parser file must be written, so the write fails. The extra
    // Obsolete.cs file would otherwise be deleted as obsolete.
    Files.delete(out.resolve("Parsing/ExprParser.cs"));
    Files.createDirectory(out.resolve("Parsing/ExprParser.cs"));
    Files.writeString(out.resolve("Parsing/Obsolete.cs"), "");
    run = GeneratorRun.run("-s", out.toString(), grammar.toString());
    assertEquals(254, run.exitCode);
    assertTrue(run.err, run.err.contains("error :Can't write file \"" + out.resolve("Parsing/ExprParser.cs") + "\""));
    assertTrue(Files.exists(out.resolve("Parsing/Obsolete.cs")));
  }

  @Test
  public void optionsPlaceInterfacesTakeTemplatesAndWriteAllSemanticInterfaces() throws Exception {
    Path dir = Files.createTempDirectory("parserGen");
    Path impl = dir.resolve("impl");
    Path interfaces = dir.resolve("interfaces");
    Path templates = dir.resolve("templates");
    Files.createDirectories(templates.resolve("parserGenTemplates/CSharp"));
    Files.writeString(templates.resolve("parserGenTemplates/CSharp/TokenType.cs.template"), "// tokens of $stubpackage\n");

    // With these options, node interfaces and the visitor go under the -i directory and stubs
    // under -s. PsiAssignment also gets a semantic interface, unlike in the run without -c. The
    // TokenType template under -t replaces the built-in one, with $stubpackage filled in as
    // Expr.Psi.Impl.
    GeneratorRun run = GeneratorRun.run("-l", "CSharp", "-v", "-c", "-i", interfaces.toString(), "-t", templates.toString(),
        "-s", impl.toString(), EXAMPLE.toString());
    assertEquals(run.err, 0, run.exitCode);
    assertTrue(run.out, run.out.contains("Follows for call:COMMA RPAR SEMI"));
    assertTrue(Files.exists(interfaces.resolve("Psi/PsiCallNode.cs")));
    assertFalse(Files.exists(impl.resolve("Psi/PsiCallNode.cs")));
    assertTrue(Files.exists(interfaces.resolve("Psi/ExprSemanticVisitor.cs")));
    assertFalse(Files.exists(impl.resolve("Psi/ExprSemanticVisitor.cs")));
    assertTrue(Files.exists(impl.resolve("Psi/Impl/PsiCall.cs")));
    assertTrue(Files.exists(interfaces.resolve("Psi/PsiAssignment.cs")));
    assertEquals("// tokens of Expr.Psi.Impl\n", GeneratorRun.read(interfaces.resolve("Psi/Impl/TokenType.cs")));
  }
}
