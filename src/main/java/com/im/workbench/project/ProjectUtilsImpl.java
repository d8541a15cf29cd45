/*
 * Keeps the selected project in a field set by setProject, and passes schema and data-tree
 * expansion requests to the simple project view window that findInstance returns.
 */
package com.im.workbench.project;

import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.ProjectUtils;
import com.im.workbench.project.simpleview.SimpleProjectViewTopComponent;

import org.netbeans.api.project.Project;

public class ProjectUtilsImpl extends ProjectUtils {

    /**
     * Null until setProject is first called; it is neither synchronized nor volatile.
     */
    private Project project;

    @Override
    public Project getSelectedProject() {
        return project;
    }

    @Override
    public void setProject(Project project) {
        this.project = project;
    }

    @Override
    public void expandSchema(SchemaProviderCookie schema) {
        SimpleProjectViewTopComponent.findInstance().expandSchema(schema);
    }

    @Override
    public void expandDataTree(DFDataTree dataTree) {
        SimpleProjectViewTopComponent.findInstance().expandDataTree(dataTree);
    }

}
