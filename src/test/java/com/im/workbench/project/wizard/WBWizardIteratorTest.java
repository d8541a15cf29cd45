/*
 * Tests the new-project wizard end to end: each wizard test points the projects folder at a
 * temporary directory, drives a template's instantiating iterator through its current panel as
 * File > New Project would, and checks which projects stay open and what the created folder holds.
 * The @After hook closes every open project so each test starts with none open. The last test
 * checks free-name selection on its own.
 */
package com.im.workbench.project.wizard;

import com.im.workbench.project.WBProject;
import com.im.workbench.project.api.Projects;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

import static org.junit.Assert.*;

public class WBWizardIteratorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeProjects() throws Exception {
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        // Opening and closing run asynchronously, so blocking on this future makes sure the close
        // is finished before the next test.
        OpenProjects.getDefault().openProjects().get();
    }

    /** Runs File > New Project on a template of the layer: the panel's name and folder, then Finish. */
    private Set<FileObject> newProject(String template, boolean closeProjects) throws Exception {
        // Templates live in the configuration filesystem, and each carries its iterator as the
        // "instantiatingIterator" attribute.
        FileObject templateFO = FileUtil.getConfigFile("Templates/Project/General/" + template);
        WizardDescriptor.InstantiatingIterator<?> iterator =
                (WizardDescriptor.InstantiatingIterator<?>) templateFO.getAttribute("instantiatingIterator");
        // A descriptor with no panels of its own; it only carries properties between the iterator
        // and its panel.
        WizardDescriptor wiz = new WizardDescriptor(new WizardDescriptor.Panel[0]);
        wiz.putProperty("targetTemplate", templateFO);
        iterator.initialize(wiz);
        WizardDescriptor.Panel<WizardDescriptor> panel = ((WBWizardIterator) iterator).current();
        // readSettings fills the panel's defaults, such as the proposed name and folder; they must
        // be valid before storeSettings copies them to the wizard.
        panel.readSettings(wiz);
        assertTrue(panel.isValid());
        panel.storeSettings(wiz);
        // Put after storeSettings, so this value is the one instantiate reads, whatever the panel
        // stored.
        wiz.putProperty(WBPanelVisual.CLOSE_PROJECTS, closeProjects);
        Set<FileObject> created = ((WBWizardIterator) iterator).instantiate();
        iterator.uninitialize(wiz);
        return created;
    }

    @Test
    public void newSampleProjectClosesOpenedProjects() throws Exception {
        ProjectChooser.setProjectsFolder(tmp.getRoot());
        Project old = Projects.createEmptyProject();
        assertEquals("WorkbenchProject", old.getProjectDirectory().getName());
        OpenProjects.getDefault().open(new Project[]{old}, false);
        // Waits until the old project counts as open, so the wizard sees it.
        OpenProjects.getDefault().openProjects().get();

        Set<FileObject> created = newProject("SampleProject.html", true);
        OpenProjects.getDefault().openProjects().get();

        FileObject dir = created.iterator().next();
        // The old project already took "WorkbenchProject" in the same folder, so the next free
        // name gets suffix 1.
        assertEquals("the panel proposes a free name", "WorkbenchProject1", dir.getName());
        // With closeProjects true, the old project is closed and the new one is not left open.
        assertEquals(0, OpenProjects.getDefault().getOpenProjects().length);
        WBProject prj = (WBProject) ProjectManager.getDefault().findProject(dir);
        assertEquals(1, prj.getVersion());
        assertEquals(Boolean.TRUE, dir.getFileObject("README.html").getAttribute("isProjectReadmeFile"));
        assertNotNull(dir.getFileObject(".config/Sample/compounds.rows"));
        assertEquals("Sample", prj.getSchemaProviderCookies().get(0).getDataObject().getName());
    }

    @Test
    public void newLocalProjectKeepsOpenedProjects() throws Exception {
        ProjectChooser.setProjectsFolder(tmp.getRoot());
        Project old = Projects.createEmptyProject();
        OpenProjects.getDefault().open(new Project[]{old}, false);
        OpenProjects.getDefault().openProjects().get();

        FileObject dir = newProject("LocalDbProject.html", false).iterator().next();
        // With closeProjects false, exactly the old project remains open, in the same order.
        assertEquals(Arrays.asList(old), Arrays.asList(OpenProjects.getDefault().getOpenProjects()));
        WBProject prj = (WBProject) ProjectManager.getDefault().findProject(dir);
        assertEquals("LocalDB", prj.getSchemaProviderCookies().get(0).getDataObject().getName());
        assertTrue(dir.getFileObject(".config/LocalDB").isFolder());
    }

    @Test
    public void freeProjectNameCountsUpFromTheBase() throws Exception {
        String dir = tmp.getRoot().getAbsolutePath();
        assertEquals("Prj", WBPanelVisual.getFreeProjectName(dir, "Prj"));
        new File(dir, "Prj").mkdir();
        new File(dir, "Prj1").createNewFile();
        // "Prj" is a folder and "Prj1" a plain file; both block their names, so counting goes on
        // to 2.
        assertEquals("files take names too", "Prj2", WBPanelVisual.getFreeProjectName(dir, "Prj"));
        // A null base falls back to the default name "WorkbenchProject".
        assertEquals("WorkbenchProject", WBPanelVisual.getFreeProjectName(dir, null));
    }
}
