/*
 * Generates C# from the write/Decl.psi grammar, requires the output to parse as C#, then checks
 * the text of the generated setter, adder and remover methods of the PSI stubs. The class-level
 * run fills the shared dir before any test. One test makes a second run with an option spliced
 * into the grammar's options block. The method helper cuts one method's text out of a stub file.
 * assertInOrder then looks for the expected fragments in that text in sequence, so both the
 * presence and the order of the write-cursor steps are checked.
 */
package com.intellij.parserGen;

import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.intellij.parserGen.GeneratorRun.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Setters, adders and removers of the PSI stubs, from runs on write/Decl.psi. */
public class PsiWriteMethodsTest {
  /**
   * Prefixes of the qualified token and element type names as they appear in generated code; tests
   * append a terminal or element name to them, e.g. T + "COMMA".
   */
  private static final String T = "Decl.Psi.Impl.TokenType.";
  private static final String E = "Decl.Psi.Impl.ElementType.";
  /**
   * Output of the default run, shared read-only by all tests.
   */
  private static Path dir;

  @BeforeClass
  public static void generate() throws Exception {
    // An empty option string only adds a space after the opening brace, so this is the grammar as
    // written.
    dir = generate("");
  }

  private static Path generate(String options) throws Exception {
    // replaceFirst takes a regex, hence the escaped brace; the options are inserted only after the
    // first options block.
    Path out = GeneratorRun.generate("write/Decl.psi", text -> text.replaceFirst("options \\{", "options { " + options));
    // Every run must parse as C# before its text is inspected.
    GeneratorRun.assertParsesAsCSharp(out);
    return out;
  }

  /** The text of one generated method of a stub. */
  private static String method(Path out, String stub, String name) throws Exception {
    String text = GeneratorRun.read(out.resolve("Psi/Impl/" + stub + ".cs"));
    // Searching for the name followed by "(" means a name such as Settype cannot match a longer
    // name that merely starts with it; the first match wins.
    int start = text.indexOf("public void " + name + "(");
    assertTrue(name + " not in " + stub, start >= 0);
    // The method ends at the first closing brace indented by four spaces after its signature;
    // without one, indexOf gives -1 and substring throws, failing the test.
    return text.substring(start, text.indexOf("\n    }\n", start));
  }


  @Test
  public void writeMethodsWalkTheChildrenAsTheRuleLaysThemOut() throws Exception {
    // decl : VAR IDENT (COLON type<TYPE>)? (EQ (literal<LIT> | ref<REF>))? (COMMA expr<ITEM>)* SEMI
    assertInOrder(method(dir, "PsiDecl", "Settype"), "Settype(Decl.Psi.PsiType value)", "var next = FirstChild;",
        "next.NodeType == " + T + "VAR) {\n  next = next.NextSibling;", "next.NodeType == " + T + "IDENT) {\n  next = next.NextSibling;",
        "next.NodeType == " + T + "COLON) {\n  next = next.NextSibling;\n} else if (value != null) {\n  AddChildBefore(CreateNode(" + T + "COLON), next);",
        "next.NodeType == " + E + "TYPE) {\n  var old = next;", "ReplaceChild(old, value);", "AddChildBefore(value, next);");
    // Both alternatives share the slot; with neither present the literal is created after EQ.
    assertInOrder(method(dir, "PsiDecl", "Setreference"), "AddChildBefore(CreateNode(" + T + "EQ), next);",
        "if (next != null && next.NodeType == " + E + "LITERAL) {", "ReplaceChild(old, value);",
        "else if (next != null && next.NodeType == " + E + "REF) {", "ReplaceChild(old, value);",
        "else {\n// no alternative present: create the one that starts with " + E + "LITERAL");
    // An item is added after the anchor's item, with a new COMMA before it.
    assertInOrder(method(dir, "PsiDecl", "AdditemAfter"), "AdditemAfter(Decl.Psi.PsiExpr value, Decl.Psi.PsiExpr anchor)",
        T + "IDENT", T + "COLON", T + "EQ", "bool found = false;",
        "if (anchor == null) {\nAddChildBefore(CreateNode(" + T + "COMMA), next);\n\nAddChildBefore(value, next);",
        "while (next != null && next.NodeType == " + T + "COMMA) {", "found = (next as Decl.Psi.PsiExpr) == anchor;",
        "if (found) {\nAddChildBefore(CreateNode(" + T + "COMMA), next);");
    // block : LBRACE (decl<DECL> NEWLINE)+ RBRACE: the anchor's NEWLINE ends its item.
    assertInOrder(method(dir, "PsiBlock", "AdddeclAfter"), "do {", "found = (next as Decl.Psi.PsiDecl) == anchor;",
        T + "NEWLINE) {\n  next = next.NextSibling;\n}\nif (found) break;", "} while (", "AddChildBefore(value, next);\n\nAddChildBefore(CreateNode(" + T + "NEWLINE), next);");
    // For a remover only the direct removal of the value node is asserted.
    assertInOrder(method(dir, "PsiDecl", "Removeitem"), "RemoveChild(value);");
  }

  @Test
  public void singleRolesGetSettersAndPluralRolesAddersAndRemovers() throws Exception {
    String decl = GeneratorRun.read(dir.resolve("Psi/Impl/PsiDecl.cs"));
    // item is plural, so it gets an adder and a remover but no setter.
    assertTrue(decl.contains("void Settype(") && decl.contains("void AdditemBefore(") && decl.contains("void Removeitem("));
    assertFalse(decl.contains("void Setitem"));
    // The separator of a LIST is looked up on the write cursor too.
    assertTrue(method(dir, "PsiCall", "AddargAfter").contains("while (next != null && next.NodeType == " + T + "COMMA) {"));

    // A second run with generateWorkingPsi: the single role's setter stays, but the plural role's
    // adder and remover are no longer generated.
    Path working = generate("generateWorkingPsi;");
    String workingDecl = GeneratorRun.read(working.resolve("Psi/Impl/PsiDecl.cs"));
    assertTrue(workingDecl.contains("void Settype("));
    assertFalse(workingDecl.contains("void Additem") || workingDecl.contains("void Removeitem"));
  }

  @Test
  public void pathsOfSeveralStepsDelegateOrStepDown() throws Exception {
    // A path of several steps walks down from this through FindChildByRole to the PsiType child,
    // then delegates to that child's own setter with the cast value.
    assertInOrder(method(dir, "PsiDecl", "SetArgType"), "object node = this;",
        "node = (Decl.Psi.PsiType) ((PsiDecl) node).FindChildByRole(PsiDecl.TYPE);", "((PsiType) node).SetargType((Decl.Psi.PsiType) value);");
    // The adder steps down to the DECL child and inserts there, next to the caller's anchor.
    assertInOrder(method(dir, "PsiBlock", "AddItemBefore"), "CompositeElement parent = this;",
        "var declNode = (CompositeElement) this.FindChildByRole(DECL);\nparent = declNode;", "parent.AddChildBefore(value, anchor);");
    // Where no step-down is generated, the expected body is a throw that names the method.
    assertTrue(method(dir, "PsiBlock", "AddItemAfter").contains("throw new System.NotSupportedException(\"AddItemAfter\");"));
  }
}
