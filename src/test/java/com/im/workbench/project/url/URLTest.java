/*
 * Tests performing and generating URLs that name a project, a schema in it and items of that
 * schema: views, a data tree, a permanent query, a list or rows. Local projects are temporary
 * folders holding the IJS schema. The shared one comes from a configuration served by the server
 * of ConfigurationsTest, started once for the class. run executes a URL's content and waits for
 * it, but views fill on the event thread, so assertions on them poll through waitFor. Generating
 * goes through GenerateURLAction's dialog and URLActionCustomizer, whose callback reports a
 * message and whether the choice is valid.
 */
package com.im.workbench.project.url;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.url.StandardProperty;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.workbench.project.TestDialogDisplayer;
import com.im.workbench.project.WBProjectFactory;
import com.im.workbench.project.configuration.Configuration;
import com.im.workbench.project.configuration.Configurations;
import com.im.workbench.project.configuration.ConfigurationsTest;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.DialogDescriptor;
import org.openide.explorer.ExplorerManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.NbBundle;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;
import org.openide.windows.TopComponent;

import static org.junit.Assert.*;

/**
 * Jobs 10 and 11: performing a URL (local project or shared configuration) and generating one,
 * with the rules they rest on.
 */
public class URLTest {

    /**
     * Schema text: entity compounds holds rows 11 Aspirin, 12 Caffeine and 13 Ethanol. Data tree
     * dt has view grid, query asp on name=Aspirin and list names of Caffeine and Ethanol. A second
     * data tree, dt2, with view other, is hidden, and grid, names and asp are shared. So query asp
     * leaves row 11, and list names leaves rows 12 and 13.
     */
    static final String IJS = "schema=sample|Sample\nentity=compounds|Compounds|id|id:int,name\n"
            + "row=compounds|11|Aspirin\nrow=compounds|12|Caffeine\nrow=compounds|13|Ethanol\n"
            + "datatree=dt|Compounds|compounds\nview=grid|Grid|dt\nquery=asp|Aspirin|dt|name=Aspirin\n"
            + "list=names|By name|compounds|name|Caffeine,Ethanol\n"
            + "datatree=dt2|More|compounds\nview=other|Other|dt2\nhidden=dt2\nshared=grid,names,asp\n";
    /**
     * Appended to pick OpenURLAction as the URL's action; a URL without an action still opens its
     * project.
     */
    private static final String OPEN = "&action=OpenURLAction";

    @BeforeClass
    public static void setUp() throws IOException {
        // Set only when absent, so a user directory the run already has is kept.
        if (System.getProperty("netbeans.user") == null) {
            System.setProperty("netbeans.user", Files.createTempDirectory("urls").toString());
        }
        // The shared configuration in generateUrlOfSharedListAndPerformIt is fetched from this
        // server.
        ConfigurationsTest.startServer();
    }

    @AfterClass
    public static void tearDown() {
        ConfigurationsTest.stopServer();
    }

    @After
    public void closeProjects() throws Exception {
        TestDialogDisplayer.reset();
        OpenProjects.getDefault().close(OpenProjects.getDefault().getOpenProjects());
        OpenProjects.getDefault().openProjects().get();
    }

    /** A project folder whose schema Sample.ijs lies in the given folder (.config or .server). */
    public static FileObject project(String schemaFolder) throws IOException {
        // The folder name holds a space, so URLs built from it carry the space encoded as %20.
        FileObject dir = FileUtil.toFileObject(Files.createTempDirectory("url prj").toFile());
        WBProjectFactory.createProject(dir);
        // createData also makes the schema folder, then the IJS text is written into Sample.ijs.
        try (OutputStream os = FileUtil.createData(dir, schemaFolder + "/Sample.ijs").getOutputStream()) {
            os.write(IJS.getBytes(StandardCharsets.UTF_8));
        }
        return dir;
    }

    static String local(FileObject dir) {
        // The schema path is a query value, so its slash is sent as %2F, giving the folder URL
        // followed by ?schema=.config%2FSample.ijs.
        return dir.toURL().toExternalForm() + "?schema=.config%2FSample.ijs";
    }

    public static URLContentImpl create(String url) throws MalformedURLException {
        return (URLContentImpl) URLContentFactory.getDefault().createURLContent(url);
    }

    /** Runs the URL as Perform URL and --openUrl do once the licence is granted. */
    static URLContentImpl run(String url) throws MalformedURLException {
        URLContentImpl content = create(url);
        // waitFinished blocks until the task returned by execute has ended; tests on the views it
        // opens still poll with waitFor.
        content.execute().waitFinished();
        return content;
    }

    public static List<Object> ids(DFView view) {
        DFDataTree dt = view.getDataTree();
        // The ids at the root vertex of the data tree's default result set are the rows the view
        // currently shows, for example [11] after query asp.
        return view.getSchema().getDataProvider().getDefaultResultSet(dt, false, DFEnvironmentRO.DEV_NULL)
                .getVertexState(dt.getRootVertex()).getIds();
    }

    public static boolean opened(DFView view) {
        // True when the view registry holds an open view for it.
        return AbstractViewTopComponent.getViewRegistry().getIfOpened(view) != null;
    }

    static void onEDT(Runnable r) throws Exception {
        EventQueue.invokeAndWait(r);
    }

    /**
     * The condition is checked on the event thread at once, then every 50 ms, up to 200 times,
     * about ten seconds in all. An exception from it is rethrown wrapped in IllegalStateException,
     * and a condition still false at the end fails with "timed out".
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        boolean[] ok = new boolean[1];
        for (int i = 0; i < 200 && !ok[0]; i++) {
            Thread.sleep(i == 0 ? 0 : 50);
            onEDT(() -> {
                try {
                    ok[0] = condition.call();
                } catch (Exception ex) {
                    throw new IllegalStateException(ex);
                }
            });
        }
        assertTrue("timed out", ok[0]);
    }

    /**
     * Depth-first over children in order: a child is tested before its own descendants, and null
     * means no match anywhere.
     */
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            T found = child instanceof Container ? find((Container) child, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    static AbstractButton button(Container c, String key) {
        // Mnemonic ampersands are stripped from the bundle text, so "Op&en" matches a button
        // showing "Open".
        String text = NbBundle.getMessage(URLActionCustomizer.class, key).replace("&", "");
        return find(c, AbstractButton.class, b -> text.equals(b.getText()));
    }

    static Node child(Node parent, String name) {
        // Matches the node's programmatic name, not its display name; getNodes(true) waits for
        // lazily created children.
        for (Node n : parent.getChildren().getNodes(true)) {
            if (n.getName().equals(name)) {
                return n;
            }
        }
        return null;
    }

    @Test
    public void performUrlOpensLocalProjectViewAndAppliesQuery() throws Exception {
        FileObject dir = project(".config");
        // The query asp is applied to view grid, leaving only row 11.
        URLContentImpl content = run(local(dir) + "&view=grid&query=asp" + OPEN);
        Project p = FileOwnerQuery.getOwner(dir);
        assertTrue(Arrays.asList(OpenProjects.getDefault().openProjects().get()).contains(p));
        DFView grid = content.getSingleView();
        // Both conditions are rechecked together until the view is open and shows only row 11.
        waitFor(() -> opened(grid) && ids(grid).equals(Arrays.<Object>asList(11)));
    }

    @Test
    public void urlWithoutActionOpensTheLocalProject() throws Exception {
        FileObject dir = project(".config");
        run(dir.toURL().toExternalForm());
        Project p = FileOwnerQuery.getOwner(dir);
        assertTrue(Arrays.asList(OpenProjects.getDefault().openProjects().get()).contains(p));
    }

    @Test
    public void listOrRowsApplyOnlyWithoutQuery() throws Exception {
        // Every run below ends on the same grid view, so each result replaces the previous one.
        String url = local(project(".config")) + "&view=grid" + OPEN;
        DFView grid = run(url + "&list=names").getSingleView();
        // a list of names is converted to the ids of their rows
        waitFor(() -> opened(grid) && ids(grid).equals(Arrays.<Object>asList(12, 13)));
        // Rows given as 13,11 show as 11 and 13.
        run(url + "&rows=13,11");
        waitFor(() -> ids(grid).equals(Arrays.<Object>asList(11, 13)));
        // With both a list and a query, the query wins, leaving row 11.
        run(url + "&list=names&query=asp");
        waitFor(() -> ids(grid).equals(Arrays.<Object>asList(11)));
        // An unknown query is reported by its name, and the list given with it is not applied
        // either, so grid keeps row 11.
        run(url + "&query=nope&list=names");
        waitFor(() -> TestDialogDisplayer.messages().contains(NbBundle.getMessage(OpenURLTask.class, "MSG_Permament_query_with_id", "nope")));
        assertEquals(Arrays.<Object>asList(11), ids(grid));
    }

    @Test
    public void missingSchemaOrViewIsReported() throws Exception {
        FileObject dir = project(".config");
        // The schema file named here does not exist, so the view cannot be opened. A view name
        // absent from the schema is reported as not found, each message carrying the URL's
        // external form, in the order the URLs were run.
        URLContentImpl noSchema = run(dir.toURL().toExternalForm() + "?schema=.config%2FNone.ijs&view=grid" + OPEN);
        URLContentImpl noView = run(local(dir) + "&view=nope" + OPEN);
        assertEquals(Arrays.asList(
                NbBundle.getMessage(OpenURLTask.class, "MSG_ViewNotOpened", noSchema.toExternalForm()),
                NbBundle.getMessage(OpenURLTask.class, "MSG_ViewNotFound", noView.toExternalForm())), TestDialogDisplayer.messages());
        // Perform URL itself stays behind the licence, which the host refuses here
        TestDialogDisplayer.reset();
        SystemAction.get(PerformURLAction.class).performAction();
        assertEquals(Arrays.asList(NbBundle.getMessage(Configurations.class, "Configurations.msg.missingLicense")), TestDialogDisplayer.messages());
    }

    @Test
    public void viewsDataTreeListAndQueryAreResolved() throws Exception {
        FileObject dir = project(".config");
        URLContentImpl c = create(local(dir) + "&view=other,grid&list=names&query=asp");
        // getSchema(true) gives the URL's schema, in which the hidden dt2 starts out filtered.
        DFSchema schema = c.getSchema(true);
        FilteredDataTreesCapability filter = DIFUtilities.findCapability(schema, FilteredDataTreesCapability.class);
        assertTrue(filter.isFiltered("dt2"));
        // Resolving the views, other among them, unfilters dt2; the URL asks for other,grid and
        // gets Grid, then Other.
        List<DFView> views = c.getDFViews();
        assertEquals("[Grid, Other]", views.toString());
        assertFalse(filter.isFiltered("dt2"));
        assertEquals("By name", c.getDFList().getName());
        assertEquals("Aspirin", c.getDFQuery().getName());
        // The data tree comes from datatree, or else from a view. Both other and nope,other give
        // dt2, named More, because the unknown nope is passed over.
        assertEquals("More", create(local(dir) + "&datatree=dt2").getDFDataTree().getName());
        assertEquals("More", create(local(dir) + "&view=other").getDFDataTree().getName());
        assertEquals("More", create(local(dir) + "&view=nope,other").getDFDataTree().getName());
        // Unknown names resolve to null rather than raising an error.
        URLContentImpl none = create(local(dir) + "&view=nope&list=nope");
        assertNull(none.getDFList());
        assertNull(none.getDFDataTree());
        // several views open each
        run(c.toExternalForm() + OPEN);
        waitFor(() -> opened(views.get(0)) && opened(views.get(1)));
    }

    @Test
    public void urlIsParsedWithEncodedAndCommandLineValues() throws Exception {
        // The query holds an encoded slash, a plus for a space, an escaped ampersand inside a
        // value, an extra_ parameter and broken, a name with no value.
        URLPropertiesImpl props = (URLPropertiesImpl) URLPropertiesImpl.parse(
                "file:/tmp/a%20b/?schema=.config%2FA+B.ijs&view=v%26x&extra_filterDatatree=s%20dt&broken");
        // The base keeps its own encoding, %20 included.
        assertEquals("file:/tmp/a%20b/", props.getBaseURL());
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("schema", ".config/A B.ijs");
        expected.put("view", "v&x");
        // Values are decoded (%2F to a slash, + to a space, %26 to an ampersand), and broken,
        // having no value, is dropped. The extra_ parameter goes to the command-line properties
        // instead.
        assertEquals(expected, props.getProperties());
        assertEquals(Collections.singletonMap("extra_filterDatatree", "s dt"), props.getCommandLineProps());
        // Encoding and parsing again gives the same properties, with the ampersand in view kept
        // escaped as %26.
        assertEquals(expected, URLPropertiesImpl.parse(props.toExternalForm()).getProperties());
        assertTrue(props.toExternalForm().contains("view=v%26x"));
        try {
            // Two question marks make the URL malformed.
            URLPropertiesImpl.parse("a?b?c");
            fail();
        } catch (MalformedURLException expectedException) {
        }
        // extra_ parameters are passed to the command line as --name followed by their words
        List<String> got = new ArrayList<String>();
        // An option named filterDatatree that takes any further arguments, matching the
        // extra_filterDatatree parameter without its prefix.
        Option opt = Option.additionalArguments(Option.NO_SHORT_NAME, "filterDatatree");
        OptionProcessor processor = new OptionProcessor() {
            @Override
            protected Set<Option> getOptions() {
                return Collections.singleton(opt);
            }

            @Override
            protected void process(Env env, Map<Option, String[]> values) {
                got.addAll(Arrays.asList(values.get(opt)));
            }
        };
        // executeWith puts the processor into the default lookup while processCommandline runs, so
        // the command line reaches it, and the value s dt arrives as two words.
        Lookups.executeWith(new ProxyLookup(Lookups.singleton(processor), Lookup.getDefault()), props::processCommandline);
        assertEquals(Arrays.asList("s", "dt"), got);
    }

    /** Generate URL on the node of a schema item, from the Projects window (no view active). */
    private static void generate(FileObject schemaFile, String item) throws Exception {
        onEDT(() -> {
            // Opening and activating an empty TopComponent takes the activation away from any
            // view.
            TopComponent projects = new TopComponent();
            projects.open();
            projects.requestActive();
            try {
                // The item is found under data tree dt of the schema file's node. The IOException
                // of DataObject.find is rethrown unchecked, because a Runnable cannot throw it.
                Node node = child(child(DataObject.find(schemaFile).getNodeDelegate(), "dt"), item);
                SystemAction.get(GenerateURLAction.class).performAction(new Node[]{node});
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    @Test
    public void generateUrlOfSharedListAndPerformIt() throws Exception {
        String base = ConfigurationsTest.base;
        // The configuration lists one project, A, version 1, at A-1.zip next to conf.xml.
        ConfigurationsTest.served.put("/conf.xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<prj_configuration version=\"1\">"
                + "<prj url=\"A-1.zip\" name=\"A\" version=\"1\"/></prj_configuration>\n").getBytes(StandardCharsets.UTF_8));
        ConfigurationsTest.served.put("/A-1.zip", ConfigurationsTest.zip(".wbproject/", null, ".wbproject/project.properties", "version=1\n", ".server/", null, ".server/Sample.ijs", IJS));
        // Set before the configuration is added, because the licence is refused on this host.
        Configurations.ignoreLicenseSettings = true;
        Configuration conf = Configurations.addConfiguration(base + "conf.xml", true);
        // The project of the first and only configured entry, unpacked from the archive, with its
        // schema under .server.
        FileObject schemaFile = conf.getPrjConfs().get(0).getProject().getProjectDirectory().getFileObject(".server/Sample.ijs");
        generate(schemaFile, "names");
        // The first recorded dialog is the Generate URL one, and its message is the panel.
        GenerateActionPanel panel = (GenerateActionPanel) ((DialogDescriptor) TestDialogDisplayer.SHOWN.get(0)).getMessage();
        // The URL field is the text field placed directly on the panel.
        JTextField urlField = find(panel, JTextField.class, f -> f.getParent() == panel);
        // the sharing check sets the text again on the event thread: it is read there
        String[] text = new String[1];
        onEDT(() -> text[0] = urlField.getText());
        String url = text[0];
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("project", "A");
        expected.put("schema", ".server/Sample.ijs");
        expected.put("view", "grid");
        expected.put("list", "names");
        expected.put("action", "OpenURLAction");
        // The generated URL names the shared project A and the list names, together with view grid
        // and the open action.
        assertEquals(expected, URLPropertiesImpl.parse(url).getProperties());
        // Its base is the configuration's URL, not a local file.
        assertTrue(url.startsWith(base + "conf.xml?"));
        onEDT(() -> {
            // The check box placed directly on the panel turns the field into an HTML link whose
            // text is the display name of OpenURLTask.
            find(panel, JCheckBox.class, b -> b.getParent() == panel).doClick();
            text[0] = urlField.getText();
        });
        assertEquals("<a href='" + url + "'>" + new OpenURLTask().getDisplayName() + "</a>", text[0]);
        // with no task selected the HTML box gives the plain URL
        onEDT(() -> {
            find(panel, JList.class, l -> true).clearSelection();
            text[0] = urlField.getText();
        });
        assertTrue(text[0], text[0].startsWith(base + "conf.xml?"));

        // Performing the generated URL opens grid with the list names applied, rows 12 and 13.
        DFView grid = run(url).getSingleView();
        waitFor(() -> opened(grid) && ids(grid).equals(Arrays.<Object>asList(12, 13)));

        // a schema of a local project gets no URL
        TestDialogDisplayer.reset();
        FileObject local = project(".config").getFileObject(".config/Sample.ijs");
        // invokeAndWait wraps the HeadlessException raised when the dialog is about to be shown;
        // the dialog is recorded first, so it can still be checked below.
        try {
            generate(local, "grid");
            fail();
        } catch (InvocationTargetException headless) {
            assertTrue(headless.getCause() instanceof HeadlessException);
        }
        DialogDescriptor dd = (DialogDescriptor) TestDialogDisplayer.SHOWN.get(0);
        assertEquals(NbBundle.getMessage(GenerateURLAction.class, "TITLE_CantGenerateURL"), dd.getTitle());
        // The message holds an HTML editor pane whose text mentions a shared connection.
        assertTrue(find((Container) dd.getMessage(), JEditorPane.class, e -> true).getText().contains("shared</b> connection"));
    }

    @Test
    public void customizerBuildsViewQueryAndRowUrlsAndChecksRowNumbers() throws Exception {
        FileObject dir = project(".config");
        // getSchema(true) loads the schema, so grid can be looked up in data tree dt.
        DFSchema schema = create(local(dir)).getSchema(true);
        DFView grid = schema.getDataTrees().findItemById("dt").getViews().findItemById("grid");
        URLPropertiesImpl props = (URLPropertiesImpl) URLContentFactory.getDefault().createProperties();
        // The properties start from view grid, and the customizer edits them in place.
        props.setDFItem(grid);
        List<Object> status = new ArrayList<Object>();
        URLActionCustomizer[] cust = new URLActionCustomizer[1];
        // Each status report adds its message and its validity to status, so the last two entries
        // always hold the latest report.
        onEDT(() -> cust[0] = new URLActionCustomizer(props, (msg, valid) -> status.addAll(Arrays.asList(msg, valid))));
        URLActionCustomizer c = cust[0];
        // With only a view chosen, the first report asks for a permanent list or a query and is
        // not valid.
        assertEquals(Arrays.asList(NbBundle.getMessage(URLActionCustomizer.class, "MSG_Select_either_permanent_list_or_query"), false),
                status.subList(status.size() - 2, status.size()));
        // selecting the data tree with the view, then the view alone, keeps the view
        onEDT(() -> {
            ExplorerManager views = find(c, TreeViewPanel.class, t -> child(t.getExplorerManager().getRootContext(), "dt") != null).getExplorerManager();
            Node dt = child(views.getRootContext(), "dt");
            try {
                views.setSelectedNodes(new Node[]{dt, child(dt, "grid")});
                views.setSelectedNodes(new Node[]{child(dt, "grid")});
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals("grid", props.getProperty(StandardProperty.VIEW));
        // a permanent query picked in the lists and queries tree
        onEDT(() -> {
            // The lists and queries tree is the one whose root is the entity Compounds; its first
            // child holds the queries.
            TreeViewPanel lists = find(c, TreeViewPanel.class, t -> "Compounds".equals(t.getExplorerManager().getRootContext().getDisplayName()));
            Node queries = lists.getExplorerManager().getRootContext().getChildren().getNodes()[0];
            try {
                lists.getExplorerManager().setSelectedNodes(new Node[]{child(queries, "asp")});
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        assertEquals("asp", props.getProperty(StandardProperty.PERMANENT_QUERY));
        assertEquals("grid", props.getProperty(StandardProperty.VIEW));
        // Switching to opening the view drops the query and makes the choice valid.
        onEDT(() -> button(c, "URLActionCustomizer.openViewRadio.text").doClick());
        assertNull(props.getProperty(StandardProperty.PERMANENT_QUERY));
        assertEquals(true, status.get(status.size() - 1));

        // The first text field in the customizer takes the row numbers.
        JTextField rows = find(c, JTextField.class, f -> true);
        // Each case holds the typed text, the expected SELECTED_ROW, a message key and the
        // validity. Numbers are positions, from 1, in the rows shown (11, 12, 13): "3, 1" gives
        // ids 13 and 11, 0 is too small, 4 is past the last row, and x is not a number, so those
        // cases leave no value.
        String[][] cases = {
            {"3, 1", "13,11", "MSG_TypeNumberOfRows", "true"},
            {"0", null, "MSG_RowIsSmall", "false"},
            {"4", null, "MSG_RowDoesntExist", "false"},
            {"1,x", null, "MSG_TypeNumberOfRows", "false"}};
        onEDT(() -> button(c, "URLActionCustomizer.selectVisibleRowRadio.text").doClick());
        for (String[] t : cases) {
            onEDT(() -> rows.setText(t[0]));
            // t[0], used as the assertion message, names the failing case.
            assertEquals(t[0], t[1], props.getProperty(StandardProperty.SELECTED_ROW));
            assertEquals(Arrays.asList(NbBundle.getMessage(URLActionCustomizer.class, t[2], t[0]), Boolean.valueOf(t[3])),
                    status.subList(status.size() - 2, status.size()));
        }
        // Applying an empty list leaves grid's result with no rows.
        schema.getDataProvider().getDefaultResultSet(grid.getDataTree(), false, DFEnvironmentRO.DEV_NULL)
                .applyList(Collections.emptyList(), DFEnvironmentRO.DEV_NULL);
        // Switching away and back makes the customizer read the rows again.
        onEDT(() -> {
            button(c, "URLActionCustomizer.openViewRadio.text").doClick();
            button(c, "URLActionCustomizer.selectVisibleRowRadio.text").doClick();
        });
        // With no rows, the field shows the no-row message and is disabled.
        assertEquals(NbBundle.getMessage(URLActionCustomizer.class, "MSG_NoRowAvailable"), rows.getText());
        assertFalse(rows.isEnabled());
    }
}
