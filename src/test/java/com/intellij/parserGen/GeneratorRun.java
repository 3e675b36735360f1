package com.intellij.parserGen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import com.intellij.parserGen.output.GeneratedMethod;
import com.intellij.parserGen.util.Pair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Runs Main in a JVM of its own, as the program runs: Main keeps its state in static fields and
 * calls System.exit on errors.
 */
public class GeneratorRun {
  public final int exitCode;
  public final String out;
  public final String err;

  private GeneratorRun(int exitCode, String out, String err) {
    this.exitCode = exitCode;
    this.out = out;
    this.err = err;
  }

  public static GeneratorRun run(String... args) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList(
        System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), Main.class.getName()));
    command.addAll(Arrays.asList(args));
    File outFile = File.createTempFile("parserGen", ".out");
    File errFile = File.createTempFile("parserGen", ".err");
    Process process = new ProcessBuilder(command).redirectOutput(outFile).redirectError(errFile).start();
    int exitCode = process.waitFor();
    GeneratorRun run = new GeneratorRun(exitCode, read(outFile.toPath()), read(errFile.toPath()));
    outFile.delete();
    errFile.delete();
    return run;
  }

  /**
   * Copies a grammar of the test resources into a new directory, changed by edit, runs the
   * generator on it with that directory as the source root, and checks that the run succeeds.
   */
  public static Path generate(String resource, UnaryOperator<String> edit) throws Exception {
    Path dir = Files.createTempDirectory("parserGen");
    Path grammar = dir.resolve(Path.of(resource).getFileName());
    byte[] text = GeneratorRun.class.getResourceAsStream("/" + resource).readAllBytes();
    Files.writeString(grammar, edit.apply(new String(text, StandardCharsets.UTF_8)));
    GeneratorRun run = run("-s", dir.toString(), grammar.toString());
    assertEquals(run.err, 0, run.exitCode);
    return dir;
  }

  public static String read(Path path) throws IOException {
    return new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
  }

  /** All files under dir, as paths relative to it with '/' separators, sorted. */
  public static List<String> files(Path dir) throws IOException {
    try (Stream<Path> paths = Files.walk(dir)) {
      return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace(File.separatorChar, '/'))
          .sorted().collect(Collectors.toList());
    }
  }

  /** Each part occurs in text after the one before it. */
  public static void assertInOrder(String text, String... parts) {
    int at = 0;
    for (String part : parts) {
      int found = text.indexOf(part, at);
      assertTrue("'" + part + "' after " + at + " in:\n" + text, found >= 0);
      at = found + part.length();
    }
  }

  /**
   * Compiles every .cs file under the dirs into one library with mcs, together with the run-time
   * of compile/Runtime.cs. Its collection types go to the namespace that GeneratedMethod writes.
   */
  public static void assertCompilesAsCSharp(Path... dirs) throws Exception {
    String collection = GeneratedMethod.generateReturnType(new Pair<>(new LiteralNamedValueType("T", false), true));
    String runtime = new String(GeneratorRun.class.getResourceAsStream("/compile/Runtime.cs").readAllBytes(), StandardCharsets.UTF_8)
        .replace("COLLECTIONS", collection.substring(0, collection.indexOf(".TreeNodeCollection<")));
    Path build = Files.createTempDirectory("parserGen");
    Files.writeString(build.resolve("Runtime.cs"), runtime);
    assertMcsSucceeds(new ArrayList<>(Arrays.asList("mcs", "-target:library", "-out:" + build.resolve("Generated.dll"),
        build.resolve("Runtime.cs").toString())), dirs);
  }

  /** Checks every .cs file under dir with "mcs --parse". */
  public static void assertParsesAsCSharp(Path dir) throws Exception {
    assertMcsSucceeds(new ArrayList<>(Arrays.asList("mcs", "--parse")), dir);
  }

  /** Runs mcs with these options on every .cs file under the dirs, and checks that it succeeds. */
  private static void assertMcsSucceeds(List<String> command, Path... dirs) throws Exception {
    int options = command.size();
    for (Path dir : dirs) {
      for (String file : files(dir)) {
        if (file.endsWith(".cs")) {
          command.add(dir.resolve(file).toString());
        }
      }
    }
    assertTrue("no C# file under " + Arrays.toString(dirs), command.size() > options);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
  }
}
