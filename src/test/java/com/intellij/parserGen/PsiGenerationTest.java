/*
 * Generates psi/Shapes.psi once in @BeforeClass into the static dir, which all tests except the
 * last read through read(file); the last test generates psi/Refl.psi into a directory of its own.
 * Each generation must succeed and pass mcs --parse before any content is checked. The tests then
 * check element types, element bitsets, node and semantic interfaces, and stub classes, by
 * fragments in order, by names that must be absent, and by matching each interface getter against
 * a property of its stub.
 */
package com.intellij.parserGen;

import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.intellij.parserGen.GeneratorRun.assertInOrder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Element types, element bitsets, PSI interfaces and PSI stubs, from runs on psi/Shapes.psi and psi/Refl.psi. */
public class PsiGenerationTest {
  /**
   * Prefixes of the token and element type constants as they are written in the generated Shapes
   * code.
   */
  private static final String T = "Shapes.Psi.Impl.TokenType.";
  private static final String E = "Shapes.Psi.Impl.ElementType.";
  /**
   * Set once before all tests and only read afterwards, so the order of tests does not matter.
   */
  private static Path dir;

  @BeforeClass
  public static void generate() throws Exception {
    dir = generate("psi/Shapes.psi");
  }

  private static Path generate(String grammar) throws Exception {
    Path out = GeneratorRun.generate(grammar, text -> text);
    // The --parse check tests syntax only; names and types are not resolved.
    GeneratorRun.assertParsesAsCSharp(out);
    return out;
  }

  private static String read(String file) throws Exception {
    return GeneratorRun.read(dir.resolve(file));
  }


  @Test
  public void elementTypesNumberTheConcreteNonterminalsAndCreateTheirNodes() throws Exception {
    String types = read("Impl/ElementType.cs");
    // Concrete nonterminals are numbered after ElementTypeBase.LAST by ++ourLastType in grammar
    // order, and LAST ends at LINK. CIRCLE creates the custom class Shapes.Custom.PsiCircleImpl,
    // GROUP creates PsiGroup, and _ANY_SHAPE maps to a predefined run-time type.
    assertInOrder(types, "namespace Shapes.Psi.Impl", "const int FIRST = ElementTypeBase.LAST + 1;",
        "int ourLastType = ElementTypeBase.LAST;", "int _ANY_SHAPE = Shapes.Runtime.Types.ANY;",
        "int CIRCLE = new CIRCLE_INTERNAL(++ourLastType).Index;", "class CIRCLE_INTERNAL : CompositeElementType",
        "base(\"CIRCLE\", index)", "return new Shapes.Custom.PsiCircleImpl();",
        "int GROUP = new GROUP_INTERNAL(++ourLastType).Index;", "return new PsiGroup();",
        "int LINK = new LINK_INTERNAL(++ourLastType).Index;", "LAST = LINK;");
    // The interface and the private nonterminals get no element type.
    assertFalse(types, types.contains("int SHAPE") || types.contains("RADIUS") || types.contains("ITEMS"));
  }

  @Test
  public void elementBitsetsHoldTheLeavesOfEachInterface() throws Exception {
    String bitsets = read("Impl/ElementBitsets.cs");
    // The bitset of the SHAPE interface lists the element types CIRCLE, GROUP and LABEL.
    assertInOrder(bitsets, "public static class ElementBitsets", "Bitset SHAPE = new Bitset(\n      " + E + "CIRCLE,\n      "
        + E + "GROUP,\n      " + E + "LABEL\n    );");
    // The first and last "new Bitset(" are at the same index, so SHAPE is the file's only bitset.
    assertEquals(bitsets, bitsets.indexOf("new Bitset("), bitsets.lastIndexOf("new Bitset("));
  }

  @Test
  public void interfacesDeclareTheGettersOfTheirRoles() throws Exception {
    // Getters follow the roles: Name and Radius return tokens, and Owner returns the group node
    // that contains the circle.
    assertInOrder(read("Psi/IPsiCircleNode.cs"), "namespace Shapes.Psi", "interface IPsiCircleNode : Shapes.Psi.IPsiShapeNode",
        "Shapes.Runtime.TokenElement Name { get; }", "Shapes.Runtime.TokenElement Radius { get; }",
        "Shapes.Psi.IPsiGroupNode Owner { get; }");
    // A nonterminal with a semantic interface: the source one extends it, the semantic one leads back.
    assertInOrder(read("Psi/IPsiGroupNode.cs"), "interface IPsiGroupNode : Shapes.Psi.IPsiShapeNode,Shapes.Psi.IPsiGroup",
        "TreeNodeCollection<Shapes.Psi.IPsiShapeNode> Items { get; }", "TreeNodeEnumerable<Shapes.Psi.IPsiShapeNode> ItemsEnumerable { get; }",
        "Name { get; }", "TreeNodeCollection<Shapes.Runtime.TokenElement> ItemNames { get; }",
        "void AddItemBefore(Shapes.Psi.IPsiShapeNode value, Shapes.Psi.IPsiShapeNode anchor);",
        "void RemoveItem(Shapes.Psi.IPsiShapeNode value);");
    // The semantic interface extends SemanticElement and leads back to its node interface through
    // ToTreeNode.
    assertInOrder(read("Psi/IPsiGroup.cs"), "interface IPsiGroup : Shapes.Runtime.SemanticElement",
        "Shapes.Psi.IPsiGroupNode ToTreeNode();");
    // Listed as one string, no file name may contain Radius or Items, and none may contain
    // "Shape." or "Circle.". This rules out files for those roles and semantic interfaces for
    // Shape and Circle, while names such as IPsiShapeNode.cs still pass.
    assertFalse(GeneratorRun.files(dir).toString(), GeneratorRun.files(dir).toString().matches(".*(Radius|Items|Shape\\.|Circle\\.).*"));
  }

  @Test
  public void stubsReturnTheRoleOfEachChild() throws Exception {
    String link = read("Impl/PsiLink.cs");
    // link : LINK ID<FROM> ARROW ID<TO> (label<CAPTION> | STRING<CAPTION>)? (DOT NUMBER<STEP>)+ VIA LIST ID<VIA> SEP COMMA
    for (String pair : new String[] {E + "LABEL, CAPTION", T + "STRING, CAPTION", T + "NUMBER, STEP"}) {
      // Each row of ourRolesByElementType pairs a child's element type with its role.
      assertTrue(link, link.contains("      { " + pair + " },\n"));
    }
    // Roles are numbered from Roles.LAST + 1. GetChildRole first looks the child's type up in the
    // table, then walks the siblings in grammar order. It skips LINK, gives FROM and TO to the two
    // IDs, and gives CAPTION to a LABEL or STRING child, returning NONE otherwise. It gives STEP
    // inside the DOT loop and VIA to each ID of the comma list.
    assertInOrder(link, "const int FROM= Roles.LAST + 1;", "const int STEP= Roles.LAST + 5;", "ourRolesByElementType =",
        "public override int GetChildRole(Shapes.Runtime.TreeElement child)",
        "if (child.NodeType == ourRolesByElementType[i, 0]) return ourRolesByElementType[i, 1];",
        "Shapes.Runtime.TreeElement current = FirstChild;\n      if (current == null) return ChildRole.NONE;",
        "if (current.NodeType == " + T + "LINK) {\ncurrent = current.NextSibling;\nif (current == null) return ChildRole.NONE;\n}\n",
        "if (current.NodeType == " + T + "ID) {\nif (current == child) return FROM;\ncurrent = current.NextSibling;",
        "if (current.NodeType == " + T + "ID) {\nif (current == child) return TO;",
        "if (current.NodeType == " + E + "LABEL) {\nif (LabelTypes.ALL[current.NodeType]) {\nif (current == child) return CAPTION;",
        " else if (current.NodeType == " + T + "STRING) {", "else return ChildRole.NONE;",
        "if (current.NodeType == " + T + "DOT) {\ndo {", "if (current == child) return STEP;", "} while (current.NodeType == " + T + "DOT);",
        "if (current == child) return VIA;", "while (current.NodeType == " + T + "COMMA) {", "if (current == child) return VIA;",
        "return ChildRole.NONE;\n    }");
    // Each getter of an interface is a property of the stub that implements it.
    String[][] pairs = {{"IPsiLinkNode", "PsiLink"}, {"IPsiCircleNode", "PsiCircleStub"}, {"IPsiGroupNode", "PsiGroup"},
        {"IPsiLabelNode", "PsiLabel"}};
    for (String[] pair : pairs) {
      // Path getters spell the collection types without the namespace that Java puts in.
      String stub = read("Impl/" + pair[1] + ".cs").replaceAll("[\\w.]+\\.TreeNode", "TreeNode");
      String iface = read("Psi/" + pair[0] + ".cs").replaceAll("[\\w.]+\\.TreeNode", "TreeNode");
      // Captures the type and the name of each "{ get; }" line at member indentation.
      Matcher getter = Pattern.compile("\n    (.+) (\\w+) \\{ get; \\}").matcher(iface);
      int count = 0;
      for (; getter.find(); count++) {
        // The stub must declare a public property with the same type and name, followed by a get
        // block.
        assertTrue(pair[1] + " lacks " + getter.group(), stub.contains("\n    public " + getter.group(1) + " " + getter.group(2) + "\n    {\n      get\n"));
      }
      // At least two getters must be found, so the check cannot pass because of a regex that
      // matches nothing.
      assertTrue(pair[0], count > 1);
    }
    // Group's NAME role reuses Roles.NAME instead of getting a new number.
    assertTrue(read("Impl/PsiGroup.cs").contains("const int NAME= Roles.NAME;"));
  }

  @Test
  public void stubOptionsShapeTheClass() throws Exception {
    String circle = read("Impl/PsiCircleStub.cs");
    // CircleStub is abstract and partial, derives from FigureBase, and has a protected
    // constructor, a ToString override and an Accept that calls visitCircleNode.
    assertInOrder(circle, "public abstract partial class PsiCircleStub : Shapes.Runtime.FigureBase, Shapes.Psi.IPsiCircleNode",
        "protected PsiCircleStub() : base(ElementType.CIRCLE)", "public override string ToString()",
        "public void Accept(ShapesVisitor visitor)\n    {\n      visitor.visitCircleNode(this);");
    // fakeStub: a concrete stub of the generated interface, though the interface is custom.
    assertInOrder(read("Impl/PsiLabel.cs"), "public partial class PsiLabel : LengthCachingCompositePsiElement, Shapes.Psi.IPsiLabelNode",
        "public PsiLabel() : base(ElementType.LABEL)");
    String group = read("Impl/PsiGroup.cs");
    // PsiGroup implements both the node interface and the semantic interface, and its explicit
    // ToTreeNode returns the object itself.
    assertInOrder(group, "public partial class PsiGroup : LengthCachingCompositePsiElement, Shapes.Psi.IPsiGroupNode, Shapes.Psi.IPsiGroup",
        "Shapes.Psi.IPsiGroupNode Shapes.Psi.IPsiGroup.ToTreeNode()\n    {\n      return this;");
    // No constructor is written for PsiGroup.
    assertFalse(group, group.contains("PsiGroup()"));
    String file = read("Impl/PsiFile.cs");
    // PsiFile gets neither a ToString override nor a GetChildRole.
    assertFalse(file, file.contains("ToString") || file.contains("GetChildRole"));
  }

  @Test
  public void singleGettersFindOneChildAndPluralOnesACollection() throws Exception {
    String circle = read("Impl/PsiCircleStub.cs");
    // A single getter looks up one child by role and converts it with "as", so a child of another
    // type gives null.
    assertInOrder(circle, "public Shapes.Runtime.TokenElement Name\n", "TokenElement = FindChildByRole(NAME) as Shapes.Runtime.TokenElement;");
    // cached="yes": the value is kept until the stub base calls ClearCaches.
    assertInOrder(circle, "private Shapes.Runtime.TokenElement myCachedRadius;", "protected override void ClearCaches()",
        "myCachedRadiusValid = false; myCachedRadius = default(Shapes.Runtime.TokenElement);", "public Shapes.Runtime.TokenElement Radius\n",
        "if (myCachedRadiusValid) return myCachedRadius;", "FindChildByRole(RADIUS)", "myCachedRadius = TokenElement;");
    // A plural role gets two getters: a collection from FindChildrenByRole, and an
    // Enumerable-suffixed one that returns EnumerateChildrenByRole for the same role.
    assertInOrder(read("Impl/PsiGroup.cs"), "TreeNodeCollection<Shapes.Psi.IPsiShapeNode> Items\n",
        "= FindChildrenByRole<Shapes.Psi.IPsiShapeNode>(ITEM);", "TreeNodeEnumerable<Shapes.Psi.IPsiShapeNode> ItemsEnumerable\n",
        "return EnumerateChildrenByRole<Shapes.Psi.IPsiShapeNode>(ITEM);");
  }

  @Test
  public void pathGettersClimbAndDescendTheirPath() throws Exception {
    // Owner <group:ITEM> from a circle climbs one step; isCached keeps the result.
    assertInOrder(read("Impl/PsiCircleStub.cs"), "myCachedOwnerValid = false;", "public Shapes.Psi.IPsiGroupNode Owner\n",
        "myCachedOwner = ComputeOwner();", "private Shapes.Psi.IPsiGroupNode ComputeOwner()", "var element = this;",
        "PsiGroup parent = node.Parent as Shapes.Psi.Impl.PsiGroup;",
        "if (parent == null || parent.GetChildRole(node) != Shapes.Psi.Impl.PsiGroup.ITEM)\n            return null;",
        "IPsiGroupNode = node as Shapes.Psi.IPsiGroupNode;");
    // ItemNames <group:ITEM/circle:NAME> descends through every item, then one name each.
    assertInOrder(read("Impl/PsiGroup.cs"), "TreeNodeCollection<Shapes.Runtime.TokenElement> ItemNames\n",
        "List<Shapes.Runtime.TokenElement> results", "foreach (TreeElement PsiElement0Child in PsiElement0.EnumerateChildrenByRole<TreeElement>(Shapes.Psi.Impl.PsiGroup.ITEM))",
        "PsiCircleStub PsiElement1 = PsiElement0Child as Shapes.Psi.Impl.PsiCircleStub;",
        "PsiElement1.FindChildByRole(Shapes.Psi.Impl.PsiCircleStub.NAME);", "results.Add(PsiElement2);",
        "TreeNodeCollection<Shapes.Runtime.TokenElement>(results);", "TreeNodeEnumerable<Shapes.Runtime.TokenElement> ItemNamesEnumerable\n",
        "TreeNodeEnumerable<Shapes.Runtime.TokenElement>(node, Shapes.Psi.Impl.PsiGroup.ITEM, Shapes.Psi.Impl.PsiCircleStub.NAME);");
    // Hops <link:STEP>: a plural last step returns the collection at once.
    assertInOrder(read("Impl/PsiLink.cs"), "TreeNodeCollection<Shapes.Runtime.TokenElement> Hops\n",
        "return PsiElement0.FindChildrenByRole<Shapes.Runtime.TokenElement>(Shapes.Psi.Impl.PsiLink.STEP);");
  }

  @Test
  public void reflectionFindsPublicRolesAndPredefinedTokenTypes() throws Exception {
    // Refl.psi is generated separately, so its files are read from out instead of the shared dir.
    Path out = generate("psi/Refl.psi");
    String field = GeneratorRun.read(out.resolve("Impl/PsiField.cs"));
    // NAME reuses ChildRole.NAME, while VALUE gets a new number, ChildRole.LAST + 2. The field
    // stub has no Accept method.
    assertInOrder(field, "const int NAME= ChildRole.NAME;", "const int VALUE= ChildRole.LAST + 2;");
    assertFalse(field, field.contains("Accept"));
    // The predefined _IDENTIFIER maps to com.intellij.psi.JavaTokenType.IDENTIFIER, and FIELD is
    // the only concrete type numbered, so LAST equals FIELD.
    assertInOrder(GeneratorRun.read(out.resolve("Impl/ElementType.cs")),
        "int FIELD = new FIELD_INTERNAL(++ourLastType).Index;", "int _IDENTIFIER = com.intellij.psi.JavaTokenType.IDENTIFIER;", "LAST = FIELD;");
  }
}
