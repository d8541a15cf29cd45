package com.im.workbench.project;

import java.io.IOException;

import org.netbeans.api.project.Project;
import org.netbeans.spi.project.ProjectFactory;
import org.netbeans.spi.project.ProjectState;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Recognises a folder as a project when it holds a ".wbproject" folder.
 */
public final class WBProjectFactory implements ProjectFactory {

    /**
     * Marks the folder as a current project: creates its ".wbproject" folder and stores the
     * current version in it. Must run before the folder is looked up as a project.
     */
    public static void createProject(FileObject projectDir) throws IOException {
        // An existing ".wbproject" folder is reused; the version file is written again.
        FileObject prjFolder = FileUtil.createFolder(projectDir, WBProject.PROJECT_FOLDER);
        WBProject.writeVersion(prjFolder, WBProject.CURRENT_VERSION);
    }

    @Override
    public boolean isProject(FileObject projectDirectory) {
        FileObject prjFolder = projectDirectory.getFileObject(WBProject.PROJECT_FOLDER);
        // A plain file named ".wbproject" does not make a project.
        return prjFolder != null && prjFolder.isFolder();
    }

    @Override
    public Project loadProject(FileObject projectDirectory, ProjectState state) throws IOException {
        // Null tells the platform that this factory does not own the folder.
        return isProject(projectDirectory) ? new WBProject(projectDirectory, state) : null;
    }

    /**
     * Throws ClassCastException for a project of another type.
     */
    @Override
    public void saveProject(Project project) throws IOException, ClassCastException {
        ((WBProject) project).saveProject();
    }
}
