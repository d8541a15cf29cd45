/*
 * Builds a Swing panel where the user chooses what a URL should point to: a view, a permanent list
 * or query in that view's data tree, or given rows of the view. Each choice is written into the
 * shared URLPropertiesImpl, and its validity is reported through URLStatus. Every user event (tree
 * selection, radio button, row text edit, checkbox, window activation) ends in update(). update()
 * clears the list, query and row properties and rebuilds them from the current widgets. Sharing of
 * the chosen items is checked on background runners, and a task counter lets only the newest check
 * write the status.
 */
package com.im.workbench.project.url;

import com.google.common.base.Joiner;
import com.google.common.collect.Sets;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.UIBackgroundRunnerRO;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.commons.sharing.DFSharing;
import com.im.commons.sharing.GrantedSharingPrivilege;
import com.im.commons.sharing.SharingPrivilege;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.url.StandardProperty;
import com.im.ijc.core.api.url.URLStatus;
import com.im.ijc.core.api.util.ListsAndQueriesNodes;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyVetoException;
import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JRadioButton;

import org.openide.explorer.ExplorerManager;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

/**
 * Panel with three modes chosen by radio buttons: view only, view plus list or query, and view
 * plus rows. The left tree holds views and the right tree holds the lists and queries of the
 * selected view's data tree.
 */
final class URLActionCustomizer extends javax.swing.JPanel {

    private static final Logger LOG = Logger.getLogger(URLActionCustomizer.class.getName());
    private URLStatus status;
    private URLPropertiesImpl properties;
    private DFSchema schema;
    private ButtonGroup buttonGroup;
    /**
     * Node in the views tree that carries a ViewCookie. It is null when the current selection is
     * not a view, and then getSelectedView returns null.
     */
    private Node selectedViewNode;
    /**
     * Radio button that was active at the last mode change. updateViewOnButtonChange compares
     * against it so that clicking the same button again does not re-run update.
     */
    private JRadioButton previouslySelectedButton;
    /**
     * Data tree whose lists and queries the right tree shows now. update rebuilds that tree only
     * when the view's data tree differs by identity. resetListAndQueries sets this to null to
     * force a rebuild.
     */
    private DFDataTree prevDataTree;
    /**
     * Vertex state last seen by handleSelectRow. A different instance refills the row field from
     * the view's current selection, and setting it to null forces that refill.
     */
    private DFResultSet.VertexState prevVertexState;
    /**
     * True only while setSelectedRowsFieldText changes the field, so the caret event the change
     * fires does not re-enter update.
     */
    private boolean dontUpdateOnCaretEvent;
    private WindowAdapter windowListener;
    /**
     * Holds the top-level window weakly so the panel does not keep it reachable. It starts as an
     * empty reference so that removeNotify can call get() before any addNotify.
     */
    private Reference<Window> window = new WeakReference<Window>(null);

    /**
     * Permanent list or query picked in the right tree, which the share query button toggles.
     * update resets it to null before re-evaluating.
     */
    private DFItem selectedListOrQuery;
    /**
     * Counter for sharing checks. validateSharing increments it, and each check writes its result
     * only if the value is unchanged. updateStatus sets it to -1 on any invalid status, so pending
     * checks drop their results.
     */
    private int currentTaskId = 0;
    /**
     * Sharing fetched by each background check, keyed by item. It is written on the request
     * processor thread and read on the event thread. updateStatus uses the entry for the selected
     * view to replace an empty status message with the roles allowed to read.
     */
    private final Map<DFItem, DFSharing> rememberedSharings = new ConcurrentHashMap<DFItem, DFSharing>();

    /**
     * Requires a DFSchema in the properties lookup. initializeSelection runs before the tree
     * listeners are added, so its list tree selection does not call listAndQueriesCookieSelected.
     * The update call after the listeners are attached evaluates that selection instead.
     */
    URLActionCustomizer(final URLPropertiesImpl properties, final URLStatus status) {
        this.status = status;
        this.properties = properties;
        initComponents();
        getListAndQueriesPanel().initLayout();
        getViewsPanel().initLayout();
        schema = properties.getLookup().lookup(DFSchema.class);
        SchemaProviderCookie cookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
        DataObject dataObject = cookie.getDataObject();
        if (schema == null) {
            throw new IllegalArgumentException("Schema was not selected");
        }
        // The group makes the three modes exclusive. Query or list mode is the start mode,
        // overriding the form's default of openViewRadio. previouslySelectedButton matches it, so
        // re-clicking that button does nothing.
        buttonGroup = new ButtonGroup();
        buttonGroup.add(openViewRadio);
        buttonGroup.add(selectQueryOrListRadio);
        buttonGroup.add(selectVisibleRowRadio);
        selectQueryOrListRadio.setSelected(true);
        previouslySelectedButton = selectQueryOrListRadio;

        // The views tree is rooted at the node of the schema's data object. initializeView later
        // walks its first two levels of children looking for a view node.
        getViewsPanel().getExplorerManager().setRootContext(dataObject.getNodeDelegate());
        getViewsPanel().expandAll();
        initializeSelection();

        getViewsPanel().getExplorerManager().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                // Only a change to exactly one selected node is acted on. An empty or multiple
                // selection leaves the current view, properties and status as they are.
                if (ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName())) {
                    ExplorerManager em = getViewsPanel().getExplorerManager();
                    Node[] nodes = em.getSelectedNodes();
                    if (nodes.length == 1) {
                        Node n = nodes[0];
                        ViewCookie cookie = n.getCookie(ViewCookie.class);
                        // Selecting a node that is not a view clears the selection and forces the
                        // list and query tree to be rebuilt on the next update.
                        if (cookie != null) {
                            selectedViewNode = n;
                        } else {
                            selectedViewNode = null;
                            prevDataTree = null;
                        }
                        update();
                    }
                }
            }
        });
        // Any selection change in the list tree, including one that empties it, re-evaluates the
        // chosen list or query.
        getListAndQueriesPanel().getExplorerManager().addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(final PropertyChangeEvent evt) {
                if (ExplorerManager.PROP_SELECTED_NODES.equals(evt.getPropertyName())) {
                    listAndQueriesCookieSelected(getListAndQueriesPanel().getExplorerManager().getSelectedNodes());
                }
            }
        });
        // Sets the first status and properties for the selection made by initializeSelection.
        update();
        // Created here but registered in addNotify. Returning to the dialog re-runs update so the
        // status reflects sharing or data changed while another window had focus.
        windowListener = new WindowAdapter() {
            @Override
            public void windowActivated(final WindowEvent e) {
                update();
            }
        };
    }

    @Override
    public void addNotify() {
        super.addNotify();
        Container topLevelAncestor = getTopLevelAncestor();
        if (topLevelAncestor instanceof Window) {
            window = new WeakReference<Window>((Window) topLevelAncestor);
            ((Window) topLevelAncestor).addWindowListener(windowListener);
        }
    }

    @Override
    public void removeNotify() {
        super.removeNotify();
        Window w = window.get();
        if (w != null) {
            w.removeWindowListener(windowListener);
        }
    }

    /**
     * Turns the 1-based, comma-separated numbers in the rows field into ids from the view's
     * default result set for the root vertex, joined by commas into SELECTED_ROW. For example, "2,
     * 5" with 10 rows reads indices 1 and 4 and stores "idA,idB". Out-of-range numbers give their
     * own messages and return early. Text that is not a number, or a null id, leaves SELECTED_ROW
     * null with an invalid status.
     */
    private void handleSelectRow(final DFView view) throws MissingResourceException {
        String rowsText = selectedRowsField.getText().trim();
        final DFDataTree dataTree = view.getDataTree();
        DFDataTree.Vertex rootVertex = dataTree.getRootVertex();
        DFResultSet resultSet = properties.getLookup().lookup(DFSchema.class)
                .getDataProvider().getDefaultResultSet(dataTree, false, DFEnvironmentRO.DEV_NULL);
        DFResultSet.VertexState vertexState = resultSet.getVertexState(rootVertex);

        String selectedRowsFieldText = null;
        try {
            // Compared by identity, so a new vertex state (another view or a refreshed result set)
            // resets the field. The field gets the first selected row in 1-based form, e.g.
            // minimum index 3 gives "4", or empty text when nothing is selected.
            if (prevVertexState != vertexState) {
                //view changed, reset selection
                prevVertexState = vertexState;
                SelectionDescription selection = vertexState.getSelection();
                if (selection != null) {
                    int minSelectionIndex = selection.getMinSelectionIndex();
                    if (minSelectionIndex != -1) {
                        updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_TypeNumberOfRows"), true);
                        selectedRowsFieldText = String.valueOf(minSelectionIndex + 1);
                    }
                }
                if (selectedRowsFieldText == null) {
                    selectedRowsFieldText = "";
                }
            }
            // With no rows, the field shows the no-rows message and is disabled. The finally block
            // below still writes that message into the field before the method returns.
            if (vertexState.getSize() == 0) {
                String msg = NbBundle.getMessage(URLActionCustomizer.class, "MSG_NoRowAvailable");
                updateStatus(msg, false);
                selectedRowsFieldText = msg;
                selectedRowsField.setEnabled(false);
                properties.setProperty(StandardProperty.SELECTED_ROW, null);
                return;
            }
            selectedRowsField.setEnabled(true);
        } finally {
            if (selectedRowsFieldText != null) {
                setSelectedRowsFieldText(selectedRowsFieldText);
                rowsText = selectedRowsFieldText;
            }
        }
        // Empty text splits into one empty string, and parseInt then throws. So an empty field
        // ends with matches false, SELECTED_ROW null and an invalid status.
        String[] rows = rowsText.split(",");
        StringBuilder ids = new StringBuilder();
        boolean matches = true;
        for (String row : rows) {
            try {
                // Converts the 1-based row number to an index. "0" becomes -1 and gets the
                // row-is-small message, and a number equal to the row count or higher gets the
                // row-doesn't-exist message.
                int rowIndex = Integer.parseInt(row.trim()) - 1;
                if (rowIndex >= vertexState.getSize()) {
                    updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_RowDoesntExist", row), false);
                    properties.setProperty(StandardProperty.SELECTED_ROW, null);
                    return;
                }
                if (rowIndex < 0) {
                    updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_RowIsSmall", row), false);
                    properties.setProperty(StandardProperty.SELECTED_ROW, null);
                    return;
                }
                // A row without an id stops the loop, and the whole selection is rejected rather
                // than partly stored.
                Object id = vertexState.getIdAt(rowIndex);
                if (id == null) {
                    matches = false;
                    break;
                }
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(id);
            } catch (NumberFormatException nfe) {
                matches = false;
            }
        }
        if (matches) {
            properties.setProperty(StandardProperty.SELECTED_ROW, ids.toString());
        } else {
            properties.setProperty(StandardProperty.SELECTED_ROW, null);
        }
        // The same prompt is shown either way, but only a full match marks the status valid.
        updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_TypeNumberOfRows"), matches);
    }

    /**
     * Looks two levels down the views tree for the node whose ViewCookie item is this exact view,
     * selects it and runs update. During construction the views tree listener is not yet attached,
     * so update is called directly. A null view or a view with no node does nothing.
     */
    private void initializeView(final DFView view) {
        if (view != null) {
            for (Node treeNode : getViewsPanel().getExplorerManager().getRootContext().getChildren().getNodes()) {
                for (Node viewNode : treeNode.getChildren().getNodes()) {
                    ViewCookie cookie = viewNode.getCookie(ViewCookie.class);
                    if (cookie != null && cookie.getItem() == view) {
                        try {
                            selectedViewNode = viewNode;
                            getViewsPanel().getExplorerManager().setSelectedNodes(new Node[] {selectedViewNode});
                            update();
                        } catch (PropertyVetoException ex) {
                            LOG.log(Level.WARNING, "Cannot select node", ex);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Takes the node selected when the dialog opened and, if it has a query or list cookie,
     * selects a fitting view (when the lookup gives none) and the matching node in the list tree.
     * Cookie kinds are tried in order: permanent query, permanent list, temporary list, temporary
     * query. cookieClazz keeps the kind that matched so the tree search looks only at nodes with
     * that kind.
     */
    private void initializeQueryOrListNode(final Node selectedNode) {
        Class cookieClazz;
        Object cookie;
        cookie = selectedNode.getCookie(cookieClazz = PermanentQueryCookie.class);
        if (cookie == null) {
            cookie = selectedNode.getCookie(cookieClazz = PermanentListCookie.class);
        }
        if (cookie == null) {
            cookie = selectedNode.getCookie(cookieClazz = TemporaryListCookie.class);
        }
        if (cookie == null) {
            cookie = selectedNode.getCookie(cookieClazz = TemporaryQueryCookie.class);
        }
        try {
            if (cookie != null) {
                //query or list was probably selected
                DFView view = properties.getLookup().lookup(DFView.class);
                if (view == null) {
                    // The data tree is searched in this order: the properties lookup, a temporary
                    // query cookie, then the first schema data tree whose root vertex entity is
                    // the entity of the list from the lookup or of a temporary list cookie.
                    DFDataTree dataTree = properties.getLookup().lookup(DFDataTree.class);
                    if (dataTree == null) {
                        TemporaryQueryCookie tqc = selectedNode.getCookie(TemporaryQueryCookie.class);
                        if (tqc != null) {
                            dataTree = tqc.getDataTree();
                        }
                    }
                    if (dataTree == null) {
                        DFList list = properties.getLookup().lookup(DFList.class);
                        DFEntity entity = null;
                        if (list == null) {
                            TemporaryListCookie listCookie = selectedNode.getCookie(TemporaryListCookie.class);
                            if (listCookie != null) {
                                entity = listCookie.getEntity();
                            }
                        } else {
                            entity = list.getEntity();
                        }
                        if (entity != null) {
                            for (DFDataTree dt : schema.getDataTrees().getItems()) {
                                if (dt.getRootVertex().getEntity() == entity) {
                                    dataTree = dt;
                                    break;
                                }
                            }
                        }
                    }
                    if (dataTree == null) {
                        return;
                    }
                    List<DFView> items = dataTree.getViews().getItems();
                    if (items.isEmpty()) {
                        return;
                    }
                    // Prefers a view of the data tree that is already open. Without one, the first
                    // view is used.
                    for (DFView v : items) {
                        if (AbstractViewTopComponent.getViewRegistry().getIfOpened(v) != null) {
                            view = v;
                            break;
                        }
                    }
                    if (view == null) {
                        view = items.get(0);
                    }
                    initializeView(view);
                }
                // The list tree was filled by the update that initializeView ran, so its nodes
                // exist for this search.
                ExplorerManager em = getListAndQueriesPanel().getExplorerManager();
                for (Node treeNode : em.getRootContext().getChildren().getNodes()) {
                    for (Node node : treeNode.getChildren().getNodes()) {
                        Object cookie2 = node.getCookie(cookieClazz);
                        if (cookie2 != null) {
                            // Item cookies match when they point to the same item object.
                            // Temporary queries match on the same data tree and expression objects
                            // plus an equal name. Temporary lists match on the same entity and
                            // values objects plus an equal name.
                            if (cookie instanceof DFItemCookie) {
                                if (((DFItemCookie) cookie).getItem() == ((DFItemCookie) cookie2).getItem()) {
                                    em.setSelectedNodes(new Node[] {node});
                                    return;
                                }
                            } else if (cookie instanceof TemporaryQueryCookie) {
                                TemporaryQueryCookie tqc1 = (TemporaryQueryCookie) cookie;
                                TemporaryQueryCookie tqc2 = (TemporaryQueryCookie) cookie2;
                                if (tqc1.getDataTree() == tqc2.getDataTree()
                                        && tqc1.getExpression() == tqc2.getExpression()
                                        && tqc1.getName().equals(tqc2.getName())) {
                                    em.setSelectedNodes(new Node[] {node});
                                    return;
                                }
                            } else if (cookie instanceof TemporaryListCookie) {
                                TemporaryListCookie tlc1 = (TemporaryListCookie) cookie;
                                TemporaryListCookie tlc2 = (TemporaryListCookie) cookie2;
                                if (tlc1.getEntity() == tlc2.getEntity()
                                        && tlc1.getValues() == tlc2.getValues()
                                        && tlc1.getName().equals(tlc2.getName())) {
                                    em.setSelectedNodes(new Node[] {node});
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        } catch (PropertyVetoException ex) {
            LOG.log(Level.WARNING, "Cannot select node", ex);
        }
    }

    /**
     * Selects the lookup's view, then acts on the first node selected at open. If the lookup's
     * data tree has no permanent or temporary queries and its root entity has no permanent or
     * temporary lists, it switches to view-only mode because nothing can be picked.
     * previouslySelectedButton is moved with it so a later click on query mode runs update.
     */
    private void initializeSelection() {
        DFView view = properties.getLookup().lookup(DFView.class);
        initializeView(view);
        if (properties.getSelectedNodes().length > 0) {
            Node node = properties.getSelectedNodes()[0];
            initializeQueryOrListNode(node);
        }
        DFDataTree dataTree = properties.getLookup().lookup(DFDataTree.class);
        if (dataTree != null) {
            DFEntity entity = dataTree.getRootVertex().getEntity();
            if (dataTree.getQueries().getAllItemIds().isEmpty()
                    && TemporaryListsAndQueries.getQueriesFor(dataTree).getItems().isEmpty()
                    && entity.getLists().getAllItemIds().isEmpty()
                    && TemporaryListsAndQueries.getListsFor(entity).getItems().isEmpty()) {
                openViewRadio.setSelected(true);
                previouslySelectedButton = openViewRadio;
            }
        }
    }

    /**
     * Returns false only for an item whose shared-object capability reports it private and hidden,
     * showing the given message with the item name. A shareable item starts an asynchronous
     * sharing check and returns true, and its status comes later. With no item or no capability,
     * an empty valid status is shown.
     */
    private boolean setOkStatus(DFItem item, String messageKey) {
        if (item != null) {
            DFSharedObjectCapability sharedCap = DIFUtilities.findCapability(item, DFSharedObjectCapability.class);
            if (sharedCap != null) {
                if (sharedCap.isPrivateAndHidden()) {
                    updateStatus(NbBundle.getMessage(getClass(), messageKey, item.getName()), false);
                    return false;
                }
                validateSharing(item, messageKey);
                return true;
            }
        }
        updateStatus("", true);
        return true;
    }

    /**
     * Must run on the event thread, where currentTaskId is changed. The background phase fetches
     * the full sharing and records it in rememberedSharings even if the result is later dropped.
     * The event-thread phase gives up if a newer check started or an invalid status reset the
     * counter to -1.
     */
    private void validateSharing(final DFItem item, final String messageKey) {
        UIUtilities.checkEDT();
        currentTaskId++;
        final int taskId = currentTaskId;
        final DFSharedObjectCapability sharedCap = DIFUtilities.findCapability(item, DFSharedObjectCapability.class);
        UIBackgroundRunnerRO runner = new UIBackgroundRunnerRO(NbBundle.getMessage(URLActionCustomizer.class, "MSG_checkingSharing", item.getName()), true) {

            private volatile DFSharing fullSharing;

            @Override
            public void phase1InRequestProcessor() {
                fullSharing = sharedCap.getSharing(getEnvironment());
                rememberedSharings.put(item, fullSharing);
            }

            @Override
            public void phase2InAWT() {
                // discard old tasks
                if (URLActionCustomizer.this.currentTaskId != taskId) {
                    return;
                }
                // Read roles decide the status. ROLE_USER among them means valid with no message.
                // No roles means invalid with messageKey. Otherwise the status is valid and names
                // the roles, e.g. READ for "A" and "B" shows "A, B".
                Set<String> roles = getRolesAllowedToRead(fullSharing);
                if (roles.contains("ROLE_USER")) {
                    updateStatus("", true);
                } else if (roles.isEmpty()) {
                    updateStatus(NbBundle.getMessage(this.getClass(), messageKey, item.getName()), false);
                } else {
                    String rolesString = Joiner.on(", ").join(roles);
                    updateStatus(NbBundle.getMessage(this.getClass(), "MSG_sharedOnlyTo", item.getName(), rolesString), true);
                }
            }
        };
        runner.start();
    }

    /**
     * Toggles the item between PRIVATE and SHARED, depending on whether it is shared for reading
     * now, on a read-write runner using the item's lockable. It then runs update on the event
     * thread to relabel the buttons and recheck the status. A null item, or one without the owner
     * capability, is ignored.
     */
    private void changeSharing(final DFItem item) {
        if (item != null) {
            final DFSharedObjectOwnerCapability cap = DIFUtilities.findCapability(item, DFSharedObjectOwnerCapability.class);
            if (cap != null) {
                UIBackgroundRunnerRW backgroundRunner = new UIBackgroundRunnerRW(DIFUtilities.getLockable(item), NbBundle.getMessage(URLActionCustomizer.class, "MSG_SharingTask"), true) {

                    @Override
                    public void phase1InRequestProcessor() {
                        cap.setSharing(cap.isSharedForReading() ? DFSharing.PRIVATE : DFSharing.SHARED, getEnvironment());
                    }

                    @Override
                    public void phase2InAWT() {
                        update();
                    }
                };
                backgroundRunner.start();
            }
        }
    }

    /**
     * Central refresh. The list, query, row properties and selectedListOrQuery are cleared first
     * so every path starts with nothing chosen. Each mode then sets only what it validates. The
     * view and the single-data-tree flag are always written before the mode branches.
     */
    private void update() {
        selectedListOrQuery = null;
        properties.setList(null);
        properties.setQuery(null);
        properties.setProperty(StandardProperty.SELECTED_ROW, null);
        DFView view = getSelectedView();
        updateButtonState(shareViewButton, "URLActionCustomizer.shareViewButton.text", "LBL_UnshareView", view);
        shareQueryButton.setEnabled(false);
        properties.setView(view);
        properties.setShowSingleDataTree(onlySelectedDatatreeCheckBox.isSelected());

        if (view != null) {
            // A private hidden view blocks the other choices: the list tree is emptied and no
            // list, query or row is set.
            if (!setOkStatus(view, "MSG_NotSharedView")) {
                resetListAndQueries();
                return;
            }
            // Query or list mode drops row tracking. The list tree is rebuilt only for a new data
            // tree, and then nothing is selected, so the status asks for a pick. Otherwise the
            // current list tree selection is re-evaluated because its properties were just
            // cleared.
            if (selectQueryOrListRadio.isSelected()) {
                prevVertexState = null;
                setSelectedRowsFieldText("");
                ExplorerManager em = getListAndQueriesPanel().getExplorerManager();
                if (view.getDataTree() != prevDataTree) {
                    prevDataTree = view.getDataTree();
                    Node listsAndQueriesRoot = ListsAndQueriesNodes.createExplorerRootNode(selectedViewNode);
                    if (listsAndQueriesRoot != null) {
                        em.setRootContext(listsAndQueriesRoot);
                        getListAndQueriesPanel().expandAll();
                    } else {
                        resetListAndQueries();
                    }
                    listAndQueriesCookieSelected(new Node[0]);
                } else {
                    Node[] selectedNodes = em.getSelectedNodes();
                    listAndQueriesCookieSelected(selectedNodes);
                }
            } else {
                // The other modes empty the list tree. In view-only mode a valid empty status
                // leaves currentTaskId alone, so a pending sharing check for the view can still
                // replace it.
                resetListAndQueries();
                if (selectVisibleRowRadio.isSelected()) {
                    handleSelectRow(view);
                } else {
                    prevVertexState = null;
                    setSelectedRowsFieldText("");
                    updateStatus("", true);
                }
            }
        } else {
            // Without a view, the rows field is disabled and shows the same message as the status.
            resetListAndQueries();
            selectedRowsField.setEnabled(false);
            String msg = NbBundle.getMessage(URLActionCustomizer.class, "MSG_No_view_selected");
            updateStatus(msg, false);
            setSelectedRowsFieldText(msg);
        }
    }

    /**
     * Reads the view from the ViewCookie of selectedViewNode, or returns null when there is no
     * such node or cookie.
     */
    private DFView getSelectedView() {
        DFView view = null;
        if (selectedViewNode != null) {
            ViewCookie cookie = selectedViewNode.getCookie(ViewCookie.class);
            if (cookie != null) {
                view = cookie.getItem();
            }
        }
        return view;
    }

    /**
     * Only the first selected node is used. A permanent query or list becomes the properties' item
     * and the share target, and its sharing is checked. A temporary one is rejected with a message
     * asking to make it permanent. No node, or one without these cookies, shows the generic
     * prompt. The share button is disabled first so it is enabled only by updateButtonState.
     */
    private void listAndQueriesCookieSelected(final Node[] nodes) {
        shareQueryButton.setEnabled(false);
        if (nodes.length > 0) {
            Node node = nodes[0];
            PermanentQueryCookie permQueryCookie = node.getCookie(PermanentQueryCookie.class);
            if (permQueryCookie != null) {
                DFQuery query = permQueryCookie.getItem();
                if (query != null) {
                    properties.setDFItem(query);
                    selectedListOrQuery = query;
                    updateButtonState(shareQueryButton, "URLActionCustomizer.shareQueryButton.text", "LBL_UnshareQuery", query);
                    setOkStatus(query, "MSG_NotSharedQuery");
                } else {
                    updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_Permanent_query_is_not_valid"), false);
                }
                return;
            }
            PermanentListCookie permListCookie = node.getCookie(PermanentListCookie.class);
            if (permListCookie != null) {
                DFList list = permListCookie.getItem();
                if (list != null) {
                    selectedListOrQuery = list;
                    properties.setDFItem(list);
                    updateButtonState(shareQueryButton, "LBL_ShareList", "LBL_UnshareList", list);
                    setOkStatus(list, "MSG_NotSharedList");
                } else {
                    updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_Permanent_list_is_not_valid"), false);
                }
                return;
            }
            TemporaryQueryCookie tempQuery = node.getCookie(TemporaryQueryCookie.class);
            if (tempQuery != null) {
                updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_MakeSelectedQueryPermanent"), false);
                return;
            }
            TemporaryListCookie tempList = node.getCookie(TemporaryListCookie.class);
            if (tempList != null) {
                updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_MakeSelectedListPermanent"), false);
                return;
            }
        }
        updateStatus(NbBundle.getMessage(URLActionCustomizer.class, "MSG_Select_either_permanent_list_or_query"), false);
    }

    /**
     * A leaf root with no children empties the list tree. prevDataTree is cleared so the next
     * update in query mode rebuilds the tree.
     */
    private void resetListAndQueries() {
        getListAndQueriesPanel().getExplorerManager().setRootContext(new AbstractNode(Children.LEAF));
        prevDataTree = null;
    }

    /**
     * Creates the panel lazily so the constructor and initComponents, which calls this getter,
     * share one TreeViewPanel instance.
     */
    private TreeViewPanel getListAndQueriesPanel() {
        if (listAndQueryPanel == null) {
            listAndQueryPanel = new TreeViewPanel();
        }
        return (TreeViewPanel) listAndQueryPanel;
    }

    private TreeViewPanel getViewsPanel() {
        if (viewsPanel == null) {
            viewsPanel = new TreeViewPanel();
        }
        return (TreeViewPanel) viewsPanel;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        shareViewButton = new javax.swing.JButton();
        shareQueryButton = new javax.swing.JButton();
        jLabel1 = new javax.swing.JLabel();
        jLabel2 = new javax.swing.JLabel();
        // Both tree panels come from the lazy getters, so these fields always hold TreeViewPanel
        // instances that the getters' casts rely on.
        viewsPanel = getViewsPanel();
        listAndQueryPanel = getListAndQueriesPanel();
        jPanel1 = new javax.swing.JPanel();
        openViewRadio = new javax.swing.JRadioButton();
        selectQueryOrListRadio = new javax.swing.JRadioButton();
        selectVisibleRowRadio = new javax.swing.JRadioButton();
        selectedRowsField = new javax.swing.JTextField();
        onlySelectedDatatreeCheckBox = new javax.swing.JCheckBox();

        setLayout(new java.awt.GridBagLayout());

        org.openide.awt.Mnemonics.setLocalizedText(shareViewButton, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.shareViewButton.text")); // NOI18N
        shareViewButton.setMaximumSize(new java.awt.Dimension(110, 25));
        shareViewButton.setMinimumSize(new java.awt.Dimension(110, 25));
        shareViewButton.setPreferredSize(new java.awt.Dimension(110, 25));
        shareViewButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                shareViewButtonActionPerformed(evt);
            }
        });
        // Grid rows: 0 holds the mode panel across both columns, 1 the two labels, 2 the views and
        // list trees, and 3 the share view and share query buttons.
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(shareViewButton, gridBagConstraints);

        org.openide.awt.Mnemonics.setLocalizedText(shareQueryButton, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.shareQueryButton.text")); // NOI18N
        shareQueryButton.setMaximumSize(new java.awt.Dimension(110, 25));
        shareQueryButton.setMinimumSize(new java.awt.Dimension(110, 25));
        shareQueryButton.setPreferredSize(new java.awt.Dimension(110, 25));
        shareQueryButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                shareQueryButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(3, 3, 3, 3);
        add(shareQueryButton, gridBagConstraints);

        jLabel1.setLabelFor(viewsPanel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel1, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.jLabel1.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(jLabel1, gridBagConstraints);

        jLabel2.setLabelFor(listAndQueryPanel);
        org.openide.awt.Mnemonics.setLocalizedText(jLabel2, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.jLabel2.text")); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(jLabel2, gridBagConstraints);

        viewsPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        viewsPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(viewsPanel, gridBagConstraints);

        listAndQueryPanel.setBorder(javax.swing.BorderFactory.createLineBorder(new java.awt.Color(0, 0, 0)));
        listAndQueryPanel.setLayout(new java.awt.BorderLayout());
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.BOTH;
        gridBagConstraints.weightx = 0.1;
        gridBagConstraints.weighty = 0.1;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(listAndQueryPanel, gridBagConstraints);

        // Overridden in the constructor, which selects query or list mode after building the
        // group.
        openViewRadio.setSelected(true);
        org.openide.awt.Mnemonics.setLocalizedText(openViewRadio, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.openViewRadio.text")); // NOI18N
        openViewRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                openViewRadioActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(selectQueryOrListRadio, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.selectQueryOrListRadio.text")); // NOI18N
        selectQueryOrListRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectQueryOrListRadioActionPerformed(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(selectVisibleRowRadio, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.selectVisibleRowRadio.text")); // NOI18N
        selectVisibleRowRadio.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                selectVisibleRowRadioActionPerformed(evt);
            }
        });

        selectedRowsField.setText(org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.selectedRowsField.text")); // NOI18N
        // The rows field stays disabled until row mode is chosen or handleSelectRow finds rows to
        // pick.
        selectedRowsField.setEnabled(false);
        // Every text edit or caret move in the rows field re-runs update, except while
        // setSelectedRowsFieldText writes it.
        selectedRowsField.addCaretListener(new javax.swing.event.CaretListener() {
            public void caretUpdate(javax.swing.event.CaretEvent evt) {
                selectedRowsFieldCaretUpdate(evt);
            }
        });

        org.openide.awt.Mnemonics.setLocalizedText(onlySelectedDatatreeCheckBox, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.onlySelectedDatatreeCheckBox.text")); // NOI18N
        onlySelectedDatatreeCheckBox.setToolTipText(org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, "URLActionCustomizer.onlySelectedDatatreeCheckBox.toolTipText")); // NOI18N
        onlySelectedDatatreeCheckBox.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onlySelectedDatatreeCheckBoxActionPerformed(evt);
            }
        });

        // The mode radios stack vertically, with the rows field beside the row radio, stretching
        // horizontally from a default width of 363.
        javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(selectQueryOrListRadio)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(selectVisibleRowRadio)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(selectedRowsField, javax.swing.GroupLayout.DEFAULT_SIZE, 363, Short.MAX_VALUE))
                    .addComponent(openViewRadio)
                    .addComponent(onlySelectedDatatreeCheckBox))
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(openViewRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(selectQueryOrListRadio)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(selectVisibleRowRadio)
                    .addComponent(selectedRowsField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, 2, Short.MAX_VALUE)
                .addComponent(onlySelectedDatatreeCheckBox)
                .addContainerGap())
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.WEST;
        gridBagConstraints.weightx = 0.2;
        gridBagConstraints.insets = new java.awt.Insets(2, 2, 2, 2);
        add(jPanel1, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Takes the list tree content out of the panel, since view-only mode uses no list or query,
     * then lets updateViewOnButtonChange refresh if the mode changed.
     */
    private void openViewRadioActionPerformed(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_openViewRadioActionPerformed
        getListAndQueriesPanel().removeFromPanel();
        getListAndQueriesPanel().revalidate();
        this.revalidate();
        this.repaint();
        updateViewOnButtonChange(openViewRadio);
    }//GEN-LAST:event_openViewRadioActionPerformed

    /**
     * Puts the list tree content back through initLayout before the refresh rebuilds or
     * re-evaluates its nodes.
     */
    private void selectQueryOrListRadioActionPerformed(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectQueryOrListRadioActionPerformed
        getListAndQueriesPanel().removeFromPanel();
        getListAndQueriesPanel().initLayout();
        this.revalidate();
        this.repaint();
        updateViewOnButtonChange(selectQueryOrListRadio);

    }//GEN-LAST:event_selectQueryOrListRadioActionPerformed

    /**
     * Clearing prevVertexState makes handleSelectRow refill the field from the view's current row
     * selection. Focus then moves to the field for typing.
     */
    private void selectVisibleRowRadioActionPerformed(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_selectVisibleRowRadioActionPerformed
        prevVertexState = null;
        getListAndQueriesPanel().removeFromPanel();
        this.revalidate();
        this.repaint();
        updateViewOnButtonChange(selectVisibleRowRadio);
        selectedRowsField.requestFocusInWindow();
    }//GEN-LAST:event_selectVisibleRowRadioActionPerformed

    /**
     * Skipped while setSelectedRowsFieldText changes the text, which would otherwise call update
     * again from within update.
     */
    private void selectedRowsFieldCaretUpdate(final javax.swing.event.CaretEvent evt) {//GEN-FIRST:event_selectedRowsFieldCaretUpdate
        if (!dontUpdateOnCaretEvent) {
            update();
        }
    }//GEN-LAST:event_selectedRowsFieldCaretUpdate

    /**
     * Toggles sharing of the view shown in the views tree. Nothing happens when no view is
     * selected.
     */
    private void shareViewButtonActionPerformed(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_shareViewButtonActionPerformed
        DFView view = getSelectedView();
        changeSharing(view);
    }//GEN-LAST:event_shareViewButtonActionPerformed

    /**
     * Acts on the permanent list or query chosen last. It is null after any update until a
     * permanent item is selected again.
     */
    private void shareQueryButtonActionPerformed(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_shareQueryButtonActionPerformed
        changeSharing(selectedListOrQuery);
    }//GEN-LAST:event_shareQueryButtonActionPerformed

    /**
     * update passes the checkbox state to the properties each time it runs.
     */
    private void onlySelectedDatatreeCheckBoxActionPerformed(final java.awt.event.ActionEvent evt) {//GEN-FIRST:event_onlySelectedDatatreeCheckBoxActionPerformed
        update();
    }//GEN-LAST:event_onlySelectedDatatreeCheckBoxActionPerformed

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private javax.swing.JLabel jLabel1;
    private javax.swing.JLabel jLabel2;
    private javax.swing.JPanel jPanel1;
    private javax.swing.JPanel listAndQueryPanel;
    private javax.swing.JCheckBox onlySelectedDatatreeCheckBox;
    private javax.swing.JRadioButton openViewRadio;
    private javax.swing.JRadioButton selectQueryOrListRadio;
    private javax.swing.JRadioButton selectVisibleRowRadio;
    private javax.swing.JTextField selectedRowsField;
    private javax.swing.JButton shareQueryButton;
    private javax.swing.JButton shareViewButton;
    private javax.swing.JPanel viewsPanel;
    // End of variables declaration//GEN-END:variables

    private void updateButtonState(JButton button, String shareKey, String unshareKey, DFItem item) {
        DFSharedObjectOwnerCapability cap = DIFUtilities.findCapability(
                item, DFSharedObjectOwnerCapability.class);
        if (cap != null) {
            if (cap.isSharedForReading()) {
                org.openide.awt.Mnemonics.setLocalizedText(button, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, unshareKey));
            } else {
                org.openide.awt.Mnemonics.setLocalizedText(button, org.openide.util.NbBundle.getMessage(URLActionCustomizer.class, shareKey));
            }
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
    }

    /**
     * The rows field is enabled only in row mode. update runs only on a real mode change, so
     * clicking the active radio again keeps the current state.
     */
    private void updateViewOnButtonChange(final JRadioButton button) {
        selectedRowsField.setEnabled(button == selectVisibleRowRadio);
        if (previouslySelectedButton != button) {
            previouslySelectedButton = button;
            update();
        }
    }

    /**
     * The flag blocks caret-driven updates during the write and is cleared in finally even if
     * setText throws. Equal text is not rewritten, which avoids a needless caret event and caret
     * reset.
     */
    private void setSelectedRowsFieldText(final String text) {
        try {
            dontUpdateOnCaretEvent = true;
            String oldVal = selectedRowsField.getText();
            if (!oldVal.equals(text)) {
                selectedRowsField.setText(text);
            }
        } finally {
            dontUpdateOnCaretEvent = false;
        }
    }

    /**
     * An invalid status sets currentTaskId to -1 so any pending sharing check drops its result. An
     * empty message is replaced by the reader roles when the remembered sharing of the selected
     * view does not include ROLE_USER. The message is also shown as the tooltip of the active mode
     * radio.
     */
    private void updateStatus(String msg, boolean valid) {
        if (!valid) {
            UIUtilities.checkEDT();
            currentTaskId = -1;
        }
        if ("".equals(msg)) {
            DFView view = getSelectedView();
            if (rememberedSharings.containsKey(view)) {
                DFSharing sharing = rememberedSharings.get(view);
                Set<String> roles = getRolesAllowedToRead(sharing);
                if (!roles.contains("ROLE_USER")) {
                    String rolesString = Joiner.on(", ").join(roles);
                    msg = NbBundle.getMessage(getClass(), "MSG_sharedOnlyTo", view.getName(), rolesString);
                }
            }
        }

        status.showStatus(msg, valid);
        updateButtonTooltip(openViewRadio, msg);
        updateButtonTooltip(selectQueryOrListRadio, msg);
        updateButtonTooltip(selectVisibleRowRadio, msg);
    }

    /**
     * Collects the authorities of all READ privileges in order of appearance. The linked set drops
     * duplicates, so a role granted twice appears once.
     */
    private static Set<String> getRolesAllowedToRead(DFSharing sharing) {
        Set<String> roles = Sets.newLinkedHashSet();
        for (GrantedSharingPrivilege priv : sharing.getPrivileges()) {
            if (priv.getPrivilege().equals(SharingPrivilege.READ)) {
                roles.add(priv.getRole().getAuthority());
            }
        }
        return roles;
    }

    /**
     * Only the active mode radio carries the status as its tooltip, and the others have theirs
     * cleared.
     */
    private void updateButtonTooltip(final JRadioButton button, final String msg) {
        if (button.isSelected()) {
            button.setToolTipText(msg);
        } else {
            button.setToolTipText(null);
        }
    }
}
