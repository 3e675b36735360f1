/*
 * QuestionWithRollbackRule is an optional rule that keeps QuestionRule's lookahead guard. It
 * places the sub-rule's parser code inside the "Parser.QuestionWithRollbackRule" template instead
 * of emitting it directly. All other behaviour is inherited from QuestionRule.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.ParameterBinding;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;
import java.util.Stack;

import org.apache.velocity.VelocityContext;

public class QuestionWithRollbackRule extends QuestionRule {
  public QuestionWithRollbackRule(final Rule subRule) {
    super(subRule);
  }

  protected Rule expandPrivateNonterminals(final ParameterBinding parameterBinding, final Stack<NonterminalRule> context) {
    // The expanded copy keeps the rollback.
    final Rule expanded = super.expandPrivateNonterminals(parameterBinding, context);
    // The superclass builds a plain QuestionRule, so its reduced sub-rule is rewrapped here; the
    // constructor marks that sub-rule optional again.
    return expanded == null ? null : new QuestionWithRollbackRule(expanded.getSubRule());
  }

  public String generateParser(final GeneratorHelper helper, final CodeWriter printer) {
    final Set<TerminalOccurence> subFirst = getSubRule().getFirst();
    final StringBuffer sb = new StringBuffer();
    if (!subFirst.isEmpty()) {
      sb.append(helper.generateGetTokenType(printer));
      sb.append("if (");
      sb.append(helper.generateLookaheadCheck(subFirst, printer));
      sb.append(") {\n");
    }
    final VelocityContext vc = new VelocityContext();
    vc.put("innerParser", getSubRule().generateParser(helper, printer));
    sb.append(printer.expandTemplateToString("Parser.QuestionWithRollbackRule", vc));
    if (!subFirst.isEmpty()) sb.append("}\n");
    return sb.toString();
  }
}
