/*
 * Tests schema lookups and tree expansion on real projects built in temporary folders. Each
 * project is written with small .ijs files and opened through OpenProjects. All projects are
 * closed again after each test. One test checks which schema providers SchemaProviders reports for
 * open projects, with and without schemas whose provider has not been opened. The other test opens
 * the Projects window and checks that expandSchema and expandDataTree expand the matching nodes on
 * the event thread.
 */
package com.im.workbench.project;

import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.ProjectUtils;
import com.im.ijc.core.api.util.SchemaProviders;
import com.im.workbench.project.simpleview.SimpleProjectViewTopComponent;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.explorer.view.TreeView;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;

import static org.junit.Assert.*;

public class SchemaServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void closeProjects() throws Exception {
        // Closes the projects and waits, so the next test starts with no open projects.
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        OpenProjects.getDefault().openProjects().get();
    }

    /** A project holding a local schema of each name (one data tree each). */
    private WBProject project(String name, String... schemas) throws Exception {
        // Normalized so that toFileObject resolves to the file the project manager sees.
        File dir = FileUtil.normalizeFile(tmp.newFolder(name));
        new File(dir, ".config").mkdir();
        for (String s : schemas) {
            // Each schema gets one entity, a data tree over that entity and a grid view of the
            // tree.
            Files.write(new File(dir, ".config/" + s + ".ijs").toPath(), ("schema=" + s + "|" + s
                    + "\nentity=e|E|id|id:int\ndatatree=dt|Tree|e\nview=v|Grid|dt\n").getBytes(StandardCharsets.UTF_8));
        }
        FileObject fo = FileUtil.toFileObject(dir);
        WBProjectFactory.createProject(fo);
        return (WBProject) ProjectManager.getDefault().findProject(fo);
    }

    private static void open(Project... prjs) throws Exception {
        OpenProjects.getDefault().open(prjs, false);
        OpenProjects.getDefault().openProjects().get();
        // An empty task on the event thread lets the events queued by opening run first.
        EventQueue.invokeAndWait(() -> { });
    }

    private static List<String> names(List<SchemaProviderCookie> cookies) {
        List<String> names = new ArrayList<String>();
        cookies.forEach(c -> names.add(c.getDataObject().getPrimaryFile().getName()));
        // Sorted so the results compare equal regardless of the order of the providers.
        names.sort(null);
        return names;
    }

    @Test
    public void schemaProvidersOfOpenProjectsWithAndWithoutClosedSchemas() throws Exception {
        WBProject a = project("A", "S1", "S2");
        WBProject b = project("B", "S3");
        // This project stays closed, so its S4 must appear in neither list.
        project("Closed", "S4");
        open(a, b);
        // Only this schema's provider is opened (passing true), and the expected lists below treat
        // it as S2.
        a.getSchemaProviderCookies().get(1).getSchemaProvider(true);

        SchemaProviders providers = SchemaProviders.getDefault();
        // Expected: with false, only the schema whose provider was opened; with true, every schema
        // of the two open projects.
        assertEquals(List.of("S2"), names(providers.getSchemaProviders(false)));
        assertEquals(List.of("S1", "S2", "S3"), names(providers.getSchemaProviders(true)));
    }

    /**
     * Looks only at direct children and returns null when none of them is a TreeView.
     */
    private static TreeView treeView(Container c) {
        for (Component child : c.getComponents()) {
            if (child instanceof TreeView) {
                return (TreeView) child;
            }
        }
        return null;
    }

    @Test
    public void expandSchemaAndDataTreeInProjectsWindow() throws Exception {
        WBProject p = project("P", "S1");
        open(p);
        SchemaProviderCookie schema = p.getSchemaProviderCookies().get(0);
        SimpleProjectViewTopComponent[] tc = new SimpleProjectViewTopComponent[1];
        // The top component is found and opened on the event thread.
        EventQueue.invokeAndWait(() -> {
            tc[0] = SimpleProjectViewTopComponent.findInstance();
            tc[0].componentOpened();
        });
        TreeView view = treeView(tc[0]);
        Node root = tc[0].getExplorerManager().getRootContext();
        // the tree's keys are set on the event thread
        for (int i = 0; i < 50 && root.getChildren().getNodes(true).length == 0; i++) {
            EventQueue.invokeAndWait(() -> { });
        }
        Node schemaNode = root.getChildren().getNodes(true)[0];
        // The expansion is checked before and after within one event-thread task.
        EventQueue.invokeAndWait(() -> {
            assertFalse(view.isExpanded(schemaNode));
            ProjectUtils.getDefault().expandSchema(schema);
            assertTrue(view.isExpanded(schemaNode));
        });
        // Flushes again so the schema node's children exist before the data tree node is read.
        EventQueue.invokeAndWait(() -> { });
        DFDataTree dt = schema.getSchemaProvider(false).getState().getSchema().getDataTrees().getItems().get(0);
        EventQueue.invokeAndWait(() -> {
            Node dtNode = schemaNode.getChildren().getNodes(true)[0];
            assertFalse(view.isExpanded(dtNode));
            ProjectUtils.getDefault().expandDataTree(dt);
            assertTrue(view.isExpanded(dtNode));
            // Closing the window in the same task leaves it closed for later tests.
            tc[0].componentClosed();
        });
    }
}
