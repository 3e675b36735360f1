/*
 * Collects the method declarations of a generated interface by name and emits their prototypes in
 * sorted order. When a name is added twice, the return types are merged. Names pulled up to a
 * super interface are skipped at output time, and intersection keeps only methods common to
 * several interfaces.
 */
package com.intellij.parserGen.output;

import com.intellij.parserGen.generator.CodeWriter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class GeneratedInterface {
  HashMap<String, GeneratedMethod> myMethods = new HashMap<String, GeneratedMethod>();
  HashSet<String> myPulledUpMethods = new HashSet<String>();

  public GeneratedMethod addMethod(GeneratedMethod newMethod) {
    final GeneratedMethod oldMethod = myMethods.get(newMethod.getName());
    GeneratedMethod resultMethod;
    if (oldMethod == null) {
      resultMethod = newMethod;
    }
    else {
      // For a duplicate name, the existing method unifies its return type with the new one. The
      // unified method is stored and returned, so callers should use the returned method.
      resultMethod = oldMethod.unifyReturnType(newMethod.getReturnType());
    }
    myMethods.put(resultMethod.getName(), resultMethod);
    return resultMethod;
  }

  public Collection<GeneratedMethod> getMethods() {
    ArrayList<GeneratedMethod> result = new ArrayList<GeneratedMethod>(myMethods.values());
    Collections.sort(result, GeneratedMethodComparator.INSTANCE);
    return result;
  }

  public List<String> generateMethodPrototypes(CodeWriter printer) {
    List<String> prototypeList = new ArrayList<String>();
    for (Iterator<GeneratedMethod> it = getMethods().iterator(); it.hasNext();) {
      GeneratedMethod method = it.next();
      // Each method that is not pulled up adds two entries: its prototype and its enumerable
      // prototype, which may be empty text.
      if (myPulledUpMethods.contains(method.getName())) {
        continue;
      }
      prototypeList.add(method.generatePrototype(printer));
      prototypeList.add(method.generatePrototypeEnumerable(printer));
    }
    return prototypeList;
  }

  public boolean intersectWith(GeneratedInterface other) {
    // Keeps only the methods findCommonMethods returns; the pulled-up names are left unchanged.
    myMethods = GeneratedMethod.findCommonMethods(myMethods, other.myMethods);
    return myMethods.size() > 0;
  }

  public static GeneratedInterface findCommonInterface(GeneratedInterface[] interfaces) {
    GeneratedInterface result = new GeneratedInterface();
    ArrayList<HashMap<String, GeneratedMethod>> methods = new ArrayList<HashMap<String, GeneratedMethod>>(interfaces.length);
    for (int i = 0; i < interfaces.length; i++) {
      methods.add(i, interfaces[i].myMethods);
    }
    result.myMethods = GeneratedMethod.findCommonMethods(methods);
    return result;
  }

  public void joinWith(GeneratedInterface other) {
    // On a name clash, the other interface's method replaces this one, with no return-type
    // unification.
    myMethods.putAll(other.myMethods);
  }

  public boolean isEmpty() {
    return myMethods.isEmpty();
  }

  public void pullUpMethod(GeneratedMethod method) {
    // Only the name is recorded, so any method with that name is skipped when prototypes are
    // generated.
    myPulledUpMethods.add(method.getName());
  }

  public void pullUpMethods(GeneratedInterface superInterface) {
    Iterator<GeneratedMethod> iter = (superInterface.getMethods()).iterator();
    while (iter.hasNext()) {
      GeneratedMethod method = iter.next();
      pullUpMethod(method);
    }
  }
}
