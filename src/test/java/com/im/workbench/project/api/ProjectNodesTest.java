/*
 * Tests that ProjectNodes.findProjectFolder finds the project folder from nodes of a schema's
 * items. The project is built by hand: a folder with one schema file in .config, marked as a
 * project through WBProjectFactory and then looked up through ProjectManager. A view node reached
 * through the logical view leads up to the project folder. A node taken from the schema's own node
 * delegate has no chain of parents up to the project, and then the answer is the folder that holds
 * the schema file.
 */
package com.im.workbench.project.api;

import com.google.common.base.Optional;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.workbench.project.WBProject;
import com.im.workbench.project.WBProjectFactory;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.nodes.Node;

import static org.junit.Assert.*;

public class ProjectNodesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The node's children once the keys that the schema sets on the event thread are in. */
    private static Node child(Node node) throws Exception {
        node.getChildren().getNodes(true);
        EventQueue.invokeAndWait(() -> { });
        return node.getChildren().getNodes(true)[0];
    }

    @Test
    public void projectFolderFromSchemaItemNode() throws Exception {
        // Normalising the path makes the FileObject equal to the one the project reports, so the
        // comparisons below hold.
        File dir = FileUtil.normalizeFile(tmp.newFolder("P"));
        new File(dir, ".config").mkdir();
        // The schema text declares one entity, one data tree built on it, and one view of that
        // tree, which gives the chain schema, data tree, view in the nodes below.
        Files.write(new File(dir, ".config/S.ijs").toPath(),
                "schema=s|S\nentity=e|E|id|id:int\ndatatree=dt|Tree|e\nview=v|Grid|dt\n".getBytes(StandardCharsets.UTF_8));
        FileObject fo = FileUtil.toFileObject(dir);
        // This marks the folder so that ProjectManager recognises it as a WBProject.
        WBProjectFactory.createProject(fo);
        WBProject p = (WBProject) ProjectManager.getDefault().findProject(fo);

        // a view's node in the project's tree: up through its data tree and schema to the project
        Node schemaNode = child(p.getLookup().lookup(LogicalViewProvider.class).createLogicalView());
        // The schema's child is the data tree, and the data tree's child is the view.
        Node viewNode = child(child(schemaNode));
        assertNotNull(viewNode.getLookup().lookup(ViewCookie.class));
        Optional<DataFolder> folder = ProjectNodes.findProjectFolder(new Node[]{viewNode});
        assertEquals(fo, folder.get().getPrimaryFile());

        // an item's node outside the tree (no parent folder): the folder of its schema's file, in the project
        SchemaProviderCookie schema = p.getSchemaProviderCookies().get(0);
        // This node comes from the schema file's own node delegate, not from the project's view,
        // so its grandparent is null.
        Node detached = child(schema.getDataObject().getNodeDelegate());
        assertNull(detached.getParentNode().getParentNode());
        assertNotNull(detached.getLookup().lookup(DFItemCookie.class));
        folder = ProjectNodes.findProjectFolder(new Node[]{detached});
        assertEquals(schema.getDataObject().getFolder(), folder.get());
        // The folder found is the one holding the schema file, and that folder belongs to the
        // project.
        assertSame(p, FileOwnerQuery.getOwner(folder.get().getPrimaryFile()));
    }
}
