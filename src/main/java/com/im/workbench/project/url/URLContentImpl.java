/*
 * Treats a URL, held as named properties plus a base URL, as a pointer into a project. It resolves
 * the project from a local file: folder or from a deployed configuration found by base URL, then
 * the schema named by a project-relative path, and then data trees, views, lists and queries by
 * id. Lookups passed false never deploy or wait for loading; passed true they may add a
 * configuration, open the project and block until the schema is ready. execute ties this together
 * on a background thread: it runs the task named by the action property, or deploys and shows the
 * project view, then calls processCommandline.
 */
package com.im.workbench.project.url;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFContainer;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.url.StandardProperty;
import com.im.ijc.core.api.url.URLContent;
import com.im.ijc.core.api.url.URLProperties;
import com.im.ijc.core.api.url.URLTask;
import com.im.workbench.project.configuration.Configuration;
import com.im.workbench.project.configuration.Configurations;
import com.im.workbench.project.configuration.PrjConf;
import com.im.workbench.project.simpleview.SimpleProjectViewTopComponent;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.SwingUtilities;

import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.util.NbBundle;
import org.openide.util.RequestProcessor;
import org.openide.windows.TopComponent;

public final class URLContentImpl implements URLContent {

    /**
     * Always a URLPropertiesImpl built in the constructor; execute casts it back to that type.
     */
    private final URLProperties properties;
    private static final Logger LOG = Logger.getLogger(URLContentImpl.class.getName());

    private URLContentImpl(URLProperties properties) {
        // Wrapping in a new URLPropertiesImpl gives every instance the concrete type execute
        // depends on, whatever URLProperties implementation is passed in.
        this.properties = new URLPropertiesImpl(properties);
    }

    static URLContent create(String url) throws MalformedURLException {
        return new URLContentImpl(URLPropertiesImpl.parse(url));
    }

    static URLContent create(URLProperties parameters) {
        return new URLContentImpl(parameters);
    }

    public String getParameter(String name) {
        return properties.getProperty(name);
    }

    @Override
    public String getParameter(StandardProperty name) {
        return properties.getProperty(name.getName());
    }

    public Set<String> getParameterNames() {
        return properties.getProperties().keySet();
    }

    public URLTask getURLAction() {
        // Null means the URL has no action property; execute then deploys instead of running a
        // task.
        String actionName = getURLActionName();
        return actionName != null ? URLTask.getAction(actionName) : null;
    }

    public String getURLActionName() {
        return properties.getProperty(StandardProperty.ACTION);
    }

    @Override
    public List<DFView> getDFViews() {
        // The view property is a comma-separated id list, so "v1,v2,v1" gives the set {v1, v2}.
        // Parts are not trimmed, so "v1, v2" looks for " v2". The schema is fetched with false, so
        // nothing is deployed or loaded, and an unloaded schema yields an empty list.
        String idPropVal = properties.getProperty(StandardProperty.VIEW);
        List<DFView> views = new ArrayList<>();
        if (idPropVal != null) {
            String[] idsArray = idPropVal.split("\\,");
            Set<String> ids = new HashSet<String>(Arrays.asList(idsArray));
            DFSchema schema = getSchema(false);
            if (schema != null) {
                FilteredDataTreesCapability filteredDataTrees = DIFUtilities.findCapability(schema, FilteredDataTreesCapability.class);
                // Every data tree is searched, filtered ones included, and a filtered tree holding
                // a wanted view is made visible as a side effect. The result follows tree and view
                // order, not the order of the ids.
                for (DFDataTree tree : filteredDataTrees.getAllDataTrees()) {
                    for (DFView view : tree.getViews().getItems()) {
                        if (ids.contains(view.getId())) {
                            if (filteredDataTrees.isFiltered(tree.getId())) {
                                filteredDataTrees.makeDataTreeVisible(tree.getId());
                            }
                            views.add(view);
                        }
                    }
                }
            }
        }
        // An empty result is only logged; callers get an empty list, never null.
        if (views.isEmpty()) {
            LOG.log(Level.INFO, "View was not found for url  {0}", this.toExternalForm());
        }
        return views;
    }

    public DFList getDFList() {
        String id = properties.getProperty(StandardProperty.PERMANENT_LIST);
        if (id == null) {
            return null;
        }
        DFView view = getSingleView();
        if (view == null) {
            return null;
        }
        // Lists belong to the entity at the root vertex of the first matched view's data tree, so
        // only that view counts and any further view ids are ignored.
        DFEntity entity = view.getDataTree().getRootVertex().getEntity();
        return entity.getLists().findItemById(id);
    }

    /**
     * Reads the permanent query property and looks up the query in the first view's data tree.
     */
    public DFQuery getDFQuery() {
        String id = properties.getProperty(StandardProperty.PERMANENT_QUERY);
        if (id == null) {
            return null;
        }
        DFView view = getSingleView();
        if (view == null) {
            return null;
        }
        return view.getDataTree().getQueries().findItemById(id);
    }

    /**
     * Matches the data tree id when one is given; otherwise returns the first tree that contains
     * one of the view ids. Returns null when neither is set.
     */
    @Override
    public DFDataTree getDFDataTree() {
        DFSchema schema = getSchema(false);
        String id = properties.getProperty(StandardProperty.DATA_TREE);
        String viewId = properties.getProperty(StandardProperty.VIEW);
        if (viewId == null && id == null) {
            return null;
        }
        if (schema != null) {
            // The split happens only when a view id is given. When the data tree id is null this
            // list is non-null, because the both-null case has already returned.
            List<String> viewIds = viewId != null ? Arrays.asList(viewId.split("\\,")) : null;
            DFContainer<DFDataTree> dataTrees = schema.getDataTrees();
            for (DFDataTree tree : dataTrees.getItems()) {
                // A data tree id, when set, alone decides: data tree "t2" with view "v1" returns
                // tree t2 even if v1 lives in another tree.
                if (id == null) {
                    for (DFView view : tree.getViews().getItems()) {
                        if (viewIds.contains(view.getId())) {
                            return tree;
                        }
                    }
                } else if (tree.getId().equals(id)) {
                    return tree;
                }
            }
        }
        // Reached when the schema is not loaded, the project is unknown, or no tree matches.
        LOG.log(Level.INFO, "DatTree was not found for url {0}", this.toExternalForm());
        return null;
    }

    @Override
    public DFSchema getSchema(boolean forceInit) {
        // Resolving the project with forceInit true may deploy and open it, as getProject does; a
        // null project ends the lookup.
        Project prj = this.getProject(forceInit);
        if (prj == null) {
            return null;
        }
        final Object lock = new Object();
        // The schema property is a path relative to the project directory; when it is absent or
        // names no valid file, null is returned.
        String schemaName = properties.getProperty(StandardProperty.SCHEMA);
        if (schemaName != null) {
            FileObject fo = prj.getProjectDirectory().getFileObject(schemaName);
            if (fo != null && fo.isValid()) {
                try {
                    DataObject dobj = DataObject.find(fo);
                    SchemaProviderCookie cookie = dobj.getCookie(SchemaProviderCookie.class);
                    if (cookie == null) {
                        return null;
                    }
                    DFSchemaProvider schemaProvider = cookie.getSchemaProvider(forceInit);
                    // An already loaded schema is returned at once; without forceInit an unloaded
                    // one yields null instead of waiting.
                    DFSchemaProvider.State state = schemaProvider.getState();
                    if (state.getSchema() != null) {
                        return state.getSchema();
                    } else {
                        if (!forceInit) {
                            return null;
                        }

                    }
                    // A one-element array lets the anonymous callback hand the schema back. The
                    // callback may run on another thread, so it writes the value, and the waiter
                    // reads it, under the per-call lock.
                    final DFSchema[] retSchema = new DFSchema[1];
                    DIFUtilities.SchemaReadyRunnable schemaReady = new DIFUtilities.SchemaReadyRunnable() {
                        @Override
                        public void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema) {
                            synchronized (lock) {
                                retSchema[0] = schema;
                                lock.notifyAll();
                            }
                        }
                    };
                    // Registration comes first, so a schema that becomes ready before the wait
                    // still sets retSchema and notifies; the loop then sees it and does not wait.
                    DIFUtilities.registerWhenSchemaReady(schemaProvider, schemaReady);
                    // Waiting below would block the event queue
                    if (SwingUtilities.isEventDispatchThread()) {
                        throw new IllegalStateException("Do not use AWT-Event queue");
                    }
                    synchronized (lock) {
                        // Waits again after a spurious wakeup, until the callback has run.
                        while (retSchema[0] == null) {
                            lock.wait();
                        }
                    }
                    return retSchema[0];
                } catch (InterruptedException | DataObjectNotFoundException ex) {
                    LOG.log(Level.INFO, null, ex);
                    // An interrupt restores the thread's interrupted flag and, like a missing data
                    // object, ends with null.
                    if (ex instanceof InterruptedException) {
                        Thread.currentThread().interrupt();
                    }
                }
            }
        }
        return null;
    }

    public boolean isDeployedProject() {
        // True when getProject(false) finds a project, so nothing is added or opened; a
        // configuration that is found still becomes active.
        return getProject(false) != null;
    }

    public File getLocalProjectFolder() {
        // Percent-escapes are decoded first, so "file:/data/My%20Project" becomes "file:/data/My
        // Project"; URLDecoder also turns '+' into a space. A decoding failure is only logged and
        // keeps the raw string.
        String baseURL = properties.getBaseURL();
        try {
            baseURL = URLDecoder.decode(baseURL, "UTF8");
        } catch (UnsupportedEncodingException ex) {
            LOG.log(Level.INFO, null, ex);
        }
        // Only file: URLs name a local folder; any other base URL returns null, which sends
        // getProject to the configuration route.
        if (baseURL.startsWith("file:")) {
            try {
                URL url = new URL(baseURL);
                File f = new File(url.getFile());
                // A path that is not an existing directory, including a plain file, returns null.
                if (!f.isDirectory()) {
                    return null;
                }
                return f;
            } catch (MalformedURLException ex) {
                LOG.log(Level.INFO, ex.getMessage(), ex);
                return null;
            }
        }
        return null;
    }

    /**
     * A local folder is resolved through FileOwnerQuery. Otherwise the project is found by name in
     * the deployed configuration. With deploy true, a missing configuration is added, and a found
     * project is opened without being focused; with deploy false nothing is opened.
     */
    public Project getProject(boolean deploy) {
        File locPrj = this.getLocalProjectFolder();
        if (locPrj == null) {
            Configuration conf = this.getConfiguration(deploy);
            String projectName = properties.getProperty(StandardProperty.PROJECT);
            // A missing project name is only logged; the search is then skipped and null is
            // returned.
            if (projectName == null) {
                LOG.log(Level.INFO, "{0} property is not available in {1}", new Object[]{StandardProperty.PROJECT.toString(), this.toExternalForm()});
            }
            if (projectName != null && conf != null) {
                // The first PrjConf whose name equals the project name wins, and its project is
                // returned even when that project is null.
                for (PrjConf prjConf : conf.getPrjConfs()) {
                    if (prjConf.getName().equals(projectName)) {
                        Project prj = prjConf.getProject();
                        if (prj != null && deploy) {
                            OpenProjects.getDefault().open(new Project[]{prj}, false);
                        }
                        return prj;
                    }
                }
            }
            if (deploy) {
                LOG.log(Level.INFO, "Project was not deployed for url {0}", this.toExternalForm());
            }
            return null;
        } else {
            FileObject fo = FileUtil.toFileObject(locPrj);
            Project project = FileOwnerQuery.getOwner(fo);
            // A null owner is logged and returned as null, whatever deploy is.
            if (project == null) {
                LOG.log(Level.INFO, "Local project does not exist, url: {0}, fo: {1}", new Object[]{this.toExternalForm(), fo});
            } else if (deploy) {
                boolean found = false;
                // Open projects are compared by identity, so a project that is already open is not
                // opened again.
                for (Project p : OpenProjects.getDefault().getOpenProjects()) {
                    if (p == project) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    OpenProjects.getDefault().open(new Project[]{project}, false);
                }
                return project;
            }
            return project;
        }
    }

    public Configuration getConfiguration(boolean deploy) {
        // Configurations are keyed by base URL. A found one is made active even when deploy is
        // false. A missing one is added and opened only when deploy is true; otherwise null is
        // returned.
        String baseUrl = properties.getBaseURL();
        Configuration conf = Configurations.getDeployedConfiguration(baseUrl);
        if (conf == null) {
            if (deploy) {
                conf = Configurations.addAndOpenConfiguration(baseUrl);
            }
        } else {
            Configurations.setActiveConfiguration(conf);
        }
        return conf;
    }

    public boolean deployProject() {
        // Returns true when getProject(true) resolves a project, after opening it. Returns false
        // when none is found, possibly after a configuration has been added.
        Project prj = getProject(true);
        if (prj != null) {
            OpenProjects.getDefault().open(new Project[]{prj}, false);
            return true;
        }
        return false;
    }

    @Override
    public String getBaseURL() {
        return properties.getBaseURL();
    }

    @Override
    public String toExternalForm() {
        return properties.toExternalForm();
    }

    /**
     * Returns the posted task at once, and callers such as the menu action do not wait for it. The
     * work runs off the event thread, so blocking calls like getSchema(true) do not hit its
     * event-thread check.
     */
    public RequestProcessor.Task execute() {
        return Configurations.getRequestProcessor().post(new Runnable() {
            @Override
            public void run() {
                ProgressHandle handle = ProgressHandleFactory.createHandle(NbBundle.getMessage(URLContentImpl.class, "MSG_Executing_URL_Action"));
                // The progress handle is finished in finally, so it ends even when the task or the
                // deployment throws.
                handle.start();
                try {
                    // With a known action the task receives this object and decides everything;
                    // the deployment below runs only when no task is found.
                    URLTask urlAction = getURLAction();
                    if (urlAction != null) {
                        urlAction.perform(URLContentImpl.this);
                    } else {
                        Configuration conf = getConfiguration(false);
                        Project prj = getProject(false);
                        // Already known locally. When a configuration exists but no project has
                        // been resolved yet, the configuration is updated. A local project is
                        // found without being opened, so it is opened here.
                        if (conf != null || prj != null) {
                            if (prj == null) {
                                conf.update(true);
                            } else {
                                deployProject();
                                statusMessage(NbBundle.getMessage(URLContentImpl.class, "MSG_Configuration_is_already_deployed", URLContentImpl.this.toExternalForm()));
                            }
                            openProjectsView();
                        } else {
                            // Nothing was known locally, so getProject(true) is tried first, and
                            // it also adds a missing configuration. If no project results,
                            // getConfiguration(true) is asked for the configuration alone.
                            prj = getProject(true);
                            if (prj == null) {
                                conf = getConfiguration(true);
                            }
                            // The status bar reports failure only when both are still null;
                            // otherwise it reports the deployment and shows the project view.
                            if (conf == null && prj == null) {
                                statusMessage(NbBundle.getMessage(URLContentImpl.class, "MSG_UrlExecFailed", URLContentImpl.this.toExternalForm()));
                            } else {
                                statusMessage(NbBundle.getMessage(URLContentImpl.class, "MSG_Configuration_deployed", URLContentImpl.this.toExternalForm()));
                                openProjectsView();
                            }
                        }
                    }
                    ((URLPropertiesImpl) properties).processCommandline();
                } finally {
                    handle.finish();
                }
                // Logged only when the work completed without throwing; an exception skips
                // processCommandline and this line but still finishes the handle.
                LOG.log(Level.INFO, "Executed URL:{0}", URLContentImpl.this.toExternalForm());
            }

            private void openProjectsView() {
                Runnable task = new Runnable() {
                    @Override
                    public void run() {
                        TopComponent win = SimpleProjectViewTopComponent.findInstance();
                        win.open();
                        win.requestActive();
                    }
                };
                // This runs on the request processor thread, so opening and activating the window
                // is handed to the event thread.
                SwingUtilities.invokeLater(task);
            }
        });
    }

    public DFView getSingleView() {
        // The first view found, in schema tree order rather than id order; null when the view
        // property matches nothing.
        List<DFView> views = getDFViews();
        return !views.isEmpty() ? views.get(0) : null;
    }

    private void statusMessage(String message) {
        StatusDisplayer.getDefault().setStatusText(message);
    }
}
