/*
 * Parses small grammar strings through GrammarParsing.parse and checks Grammar.print output and
 * the resulting model. The printer puts alternatives in "( … )" and parenthesizes the operand of *
 * and ?. It joins rules with a newline and drops the private and abstract modifiers, which are
 * kept only as flags. The tests also check that repeated terminal and nonterminal names share one
 * instance, and that option values land in Grammar.getOptions().
 */
package com.intellij.parserGen.parsing;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.Terminal;
import com.intellij.parserGen.rules.OrRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.SequenceRule;

import java.util.List;

import junit.framework.TestCase;

public class GrammarParsingTest extends TestCase {
    public void test1() throws Exception {
        Grammar g = parse("a : A;");
        assertEquals("a : A;", print(g));
    }

    public void test2() throws Exception {
        Grammar g = parse("a : A; b : B;");
        assertEquals("a : A;\nb : B;", print(g));
    }

    public void test3() throws Exception {
        Grammar g = parse("a : A | B;");
        assertEquals("a : ( A | B );", print(g));
    }

    public void test4() throws Exception {
        Grammar g = parse("a : A | B | C | A | B;");
        // The printout keeps every alternative, duplicates included.
        assertEquals("a : ( A | B | C | A | B );", print(g));
        Terminal[] terminals = g.getTerminals();
        // A and B each appear twice, but only three distinct Terminal objects exist.
        assertEquals("terminal instances should be shared", 3, terminals.length);
    }

    public void test5() throws Exception {
        Grammar g = parse("a : b | b | a;");
        // b is referenced but never defined, so it is created and printed with an empty body after
        // a; a refers to itself.
        assertEquals("a : ( b | b | a );\nb : <NOT_DEFINED>;", print(g));
        List<Nonterminal> nonterminals = g.getNonterminals();
        // Two nonterminals in total: a and b.
        assertEquals("nonterminal instances should be shared", 2, nonterminals.size());
    }

    public void test6() throws Exception {
        Grammar g = parse("a : B C;");
        assertEquals("a : B C;", print(g));
        Nonterminal nonTerminal = g.getNonterminal("a");
        Rule rule = nonTerminal.getRule();
        assertTrue(rule instanceof SequenceRule);
    }

    public void test7() throws Exception {
        Grammar g = parse("a : B C | D E;");
        assertEquals("a : ( B C | D E );", print(g));
        Nonterminal nonTerminal = g.getNonterminal("a");
        Rule rule = nonTerminal.getRule();
        assertTrue(rule instanceof OrRule);
        OrRule orRule = (OrRule) rule;
        Rule[] rules = orRule.getSubRules().toArray(new Rule[0]);
        assertEquals(2, rules.length);
    }

    public void testStar1() throws Exception {
        Grammar g = parse("a : B* C;");
        // Even a single-terminal operand of * is printed in parentheses.
        assertEquals("a : ( B )* C;", print(g));
    }

    public void testStar2() throws Exception {
        Grammar g = parse("a : (B C)*;");
        assertEquals("a : ( B C )*;", print(g));
    }

    public void testPrivate1() throws Exception {
        Grammar g = parse("private a : B C;");
        // The printout omits the private modifier; only the isPrivate flag records it.
        assertEquals("a : B C;", print(g));
        Nonterminal nonTerminal = g.getNonterminal("a");
        assertTrue(nonTerminal.isPrivate());
    }

    public void testAbstract1() throws Exception {
        Grammar g = parse("abstract a : B C;");
        assertEquals("a : B C;", print(g));
        Nonterminal nonTerminal = g.getNonterminal("a");
        assertTrue(nonTerminal.isAbstract());
    }

    public void testAbstract2() throws Exception {
        Grammar g = parse("private abstract a : B C;");
        assertEquals("a : B C;", print(g));
        Nonterminal nonTerminal = g.getNonterminal("a");
        assertTrue(nonTerminal.isAbstract());
        assertTrue(nonTerminal.isPrivate());
    }

    public void testQuestion1() throws Exception {
        Grammar g = parse("a : (B C)?;");
        assertEquals("a : ( B C )?;", print(g));
    }

    public void testQuestion2() throws Exception {
        Grammar g = parse("a : B? C;");
        assertEquals("a : ( B )? C;", print(g));
    }

    public void testOptions1() throws Exception {
        Grammar g = parse("options { parserClassName=\"TestParser\"; }");
        assertEquals("TestParser", g.getOptions().getParserClassName());
    }

    public void testOptions2() throws Exception {
        Grammar g = parse("options { psiInterfacePackageName=\"com.intellij.test\"; }");
        // The psiInterfacePackageName option is read back through getPsiInterfaceStubsPackageName.
        assertEquals("com.intellij.test", g.getOptions().getPsiInterfaceStubsPackageName());
    }

    public void testOptions3() throws Exception {
        Grammar g = parse("options { psiStubsPackageName=\"com.intellij.test\"; }");
        assertEquals("com.intellij.test", g.getOptions().getPsiStubsPackageName());
    }

    public void testKeywordsOnlyAsWholeIdentifiers() throws Exception {
        Grammar g = parse("a : results pathB;");
        // startsWith is used because the two undefined nonterminals are printed after a's line.
        assertTrue(print(g).startsWith("a : results pathB;\n"));
        // "results" and "pathB" begin like the keywords result and path but parse as nonterminal
        // names, giving three nonterminals: a, results and pathB.
        assertEquals(3, g.getNonterminals().size());
    }

    private String print(Grammar g) {
        StringBuffer buffer = new StringBuffer();
        g.print(buffer);
        return buffer.toString();
    }

    private Grammar parse(String s) throws Exception {
        // GrammarParsing.parse returns null on grammar errors, so a bad input shows up here as a
        // NullPointerException in print.
        return GrammarParsing.parse(s);
    }
}
