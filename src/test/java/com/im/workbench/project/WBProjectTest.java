/*
 * Tests of the workbench project type through the platform's project APIs: which folders count as
 * projects, the lock file held while a project is open, the order of the logical view, windows
 * that are saved and restored as a project opens, closes or the application stops, saved windows
 * dropped for older projects, and the project folder found for selected nodes. The static helpers
 * create projects from the layer's templates, then open, close and expand them. Each helper waits
 * for the asynchronous work it starts, either by calling get() on openProjects() or by running an
 * empty task with invokeAndWait. The @After hook closes every open project, because OpenProjects
 * holds platform-wide state that later tests would otherwise see.
 */
package com.im.workbench.project;

import com.google.common.base.Optional;
import com.im.commons.progress.BackgroundRunner;
import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.util.ProjectUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.workbench.project.api.ProjectNodes;
import com.im.workbench.project.api.Projects;
import com.im.workbench.project.impl.DFItemPersistentTCRegistryImpl;
import com.im.workbench.project.url.URLContentImpl;
import com.im.workbench.project.url.URLTest;

import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.actions.ViewAction;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

import static org.junit.Assert.*;

public class WBProjectTest {

    /**
     * Each test gets a new folder that is deleted afterwards, so two tests that use the same
     * project name never share a directory.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeProjects() throws Exception {
        // Projects left open would change later tests, for example the fallback to the only open
        // project in projectFolderOfNodesAndOfTheOnlyOpenProject.
        close(OpenProjects.getDefault().getOpenProjects());
    }

    /** Creates a project from a template of the module's layer, as the wizard does. */
    static WBProject create(File dir, String template) throws IOException {
        // The template comes from the system filesystem under Templates/Project/General. The cast
        // fails with a ClassCastException if the created project is not a WBProject.
        return (WBProject) Projects.createProject(dir, FileUtil.getConfigFile("Templates/Project/General/" + template));
    }

    /** Opens the project and waits until its open hook has restored its windows. */
    static void open(Project... prjs) throws Exception {
        // false means subprojects are not opened as well.
        OpenProjects.getDefault().open(prjs, false);
        // The future returned by openProjects() completes once the pending open has been
        // processed, and get() blocks until then.
        OpenProjects.getDefault().openProjects().get();
        // An empty task run with invokeAndWait returns only after everything queued before it on
        // the event thread has run, so window work that the open hook posted there is done.
        EventQueue.invokeAndWait(() -> { });
    }

    /** Closes the projects and waits for their close hooks. */
    static void close(Project... prjs) throws Exception {
        OpenProjects.getDefault().close(prjs);
        // Closing is asynchronous too; waiting on the same future lets the tests check the lock
        // file and the saved windows right after this returns.
        OpenProjects.getDefault().openProjects().get();
    }

    /** The logical view's children once their keys are set (on the event thread). */
    static Node[] children(Node node) throws Exception {
        // This first call only starts computing the children and its result is thrown away; keys
        // that are set later on the event thread are not in it yet.
        node.getChildren().getNodes(true);
        // Flushes the event queue so those keys are in place before the nodes are read again.
        EventQueue.invokeAndWait(() -> { });
        return node.getChildren().getNodes(true);
    }

    /**
     * Each call builds a new root node, so a test never depends on a node the UI already holds.
     */
    static Node logicalView(Project p) {
        return p.getLookup().lookup(LogicalViewProvider.class).createLogicalView();
    }

    @Test
    public void folderWithWbprojectFolderIsProject() throws Exception {
        File prj = tmp.newFolder("prj");
        new File(prj, ".wbproject").mkdir();
        File markedByFile = tmp.newFolder("file");
        // A plain file named .wbproject, rather than a folder, is the case that must not be taken
        // for a project.
        new File(markedByFile, ".wbproject").createNewFile();
        File plain = tmp.newFolder("plain");

        ProjectManager pm = ProjectManager.getDefault();
        assertTrue(pm.findProject(FileUtil.toFileObject(prj)) instanceof WBProject);
        assertNull(pm.findProject(FileUtil.toFileObject(markedByFile)));
        assertNull(pm.findProject(FileUtil.toFileObject(plain)));
        // a folder marked by hand predates the versioned format
        assertEquals(0, ((WBProject) pm.findProject(FileUtil.toFileObject(prj))).getVersion());
    }

    @Test
    public void openProjectHoldsLockUntilClosed() throws Exception {
        // Projects made from a template carry version 1, unlike the folder marked by hand in the
        // test above, which reads as 0.
        WBProject p = create(new File(tmp.getRoot(), "Locked"), "EmptyProject.html");
        File lock = new File(tmp.getRoot(), "Locked/.lock");
        assertEquals(1, p.getVersion());
        assertFalse(p.isLocked());

        open(p);
        assertTrue("opening leaves a lock file", lock.isFile());
        // The lock file the project wrote itself does not count against it.
        assertFalse("its own lock does not lock the project", p.isLocked());

        close(p);
        assertFalse("closing removes the lock file", lock.exists());

        // a lock left by another application, or by one that was not closed
        assertTrue(lock.createNewFile());
        // The lock file was made through java.io, outside the filesystem API; refreshing the
        // parent lets code that reads through FileObjects see it.
        FileUtil.toFileObject(tmp.getRoot()).refresh();
        assertTrue(p.isLocked());
        // The property turns off the lock check. It is cleared in finally so the lock counts again
        // for the rest of the test and for later tests.
        System.setProperty("WBProject.ignore.lock", "true");
        try {
            assertFalse(p.isLocked());
        } finally {
            System.clearProperty("WBProject.ignore.lock");
        }
        // deleteLockFile also removes a lock file this project did not write.
        p.deleteLockFile();
        assertFalse(lock.exists());
        assertFalse(p.isLocked());
    }

    @Test
    public void logicalViewShowsSchemasFirstThenUserFiles() throws Exception {
        File dir = new File(tmp.getRoot(), "View");
        // The SampleProject template supplies .config/Sample.ijs and README.html, as the expected
        // list shows.
        WBProject p = create(dir, "SampleProject.html");
        FileObject prjDir = p.getProjectDirectory();
        // A schema in .server is listed together with those in .config.
        FileObject shared = FileUtil.createData(prjDir, ".server/Alpha.ijs");
        FileUtil.createData(prjDir, "b.txt");
        FileUtil.createData(prjDir, "Zeta.txt");
        // A dot-file in the project root must not appear in the view.
        FileUtil.createData(prjDir, ".hidden");

        List<String> names = new ArrayList<String>();
        Node readme = null;
        for (Node n : children(logicalView(p))) {
            DataObject dobj = n.getLookup().lookup(DataObject.class);
            names.add(dobj.getPrimaryFile().getNameExt());
            if (dobj.getPrimaryFile().getNameExt().equals("README.html")) {
                readme = n;
            }
        }
        // schemas of .config and .server sorted by name, then the user files sorted by name
        assertEquals(Arrays.asList("Alpha.ijs", "Sample.ijs", "README.html", "Zeta.txt", "b.txt"), names);
        // The README node's default action is the platform's View action.
        assertSame(SystemAction.get(ViewAction.class), readme.getPreferredAction());

        List<String> schemas = new ArrayList<String>();
        p.getSchemaProviderCookies().forEach(c -> schemas.add(c.getDataObject().getPrimaryFile().getPath()));
        // The cookies list the .config schema before the .server one, even though the view sorts
        // both kinds by name and so puts Alpha first.
        assertEquals(Arrays.asList(prjDir.getFileObject(".config/Sample.ijs").getPath(), shared.getPath()), schemas);
        assertEquals(2, p.getSchemaProviders().size());
    }

    @Test
    public void reopenedProjectShowsItsViewAgain() throws Exception {
        WBProject p = create(new File(tmp.getRoot(), "Again"), "SampleProject.html");
        open(p);
        // Two children: the sample schema and README.html.
        assertEquals(2, children(logicalView(p)).length);

        close(p);
        // The same project instance is opened again, so its view has to be rebuilt after the close
        // and must not stay empty.
        open(p);
        Node node = logicalView(p);
        assertEquals("Again", node.getDisplayName());
        assertEquals(2, children(node).length);
    }

    /** A window that records the order in which it is read back, and which project was selected. */
    public static final class RecordingWindow extends TopComponent {

        /**
         * Static and shared across tests, so every test that reads it clears it first.
         */
        static final List<String> READ = Collections.synchronizedList(new ArrayList<String>());

        private String id;

        /**
         * A public no-argument constructor is needed so the window can be created again when it is
         * read back.
         */
        public RecordingWindow() {
        }

        RecordingWindow(String id) {
            this.id = id;
        }

        @Override
        public void writeExternal(ObjectOutput out) throws IOException {
            out.writeObject(id);
        }

        @Override
        public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Records the project selected at the moment of reading, which shows whether restoring
            // selects the project being opened.
            Project selected = ProjectUtils.getDefault().getSelectedProject();
            // Entries look like "first@Windows": the window's id, then the selected project's
            // folder name, or null when nothing is selected.
            READ.add(in.readObject() + "@" + (selected == null ? null : selected.getProjectDirectory().getName()));
            // not opened: there is no screen in the tests
            throw new IOException("headless");
        }
    }

    @Test
    public void savedWindowsComeBackInOrderWhenProjectOpens() throws Exception {
        WBProject p = create(new File(tmp.getRoot(), "Windows"), "SampleProject.html");
        // The registry keeps its windows in the project's .private folder under VIEWS_REGISTRY,
        // where savedWindows counts them.
        DFItemPersistentTCRegistryImpl saved = new DFItemPersistentTCRegistryImpl(p, WBProject.VIEWS_REGISTRY);
        // saveProject writes the windows last first
        saved.writeComponent(new RecordingWindow("second"));
        saved.writeComponent(new RecordingWindow("first"));
        // Only reads made while the project opens should count.
        RecordingWindow.READ.clear();

        final CountDownLatch ran = new CountDownLatch(1);
        // postOpen holds the runner until the project is open.
        p.postOpen(new BackgroundRunner() {
            @Override
            public void phase1InRequestProcessor() {
                RecordingWindow.READ.add("runner");
                ran.countDown();
            }
        });
        // Nothing has run yet, because the project is still closed.
        assertTrue("runner waits for the project to open", RecordingWindow.READ.isEmpty());

        open(p);
        assertTrue(ran.await(10, TimeUnit.SECONDS));
        // "second" was written first, so the windows come back in the order first, second, each
        // with the project selected, and the runner comes after both.
        assertEquals(Arrays.asList("first@Windows", "second@Windows", "runner"), RecordingWindow.READ);
        // After restoring, the selection is cleared again.
        assertNull(ProjectUtils.getDefault().getSelectedProject());

        // no view window is open any more: closing saves none
        close(p);
        // Restoring did not open the windows, because readExternal throws, so closing has no view
        // window to save.
        assertEquals(0, savedWindows(p));
    }

    /** Opens a window of the sample schema's grid view. */
    private static DFView openView(WBProject p) throws Exception {
        // The query names the schema by its path inside the project (%2F is an escaped '/') and
        // the view to show.
        URLContentImpl url = URLTest.create(p.getProjectDirectory().toURL() + "?schema=.config%2FSample.ijs&view=v_grid");
        // The schema is loaded before its single view is asked for.
        url.getSchema(true);
        // The view window is opened on the event thread, as Swing requires.
        EventQueue.invokeAndWait(() -> AbstractViewTopComponent.getViewRegistry().open(url.getSingleView()));
        return url.getSingleView();
    }

    @Test
    public void stopHookSavesTheOpenViewWindows() throws Exception {
        WBProject p = create(new File(tmp.getRoot(), "Stop"), "SampleProject.html");
        open(p);
        openView(p);

        // The stop hook returns TRUE, and by then it has saved the one open view window.
        assertEquals(Boolean.TRUE, new WBProjectModule.Stopping().call());
        assertEquals(1, savedWindows(p));
    }

    @Test
    public void closingProjectClosesItsViewWindowsThoughItsNodeWasNeverExpanded() throws Exception {
        WBProject p = create(new File(tmp.getRoot(), "Unexpanded"), "SampleProject.html");
        open(p);
        // The logical view is created but its children are never expanded.
        logicalView(p);
        DFView view = openView(p);

        close(p);
        // Lets work that the close hook posted to the event thread run first; the check below then
        // reads the registry on the event thread.
        EventQueue.invokeAndWait(() -> { });
        EventQueue.invokeAndWait(() -> assertNull(AbstractViewTopComponent.getViewRegistry().getIfOpened(view)));
        // Closing saved the view window before closing it.
        assertEquals(1, savedWindows(p));
    }

    private static int savedWindows(WBProject p) {
        // With no registry folder, nothing was saved and the count is 0.
        FileObject views = p.getProjectDirectory().getFileObject(".private/" + WBProject.VIEWS_REGISTRY);
        return views == null ? 0 : views.getChildren().length;
    }

    @Test
    public void olderProjectDropsItsSavedWindows() throws Exception {
        WBProject p = create(new File(tmp.getRoot(), "Old"), "EmptyProject.html");
        // Writing version 0 makes the project look older than the current format.
        WBProject.writeVersion(p.getProjectDirectory().getFileObject(".wbproject"), 0);
        new DFItemPersistentTCRegistryImpl(p, WBProject.VIEWS_REGISTRY).writeComponent(new RecordingWindow("old"));
        RecordingWindow.READ.clear();

        open(p);
        // Nothing was read: the saved window was dropped without being restored.
        assertEquals(Collections.emptyList(), RecordingWindow.READ);
        assertEquals(0, savedWindows(p));
        assertEquals("the project is current from now on", 1, p.getVersion());
    }

    @Test
    public void projectFolderOfNodesAndOfTheOnlyOpenProject() throws Exception {
        WBProject a = create(new File(tmp.getRoot(), "A"), "EmptyProject.html");
        WBProject b = create(new File(tmp.getRoot(), "B"), "SampleProject.html");
        open(a, b);
        // B's first child is the sample schema's node, because schemas come first in the view.
        Node schemaOfB = children(logicalView(b))[0];

        assertEquals(b.getProjectDirectory(), folder(ProjectNodes.findProjectFolder(new Node[]{schemaOfB})));
        // With two projects open and no nodes given, there is no folder to find.
        assertFalse("two projects open, none selected", ProjectNodes.findProjectFolder(new Node[0]).isPresent());
        close(b);
        // With only A left open, an empty selection falls back to A's folder.
        assertEquals(a.getProjectDirectory(), folder(ProjectNodes.findProjectFolder(new Node[0])));
    }

    private static FileObject folder(Optional<DataFolder> f) {
        // get() throws if no folder was found, which fails the calling test.
        return f.get().getPrimaryFile();
    }
}
