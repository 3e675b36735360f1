/*
 * Generates C# parsers from the grammars under parser/ in the test resources, sometimes after
 * editing their text, and checks the parser source by cutting out single functions and asserting
 * that fragments appear in them in order. The lookahead tests change tokenBitsetThreshold to
 * compare inline token comparisons with lookups in TokenBitsets. The error-message tests match the
 * GetErrorMessage ids used in the parser against the case labels of ErrorMessages.cs. The private
 * helpers do the text work: function slices out one member by its indentation, and messageIds and
 * entryIds collect numbers in the order they occur.
 */
package com.intellij.parserGen;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.Test;

import static com.intellij.parserGen.GeneratorRun.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The parser file, TokenBitsets, ErrorMessages and TokenType written from a grammar. */
public class ParserGenerationTest {
  /**
   * Items.psi places its parser under p/ rather than Parsing/, so its outputs are read from there.
   */
  private static final String ITEMS_PARSER = "p/ItemsParser.cs";

  @Test
  public void writesParserThatFollowsTheGrammar() throws Exception {
    // A threshold of 0 leaves Calc.psi exactly as written.
    Path dir = generate("Calc.psi", 0);
    List<String> files = GeneratorRun.files(dir).stream()
        .filter(f -> f.startsWith("Parsing/") || f.startsWith("Lexing/")).collect(Collectors.toList());
    // The list is sorted by GeneratorRun.files, so this also shows that no other file appears
    // under Parsing/ or Lexing/.
    assertEquals(Arrays.asList("Lexing/TokenType.cs", "Parsing/CalcParser.cs", "Parsing/ErrorMessages.cs",
        "Parsing/TokenBitsets.cs"), files);
    GeneratorRun.assertParsesAsCSharp(dir);
    String parser = GeneratorRun.read(dir.resolve("Parsing/CalcParser.cs"));
    String t = "Calc.Lexing.TokenType.";
    for (String name : new String[] {"File", "Type_suffix", "Add_expr", "Pow_expr", "Literal", "Paren"}) {
      assertTrue(name, parser.contains("public virtual Calc.Runtime.TreeElement parse" + name + "()\n"));
    }
    // parseStatement pushes its context, picks an alternative by its first token, and otherwise
    // reports "statement expected" through FollowsFailure and handleErrorInStatement. It pops the
    // context last. The MOD and VAR tests of one alternative are joined with a newline before
    // "||".
    assertInOrder(function(parser, "parseStatement"), "myParsingContexts.Push(ParsingContext.STATEMENT);",
        "if (tokenType == " + t + "IDENT) {", "parseAssignment()", "else if (tokenType == " + t + "DO) {", "parseCall()",
        "tokenType == " + t + "MOD\n||tokenType == " + t + "VAR) {", "parseDecl()", "statement expected",
        "throw new FollowsFailure(", "handleErrorInStatement(errorElement);", "myParsingContexts.Pop();");
    // After IDENT and EQ the expression is parsed inside a try; when it fails, an error element
    // "'expression' expected" is created, and parsing still goes on to SEMI.
    assertInOrder(function(parser, "parseAssignment"), "ElementType.ASSIGNMENT", t + "IDENT", t + "EQ",
        "try\n{\ntempParsingResult = parseExpression();", "CreateErrorElement(\"'expression' expected\")", t + "SEMI");
    assertInOrder(function(parser, "parseCall"), t + "DO", t + "IDENT", t + "LPAR", "parseExpression()",
        "while (tokenType == " + t + "COMMA)", t + "COMMA", "parseExpression()", t + "RPAR", t + "SEMI");
    // Optional modifiers are kept in the local mods. On COLON the lexer is marked, a type suffix
    // is tried, and the lexer is rolled back. Then result and mods are passed to parseDecl_tail.
    // On a SyntaxError, modifiers not yet attached to a parent are dealt with separately.
    assertInOrder(function(parser, "parseDecl"), "TreeElement mods = null;", "if (tokenType == " + t + "MOD) {",
        "parseModifiers()", "mods = tempParsingResult;", t + "VAR", t + "IDENT", "if (tokenType == " + t + "COLON) {",
        "myLexer.Mark(result);", "parseType_suffix()", "myLexer.Rollback();", "parseDecl_tail(result, mods);",
        "catch (SyntaxError e)", "if (mods != null && mods.Parent == null)");
    // parseDecl_tail receives the parent element and the modifiers, named m. A bare SEMI with
    // modifiers present creates the error "modifiers need a value".
    assertInOrder(function(parser, "parseDecl_tail"),
        "private void parseDecl_tail(CompositeElement result, Calc.Runtime.TreeElement m)",
        "if (tokenType == " + t + "EQ) {", "tempParsingResult = m;", "parseExpression()", t + "SEMI",
        "} else if (tokenType == " + t + "SEMI) {", "if (m != null)", "CreateErrorElement(\"modifiers need a value\")",
        "} else {", "decl_tail expected");
    // A custom parse function leaves an abstract declaration, which makes the parser class abstract.
    assertInOrder(parser, "public abstract partial class CalcParser", "public abstract Calc.Runtime.TreeElement parseModifiers();");
    // The internal function requires at least one MOD in a do-while loop; otherwise it creates a
    // result marked DiscardResult, with the comment "MOD expected".
    assertInOrder(function(parser, "parseModifiersInternal"), "if (tokenType == " + t + "MOD) {", "do {",
        "while (tokenType == " + t + "MOD);", "} else {", "{ DiscardResult = true }; // MOD expected");
    // The expression levels chain downward: Expression returns Add, Add starts from Pow, Pow
    // starts from Simple and recurses into itself after CARET, and Simple chooses literal or
    // paren.
    assertInOrder(function(parser, "parseExpression"), "tempParsingResult = parseExpressionAdd();",
        "return tempParsingResult;");
    assertInOrder(function(parser, "parseExpressionAdd"), "tempParsingResult = parseExpressionPow();",
        "if (tokenType == " + t + "PLUS) {", "ElementType.ADD_EXPR", t + "PLUS", "parseExpressionPow()", "return result;");
    assertInOrder(function(parser, "parseExpressionPow"), "tempParsingResult = parseExpressionSimple();",
        "if (tokenType == " + t + "CARET) {", "ElementType.POW_EXPR", t + "CARET", "parseExpressionPow()");
    assertInOrder(function(parser, "parseExpressionSimple"), "if (tokenType == " + t + "NUMBER) {", "parseLiteral()",
        "else if (tokenType == " + t + "LPAR) {", "parseParen()", "expression expected");
    // Each id the parser uses has a case label in ErrorMessages.cs, in the same order.
    assertEquals(messageIds(parser), entryIds(GeneratorRun.read(dir.resolve("Parsing/ErrorMessages.cs"))));
  }

  @Test
  public void multilevelLoopsTakeOnlyLeftRecursiveElementsAndLevelsMayListEveryAlternative() throws Exception {
    // neg_expr starts with a token, so it is an alternative before the Add loop and not a step of
    // it; with literal and paren on the Atom level, the Simple level has no alternatives left.
    Path dir = GeneratorRun.generate("parser/Calc.psi", text -> text
        .replace("(\"Add\" add_expr; \"Pow\" righta pow_expr)", "(\"Add\" add_expr, neg_expr; \"Pow\" righta pow_expr; \"Atom\" literal, paren)")
        .replace(": add_expr | pow_expr", ": add_expr | neg_expr | pow_expr")
        .replace("literal : NUMBER<VALUE_TOKEN, valueToken>;", "literal : NUMBER<VALUE_TOKEN, valueToken> type_suffix?;\n\n"
            + "neg_expr : MINUS expression<OPERAND, operand>;"));
    // The edit adds neg_expr as an Add alternative that starts with MINUS, and moves literal and
    // paren to a new Atom level.
    String parser = GeneratorRun.read(dir.resolve("Parsing/CalcParser.cs"));
    String add = function(parser, "parseExpressionAdd");
    String t = "Calc.Lexing.TokenType.";
    assertInOrder(add, "if (tokenType == " + t + "MINUS) {", "parseNeg_expr()", "}else {", "parseExpressionPow();",
        "while (true) {", "if (tokenType == " + t + "PLUS) {", "ElementType.ADD_EXPR", " else break;");
    // The text after "while (true)" is the left-recursive loop; MINUS must not appear there, since
    // neg_expr is tried only before the loop.
    assertFalse(add, add.substring(add.indexOf("while (true)")).contains(t + "MINUS"));
    // Atom chooses literal or paren by token and otherwise falls back to parseExpressionSimple.
    assertInOrder(function(parser, "parseExpressionAtom"), "if (tokenType == " + t + "NUMBER) {", "parseLiteral()",
        "else if (tokenType == " + t + "LPAR) {", "parseParen()", "}else {", "parseExpressionSimple();");
    // With every alternative taken by Atom, Simple keeps only the "expression expected" comment.
    assertTrue(function(parser, "parseExpressionSimple").contains("// expression expected"));
  }

  @Test
  public void lookaheadUsesTokenBitsetFromThreshold() throws Exception {
    // The loop of block checks the two tokens A and B. With threshold 2, two tokens are enough to
    // use a bitset; with threshold 3 below, the same two are compared inline.
    Path at = generate("Items.psi", 2);
    String loop = function(GeneratorRun.read(at.resolve(ITEMS_PARSER)), "parseBlock");
    // The regex captures the generated bitset name, so its definition can be found in
    // TokenBitsets.cs whatever number it was given.
    Matcher bitset = Pattern.compile("while\\(\\(!myLexer.Eof && TokenBitsets.(TokenBitset_\\d+)\\[tokenType\\]\\)\n"
        + "\\|\\|expectSoft\\(\\)\\) \\{").matcher(loop);
    assertTrue(loop, bitset.find());
    assertTrue(GeneratorRun.read(at.resolve("p/TokenBitsets.cs")).contains("Bitset " + bitset.group(1)
        + " = new Bitset(\n      Items.Tokens.TokenType.A,\n      Items.Tokens.TokenType.B\n    );"));

    Path above = generate("Items.psi", 3);
    assertTrue(function(GeneratorRun.read(above.resolve(ITEMS_PARSER)), "parseBlock").contains(
        "while(tokenType == Items.Tokens.TokenType.A\n||tokenType == Items.Tokens.TokenType.B\n||expectSoft()) {"));
  }

  @Test
  public void followChecksUseFollowSetsAndParsingContexts() throws Exception {
    Path dir = generate("Items.psi", 3);
    String parser = GeneratorRun.read(dir.resolve(ITEMS_PARSER));
    // The follow set of block is END or LBRACE: two tokens, so at threshold 3 it is spelled out
    // inline.
    String blockFollow = "!myLexer.Eof && !(tokenType == Items.Tokens.TokenType.END\n"
        + "||tokenType == Items.Tokens.TokenType.LBRACE)";
    // The follow check sits inside the pushed BLOCK context, and the Pop is in a finally block, so
    // the context is removed even when FollowsFailure is thrown.
    assertInOrder(function(parser, "parseBlock"), "myParsingContexts.Push(ParsingContext.BLOCK);",
        "tokenType = myLexer.TokenType;\n        if (" + blockFollow + ")\n        {\nthrow new FollowsFailure(",
        "finally\n      {\n        myParsingContexts.Pop();");
    // The error handler of block skips tokens while the same follow condition holds.
    assertTrue(function(parser, "handleErrorInBlock").contains("while (" + blockFollow + ")\n"));
    // IsInContextFollows has a BLOCK case that accepts the block's follow tokens.
    assertTrue(parser.contains("case ParsingContext.BLOCK:\n            if (tokenType == Items.Tokens.TokenType.END\n"
        + "||tokenType == Items.Tokens.TokenType.LBRACE) return true;"));

    // The follow set of item has three tokens, A, B and RBRACE, which meets threshold 3, so it is
    // read from a bitset.
    Matcher item = Pattern.compile("if \\(!myLexer.Eof && !\\(TokenBitsets.(TokenBitset_\\d+)\\[tokenType\\]\n"
        + "\\|\\|expectSoft\\(\\)\\)\\)\n        \\{\nthrow new FollowsFailure\\(").matcher(function(parser, "parseItem"));
    assertTrue(item.find());
    // Besides item's own follows, error recovery in item also stops at any token that
    // IsInContextFollows accepts for the enclosing contexts.
    assertTrue(function(parser, "handleErrorInItem").contains("while (!myLexer.Eof && !(TokenBitsets." + item.group(1)
        + "[tokenType]\n||expectSoft()) && !IsInContextFollows(tokenType))"));
    assertTrue(GeneratorRun.read(dir.resolve("p/TokenBitsets.cs")).contains("Bitset " + item.group(1) + " = new Bitset(\n"
        + "      Items.Tokens.TokenType.A,\n      Items.Tokens.TokenType.B,\n      Items.Tokens.TokenType.RBRACE\n    );"));
    // parseFile is generated without any FollowsFailure check.
    assertFalse(function(parser, "parseFile").contains("FollowsFailure"));
  }

  @Test
  public void errorMessageEntriesMatchTheirSyntaxErrors() throws Exception {
    Path dir = generate("Items.psi", 2);
    String parser = GeneratorRun.read(dir.resolve(ITEMS_PARSER));
    String messages = GeneratorRun.read(dir.resolve("p/ErrorMessages.cs"));
    // Each match captures a message id and the expected-symbol text from the trailing comment.
    Matcher error = Pattern.compile("GetErrorMessage\\((\\d+)\\)\\)[^;]*; // (.*) expected\n").matcher(parser);
    List<String> texts = new ArrayList<>();
    List<String> expected = new ArrayList<>();
    while (error.find()) {
      texts.add(error.group(2));
      List<String> symbols = Arrays.asList(error.group(2).split(" or "));
      // Two symbols or fewer give an expected message listing them, so "END or LBRACE" becomes
      // GetExpectedMessage("END,LBRACE"); "A or B or D" has three symbols and becomes
      // GetUnexpectedTokenMessage().
      String text = symbols.size() <= 2 ? "GetExpectedMessage(\"" + String.join(",", symbols) + "\")"
          : "GetUnexpectedTokenMessage()";
      expected.add("case " + error.group(1) + ":\n          return ParserMessages." + text + ";");
    }
    // The four error sites in Items.psi, in the order they appear in the parser.
    assertEquals(Arrays.asList("END or LBRACE", "A or B or D", "SEMI", "A or B or D or RBRACE"), texts);
    // Ids are numbered from 0 in order of first use, with none repeated.
    assertEquals(Arrays.asList(0, 1, 2, 3), messageIds(parser));
    for (String entry : expected) {
      assertTrue(entry, messages.contains(entry));
    }
    assertEquals(messageIds(parser), entryIds(messages));
    // A SEMI expectation is thrown directly through ExpectedMessage rather than through a numbered
    // entry.
    assertTrue(parser.contains("throw new UnexpectedToken(ExpectedMessage(\"SEMI\"));"));
    assertTrue(parser.contains("return ParserMessages.GetExpectedMessage(symbol);"));
  }

  /** Runs the generator on a grammar of src/test/resources/parser, with the bitset threshold set when not 0. */
  private static Path generate(String grammar, int threshold) throws Exception {
    // replaceFirst changes only the first tokenBitsetThreshold option; if a grammar lacks the
    // option, a non-zero threshold leaves its text unchanged.
    return GeneratorRun.generate("parser/" + grammar, text -> threshold == 0 ? text
        : text.replaceFirst("tokenBitsetThreshold = \\d+;", "tokenBitsetThreshold = " + threshold + ";"));
  }

  /** The text of the parser member declared with this name, up to its closing brace. */
  private static String function(String parser, String name) {
    // The header must start a line indented by four spaces, with lowercase modifiers, a type and
    // then the name directly followed by "(", so "parseExpression" does not match
    // "parseExpressionAdd(".
    Matcher header = Pattern.compile("\n    [a-z ]+[\\w.]+ " + name + "\\(").matcher(parser);
    assertTrue(name, header.find());
    // The slice ends just before the first closing brace at the same four-space indentation, so
    // nested braces indented further do not cut it short.
    return parser.substring(header.start(), parser.indexOf("\n    }\n", header.start()));
  }


  private static List<Integer> messageIds(String parser) {
    // Every use is collected in source order, duplicates included, so repeated or reordered ids
    // change the list.
    return ids(Pattern.compile("ErrorMessages.GetErrorMessage\\((\\d+)\\)").matcher(parser));
  }

  private static List<Integer> entryIds(String messages) {
    // The case labels in ErrorMessages.cs, in file order.
    return ids(Pattern.compile("case (\\d+):").matcher(messages));
  }

  /**
   * Collects group 1 of each match as an integer, in the order found; an input without matches
   * gives an empty list.
   */
  private static List<Integer> ids(Matcher matcher) {
    List<Integer> ids = new ArrayList<>();
    while (matcher.find()) {
      ids.add(Integer.valueOf(matcher.group(1)));
    }
    return ids;
  }
}
