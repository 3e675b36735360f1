/*
 * Keeps a stack of frames that map parameter names to values: bindParameters pushes a frame,
 * unbindParameters pops it, and lookups read the top frame only.
 */
package com.intellij.parserGen;

import java.util.HashMap;
import java.util.Stack;

public class ParameterBinding {

  private Stack<HashMap<String,String>> bindings = new Stack<HashMap<String,String>> ();
  
  /**
   * Outer frames are not searched, so an unbound name gives null, and an empty stack makes peek
   * throw EmptyStackException.
   */
  public String getParameterValue (String paramName) {
    HashMap<String,String> currBindings = bindings.peek();
    return currBindings.get (paramName);
  }
  
  public void bindParameters (String[] paramNames, String[] paramValues) {
    // Names and values are paired by index, so the lengths must match; the check runs before
    // anything is pushed.
    if (paramNames.length != paramValues.length)
      throw new RuntimeException ("paramNames.length != paramValues.length");
    
    HashMap<String,String> newBindings = new HashMap<String,String> ();
    for (int i=0; i<paramNames.length; i++)
      newBindings.put (paramNames[i], paramValues[i]);
    bindings.push (newBindings);
  }
  
  /**
   * Each call must pair with one earlier bindParameters call.
   */
  public void unbindParameters () {
    bindings.pop();
  }
}
