/*
 * Describes one child role of a grammar rule: its constant name, an optional getter name, named
 * parameters such as type, inverse or returntype, and the value type of the child. Names and
 * parameter values may themselves be parameters, which the copying constructor resolves through a
 * ParameterBinding. An obtainReturnType overload fills in the child's symbol and value type
 * afterwards. It does so directly from a terminal or nonterminal, or lazily from a phantom rule
 * whose referenced name is looked up in the owning rule's name-to-type map. generateParserForChild
 * wraps the child parser code in an error-reporting template when the role is essential.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.CodeWriter;
import com.intellij.parserGen.generator.GeneratorHelper;
import com.intellij.parserGen.rules.PhantomRule;
import com.intellij.parserGen.rules.RoledRule;
import com.intellij.parserGen.util.Pair;

import java.text.MessageFormat;
import java.util.HashMap;

import org.apache.velocity.VelocityContext;

public final class Role implements Cloneable {
  private final boolean myEssential;
  private final String myConstantName;
  private final String myGetterName;
  private NamedValueType myValueType = null;
  private boolean myIsArray = false;
  Symbol mySymbol = null; // may be null after phantom type resolution
  private PhantomRule myPhantomRule = null;
  private final boolean myConstantNameIsParameter;
  private final boolean myGetterNameIsParameter;
  private final NamedParameter[] myNamedParameters;
  private RoledRule myRule;
  private int mySourceLine;

  /**
   * Linear scan in which the first parameter with a matching name wins; yields null when the role
   * has no parameters or none with that name.
   */
  public String getNamedParameter (String parameterName) {
    if (myNamedParameters == null) return null;
    for (int i=0; i<myNamedParameters.length; i++)
      if (myNamedParameters[i].getName().equals(parameterName))
        return myNamedParameters[i].getValue();
    return null;
  }

  /**
   * Writes, for example, <ELEMENT,getElement>, or <ELEMENT> when there is no getter.
   */
  public void print(StringBuffer buffer) {
    buffer.append ("<");
      buffer.append(myConstantName);
      if (myGetterName != null) {
        buffer.append(",");
        buffer.append(myGetterName);
      }
    buffer.append (">");
  }

  /**
   * Each parameter whose value falls outside its allowed set is reported as a separate error
   * against the owning rule.
   */
  public void validate(Diagnostics diagnostics){
    if (myNamedParameters == null) return;
    for (int i = 0; i < myNamedParameters.length; i++)  {
      NamedParameter param = myNamedParameters[i];
      if (!param.validate())  {
        diagnostics.addError(myRule,
                             "Named parameter \"" + param.getName() + "\"" +
                             " has incorrect value " + "\"" + param.getValue() + "\"");
      }
    }
  }

  /**
   * A null array stays null; otherwise each entry is replaced by its rebound copy, in the same
   * order.
   */
  private static NamedParameter[] rebindParameters (NamedParameter[] params, ParameterBinding binding) {
    if (params == null) return null;
    NamedParameter[] newParams = new NamedParameter[params.length];
    for (int i=0; i<params.length; i++) {
      newParams[i] = params[i].rebind (binding);
    }
    return newParams;
  }
  
  /**
   * Supplies the code for one child; Role uses canFail and its essential flag to decide whether
   * the failing mode and the error message are used.
   */
  public interface ChildParserGenerator {
    public String generateParser(boolean failOnParserError, GeneratorHelper helper, CodeWriter printer);

    public String getErrorMessage(); // called only if canFail()

    public boolean canFail();
  }

  public static class NamedParameter {
    private final String myName;
    private final String myValue;
    private final boolean myValueIsParameter;

    public NamedParameter(String name, String value, boolean valueIsParameter) {
      myName = name;
      myValue = value;
      myValueIsParameter = valueIsParameter;
    }

    public String getName() {
      return myName;
    }

    public String getValue() {
      return myValue;
    }

    /**
     * The result is always marked as a plain value, so a later validate checks it. With a null
     * binding, a parameter keeps its parameter name as the value. With a binding, the name is
     * looked up in the top frame, which gives null when the name is unbound.
     */
    public NamedParameter rebind (ParameterBinding binding) {
      String newValue;
      if (myValueIsParameter && binding != null) {
        newValue = binding.getParameterValue(myValue);
      } else
        newValue = myValue;
      return new NamedParameter (myName, newValue, false);
    }
    
    /**
     * Parameter values pass because they are unknown until bound, and names missing from the table
     * accept anything. Only type must equal semantic, and inverseOnly must equal true.
     */
    public boolean validate() {
      if (myValueIsParameter) return true;
      String[] possibleValues = ourValidNamedParameterValues.get(myName);
      if (possibleValues == null) return true;
      for (int i = 0; i < possibleValues.length; i++)  {
        if (possibleValues[i].equals(myValue)) return true;
      }
      return false;
    }
  }

  public Role(final boolean essential, final String constantName, final String getterName, boolean constantNameParam, boolean getterNameParam, NamedParameter[] namedParams) {
    myEssential = essential;
    myConstantName = constantName;
    myGetterName = getterName;
    myConstantNameIsParameter = constantNameParam;
    myGetterNameIsParameter = getterNameParam;
    myNamedParameters = namedParams;
  }
  /**
   * Copies every field; the named parameter array is shared with the source role, not duplicated.
   */
  public Role(Role other) {
    myRule = other.myRule;
    myEssential = other.myEssential;
    myConstantName = other.myConstantName;
    myGetterName = other.myGetterName;
    mySymbol = other.mySymbol;
    myPhantomRule = other.myPhantomRule;
    myValueType = other.myValueType;
    myConstantNameIsParameter = other.myConstantNameIsParameter;
    myGetterNameIsParameter = other.myGetterNameIsParameter;
    myNamedParameters = other.myNamedParameters;
    myIsArray = other.myIsArray;
    mySourceLine = other.mySourceLine;
  }
    
  public Role(final boolean essential, final String constantName, boolean constantNameParam) {
    this(essential, constantName, null, constantNameParam, false, null);
  }

  // copies the role, resolving parameterized names through the binding
  public Role(final Role other, ParameterBinding roleBinding) {
    myRule = other.myRule;
    myEssential = other.myEssential;
    mySymbol = other.mySymbol;
    myPhantomRule = other.myPhantomRule;
    myValueType = other.myValueType;
    myConstantNameIsParameter = other.myConstantNameIsParameter;
    myGetterNameIsParameter = other.myGetterNameIsParameter;
    myIsArray = other.myIsArray;
    if (roleBinding != null && myConstantNameIsParameter)
      myConstantName = roleBinding.getParameterValue(other.myConstantName);
    else
      myConstantName = other.myConstantName;
    if (roleBinding != null && myGetterNameIsParameter)
      myGetterName = roleBinding.getParameterValue(other.myGetterName);
    else
      myGetterName = other.myGetterName;
    
    // Named parameter values are resolved with the same binding; a null binding still yields fresh
    // copies marked as plain values.
    myNamedParameters = rebindParameters (other.myNamedParameters, roleBinding);
    
    mySourceLine = other.mySourceLine;
  }

  public int getSourceLine() {
    return mySourceLine;
  }

  public void setSourceLine(int mySourceLine) {
    this.mySourceLine = mySourceLine;
  }

  public String getConstantName() {
    return myConstantName;
  }

  public String getGetterName() {
    return myGetterName;
  }

  /**
   * Prefixes the getter name exactly as given; for example, getter getBody gives myCachedgetBody.
   */
  public String getCacheName() {
    return MessageFormat.format("myCached{0}", myGetterName);
  }
  
  /**
   * Needs both the phantom rule and the rule to be set. The referenced name is looked up in the
   * owner's name-to-type map, and the result is turned into its semantic or source form according
   * to this role's type parameter.
   */
  private NamedValueType getPhantomType() {
    String referencedName = myPhantomRule.getReferencedName();
    NamedValueType namedValueType = myRule.getOwner().getNameToTypeMap().get(referencedName);
    NamedValueType type;
    if (isSemantic()) {
      type = namedValueType.getSemanticType();
    } else {
      type = namedValueType.getSourceType();
    }
    return type;
  }

  /**
   * A phantom rule takes precedence. For a nonterminal symbol, the type is rebuilt from its
   * representing nonterminal with a null role, so it is a source type whatever this role's type
   * parameter says. Otherwise the type stored by obtainReturnType is returned.
   */
  public NamedValueType getType() {
    if (myPhantomRule != null) {
      return getPhantomType();
    }
    if (mySymbol instanceof Nonterminal)
      return NonterminalNamedValueType.createTypeForSymbol(((Nonterminal)mySymbol).getRepresentingNonterminal(), null);
    else
      return myValueType;
  }
  
  /**
   * Precedence is the returntype parameter, then the phantom type, then the stored value type,
   * each paired with the array flag; unlike getType, this keeps a semantic stored type.
   */
  public Pair<NamedValueType,Boolean> getGetterType() {
    if (getCustomReturnType() != null) return new Pair<NamedValueType,Boolean>(new LiteralNamedValueType(getCustomReturnType(), false), isArray());
    if (myPhantomRule != null) {
      return new Pair<NamedValueType, Boolean>(getPhantomType(), isArray());
    }
    return new Pair<NamedValueType, Boolean>(myValueType, isArray());
  }

  /**
   * Resolves a phantom role's symbol first, so the result can be non-null here even though
   * obtainReturnType(PhantomRule) never sets it.
   */
  public Symbol getSymbol() {
    calcPhantomType();
    return mySymbol;
  }

  public Nonterminal getNonterminal() {
    calcPhantomType();
    return mySymbol instanceof Nonterminal ? (Nonterminal)mySymbol : null;
  }

  /**
   * Runs only for phantom roles whose symbol is still unset. When the referenced type has no
   * symbol, a warning is added to the grammar diagnostics and the symbol stays null.
   */
  private void calcPhantomType() {
    if (myPhantomRule != null && mySymbol == null) {
      NamedValueType type = getPhantomType();
      mySymbol = type == null ? null : type.getSymbol();
      if (mySymbol == null) {
        myRule.getOwner().getGrammar().getDiagnostics().addWarning(myRule, "Cannot compute element type for child role \"" +
                                                                           myConstantName + "\"" + " in phantom rule");
      }
    }
  }

  /**
   * The returntype parameter wins and gives a literal non-semantic type. Otherwise the
   * nonterminal's type is built with this role's semantic flag and then lifted to its semantic
   * super type when the role is semantic. The symbol is recorded in either case.
   */
  public void obtainReturnType(Nonterminal nt) {
    mySymbol = nt;
    if (getCustomReturnType() != null) myValueType = new LiteralNamedValueType(getCustomReturnType(), false);
    else {
      myValueType = NonterminalNamedValueType.createTypeForSymbol(nt, this);
      if (isSemantic()) myValueType = myValueType.getSemanticType();
    }
  }

  /**
   * Only records the phantom rule; calcPhantomType and getPhantomType resolve the symbol and type
   * on demand.
   */
  public void obtainReturnType(PhantomRule phantomRule) {
    myPhantomRule = phantomRule;
  }

  public void obtainReturnType(Terminal t) {
    mySymbol = t;
    myValueType = new TerminalNamedValueType(t);
  }

  public boolean isArray() {
    return myIsArray;
  }

  public void setArray(boolean array) {
    myIsArray = array;
  }

  /**
   * Equality rests on the constant name and getter name only; symbol, type, parameters and the
   * essential flag are ignored, and hashCode hashes the same two fields.
   */
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof Role)) return false;

    final Role role = (Role)o;

    if (!myConstantName.equals(role.myConstantName)) return false;
    if (myGetterName != null ? !myGetterName.equals(role.myGetterName) : role.myGetterName != null) return false;

    return true;
  }

  public int hashCode() {
    int result = myConstantName.hashCode();
    result = 29 * result + (myGetterName != null ? myGetterName.hashCode() : 0);
    return result;
  }

  /**
   * An essential role whose child parser can fail is expanded through the Role.ParserForChild
   * template, with the child parser generated in failing mode and the escaped error message. Any
   * other role gets the non-failing child parser text followed by a newline.
   */
  public String generateParserForChild(final ChildParserGenerator childParserGenerator, GeneratorHelper helper, CodeWriter printer) {
    if (myEssential && childParserGenerator.canFail()) {
      VelocityContext vc = new VelocityContext();
      vc.put("childparser", childParserGenerator.generateParser(true, helper, printer));
      String errorMessage = NonterminalUtil.escapeStringCharacters(childParserGenerator.getErrorMessage());
      vc.put("errmsg", errorMessage);
      return printer.expandTemplateToString("Role.ParserForChild", vc);
    }
    else {
      return childParserGenerator.generateParser(false, helper, printer) + "\n";
    }
  }

  public boolean isConstantNameParameter() {
    return myConstantNameIsParameter;
  }
  
  public boolean isGetterNameParameter() {
    return myGetterNameIsParameter;
  }

  public final static String INTERFACE_PARAMETER = "type";
  public static final String INTERFACE_PARAMETER_SEMANTIC = "semantic";
  public static final String INVERSE_PARAMETER = "inverse";
  public static final String INVERSEONLY_PARAMETER = "inverseOnly";
  public static final String INVERSEONLY_PARAMETER_TRUE = "true";
  public static final String START_PARAMETER = "start";
  public static final String FINISH_PARAMETER = "finish";
  public static final String RETURNTYPE_PARAMETER = "returntype";
  public static final String CACHED_PARAMETER = "cached";

  /**
   * Named parameters absent from this table are not restricted by NamedParameter.validate.
   */
  static final private HashMap<String, String[]> ourValidNamedParameterValues = new HashMap<String, String[]>();  // paramName => collection of valid values
  static {
    ourValidNamedParameterValues.put(INTERFACE_PARAMETER, new String[]{
      INTERFACE_PARAMETER_SEMANTIC
    });
    ourValidNamedParameterValues.put(INVERSEONLY_PARAMETER, new String[]{
      INVERSEONLY_PARAMETER_TRUE
    });
  }

  public String getCustomReturnType() {
    return getNamedParameter(RETURNTYPE_PARAMETER);
  }

  public boolean isSemantic() {
    String interfTypeParameter = getNamedParameter(INTERFACE_PARAMETER);
    return interfTypeParameter != null && interfTypeParameter.equals(INTERFACE_PARAMETER_SEMANTIC);
  }
  
  /**
   * Only the presence of inverseOnly counts here; validate checks its value.
   */
  public boolean isInverseGetterOnly() {
    return getNamedParameter(INVERSEONLY_PARAMETER) != null;
  }
  
  /**
   * With inverseOnly, the getter itself serves as the inverse getter; otherwise the inverse
   * parameter is used, or null when there is none.
   */
  public String getInverseGetterName() {
    if (isInverseGetterOnly()) {
      return getGetterName();
    }
    return getNamedParameter(INVERSE_PARAMETER);
  }

  public String getStartName() {
    return getNamedParameter(START_PARAMETER);
  }

  public String getFinishName() {
    return getNamedParameter(FINISH_PARAMETER);
  }

  public RoledRule getRule() {
    return myRule;
  }
  
  public void setRule(RoledRule rule) {
    myRule = rule;
  }
}
