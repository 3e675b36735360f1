/*
 * Abstract base for grammar graph nodes that keeps the source line used in diagnostics. By default
 * a node reports no edges, returning a new empty list on each call.
 */
package com.intellij.parserGen;

import java.util.ArrayList;
import java.util.List;

public abstract class GrammarNode implements Cloneable {
    private int mySourceLine;
    public List<GrammarEdge> getOutEdges() {
        return new ArrayList<GrammarEdge>();
    }

    public List<GrammarEdge> getInEdges() {
        return new ArrayList<GrammarEdge>();
    }

    public int getSourceLine() {
        return mySourceLine;
    }

    public void setSourceLine(int mySourceLine) {
        this.mySourceLine = mySourceLine;
    }
}
