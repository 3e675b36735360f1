package com.intellij.parserGen;

import java.io.CharArrayWriter;
import java.io.PrintWriter;

/**
 * PrintWriter with overrided println() method which doesn't use system-dependant text delimiter
 */

class TestPrinter extends PrintWriter {
  private final CharArrayWriter myWriter;

  public TestPrinter() {
    super(new CharArrayWriter());
    // The writer given to super is kept so the captured text can be read back.
    myWriter = (CharArrayWriter) this.out;
  }

  /**
   * Always emits "\n", so captured output is identical on every platform.
   */
  public void println() {
    this.print("\n");
  }

  public String toString() {
    return myWriter.toString();
  }
}
