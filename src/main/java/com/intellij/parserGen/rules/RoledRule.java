/*
 * RoledRule is the base for rules that may carry a Role. The constructor and the expansion both
 * link the role back to its rule. During expansion, the copy receives a new Role built from the
 * old one and the parameter binding. Parser generation goes through the role when one is present,
 * and otherwise through the subclass's three-argument generateParser. The class also supplies role
 * lists, role info, role comparison and paths from the root rule to rules with given roles.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Diagnostics;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.ParameterBinding;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public abstract class RoledRule extends Rule implements Role.ChildParserGenerator {
  private Role myRole;

  public Rule expandPrivateNonterminals(final ParameterBinding parameterBinding, final Stack<NonterminalRule> context) {
    if (isSkipInTree()) {
      return null;
    }
    final RoledRule rule = (RoledRule)super.expandPrivateNonterminals(parameterBinding, context);
    if (myRole != null) {
      // The copy gets its own Role, bound with the parameter binding and pointing back at the
      // copy, so the original role stays attached to the original rule.
      rule.myRole = new Role(myRole, parameterBinding);
      rule.myRole.setRule(rule);
    }
    return rule;
  }

  public RoledRule(final Role role) {
    myRole = role;
    if (role != null) {
      role.setRule(this);
    }
  }

  public void roles(final List list) {
    if (myRole != null) {
      list.add(myRole);
    }
  }

  public Role getRole() {
    return myRole;
  }

  public String generateParser(final GeneratorHelper helper, final CodeWriter printer) {
    if (myRole == null) {
      return generateParser(false, helper, printer);
    }
    // With a role, the role drives generation and calls back into this rule as its
    // ChildParserGenerator.
    return myRole.generateParserForChild(this, helper, printer);
  }

  public Object accept(final RuleVisitor visitor) {
    return visitor.visitRoledRule(this);
  }

  public abstract Symbol getReferencedSymbol();

  public void validateParser(final Diagnostics diagnostics) {
    super.validateParser(diagnostics);
    if (getRole() != null) {
      getRole().validate(diagnostics);
    }
  }

  public Nonterminal.RoleInfo calcRoleInfo() {
    if (myRole != null) {
      return new Nonterminal.RoleInfo(myRole.getSymbol(), new Role(myRole));
    }
    else {
      return new Nonterminal.RoleInfo();
    }
  }

  protected final boolean checkRole(final Role role) {
    if (role == null || getRole() == null) return false;
    // Returns false when either role is null; otherwise it compares against a copy of this rule's
    // role made with the copying constructor.
    return role.equals(new Role(getRole()));
  }

  public void findPathsToRoles(final Set<ArrayList<Rule>> pathSet, final Collection<Role> roles) {
    if (getRole() != null && roles.contains(getRole())) {
      final ArrayList<Rule> newPath = new ArrayList<>();
      Rule current = this;
      while (current != null) {
        // Inserting at index 0 while climbing parent rules makes each path run from the root down
        // to this rule.
        newPath.add(0, current);
        current = current.getParentRule();
      }
      pathSet.add(newPath);
    }
    // The search continues into the superclass even after a match.
    super.findPathsToRoles(pathSet, roles);
  }

  public abstract void setReturnTypeForRole();

  public void getTrailingLeafRules(final Collection<Rule> collection) {
    // A roled rule counts as a single trailing leaf.
    collection.add(this);
  }

}
