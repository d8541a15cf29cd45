/* Stand-in for the host application's result set: plain replacement so this module builds and runs. */
package com.im.df.api.dml;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.support.SelectionDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.event.ChangeListener;

import org.openide.util.ChangeSupport;

/**
 * The rows of a data tree's root entity that are currently in the result: all rows at first;
 * applyList narrows to rows whose id is listed, applyWorkingQuery to rows the query selects.
 */
public final class DFResultSet {

    /** Size, ids and selection of the result at a vertex. */
    public final class VertexState {

        private final ChangeSupport changes = new ChangeSupport(this);
        private volatile List<Object> ids;
        private volatile SelectionDescription selection = new SelectionDescription(new int[0]);

        public int getSize() {
            return ids.size();
        }

        public Object getIdAt(int index) {
            return ids.get(index);
        }

        public List<Object> getIds() {
            return new ArrayList<Object>(ids);
        }

        /** Values of the row at that index, in field order. */
        public Object[] getRowAt(int index) {
            return dataTree.getRootVertex().getEntity().findRow(ids.get(index));
        }

        public SelectionDescription getSelection() {
            return selection;
        }

        public void setSelection(SelectionDescription selection) {
            this.selection = selection;
        }

        public void addChangeListener(ChangeListener l) {
            changes.addChangeListener(l);
        }

        public void removeChangeListener(ChangeListener l) {
            changes.removeChangeListener(l);
        }

        void setIds(List<Object> newIds) {
            ids = newIds;
            selection = new SelectionDescription(new int[0]);
            changes.fireChange();
        }
    }

    private final DFDataTree dataTree;
    private final DFLockable lockable = new DFLockable();
    private final VertexState rootState = new VertexState();
    private volatile String workingQuery;

    DFResultSet(DFDataTree dataTree) {
        this.dataTree = dataTree;
        rootState.ids = select(null, null);
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }

    public DFLockable getLockable() {
        return lockable;
    }

    public VertexState getVertexState(DFDataTree.Vertex vertex) {
        if (vertex != dataTree.getRootVertex()) {
            throw new IllegalArgumentException("Not a vertex of " + dataTree.getName()); // NOI18N
        }
        return rootState;
    }

    /** Narrows the result to the rows whose id is in the list. */
    public void applyList(Collection<?> ids, DFEnvironmentRO env) {
        rootState.setIds(select(ids, null));
    }

    public void setWorkingQuery(String expression, DFEnvironmentRO env) {
        workingQuery = expression;
    }

    public String getWorkingQuery() {
        return workingQuery;
    }

    /** Narrows the result to the rows the working query selects (all rows without one). */
    public void applyWorkingQuery(DFEnvironmentRO env) {
        rootState.setIds(select(null, workingQuery));
    }

    private List<Object> select(Collection<?> ids, String expression) {
        DFEntity entity = dataTree.getRootVertex().getEntity();
        int idIndex = entity.getIdField().getIndex();
        Set<String> wanted = null;
        if (ids != null) {
            wanted = new HashSet<String>();
            for (Object id : ids) {
                wanted.add(String.valueOf(id));
            }
        }
        List<Object> result = new ArrayList<Object>();
        for (Object[] row : entity.getRows()) {
            Object id = row[idIndex];
            if ((wanted == null || wanted.contains(String.valueOf(id))) && matches(entity, row, expression)) {
                result.add(id);
            }
        }
        return result;
    }

    /** field=value and field!=value conditions joined with '&amp;'; all must hold. */
    static boolean matches(DFEntity entity, Object[] row, String expression) {
        if (expression == null || expression.trim().isEmpty()) {
            return true;
        }
        for (String cond : expression.split("&")) {
            boolean negate = cond.contains("!=");
            String[] parts = cond.split(negate ? "!=" : "=", 2);
            if (parts.length != 2) {
                throw new IllegalArgumentException("Invalid condition: " + cond); // NOI18N
            }
            DFField field = entity.getFields().findItemById(parts[0].trim());
            if (field == null) {
                throw new IllegalArgumentException("Unknown field: " + parts[0].trim()); // NOI18N
            }
            boolean equal = String.valueOf(row[field.getIndex()]).equals(parts[1].trim());
            if (equal == negate) {
                return false;
            }
        }
        return true;
    }
}
