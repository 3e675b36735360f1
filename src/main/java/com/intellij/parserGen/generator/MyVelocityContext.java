/*
 * A VelocityContext prefilled from EnvironmentNames when it is constructed; values set in
 * EnvironmentNames afterwards do not appear in existing instances.
 */
package com.intellij.parserGen.generator;

import org.apache.velocity.VelocityContext;

public class MyVelocityContext extends VelocityContext {
  public MyVelocityContext() {
    put("visitprefix", EnvironmentNames.getVisitMethodPrefix());
    put("treeElementClassFQName", EnvironmentNames.getTreeElementClassFQName());
    put("compositeElementClassFQName", EnvironmentNames.getCompositeElementClassFQName());
  }
}
