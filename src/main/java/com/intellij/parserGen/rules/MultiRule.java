/*
 * Base rule for repeating one sub-rule. It reports the sub-rule's roles as array roles and builds
 * code that resets the sub-rule's labels to null. It also reports itself as multiple and sends
 * visitors to visitMultiRule.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Label;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class MultiRule extends Rule {
  public MultiRule(Rule rule) {
    super(rule);
  }

  /**
   * The sub-rule's roles go into a fresh list first, so only those roles are marked as arrays
   * before being added to the caller's list.
   */
  public void roles(List list) {
    ArrayList subRoles = new ArrayList();
    getSubRule().roles(subRoles);
    for (int i = 0; i < subRoles.size(); i++) {
      Role role = (Role) subRoles.get(i);
      role.setArray(true);
    }
    list.addAll(subRoles);

  }


  /**
   * Emits one assignment line per sub-rule label; labels a and b give "a = null;\nb = null;\n".
   */
  protected String generateLabelsNullification(GeneratorHelper helper, CodeWriter printer) {
    ArrayList subLabels = new ArrayList();
    StringBuffer sb = new StringBuffer();
    getSubRule().labels(subLabels);
    for (int i = 0; i < subLabels.size(); i++) {
      Label label = (Label) subLabels.get(i);
      sb.append(label.getName() + " = null;\n");
    }
    return sb.toString();
  }


  public boolean isMultiple() {
    return true;
  }

  public Object accept(RuleVisitor visitor) {
    return visitor.visitMultiRule(this);
  }
}
