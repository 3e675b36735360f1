/*
 * Turns grammar text into a preprocessed Grammar by feeding a Reader through the generated
 * GrammarLexer and GrammarParser and then calling Grammar.preprocess. The String and InputStream
 * entry points only wrap their input in a Reader and delegate to the private parse. Lexer and
 * syntax errors are not thrown to the caller. They are printed to standard error through
 * Main.GetCscMessage, with a line number taken from the exception text, and the caller gets the
 * result variable back, which stays null when grammar() itself failed.
 */
package com.intellij.parserGen.parsing;

import antlr.ANTLRException;
import antlr.RecognitionException;
import antlr.TokenStreamException;

import com.intellij.parserGen.Diagnostics;
import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.Main;
import com.intellij.parserGen.parsing.antlr.gen.GrammarLexer;
import com.intellij.parserGen.parsing.antlr.gen.GrammarParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;

public class GrammarParsing {

    private static Grammar parse(Reader r) {
        GrammarLexer grammarLexer = new GrammarLexer(r);
        GrammarParser grammarParser = new GrammarParser(grammarLexer);
        Grammar grammar = null;
        try {
            // preprocess runs only on a successfully built grammar; if grammar() throws, it is
            // skipped entirely.
            grammar = grammarParser.grammar();
            grammar.preprocess();
        }
        catch (TokenStreamException e) {
            int lineNumber = extractLineNumber(e);
            String msg = Main.GetCscMessage(
                    new Diagnostics.Error(lineNumber, "Lexer error during grammar parsing, details:" + e));
            System.err.println(msg);
        }
        catch (RecognitionException e) {
            int lineNumber = extractLineNumber(e);
            String msg = Main.GetCscMessage(
                    new Diagnostics.Error(lineNumber, "Syntax error during grammar parsing, details:" + e));
            System.err.println(msg);
        }
        // No exception escapes for lexer or syntax errors, so callers must check for null instead
        // of catching.
        return grammar;
    }

    public static Grammar parse(String s) {
        return parse(new StringReader(s));
    }

    private static int extractLineNumber(ANTLRException e) {
        String exnMessage = e.toString();
        int lineNumber = 0;
        if (exnMessage.startsWith("line ")) {
            String tmp = exnMessage.substring(5);
            int lnNumberEnd = tmp.indexOf(':');
            try {
                lineNumber = Integer.parseInt(tmp.substring(0, lnNumberEnd));
            }
            catch (NumberFormatException e1) {
                // lineNumber == 0
            }
        }
        return lineNumber;
    }

    public static Grammar parse(InputStream inputStream) throws Exception {
        // InputStreamReader without a charset decodes with the platform default charset.
        return parse(new InputStreamReader(inputStream));
    }
}
