/* Stand-in for the host application's URL task: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.url;

import java.awt.Component;

import org.openide.util.Lookup;

/** Something a URL can do, named in its action parameter; tasks are registered in the default lookup. */
public abstract class URLTask {

    /** The registered task with that code name, or null. */
    public static URLTask getAction(String codeName) {
        for (URLTask t : Lookup.getDefault().lookupAll(URLTask.class)) {
            if (t.getCodeName().equals(codeName)) {
                return t;
            }
        }
        return null;
    }

    public abstract String getCodeName();

    public abstract String getDisplayName();

    public abstract String getDescription();

    public abstract boolean isEnabled(URLContent content);

    public abstract void perform(URLContent content);

    /** A component to set the task's parameters, or null. */
    public abstract Component getCustomizer(URLProperties properties, URLStatus status);

    @Override
    public String toString() {
        return getDisplayName();
    }
}
