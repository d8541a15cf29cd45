/*
 * Deletes the project that the base class resolves from the activated nodes, using the platform's
 * default delete operation. Nothing happens when no project can be determined.
 */
package com.im.workbench.project.simpleview;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ui.support.DefaultProjectOperations;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * The "delete project" action: simply performs default delete operation on
 * this project.
 */
@SuppressWarnings("ClassWithoutLogger")
public final class DeleteProjectAction extends AbstractProjectAction {

    private Project lastOpenedProject;

    @Override
    protected void performAction(Node[] activatedNodes) {
        // Resolution order matches the base class: the schema provider's file owner, then the
        // node's DataObject owner, then the sole open project.
        Project prj = getProject(activatedNodes);
        if (prj != null) {
            DefaultProjectOperations.performDefaultDeleteOperation(prj);
        }
    }

    @Override
    public String getName() {
        return lastOpenedProject != null ?
                NbBundle.getMessage(DeleteProjectAction.class, "DeleteProjectAction.lbl.Delete_Project", lastOpenedProject) :
                NbBundle.getMessage(DeleteProjectAction.class, "DeleteProjectAction.lbl.Delete_Project");
    }
}
