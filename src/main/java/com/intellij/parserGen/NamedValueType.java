/*
 * Contract for the types of named values in generated code. It also holds three shared literal
 * types: the PSI element root, the object type, and the semantic root, which is the only one
 * created with true as its second argument.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.EnvironmentNames;

public interface NamedValueType extends Cloneable {
  LiteralNamedValueType SOURCE_ROOT_TYPE = new LiteralNamedValueType(EnvironmentNames.getPsiElementClassFQName(), false);
  LiteralNamedValueType OBJECT_TYPE = new LiteralNamedValueType(EnvironmentNames.getObjectClassFQName(), false);
  LiteralNamedValueType SEMANTIC_ROOT_TYPE = new LiteralNamedValueType(EnvironmentNames.getSemanticPsiElementClassFQName(), true);

  String getGeneratedText();

  NamedValueType unifyType(NamedValueType type);

  NamedValueType getSemanticType();

  boolean isSuperTypeFor(NamedValueType type);

  Symbol getSymbol();

  boolean isSemantic();

  NamedValueType getSourceType();
}
