/*
 * Keeps a registry of target languages and the currently selected one as static state. Template
 * names and output file paths are derived from that selection. getTemplateName asks the Velocity
 * engine whether a template exists and falls back along each language's baseTargetLanguageName
 * chain, so MyVelocity.init must run before it.
 */
package com.intellij.parserGen.generator;

import java.io.PrintWriter;
import java.util.Hashtable;

import org.apache.velocity.exception.ResourceNotFoundException;

public class TargetLanguage {
  public static class TargetLanguageInfo {
    public String languageName;
    public String baseTargetLanguageName;
    public String fileExtension;

    private boolean myIsOptimizedLookaheadSupported;
    private boolean myAreAdvancedGettersSupported;
    private boolean myIsTestsGenerationSupported;
    private boolean myIsWriteInterfaceSupported;
    private boolean myAreResourcesSupported;

    /**
     * For languageName "CSharp" and base name "Parser" this gives
     * "parserGenTemplates/CSharp/Parser.cs.template".
     */
    public String getTemplateName(String baseName) {
      return "parserGenTemplates/"+languageName+"/"+baseName+fileExtension+".template";
    }

    public TargetLanguageInfo(String languageName, String baseTargetLanguageName, String fileExtension, boolean optLookaheadSupported,
      boolean advGettersSupported, boolean isTestGenerationSupported, boolean isWriteInterfaceSupported, boolean resourcesSupported) {
      this.fileExtension=fileExtension;
      this.baseTargetLanguageName = baseTargetLanguageName;
      this.languageName = languageName;

      myIsOptimizedLookaheadSupported = optLookaheadSupported;
      myAreAdvancedGettersSupported = advGettersSupported;
      myIsTestsGenerationSupported = isTestGenerationSupported;
      myIsWriteInterfaceSupported = isWriteInterfaceSupported;
      myAreResourcesSupported = resourcesSupported;
    }

    public boolean areResourcesSupported() {
      return myAreResourcesSupported;
    }

    public boolean isOptimizedLookaheadSupported() {
      return myIsOptimizedLookaheadSupported;
    }

    public boolean areAdvancedGettersSupported() {
      return myAreAdvancedGettersSupported;
    }

    public boolean isTestsGenerationSupported() {
      return myIsTestsGenerationSupported;
    }

    public boolean isWriteInterfaceSupported() {
      return myIsWriteInterfaceSupported;
    }
  }

  public static boolean isTargetCSharp() {
    // Throws NullPointerException if the current selection is null, as happens after
    // setTargetLanguageInfo is given an unregistered name.
    return ourTargetLanguage.languageName.equals("CSharp");
  }

  public static String getTargetLanguage() {
    return ourTargetLanguage.languageName;
  }

  private static Hashtable targetBindings = new Hashtable();
  private static TargetLanguageInfo ourTargetLanguage = null;

  // languageName, baseTargetLanguageName, fileExtension, optLookahead, advGetters, testGeneration, writeInterface, resources
  static {
    // CSharp is the only registered entry and is selected by default; its empty base name has no
    // registry entry, so a fallback from CSharp ends the chain.
    targetBindings.put("CSharp", new TargetLanguageInfo("CSharp", "", ".cs", true, true, true, true, true));
    ourTargetLanguage = (TargetLanguageInfo)targetBindings.get("CSharp");
  }


  /**
   * Under CSharp, "parse" becomes "Parse"; an empty name throws StringIndexOutOfBoundsException.
   */
  public static String capitalizeMethodName(String methodName) {
    if (isTargetCSharp()) {
      return Character.toUpperCase(methodName.charAt(0)) + methodName.substring(1);
    }
    else {
      return methodName;
    }
  }

  public static void setTargetLanguageInfo(String targetLanguage) {
    // An unregistered name sets the selection to null rather than keeping the previous one.
    ourTargetLanguage = (TargetLanguageInfo)targetBindings.get(targetLanguage);
  }

  public static TargetLanguageInfo getTargetLanguageInfo() {
    return ourTargetLanguage;
  }

  public static String getTemplateName(String templateName) throws Exception {
    TargetLanguageInfo templateLanguage = ourTargetLanguage;
    while(templateLanguage != null) {
      try {
        // Loading the template only proves it exists; the result is discarded. Other Velocity
        // exceptions, such as parse errors, propagate to the caller.
        MyVelocity.getInstance().getTemplate(templateLanguage.getTemplateName(templateName));
        break;
      }
      catch(ResourceNotFoundException e) {
        templateLanguage = (TargetLanguageInfo)targetBindings.get(templateLanguage.baseTargetLanguageName);
      }
    }

    // If no language in the chain has the template, templateLanguage is null here and this line
    // throws NullPointerException.
    return templateLanguage.getTemplateName(templateName);
  }

  public static CodeWriter createCodeWriter(PrintWriter writer) {
    return new CodeWriter(writer);
  }

  public static String getFilePath(String sourcePath, String subdir, String packageName, String className) {
    // Under CSharp the subdirectory is used, so ("out", "Parser", "a.b", "Foo") gives
    // "out/Parser/Foo.cs". For any other target the package becomes directories, giving
    // "out/a/b/Foo" plus that target's extension.
    return sourcePath+"/"+(isTargetCSharp() ? subdir : packageName.replace('.', '/'))+"/"+className+ourTargetLanguage.fileExtension;

  }
}
