/* Stand-in for the host application's view window: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFView;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;
import com.im.df.api.support.SelectionDescription;
import com.im.df.api.util.DIFUtilities;
import com.im.commons.progress.DFEnvironmentRO;
import com.im.ijc.core.api.cookie.IJCWidgetCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.core.api.util.ProjectUtils;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.AbstractTableModel;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.lookup.Lookups;

/**
 * Shows the rows of a view's data tree (its default result set) in a table. Table selection is
 * the result set's selection. Stored as the schema file's path (relative to its project and
 * absolute) and the view id; closes when its schema closes.
 */
public final class ViewTopComponent extends AbstractViewTopComponent implements ChangeListener {

    private volatile DFView view;
    private DFResultSet.VertexState state;
    private DFSchemaProvider provider;
    private final Model model = new Model();
    private final JTable table = new JTable(model);
    private String relPath;
    private String absPath;
    private String viewId;
    private int tempLists;

    /** For restoring: readExternal then finds the view. */
    public ViewTopComponent() {
        setLayout(new BorderLayout());
        add(new JLabel("Waiting for the schema to open..."), BorderLayout.CENTER); // NOI18N
    }

    public ViewTopComponent(DFView view) {
        this();
        bind(view);
    }

    @Override
    public DFView getView() {
        return view;
    }

    @Override
    public int getPersistenceType() {
        return PERSISTENCE_NEVER;
    }

    @Override
    protected String preferredID() {
        return "view_" + viewId; // NOI18N
    }

    private void bind(DFView v) {
        DFSchema schema = v.getSchema();
        provider = schema.getSchemaProvider();
        provider.addChangeListener(this);
        state = schema.getDataProvider().getDefaultResultSet(v.getDataTree(), false, DFEnvironmentRO.DEV_NULL)
                .getVertexState(v.getDataTree().getRootVertex());
        state.addChangeListener(e -> EventQueue.invokeLater(model::fireTableStructureChanged));
        view = v;
        viewId = v.getId();
        setName(v.getName() + " - " + schema.getName()); // NOI18N
        setToolTipText(v.getDataTree().getName() + " / " + v.getName()); // NOI18N
        removeAll();
        add(new JScrollPane(table), BorderLayout.CENTER);
        JButton keep = new JButton("Keep selection as temporary list"); // NOI18N
        keep.addActionListener(e -> keepSelection());
        add(keep, BorderLayout.PAGE_END);
        table.getSelectionModel().addListSelectionListener(e -> state.setSelection(new SelectionDescription(table.getSelectedRows())));
        IJCWidgetCookie.Widget widget = () -> view;
        Node n = new AbstractNode(Children.LEAF, Lookups.fixed((ViewCookie) () -> view, (IJCWidgetCookie) () -> widget, v));
        n.setDisplayName(v.getName());
        setActivatedNodes(new Node[]{n});
        model.fireTableStructureChanged();
        revalidate();
    }

    private void keepSelection() {
        DFEntity entity = view.getDataTree().getRootVertex().getEntity();
        List<Object> ids = new ArrayList<Object>();
        for (int row : table.getSelectedRows()) {
            ids.add(state.getIdAt(row));
        }
        tempLists++;
        TemporaryListsAndQueries.addList(new DFList("tmp" + tempLists, "Selection " + tempLists, entity.getIdField(), ids)); // NOI18N
    }

    /** Closes this window once its schema is closed. */
    @Override
    public void stateChanged(ChangeEvent e) {
        if (view != null && provider.getState().getSchema() != view.getSchema()) {
            provider.removeChangeListener(this);
            EventQueue.invokeLater(this::close);
        }
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        FileObject fo = provider.getSchemaFile();
        Project p = FileOwnerQuery.getOwner(fo);
        out.writeObject(p == null ? null : FileUtil.getRelativePath(p.getProjectDirectory(), fo));
        out.writeObject(FileUtil.toFile(fo) == null ? null : FileUtil.toFile(fo).getAbsolutePath());
        out.writeObject(viewId);
    }

    /**
     * Finds the schema file in the project being restored (else by absolute path) and the view in
     * it; fails when either is missing. Unless schemas must not be opened, the schema is opened.
     */
    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        relPath = (String) in.readObject();
        absPath = (String) in.readObject();
        viewId = (String) in.readObject();
        ProjectUtils pu = ProjectUtils.getDefault();
        Project p = pu == null ? null : pu.getSelectedProject();
        FileObject fo = p == null || relPath == null ? null : p.getProjectDirectory().getFileObject(relPath);
        if (fo == null && absPath != null) {
            fo = FileUtil.toFileObject(new File(absPath));
        }
        SchemaProviderCookie c = fo == null ? null : DataObject.find(fo).getLookup().lookup(SchemaProviderCookie.class);
        if (c == null) {
            throw new IOException("Schema " + relPath + " not found"); // NOI18N
        }
        DFSchemaProvider sp = c.getSchemaProvider(false);
        if (sp.getState().getSchema() == null && !isDoNotInitializeSchema()) {
            sp.openSchema();
        }
        if (sp.getState().getSchema() != null) {
            DFView v = find(sp.getState().getSchema());
            if (v == null) {
                throw new IOException("View " + viewId + " not found"); // NOI18N
            }
            bind(v);
        } else {
            setName(viewId);
            DIFUtilities.registerWhenSchemaReady(sp, (prov, schema) -> {
                DFView v = find(schema);
                EventQueue.invokeLater(() -> {
                    if (v != null) {
                        bind(v);
                    } else {
                        close();
                    }
                });
            });
        }
    }

    private DFView find(DFSchema schema) {
        for (DFDataTree dt : schema.getDataTrees().getItems()) {
            DFView v = dt.getViews().findItemById(viewId);
            if (v != null) {
                return v;
            }
        }
        return null;
    }

    private final class Model extends AbstractTableModel {

        private List<DFField> fields() {
            return view == null ? new ArrayList<DFField>() : view.getDataTree().getRootVertex().getEntity().getFields().getItems();
        }

        @Override
        public int getRowCount() {
            return state == null ? 0 : state.getSize();
        }

        @Override
        public int getColumnCount() {
            return fields().size();
        }

        @Override
        public String getColumnName(int column) {
            return fields().get(column).getName();
        }

        @Override
        public Object getValueAt(int row, int column) {
            Object[] values = state.getRowAt(row);
            return values == null ? null : values[column];
        }
    }
}
