package com.im.workbench.project;

import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.api.ui.StartupWindow.Variant;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.workbench.project.url.URLTest;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileObject;
import org.openide.modules.Modules;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

import static org.junit.Assert.*;

/** Job 12: the startup window variants, run as the start hook runs them. */
public class StartupWindowInstallerTest {

    /**
     * Shared singleton whose preferred variant, URL and administrator setting are changed by the
     * tests and restored by tearDown.
     */
    private static final StartupWindow SW = StartupWindow.getInstance();

    @BeforeClass
    public static void setUp() {
        // the module system brings the layers, with the host's welcome and search actions
        Modules.getDefault();
    }

    @AfterClass
    public static void tearDown() throws Exception {
        // Restores the global state the tests change: dialogs, open projects, the preferred
        // variant and URL, and the schema-initialization switch that the administrator run leaves
        // on.
        TestDialogDisplayer.reset();
        WBProjectTest.close(OpenProjects.getDefault().getOpenProjects());
        SW.setPrefered(Variant.NONE);
        SW.setPreferedUrl(null);
        AbstractViewTopComponent.setDoNotInitializeSchema(false);
    }

    /** Starts as at application start: the installer runs once per session, so it is reset. */
    private static List<Object> start(Variant preferred) throws Exception {
        SW.setPrefered(preferred);
        // The installer keeps a static initialized flag; clearing it through reflection lets start
        // run again within one JVM.
        Field f = StartupWindowInstaller.class.getDeclaredField("initialized");
        f.setAccessible(true);
        f.set(null, false);
        // Reset so that the returned messages belong to this start only.
        TestDialogDisplayer.reset();
        StartupWindowInstaller.start();
        // Flushes the event queue so windows opened by start exist before the caller looks for
        // them.
        EventQueue.invokeAndWait(() -> { });
        return TestDialogDisplayer.messages();
    }

    private static List<String> opened() throws Exception {
        List<String> names = new ArrayList<String>();
        // The registry is read on the event thread; the names are sorted so lists compare equal
        // regardless of opening order.
        EventQueue.invokeAndWait(() -> {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                names.add(String.valueOf(tc.getName()));
            }
        });
        Collections.sort(names);
        return names;
    }

    @Test
    public void variantsRunTheirHostActions() throws Exception {
        List<String> before = opened();
        // NONE shows no message and opens nothing.
        assertEquals(Collections.emptyList(), start(Variant.NONE));
        assertEquals(before, opened());

        start(Variant.FEDERATED_SEARCH);
        // FEDERATED_SEARCH adds exactly one window with that name.
        before.add("Federated Search");
        Collections.sort(before);
        assertEquals(before, opened());

        // ADMINISTRATOR defers to the administrator's variant
        SW.setAdministrator(Variant.DASHBOARD);
        start(Variant.ADMINISTRATOR);
        before.add("Welcome");
        Collections.sort(before);
        assertEquals(before, opened());
        // The dashboard variant opens Welcome and leaves the switch on that stops views from
        // initializing their schema.
        assertTrue(AbstractViewTopComponent.isDoNotInitializeSchema());
    }

    @Test
    public void urlVariantOpensTheViewOrFallsBackToNone() throws Exception {
        FileObject dir = URLTest.project(".config");
        // The schema path is percent-encoded: %2F stands for the slash in .config/Sample.ijs.
        String url = dir.toURL().toExternalForm() + "?schema=.config%2FSample.ijs";
        // A valid URL opens without any message and keeps URL as the preferred variant.
        SW.setPreferedUrl(url + "&view=grid&list=names&action=OpenURLAction");
        assertEquals(Collections.emptyList(), start(Variant.URL));
        DFView grid = URLTest.create(url + "&view=grid").getSingleView();
        // the view shows the rows of the URL's list
        URLTest.waitFor(() -> URLTest.opened(grid) && URLTest.ids(grid).equals(Arrays.<Object>asList(12, 13)));
        assertEquals(Variant.URL, SW.getPrefered());

        SW.setPreferedUrl(url + "&view=nope");
        // A missing view reports a message with the view's URL and sets the preferred variant back
        // to NONE.
        assertEquals(Arrays.asList(NbBundle.getMessage(StartupWindowInstaller.class, "StartupWindowInstaller.msg.missingView",
                URLTest.create(url + "&view=nope").toExternalForm())), start(Variant.URL));
        assertEquals(Variant.NONE, SW.getPrefered());

        // A missing schema file gives the schema message and the same reset to NONE.
        String noSchema = dir.toURL().toExternalForm() + "?schema=.config%2FNone.ijs&view=grid";
        SW.setPreferedUrl(noSchema);
        assertEquals(Arrays.asList(NbBundle.getMessage(StartupWindowInstaller.class, "StartupWindowInstaller.msg.missingSchema",
                URLTest.create(noSchema).toExternalForm())), start(Variant.URL));
        assertEquals(Variant.NONE, SW.getPrefered());
    }
}
