/*
 * Closes the project that the base class resolves from the activated nodes. Nothing happens when
 * no single project can be determined. The close goes through OpenProjects with a one-element
 * array, so other open projects stay open.
 */
package com.im.workbench.project.simpleview;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Action to close a project.
 *
 */
public class CloseProjectAction extends AbstractProjectAction {

    private Project lastOpenedProject;

    @Override
    protected void performAction(Node[] activatedNodes) {
        // The project comes from the node's schema provider or DataObject, or else from the only
        // open project; it is null when these are ambiguous.
        Project prj = getProject(activatedNodes);
        if (prj != null) {
            OpenProjects.getDefault().close(new Project[]{prj});
        }
    }

    @Override
    public String getName() {
        return lastOpenedProject != null ? NbBundle.getMessage(CloseProjectAction.class, "CTL_CloseProjectAction", lastOpenedProject) : NbBundle.getMessage(CloseProjectAction.class, "CTL_CloseProjectAction");
    }
}
