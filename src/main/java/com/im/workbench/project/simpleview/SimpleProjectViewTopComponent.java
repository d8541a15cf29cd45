/*
 * Explorer window that shows the open projects as a tree, topped by a search toolbar whose proxy
 * node wraps the root. While the window is open, it listens to OpenProjects itself and rebuilds
 * the root on each change. One open project gets its logical view with a rewritten context menu.
 * Several projects get a reused virtual root keyed by project. None gets an empty node. A second,
 * weakly registered listener clears the search text once none of the projects recorded at the last
 * rebuild is still open. Schema nodes register callbacks that call the public expand methods once
 * their schema is ready. The window is a persisted singleton, restored through a serialization
 * helper.
 */
package com.im.workbench.project.simpleview;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.im.commons.ui.UIUtilities;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.commons.ui.spi.FilterNodeChildren;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.ui.SearchToolbarPanel;
import com.im.workbench.project.ConnectToExistingSchemaAction;
import com.im.workbench.project.CreateNewSchemaAction;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.io.Serializable;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.JSeparator;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultTreeModel;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.DefaultProjectOperations;
import org.openide.cookies.InstanceCookie;
import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

/**
 * Window showing the open projects, with a search toolbar for filtering the tree.
 */
public final class SimpleProjectViewTopComponent
            extends TopComponent
            implements ExplorerManager.Provider, PropertyChangeListener {
    private static final Logger LOG =
            Logger.getLogger(SimpleProjectViewTopComponent.class.getName());

    /**
     * Created lazily by getDefault; other code reaches it through findInstance.
     */
    private static SimpleProjectViewTopComponent instance;

    /**
     * Also read by SimpleProjectViewAction for its menu icon.
     */
    static final String ICON_PATH =
            "com/im/workbench/project/resources/projectTab.png";

    private static final String PREFERRED_ID = "SimpleProjectViewTopComponent";

    private final ExplorerManager manager;
    private final ProjectTreeView view;
    /**
     * Proxy root for the multi-project case. It is null whenever one or no project is open, which
     * forces a fresh root the next time several projects are open.
     */
    private Node projectsNode;
    /**
     * Key children behind projectsNode, created together with it and refreshed through updateKeys
     * on every multi-project rebuild.
     */
    private ProjectsChildren children;
    /**
     * Project shown as root in single-project mode. updateOpenedProjects returns early while the
     * same project is still the only one, so its tree is not rebuilt.
     */
    private Project previousOpenProject;
    /**
     * Open projects seen at the last rebuild, read by openProjectsListener to decide whether to
     * clear the search text.
     */
    private Project[] previousOpenProjects;
    /**
     * Kept in a field because OpenProjects only receives a weak wrapper; without this strong
     * reference the listener could be garbage collected.
     */
    private final PropertyChangeListener openProjectsListener;

    /**
     * Order matters: initComponents must create searchToolbarPanel1 before its cookies are set.
     * The tree is added to the centre after the toolbar is placed at the page start.
     */
    private SimpleProjectViewTopComponent() {
        this.manager = new ExplorerManager();
        view = new ProjectTreeView();
        initComponents();
        // DataTreeCookie and ViewCookie are the cookie types given to the search toolbar; only
        // DataTreeCookie is also passed as expandable.
        searchToolbarPanel1.setCookies(
                Lists.newArrayList(DataTreeCookie.class, ViewCookie.class));
        searchToolbarPanel1.setExpandableCookies(
                Lists.newArrayList(DataTreeCookie.class));
        add(view, BorderLayout.CENTER);
        // Root hidden so the single project's own children, or the project nodes under the virtual
        // root, appear as top-level entries.
        view.setRootVisible(false);
        ActionMap map = getActionMap();
        // Copy, paste and delete keys act on the explorer manager's selected nodes; delete is
        // created without a confirmation flag.
        map.put("copy-to-clipboard", ExplorerUtils.actionCopy(manager));
        map.put("paste-from-clipboard", ExplorerUtils.actionPaste(manager));
        map.put("delete", ExplorerUtils.actionDelete(manager, false));
        // The lookup follows the selected nodes and carries the action map, so global actions see
        // the current selection.
        associateLookup(ExplorerUtils.createLookup(manager, getActionMap()));
        setName(NbBundle.getMessage(SimpleProjectViewTopComponent.class, "CTL_SimpleProjectViewTopComponent"));
        setToolTipText(NbBundle.getMessage(SimpleProjectViewTopComponent.class, "HINT_SimpleProjectViewTopComponent"));
        setIcon(ImageUtilities.loadImage(ICON_PATH, true));
        this.openProjectsListener = new PropertyChangeListener() {
            // True if any project recorded at the last rebuild is open now; false before the first
            // rebuild, when nothing is recorded.
            private boolean isFilteredProjectStillOpen() {
                if (previousOpenProjects == null) {
                    return false;
                }
                for (Project opened : previousOpenProjects) {
                    for (Project prj : OpenProjects.getDefault().getOpenProjects()) {
                        if (opened == prj) {
                            return true;
                        }
                    }
                }
                return false;
            }

            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                // Forgets the single project once it is closed, so reopening it later rebuilds its
                // view instead of hitting the early return.
                if (previousOpenProject != null) {
                    boolean opened = false;
                    for (Project prj : OpenProjects.getDefault().getOpenProjects()) {
                        if (prj == previousOpenProject) {
                            opened = true;
                        }
                    }
                    if (!opened) {
                        previousOpenProject = null;
                    }
                }
                // Project was closed, remove filter.
                if (!isFilteredProjectStillOpen()) {
                    // Posted to the event queue so the toolbar text is changed on the Swing
                    // thread, whichever thread fires the event.
                    EventQueue.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            searchToolbarPanel1.setText("");
                        }
                    });
                }
            }
        };
        // Registered once for the component's lifetime, independent of
        // componentOpened/componentClosed, unlike the listener on this.
        OpenProjects.getDefault().addPropertyChangeListener(
                WeakListeners.propertyChange(openProjectsListener, OpenProjects.getDefault()));
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        searchToolbarPanel1 = new SearchToolbarPanel();

        setLayout(new BorderLayout());

        add(searchToolbarPanel1, BorderLayout.PAGE_START);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Gets default instance. Do not use directly: reserved for *.settings files only,
     * i.e. deserialization routines; otherwise you could get a non-deserialized instance.
     * To obtain the singleton instance, use {@link findInstance}.
     */
    private static synchronized SimpleProjectViewTopComponent getDefault() {
        // Lazy creation under the class lock; readResolve also comes here, so there is only one
        // window instance.
        if (instance == null) {
            instance = new SimpleProjectViewTopComponent();
        }
        return instance;
    }

    /**
     * Obtain the instance shared among all main window clients.
     *
     * @return the instance (never null)
     */
    public static synchronized SimpleProjectViewTopComponent findInstance() {
        // Looks the window up by PREFERRED_ID through UIUtilities, with getDefault passed as the
        // supplier.
        return UIUtilities.findTopComponent(
                SimpleProjectViewTopComponent.class, PREFERRED_ID,
                SimpleProjectViewTopComponent::getDefault);
    }

    /**
     * {@inheritDoc }
     */
    @Override
    public int getPersistenceType() {
        // Always persisted, so the window system stores it through writeReplace and restores the
        // singleton through ResolvableHelper.
        return TopComponent.PERSISTENCE_ALWAYS;
    }

    @Override
    public void componentOpened() {
        // Registered only while the window is open and removed in componentClosed. The root is
        // rebuilt at once because changes made while the window was closed were not heard.
        OpenProjects.getDefault().addPropertyChangeListener(this);
        updateOpenedProjects();
    }

    @Override
    public void componentClosed() {
        OpenProjects.getDefault().removePropertyChangeListener(this);
    }

    @Override
    protected void componentShowing() {
        if (view != null) {
            view.requestFocusInWindow();
        }
    }

    @Override
    public boolean requestFocusInWindow() {
        if (view != null) {
            return view.requestFocusInWindow();
        }
        else {
            return super.requestFocusInWindow();
        }
    }

    @Override
    public HelpCtx getHelpCtx() {
        return new HelpCtx("about_projects"); //NOI18N
    }

    /**
     * replaces this in object stream
     */
    @Override
    public Object writeReplace() {
        // Serializes a stateless helper instead of the component, so deserialization returns the
        // singleton rather than creating a second window.
        return new ResolvableHelper();
    }

    @Override
    protected String preferredID() {
        return PREFERRED_ID;
    }

    private final static class ResolvableHelper implements Serializable {
        private static final long serialVersionUID = 1L;

        public Object readResolve() {
            return SimpleProjectViewTopComponent.getDefault();
        }
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // Only the open-projects property triggers a rebuild. The rebuild runs on the Swing thread
        // through UIUtilities.
        if (OpenProjects.PROPERTY_OPEN_PROJECTS.equals(evt.getPropertyName())) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    updateOpenedProjects();
                }
            };
            UIUtilities.invokeInAwtOrLater(runnable);
        }
    }

    /**
     * Rebuilds the explorer root and title for the current open projects. Example: with only A
     * open, the root is A's filtered logical view and the title carries A's folder name. Opening B
     * switches to the virtual root with keys A and B and the generic title. Closing both sets an
     * EmptyNode.
     */
    private void updateOpenedProjects() {
        Project[] openProjects = OpenProjects.getDefault().getOpenProjects();
        // Recorded before any early return, so the filter listener always compares against the
        // latest set.
        previousOpenProjects = openProjects;
        if (openProjects.length == 1) {
            // single project is open purely project node
            final Project project = openProjects[0];
            // the multi-project root is built again, so a project closed meanwhile gets a new node
            projectsNode = null;
            // Same single project as last time: its tree stays as it is.
            if (previousOpenProject == project) {
                return;
            }
            previousOpenProject = project;
            // Precondition: the project's lookup supplies a LogicalViewProvider.
            LogicalViewProvider lvp = project.getLookup().lookup(LogicalViewProvider.class);
            Node n = lvp.createLogicalView();
            // FilteredLvn rewrites the project's menu, AutoExpandingLvn wraps schema children so
            // they expand when ready, and the search toolbar proxy goes outermost.
            Node fn = new AutoExpandingLvn(new FilteredLvn(n));
            getExplorerManager().setRootContext(
                    searchToolbarPanel1.getProxyNode(fn, view));
            updateTitle(openProjects[0]);
        }
        else if (openProjects.length > 1) {
            // multiple projects are open create projects virtual node
            previousOpenProject = null;
            // The multi-project root is created once and reused while several projects stay open;
            // only its keys are refreshed then.
            if (projectsNode == null) {
                children = new ProjectsChildren();
                projectsNode = searchToolbarPanel1.getProxyNode(
                        new ProjectsNode(children), view);
            }
            // The root is set before the keys are refreshed; a reused node still gets project
            // children added or dropped by updateKeys.
            getExplorerManager().setRootContext(projectsNode);
            children.updateKeys();
            updateTitle(null);
        }
        else {
            previousOpenProject = null; // no project
            projectsNode = null;
            // EmptyNode still offers the ProjectsTabActions menu, so new projects can be created
            // from the empty tree.
            getExplorerManager().setRootContext(new EmptyNode());
            updateTitle(null);
        }
    }

    /**
     * Expands each direct child of the current root in the view; deeper levels are left as they
     * are.
     */
    private void expandAll() {
        Node[] allProjectNodes =
                manager.getRootContext().getChildren().getNodes();
        for (Node n : allProjectNodes) {
            view.expandNode(n);
        }
    }

    /**
     * Calling this method will guarantee that the schema tree has expanded
     * below the schema node which is attached to the given
     * {@code SchemaProviderCookie} instance.
     *
     * @param schema the {@code SchemaProviderCookie} instance whose schema
     *               tree will be expanded.
     */
    public void expandSchema(SchemaProviderCookie schema) {
        Node[] allProjectNodes =
                manager.getRootContext().getChildren().getNodes();
        // With one project, schema nodes are direct children of the root; otherwise they sit one
        // level down under each project node. Cookies are compared by identity, and every match is
        // expanded.
        if (OpenProjects.getDefault().getOpenProjects().length == 1) {
            for (Node node : allProjectNodes) {
                if (node.getLookup().lookup(SchemaProviderCookie.class)
                                                                == schema) {
                    view.expandNode(node);
                }
            }
        }
        else {
            // There are multiple project roots in the main tree view.
            for (Node prjNode : allProjectNodes) {
                // getNodes(true) asks for a fully computed child list, so schema nodes under
                // project nodes not yet expanded are also found.
                for (Node node : prjNode.getChildren().getNodes(true)) {
                    if (node.getLookup().lookup(SchemaProviderCookie.class)
                                                                == schema) {
                        view.expandNode(node);
                    }
                }
            }
        }
    }

    /**
     * Calling this method will guarantee that the schema tree will be expanded
     * below the schema node directly matching the given {@code DataTree}
     * instance.
     *
     * @param dataTree the {@code DataTree} instance whose association is
     *                 expanded in the projects view
     */
    public void expandDataTree(DFDataTree dataTree) {
        // Reload the tree model before searching for the data tree node.
        view.reloadTreeModel();
        // The owning schema is resolved first; tryExpandDataTree uses it to skip schema nodes of
        // other schemas.
        DFSchema schema = DFSchemas.find(dataTree);
        Node[] allProjectNodes =
                manager.getRootContext().getChildren().getNodes();
        // There is a single project root in the main tree view.
        if (OpenProjects.getDefault().getOpenProjects().length == 1) {
            for (Node node : allProjectNodes) {
                // Stops at the first data tree node that gets expanded.
                if (tryExpandDataTree(schema, dataTree, node)) {
                    return;
                }
            }
        }
        else {
            // There are multiple project roots in the main tree view.
            for (Node prjNode : allProjectNodes) {
                for (Node node : prjNode.getChildren().getNodes(true)) {
                    if (tryExpandDataTree(schema, dataTree, node)) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns true only if schemaNode carries a SchemaProviderCookie whose current schema is the
     * given one (by identity) and one of its children has a DFItemCookie whose item is dataTree;
     * that child is then expanded.
     */
    private boolean tryExpandDataTree(DFSchema schema,
                                      DFDataTree dataTree, Node schemaNode) {
        SchemaProviderCookie spc = (SchemaProviderCookie) schemaNode.
                getLookup().lookup(SchemaProviderCookie.class);
        if (spc == null || spc.getSchemaProvider(false).
                                                getState().getSchema()!=schema) {
            return false;
        }
        for (Node dataTreeNode : schemaNode.getChildren().getNodes(true)) {
            DFItemCookie<?> dfCookie = dataTreeNode.getLookup().lookup(DFItemCookie.class);
            if (dfCookie!=null && dfCookie.getItem() == dataTree) {
                view.expandNode(dataTreeNode);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a menu from the instances in the ProjectsTabActions config folder, in folder order.
     * Entries without an InstanceCookie stay null. If the folder is missing or an instance fails
     * to load, it logs the problem and returns an empty array.
     */
    private static Action[] getProjectsActions() {
        FileObject fileObject =
                FileUtil.getConfigFile("ProjectsTabActions"); //NOI18N
        if (fileObject != null) {
            try {
                DataFolder df = (DataFolder) DataObject.find(fileObject);
                DataObject[] dos = df.getChildren();
                Action[] actions = new Action[dos.length];
                for (int i = 0; i < dos.length; i++) {
                    InstanceCookie cookie = dos[i].getCookie(InstanceCookie.class);
                    if (cookie != null) {
                        // isAssignableFrom(JSeparator.class) holds when the instance class is
                        // JSeparator or a supertype of it; such entries become null, which menus
                        // show as separators, instead of being cast to Action.
                        actions[i] = cookie.instanceClass().isAssignableFrom(JSeparator.class)
                                ? null
                                : (Action) cookie.instanceCreate();
                    }
                }
                return actions;
            }
            catch (IOException ex) {
                LOG.log(Level.INFO, null, ex);
            }
            catch (ClassNotFoundException ex) {
                LOG.log(Level.INFO, null, ex);
            }
        }
        else {
            LOG.severe("No 'ProjectsTabActions' folder found on system " +
                    "filesystem.");
        }
        return new Action[0];
    }

    /**
     * A project gives a title with its directory name; null gives the generic title.
     */
    private void updateTitle(Project project) {
        if (project != null) {
            setDisplayName(NbBundle.getMessage(SimpleProjectViewTopComponent.class,
                    "SimpleProjectViewTopComponent.simpleTitle",
                    project.getProjectDirectory().getNameExt()));
        }
        else {
            setDisplayName(NbBundle.getMessage(SimpleProjectViewTopComponent.class,
                    "SimpleProjectViewTopComponent.title"));
        }
    }

    /**
     * One child per open project. Each child is that project's logical view wrapped for schema
     * auto-expansion, but unlike single-project mode it keeps its own menu.
     */
    private static final class ProjectsChildren
                            extends ChildrenKeys<Project> {
        @Override
        protected Node[] createNodes(Project key) {
            LogicalViewProvider lvp = key.getLookup().lookup(LogicalViewProvider.class);
            return new Node[] { new AutoExpandingLvn(lvp.createLogicalView()) };
        }

        public void updateKeys() {
            // Keys are the current open projects in the order OpenProjects returns them.
            setKeysInEDT(OpenProjects.getDefault().getOpenProjects());
        }
    }

    private static final class ProjectTreeView extends BeanTreeView {
        /**
         * Removes every key listener installed on the inner JTree by the time this constructor
         * runs.
         */
        private ProjectTreeView() {
            // Remove the tree's default key listeners.
            KeyListener[] keyListeners = tree.getListeners(KeyListener.class);
            for (KeyListener listener : keyListeners) {
                tree.removeKeyListener(listener);
            }
        }

        /**
         * Requires the tree model to be a DefaultTreeModel; reload makes the tree refresh from its
         * root.
         */
        private void reloadTreeModel() {
            ((DefaultTreeModel) tree.getModel()).reload();
        }
    }

    /**
     * Mirrors a node's children. A child with a SchemaProviderCookie is replaced by an
     * AutoExpandingSchemaNode; any other child is copied as FilterNodeChildren does by default.
     */
    private static final class AutoExpandingLvn extends FilterNode {
        AutoExpandingLvn(Node original) {
            super(original, new FilterNodeChildren(original) {
                @Override
                protected Node copyNode(Node node) {
                    SchemaProviderCookie spc = node.getLookup().lookup(SchemaProviderCookie.class);
                    return spc==null ? super.copyNode(node) :
                                new AutoExpandingSchemaNode(node, spc);
                }
            });
        }
    }

    /**
     * Wraps a schema node. On creation it registers a callback that, once the schema is ready and
     * valid, calls expandSchema for this node's cookie on the Swing thread.
     */
    private static final class AutoExpandingSchemaNode extends FilterNode {
        private final SchemaProviderCookie spc;
        /**
         * The field initializer runs before the constructor body, so srr exists when it is
         * registered. It reads spc only when called, after spc has been set.
         */
        private final DIFUtilities.SchemaReadyRunnable srr =
                new DIFUtilities.SchemaReadyRunnable() {
                    @Override
                    public void schemaReady(DFSchemaProvider schemaProvider,
                                           DFSchema schema) {
                        if (schema.isValid()) {
                            SwingUtilities.invokeLater(() -> SimpleProjectViewTopComponent.findInstance().expandSchema(spc));
                        }
                    }
                };

        public AutoExpandingSchemaNode(Node original,
                                       SchemaProviderCookie spc) {
            super(original);
            // Rejects a null cookie before it is used to register the callback.
            this.spc = Preconditions.checkNotNull(spc, "spc");
            DIFUtilities.registerWhenSchemaReady(spc.getSchemaProvider(false), srr);
        }
    }

    /**
     * Wraps the single project's root node and rewrites its context menu; as an inner class it can
     * reach the outer class's static helpers.
     */
    private final class FilteredLvn extends FilterNode {
        public FilteredLvn(Node original) {
            super(original);
        }

        @Override
        public Action[] getActions(boolean context) {
            // The project comes from this node's lookup; the delete and close entries below act on
            // it.
            final Project project = getLookup().lookup(Project.class);
            // The original actions only set the array length; none of them is copied into
            // newActions.
            Action[] actions = getOriginal().getActions(context);
            Action[] projectsActions =
                    SimpleProjectViewTopComponent.getProjectsActions();
            // Sized as original actions (at least the six fixed slots) plus folder actions plus one;
            // the folder actions fill the end, after a null separator.
            Action[] newActions = new Action[Math.max(actions.length, 6)
                    + projectsActions.length
                    + 1];
            // The fixed slots 0 to 5 replace the project node's own six actions; index 3 is left
            // null and shows as a separator.
            newActions[0] = SystemAction.get(CreateNewSchemaAction.class);
            newActions[1] = SystemAction.get(ConnectToExistingSchemaAction.class);
            newActions[2] = SystemAction.get(OpenZippedLocalSchemaAction.class);
            newActions[4] = new AbstractAction(
                    NbBundle.getMessage(SimpleProjectViewTopComponent.class,
                    "SimpleProjectViewTopComponent.lbl.Delete_Project")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Runs the platform's standard project delete operation on this project.
                    DefaultProjectOperations.performDefaultDeleteOperation(project);
                }
            };
            newActions[5] = new AbstractAction(
                    NbBundle.getMessage(SimpleProjectViewTopComponent.class,
                    "SimpleProjectViewTopComponent.lbl.Close_Project")) {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // Closes only this project; the resulting open-projects change then rebuilds
                    // the root.
                    OpenProjects.getDefault().close(new Project[] { project });
                }
            };
            // Folder actions fill the tail. Example: with 8 original and 2 folder actions, the
            // length is max(8,6)+2+1 = 11. Slots 0–2, 4 and 5 are set, slots 3 and 6–8 are null,
            // and the folder actions land at 9 and 10.
            System.arraycopy(projectsActions, 0, newActions, newActions.length - projectsActions.length, projectsActions.length);
            return newActions;
        }
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private SearchToolbarPanel searchToolbarPanel1;
    // End of variables declaration//GEN-END:variables

    private static final class ProjectsNode extends AbstractNode {
        /**
         * Virtual root used when several projects are open; its own menu is the ProjectsTabActions
         * list.
         */
        public ProjectsNode(Children children) {
            super(children);
        }

        @Override
        public Action[] getActions(boolean context) {
            return SimpleProjectViewTopComponent.getProjectsActions();
        }
    }

    /**
     * Leaf root used when no project is open.
     */
    private static final class EmptyNode extends AbstractNode {
        public EmptyNode() {
            super(Children.LEAF);
        }

        @Override
        public Action[] getActions(boolean context) {
            return SimpleProjectViewTopComponent.getProjectsActions();
        }
    }
}
