/*
 * Rule that consumes no input but adds a generated error check. When any of the referenced names
 * is non-null at parse time, it produces an error element carrying the message. It counts as
 * epsilon for FIRST and firstK and contributes nothing to PSI FIRST. Its referenced names are
 * reported as phantoms.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Role;
import com.intellij.parserGen.data.KSeq;
import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;

import java.util.Set;

import org.apache.velocity.VelocityContext;

public class ErrorIfNonNullRule extends Rule {
    /**
     * Names tested against null in the generated condition; getPhantoms returns this array itself.
     */
    private final String[] myReferencedNames;
    private final String myErrorMessage;

    public ErrorIfNonNullRule(String[] referencedNames, String errorMessage) {
        myReferencedNames = referencedNames;
        myErrorMessage = errorMessage;
    }

    public boolean firstHasEpsilon() {
        return true;
    }

    public String[] getPhantoms() {
        return myReferencedNames;
    }

    public void first(Set<TerminalOccurence> result) {
        // ignore
    }

    public void firstK(int k, Set<KSeq> result) {
        result.add(KSeq.epsilon(k));
    }

    /**
     * Epsilon for parsing but not for PSI, the same split that AbstractRule uses.
     */
    protected boolean psiFirstHasEpsilon() {
        return false;
    }

    public void psiFirst(Set result) {
        // ignore
    }

    public String generateCreateElementWithRole(CodeWriter printer, Role role, TraversalContext context) {
        return "";
    }

    public String generateGetChildRole(CodeWriter printer) {
        return "";
    }

    /**
     * With names x and y and message m this prints error(x,y,'m'); with no names it prints
     * error('m').
     */
    public void print(StringBuffer buffer) {
        buffer.append("error(");
        int i;
        for (i = 0; i < myReferencedNames.length; i++) {
            String referencedName = myReferencedNames[i];
            if (i > 0) buffer.append(",");
            buffer.append(referencedName);
        }
        // After the loop, i equals the number of names, so the comma before the message appears
        // only when at least one name was printed.
        if (i > 0) buffer.append(",");
        buffer.append("'");
        buffer.append(myErrorMessage);
        buffer.append("')");
    }

    public void updateTails(Set nonterminalTails) {
        // ignore
    }

    public String generateParser(GeneratorHelper helper, CodeWriter printer) {
        // With no names the condition would be empty, so no check is generated.
        if (myReferencedNames.length == 0) return "";

        VelocityContext vc = new VelocityContext();
        StringBuffer sb = new StringBuffer();
        // The names are joined into one condition; for example, x and y give "x != null||y !=
        // null".
        for (int i = 0; i < myReferencedNames.length; i++) {
            String referencedName = myReferencedNames[i];
            if (i > 0) sb.append("||");
            sb.append(referencedName + " != null");
        }
        vc.put("condition", sb.toString());
        vc.put("errphantom", generateErrorElementForPhantoms(myErrorMessage, myReferencedNames, printer));
        vc.put("treeadd", generateTreeAdd(printer));

        // The ErrorIfNonNullRule.Parser template receives the condition, the phantom error-element
        // code and the tree-add code.
        return printer.expandTemplateToString("ErrorIfNonNullRule.Parser", vc);
    }

    public Rule[] getFirstSubRules() {
        return new Rule[0];
    }

    public Object accept(RuleVisitor visitor) {
        return visitor.visitErrorIfNonNullRule(this);
    }
}
