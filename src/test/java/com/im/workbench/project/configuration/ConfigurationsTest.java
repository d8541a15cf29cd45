/*
 * Tests shared configurations end to end against a local HTTP server started once for the class.
 * The served map, keyed by request path, is everything the server can return, so each test
 * publishes configuration XML and project zips by putting bytes into it; serveConf writes both so
 * they match. Before each test, a new user directory is set and the cached configurations and
 * stored entries of Configurations are cleared, and SEVERE records from the module's logger are
 * collected. After each test, the dialog displayer and the active-configuration property are reset
 * and every project is closed. Results are checked in the deployed folder's files, in the entries
 * stored in the system filesystem, and in the set of open projects, which is read after waiting
 * for pending opens and closes.
 */
package com.im.workbench.project.configuration;

import com.im.workbench.project.TestDialogDisplayer;
import com.im.workbench.project.WBProjectModule;
import com.sun.net.httpserver.HttpServer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.zip.ZipOutputStream;

import javax.swing.JButton;
import javax.swing.JList;

import org.dom4j.DocumentException;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.*;

/**
 * Jobs 8 and 9: shared configurations served from a local HTTP server are deployed, updated,
 * removed through the Options panel, restored at start, made active, and generated again.
 */
public class ConfigurationsTest {

    private static HttpServer server;
    public static final Map<String, byte[]> served = new ConcurrentHashMap<String, byte[]>();
    public static String base;
    private File userdir;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system pick a free port; a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Only the path is looked up, without the query, and a path nobody put in the map gets
            // a 404.
            byte[] body = served.get(exchange.getRequestURI().getPath());
            // A length of -1 means no response body; otherwise the body's exact length is sent.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                try (OutputStream os = exchange.getResponseBody()) {
                    os.write(body);
                }
            }
            // The exchange is closed even when no body was written, which ends the 404 responses.
            exchange.close();
        });
        server.start();
        // base ends with '/' so that file names can be appended to it directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("ijc.configuration.url.timeout", "5000");
        // License settings are ignored for the whole class. generatedConfigurationDeploysAgain
        // turns them on for one step and then off again.
        Configurations.ignoreLicenseSettings = true;
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
        Configurations.ignoreLicenseSettings = false;
    }

    /** The module's logger: what it logs as SEVERE while a test runs. */
    private static final Logger MODULE_LOG = Logger.getLogger("com.im.workbench.project");
    /**
     * One list per test instance, so each test sees only its own records; a copy-on-write list
     * accepts records logged from other threads.
     */
    private final List<LogRecord> severe = new CopyOnWriteArrayList<LogRecord>();
    private final Handler severeHandler = new Handler() {
        @Override
        public void publish(LogRecord record) {
            // Only SEVERE records are kept, and the tests assert that this list is empty.
            if (record.getLevel() == Level.SEVERE) {
                severe.add(record);
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    };

    /** Keeps the event thread busy a while, as a user's work does; close hooks wait for it. */
    private static void busyEventThread() {
        // Queues a 500 ms sleep on the event thread and returns at once, so the update or apply
        // that follows runs while the event thread is busy.
        EventQueue.invokeLater(() -> {
            try {
                Thread.sleep(500);
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        MODULE_LOG.addHandler(severeHandler);
        userdir = Files.createTempDirectory("confs").toFile();
        // The new netbeans.user puts SharedConfigurations under this test's directory, as
        // deployFromUrlUnpacksAndOpensItsProjects checks.
        System.setProperty("netbeans.user", userdir.getPath());
        // Clears the static caches so they are built again for the new user directory.
        Configurations.folder = null;
        Configurations.confs = null;
        // Deletes the entries stored by earlier tests, which would otherwise be restored or
        // counted.
        for (FileObject fo : Configurations.getSFSFolder().getChildren()) {
            fo.delete();
        }
        served.clear();
    }

    @After
    public void tearDown() throws Exception {
        MODULE_LOG.removeHandler(severeHandler);
        TestDialogDisplayer.reset();
        System.clearProperty(Configurations.ACTIVE_CONFIGURATION_SYS_PROP_NAME);
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        // Waits until the closes are done, so the next test starts with no projects open.
        openProjects();
    }

    private static Set<Project> openProjects() throws Exception {
        // Gives up after 10 seconds with a TimeoutException, which fails the test.
        return new HashSet<Project>(Arrays.asList(OpenProjects.getDefault().openProjects().get(10000, TimeUnit.MILLISECONDS)));
    }

    public static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            // Arguments come in name and content pairs. A null content writes an empty entry,
            // which is used for folder entries ending in '/'. An odd number of arguments throws an
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zos.putNextEntry(new ZipEntry(namesAndContents[i]));
                if (namesAndContents[i + 1] != null) {
                    zos.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                }
                zos.closeEntry();
            }
        }
        return bos.toByteArray();
    }

    /** A shared project zip with one schema file in .server. */
    private static byte[] projectZip(String ijs, String content) throws IOException {
        // Lists the .server/ and .wbproject/ folder entries explicitly, with a project.properties
        // file at version 1.
        return zip(".server/", null, ".server/" + ijs, content, ".wbproject/", null, ".wbproject/project.properties", "version=1\n");
    }

    /** Serves a configuration listing name/version pairs, each project at name-version.zip. */
    private static String serveConf(String path, String... namesAndVersions) throws IOException {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE prj_configuration PUBLIC \"//IJC//DTD Shared Projects 1.0//EN\" \"http://www.vendor.example/dtd/projectConfiguration.dtd\">\n"
                + "<prj_configuration version=\"1\">\n");
        for (int i = 0; i < namesAndVersions.length; i += 2) {
            // For example, the pair ("A", "1") becomes A-1.zip, served at /A-1.zip and holding
            // .server/A.ijs with the text "A v1".
            String zipName = namesAndVersions[i] + "-" + namesAndVersions[i + 1] + ".zip";
            sb.append("<prj url=\"").append(zipName).append("\" name=\"").append(namesAndVersions[i])
                    .append("\" version=\"").append(namesAndVersions[i + 1]).append("\"/>\n");
            served.put("/" + zipName, projectZip(namesAndVersions[i] + ".ijs", namesAndVersions[i] + " v" + namesAndVersions[i + 1]));
        }
        // The XML is served at path, and the full URL is returned; the project URLs in it are
        // relative and are resolved against it.
        served.put("/" + path, sb.append("</prj_configuration>\n").toString().getBytes(StandardCharsets.UTF_8));
        return base + path;
    }

    private static String read(FileObject folder, String path) throws IOException {
        FileObject fo = folder.getFileObject(path);
        // A missing file gives null, so an assertion about its text fails clearly.
        return fo == null ? null : fo.asText();
    }

    private static Set<Project> projectsOf(Configuration conf) {
        Set<Project> projects = new HashSet<Project>();
        for (PrjConf prjConf : conf.getPrjConfs()) {
            // Collected as a set so it can be compared with the open projects whatever their
            // order.
            projects.add(prjConf.getProject());
        }
        return projects;
    }

    @Test
    public void deployFromUrlUnpacksAndOpensItsProjects() throws Exception {
        String url = serveConf("conf.xml", "A", "1", "B", "1");
        // a zip that lists no folder entries
        served.put("/B-1.zip", zip(".server/B.ijs", "B v1", ".wbproject/project.properties", "version=1\n"));
        // With true, the projects also end up open, as the last assertions check.
        Configuration conf = Configurations.addConfiguration(url, true);
        assertNotNull(conf);
        FileObject folder = conf.getFolder();
        assertEquals(FileUtil.toFileObject(new File(userdir, "SharedConfigurations")), folder.getParent());
        assertEquals("A v1", read(folder, "A/.server/A.ijs"));
        assertEquals("B v1", read(folder, "B/.server/B.ijs"));
        // Exactly one entry is stored, and it keeps the configuration's URL as its codebase
        // attribute.
        FileObject stored = Configurations.getSFSFolder().getChildren()[0];
        assertEquals(url, stored.getAttribute(Configurations.CODEBASE_ATTR));
        assertEquals(projectsOf(conf), openProjects());
        assertEquals(2, openProjects().size());
    }

    @Test
    public void updateFollowsTheServer() throws Exception {
        String url = serveConf("conf.xml", "A", "1", "B", "1");
        Configuration conf = Configurations.addConfiguration(url, true);
        // The server now offers A at version 2, drops B and adds C.
        serveConf("conf.xml", "A", "2", "C", "1");
        busyEventThread();
        conf.update(false);
        FileObject folder = conf.getFolder();
        assertEquals("A v2", read(folder, "A/.server/A.ijs"));
        // Waits for pending closes before checking that B's folder was deleted.
        openProjects();
        assertFalse("the dropped project is closed, then deleted", new File(FileUtil.toFile(folder), "B").exists());
        // Closing and deleting B while the event thread was busy logged nothing at SEVERE.
        assertEquals(List.of(), severe);
        assertEquals("C v1", read(folder, "C/.server/C.ijs"));
        assertEquals("[A, C]", conf.getPrjConfs().toString());
        assertEquals("2", conf.getPrjConfs().get(0).getVersion());
    }

    @Test
    public void removeThroughOptionsPanel() throws Exception {
        Configuration conf = Configurations.addConfiguration(serveConf("conf.xml", "A", "1"), true);
        FileObject folder = conf.getFolder();
        ConfigurationOptionsPanelController controller = new ConfigurationOptionsPanelController();
        // getComponent builds the panel, and update fills its list from the deployed
        // configurations.
        Container panel = (Container) controller.getComponent(Lookup.EMPTY);
        controller.update();
        JList list = find(panel, JList.class, null);
        assertEquals(conf.getHandler(), list.getModel().getElementAt(0));
        list.setSelectedIndex(0);
        // The bundle text marks the mnemonic with '&', which the button's own text does not
        // contain.
        String remove = NbBundle.getMessage(ConfigurationPanel.class, "ConfigurationPanel.removeButton.text").replace("&", "");
        find(panel, JButton.class, remove).doClick();
        // The removal only changes the list; nothing is undeployed until applyChanges.
        assertEquals(0, list.getModel().getSize());
        busyEventThread();
        controller.applyChanges();
        // Waits for an empty task posted after the removal work.
        Configurations.getRequestProcessor().post(() -> { }).waitFinished();
        assertTrue(Configurations.getDeployedConfigurations().isEmpty());
        assertFalse(folder.isValid());
        assertEquals(0, Configurations.getSFSFolder().getChildren().length);
        assertTrue(openProjects().isEmpty());
        // 0 is the folder the single deployed configuration was unpacked to.
        assertFalse("the projects are closed, then deleted", new File(userdir, "SharedConfigurations/0").exists());
        assertEquals(List.of(), severe);
    }

    private static <T extends Component> T find(Container c, Class<T> type, String text) {
        for (Component child : c.getComponents()) {
            // The text is compared only by casting to JButton, so callers pass text only when
            // looking for buttons.
            if (type.isInstance(child) && (text == null || text.equals(((JButton) child).getText()))) {
                return type.cast(child);
            }
            // Searches depth-first and returns the first match.
            T found = child instanceof Container ? find((Container) child, type, text) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void startHookRestoresStoredAndUpdates() throws Exception {
        String url = serveConf("conf.xml", "A", "1");
        Configuration conf = Configurations.addConfiguration(url, false);
        // The server moves to version 2 before the restart.
        serveConf("conf.xml", "A", "2");
        // Drops the in-memory configurations, as at a new start, while the stored entry stays.
        Configurations.confs = null;
        // a stored file without its id is passed over
        Configurations.getSFSFolder().createData("noId");
        // Runs the module's start hook, then waits for the event thread and for the
        // configurations' request processor.
        new WBProjectModule().run();
        EventQueue.invokeAndWait(() -> { });
        Configurations.getRequestProcessor().post(() -> { }).waitFinished();
        Configuration restored = Configurations.getDeployedConfiguration(url);
        // A new object is restored from the stored entry, and it reuses the same folder.
        assertNotSame(conf, restored);
        assertEquals(conf.getFolder(), restored.getFolder());
        assertEquals("A v2", read(restored.getFolder(), "A/.server/A.ijs"));
        assertEquals(projectsOf(restored), openProjects());
    }

    @Test
    public void activeConfigurationOpensExactlyItsProjects() throws Exception {
        // With this property set, only the active configuration's projects stay open.
        System.setProperty(Configurations.ACTIVE_CONFIGURATION_SYS_PROP_NAME, "true");
        Configuration one = Configurations.addAndOpenConfiguration(serveConf("one.xml", "A", "1", "B", "1"));
        Configuration two = Configurations.addAndOpenConfiguration(serveConf("two.xml", "C", "1"));
        // The last configuration added becomes the active one.
        assertSame(two, Configurations.getActiveConfiguration());
        assertEquals(projectsOf(two), openProjects());
        // Switching back closes C and opens A and B.
        Configurations.setActiveConfiguration(one);
        assertEquals(projectsOf(one), openProjects());
        assertEquals(2, openProjects().size());
    }

    @Test
    public void generatedConfigurationDeploysAgain() throws Exception {
        Configurations.addConfiguration(serveConf("conf.xml", "A", "1"), true);
        GenerateConfigurationPanel panel = new GenerateConfigurationPanel();
        panel.previousCombo.setSelectedItem(base + "conf.xml");
        // With no folder set yet, the panel reports that the folder does not exist.
        assertEquals(NbBundle.getMessage(GenerateConfigurationPanel.class, "MSG_Folder_does_not_exist"), panel.getErrorMessage());
        File out = Files.createTempDirectory("generated").toFile();
        panel.folderField.setText(out.getPath());
        panel.fileNameField.setText("conf.xml");
        panel.codebaseField.setText(base + "gen/conf.xml");
        // Row 0, project A, gets the new version 2.
        panel.model.setValueAt("2", 0, ProjectsTableModel.Column.NEW_VERSION.ordinal());
        assertNull(panel.getErrorMessage());
        // With license settings honoured, generate returns null and writes nothing to the folder.
        Configurations.ignoreLicenseSettings = false;
        try {
            assertNull(panel.generate());
            assertEquals(0, out.list().length);
        } finally {
            Configurations.ignoreLicenseSettings = true;
        }
        // a configuration file that cannot be written is reported, not announced as written
        new File(out, "taken").mkdir();
        // A directory with the target's name means the configuration file cannot be written there.
        panel.fileNameField.setText("taken");
        assertNull(panel.generate());
        assertTrue(new File(out, "taken").delete());
        panel.fileNameField.setText("conf.xml");
        // On success, generate returns the configuration file it wrote.
        assertEquals(new File(out, "conf.xml"), panel.generate());
        for (File f : out.listFiles()) {
            // Publishes the generated files under /gen/, where the codebase set above points.
            served.put("/gen/" + f.getName(), Files.readAllBytes(f.toPath()));
        }
        Configuration again = Configurations.addConfiguration(base + "gen/conf.xml", false);
        // The listing carries the new version 2, but the project's content is still "A v1", copied
        // from the deployed project.
        assertEquals("2", again.getPrjConfs().get(0).getVersion());
        assertEquals("A v1", read(again.getFolder(), "A/.server/A.ijs"));
    }

    @Test
    public void badFilesAreRejected() throws Exception {
        // Truncated XML must not deploy anything or store an entry.
        served.put("/bad.xml", "<prj_configuration><prj url=\"a.zip\"".getBytes(StandardCharsets.UTF_8));
        assertNull(Configurations.addConfiguration(base + "bad.xml", false));
        assertEquals(0, Configurations.getSFSFolder().getChildren().length);
        // A root element other than prj_configuration is refused.
        assertNull(parse("<other/>"));
        // A project name containing ".." is refused.
        assertNull(parse("<prj_configuration><prj url=\"a.zip\" name=\"../a\"/></prj_configuration>"));
        // Two projects with the same name are refused.
        assertNull(parse("<prj_configuration><prj url=\"a.zip\" name=\"a\"/><prj url=\"b.zip\" name=\"a\"/></prj_configuration>"));
        // A relative URL is resolved against codebasename, with the space escaped as %20, and an
        // absolute URL is kept as given.
        Configuration conf = parse("<prj_configuration codebasename=\"http://h/x/c.xml\"><prj url=\"a b.zip\" name=\"a\"/>"
                + "<prj url=\"ftp://o/b.zip\" name=\"b\"/></prj_configuration>");
        assertEquals("http://h/x/c.xml", conf.getCodebase());
        assertEquals("http://h/x/a%20b.zip", conf.getPrjConfs().get(0).getPrjUrl());
        assertEquals("ftp://o/b.zip", conf.getPrjConfs().get(1).getPrjUrl());
    }

    private static Configuration parse(String xml) throws IOException, DocumentException {
        return Configuration.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), base + "c.xml", -1);
    }

    @Test
    public void duplicateDeploymentIsRefused() throws Exception {
        String url = serveConf("conf.xml", "A", "1");
        assertNotNull(Configurations.addConfiguration(url, false));
        // Adding the same URL a second time returns null and leaves only one deployment.
        assertNull(Configurations.addConfiguration(url, false));
        assertEquals(1, Configurations.getDeployedConfigurations().size());
        assertEquals(1, Configurations.getSFSFolder().getChildren().length);
    }

    @Test
    public void zipEntriesOutsideTheFolderAreRefused() throws Exception {
        String url = serveConf("conf.xml", "A", "1");
        // Besides the project files, the zip holds an entry that climbs out of the folder through
        // ../..
        served.put("/A-1.zip", zip(".server/", null, ".server/A.ijs", "x", ".wbproject/", null, "../../escape.txt", "x"));
        Configuration conf = Configurations.addConfiguration(url, false);
        assertNull(conf.getFolder().getFileObject("escape.txt"));
        // Neither the escaping file nor the project's .wbproject folder ends up in the deployed
        // folder.
        assertNull(conf.getFolder().getFileObject("A/.wbproject"));
    }

    @Test
    public void tableModelReportsWrongInput() throws Exception {
        Configuration conf = Configurations.addConfiguration(serveConf("conf.xml", "A", "1", "B", "1"), true);
        ProjectsTableModel model = new ProjectsTableModel();
        // The model's rows are filled from the deployed configuration's two projects.
        model.setPreviousConfig(conf);
        assertNull(model.getErrorMessage());
        int name = ProjectsTableModel.Column.NAME.ordinal();
        // Copying row 0's name into row 1 makes two rows with the same name.
        model.setValueAt(model.getValueAt(0, name), 1, name);
        assertEquals(NbBundle.getMessage(ProjectsTableModel.class, "MSG_Project_with_name_exists", model.getValueAt(0, name)), model.getErrorMessage());
        model.setValueAt(" ", 1, name);
        assertEquals(NbBundle.getMessage(ProjectsTableModel.class, "MSG_Name_cannot_be_empty"), model.getErrorMessage());
        model.setValueAt("other", 1, name);
        // The name is valid again, so the error now comes from the empty version.
        model.setValueAt("", 0, ProjectsTableModel.Column.NEW_VERSION.ordinal());
        assertEquals(NbBundle.getMessage(ProjectsTableModel.class, "MSG_Prj_version_cannot_be_empty"), model.getErrorMessage());
        // Column 0 holds the selection flag; clearing it on both rows leaves no project selected.
        model.setValueAt(false, 0, 0);
        model.setValueAt(false, 1, 0);
        assertEquals(NbBundle.getMessage(ProjectsTableModel.class, "MSG_Select_at_least_one_project"), model.getErrorMessage());
    }
    @Test
    public void configurationFileNodeOffersInstallBehindLicense() throws Exception {
        File file = new File(userdir, "local.xml");
        // A local configuration file that only names its codebase and lists no projects.
        Files.write(file.toPath(), ("<!DOCTYPE prj_configuration PUBLIC \"//IJC//DTD Shared Projects 1.0//EN\" \"x.dtd\">"
                + "<prj_configuration codebasename=\"" + base + "conf.xml\"/>").getBytes(StandardCharsets.UTF_8));
        DataObject dob = DataObject.find(FileUtil.toFileObject(file));
        assertTrue(dob instanceof ConfigurationDataObject);
        Node node = dob.getNodeDelegate();
        InstallConfigurationAction install = SystemAction.get(InstallConfigurationAction.class);
        assertTrue(Arrays.asList(node.getActions(false)).contains(install));
        // The install action is listed among the node's actions but is not enabled for this node
        // here.
        assertFalse(install.enable(new Node[]{node}));
    }
}
