/*
 * Adds or re-activates a configuration from a URL typed by the user, provided the shared projects
 * license is present. It opens the URL dialog without a handler, so the field is editable and
 * validated as the user types, and then checks the URL once more before posting the deployment to
 * the configurations' request processor. There a deployed configuration with the same codebase is
 * updated and activated, or else a new one is added and activated. Finally the project view window
 * is opened on the event thread.
 */
package com.im.workbench.project.configuration;

import com.im.commons.ui.Dialogs;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.workbench.project.simpleview.SimpleProjectViewTopComponent;

import javax.swing.SwingUtilities;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.TopComponent;

public final class OpenConfigurationAction extends CallableSystemAction {

    @Override
    public void performAction() {
        if (!IJCLicenses.hasSharedProjectsLicense()) {
            Configurations.showMissingLicense();
            return;
        }
        final EditConfigurationPanel panel = EditConfigurationPanel.edit(null,
                NbBundle.getBundle(ConfigurationPanel.class).getString("LBL_AddNewConfiguration"));
        // A null panel means the dialog was cancelled. Otherwise the URL is validated again on the
        // calling thread before anything is deployed.
        if (panel == null || !panel.isValidConfig()) {
            return;
        }
        Configurations.getRequestProcessor().post(new Runnable() {
            @Override
            public void run() {
                ProgressHandle handle = ProgressHandleFactory.createHandle(NbBundle.getMessage(OpenConfigurationAction.class, "MSG_Deploying_configuration"));
                handle.start();
                try {
                    boolean found = false;
                    // The handler's codebase is the unified form of the typed text, and the
                    // comparison below uses that form.
                    ConfigurationHandler handler = panel.getConfigurationHandler();
                    // Only an exact string match with a deployed codebase counts as found, and
                    // only the first match is updated.
                    for (Configuration conf : Configurations.getDeployedConfigurations()) {
                        if (conf.getCodebase().equals(handler.getCodebase())) {
                            found = true;
                            conf.update(true);
                            break;
                        }
                    }
                    if (found) {
                        // The info dialog appears only when no configuration is active; activation
                        // follows in either case.
                        if (!Configurations.isActiveConfiguration()) {
                            Dialogs.showInfo(NbBundle.getMessage(ConfigurationPanel.class, "MSG_Configuration_already_deployed"));
                        }
                        Configuration conf = Configurations.getDeployedConfiguration(handler.getCodebase());
                        Configurations.setActiveConfiguration(conf);
                    } else {
                        // The flag is true exactly when no configuration is active at the moment
                        // of adding.
                        Configuration config = Configurations.addConfiguration(handler.getCodebase(), !Configurations.isActiveConfiguration());
                        Configurations.setActiveConfiguration(config);
                    }

                } finally {
                    handle.finish();
                }
                // Reached only when the deployment block completes without throwing. The window is
                // opened on the event thread.
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        TopComponent win = SimpleProjectViewTopComponent.findInstance();
                        win.open();
                        win.requestActive();
                    }
                });
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(OpenConfigurationAction.class, "CTL_OpenConfigurationAction");
    }

    @Override
    protected void initialize() {
        super.initialize();
        putValue("noIconInMenu", Boolean.TRUE);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
