/*
 * Reads a grammar description from an antlr token stream and fills one Grammar with global
 * options, named paths, nonterminal definitions with their rule trees, and an optional interfaces
 * section. grammar() is the entry point and calls the section methods in a fixed order, passing
 * the same Grammar down so each one writes into it or into the Nonterminal it looked up. Rule
 * bodies go down through rule, rule25, rule50, rule75 and rule100: alternation, then sequencing,
 * then one postfix operator or LIST, then grouping, then single symbols. rule75 calls rule again
 * for parenthesised groups, which is how nesting works. Every choice is made on LA(1) alone, and
 * an unexpected token throws NoViableAltException or a mismatch from match. Only the
 * role-parameter check records a diagnostic and lets parsing go on; every other error stops the
 * parse.
 */
package com.intellij.parserGen.parsing.antlr.gen;

import antlr.LLkParser;
import antlr.NoViableAltException;
import antlr.ParserSharedInputState;
import antlr.RecognitionException;
import antlr.Token;
import antlr.TokenBuffer;
import antlr.TokenStream;
import antlr.TokenStreamException;
import antlr.collections.impl.BitSet;

import com.intellij.parserGen.Grammar;
import com.intellij.parserGen.Nonterminal;
import com.intellij.parserGen.NonterminalParameter;
import com.intellij.parserGen.Role;
import com.intellij.parserGen.Symbol;
import com.intellij.parserGen.Terminal;
import com.intellij.parserGen.generator.EnvironmentNames;
import com.intellij.parserGen.multilevel.LevelElement;
import com.intellij.parserGen.multilevel.MultilevelParserGenerator;
import com.intellij.parserGen.output.GeneratedAdvancedGetter;
import com.intellij.parserGen.rules.AbstractRule;
import com.intellij.parserGen.rules.ErrorIfNonNullRule;
import com.intellij.parserGen.rules.ListRule;
import com.intellij.parserGen.rules.NonterminalRule;
import com.intellij.parserGen.rules.OrRule;
import com.intellij.parserGen.rules.PhantomRule;
import com.intellij.parserGen.rules.PositiveStarRule;
import com.intellij.parserGen.rules.QuestionRule;
import com.intellij.parserGen.rules.QuestionWithRollbackRule;
import com.intellij.parserGen.rules.Rule;
import com.intellij.parserGen.rules.SequenceRule;
import com.intellij.parserGen.rules.StarRule;
import com.intellij.parserGen.rules.TerminalOccurence;
import com.intellij.parserGen.rules.TerminalRule;
import com.intellij.parserGen.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * LLkParser supplies LA, LT, match and the token buffer. The implemented interface supplies the
 * integer token-type constants used in every switch and match, and those values index _tokenNames
 * and the bit sets at the bottom.
 */
public class GrammarParser extends LLkParser       implements GrammarParserTokenTypes
 {

/**
 * k is the lookahead depth handed to LLkParser, and the public constructors fix it at 1, which is
 * all the switches below need since they only read LA(1). tokenNames is set so antlr error
 * messages can print token names instead of numbers.
 */
protected GrammarParser(TokenBuffer tokenBuf, int k) {
  super(tokenBuf,k);
  tokenNames = _tokenNames;
}

public GrammarParser(TokenBuffer tokenBuf) {
  this(tokenBuf,1);
}

protected GrammarParser(TokenStream lexer, int k) {
  super(lexer,k);
  tokenNames = _tokenNames;
}

public GrammarParser(TokenStream lexer) {
  this(lexer,1);
}

/**
 * Shares input state with another parser on the same tokens, so both read from the same position.
 * Lookahead is fixed at 1.
 */
public GrammarParser(ParserSharedInputState state) {
  super(state,1);
  tokenNames = _tokenNames;
}

	/**
	 * Top level. Every section is optional, but the order is fixed: options block, paths block,
	 * nonterminal definitions, interfaces section. A block out of that order reaches a default
	 * branch and throws NoViableAltException; what follows the interfaces section is not read.
	 * Empty input returns an empty Grammar.
	 */
	public final Grammar  grammar() throws RecognitionException, TokenStreamException {
		// One Grammar is built per call and handed to every section method, which fill it as they
		// match. No parser field holds parse results, so each call starts from a fresh Grammar;
		// only the static EnvironmentNames is written outside it.
		Grammar g = new Grammar();
		
		Nonterminal nt = null;
		
		
		// The other cases are the tokens that may follow when the options block is absent.
		switch ( LA(1)) {
		case EOF:
		case LITERAL_paths:
		case IDENT:
		case LITERAL_interfaces:
		case LITERAL_private:
		case LITERAL_abstract:
		case LITERAL_interface:
		case LITERAL_errorhandling:
		case LITERAL_noerrorhandling:
		{
			break;
		}
		case LITERAL_options:
		{
			optionsDefinition(g);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		// LITERAL_options is not accepted here, so a second options block, or one placed after
		// paths, falls to the default branch and throws.
		switch ( LA(1)) {
		case EOF:
		case IDENT:
		case LITERAL_interfaces:
		case LITERAL_private:
		case LITERAL_abstract:
		case LITERAL_interface:
		case LITERAL_errorhandling:
		case LITERAL_noerrorhandling:
		{
			break;
		}
		case LITERAL_paths:
		{
			commonPathDefinition(g);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		{
		_loop4:
		do {
			// Membership in _tokenSet_0 decides whether another definition follows. It has to
			// match what nonTerminalDefinition can start with: a modifier keyword or IDENT.
			if ((_tokenSet_0.member(LA(1)))) {
				nt=nonTerminalDefinition(g);
			}
			else {
				break _loop4;
			}
			
		} while (true);
		}
		// Any token that neither continues the definition loop nor is EOF or interfaces reaches
		// the default branch. For example, a misplaced options block after the definitions is
		// rejected with an exception here or inside nonTerminalDefinition.
		switch ( LA(1)) {
		case EOF:
		{
			break;
		}
		case LITERAL_interfaces:
		{
			interfacesSection(g);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return g;
	}
	
	/**
	 * Reads "options { ... }". Entries may come in any order and may repeat, and each repeat calls
	 * the setter again. The first token that is not an option key ends the loop, and RBRACE is
	 * then required. Most entries are key EQ STRING_LITERAL SEMI. The flags
	 * defaultErrorHandling, disableReflection, separateHierarchies, suppressVisitor and
	 * generateWorkingPsi are key SEMI with no value, and tokenBitsetThreshold takes an INT_LITERAL.
	 */
	public final void optionsDefinition(
		Grammar g
	) throws RecognitionException, TokenStreamException {
		
		Token  cName = null;
		Token  packageName = null;
		Token  psiPName = null;
		Token  ttName = null;
		Token  psiSName = null;
		Token  psiBaseSName = null;
		Token  tType = null;
		Token  tfType = null;
		Token  tlType = null;
		Token  eType = null;
		Token  tClass = null;
		Token  tPrefix = null;
		Token  ePrefix = null;
		Token  visClass = null;
		Token  visSuffix = null;
		Token  visSupClass = null;
		Token  customImplPackage = null;
		Token  customInterfacePackage = null;
		Token  parserDirName = null;
		Token  tokenTypeDirName = null;
		Token  intDirName = null;
		Token  stubDirName = null;
		Token  testDirName = null;
		Token  semanticVisitorName = null;
		Token  hierarchicalSemanticVisitorName = null;
		Token  envName = null;
		Token  envValue = null;
		Token  tokenBitsetThresh = null;
		Token  elementTypeBaseClassValue = null;
		Token  publicChildRolePrefix = null;
		Token  publicChildRoleClass = null;
		Token  parserMessagesClass = null;
		
		match(LITERAL_options);
		match(LBRACE);
		{
		_loop8:
		do {
			switch ( LA(1)) {
			case LITERAL_parserClassName:
			{
				match(LITERAL_parserClassName);
				match(EQ);
				// The value token is captured with LT(1) before match(STRING_LITERAL) consumes it.
				// Every valued entry below uses this capture-then-match order; reversing it would
				// read the following token instead of the value.
				cName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setParserClassName(cName.getText());
				break;
			}
			// A string on the left of EQ names an environment entry rather than a Grammar option.
			// It is stored through the static EnvironmentNames.setEnvironmentName, not through
			// g.getOptions(), and both key and value are passed as the token text the lexer
			// produced.
			case STRING_LITERAL:
			{
				envName = LT(1);
				match(STRING_LITERAL);
				match(EQ);
				envValue = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				EnvironmentNames.setEnvironmentName(envName.getText(), envValue.getText());
				break;
			}
			case LITERAL_parserPackage:
			{
				match(LITERAL_parserPackage);
				match(EQ);
				packageName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setParserPackage(packageName.getText());
				break;
			}
			case LITERAL_psiInterfacePackageName:
			{
				match(LITERAL_psiInterfacePackageName);
				match(EQ);
				psiPName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setPsiInterfacePackageName(psiPName.getText());
				break;
			}
			case LITERAL_tokenTypePackageName:
			{
				match(LITERAL_tokenTypePackageName);
				match(EQ);
				ttName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTokenTypePackageName(ttName.getText());
				break;
			}
			case LITERAL_psiStubsPackageName:
			{
				match(LITERAL_psiStubsPackageName);
				match(EQ);
				psiSName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setPsiStubsPackageName(psiSName.getText());
				break;
			}
			case LITERAL_psiStubsBaseClass:
			{
				match(LITERAL_psiStubsBaseClass);
				match(EQ);
				psiBaseSName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setStubBaseClassName(psiBaseSName.getText());
				break;
			}
			case LITERAL_tokenTypeBeforeFirst:
			{
				match(LITERAL_tokenTypeBeforeFirst);
				match(EQ);
				tType = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTokenTypeBeforeFirst(tType.getText());
				break;
			}
			case LITERAL_tokenTypeFirst:
			{
				match(LITERAL_tokenTypeFirst);
				match(EQ);
				tfType = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTokenTypeFirst(tfType.getText());
				break;
			}
			case LITERAL_tokenTypeLast:
			{
				match(LITERAL_tokenTypeLast);
				match(EQ);
				tlType = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTokenTypeLast(tlType.getText());
				break;
			}
			case LITERAL_elementTypeBeforeFirst:
			{
				match(LITERAL_elementTypeBeforeFirst);
				match(EQ);
				eType = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setElementTypeBeforeFirst(eType.getText());
				break;
			}
			case LITERAL_tokenClassName:
			{
				match(LITERAL_tokenClassName);
				match(EQ);
				tClass = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTokenClassName(tClass.getText());
				break;
			}
			case LITERAL_tokenTypePrefix:
			{
				match(LITERAL_tokenTypePrefix);
				match(EQ);
				tPrefix = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTokenTypePrefix(tPrefix.getText());
				break;
			}
			case LITERAL_elementTypePrefix:
			{
				match(LITERAL_elementTypePrefix);
				match(EQ);
				ePrefix = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setElementTypePrefix(ePrefix.getText());
				break;
			}
			case LITERAL_visitorClassName:
			{
				match(LITERAL_visitorClassName);
				match(EQ);
				visClass = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setVisitorClassName(visClass.getText());
				break;
			}
			case LITERAL_visitorMethodSuffix:
			{
				match(LITERAL_visitorMethodSuffix);
				match(EQ);
				visSuffix = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setVisitorMethodSuffixName(visSuffix.getText());
				break;
			}
			case LITERAL_visitorSuperClassName:
			{
				match(LITERAL_visitorSuperClassName);
				match(EQ);
				visSupClass = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setVisitorSuperClassName(visSupClass.getText());
				break;
			}
			case LITERAL_customImplPackage:
			{
				match(LITERAL_customImplPackage);
				match(EQ);
				customImplPackage = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setCustomImplPackage(customImplPackage.getText());
				break;
			}
			case LITERAL_customInterfacePackage:
			{
				match(LITERAL_customInterfacePackage);
				match(EQ);
				customInterfacePackage = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setCustomInterfacePackage(customInterfacePackage.getText());
				break;
			}
			case LITERAL_defaultErrorHandling:
			{
				match(LITERAL_defaultErrorHandling);
				match(SEMI);
				// This only records the global default. nonTerminalDefinition reads it after each
				// definition to turn error handling on for nonterminals that are not marked
				// interface, unless that definition says noerrorhandling.
				g.getOptions().setDefaultErrorHandling(true);
				break;
			}
			case LITERAL_disableReflection:
			{
				match(LITERAL_disableReflection);
				match(SEMI);
				g.getOptions().setDisableReflection(true);
				break;
			}
			case LITERAL_parserTargetSubdir:
			{
				match(LITERAL_parserTargetSubdir);
				match(EQ);
				parserDirName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setParserTargetSubdir(parserDirName.getText());
				break;
			}
			case LITERAL_tokenTypeTargetSubdir:
			{
				match(LITERAL_tokenTypeTargetSubdir);
				match(EQ);
				tokenTypeDirName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTokenTypeTargetSubdir(tokenTypeDirName.getText());
				break;
			}
			case LITERAL_psiInterfacesTargetSubdir:
			{
				match(LITERAL_psiInterfacesTargetSubdir);
				match(EQ);
				intDirName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setPsiInterfacesTargetSubdir(intDirName.getText());
				break;
			}
			case LITERAL_psiStubsTargetSubdir:
			{
				match(LITERAL_psiStubsTargetSubdir);
				match(EQ);
				stubDirName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setPsiStubsTargetSubdir(stubDirName.getText());
				break;
			}
			case LITERAL_testTargetSubdir:
			{
				match(LITERAL_testTargetSubdir);
				match(EQ);
				testDirName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setTestTargetSubdir(testDirName.getText());
				break;
			}
			case LITERAL_semanticVisitorClassName:
			{
				match(LITERAL_semanticVisitorClassName);
				match(EQ);
				semanticVisitorName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setSemanticVisitorClassName(semanticVisitorName.getText());
				break;
			}
			case LITERAL_hierarchicalSemanticVisitorClassName:
			{
				match(LITERAL_hierarchicalSemanticVisitorClassName);
				match(EQ);
				hierarchicalSemanticVisitorName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setHierarchicalSemanticVisitorClassName(hierarchicalSemanticVisitorName.getText());
				break;
			}
			case LITERAL_separateHierarchies:
			{
				match(LITERAL_separateHierarchies);
				match(SEMI);
				g.getOptions().setSeparateHierarchies(true);
				break;
			}
			case LITERAL_tokenBitsetThreshold:
			{
				match(LITERAL_tokenBitsetThreshold);
				match(EQ);
				tokenBitsetThresh = LT(1);
				match(INT_LITERAL);
				match(SEMI);
				// Integer.parseInt throws NumberFormatException, not a RecognitionException, when
				// the digits exceed the int range (for example 3000000000). It leaves this method
				// as an unchecked exception.
				g.getOptions().setTokenBitsetThreshold(Integer.parseInt(tokenBitsetThresh.getText()));
				break;
			}
			case LITERAL_suppressVisitor:
			{
				match(LITERAL_suppressVisitor);
				match(SEMI);
				g.getOptions().suppressVisitor();
				break;
			}
			case LITERAL_elementTypeBaseClass:
			{
				match(LITERAL_elementTypeBaseClass);
				match(EQ);
				elementTypeBaseClassValue = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setElementTypeBaseClass(elementTypeBaseClassValue.getText());
				break;
			}
			case LITERAL_publicChildRolePrefix:
			{
				match(LITERAL_publicChildRolePrefix);
				match(EQ);
				publicChildRolePrefix = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setPublicChildRolePrefix(publicChildRolePrefix.getText());
				break;
			}
			case LITERAL_publicChildRoleClass:
			{
				match(LITERAL_publicChildRoleClass);
				match(EQ);
				publicChildRoleClass = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setPublicChildRoleClass(publicChildRoleClass.getText());
				break;
			}
			case LITERAL_generateWorkingPsi:
			{
				match(LITERAL_generateWorkingPsi);
				match(SEMI);
				g.getOptions().setGenerateWorkingPsi(true);
				break;
			}
			case LITERAL_parserMessagesClass:
			{
				match(LITERAL_parserMessagesClass);
				match(EQ);
				parserMessagesClass = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				g.getOptions().setParserMessagesClass(parserMessagesClass.getText());
				break;
			}
			default:
			{
				// An unrecognised key does not throw at this point. It leaves the loop, and the
				// following match(RBRACE) reports the mismatch at that token. An empty block { }
				// is accepted.
				break _loop8;
			}
			}
		} while (true);
		}
		match(RBRACE);
	}
	
	/**
	 * Reads paths { alias = <...>; ... } with zero or more entries. Each alias and its element
	 * list go to g.createPath as soon as its SEMI is matched, so entries are registered in source
	 * order and a repeated alias is passed to createPath again.
	 */
	public final void commonPathDefinition(
		Grammar g
	) throws RecognitionException, TokenStreamException {
		
		Token  pathAlias = null;
		List pExpr = null;
		
		match(LITERAL_paths);
		match(LBRACE);
		{
		_loop11:
		do {
			if ((LA(1)==IDENT)) {
				pathAlias = LT(1);
				match(IDENT);
				match(EQ);
				// pathExpr returns Pair(name, roleConstant) entries in source order. For example,
				// <A/B:R> gives [(A, null), (B, R)].
				pExpr=pathExpr();
				match(SEMI);
				g.createPath(pathAlias.getText(), pExpr);
			}
			else {
				break _loop11;
			}
			
		} while (true);
		}
		match(RBRACE);
	}
	
	/**
	 * Parses one definition in a fixed order: modifiers, IDENT name, optional {role params},
	 * optional [params], optional options block, optional extras block, optional colon and rule,
	 * then SEMI. An example is private Foo {x} [token T] options { customImpl; } : A B ;. Modifier
	 * flags are applied only after the closing SEMI, so ntOptions, ntExtras and rule see the
	 * nonterminal before its modifiers are set.
	 */
	public final Nonterminal  nonTerminalDefinition(
		Grammar g
	) throws RecognitionException, TokenStreamException {
		Nonterminal nt = null;
		
		Token  pr = null;
		Token  abstr = null;
		Token  intf = null;
		Token  error = null;
		Token  noerror = null;
		Token  n = null;
		
								// r stays null when the definition has no colon part, as in Foo ;,
								// and the abstract check at the end relies on that.
								Rule r = null;
								ArrayList params = new ArrayList(); // list of NonterminalParameter's
								ArrayList<String> roleParams = new ArrayList<String>(); // list of role parameter names
							
		
		{
		_loop14:
		do {
			// Modifiers may come in any order and may repeat. A repeat only replaces the stored
			// token, so abstract abstract Foo behaves like abstract Foo, because later code only
			// tests each token for null.
			switch ( LA(1)) {
			case LITERAL_private:
			{
				pr = LT(1);
				match(LITERAL_private);
				break;
			}
			case LITERAL_abstract:
			{
				abstr = LT(1);
				match(LITERAL_abstract);
				break;
			}
			case LITERAL_interface:
			{
				intf = LT(1);
				match(LITERAL_interface);
				break;
			}
			case LITERAL_errorhandling:
			{
				error = LT(1);
				match(LITERAL_errorhandling);
				break;
			}
			case LITERAL_noerrorhandling:
			{
				noerror = LT(1);
				match(LITERAL_noerrorhandling);
				break;
			}
			default:
			{
				break _loop14;
			}
			}
		} while (true);
		}
		n = LT(1);
		match(IDENT);
		// The Nonterminal is fetched by name before the rest of the definition is read. ntOptions,
		// ntExtras and the final setters therefore all act on this same object.
		nt = g.getNonterminal(n.getText());
		{
		switch ( LA(1)) {
		case LITERAL_options:
		case SEMI:
		case LBRACKET:
		case COLON:
		case LITERAL_extras:
		{
			break;
		}
		case LBRACE:
		{
			match(LBRACE);
			// Role parameter names collected here are only attached at the end, and only if the
			// nonterminal turns out to be private.
			roleParamDef(roleParams);
			{
			_loop18:
			do {
				if ((LA(1)==COMMA)) {
					match(COMMA);
					roleParamDef(roleParams);
				}
				else {
					break _loop18;
				}
				
			} while (true);
			}
			match(RBRACE);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case LITERAL_options:
		case SEMI:
		case COLON:
		case LITERAL_extras:
		{
			break;
		}
		case LBRACKET:
		{
			match(LBRACKET);
			// Each paramDef call appends one NonterminalParameter. The first call is
			// unconditional, so empty brackets [] throw in paramDef.
			paramDef(params, g);
			{
			_loop21:
			do {
				if ((LA(1)==COMMA)) {
					match(COMMA);
					paramDef(params, g);
				}
				else {
					break _loop21;
				}
				
			} while (true);
			}
			match(RBRACKET);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case SEMI:
		case COLON:
		case LITERAL_extras:
		{
			break;
		}
		case LITERAL_options:
		{
			ntOptions(nt);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case SEMI:
		case COLON:
		{
			break;
		}
		case LITERAL_extras:
		{
			ntExtras(g, nt);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case SEMI:
		{
			break;
		}
		case COLON:
		{
			match(COLON);
			// r becomes the root of this nonterminal's rule tree. Without the colon it stays null.
			r=rule(g, nt);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(SEMI);
		// Default error handling from the options block is applied first, and only to nonterminals
		// not marked interface; the explicit modifiers below run afterwards and override it.
		// Parameters are set only when at least one was given, so a definition without brackets
		// never calls setParameters here.
		nt.setSourceLine(n.getLine()); nt.setRule(r); if (params.size() > 0) nt.setParameters((NonterminalParameter[])params.toArray(new NonterminalParameter [params.size()]));if (intf != null) { nt.setIsInterface(true);} if (g.getOptions().isDefaultErrorHandling() && intf == null) nt.setErrorHandling(true);
		if (pr != null)	 { nt.setPrivate(true); }
		if (abstr != null) { nt.setAbstract(true); }
		if (error != null) { nt.setErrorHandling(true); }
		// noerrorhandling is applied after errorhandling, so a definition carrying both ends up
		// with error handling off. It also undoes the default set above.
		if (noerror != null) { nt.setErrorHandling(false); }
		// This has to come after setAbstract. An abstract definition with no colon part, such as
		// abstract Expr;, gets an AbstractRule instead of a null rule, while an abstract
		// definition that has a rule keeps it.
		if (nt.isAbstract() && r == null) nt.setRule(new AbstractRule());
		// Role parameters on a non-private nonterminal are not a parse error. A diagnostic naming
		// the source line is added to the Grammar, the names are dropped, and parsing continues.
		// The private test reads the flag set just above, so this block must stay after
		// setPrivate.
		if (roleParams.size() > 0) {
		if (!nt.isPrivate())
		{	g.getDiagnostics().addError("line " + n.getLine() + ": role parameters are allowed in private nonterminals only"); }
		else nt.setRoleParameters(roleParams.toArray(new String[roleParams.size()]));;
								}
			return nt;
	}
	
	/**
	 * Reads interfaces { definitions } using the same nonTerminalDefinition as the main section,
	 * then marks each result with setSemanticDeclaration. An empty section is accepted, and RBRACE
	 * is required once a token outside _tokenSet_0 ends the loop.
	 */
	public final void interfacesSection(
		Grammar g
	) throws RecognitionException, TokenStreamException {
		
		Nonterminal nt = null;
		
		match(LITERAL_interfaces);
		match(LBRACE);
		{
		_loop29:
		do {
			if ((_tokenSet_0.member(LA(1)))) {
				nt=nonTerminalDefinition(g);
				// This is called after nonTerminalDefinition has applied all modifiers and the
				// rule, so within this parser it is the last change made to the nonterminal.
				nt.setSemanticDeclaration();	
			}
			else {
				break _loop29;
			}
			
		} while (true);
		}
		match(RBRACE);
	}
	
	/**
	 * Parses < elem (/ elem)* >. At least one element is required: <> throws in pathExprElem at
	 * match(IDENT). The returned list of Pair goes to commonPathDefinition and advGetterDef.
	 */
	public final ArrayList  pathExpr() throws RecognitionException, TokenStreamException {
		ArrayList list =  new ArrayList();;
		
		match(LT);
		pathExprElem(list);
		{
		_loop36:
		do {
			if ((LA(1)==SLASH)) {
				match(SLASH);
				pathExprElem(list);
			}
			else {
				break _loop36;
			}
			
		} while (true);
		}
		match(GT);
		return list;
	}
	
	/**
	 * Joins IDENT (DOT IDENT)* into one dotted name: the tokens a . b . c give a.b.c. The DOT
	 * tokens themselves are not read for text; a dot is inserted before each later part.
	 */
	public final String  typename() throws RecognitionException, TokenStreamException {
		String s = "";Token  id = null;
		Token  id1 = null;
		
		id = LT(1);
		match(IDENT);
		s += id.getText();
		{
		_loop41:
		do {
			if ((LA(1)==DOT)) {
				match(DOT);
				id1 = LT(1);
				match(IDENT);
				s += "." + id1.getText();
			}
			else {
				break _loop41;
			}
			
		} while (true);
		}
		return s;
	}
	
	/**
	 * Reads one bracketed parameter in one of three forms, chosen by its first token. token NAME
	 * gives a parameter with a null Terminal. Sym name gives a parameter bound to the terminal or
	 * nonterminal called Sym. A STRING_LITERAL type followed by a name gives a parameter carrying
	 * that type text.
	 */
	public final void paramDef(
		ArrayList params, Grammar g
	) throws RecognitionException, TokenStreamException {
		
		Token  anonName = null;
		Token  symName = null;
		Token  refName = null;
		Token  typeName = null;
		Token  paramName = null;
		
		switch ( LA(1)) {
		case LITERAL_token:
		{
			match(LITERAL_token);
			anonName = LT(1);
			match(IDENT);
			params.add(new NonterminalParameter(anonName.getText(), (Terminal)null));
			break;
		}
		case IDENT:
		{
			symName = LT(1);
			match(IDENT);
			refName = LT(1);
			match(IDENT);
			// Symbol.isTerminalName decides from the name alone, so Sym is looked up as a terminal
			// or a nonterminal through g, with no separate check here that it was defined.
			if (Symbol.isTerminalName(symName.getText()))
			{ params.add(new NonterminalParameter(refName.getText(), g.getTerminal(symName.getText()))); }
			else
			{ params.add(new NonterminalParameter(refName.getText(), g.getNonterminal(symName.getText()))); }
			break;
		}
		case STRING_LITERAL:
		{
			typeName = LT(1);
			match(STRING_LITERAL);
			paramName = LT(1);
			match(IDENT);
			params.add(new NonterminalParameter(paramName.getText(), typeName.getText()));
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
	}
	
	/**
	 * Role parameters in a definition header are bare IDENTs. Unlike roleParam at use sites, no @
	 * form and no string form are accepted.
	 */
	public final void roleParamDef(
		ArrayList<String> l
	) throws RecognitionException, TokenStreamException {
		
		Token  paramName = null;
		
		paramName = LT(1);
		match(IDENT);
		l.add(paramName.getText());
	}
	
	/**
	 * Reads per-nonterminal options in the same loop shape as optionsDefinition: any order,
	 * repeats allowed, the first unknown token ends the loop and RBRACE is then required. Most
	 * entries are flags written as key SEMI. The others take EQ STRING_LITERAL, except result (EQ
	 * IDENT), multilevel and customFollows.
	 */
	public final void ntOptions(
		Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		
		Token  customVisit = null;
		Token  interfaceName = null;
		Token  elementType = null;
		Token  elementTypeSet = null;
		Token  stubBase = null;
		Token  id = null;
		Token  interfaceBase = null;
		
		match(LITERAL_options);
		match(LBRACE);
		{
		_loop44:
		do {
			switch ( LA(1)) {
			case LITERAL_customImpl:
			{
				match(LITERAL_customImpl);
				match(SEMI);
				nt.setCustomImpl(true);
				break;
			}
			case LITERAL_customInterface:
			{
				match(LITERAL_customInterface);
				match(SEMI);
				nt.setCustomInterface(true);
				break;
			}
			case LITERAL_customVisit:
			{
				match(LITERAL_customVisit);
				match(EQ);
				customVisit = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				nt.setCustomVisit(customVisit.getText());
				break;
			}
			case LITERAL_customNavigator:
			{
				match(LITERAL_customNavigator);
				match(SEMI);
				nt.setCustomNavigator(true);
				break;
			}
			case LITERAL_customConstructor:
			{
				match(LITERAL_customConstructor);
				match(SEMI);
				nt.setCustomConstructor(true);
				break;
			}
			case LITERAL_customToString:
			{
				match(LITERAL_customToString);
				match(SEMI);
				nt.setCustomToString(true);
				break;
			}
			case LITERAL_interfaceName:
			{
				match(LITERAL_interfaceName);
				match(EQ);
				interfaceName = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				nt.setInterfaceName(interfaceName.getText());
				break;
			}
			case LITERAL_elementType:
			{
				match(LITERAL_elementType);
				match(EQ);
				elementType = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				nt.setCustomElementType(elementType.getText());
				break;
			}
			case LITERAL_elementTypeSet:
			{
				match(LITERAL_elementTypeSet);
				match(EQ);
				elementTypeSet = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				nt.setCustomElementTypeSet(elementTypeSet.getText());
				break;
			}
			case LITERAL_stubBase:
			{
				match(LITERAL_stubBase);
				match(EQ);
				stubBase = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				nt.setStubBase(stubBase.getText());
				break;
			}
			case LITERAL_fakeStub:
			{
				match(LITERAL_fakeStub);
				match(SEMI);
				nt.setFakeStub(true);
				break;
			}
			case LITERAL_result:
			{
				match(LITERAL_result);
				match(EQ);
				id = LT(1);
				match(IDENT);
				match(SEMI);
				// The name is resolved through nt.getGrammar(), because this method receives only
				// the nonterminal and no Grammar parameter.
				nt.setResultNonterminal(nt.getGrammar().getNonterminal(id.getText()));
				break;
			}
			// multilevel : ( level ; level ... ) ; creates one MultilevelParserGenerator for this
			// entry, and each parsingLevel call adds one level to it in source order. For example,
			// ( "add" A, B ; "mul" C ) adds two levels, the first with two elements.
			case LITERAL_multilevel:
			{
				match(LITERAL_multilevel);
				match(COLON);
				match(LPAREN);
				
												                                MultilevelParserGenerator generator = new MultilevelParserGenerator(nt);
												                        
				parsingLevel(nt.getGrammar(), generator);
				{
				_loop48:
				do {
					if ((LA(1)==SEMI)) {
						match(SEMI);
						parsingLevel(nt.getGrammar(), generator);
					}
					else {
						break _loop48;
					}
					
				} while (true);
				}
				match(RPAREN);
				match(SEMI);
				break;
			}
			case LITERAL_interfaceBaseName:
			{
				match(LITERAL_interfaceBaseName);
				match(EQ);
				interfaceBase = LT(1);
				match(STRING_LITERAL);
				match(SEMI);
				nt.setInterfaceBase(interfaceBase.getText());
				break;
			}
			// customFollows : elem (, elem)* ; needs at least one element. Each element starts
			// with PLUS or MINUS and is added to one of nt's two follow lists.
			case LITERAL_customFollows:
			{
				match(LITERAL_customFollows);
				match(COLON);
				customFollowsElem(nt);
				{
				_loop50:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						customFollowsElem(nt);
					}
					else {
						break _loop50;
					}
					
				} while (true);
				}
				match(SEMI);
				break;
			}
			case LITERAL_customParseFunction:
			{
				match(LITERAL_customParseFunction);
				match(SEMI);
				nt.setCustomParseFunction();
				break;
			}
			case LITERAL_noInternalParseFunction:
			{
				match(LITERAL_noInternalParseFunction);
				match(SEMI);
				nt.setNoInternalParseFunction();
				break;
			}
			case LITERAL_hasSemanticInterface:
			{
				match(LITERAL_hasSemanticInterface);
				match(SEMI);
				nt.setHasExternalSemanticInterface();
				break;
			}
			case LITERAL_noInterface:
			{
				match(LITERAL_noInterface);
				match(SEMI);
				nt.setNoInterface();
				break;
			}
			case LITERAL_parsingContext:
			{
				match(LITERAL_parsingContext);
				match(SEMI);
				nt.setParsingContext(true);
				break;
			}
			case LITERAL_expectedSymbol:
			{
				match(LITERAL_expectedSymbol);
				match(SEMI);
				nt.setExpectedSymbol(true);
				break;
			}
			default:
			{
				break _loop44;
			}
			}
		} while (true);
		}
		match(RBRACE);
	}
	
	/**
	 * Reads extras { get {...}; ... }. advGetterDef builds each getter, which is then added to the
	 * nonterminal's generation info in source order. An empty block is accepted.
	 */
	public final void ntExtras(
		Grammar g, Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		
		GeneratedAdvancedGetter advGetter = null;
		
		match(LITERAL_extras);
		match(LBRACE);
		{
		_loop53:
		do {
			if ((LA(1)==LITERAL_get)) {
				advGetter=advGetterDef(g, nt);
				match(SEMI);
				nt.getGenerationInfo().addAdvancedGetter(advGetter);
			}
			else {
				break _loop53;
			}
			
		} while (true);
		}
		match(RBRACE);
	}
	
	/**
	 * This is the alternation level: one or more rule25 parts separated by BAR.
	 */
	public final Rule  rule(
		Grammar g, Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		Rule result=null;
		
		Token  bar = null;
		
		OrRule or = null;
		Rule r1;
		
		
		r1=rule25(g, nt);
		result = r1;
		{
		_loop58:
		do {
			if ((LA(1)==BAR)) {
				bar = LT(1);
				match(BAR);
				r1=rule25(g, nt);
				// The OrRule is created only at the first BAR, so a rule without BAR returns its
				// single part unwrapped. For A B | C | D, the sequence A B is moved into the new
				// OrRule, then C and D are added, giving three sub-rules. The OrRule's source line
				// is that of the first BAR.
				if (or == null) {or = new OrRule(); or.setSourceLine(bar.getLine()); or.addSubRule(result); result = or;};
				or.addSubRule(r1);
			}
			else {
				break _loop58;
			}
			
		} while (true);
		}
		return result;
	}
	
	/**
	 * Reads an IDENT with an optional : IDENT role constant, and the Pair stores null when no role
	 * constant is given. Only SLASH, GT or COLON may follow the name; anything else throws.
	 */
	public final void pathExprElem(
		ArrayList list
	) throws RecognitionException, TokenStreamException {
		
		Token  id = null;
		Token  roleConstant = null;
		
		id = LT(1);
		match(IDENT);
		{
		switch ( LA(1)) {
		case SLASH:
		case GT:
		{
			break;
		}
		case COLON:
		{
			match(COLON);
			roleConstant = LT(1);
			match(IDENT);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		list.add(new Pair(id.getText(), roleConstant == null ? null : roleConstant.getText()));
	}
	
	/**
	 * Parses get { methodName = STR path = <...> [interface = STR] [isCached] [returnType = STR]
	 * [hidden = STR] }. The optional parts must come in exactly that order, so for example
	 * isCached placed before interface throws. The SEMI after the closing brace is matched by
	 * ntExtras.
	 */
	public final GeneratedAdvancedGetter  advGetterDef(
		Grammar g, Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		GeneratedAdvancedGetter genAdvGetter = null;
		
		Token  name = null;
		Token  iface = null;
		Token  cached = null;
		Token  returnType = null;
		Token  hidden = null;
		
		List path = null;
		
		
		match(LITERAL_get);
		match(LBRACE);
		match(LITERAL_methodName);
		match(EQ);
		name = LT(1);
		match(STRING_LITERAL);
		match(LITERAL_path);
		match(EQ);
		path=pathExpr();
		{
		switch ( LA(1)) {
		case LITERAL_interface:
		{
			match(LITERAL_interface);
			match(EQ);
			iface = LT(1);
			match(STRING_LITERAL);
			break;
		}
		case RBRACE:
		case LITERAL_isCached:
		case LITERAL_returnType:
		case LITERAL_hidden:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case LITERAL_isCached:
		{
			cached = LT(1);
			match(LITERAL_isCached);
			break;
		}
		case RBRACE:
		case LITERAL_returnType:
		case LITERAL_hidden:
		{
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case RBRACE:
		case LITERAL_hidden:
		{
			break;
		}
		case LITERAL_returnType:
		{
			match(LITERAL_returnType);
			match(EQ);
			returnType = LT(1);
			match(STRING_LITERAL);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case RBRACE:
		{
			break;
		}
		case LITERAL_hidden:
		{
			match(LITERAL_hidden);
			match(EQ);
			hidden = LT(1);
			match(STRING_LITERAL);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(RBRACE);
		// The constructor is chosen by whether returnType was given, and both receive a fresh path
		// from g.createPath(path). hidden is true only when the token text is exactly true; any
		// other text, or no hidden entry, gives false.
		if (returnType == null) { genAdvGetter = new GeneratedAdvancedGetter(g, nt, name.getText(), g.createPath(path), iface == null ? null : iface.getText(), hidden != null && hidden.getText().equals("true")); }
									else { genAdvGetter = new GeneratedAdvancedGetter(g, nt, name.getText(), g.createPath(path), returnType.getText(), iface == null ? null : iface.getText(), hidden != null && hidden.getText().equals("true")); }
									// The getter's source line is the line of its method name
									// token, and isCached is simply whether the isCached keyword
									// appeared.
									genAdvGetter.setSourceLine(name.getLine());
									genAdvGetter.setIsCached(cached != null);
									return genAdvGetter;
	}
	
	/**
	 * Reads one level: a STRING_LITERAL name followed by one or more comma-separated level
	 * elements, which go to generator.addLevel as an array in source order. The surrounding
	 * LPAREN, SEMI separators and RPAREN are matched by ntOptions.
	 */
	public final void parsingLevel(
		Grammar g, MultilevelParserGenerator generator
	) throws RecognitionException, TokenStreamException {
		
		Token  name = null;
		
		ArrayList levelElements = new ArrayList();
		
		
		name = LT(1);
		match(STRING_LITERAL);
		levelElement(g, levelElements);
		{
		_loop62:
		do {
			if ((LA(1)==COMMA)) {
				match(COMMA);
				levelElement(g, levelElements);
			}
			else {
				break _loop62;
			}
			
		} while (true);
		}
		
										generator.addLevel(name.getText(), (LevelElement[])levelElements.toArray(new LevelElement[0]));
										
	}
	
	/**
	 * PLUS then a name adds a TerminalOccurence to getAdditionalFollows, and MINUS then a name
	 * adds one to getNotInFollows. The terminal is looked up through nt.getGrammar(), and any
	 * other first token throws.
	 */
	public final void customFollowsElem(
		Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		
		Token  followName = null;
		Token  notInName = null;
		
		switch ( LA(1)) {
		case PLUS:
		{
			match(PLUS);
			followName = LT(1);
			match(IDENT);
			nt.getAdditionalFollows().add(new TerminalOccurence(nt.getGrammar().getTerminal(followName.getText())));
			break;
		}
		case MINUS:
		{
			match(MINUS);
			notInName = LT(1);
			match(IDENT);
			nt.getNotInFollows().add(new TerminalOccurence(nt.getGrammar().getTerminal(notInName.getText())));
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
	}
	
	/**
	 * An optional "righta" may precede the nonterminal name. The associativity argument
	 * is 1 with it and 0 without.
	 */
	public final void levelElement(
		Grammar g, ArrayList elements
	) throws RecognitionException, TokenStreamException {
		
		Token  rightAssoc = null;
		Token  id = null;
		
		{
		switch ( LA(1)) {
		case IDENT:
		{
			break;
		}
		case LITERAL_righta:
		{
			rightAssoc = LT(1);
			match(LITERAL_righta);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		id = LT(1);
		match(IDENT);
		// The nonterminal is looked up through g, and LevelElement.LEFTA is chosen whenever righta
		// is absent.
		elements.add(new LevelElement(g.getNonterminal(id.getText()), rightAssoc == null ? LevelElement.LEFTA : LevelElement.RIGHTA));
	}
	
	/**
	 * This is the sequence level: one or more rule50 elements with no separator. Another element
	 * is read while LA(1) is in _tokenSet_1.
	 */
	public final Rule  rule25(
		Grammar g, Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		Rule result=null;
		
		
		SequenceRule seq = null;
		Rule r1;
		
		
		r1=rule50(g, nt);
		result = r1;
		{
		_loop65:
		do {
			if ((_tokenSet_1.member(LA(1)))) {
				r1=rule50(g, nt);
				// The SequenceRule is created only when a second element arrives, just as the
				// OrRule is in rule, so a single element returns unwrapped. For A B C the result
				// is one SequenceRule holding A, B and C, and no source line is set on it here.
				if (seq == null) {seq = new SequenceRule(); seq.addSubRule(result); result = seq;};
				seq.addSubRule(r1);
			}
			else {
				break _loop65;
			}
			
		} while (true);
		}
		return result;
	}
	
	/**
	 * An element is either a rule75 primary followed by at most one postfix token, or LIST item
	 * SEP terminal with an optional role.
	 */
	public final Rule  rule50(
		Grammar g, Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		Rule result=null;
		
		Role role = null;
		Token  trm = null;
		
		
		switch ( LA(1)) {
		case IDENT:
		case LPAREN:
		case EXCLAMATION:
		case SHARP:
		case AMPERSAND:
		case LITERAL_errorIfNonNull:
		{
			result=rule75(g, nt);
			{
			// Only one postfix token is consumed: PLUS wraps the rule in PositiveStarRule, STAR in
			// StarRule, QUESTION_QUESTION in QuestionWithRollbackRule and QUESTION in
			// QuestionRule. A second postfix, or any token outside the listed followers, throws
			// here.
			switch ( LA(1)) {
			case SEMI:
			case IDENT:
			case LPAREN:
			case RPAREN:
			case BAR:
			case LITERAL_LIST:
			case EXCLAMATION:
			case SHARP:
			case AMPERSAND:
			case LITERAL_errorIfNonNull:
			{
				break;
			}
			case PLUS:
			{
				match(PLUS);
				result = new PositiveStarRule(result);
				break;
			}
			case STAR:
			{
				match(STAR);
				result = new StarRule(result);
				break;
			}
			case QUESTION_QUESTION:
			{
				match(QUESTION_QUESTION);
				result = new QuestionWithRollbackRule(result);
				break;
			}
			case QUESTION:
			{
				match(QUESTION);
				result = new QuestionRule(result);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		case LITERAL_LIST:
		{
			match(LITERAL_LIST);
			result=rule75(g, nt);
			match(LITERAL_SEP);
			trm = LT(1);
			match(IDENT);
			{
			switch ( LA(1)) {
			case SEMI:
			case IDENT:
			case LPAREN:
			case RPAREN:
			case BAR:
			case LITERAL_LIST:
			case EXCLAMATION:
			case SHARP:
			case AMPERSAND:
			case LITERAL_errorIfNonNull:
			{
				break;
			}
			case LT:
			{
				role=roleDef();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The separator name is looked up as a terminal, and role stays null when no role
			// follows it. This branch has no postfix cases, so PLUS or STAR after SEP name throws.
			result = new ListRule(result, g.getTerminal(trm.getText()), role);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return result;
	}
	
	/**
	 * This is the primary level: either a single symbol through rule100, or a full rule in
	 * parentheses, optionally preceded by EXCLAMATION. Calling back into rule is what allows
	 * alternations and sequences nested inside parentheses.
	 */
	public final Rule  rule75(
		Grammar g, Nonterminal nt
	) throws RecognitionException, TokenStreamException {
		Rule result=null;
		
		Token e = null;
		
		switch ( LA(1)) {
		case IDENT:
		case SHARP:
		case AMPERSAND:
		case LITERAL_errorIfNonNull:
		{
			result=rule100(g, nt);
			break;
		}
		case LPAREN:
		case EXCLAMATION:
		{
			{
			switch ( LA(1)) {
			case LPAREN:
			{
				break;
			}
			case EXCLAMATION:
			{
				e = LT(1);
				match(EXCLAMATION);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			match(LPAREN);
			result=rule(g, nt);
			match(RPAREN);
			// setUserSkipInTree goes onto whatever rule came back. For a one-element group that is
			// the element itself rather than a wrapper, so EXCLAMATION (A) marks the rule for A
			// directly.
			if (e != null) result.setUserSkipInTree();
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return result;
	}
	
	/**
	 * Parses < [EXCLAMATION] [@]constant [, [@]getter [, name = value ...]] >. Without a getter
	 * the short Role constructor is used. With a getter the long form also receives the getter's @
	 * flag and the named parameters, which may be an empty array.
	 */
	public final Role  roleDef() throws RecognitionException, TokenStreamException {
		Role role = null;
		
		
		ArrayList namedParams = new ArrayList();
		
		Token  lt = null;
		Token  essential = null;
		Token  atConstant = null;
		Token  constant = null;
		Token  atGetter = null;
		Token  getter = null;
		
		lt = LT(1);
		match(LT);
		{
		switch ( LA(1)) {
		case IDENT:
		case AT:
		{
			break;
		}
		case EXCLAMATION:
		{
			essential = LT(1);
			match(EXCLAMATION);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		{
		switch ( LA(1)) {
		case IDENT:
		{
			break;
		}
		case AT:
		{
			atConstant = LT(1);
			match(AT);
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		constant = LT(1);
		match(IDENT);
		{
		switch ( LA(1)) {
		case GT:
		{
			break;
		}
		case COMMA:
		{
			match(COMMA);
			{
			switch ( LA(1)) {
			case IDENT:
			{
				break;
			}
			case AT:
			{
				atGetter = LT(1);
				match(AT);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			getter = LT(1);
			match(IDENT);
			{
			switch ( LA(1)) {
			case COMMA:
			{
				match(COMMA);
				namedParam(namedParams);
				{
				_loop76:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						namedParam(namedParams);
					}
					else {
						break _loop76;
					}
					
				} while (true);
				}
				break;
			}
			case GT:
			{
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
		match(GT);
		// Trace of <@K, g, a = @b>: the constant is K with its @ flag set, the getter is g without
		// its flag, and there is one named parameter a that refers to b. The role's source line is
		// that of the opening LT token.
		if (getter == null)
								role = new Role(essential != null, constant.getText(), atConstant != null);
							else
								role = new Role(essential != null, constant.getText(), getter.getText(), atConstant != null, 
															atGetter != null,
															namedParams == null ? null : (Role.NamedParameter[])namedParams.toArray(new Role.NamedParameter[namedParams.size()]));
														
								 role.setSourceLine(lt.getLine());
								
		return role;
	}
	
	/**
	 * Reads a single symbol in one of three forms, chosen by LA(1): a terminal or nonterminal
	 * reference with an optional SHARP label COLON prefix, a phantom reference after AMPERSAND, or
	 * errorIfNonNull [ names : message ].
	 */
	public final Rule  rule100(
		Grammar g, Nonterminal n
	) throws RecognitionException, TokenStreamException {
		Rule r=null;
		
		Token  label = null;
		Token  name = null;
		Token  specialChecking = null;
		Token  id = null;
		Token  errorMessage = null;
		
		ArrayList params = new ArrayList();
									ArrayList<String> roleParams = new ArrayList<String>(); // list of role parameter names
								
		Role role = null;
		
		
		switch ( LA(1)) {
		case IDENT:
		case SHARP:
		{
			{
			switch ( LA(1)) {
			case IDENT:
			{
				break;
			}
			case SHARP:
			{
				match(SHARP);
				label = LT(1);
				match(IDENT);
				match(COLON);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The suffixes after the name are optional but fixed in order: ANTIAP IDENT, then a
			// role, then { role params }, then [ params ]. For example, a role written after the
			// brackets throws in rule50, whose follower switch has no LT case.
			name = LT(1);
			match(IDENT);
			{
			switch ( LA(1)) {
			case LBRACE:
			case SEMI:
			case IDENT:
			case LBRACKET:
			case LT:
			case LPAREN:
			case RPAREN:
			case PLUS:
			case BAR:
			case LITERAL_LIST:
			case LITERAL_SEP:
			case STAR:
			case QUESTION_QUESTION:
			case QUESTION:
			case EXCLAMATION:
			case SHARP:
			case AMPERSAND:
			case LITERAL_errorIfNonNull:
			{
				break;
			}
			case ANTIAP:
			{
				match(ANTIAP);
				specialChecking = LT(1);
				match(IDENT);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case LBRACE:
			case SEMI:
			case IDENT:
			case LBRACKET:
			case LPAREN:
			case RPAREN:
			case PLUS:
			case BAR:
			case LITERAL_LIST:
			case LITERAL_SEP:
			case STAR:
			case QUESTION_QUESTION:
			case QUESTION:
			case EXCLAMATION:
			case SHARP:
			case AMPERSAND:
			case LITERAL_errorIfNonNull:
			{
				break;
			}
			case LT:
			{
				role=roleDef();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case SEMI:
			case IDENT:
			case LBRACKET:
			case LPAREN:
			case RPAREN:
			case PLUS:
			case BAR:
			case LITERAL_LIST:
			case LITERAL_SEP:
			case STAR:
			case QUESTION_QUESTION:
			case QUESTION:
			case EXCLAMATION:
			case SHARP:
			case AMPERSAND:
			case LITERAL_errorIfNonNull:
			{
				break;
			}
			case LBRACE:
			{
				match(LBRACE);
				roleParam(roleParams);
				{
				_loop93:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						roleParam(roleParams);
					}
					else {
						break _loop93;
					}
					
				} while (true);
				}
				match(RBRACE);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			{
			switch ( LA(1)) {
			case SEMI:
			case IDENT:
			case LPAREN:
			case RPAREN:
			case PLUS:
			case BAR:
			case LITERAL_LIST:
			case LITERAL_SEP:
			case STAR:
			case QUESTION_QUESTION:
			case QUESTION:
			case EXCLAMATION:
			case SHARP:
			case AMPERSAND:
			case LITERAL_errorIfNonNull:
			{
				break;
			}
			case LBRACKET:
			{
				match(LBRACKET);
				param(params);
				{
				_loop97:
				do {
					if ((LA(1)==COMMA)) {
						match(COMMA);
						param(params);
					}
					else {
						break _loop97;
					}
					
				} while (true);
				}
				match(RBRACKET);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// Whether the name is a terminal or a nonterminal is decided from the name alone by
			// Symbol.isTerminalName. The ANTIAP name goes only to TerminalRule, params and role
			// params go only to NonterminalRule, and label and role go to both.
			if (Symbol.isTerminalName(name.getText()))
									{ r = new TerminalRule(g.getTerminal(name.getText()), label != null ? label.getText() : null, role, specialChecking != null ? specialChecking.getText() : null); }
								else
									{ Nonterminal nt = g.getNonterminal(name.getText());
										r = new NonterminalRule(nt, label != null ? label.getText() : null, (String[])params.toArray(new String[params.size()]), role, roleParams.toArray(new String[roleParams.size()])); }; 							r.setSourceLine(name.getLine())
								;
			break;
		}
		case AMPERSAND:
		{
			match(AMPERSAND);
			id = LT(1);
			match(IDENT);
			{
			switch ( LA(1)) {
			case SEMI:
			case IDENT:
			case LPAREN:
			case RPAREN:
			case PLUS:
			case BAR:
			case LITERAL_LIST:
			case LITERAL_SEP:
			case STAR:
			case QUESTION_QUESTION:
			case QUESTION:
			case EXCLAMATION:
			case SHARP:
			case AMPERSAND:
			case LITERAL_errorIfNonNull:
			{
				break;
			}
			case LT:
			{
				role=roleDef();
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			// The phantom name is kept as raw text and is not resolved through g. The rule's
			// source line is the line of that name.
			r = new PhantomRule(id.getText(), role); r.setSourceLine(id.getLine());
			break;
		}
		case LITERAL_errorIfNonNull:
		{
			// At least one name is required before the colon. The rule's source line comes from
			// the message token, not from the keyword.
			match(LITERAL_errorIfNonNull);
			match(LBRACKET);
			param(params);
			{
			_loop88:
			do {
				if ((LA(1)==COMMA)) {
					match(COMMA);
					param(params);
				}
				else {
					break _loop88;
				}
				
			} while (true);
			}
			match(COLON);
			errorMessage = LT(1);
			match(STRING_LITERAL);
			match(RBRACKET);
			r = new ErrorIfNonNullRule((String[])params.toArray(new String[params.size()]), errorMessage.getText()); r.setSourceLine(errorMessage.getLine());
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		return r;
	}
	
	/**
	 * Appends the IDENT text. It serves both the argument lists after a nonterminal reference and
	 * the names inside errorIfNonNull.
	 */
	public final void param(
		ArrayList params
	) throws RecognitionException, TokenStreamException {
		
		Token  id = null;
		
		id = LT(1);
		match(IDENT);
		params.add(id.getText());
	}
	
	public final void namedParam(
		ArrayList namedParams
	) throws RecognitionException, TokenStreamException {
		
		Token  paramName = null;
		Token  paramValue = null;
		Token  at = null;
		Token  paramValueRef = null;
		
		paramName = LT(1);
		match(IDENT);
		match(EQ);
		{
		switch ( LA(1)) {
		case STRING_LITERAL:
		{
			paramValue = LT(1);
			match(STRING_LITERAL);
			namedParams.add(new Role.NamedParameter(paramName.getText(), paramValue.getText(), false));
			break;
		}
		case AT:
		{
			at = LT(1);
			match(AT);
			paramValueRef = LT(1);
			match(IDENT);
			namedParams.add(new Role.NamedParameter(paramName.getText(), paramValueRef.getText(), true));
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
	}
	
	public final void roleParam(
		ArrayList<String> roleParams
	) throws RecognitionException, TokenStreamException {
		
		Token  at = null;
		Token  roleParam = null;
		Token  roleParamLiteral = null;
		
		{
		switch ( LA(1)) {
		case AT:
		case IDENT:
		{
			{
			switch ( LA(1)) {
			case IDENT:
			{
				break;
			}
			case AT:
			{
				at = LT(1);
				match(AT);
				break;
			}
			default:
			{
				throw new NoViableAltException(LT(1), getFilename());
			}
			}
			}
			roleParam = LT(1);
			match(IDENT);
			
									String roleParamName = roleParam.getText();
									if (at != null) roleParamName = "@" + roleParamName;
									roleParams.add(roleParamName);
								
			break;
		}
		case STRING_LITERAL:
		{
			roleParamLiteral = LT(1);
			match(STRING_LITERAL);
			roleParams.add(roleParamLiteral.getText());
			break;
		}
		default:
		{
			throw new NoViableAltException(LT(1), getFilename());
		}
		}
		}
	}
	
	
	/**
	 * The index is the token type: entry 4 is "options" (LITERAL_options) and entry 107 is
	 * "errorIfNonNull". This order must match GrammarParserTokenTypes.
	 */
	public static final String[] _tokenNames = {
		"<0>",
		"EOF",
		"<2>",
		"NULL_TREE_LOOKAHEAD",
		"\"options\"",
		"LBRACE",
		"\"parserClassName\"",
		"EQ",
		"STRING_LITERAL",
		"SEMI",
		"\"parserPackage\"",
		"\"psiInterfacePackageName\"",
		"\"tokenTypePackageName\"",
		"\"psiStubsPackageName\"",
		"\"psiStubsBaseClass\"",
		"\"tokenTypeBeforeFirst\"",
		"\"tokenTypeFirst\"",
		"\"tokenTypeLast\"",
		"\"elementTypeBeforeFirst\"",
		"\"tokenClassName\"",
		"\"tokenTypePrefix\"",
		"\"elementTypePrefix\"",
		"\"visitorClassName\"",
		"\"visitorMethodSuffix\"",
		"\"visitorSuperClassName\"",
		"\"customImplPackage\"",
		"\"customInterfacePackage\"",
		"\"defaultErrorHandling\"",
		"\"disableReflection\"",
		"\"parserTargetSubdir\"",
		"\"tokenTypeTargetSubdir\"",
		"\"psiInterfacesTargetSubdir\"",
		"\"psiStubsTargetSubdir\"",
		"\"testTargetSubdir\"",
		"\"semanticVisitorClassName\"",
		"\"hierarchicalSemanticVisitorClassName\"",
		"\"separateHierarchies\"",
		"\"tokenBitsetThreshold\"",
		"INT_LITERAL",
		"\"suppressVisitor\"",
		"\"elementTypeBaseClass\"",
		"\"publicChildRolePrefix\"",
		"\"publicChildRoleClass\"",
		"\"generateWorkingPsi\"",
		"\"parserMessagesClass\"",
		"RBRACE",
		"\"paths\"",
		"IDENT",
		"\"interfaces\"",
		"DOT",
		"\"token\"",
		"\"private\"",
		"\"abstract\"",
		"\"interface\"",
		"\"errorhandling\"",
		"\"noerrorhandling\"",
		"COMMA",
		"LBRACKET",
		"RBRACKET",
		"COLON",
		"LT",
		"SLASH",
		"GT",
		"\"get\"",
		"\"methodName\"",
		"\"path\"",
		"\"isCached\"",
		"\"returnType\"",
		"\"hidden\"",
		"\"extras\"",
		"\"customImpl\"",
		"\"customInterface\"",
		"\"customVisit\"",
		"\"customNavigator\"",
		"\"customConstructor\"",
		"\"customToString\"",
		"\"interfaceName\"",
		"\"elementType\"",
		"\"elementTypeSet\"",
		"\"stubBase\"",
		"\"fakeStub\"",
		"\"result\"",
		"\"multilevel\"",
		"LPAREN",
		"RPAREN",
		"\"interfaceBaseName\"",
		"\"customFollows\"",
		"\"customParseFunction\"",
		"\"noInternalParseFunction\"",
		"\"hasSemanticInterface\"",
		"\"noInterface\"",
		"\"parsingContext\"",
		"\"expectedSymbol\"",
		"\"righta\"",
		"PLUS",
		"MINUS",
		"BAR",
		"\"LIST\"",
		"\"SEP\"",
		"STAR",
		"QUESTION_QUESTION",
		"QUESTION",
		"EXCLAMATION",
		"AT",
		"SHARP",
		"ANTIAP",
		"AMPERSAND",
		"\"errorIfNonNull\"",
		"COMMENT",
		"MULTILINE_COMMENT",
		"WS",
		"DIGIT",
		"LO_ALPHA",
		"UP_ALPHA",
		"ALPHA"
	};
	
	/**
	 * Builds the bit words for _tokenSet_0. In antlr's BitSet, token type n is a member when bit n
	 * mod 64 of word n / 64 is set, and callers test membership with LA(1).
	 */
	private static final long[] mk_tokenSet_0() {
		long[] data = { 69946531712598016L, 0L};
		return data;
	}
	/**
	 * grammar and interfacesSection test this set to decide whether another nonTerminalDefinition
	 * follows. A new modifier keyword added to nonTerminalDefinition needs its bit here too, or
	 * definitions starting with it would end those loops early.
	 */
	public static final BitSet _tokenSet_0 = new BitSet(mk_tokenSet_0());
	private static final long[] mk_tokenSet_1() {
		long[] data = { 140737488355328L, 14577119526912L, 0L, 0L};
		return data;
	}
	/**
	 * rule25 tests this set to decide whether another sequence element follows. It has to contain
	 * every token that rule50 can start with, or the later elements of a sequence end the loop and
	 * then fail in the caller.
	 */
	public static final BitSet _tokenSet_1 = new BitSet(mk_tokenSet_1());
	
	}
