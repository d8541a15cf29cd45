/* Stand-in for the host application's startup window settings: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.ui;

import java.util.prefs.Preferences;

import org.openide.util.NbPreferences;

/** What the application shows at start, stored in the preferences. */
public final class StartupWindow {

    public enum Variant { NONE, ADMINISTRATOR, URL, FEDERATED_SEARCH, DASHBOARD }

    private static final String PREFERRED = "preferred"; // NOI18N
    private static final String ADMINISTRATOR = "administrator"; // NOI18N
    private static final String URL = "preferredUrl"; // NOI18N
    private static final String MAXIMIZE = "maximize"; // NOI18N
    private static final StartupWindow INSTANCE = new StartupWindow();

    private StartupWindow() {
    }

    public static StartupWindow getInstance() {
        return INSTANCE;
    }

    private static Preferences prefs() {
        return NbPreferences.forModule(StartupWindow.class);
    }

    private static Variant read(String key) {
        try {
            return Variant.valueOf(prefs().get(key, Variant.NONE.name()));
        } catch (IllegalArgumentException ex) {
            return Variant.NONE;
        }
    }

    public Variant getPrefered() {
        return read(PREFERRED);
    }

    public void setPrefered(Variant v) {
        prefs().put(PREFERRED, v.name());
    }

    /** The variant the administrator chose for users whose preference is ADMINISTRATOR. */
    public Variant getAdministrator() {
        return read(ADMINISTRATOR);
    }

    public void setAdministrator(Variant v) {
        prefs().put(ADMINISTRATOR, v.name());
    }

    public String getPreferedUrl() {
        return prefs().get(URL, null);
    }

    public void setPreferedUrl(String url) {
        if (url == null) {
            prefs().remove(URL);
        } else {
            prefs().put(URL, url);
        }
    }

    public boolean isMaximizeWindow() {
        return prefs().getBoolean(MAXIMIZE, false);
    }

    public void setMaximizeWindow(boolean maximize) {
        prefs().putBoolean(MAXIMIZE, maximize);
    }
}
