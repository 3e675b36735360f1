/*
 * Collects grammar errors and warnings, each with an optional source line, and renders them as
 * "(line,0): error :" or "(line,0): warning : " text. Both kinds live in hash sets, so a second
 * message with the same line and text is dropped. getMessages merges the two sets into one list
 * and sorts it by source line, using this class as its own comparator.
 */
package com.intellij.parserGen;

import com.intellij.parserGen.generator.TargetLanguage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

public class Diagnostics implements Comparator {
    /**
     * Base message type. A source line of -1 means no position. Equality and hashing use both line
     * and text, which is what lets the sets drop repeats.
     */
    static public class Message {
        protected final int mySourceLine;
        protected final String myText;

        protected Message(String text) {
            myText = text;
            mySourceLine = -1;
        }

        protected Message(GrammarNode node, String text) {
            this(node.getSourceLine(), text);
        }

        protected Message(int sourceLine, String text) {
            mySourceLine = sourceLine;
            myText = text;
        }

        protected final String getSourceCoords() {
            return mySourceLine == -1 ? "" : String.format("(%1$d,0)", mySourceLine);
        }

        public String getText() {
            return myText;
        }

        public int getSourceLine() {
            return mySourceLine;
        }

        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Message)) return false;

            final Message message = (Message) o;

            if (mySourceLine != message.mySourceLine) return false;
            if (!myText.equals(message.myText)) return false;

            return true;
        }

        public int hashCode() {
            int result = mySourceLine;
            result = 29 * result + myText.hashCode();
            return result;
        }
    }

    static public class Warning extends Message {
        public Warning(String text) {
            super(text);
        }
        public Warning(GrammarNode node, String text) {
            super(node, text);
        }
        public Warning(int sourceLine, String text) {
            super(sourceLine, text);
        }
        public String getText() {
            return getSourceCoords() + ": warning : " + myText;
        }
    }

    static public class Error extends Message {
        public Error(String text) {
            super(text);
        }
        public Error(GrammarNode node, String text) {
            super(node, text);
        }
        public Error(int sourceLine, String text) {
            super(sourceLine, text);
        }
        public String getText() {
            return getSourceCoords() + ": error :" + myText;
        }
    }

    private final HashSet<Error> myErrors = new HashSet<Error>();
    private final HashSet<Warning> myWarnings = new HashSet<Warning>();

    /**
     * Returns the backing set itself, not a copy, so changes made through it show up in the counts
     * and in hasErrors.
     */
    public Collection<Error> getErrors() {
        return myErrors;
    }

    public Collection<Warning> getWarnings() {
        return myWarnings;
    }

    /**
     * Builds a fresh list on each call with errors first, then warnings. Collections.sort is
     * stable, so on an equal line errors stay ahead of warnings.
     */
    public List<Message> getMessages(){
      List<Message> messages = new ArrayList<Message>();
      messages.addAll(myErrors);
      messages.addAll(myWarnings);
      Collections.sort(messages, this);
      return messages;
    }

    /**
     * A new error with the same line and text as a stored one is discarded, and the first one
     * stays.
     */
    private void addError(Error error) {
        if (!myErrors.contains(error)) {
            myErrors.add(error);
        }
    }

    private void addWarning(Warning warning) {
        if (!myWarnings.contains(warning)) {
            myWarnings.add(warning);
        }
    }

    public void addError(String message) {
        addError(new Error(message));
    }

    public void addWarning(String message) {
        addWarning(new Warning(message));
    }

    public void addError(GrammarNode grammarNode, String message) {
        addError(new Error(grammarNode, message));
    }

    public void addWarning(GrammarNode grammarNode, String message) {
        addWarning(new Warning(grammarNode, message));
    }

    public void addError(int sourceLine, String message) {
        addError(new Error(sourceLine, message));
    }

    public void addWarning(int sourceLine, String message) {
        addWarning(new Warning(sourceLine, message));
    }

    public boolean hasErrors() {
        return myErrors.size() > 0;
    }

    public boolean hasWarnings() {
        return myWarnings.size() > 0;
    }

    public boolean hasMessages() {
        return myErrors.size() > 0 || myWarnings.size() > 0;
    }

    /**
     * Suffix for messages about constructs the current target language cannot handle. The language
     * name is read from TargetLanguage on every call.
     */
    public String getUnsupportedSuffix() {
        return " unsupported for the target language " + TargetLanguage.getTargetLanguage();
    }

    public int errorsCount() {
        return myErrors.size();
    }

    public int warningsCount() {
        return myWarnings.size();
    }

  /**
   * Compares by source line only. Messages without a position (-1) sort before any real line, and
   * two messages on the same line compare as 0 whatever their text.
   */
  public int compare(Object leftO, Object rightO) {
    Message left = (Message) leftO;
    Message right = (Message) rightO;
    if(left.getSourceLine() == right.getSourceLine()) return 0;
    if(left.getSourceLine() < right.getSourceLine()) return -1;
    return 1;
  }
}
