package com.im.workbench.project.configuration;

import java.io.File;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.awt.StatusDisplayer;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.CallableSystemAction;

/**
 * Writes a shared configuration and the zips of the chosen open projects, so that the result
 * can be put at its codebase and deployed. The licence is checked when it is written, the way
 * deploying checks it (Configurations.checkLicense), so a demo codebase needs none.
 */
public final class GenerateConfigurationAction extends CallableSystemAction {

    @Override
    public void performAction() {
        final GenerateConfigurationPanel panel = new GenerateConfigurationPanel();
        DialogDescriptor dd = new DialogDescriptor(panel, NbBundle.getMessage(GenerateConfigurationAction.class, "LBL_GenerateConfiguration"));
        // Attached before notify so OK is disabled and the problem is shown while the dialog is
        // open.
        panel.attach(dd);
        if (DialogDisplayer.getDefault().notify(dd) != DialogDescriptor.OK_OPTION) {
            return;
        }
        // Generation is posted off the event thread because packing waits for the projects'
        // schemas to close. Nothing is written when the dialog is cancelled.
        Configurations.getRequestProcessor().post(new Runnable() {
            @Override
            public void run() {
                File file = panel.generate();
                // Null means the missing licence or the failure has already been shown, so no
                // status text is set.
                if (file != null) {
                    StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(GenerateConfigurationAction.class, "MSG_Configuration_generated", file.getPath()));
                }
            }
        });
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(GenerateConfigurationAction.class, "CTL_GenerateConfigurationAction");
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

    /**
     * Runs on the event thread because it opens the dialog; only the generation is posted.
     */
    @Override
    protected boolean asynchronous() {
        return false;
    }
}
