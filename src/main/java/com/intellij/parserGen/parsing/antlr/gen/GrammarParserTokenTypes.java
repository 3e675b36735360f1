/*
 * Integer token type codes shared by the generated grammar lexer and parser: keyword tokens
 * (LITERAL_*), punctuation and operators, identifier and literal tokens, and lexer-level rules.
 * The numbering follows the ANTLR 2 scheme, in which EOF is 1, NULL_TREE_LOOKAHEAD is 3 and
 * grammar tokens start at 4. The lexer and parser are compiled against these values, so
 * renumbering one constant without regenerating both puts them out of step.
 */
package com.intellij.parserGen.parsing.antlr.gen;

public interface GrammarParserTokenTypes {
    int EOF = 1;
    int NULL_TREE_LOOKAHEAD = 3;
    /**
     * The option keywords that follow are matched inside an options block. For example, the input
     * options { parserClassName="TestParser"; } lexes as LITERAL_options, LBRACE,
     * LITERAL_parserClassName, EQ, STRING_LITERAL, SEMI, RBRACE.
     */
    int LITERAL_options = 4;
    int LBRACE = 5;
    int LITERAL_parserClassName = 6;
    int EQ = 7;
    int STRING_LITERAL = 8;
    int SEMI = 9;
    int LITERAL_parserPackage = 10;
    int LITERAL_psiInterfacePackageName = 11;
    int LITERAL_tokenTypePackageName = 12;
    int LITERAL_psiStubsPackageName = 13;
    int LITERAL_psiStubsBaseClass = 14;
    int LITERAL_tokenTypeBeforeFirst = 15;
    int LITERAL_tokenTypeFirst = 16;
    int LITERAL_tokenTypeLast = 17;
    int LITERAL_elementTypeBeforeFirst = 18;
    int LITERAL_tokenClassName = 19;
    int LITERAL_tokenTypePrefix = 20;
    int LITERAL_elementTypePrefix = 21;
    int LITERAL_visitorClassName = 22;
    int LITERAL_visitorMethodSuffix = 23;
    int LITERAL_visitorSuperClassName = 24;
    int LITERAL_customImplPackage = 25;
    int LITERAL_customInterfacePackage = 26;
    int LITERAL_defaultErrorHandling = 27;
    int LITERAL_disableReflection = 28;
    int LITERAL_parserTargetSubdir = 29;
    int LITERAL_tokenTypeTargetSubdir = 30;
    int LITERAL_psiInterfacesTargetSubdir = 31;
    int LITERAL_psiStubsTargetSubdir = 32;
    int LITERAL_testTargetSubdir = 33;
    int LITERAL_semanticVisitorClassName = 34;
    int LITERAL_hierarchicalSemanticVisitorClassName = 35;
    int LITERAL_separateHierarchies = 36;
    int LITERAL_tokenBitsetThreshold = 37;
    int INT_LITERAL = 38;
    int LITERAL_suppressVisitor = 39;
    int LITERAL_elementTypeBaseClass = 40;
    int LITERAL_publicChildRolePrefix = 41;
    int LITERAL_publicChildRoleClass = 42;
    int LITERAL_generateWorkingPsi = 43;
    int LITERAL_parserMessagesClass = 44;
    int RBRACE = 45;
    int LITERAL_paths = 46;
    /**
     * Names of terminals and nonterminals, such as a or B. Words that only begin with a keyword,
     * such as results or pathB, still lex as IDENT rather than as LITERAL_result or LITERAL_path.
     */
    int IDENT = 47;
    int LITERAL_interfaces = 48;
    int DOT = 49;
    int LITERAL_token = 50;
    /**
     * private and abstract are prefixes that come before a rule's name, as in "private abstract a
     * : B C;".
     */
    int LITERAL_private = 51;
    int LITERAL_abstract = 52;
    int LITERAL_interface = 53;
    int LITERAL_errorhandling = 54;
    int LITERAL_noerrorhandling = 55;
    int COMMA = 56;
    int LBRACKET = 57;
    int RBRACKET = 58;
    int COLON = 59;
    int LT = 60;
    int SLASH = 61;
    int GT = 62;
    int LITERAL_get = 63;
    int LITERAL_methodName = 64;
    int LITERAL_path = 65;
    int LITERAL_isCached = 66;
    int LITERAL_returnType = 67;
    int LITERAL_hidden = 68;
    int LITERAL_extras = 69;
    int LITERAL_customImpl = 70;
    int LITERAL_customInterface = 71;
    int LITERAL_customVisit = 72;
    int LITERAL_customNavigator = 73;
    int LITERAL_customConstructor = 74;
    int LITERAL_customToString = 75;
    int LITERAL_interfaceName = 76;
    int LITERAL_elementType = 77;
    int LITERAL_elementTypeSet = 78;
    int LITERAL_stubBase = 79;
    int LITERAL_fakeStub = 80;
    int LITERAL_result = 81;
    int LITERAL_multilevel = 82;
    int LPAREN = 83;
    int RPAREN = 84;
    int LITERAL_interfaceBaseName = 85;
    int LITERAL_customFollows = 86;
    int LITERAL_customParseFunction = 87;
    int LITERAL_noInternalParseFunction = 88;
    int LITERAL_hasSemanticInterface = 89;
    int LITERAL_noInterface = 90;
    int LITERAL_parsingContext = 91;
    int LITERAL_expectedSymbol = 92;
    int LITERAL_righta = 93;
    int PLUS = 94;
    int MINUS = 95;
    int BAR = 96;
    /**
     * LIST and SEP are the keywords of the separated-list form, which a ListRule prints back as
     * "LIST item SEP separator".
     */
    int LITERAL_LIST = 97;
    int LITERAL_SEP = 98;
    /**
     * STAR and QUESTION are the postfix operators that the printer shows as ( B )* and ( B )?.
     * QUESTION_QUESTION is a separate token for ??, not two QUESTION tokens.
     */
    int STAR = 99;
    int QUESTION_QUESTION = 100;
    int QUESTION = 101;
    int EXCLAMATION = 102;
    int AT = 103;
    int SHARP = 104;
    int ANTIAP = 105;
    int AMPERSAND = 106;
    int LITERAL_errorIfNonNull = 107;
    /**
     * COMMENT through ALPHA name lexer rules for comments, whitespace and character classes; they
     * come last in the numbering.
     */
    int COMMENT = 108;
    int MULTILINE_COMMENT = 109;
    int WS = 110;
    int DIGIT = 111;
    int LO_ALPHA = 112;
    int UP_ALPHA = 113;
    int ALPHA = 114;
}
