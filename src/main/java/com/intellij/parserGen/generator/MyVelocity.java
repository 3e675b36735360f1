/*
 * Builds one static VelocityEngine that can load templates from an optional caller directory and
 * from wherever the bundled templates live, either inside a jar or on disk. init must run before
 * getInstance, which otherwise returns null; both are synchronized on the class, and calling init
 * again replaces the engine.
 */
package com.intellij.parserGen.generator;

import com.intellij.parserGen.ParserGen;

import java.io.File;
import java.net.URL;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;

public class MyVelocity {
  private static VelocityEngine ourEngine = null;

  public synchronized static void init() throws Exception {
    init(null);
  }

  /**
   * Builds a comma-separated list: append("", "a") gives "a", and append("a", "b") gives "a, b".
   */
  private static String append(String list, String value) {
    if (list.equals("")) return value;
    return list + ", " + value;
  }

  public synchronized static void init(String templatePath) throws Exception {
    // A known bundled template is looked up only to learn where templates are stored and whether
    // they come from a jar.
    URL templURL = ParserGen.class.getResource("/parserGenTemplates/CSharp/ElementType.cs.template");
    if (templURL == null) {
      throw new RuntimeException("Could not find template file during Velocity initialization");
    }

    Properties properties = new Properties();
    final String JAR_RESOURCE_LOADER = "jar";
    final String FILE_RESOURCE_LOADER = "file";
    String resourceLoaders = "";
    String fileResourceLoaderPath = "";
    if (templatePath != null) {
      // Adding the caller's directory first puts it ahead of the bundled location in the loader
      // list and in the file path list.
      resourceLoaders = append(resourceLoaders, FILE_RESOURCE_LOADER);
      fileResourceLoaderPath = append(fileResourceLoaderPath, templatePath);
    }

    if (templURL.getProtocol().equals(JAR_RESOURCE_LOADER)) {
      resourceLoaders = append(resourceLoaders, JAR_RESOURCE_LOADER);
      String templPath = templURL.getPath();
      // A jar URL path such as "file:/x/gen.jar!/parserGenTemplates/..." is cut at "!" to
      // "file:/x/gen.jar"; a path without "!" throws StringIndexOutOfBoundsException.
      String jarName = templPath.substring(0, templPath.indexOf("!"));

      properties.setProperty(JAR_RESOURCE_LOADER + ".resource.loader.class", "org.apache.velocity.runtime.resource.loader.JarResourceLoader");
      properties.setProperty(JAR_RESOURCE_LOADER + ".resource.loader.path", "jar:" + jarName);
      properties.setProperty(JAR_RESOURCE_LOADER + ".resource.loader.cache", "true");
    }
    else {
      // When templatePath was given, the file loader is already listed, so it is added only in the
      // other case to avoid a duplicate.
      if (templatePath == null) {
        resourceLoaders = append(resourceLoaders, FILE_RESOURCE_LOADER);
      }
      // Three parent steps climb from .../parserGenTemplates/CSharp/ElementType.cs.template to the
      // directory that contains parserGenTemplates, so names like
      // "parserGenTemplates/CSharp/X.cs.template" resolve against it.
      String baseTemplatePath = new File(templURL.getPath()).getParentFile().getParentFile().getParentFile().getAbsolutePath();
      fileResourceLoaderPath = append(fileResourceLoaderPath, baseTemplatePath);
    }

    properties.setProperty(FILE_RESOURCE_LOADER + ".resource.loader.cache", "true");
    if (fileResourceLoaderPath != "") {
      properties.setProperty(FILE_RESOURCE_LOADER + ".resource.loader.path", fileResourceLoaderPath);
    }
    properties.setProperty("resource.loader", resourceLoaders);
    ourEngine = new VelocityEngine();
    ourEngine.init(properties);
  }

  public synchronized static VelocityEngine getInstance() {
    return ourEngine;
  }
}
