/*
 * Creates workbench projects from HTML templates kept under a config path. Each create method
 * picks a free name in the default projects folder and creates the folder, which WBProjectFactory
 * then sets up. Next the template is copied in as README.html and flagged by an attribute, and any
 * archive linked from the template's "project_data" attribute is unpacked into it. The folder is
 * finally loaded through ProjectManager. createLocalDBInProject repeats only the unpacking step on
 * an existing project.
 */
package com.im.workbench.project.api;

import com.google.common.base.Preconditions;
import com.im.workbench.project.WBProjectFactory;
import com.im.workbench.project.wizard.WBPanelVisual;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.modules.project.ui.OpenProjectListSettings;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

public final class Projects {

	private static final String TEMPLATES_PATH = "Templates/Project/General/";
	private static final String EMPTY_PROJECT = "EmptyProject.html";
	private static final String LOCAL_PROJECT = "LocalDbProject.html";
	private static final String DEMO_PROJECT = "SampleProject.html";

	private Projects() {
	}

	/**
	 * The three creators differ only in which template they pass.
	 */
	public static Project createEmptyProject() throws IOException {
		return createProject(getDefaultProjectNameSafe(), getTemplate(EMPTY_PROJECT));
	}

	public static Project createLocalProject() throws IOException {
		return createProject(getDefaultProjectNameSafe(), getTemplate(LOCAL_PROJECT));
	}

	public static Project createDemoProject() throws IOException {
		return createProject(getDefaultProjectNameSafe(), getTemplate(DEMO_PROJECT));
	}

	public static Project createProject(File projectDir, FileObject template) throws IOException {

		FileObject newProjectFO = FileUtil.createFolder(projectDir);

		// The factory runs before the ProjectManager lookup at the end, which must find the folder
		// as a project.
		WBProjectFactory.createProject(newProjectFO);

		FileObject readmeFile = FileUtil.copyFile(template, newProjectFO, "README", "html"); //NOI18N
		readmeFile.setAttribute("isProjectReadmeFile", Boolean.TRUE);

		extractTemplateToProject(template, newProjectFO);

		Project newProject = ProjectManager.getDefault().findProject(newProjectFO);
		// A null project throws NullPointerException with the message "newProject" instead of
		// returning null.
		return Preconditions.checkNotNull(newProject, "newProject");
	}

	public static void createLocalDBInProject(Project project) throws IOException {
		extractTemplateToProject(getTemplate(LOCAL_PROJECT), project.getProjectDirectory());
	}

	private static File getDefaultProjectNameSafe() {

		File projectsDir = OpenProjectListSettings.getInstance().getProjectsFolder(false);
		// The returned File is only a path under the projects folder; createProject creates it.
		String newProjName = WBPanelVisual.getFreeProjectName(projectsDir.getAbsolutePath(), null);
		return new File(projectsDir, newProjName);
	}

	private static FileObject getTemplate(String templateName) {
		// For example, EMPTY_PROJECT resolves to "Templates/Project/General/EmptyProject.html".
		return FileUtil.getConfigFile(TEMPLATES_PATH + templateName);
	}

	private static void extractTemplateToProject(FileObject template, FileObject newProjectFO) throws IOException {
		URL resourcesURL = (URL) template.getAttribute("project_data");
		// Without the attribute nothing is extracted; when present, the stream is closed in
		// finally even if extraction throws.
		if (resourcesURL != null) {
			InputStream is = resourcesURL.openStream();
			try {
				FileUtil.extractJar(newProjectFO, is);
			} finally {
				is.close();
			}
		}
	}
}
