/* Stand-in for the host application's task feedback: plain replacement so this module builds and runs. */
package com.im.commons.progress;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Collects the messages a background task reports. */
public class DFFeedback {

    public enum Type { INFO, WARNING, ERROR }

    private final List<String> errors = new ArrayList<String>();

    public synchronized void addMessage(Type type, String message, Throwable t) {
        Logger.getLogger(DFFeedback.class.getName()).log(type == Type.ERROR ? Level.WARNING : Level.INFO, message, t);
        if (type == Type.ERROR) {
            errors.add(message);
        }
    }

    /** Error messages reported so far. */
    public synchronized List<String> getErrors() {
        return new ArrayList<String>(errors);
    }
}
