/*
 * Opens a template wizard that creates a schema in a project folder, and is enabled only while the
 * license is present. With nodes selected, the wizard targets the project folder found from them.
 * With nothing selected, it targets the first open project. When no project is open, a new empty
 * project is created and opened on a worker thread, and the wizard is then shown on the AWT
 * thread. Subclasses change the listed templates by overriding getTemplateFolder.
 */
package com.im.workbench.project;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.im.commons.progress.DFFeedback;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.workbench.project.api.ProjectNodes;
import com.im.workbench.project.api.Projects;

import java.awt.Dialog;
import java.io.IOException;
import java.util.MissingResourceException;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.TemplateWizard;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.NbBundle;
import org.openide.util.actions.NodeAction;

public class CreateNewSchemaAction extends NodeAction {

  private static final String FOLDER_NEW_SCHEMAS = "Templates/ConnectionsCreate";

  /**
   * This is the config-filesystem path of the folder whose templates the wizard offers. Subclasses
   * override it to list a different set.
   */
  protected String getTemplateFolder() {
    return FOLDER_NEW_SCHEMAS;
  }

  @Override
  protected void performAction(final Node[] activatedNodes) {
    // Throws IllegalStateException when the license check fails at run time, even though enable
    // has already tested it.
    Preconditions.checkState(IJCLicenses.hasIJCLicense());
    if(activatedNodes.length == 0){
      Project[] openProjects = OpenProjects.getDefault().getOpenProjects();
      if( openProjects.length ==0 ){
        createSchemaInNewProjectAsync();
        return;
      }
      showCreateSchemaWizard(DataFolder.findFolder(openProjects[0].getProjectDirectory()));
    }
    else{
      // For a non-empty selection, enable returns true only when this Optional is present, so
      // get() relies on that check still holding.
      Optional<DataFolder> folder = ProjectNodes.findProjectFolder(activatedNodes);
      showCreateSchemaWizard(folder.get());
      return;
    }
  }

  @Override
  protected boolean asynchronous() {
    // False makes performAction run synchronously on the calling event thread, where the dialog is
    // created and shown.
    return false;
  }

  @Override
  protected boolean enable(final Node[] activatedNodes) {
    return IJCLicenses.hasIJCLicense() && ( activatedNodes.length ==0 || ProjectNodes.findProjectFolder(activatedNodes).isPresent() );
  }

  @Override
  public String getName() {
    return NbBundle.getMessage(CreateNewSchemaAction.class, "NewConnectionActionName");
  }

  @Override
  public HelpCtx getHelpCtx() {
    return HelpCtx.DEFAULT_HELP;
  }

  private void showCreateSchemaWizard(DataFolder where) {
    TemplateWizard templateWizard = new TemplateWizard();
    // The help topic is chosen by the runtime class, so the connect subclass gets its own topic.
    String helpId = this instanceof ConnectToExistingSchemaAction ? "connect_to_schema" : "adding_new_schema";
    templateWizard.setHelpCtx(new HelpCtx(helpId));
    templateWizard.setTargetFolder(where);
    Project project = FileOwnerQuery.getOwner(where.getPrimaryFile());
    FileObject templatesFolder = FileUtil.getConfigFile(getTemplateFolder());
    templateWizard.setTemplatesFolder(DataFolder.findFolder(templatesFolder));
    // The owning project is stored as a wizard property under the key "project", next to the
    // target folder.
    templateWizard.putProperty("project", project);

    Dialog dialog = DialogDisplayer.getDefault().createDialog(templateWizard);
    dialog.setVisible(true);
    dialog.toFront();
  }

  private void createSchemaInNewProjectAsync() throws MissingResourceException {
    UIBackgroundRunnerRO runner = new UIBackgroundRunnerRO(NbBundle.getMessage(CreateNewSchemaAction.class, "TASK_creatingProject"), false) {

      // This field is written in phase 1 on a worker thread and read in phase 2 on the AWT thread,
      // hence volatile. If createEmptyProject throws, it stays absent and phase 2 shows no wizard.
      private volatile Optional<Project> maybeProject = Optional.absent();

      @Override
      public void phase1InRequestProcessor() {
        try {
          maybeProject = Optional.of(Projects.createEmptyProject());
          OpenProjects.getDefault().open(new Project[]{maybeProject.get()}, true);
        } catch (IOException ex) {
          String errMsg = NbBundle.getMessage(CreateNewSchemaAction.class, "TASK_creatingProjectFailed");
          // The failure is reported as an error through the runner's feedback rather than thrown.
          getEnvironment().getFeedback().addMessage(DFFeedback.Type.ERROR, errMsg, ex);
        }
      }

      @Override
      public void phase2InAWT() {
        if (maybeProject.isPresent()) {
          FileObject prjDir = maybeProject.get().getProjectDirectory();
          showCreateSchemaWizard(DataFolder.findFolder(prjDir));
        }
      }
    };
    runner.start();
  }
}
