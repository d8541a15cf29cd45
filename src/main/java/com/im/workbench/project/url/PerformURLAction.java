/*
 * Menu action that asks the user for a URL and runs it, but only when the shared-projects license
 * is present; otherwise it shows the missing-license notice and stops. The typed text becomes a
 * URLContentImpl through the default URLContentFactory. A malformed URL is logged and reported in
 * an info message naming the text. A valid one is handed to execute, which does its work on a
 * background request processor.
 */
package com.im.workbench.project.url;

import com.im.commons.ui.Dialogs;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.workbench.project.configuration.Configurations;

import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

public final class PerformURLAction extends CallableSystemAction {

    @Override
    public void performAction() {
        if (!IJCLicenses.hasSharedProjectsLicense()) {
            Configurations.showMissingLicense();
            return;
        }
        NotifyDescriptor.InputLine nd = new NotifyDescriptor.InputLine(NbBundle.getMessage(PerformURLAction.class, "LBL_Url_text"), NbBundle.getMessage(PerformURLAction.class, "LBL_OpenURL"));
        DialogDisplayer.getDefault().notify(nd);
        // Only OK proceeds; cancelling or closing the dialog does nothing.
        if (nd.getValue() == NotifyDescriptor.OK_OPTION) {
            URLContentImpl urlContent = null;
            try {
                // The cast expects the default factory to produce URLContentImpl, as
                // URLContentFactoryImpl does.
                urlContent = (URLContentImpl) URLContentFactory.getDefault().createURLContent(nd.getInputText());
            } catch (MalformedURLException ex) {
                Logger.getLogger(PerformURLAction.class.getName()).log(Level.INFO, ex.getMessage(), ex);
            }
            if (urlContent != null) {
                urlContent.execute();
            } else {
                Dialogs.showInfo(NbBundle.getMessage(PerformURLAction.class, "MSG_InvalidUrl", nd.getInputText()));
            }
        }
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(PerformURLAction.class, "CTL_PerformURLAction");
    }

    @Override
    protected void initialize() {
        super.initialize();
        // Asks the menu to show this action without an icon.
        putValue("noIconInMenu", Boolean.TRUE);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // Runs performAction on the calling thread, so the input dialog is shown from there; the
        // URL work itself is posted elsewhere by execute.
        return false;
    }
}
