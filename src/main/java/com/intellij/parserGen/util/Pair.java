/*
 * Immutable holder of two values of any types, with null-tolerant equals, hashCode and toString so
 * it can serve as a map key or set element.
 */
package com.intellij.parserGen.util;

public final class Pair<A, B> {
    private final A myLeft;
    private final B myRight;

    public Pair(final A left, final B right) {
        myLeft = left;
        myRight = right;
    }

    public static <A,B> Pair<A,B> create(final A left, final B right) {
        return new Pair<A,B>(left, right);
    }

    public A getLeft() {
        return myLeft;
    }

    public B getRight() {
        return myRight;
    }

    /**
     * The raw instanceof check means only the two elements decide equality. Null matches only null
     * in the same position.
     */
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (!(o instanceof Pair)) return false;

        final Pair pair = (Pair) o;

        if (myLeft != null ? !myLeft.equals(pair.myLeft) : pair.myLeft != null) return false;
        if (myRight != null ? !myRight.equals(pair.myRight) : pair.myRight != null) return false;

        return true;
    }

    /**
     * Mirrors equals. For example, two null elements hash to 0.
     */
    public int hashCode() {
        int result;
        result = (myLeft != null ? myLeft.hashCode() : 0);
        result = 29 * result + (myRight != null ? myRight.hashCode() : 0);
        return result;
    }

    /**
     * For example, ("a", 1) prints as "(a,1)".
     */
    public String toString() {
        return "(" + myLeft + "," + myRight + ")";
    }
}
