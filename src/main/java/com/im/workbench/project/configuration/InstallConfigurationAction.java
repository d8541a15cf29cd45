/*
 * Installs or refreshes the configuration whose file is selected as a single node; the action is
 * enabled only with the shared projects license. It validates the file through a handler built
 * from the file's URL. A configuration that is already deployed is updated and made active, and a
 * new one is added and opened. Results go to the status bar, an invalid file gets an info dialog,
 * and a progress handle is shown for the whole run.
 */
package com.im.workbench.project.configuration;

import com.im.commons.ui.Dialogs;
import com.im.df.api.friend.commons.IJCLicenses;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CookieAction;
import org.openide.util.actions.NodeAction;

public final class InstallConfigurationAction extends NodeAction {

    private static final Logger LOG = Logger.getLogger(InstallConfigurationAction.class.getName());

    @Override
    protected void performAction(Node[] activatedNodes) {
        try {
            // The handle is finished in the inner finally, so it closes even when validation or
            // deployment throws.
            ProgressHandle handle = ProgressHandleFactory.createHandle(NbBundle.getMessage(InstallConfigurationAction.class, "MSG_Deploying_configuration"));
            handle.start();
            try {
                // Checked again so the code below can rely on exactly one node carrying a
                // configuration data object.
                if (enable(activatedNodes)) {
                    DataObject dataObject = activatedNodes[0].getLookup().lookup(DataObject.class);
                    // The handler validates this URL of the node's primary file, not the node
                    // itself.
                    String url = dataObject.getPrimaryFile().getURL().toExternalForm();

                    ConfigurationHandler handler = new ConfigurationHandler(url);
                    if (handler.validate()) {
                        // Whether this counts as already deployed depends on how the deployed
                        // collection compares configurations.
                        if (Configurations.getDeployedConfigurations().contains(handler.getConfiguration())) {
                            // already installed
                            if (!Configurations.isActiveConfiguration()) {
                                statusMessage(NbBundle.getMessage(InstallConfigurationAction.class, "MSG_Configuration_already_deployed"));
                            }
                            // Looked up by the codebase the file names (its codebasename), not by
                            // the file URL. If the lookup fails, the IllegalStateException is not
                            // caught in this method; the finally block still finishes the progress
                            // handle.
                            Configuration deployedConf = Configurations.getDeployedConfiguration(handler.getConfiguration().getCodebase());
                            if (deployedConf == null) {
                                throw new IllegalStateException(NbBundle.getMessage(InstallConfigurationAction.class, "MSG_CannotFindConfiguration", url));
                            }
                            deployedConf.update(true);
                            // activate
                            Configurations.setActiveConfiguration(deployedConf);
                        } else {
                            // new one
                            Configuration configuration = Configurations.addAndOpenConfiguration(url);
                            if (configuration != null) {
                                statusMessage(NbBundle.getMessage(InstallConfigurationAction.class, "MSG_Configuration_deployed"));
                            } else {
                                statusMessage(NbBundle.getMessage(InstallConfigurationAction.class, "MSG_Deploing_configuration_failed"));
                            }
                        }
                    } else {
                        // not a valid configuration file
                        Dialogs.showInfo(NbBundle.getBundle(InstallConfigurationAction.class).getString("MSG_InvalidConfigurationFile"));
                    }
                }
            } finally {
                handle.finish();
            }
        } catch (FileStateInvalidException ex) {
            // getURL on the primary file raises this; it is logged and the action ends without
            // telling the user.
            LOG.log(Level.WARNING, "Cannot destroy node", ex);
        }
    }

    protected int mode() {
        return CookieAction.MODE_EXACTLY_ONE;
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(InstallConfigurationAction.class, "CTL_InstallConfigurationAction");
    }

    protected Class[] cookieClasses() {
        return new Class[]{DataObject.class};
    }

    @Override
    protected void initialize() {
        super.initialize();
        // The "noIconInMenu" property asks the platform to show the menu item without an icon.
        putValue("noIconInMenu", Boolean.TRUE);
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        // Returning false keeps performAction on the thread that invokes the action, so validation
        // and deployment run there.
        return false;
    }

    /**
     * Enabled for exactly one configuration file node when the shared projects
     * license is present.
     */
    @Override
    protected boolean enable(Node[] nodes) {
        // A selection of zero or several nodes disables the action before the license is checked.
        return nodes.length == 1
                && (nodes[0].getLookup().lookup(ConfigurationDataObject.class) != null
                && IJCLicenses.hasSharedProjectsLicense());
    }

    private void statusMessage(String message) {
        // Each call replaces the text shown in the status line.
        StatusDisplayer.getDefault().setStatusText(message);
    }
}
