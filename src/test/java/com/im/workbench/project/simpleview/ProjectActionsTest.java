/*
 * Tests the actions and window of the simple project view: the chooser accessory that lists
 * schemas, closing, reopening and deleting projects, and a project whose .config cannot be made.
 * Projects come from templates under Templates/Project/General and lie in a temporary folder.
 * Opening and closing through OpenProjects do not finish at once, so each call is followed by
 * waiting on openProjects(). Every test ends with all projects closed and the dialog recorder
 * reset. Tests on the projects window open its component on the event thread and close it in
 * finally, even when an assertion fails.
 */
package com.im.workbench.project.simpleview;

import com.im.workbench.project.TestDialogDisplayer;
import com.im.workbench.project.CreateNewSchemaAction;
import com.im.workbench.project.WBProject;
import com.im.workbench.project.WBProjectFactory;
import com.im.workbench.project.api.Projects;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.ContextAwareAction;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.*;

public class ProjectActionsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeProjects() throws Exception {
        TestDialogDisplayer.reset();
        // Waiting on openProjects() makes sure the close has completed before the next test opens
        // its own projects.
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        OpenProjects.getDefault().openProjects().get();
    }

    private WBProject create(String name, String template) throws Exception {
        // The template decides the content: here SampleProject.html gives a Sample schema and a
        // README.html, while EmptyProject.html gives no schema.
        return (WBProject) Projects.createProject(new File(tmp.getRoot(), name),
                FileUtil.getConfigFile("Templates/Project/General/" + template));
    }

    /**
     * Depth-first search, in component order, for the first JList; null when the tree has none.
     */
    private static JList<?> findList(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof JList) {
                return (JList<?>) child;
            }
            if (child instanceof Container && findList((Container) child) != null) {
                return findList((Container) child);
            }
        }
        return null;
    }

    @Test
    public void chooserListsSchemasOfTheProjectPointedAt() throws Exception {
        WBProject sample = create("Sample", "SampleProject.html");
        File empty = new File(tmp.getRoot(), "Empty");
        create("Empty", "EmptyProject.html");
        JFileChooser chooser = new JFileChooser();
        // The accessory is built on the chooser and is driven below by handing it the chooser's
        // selected-file events directly.
        ProjectChooserAccessory accessory = new ProjectChooserAccessory(chooser);
        JList<?> schemas = findList(accessory);

        File readme = FileUtil.toFile(sample.getProjectDirectory().getFileObject("README.html"));
        // Pointing at README.html inside Sample lists the one schema of the project that owns that
        // file.
        accessory.propertyChange(new PropertyChangeEvent(chooser, JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, null, readme));
        assertEquals(1, schemas.getModel().getSize());
        assertEquals("Sample", schemas.getModel().getElementAt(0));

        // Pointing at the Empty project folder itself empties the list, since that project has no
        // schema.
        accessory.propertyChange(new PropertyChangeEvent(chooser, JFileChooser.SELECTED_FILE_CHANGED_PROPERTY, readme, empty));
        assertEquals(0, schemas.getModel().getSize());
    }

    @Test
    public void closeActionClosesTheProjectOfTheNode() throws Exception {
        WBProject a = create("A", "EmptyProject.html");
        WBProject b = create("B", "SampleProject.html");
        OpenProjects.getDefault().open(new Project[]{a, b}, false);
        OpenProjects.getDefault().openProjects().get();
        // Only B's node is given, so the action has to close B and leave A open.
        final Node nodeOfB = b.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
        final CloseProjectAction close = SystemAction.get(CloseProjectAction.class);

        EventQueue.invokeAndWait(() -> {
            assertTrue(close.enable(new Node[]{nodeOfB}));
            close.performAction(new Node[]{nodeOfB});
        });
        OpenProjects.getDefault().openProjects().get();

        assertArrayEquals(new Project[]{a}, OpenProjects.getDefault().getOpenProjects());
        // A project's .lock file exists while the project is open and is removed when it is
        // closed.
        assertNull("the lock of the closed project is gone", b.getProjectDirectory().getFileObject(".lock"));
        assertNotNull(a.getProjectDirectory().getFileObject(".lock"));
        // with one project open, the action needs no node
        EventQueue.invokeAndWait(() -> close.performAction(new Node[0]));
        OpenProjects.getDefault().openProjects().get();
        assertEquals(0, OpenProjects.getDefault().getOpenProjects().length);
    }

    private static void open(Project... prjs) throws Exception {
        OpenProjects.getDefault().open(prjs, false);
        OpenProjects.getDefault().openProjects().get();
    }

    /** The name and the number of children of each project node, sorted (keys are set on the event thread). */
    private static List<String> projectsShown(Node root) throws Exception {
        // The first empty invokeAndWait lets pending event-thread work finish. getNodes(true) then
        // makes each project node compute its children, and the second flush lets the keys they
        // set on the event thread arrive before the counts are read.
        EventQueue.invokeAndWait(() -> { });
        for (Node prj : root.getChildren().getNodes(true)) {
            prj.getChildren().getNodes(true);
        }
        EventQueue.invokeAndWait(() -> { });
        List<String> names = new ArrayList<String>();
        for (Node prj : root.getChildren().getNodes(true)) {
            // Each entry reads name:count, for example B:2 for the sample project B with two child
            // nodes. sort(null) orders them naturally, so the result does not depend on the order
            // of opening.
            names.add(prj.getDisplayName() + ":" + prj.getChildren().getNodes(true).length);
        }
        names.sort(null);
        return names;
    }

    @Test
    public void projectsWindowShowsAReopenedProjectAgain() throws Exception {
        WBProject a = create("A", "EmptyProject.html");
        WBProject b = create("B", "SampleProject.html");
        SimpleProjectViewTopComponent tc = SimpleProjectViewTopComponent.findInstance();
        // Opened on the event thread before any project is opened, and closed in finally whatever
        // the outcome.
        EventQueue.invokeAndWait(tc::componentOpened);
        try {
            open(a, b);
            assertEquals(List.of("A:1", "B:2"), projectsShown(tc.getExplorerManager().getRootContext()));
            // one project left: the window shows it alone, then both again
            OpenProjects.getDefault().close(new Project[]{b});
            OpenProjects.getDefault().openProjects().get();
            // Lets the window handle the close on the event thread before B is opened again.
            EventQueue.invokeAndWait(() -> { });
            open(b);
            // B comes back with both of its children, not as an empty or missing node.
            assertEquals(List.of("A:1", "B:2"), projectsShown(tc.getExplorerManager().getRootContext()));
        } finally {
            EventQueue.invokeAndWait(tc::componentClosed);
        }
    }

    @Test
    public void projectWhoseSchemaFolderCannotBeMadeKeepsItsMenuAndCloses() throws Exception {
        File dir = tmp.newFolder("R");
        // .config links to a folder that is gone, so it cannot be made
        Files.createSymbolicLink(new File(dir, ".config").toPath(), new File(dir, "gone").toPath());
        // Creating the project still succeeds with the broken link in place.
        WBProjectFactory.createProject(FileUtil.toFileObject(dir));
        Project p = ProjectManager.getDefault().findProject(FileUtil.toFileObject(dir));
        SimpleProjectViewTopComponent tc = SimpleProjectViewTopComponent.findInstance();
        EventQueue.invokeAndWait(tc::componentOpened);
        try {
            open(p);
            EventQueue.invokeAndWait(() -> { });
            // The root's context menu still starts with CreateNewSchemaAction and ends with
            // OpenProjectAction, although the schema folder could not be made.
            List<Action> menu = Arrays.asList(tc.getExplorerManager().getRootContext().getActions(true));
            assertEquals(SystemAction.get(CreateNewSchemaAction.class), menu.get(0));
            assertTrue(menu.get(menu.size() - 1) instanceof OpenProjectAction);
            OpenProjects.getDefault().close(new Project[]{p});
            OpenProjects.getDefault().openProjects().get();
            assertFalse("the close hook ran to its end", new File(dir, ".lock").exists());
        } finally {
            EventQueue.invokeAndWait(tc::componentClosed);
        }
    }

    @Test
    public void deleteActionRemovesTheProjectButKeepsItsFiles() throws Exception {
        WBProject p = create("Gone", "SampleProject.html");
        OpenProjects.getDefault().open(new Project[]{p}, false);
        OpenProjects.getDefault().openProjects().get();
        File dir = FileUtil.toFile(p.getProjectDirectory());
        // The platform's delete action, made for the lookup of the project node, is only checked
        // for being enabled there; the deletion itself runs through DeleteProjectAction below.
        Action deleteOnNode = ((ContextAwareAction) CommonProjectActions.deleteProjectAction())
                .createContextAwareInstance(p.getLookup().lookup(LogicalViewProvider.class).createLogicalView().getLookup());
        EventQueue.invokeAndWait(() -> assertTrue("Delete on the project node", deleteOnNode.isEnabled()));
        // the user confirms, leaving "also delete sources" unchecked
        TestDialogDisplayer.ON_DIALOG = d -> d.getButtonListener().actionPerformed(
                new ActionEvent((JButton) d.getOptions()[0], ActionEvent.ACTION_PERFORMED, ""));

        EventQueue.invokeAndWait(() -> {
            try {
                // With no nodes, the action acts on the only open project. Showing the dialog
                // needs a screen, so HeadlessException comes after the hook has already answered
                // it.
                SystemAction.get(DeleteProjectAction.class).performAction(new Node[0]);
                fail("no screen to show the dialog on");
            } catch (HeadlessException ex) {
                // the dialog was answered before it was to be shown
            }
        });
        // Deletion goes on after the action returns, so the test polls every 100 ms, at most 100
        // times (about ten seconds), until the project is no longer valid.
        for (int i = 0; i < 100 && ProjectManager.getDefault().isValid(p); i++) {
            Thread.sleep(100);
        }

        assertFalse(ProjectManager.getDefault().isValid(p));
        assertEquals(0, OpenProjects.getDefault().getOpenProjects().length);
        // Only the project's own metadata (.wbproject, .private and .lock) is removed; README.html
        // and the schema under .config stay.
        assertFalse(new File(dir, ".wbproject").exists());
        assertFalse("the saved windows go too", new File(dir, ".private").exists());
        assertFalse(new File(dir, ".lock").exists());
        assertTrue(new File(dir, "README.html").exists());
        assertTrue(new File(dir, ".config/Sample.ijs").exists());
    }
}
