package com.intellij.parserGen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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

  /** Copies a grammar from the test resources into dir and returns its path. */
  public static String grammar(String resource, Path dir) throws IOException {
    Path target = dir.resolve(resource);
    Files.copy(GeneratorRun.class.getResourceAsStream("/" + resource), target);
    return target.toString();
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

  /** Checks every .cs file under dir with "mcs --parse". */
  public static void assertParsesAsCSharp(Path dir) throws Exception {
    List<String> command = new ArrayList<>(Arrays.asList("mcs", "--parse"));
    for (String file : files(dir)) {
      if (file.endsWith(".cs")) {
        command.add(dir.resolve(file).toString());
      }
    }
    assertTrue("no C# file under " + dir, command.size() > 2);
    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
    String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(output, 0, process.waitFor());
  }
}
