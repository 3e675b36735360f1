/*
 * Performs the one-time Velocity template setup for the generator, guarded by a static flag.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.MyVelocity;

public class ParserGen {
  private static boolean ourInitialized = false;

  public static void init() {
    init(null);
  }

  /**
   * Synchronized so that concurrent callers initialise only once. If setup throws, the error is
   * printed and the flag stays false, so a later call tries again. The no-argument form passes a
   * null template path.
   */
  public static synchronized void init(final String templatePath) {
    if (!ourInitialized) {
      try {
        MyVelocity.init(templatePath);
        ourInitialized = true;
      }
      catch (Exception e) {
        System.err.println("ParserGen: cannot initialize Velocity!");
        e.printStackTrace();
      }
    }
  }
}
