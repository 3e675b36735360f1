/*
 * Static helpers for NamedValueType: a short variable name derived from a type's generated text,
 * and the reduction of several types to one common type.
 */
package com.intellij.parserGen.util;

import com.intellij.parserGen.NamedValueType;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.NonterminalNamedValueType;

public final class NamedValueTypeUtil {

    private NamedValueTypeUtil() {
    }

    public static String getVariableName(NamedValueType namedValueType) {
        return StringUtil.getShortName(namedValueType.getGeneratedText());
    }

    /**
     * Types of the same kind unify to that kind's root type. For example, two semantic types give
     * SEMANTIC_ROOT_TYPE. Mixing a semantic and a source type falls back to OBJECT_TYPE.
     */
    public static NamedValueType unifyDifferentTypes(NamedValueType first, NamedValueType second) {
        if (first.isSemantic() == second.isSemantic()) {
            return first.isSemantic() ? NamedValueType.SEMANTIC_ROOT_TYPE : NamedValueType.SOURCE_ROOT_TYPE;
        }
        return NamedValueType.OBJECT_TYPE;
    }

    /**
     * Empty input returns null. If every type is a nonterminal type, the result is their common
     * super-nonterminal, and it is semantic if any input is. Otherwise, or when no common super
     * exists, types are folded left to right with unifyType. For example, [A, B, C] becomes
     * A.unifyType(B).unifyType(C).
     */
    public static NamedValueType findCommonType(NamedValueType[] types) {
        if (types.length == 0) return null;
        boolean allNonterminals = true;

        for (int i = 0; i < types.length; i++) {
            NamedValueType type = types[i];
            if (!(type instanceof NonterminalNamedValueType)) {
                allNonterminals = false;
            }
        }
        if (allNonterminals) {
            boolean semantic = false;
            Nonterminal[] nonterminals = new Nonterminal[types.length];

            for (int i = 0; i < types.length; i++) {
                NamedValueType type = types[i];
                nonterminals[i] = (Nonterminal) type.getSymbol();
                if (type.isSemantic()) {
                    semantic = true;
                }
            }

            Nonterminal commonNonterminal = Nonterminal.findCommonSuperNonterminal(nonterminals);
            if (commonNonterminal != null) {
                return new NonterminalNamedValueType(commonNonterminal, semantic);
            }
        }
        NamedValueType common = types[0];
        for (int i = 1; i < types.length; i++) {
            NamedValueType type = types[i];
            common = common.unifyType(type);
        }
        return common;
    }
}
