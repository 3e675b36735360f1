/*
 * Runs the generator once on visitor/Calc.psi, requires the output to parse as C#, and searches
 * the generated files for expected fragments. The fragments come from the navigators, the node
 * visitors and their one- and two-parameter generic forms, the semantic visitors and the generated
 * test class. Each test reads files from the shared output directory. The exception is one check
 * that makes a second run with suppressVisitor inserted into the options block.
 */
package com.intellij.parserGen;

import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Navigators, node and semantic visitors and the generated test class, from one run on visitor/Calc.psi. */
public class VisitorNavigatorTest {
  /**
   * Set by the class-level run before any test reads from it.
   */
  private static Path dir;

  @BeforeClass
  public static void generate() throws Exception {
    // The identity transform leaves the grammar text unchanged.
    dir = GeneratorRun.generate("visitor/Calc.psi", text -> text);
    GeneratorRun.assertParsesAsCSharp(dir);
  }

  private static String read(String file) throws Exception {
    return GeneratorRun.read(dir.resolve(file));
  }

  /**
   * The failure message carries the whole searched text.
   */
  private static void assertContains(String text, String part) {
    assertTrue(part + " not in:\n" + text, text.contains(part));
  }

  /**
   * Splitting on the quoted literal with limit -1 keeps trailing empty pieces, so pieces minus one
   * counts non-overlapping occurrences: "a,b," split on "," gives ["a","b",""], so the count is 2.
   */
  private static int count(String text, String part) {
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }

  @Test
  public void navigatorsHaveAMethodPerRoleGetterAndInterfacesDispatch() throws Exception {
    // A navigator maps a child back to its parent through a role getter: GetByinner takes the
    // child expression and returns the enclosing paren node.
    assertContains(read("Psi/PsiParenNodeNavigator.cs"),
        "public static class PsiParenNodeNavigator\n  {\n    public static Calc.Psi.IPsiParenNode GetByinner(Calc.Psi.IPsiExpressionNode element)");
    assertContains(read("Psi/PsiStatementNavigator.cs"), "GetByvalue(Calc.Psi.IPsiExpression element)");
    assertContains(read("Psi/PsiStatementNodeNavigator.cs"), "GetByvalueNode(Calc.Psi.IPsiExpressionNode element)");
    // The wrapped node's navigator tries each extending nonterminal's navigator in turn, numbering
    // the results.
    String wrapped = read("Psi/PsiWrappedNodeNavigator.cs");
    assertContains(wrapped, "Calc.Psi.IPsiParenNode result1 = PsiParenNodeNavigator.GetByinner(element);");
    assertContains(wrapped, "Calc.Psi.IPsiGroupNode result2 = PsiGroupNodeNavigator.GetByinner(element);");
    // A plural role yields a collection, and arg's navigator gathers the items of nameArg's
    // navigator.
    String arg = read("Psi/PsiArgNodeNavigator.cs");
    assertContains(arg, "TreeNodeCollection<Calc.Psi.IPsiArgNode> GetBysibling(Calc.Psi.IPsiArgNode element)");
    assertContains(arg, "foreach (Calc.Psi.IPsiArgNode item in PsiNameArgNodeNavigator.GetBysibling(element))");
  }

  @Test
  public void nodeVisitorsHaveAVisitPerNonterminalUnlessSuppressed() throws Exception {
    String visitor = read("Psi/CalcVisitor.cs");
    assertContains(visitor, "public partial class CalcVisitor : NodeVisitor");
    // Exact count, so an extra or a missing visit method fails the test.
    assertEquals(14, count(visitor, "public virtual void visit"));
    // A visit method with no body of its own falls through to its parent's, as paren does to
    // wrapped; literal calls VisitConstant instead.
    assertContains(visitor, "visitParenNode(Calc.Psi.IPsiParenNode element)\n    {\n      visitWrappedNode(element);");
    assertContains(visitor, "visitLiteralNode(Calc.Psi.IPsiLiteralNode element)\n    {\n      VisitConstant(element);");
    // The backtick suffix in the file name is the generic arity: `1 takes a context, `2 also
    // returns TReturn.
    assertContains(read("Psi/CalcVisitor`1.cs"), "public virtual void visitFileNode(Calc.Psi.IPsiFileNode element, TContext context)");
    assertContains(read("Psi/CalcVisitor`2.cs"), "public virtual TReturn visitFileNode(Calc.Psi.IPsiFileNode element, TContext context)");

    Path other = GeneratorRun.generate("visitor/Calc.psi", text -> text.replaceFirst("options \\{", "options { suppressVisitor;"));
    assertTrue(GeneratorRun.files(other).contains("Psi/CalcSemanticVisitor.cs"));
    // The semantic visitor's name does not contain "CalcVisitor", so this checks that only the
    // node visitors were suppressed.
    assertFalse(GeneratorRun.files(other).toString().contains("CalcVisitor"));
  }

  @Test
  public void semanticVisitorsVisitNonterminalsWithASemanticInterface() throws Exception {
    String visitor = read("Psi/CalcSemanticVisitor.cs");
    // Only statement and literal have a semantic interface here.
    assertEquals(2, count(visitor, "public virtual void visit"));
    assertContains(visitor, "public virtual void visitStatement(Calc.Psi.IPsiStatement element)");
    assertContains(visitor, "public virtual void visitLiteral(Calc.Psi.IPsiLiteral element)");
    assertContains(read("Psi/CalcSemanticVisitor`2.cs"),
        "public class CalcSemanticVisitor<TContext, TReturn>\n  {\n    public virtual TReturn visitLiteral(Calc.Psi.IPsiLiteral element, TContext context)");
  }

  @Test
  public void generatedTestsCallEveryGetterAndDispatchInterfaces() throws Exception {
    String test = read("Tests/PsiGeneratedTest.cs");
    assertContains(test, "public static void TestPsiStatementNode(Calc.Psi.IPsiStatementNode element)");
    // Single getters are read after casting to the interface that declares them.
    assertContains(test, "Calc.Psi.IPsiExpression value = ((Calc.Psi.IPsiStatement)element).value;");
    assertContains(test, "foreach (Calc.Psi.IPsiStatementNode value in ((Calc.Psi.IPsiFileNode)element).statements)");
    // The dispatch chain tests the interfaces in turn with if / else if.
    assertContains(test, "      if (element is Calc.Psi.IPsiParenNode)\n        TestPsiParenNode((Calc.Psi.IPsiParenNode)element);\n\n"
        + "      else if (element is Calc.Psi.IPsiGroupNode)");
    // hole, the first extending nonterminal of mark, gets no case, so star's case opens the chain.
    assertContains(test, "      if (element is Calc.Psi.IPsiStarNode)");
    // The chain must open at star with a plain if, never with else if.
    assertFalse(test.contains("else if (element is Calc.Psi.IPsiStarNode)"));
  }
}
