package com.im.workbench.project;

import com.im.commons.progress.BackgroundRunner;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.ddl.DFView;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.workbench.project.impl.DFItemPersistentTCRegistryImpl;

import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Icon;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.spi.project.ActionProvider;
import org.netbeans.spi.project.DeleteOperationImplementation;
import org.netbeans.spi.project.ProjectState;
import org.netbeans.spi.project.ui.ProjectOpenedHook;
import org.netbeans.spi.project.ui.support.DefaultProjectOperations;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.util.lookup.Lookups;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * A project: a folder holding a ".wbproject" folder. Its schemas are the schema files in its
 * ".config" and ".server" folders; while it is open it holds a lock file, and its open view windows
 * are saved when it closes and reopened when it opens again.
 */
public final class WBProject implements Project {

    private static final Logger LOG = Logger.getLogger(WBProject.class.getName());

    static final String PROJECT_FOLDER = ".wbproject"; // NOI18N
    static final int CURRENT_VERSION = 1;
    private static final String PROPERTIES_FILE = "project.properties"; // NOI18N
    private static final String VERSION_PROPERTY = "version"; // NOI18N
    private static final String LOCK_FILE = ".lock"; // NOI18N
    private static final String IGNORE_LOCK_PROPERTY = "WBProject.ignore.lock"; // NOI18N
    private static final String[] SCHEMA_FOLDERS = {".config", ".server"}; // NOI18N
    static final String VIEWS_REGISTRY = "views"; // NOI18N

    private final FileObject projectDir;
    private final ProjectState state;
    private final WBProjectLogicalView logicalView;
    private final DFItemPersistentTCRegistryImpl tcRegistry;
    private final Lookup lookup;
    private final List<BackgroundRunner> postOpenRunners = new ArrayList<BackgroundRunner>();
    /** True once the open hook has brought the saved windows back; guarded by postOpenRunners. */
    private boolean opened;
    /** True while this instance holds the lock file. */
    private volatile boolean ownsLock;
    /** True after shutDownProject until the project opens again: its windows are saved already. */
    private volatile boolean shutDown;
    /** Keeps saving apart from shutting down, which the delete operation does before deleting. */
    private final Object saveLock = new Object();

    WBProject(FileObject projectDir, ProjectState state) {
        this.projectDir = projectDir;
        this.state = state;
        this.logicalView = new WBProjectLogicalView(this);
        this.tcRegistry = new DFItemPersistentTCRegistryImpl(this, VIEWS_REGISTRY);
        // The lookup is fixed: these objects are made once and live as long as the project.
        this.lookup = Lookups.fixed(this, logicalView, new Info(), new OpenedHook(), new DeleteOperation(), new Actions());
    }

    @Override
    public FileObject getProjectDirectory() {
        return projectDir;
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }

    /**
     * A project is locked when its lock file exists and was not made by this instance: it is open
     * in another application, or was not closed. The system property "WBProject.ignore.lock"
     * turns the check off.
     */
    public boolean isLocked() {
        // Any value, even an empty one, turns the check off.
        if (System.getProperty(IGNORE_LOCK_PROPERTY) != null) {
            return false;
        }
        // The instance's own lock file does not count.
        return !ownsLock && projectDir.getFileObject(LOCK_FILE) != null;
    }

    public void deleteLockFile() {
        FileObject lock = projectDir.getFileObject(LOCK_FILE);
        if (lock != null) {
            try {
                lock.delete();
            } catch (IOException ex) {
                LOG.log(Level.INFO, "Cannot delete lock file " + lock.getPath(), ex);
            }
        }
        // Cleared even when the delete failed, so the remaining file then reports this project as
        // locked.
        ownsLock = false;
    }

    private void createLockFile() {
        try {
            // An existing lock file is taken over; ownsLock stays false when creating it fails.
            if (projectDir.getFileObject(LOCK_FILE) == null) {
                projectDir.createData(LOCK_FILE);
            }
            ownsLock = true;
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Cannot create lock file in " + projectDir.getPath(), ex);
        }
    }

    /**
     * The version stored in ".wbproject/project.properties"; 0 for a project without one, which
     * predates the versioned format.
     */
    public int getVersion() {
        FileObject props = projectDir.getFileObject(PROJECT_FOLDER + "/" + PROPERTIES_FILE); // NOI18N
        if (props == null) {
            return 0;
        }
        Properties p = new Properties();
        try (InputStream is = props.getInputStream()) {
            p.load(is);
            // A missing property reads as "0"; surrounding blanks are allowed, and anything else
            // that is not a number gives 0.
            return Integer.parseInt(p.getProperty(VERSION_PROPERTY, "0").trim()); // NOI18N
        } catch (IOException | NumberFormatException ex) {
            LOG.log(Level.INFO, "Cannot read the version of " + projectDir.getPath(), ex);
            return 0;
        }
    }

    static void writeVersion(FileObject prjFolder, int version) throws IOException {
        Properties p = new Properties();
        p.setProperty(VERSION_PROPERTY, String.valueOf(version));
        // An existing properties file is reused and overwritten.
        FileObject props = FileUtil.createData(prjFolder, PROPERTIES_FILE);
        try (OutputStream os = props.getOutputStream()) {
            p.store(os, null);
        }
    }

    /** The schema cookies of the schema files in ".config", then in ".server". */
    public List<SchemaProviderCookie> getSchemaProviderCookies() {
        List<SchemaProviderCookie> cookies = new ArrayList<SchemaProviderCookie>();
        for (String folderName : SCHEMA_FOLDERS) {
            FileObject folder = projectDir.getFileObject(folderName);
            if (folder == null) {
                continue;
            }
            FileObject[] children = folder.getChildren();
            // Sorted by file name, so the order is the same on each call whatever getChildren
            // returns.
            Arrays.sort(children, (f1, f2) -> f1.getNameExt().compareTo(f2.getNameExt()));
            for (FileObject fo : children) {
                try {
                    DataObject dobj = DataObject.find(fo);
                    SchemaProviderCookie cookie = dobj.getCookie(SchemaProviderCookie.class);
                    // a schema kept in several files is counted once, at its primary file
                    if (cookie != null && dobj.getPrimaryFile() == fo) {
                        cookies.add(cookie);
                    }
                } catch (DataObjectNotFoundException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
            }
        }
        return cookies;
    }

    public List<DFSchemaProvider> getSchemaProviders() {
        List<DFSchemaProvider> providers = new ArrayList<DFSchemaProvider>();
        for (SchemaProviderCookie cookie : getSchemaProviderCookies()) {
            providers.add(cookie.getSchemaProvider(false));
        }
        return providers;
    }

    /**
     * Starts the runner once the project is open and its saved windows are back: at once when they
     * are, else when the open hook has restored them.
     */
    public void postOpen(BackgroundRunner runner) {
        // The check and the add share the lock that restoreWindows holds while it sets opened and
        // takes the list, so a runner is either taken by it or sees opened true, and is never
        // lost.
        synchronized (postOpenRunners) {
            if (!opened) {
                postOpenRunners.add(runner);
                return;
            }
        }
        // Started outside the lock, so a runner that calls postOpen again cannot block on it.
        runner.start();
    }

    /**
     * Saves the open view windows of this project's schemas, replacing those saved before. They
     * are written last first, so that reading them back (highest number first) opens them in
     * their present order. Does nothing after shutDownProject: the windows were saved then.
     */
    public void saveProject() {
        if (shutDown) {
            return;
        }
        // The windows are gathered on the event thread before saveLock is taken, so the lock is
        // never held while waiting on that thread.
        List<TopComponent> views = Mutex.EVENT.readAccess((Mutex.Action<List<TopComponent>>) this::findOpenedViews);
        synchronized (saveLock) {
            // Checked again under the lock: shutDownProject may have run between the first check
            // and taking the lock, and its windows must not be written over afterwards.
            if (shutDown) {
                return;
            }
            // The earlier saved set is dropped first, so a window closed since the last save is
            // not reopened.
            tcRegistry.deleteFolder();
            // Example: open windows A, B, C are written C, B, A.
            for (int i = views.size() - 1; i >= 0; i--) {
                tcRegistry.writeComponent(views.get(i));
            }
        }
    }

    /** Shuts the logical view down, which force-closes the project's schemas. */
    public void shutDownProject() {
        synchronized (saveLock) {
            shutDown = true;
        }
        logicalView.shutDown();
    }

    private List<TopComponent> findOpenedViews() {
        List<TopComponent> views = new ArrayList<TopComponent>();
        WindowManager wm = WindowManager.getDefault();
        for (Mode mode : wm.getModes()) {
            for (TopComponent tc : wm.getOpenedTopComponents(mode)) {
                if (tc instanceof AbstractViewTopComponent && isOwnView(((AbstractViewTopComponent) tc).getView())) {
                    views.add(tc);
                }
            }
        }
        return views;
    }

    private boolean isOwnView(DFView view) {
        if (view == null) {
            return false;
        }
        DFSchema schema = DFSchemas.find(view);
        SchemaProviderCookie cookie = schema == null ? null : DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
        // isParentOf holds at any depth below the project folder; a schema outside it is not this
        // project's.
        return cookie != null && cookie.getDataObject() != null
                && FileUtil.isParentOf(projectDir, cookie.getDataObject().getPrimaryFile());
    }

    /** Reads the saved windows back on the event thread, then starts the waiting runners. */
    private void restoreWindows() {
        tcRegistry.readComponents();
        if (getVersion() != CURRENT_VERSION) {
            // the saved windows of an older project were dropped; from now on they are kept
            try {
                // createFolder returns the folder when it exists already.
                writeVersion(FileUtil.createFolder(projectDir, PROJECT_FOLDER), CURRENT_VERSION);
            } catch (IOException ex) {
                LOG.log(Level.INFO, null, ex);
            }
        }
        List<BackgroundRunner> runners;
        synchronized (postOpenRunners) {
            // Set under the same lock as the check in postOpen; see there.
            opened = true;
            // Copied and cleared under the lock, then started outside it, so runners never run
            // while the lock is held.
            runners = new ArrayList<BackgroundRunner>(postOpenRunners);
            postOpenRunners.clear();
        }
        for (BackgroundRunner runner : runners) {
            runner.start();
        }
    }

    @Override
    public String toString() {
        return projectDir.getNameExt();
    }

    private final class OpenedHook extends ProjectOpenedHook {

        @Override
        protected void projectOpened() {
            // Cleared first so that saveProject works again for this session.
            shutDown = false;
            createLockFile();
            // restoreWindows touches the window system, so it runs on the event thread.
            Mutex.EVENT.writeAccess(WBProject.this::restoreWindows);
        }

        @Override
        protected void projectClosed() {
            // Cleared before saving, so a runner posted during close waits for the next open
            // instead of starting now.
            synchronized (postOpenRunners) {
                opened = false;
            }
            // Saved before shutting down; shutDownProject sets shutDown, after which saveProject
            // does nothing.
            saveProject();
            // Under saveLock, so a save or a delete running on another thread finishes first;
            // shutDownProject takes the same lock again, which Java allows.
            synchronized (saveLock) {
                shutDownProject();
                deleteLockFile();
            }
        }
    }

    private final class Info implements ProjectInformation {

        @Override
        public String getName() {
            return projectDir.getNameExt();
        }

        @Override
        public String getDisplayName() {
            return projectDir.getNameExt();
        }

        @Override
        public Icon getIcon() {
            return ImageUtilities.loadImageIcon("com/im/workbench/project/resources/project.png", false); // NOI18N
        }

        @Override
        public Project getProject() {
            return WBProject.this;
        }

        @Override
        public void addPropertyChangeListener(PropertyChangeListener listener) {
            // the name follows the folder, which does not change while the project is loaded
        }

        @Override
        public void removePropertyChangeListener(PropertyChangeListener listener) {
        }
    }

    /**
     * The one project command, delete, run as File > Delete Project runs it: the platform enables
     * Delete on the project node only for a project that supports it here.
     */
    private final class Actions implements ActionProvider {

        @Override
        public String[] getSupportedActions() {
            return new String[]{COMMAND_DELETE};
        }

        @Override
        public void invokeAction(String command, Lookup context) {
            DefaultProjectOperations.performDefaultDeleteOperation(WBProject.this);
        }

        @Override
        public boolean isActionEnabled(String command, Lookup context) {
            // Only delete is enabled; invokeAction runs delete whatever the command, since it is
            // the only one offered.
            return COMMAND_DELETE.equals(command);
        }
    }

    /**
     * Metadata are the ".wbproject" folder, the saved windows and the lock file; everything else in
     * the folder is data.
     */
    private final class DeleteOperation implements DeleteOperationImplementation {

        /**
         * The platform closes the project just before, and its close hook may still be saving:
         * this waits for it, and nothing is saved afterwards.
         */
        @Override
        public void notifyDeleting() throws IOException {
            synchronized (saveLock) {
                shutDownProject();
                deleteLockFile();
            }
        }

        @Override
        public void notifyDeleted() throws IOException {
            // The saved windows are handled before the platform hears of the delete.
            tcRegistry.prjDeleted();
            state.notifyDeleted();
        }

        @Override
        public List<FileObject> getMetadataFiles() {
            List<FileObject> files = new ArrayList<FileObject>();
            // ".private" is metadata too, though nothing else here uses it.
            for (String name : new String[]{PROJECT_FOLDER, ".private", LOCK_FILE}) { // NOI18N
                FileObject fo = projectDir.getFileObject(name);
                if (fo != null) {
                    files.add(fo);
                }
            }
            return files;
        }

        @Override
        public List<FileObject> getDataFiles() {
            // Data are all children minus the metadata, compared with equals.
            List<FileObject> files = new ArrayList<FileObject>(Arrays.asList(projectDir.getChildren()));
            files.removeAll(getMetadataFiles());
            return files;
        }
    }
}
