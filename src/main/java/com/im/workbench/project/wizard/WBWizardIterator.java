/*
 * A one-step project-creation wizard. The constructor gives the superclass a single WBWizardPanel,
 * and initialize keeps the WizardDescriptor. instantiate reads the chosen directory from that
 * descriptor and creates the project from the wizard's template. It then updates the default
 * projects folder, optionally closes the open projects, and shows the simple project view.
 * uninitialize clears the stored properties and drops the descriptor, so instantiate depends on
 * running between initialize and uninitialize.
 */
package com.im.workbench.project.wizard;

import com.google.common.collect.ImmutableSet;
import com.im.commons.ui.wizard.WizardIterator;
import com.im.commons.ui.wizard.WizardPanel;
import com.im.workbench.project.api.Projects;
import com.im.workbench.project.simpleview.SimpleProjectViewTopComponent;

import java.io.File;
import java.io.IOException;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.netbeans.spi.project.ui.templates.support.Templates;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.HelpCtx;
import org.openide.windows.TopComponent;

public class WBWizardIterator extends WizardIterator {

    /**
     * Descriptor key whose value is cast to File in instantiate and reset to null in uninitialize.
     */
    static final String WIZARD_PROPERTY_PROJECT_DIR = "WBWizardIterator_project_dir";

    private transient WizardDescriptor wiz;

    WBWizardIterator() {
        super(new WizardPanel[]{new WBWizardPanel()});
    }

    public static WBWizardIterator createIterator() {
        return new WBWizardIterator();
    }

    public Set<FileObject> instantiate() throws IOException {
        File dirF = FileUtil.normalizeFile((File) wiz.getProperty(WBWizardIterator.WIZARD_PROPERTY_PROJECT_DIR));
        FileObject template = Templates.getTemplate(wiz);

        Projects.createProject(dirF, template);

        // The parent becomes the default location for the next project chooser, but only if it
        // exists; a filesystem root has no parent and is skipped.
        File parent = dirF.getParentFile();
        if (parent != null && parent.exists()) {
            ProjectChooser.setProjectsFolder(parent);
        }

        // don't want to display project root as selected
        System.setProperty("project.tab.no.selection", "true");

        // When the visual panel's close option is set, every project currently open is closed
        // before the new view appears.
        if ((Boolean) wiz.getProperty(WBPanelVisual.CLOSE_PROJECTS)) {
            OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        }

        // open simple view
        TopComponent win = SimpleProjectViewTopComponent.findInstance();
        // Swing windows are opened on the event dispatch thread, so opening and activating are
        // queued there instead of run inline.
        SwingUtilities.invokeLater(() -> {
            win.open();
            win.requestActive();
        });

        return ImmutableSet.of(FileUtil.toFileObject(dirF));
    }

    @Override
    public void initialize(WizardDescriptor wiz) {
        this.wiz = wiz;
        this.wiz.setHelpCtx(new HelpCtx("creating_projects"));
    }

    @Override
    public void uninitialize(WizardDescriptor wiz) {
        super.uninitialize(wiz);
        // The null check makes a repeated uninitialize do nothing beyond the superclass call.
        if (this.wiz != null) {
            this.wiz.putProperty(WBWizardIterator.WIZARD_PROPERTY_PROJECT_DIR, null);
            this.wiz.putProperty("name", null);
            this.wiz = null;
        }
    }
}
