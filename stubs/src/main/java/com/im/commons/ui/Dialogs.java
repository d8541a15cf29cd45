/* Stand-in for the host application's message dialogs: plain replacement so this module builds and runs. */
package com.im.commons.ui;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;

/** Modal message dialogs shown through the NetBeans dialog displayer. */
public final class Dialogs {

    private Dialogs() {
    }

    public static void showInfo(String message) {
        show(message, NotifyDescriptor.INFORMATION_MESSAGE);
    }

    public static void showWarning(String message) {
        show(message, NotifyDescriptor.WARNING_MESSAGE);
    }

    public static void showError(String message) {
        show(message, NotifyDescriptor.ERROR_MESSAGE);
    }

    private static void show(String message, int type) {
        DialogDisplayer.getDefault().notify(new NotifyDescriptor.Message(message, type));
    }
}
