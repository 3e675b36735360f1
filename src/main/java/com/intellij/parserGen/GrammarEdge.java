/*
 * Directed edge between two grammar nodes. Edges are compared by the identity of both end nodes,
 * so two edges joining the same pair of node objects are equal and hash alike.
 */
package com.intellij.parserGen;

public class GrammarEdge {
    public static final int FORWARD = 0;
    public static final int BACKWARD = 1;

    private final GrammarNode myStart;
    private final GrammarNode myEnd;

    public GrammarEdge(GrammarNode start, GrammarNode end) {
        myStart = start;
        myEnd = end;
    }

    public GrammarNode getStart() {
        return myStart;
    }

    public GrammarNode getEnd() {
        return myEnd;
    }

    public boolean equals(Object o) {
        if (o != null && o instanceof GrammarEdge) {
            GrammarEdge e = (GrammarEdge) o;
            return e.myEnd == myEnd && e.myStart == myStart;
        }
        return false;
    }

    /**
     * Weighting the start hash by 29 keeps an edge A to B and an edge B to A from usually
     * colliding.
     */
    public int hashCode() {
        return 29 * myStart.hashCode() + myEnd.hashCode();
    }
}
