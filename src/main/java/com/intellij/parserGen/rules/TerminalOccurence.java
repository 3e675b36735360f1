/*
 * Pairs a grammar terminal with an optional checking-method name, giving one way a terminal can
 * occur in a FIRST set. Ordering compares only the terminal, while equals and hashCode also
 * compare the checking method. Two occurrences of the same terminal with different methods
 * therefore compare as 0 but are not equal, and a TreeSet, which uses compareTo, keeps just one of
 * them.
 */
package com.intellij.parserGen.rules;

import com.intellij.parserGen.Terminal;

public class TerminalOccurence implements Comparable {
    private final Terminal myTerminal;
    /**
     * null means the terminal needs no extra check.
     */
    private final String myCheckingMethod;

    public TerminalOccurence(final Terminal terminal, final String checkingMethod) {
        myTerminal = terminal;
        myCheckingMethod = checkingMethod;
    }

    public TerminalOccurence(final Terminal terminal) {
        this(terminal, null);
    }

    public Terminal getTerminal() {
        return myTerminal;
    }

    public String getCheckingMethod() {
        return myCheckingMethod;
    }

    public int compareTo(Object o) {
        return myTerminal.compareTo(((TerminalOccurence) o).getTerminal());
    }

    /**
     * For example, a terminal printing as IDENT with method "isType" gives "IDENT (isType)".
     */
    public String toString() {
        return myTerminal.toString() + (myCheckingMethod != null ? " (" + myCheckingMethod + ")" : "");
    }

    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof TerminalOccurence)) return false;

        final TerminalOccurence terminalOccurence = (TerminalOccurence) o;

        if (myCheckingMethod != null ? !myCheckingMethod.equals(terminalOccurence.myCheckingMethod) : terminalOccurence.myCheckingMethod != null) return false;
        if (!myTerminal.equals(terminalOccurence.myTerminal)) return false;

        return true;
    }

    /**
     * Combines the terminal hash with the method hash, 0 when absent, matching the fields equals
     * compares.
     */
    public int hashCode() {
        int result;
        result = myTerminal.hashCode();
        result = 29 * result + (myCheckingMethod != null ? myCheckingMethod.hashCode() : 0);
        return result;
    }
}
