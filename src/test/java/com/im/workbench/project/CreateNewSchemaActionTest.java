/*
 * Tests the two schema actions of a workbench project without a screen, using the test dialog
 * displayer. The first test checks that, without a licence, both actions stay disabled and
 * performAction throws before any dialog or schema appears. The second test gets past the licence
 * check by calling the private showCreateSchemaWizard through reflection. The displayer callback
 * drives the template wizard, types into its fields and instantiates it. The test then checks the
 * schema files written under the project's .config folder.
 */
package com.im.workbench.project;

import com.google.common.base.Optional;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.workbench.project.api.ProjectNodes;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.loaders.TemplateWizard;
import org.openide.modules.ModuleInfo;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;

import static org.junit.Assert.*;

public class CreateNewSchemaActionTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void modulesOn() {
        // asking for the modules starts the module system, which brings the layers' templates in
        Lookup.getDefault().lookup(ModuleInfo.class);
    }

    /**
     * SHOWN and ON_DIALOG are static on the displayer, so they are reset after every test to keep
     * one test's dialogs out of the next.
     */
    @After
    public void resetDialogs() {
        TestDialogDisplayer.reset();
    }

    /**
     * Creates a fresh project folder in the temporary directory and loads it through
     * ProjectManager; the cast expects the factory's project type.
     */
    private WBProject project() throws IOException {
        FileObject dir = FileUtil.toFileObject(FileUtil.normalizeFile(tmp.newFolder("Prj")));
        WBProjectFactory.createProject(dir);
        return (WBProject) ProjectManager.getDefault().findProject(dir);
    }

    /**
     * The project's logical-view root, used as the selection on which the actions are enabled.
     */
    private static Node[] projectNode(WBProject p) {
        return new Node[]{p.getLookup().lookup(LogicalViewProvider.class).createLogicalView()};
    }

    @Test
    public void refusedLicenceDisablesSchemaActions() throws Exception {
        WBProject p = project();
        // ConnectToExistingSchemaAction extends CreateNewSchemaAction, so both singletons can be
        // checked against the same licence gate.
        for (Class<? extends CreateNewSchemaAction> c : List.of(CreateNewSchemaAction.class, ConnectToExistingSchemaAction.class)) {
            CreateNewSchemaAction action = SystemAction.get(c);
            assertFalse(action.enable(projectNode(p)));
            // An empty selection is refused as well.
            assertFalse(action.enable(new Node[0]));
            try {
                action.performAction(projectNode(p));
                fail("no wizard without a licence");
            } catch (IllegalStateException expected) {
            }
        }
        // The refusal happens before any dialog appears and adds no schema to the project.
        assertTrue(TestDialogDisplayer.SHOWN.isEmpty());
        assertTrue(p.getSchemaProviderCookies().isEmpty());
    }

    /**
     * Collects text fields depth-first in component order; runWizard types into them in this
     * order.
     */
    private static List<JTextField> fields(Component c, List<JTextField> found) {
        if (c instanceof JTextField) {
            found.add((JTextField) c);
        } else if (c instanceof Container) {
            for (Component child : ((Container) c).getComponents()) {
                fields(child, found);
            }
        }
        return found;
    }

    /** Behind the licence check: the wizard that performAction opens for the selected project node. */
    private static TemplateWizard runWizard(CreateNewSchemaAction action, DataFolder where, String... typed) throws Exception {
        // A list is used because the lambda can only capture effectively final variables, yet it
        // must record the wizard it receives.
        List<TemplateWizard> shown = new ArrayList<TemplateWizard>();
        TestDialogDisplayer.ON_DIALOG = d -> {
            // the user picks the folder's template, types into its fields and finishes
            TemplateWizard wizard = (TemplateWizard) d;
            shown.add(wizard);
            try {
                // The user's choice is simulated by taking the first template in the wizard's
                // templates folder.
                DataObject template = wizard.getTemplatesFolder().getChildren()[0];
                TemplateWizard.Iterator it = TemplateWizard.getIterator(template);
                // The iterator is initialized against the wizard first, so its current panel has
                // components to type into.
                it.initialize(wizard);
                List<JTextField> fields = fields(it.current().getComponent(), new ArrayList<JTextField>());
                for (int i = 0; i < typed.length; i++) {
                    fields.get(i).setText(typed[i]);
                }
                // The typed values must make the panel valid, just as Finish would require.
                assertTrue(it.current().isValid());
                // Creates the files inside the displayer callback, so they exist before the
                // display call returns.
                it.instantiate(wizard);
            } catch (IOException ex) {
                // The callback cannot throw the checked IOException, so it is wrapped.
                throw new AssertionError(ex);
            }
        };
        // Called directly because performAction stops at the licence check; setAccessible lets the
        // reflective call reach the method regardless of its access.
        Method show = CreateNewSchemaAction.class.getDeclaredMethod("showCreateSchemaWizard", DataFolder.class);
        show.setAccessible(true);
        try {
            // Without a screen, the dialog step is expected to end in a HeadlessException after
            // the callback has run. Any other cause is rethrown, and a normal return fails the
            // test.
            show.invoke(action, where);
            fail("no screen to show the wizard on");
        } catch (InvocationTargetException ex) {
            if (!(ex.getCause() instanceof HeadlessException)) {
                throw (Exception) ex.getCause();
            }
        }
        // Exactly one wizard must have been shown for the action.
        assertEquals(1, shown.size());
        return shown.get(0);
    }

    @Test
    public void templateWizardWritesNewSchemaIntoProjectConfig() throws Exception {
        WBProject p = project();
        Optional<DataFolder> where = ProjectNodes.findProjectFolder(projectNode(p));

        TemplateWizard created = runWizard(SystemAction.get(CreateNewSchemaAction.class), where.get(), "Fresh");
        // The create action is expected to use the ConnectionsCreate templates, to target the
        // project directory and to carry the project in the wizard's properties.
        assertEquals("Templates/ConnectionsCreate", created.getTemplatesFolder().getPrimaryFile().getPath());
        assertEquals(p.getProjectDirectory(), created.getTargetFolder().getPrimaryFile());
        assertSame(p, created.getProperty("project"));
        assertEquals("adding_new_schema", created.getHelpCtx().getHelpID());

        // an existing schema file with its data folder, connected as "Linked"
        File other = tmp.newFolder("elsewhere");
        // Writes the schema file's lines, then a data folder of the same name holding one rows
        // file.
        Files.write(new File(other, "Other.ijs").toPath(), "schema=other|Other\nentity=e|E|id|id:int\n".getBytes(StandardCharsets.UTF_8));
        new File(other, "Other").mkdir();
        Files.write(new File(other, "Other/e.rows").toPath(), "7\n".getBytes(StandardCharsets.UTF_8));
        // Fields are filled in order: first the new name, then the path of the existing schema
        // file.
        TemplateWizard connected = runWizard(SystemAction.get(ConnectToExistingSchemaAction.class), where.get(),
                "Linked", new File(other, "Other.ijs").getPath());
        assertEquals("Templates/ConnectionsConnect", connected.getTemplatesFolder().getPrimaryFile().getPath());
        assertEquals("connect_to_schema", connected.getHelpCtx().getHelpID());

        List<String> schemas = new ArrayList<String>();
        for (SchemaProviderCookie c : p.getSchemaProviderCookies()) {
            // Each entry is the file's path relative to the project directory plus the loaded
            // schema's name. For example, /.config/Linked.ijs=Other shows that the linked copy
            // keeps the name from the file's schema line.
            schemas.add(c.getDataObject().getPrimaryFile().getPath().substring(p.getProjectDirectory().getPath().length())
                    + "=" + c.getSchemaProvider(true).getState().getSchema().getName());
        }
        assertEquals(List.of("/.config/Fresh.ijs=Fresh", "/.config/Linked.ijs=Other"), schemas);
        // Connecting brings the data folder along into .config under the new schema name.
        assertNotNull(p.getProjectDirectory().getFileObject(".config/Linked/e.rows"));
    }
}
