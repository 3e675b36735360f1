/*
 * Holds the methods and fields of a generated class, keyed by name, and renders their text in a
 * stable order. Classes can be merged by union (joinWith) or reduced to shared methods
 * (intersectWith, findCommonClass); both of the latter delegate to
 * GeneratedMethod.findCommonMethods and touch only methods.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.generator.CodeWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GeneratedClass {
  HashMap<String, GeneratedMethod> myMethods = new HashMap<String, GeneratedMethod>();
  HashMap<String, GeneratedField> myFields = new HashMap<String, GeneratedField>();

  public void addMethod(GeneratedMethod newMethod) {
    // A method with the same name replaces the earlier one; the method also records this class as
    // its enclosing class.
    myMethods.put(newMethod.getName(), newMethod);
    newMethod.setEnclosingClass(this);
  }

  public void addField(GeneratedField newField) {
    myFields.put(newField.getName(), newField);
  }

  public Collection<GeneratedMethod> getMethods() {
    ArrayList<GeneratedMethod> result = new ArrayList<GeneratedMethod>(myMethods.values());
    // Returns a sorted copy, so output order does not depend on hash order.
    Collections.sort(result, GeneratedMethodComparator.INSTANCE);
    return result;
  }

  public <T extends GeneratedMethod> Collection<T> getMethods(Class<T> cls) {
    ArrayList<T> result = new ArrayList<T>();
    for (GeneratedMethod method : myMethods.values()) {
      // isAssignableFrom also accepts subclasses of cls, and the unchecked cast relies on this
      // check.
      if (cls.isAssignableFrom(method.getClass())) {
        result.add((T) method);
      }
    }
    Collections.sort(result, GeneratedMethodComparator.INSTANCE);
    return result;
  }

  public Collection<GeneratedField> getFields() {
    // Returns the map's values view, unsorted.
    return myFields.values();
  }

  public List<String> generateFields(CodeWriter printer) {
    List<String> fieldList = new ArrayList<String>();
    for (Iterator<GeneratedField> it = myFields.values().iterator(); it.hasNext();) {
      GeneratedField field = it.next();
      fieldList.add(field.generate(printer));
    }
    // Fields are sorted by their generated text, not by name.
    Collections.sort(fieldList);
    return fieldList;
  }

  public List<String> generateMethods(CodeWriter printer) {
    List<String> methodList = new ArrayList<String>();
    for (Iterator<GeneratedMethod> it = getMethods().iterator(); it.hasNext();) {
      GeneratedMethod method = it.next();
      methodList.add(method.generate(printer));
    }
    return methodList;
  }

  public void joinWith(GeneratedClass other) {
    // On a name clash, the entries from other replace this class's entries.
    myMethods.putAll(other.myMethods);
    myFields.putAll(other.myFields);
  }

  public boolean intersectWith(GeneratedClass other) {
    // Replaces only the method map and leaves fields as they are; returns whether any common
    // method remains.
    myMethods = GeneratedMethod.findCommonMethods(myMethods, other.myMethods);
    return myMethods.size() > 0;
  }

  public GeneratedMethod getMethod(String methodName) {
    return myMethods.get(methodName);
  }

  public static GeneratedClass findCommonClass(GeneratedClass[] classes) {
    // The result carries only the common methods and no fields.
    GeneratedClass result = new GeneratedClass();
    ArrayList<HashMap<String, GeneratedMethod>> methods = new ArrayList<HashMap<String, GeneratedMethod>>(classes.length);
    for (int i = 0; i < classes.length; i++) {
      methods.add(i, classes[i].myMethods);
    }
    result.myMethods = GeneratedMethod.findCommonMethods(methods);
    return result;
  }

}
