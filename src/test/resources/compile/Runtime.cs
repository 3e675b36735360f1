// A minimal run-time for the generated C# of examples/Expr.psi and compile/Tiny.psi, so that the
// generated files compile as one whole. It declares each outside type once: a type that an option
// names at that name, a type that the generator names in full at that name, and any other in the
// global namespace, where its short name resolves from every generated namespace. The namespace of
// the collection types is filled in by the test from the one that GeneratedMethod writes.
using System;
using System.Collections;
using System.Collections.Generic;
using COLLECTIONS;

namespace Expr.Runtime
{
  public interface PsiElement
  {
  }

  public interface SemanticElement
  {
  }

  public class TreeElement : PsiElement
  {
    public readonly int NodeType;
    public CompositeElement Parent;
    public TreeElement NextSibling;

    public TreeElement(int nodeType)
    {
      NodeType = nodeType;
    }
  }

  public class TokenElement : TreeElement
  {
    public readonly string Text;

    public TokenElement(int nodeType, string text) : base(nodeType)
    {
      Text = text;
    }
  }

  public class CompositeElement : TreeElement
  {
    public TreeElement FirstChild;

    public CompositeElement(int nodeType) : base(nodeType)
    {
    }

    public virtual int GetChildRole(TreeElement child)
    {
      return ChildRole.NONE;
    }

    public IEnumerable<TreeElement> Children
    {
      get
      {
        for (TreeElement child = FirstChild; child != null; child = child.NextSibling)
          yield return child;
      }
    }

    public void AddChild(TreeElement child)
    {
      AddChildBefore(child, null);
    }

    public void AddChildBefore(object value, object anchor)
    {
      TreeElement child = (TreeElement) value;
      child.Parent = this;
      child.NextSibling = (TreeElement) anchor;
      if (FirstChild == anchor)
      {
        FirstChild = child;
        return;
      }
      TreeElement previous = FirstChild;
      while (previous.NextSibling != anchor)
        previous = previous.NextSibling;
      previous.NextSibling = child;
    }

    public void RemoveChild(object value)
    {
      TreeElement child = (TreeElement) value;
      if (FirstChild == child)
      {
        FirstChild = child.NextSibling;
      }
      else
      {
        TreeElement previous = FirstChild;
        while (previous.NextSibling != child)
          previous = previous.NextSibling;
        previous.NextSibling = child.NextSibling;
      }
      child.Parent = null;
      child.NextSibling = null;
    }

    public void ReplaceChild(object old, object value)
    {
      AddChildBefore(value, old);
      RemoveChild(old);
    }

    public TreeElement FindChildByRole(int role)
    {
      foreach (TreeElement child in Children)
        if (GetChildRole(child) == role) return child;
      return null;
    }

    public TreeNodeCollection<T> FindChildrenByRole<T>(int role)
    {
      return new TreeNodeCollection<T>(new TreeNodeEnumerable<T>(this, role));
    }

    public TreeNodeEnumerable<T> EnumerateChildrenByRole<T>(int role)
    {
      return new TreeNodeEnumerable<T>(this, role);
    }
  }
}

namespace COLLECTIONS
{
  using Expr.Runtime;

  public class TreeNodeCollection<T> : List<T>
  {
    public static readonly TreeNodeCollection<T> Empty = new TreeNodeCollection<T>(new T[0]);

    public TreeNodeCollection(IEnumerable<T> items) : base(items)
    {
    }
  }

  /// The children reached from a node by a path of roles, one role a step down.
  public class TreeNodeEnumerable<T> : IEnumerable<T>
  {
    public static readonly TreeNodeEnumerable<T> Empty = new TreeNodeEnumerable<T>(null);
    private readonly TreeElement myNode;
    private readonly int[] myRoles;

    public TreeNodeEnumerable(TreeElement node, params int[] roles)
    {
      myNode = node;
      myRoles = roles;
    }

    public IEnumerator<T> GetEnumerator()
    {
      IEnumerable<TreeElement> level = myNode == null ? new TreeElement[0] : new TreeElement[] { myNode };
      foreach (int role in myRoles)
        level = Step(level, role);
      foreach (TreeElement element in level)
        if (element is T) yield return (T) (object) element;
    }

    private static IEnumerable<TreeElement> Step(IEnumerable<TreeElement> level, int role)
    {
      foreach (TreeElement element in level)
      {
        CompositeElement parent = element as CompositeElement;
        if (parent == null) continue;
        foreach (TreeElement child in parent.Children)
          if (parent.GetChildRole(child) == role) yield return child;
      }
    }

    IEnumerator IEnumerable.GetEnumerator()
    {
      return GetEnumerator();
    }
  }
}

namespace com.intellij.psi
{
  public static class JavaTokenType
  {
    public const int SEMICOLON = 4;
    public const int COMMA = 5;
  }
}

public static class ChildRole
{
  public const int NONE = 0;
  public const int NAME = 1;
  public const int LAST = NAME;
}

public static class TokenTypeBase
{
  public const int LAST = 100;
}

public static class ElementTypeBase
{
  public const int LAST = 10000;
}

public abstract class CompositeElementType
{
  public readonly string Name;
  public readonly int Index;

  protected CompositeElementType(string name, int index)
  {
    Name = name;
    Index = index;
  }

  public abstract Expr.Runtime.CompositeElement Create();
}

public class LengthCachingCompositePsiElement : Expr.Runtime.CompositeElement
{
  public LengthCachingCompositePsiElement(int nodeType) : base(nodeType)
  {
  }

  protected virtual void ClearCaches()
  {
  }

  public Expr.Runtime.TreeElement CreateNode(int nodeType)
  {
    return new Expr.Runtime.TokenElement(nodeType, "");
  }
}

public class Bitset
{
  private readonly BitArray myBits = new BitArray(0);

  public Bitset(params int[] types)
  {
    foreach (int type in types)
    {
      if (type >= myBits.Length) myBits.Length = type + 1;
      myBits[type] = true;
    }
  }

  public bool this[int type]
  {
    get { return type < myBits.Length && myBits[type]; }
  }
}

public class ExprLexer
{
  private readonly int[] myTypes;
  private readonly string[] myTexts;
  private int myIndex;
  private readonly Stack<int> myMarks = new Stack<int>();

  public ExprLexer(int[] types, string[] texts)
  {
    myTypes = types;
    myTexts = texts;
  }

  public bool Eof
  {
    get { return myIndex >= myTypes.Length; }
  }

  public int TokenType
  {
    get { return Eof ? 0 : myTypes[myIndex]; }
  }

  public string TokenText
  {
    get { return myTexts[myIndex]; }
  }

  public void Advance()
  {
    myIndex++;
  }

  public void Mark(Expr.Runtime.TreeElement result)
  {
    myMarks.Push(myIndex);
  }

  public void Rollback()
  {
    myIndex = myMarks.Pop();
  }
}

public class Factory
{
  public Expr.Runtime.TreeElement CreateTokenElement(ExprLexer lexer)
  {
    return new Expr.Runtime.TokenElement(lexer.TokenType, lexer.TokenText);
  }

  public Expr.Runtime.CompositeElement CreateCompositeElement(int nodeType)
  {
    return new Expr.Runtime.CompositeElement(nodeType);
  }

  public Expr.Runtime.CompositeElement CreateErrorElement(string message)
  {
    return new Expr.Runtime.CompositeElement(-1);
  }
}

public static class ParserMessages
{
  public static string GetExpectedMessage(string symbols)
  {
    return symbols + " expected";
  }

  public static string GetUnexpectedTokenMessage()
  {
    return "unexpected token";
  }
}

/// The parser hangs what it had parsed before the error under an element; this run-time keeps none.
public class SyntaxError : Exception
{
  public bool DiscardResult;

  public SyntaxError(string message) : base(message)
  {
  }

  public void HangResult(Expr.Runtime.CompositeElement element)
  {
  }
}

public class UnexpectedToken : SyntaxError
{
  public UnexpectedToken(string message) : base(message)
  {
  }
}

public class FollowsFailure : SyntaxError
{
  public FollowsFailure(string message) : base(message)
  {
  }
}
