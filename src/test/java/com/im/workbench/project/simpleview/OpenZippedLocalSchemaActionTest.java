/*
 * Tests unpacking a zipped schema archive into a project with the action that opens one. Each test
 * gets a fresh project folder in a temporary directory. Choosing the archive needs a screen, so
 * open reaches the unpacking step by reflection: it sets the action's private project field, then
 * calls its unzipFile on the archive and the project folder. TestDialogDisplayer records each
 * message shown and answers confirmations from a queue of preset answers. It is reset after every
 * test, so one test's answers and messages never reach the next.
 */
package com.im.workbench.project.simpleview;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.workbench.project.TestDialogDisplayer;
import com.im.workbench.project.WBProject;
import com.im.workbench.project.WBProjectFactory;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.*;

public class OpenZippedLocalSchemaActionTest {

    /**
     * Schema text with one entity, c. In these tests its rows come from .config/Sample/c.rows, so
     * a two-line rows file gives the entity two rows.
     */
    private static final String SAMPLE = "schema=sample|Sample\nentity=c|Compounds|id|id:int,name\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private WBProject project;
    /**
     * SystemAction.get returns one shared instance, so the project that open sets on it stays set
     * for later calls.
     */
    private final OpenZippedLocalSchemaAction action = SystemAction.get(OpenZippedLocalSchemaAction.class);

    @Before
    public void createProject() throws IOException {
        // Normalized because FileUtil.toFileObject accepts only normalized files.
        dir = FileUtil.normalizeFile(tmp.newFolder("Prj"));
        FileObject fo = FileUtil.toFileObject(dir);
        WBProjectFactory.createProject(fo);
        // The folder is found as a WBProject only after createProject has written its metadata, so
        // this lookup must come after it.
        project = (WBProject) ProjectManager.getDefault().findProject(fo);
    }

    @After
    public void resetDialogs() {
        TestDialogDisplayer.reset();
    }

    /** An archive of the given entries: name, content, name, content... (a name ending in "/" is a folder). */
    private File zip(String... entries) throws IOException {
        // Entries come in pairs, and an odd count fails with ArrayIndexOutOfBoundsException at
        // entries[i + 1]. A folder entry is given empty content and holds zero bytes; for example,
        // zip(".config/", "") writes one entry with no data.
        File zip = tmp.newFile();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < entries.length; i += 2) {
                zos.putNextEntry(new ZipEntry(entries[i]));
                zos.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        return zip;
    }

    /** What performAction does once the user has chosen the archive (choosing needs a screen). */
    private void open(File zip) throws Exception {
        Field prj = OpenZippedLocalSchemaAction.class.getDeclaredField("project");
        prj.setAccessible(true);
        prj.set(action, project);
        Method unzip = OpenZippedLocalSchemaAction.class.getDeclaredMethod("unzipFile", File.class, File.class);
        unzip.setAccessible(true);
        // A failure inside unzipFile surfaces wrapped in InvocationTargetException, because the
        // call goes through reflection.
        unzip.invoke(action, zip, dir);
        // The files were written through java.io, so the file system is refreshed before the
        // project is asked for its schemas.
        project.getProjectDirectory().getFileSystem().refresh(true);
    }

    private String read(String path) throws IOException {
        return new String(Files.readAllBytes(new File(dir, path).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String path, String content) throws IOException {
        new File(dir, path).getParentFile().mkdirs();
        Files.write(new File(dir, path).toPath(), content.getBytes(StandardCharsets.UTF_8));
        // As in open, the refresh lets the project see the new files before
        // getSchemaProviderCookies is called.
        FileUtil.refreshFor(dir);
    }

    private static String msg(String key, Object... args) {
        return NbBundle.getMessage(OpenZippedLocalSchemaAction.class, key, args);
    }

    @Test
    public void zippedSchemaOpensIntoTheProject() throws Exception {
        // The project's logical view node is the context the action is enabled and run on, on the
        // event thread as menu actions are.
        Node[] prjNode = {project.getLookup().lookup(LogicalViewProvider.class).createLogicalView()};
        EventQueue.invokeAndWait(() -> {
            assertTrue(action.enable(prjNode));
            action.performAction(prjNode);
        });
        // with no screen the file chooser cannot open: the user is told, nothing is unpacked
        assertEquals(List.of(msg("MSG_ErrorGettingZipProjectFolder")), TestDialogDisplayer.messages());
        TestDialogDisplayer.reset();

        // as "zip -r" writes it: with folder entries
        open(zip("readme.txt", "about", ".config/", "", ".config/Sample.ijs", SAMPLE, ".config/Sample/", "",
                ".config/Sample/c.rows", "1|Aspirin\n2|Caffeine\n"));
        // No dialog at all: nothing already in the project needed confirming.
        assertTrue(TestDialogDisplayer.SHOWN.isEmpty());
        // readme.txt lies outside .config, so it is not written.
        assertFalse(new File(dir, "readme.txt").exists());
        assertEquals("1|Aspirin\n2|Caffeine\n", read(".config/Sample/c.rows"));

        List<SchemaProviderCookie> schemas = project.getSchemaProviderCookies();
        assertEquals(1, schemas.size());
        // The first entity of the only schema holds the two rows of c.rows, Aspirin and Caffeine.
        assertEquals(2, schemas.get(0).getSchemaProvider(true).getState().getSchema().getEntities().getItems().get(0).getRows().size());
    }

    @Test
    public void existingSchemaReplacedOnlyWhenUserConfirms() throws Exception {
        write(".config/Sample.ijs", "schema=sample|Sample\n");
        write(".config/Sample/old.rows", "9\n");
        // The refresh in write lets the project find the new Sample.ijs, and its schema is
        // asserted present before the archive tries to replace it.
        SchemaProviderCookie existing = project.getSchemaProviderCookies().get(0);
        assertNotNull(existing.getSchemaProvider(true).getState().getSchema());
        File zip = zip(".config/Sample.ijs", SAMPLE, ".config/Sample/c.rows", "1|Aspirin\n");

        // The answer is queued before open, so the overwrite confirmation, which names the path
        // .config/Sample.ijs, is answered No.
        TestDialogDisplayer.ANSWERS.add(NotifyDescriptor.NO_OPTION);
        open(zip);
        assertEquals(List.of(msg("MSG_OverwriteSchema", ".config/Sample.ijs")), TestDialogDisplayer.messages());
        assertEquals("schema=sample|Sample\n", read(".config/Sample.ijs"));
        assertTrue(new File(dir, ".config/Sample/old.rows").exists());
        assertFalse(new File(dir, ".config/Sample/c.rows").exists());
        assertNotNull("kept open", existing.getSchemaProvider(false).getState().getSchema());

        // Answered Yes, the old schema is disconnected and Sample.ijs is replaced. The whole
        // .config/Sample folder is replaced rather than merged, so old.rows goes.
        TestDialogDisplayer.ANSWERS.add(NotifyDescriptor.YES_OPTION);
        open(zip);
        assertNull("disconnected", existing.getSchemaProvider(false).getState().getSchema());
        assertEquals(SAMPLE, read(".config/Sample.ijs"));
        assertFalse("the old data folder is replaced", new File(dir, ".config/Sample/old.rows").exists());
        assertEquals("1|Aspirin\n", read(".config/Sample/c.rows"));
    }

    @Test
    public void archiveNotStartingWithConfigSchemaWritesNothing() throws Exception {
        // The archive's first entry lies at its root, outside .config, so the archive is refused,
        // and not even its .config/Sample.ijs is written.
        open(zip("Sample.ijs", SAMPLE, ".config/Sample.ijs", SAMPLE));
        assertEquals(List.of(msg("MSG_InvalidZIPFile")), TestDialogDisplayer.messages());
        assertFalse(new File(dir, "Sample.ijs").exists());
        assertFalse(new File(dir, ".config/Sample.ijs").exists());
    }

    @Test
    public void entriesPointingOutsideTheProjectAreSkipped() throws Exception {
        // With the project at tmp/Prj, both ../outside.txt and .config/../../outside2.txt resolve
        // to the temporary root, one folder above the project, while inside.rows is still written.
        open(zip(".config/S.ijs", "schema=s|S\n", "../outside.txt", "x", ".config/../../outside2.txt", "x",
                ".config/S/inside.rows", "1\n"));
        assertTrue(new File(dir, ".config/S/inside.rows").exists());
        assertFalse(new File(tmp.getRoot(), "outside.txt").exists());
        assertFalse(new File(tmp.getRoot(), "outside2.txt").exists());
    }
}
