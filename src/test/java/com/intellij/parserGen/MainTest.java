package com.intellij.parserGen;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainTest {
  @Test
  public void syntaxErrorIsReportedWithItsLine() throws Exception {
    Path dir = Files.createTempDirectory("parserGen");
    Path grammar = dir.resolve("bad.psi");
    Files.write(grammar, "/* two\nlines */ options { parserClassName = \"P\"; } // one\na : B\n  C;\nb : ( ;\n".getBytes());
    GeneratorRun run = GeneratorRun.run("-s", dir.toString(), grammar.toString());
    assertEquals(254, run.exitCode);
    assertTrue(run.err, run.err.startsWith(grammar + "(5,0): error :Syntax error during grammar parsing, details:"));
  }
}
