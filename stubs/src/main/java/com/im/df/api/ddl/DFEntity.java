/* Stand-in for the host application's entity: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A table: fields, the id field, rows (value arrays in field order) and permanent lists. */
public final class DFEntity extends DFItem {

    private final DFContainer<DFField> fields = new DFContainer<DFField>();
    private final DFContainer<DFList> lists = new DFContainer<DFList>();
    private final List<Object[]> rows = new ArrayList<Object[]>();
    private String idFieldName;

    public DFEntity(String id, String name, DFSchema schema) {
        super(id, name, schema);
    }

    public DFContainer<DFField> getFields() {
        return fields;
    }

    public DFField getIdField() {
        return fields.findItemById(idFieldName);
    }

    public void setIdFieldName(String idFieldName) {
        this.idFieldName = idFieldName;
    }

    public DFContainer<DFList> getLists() {
        return lists;
    }

    public synchronized List<Object[]> getRows() {
        return Collections.unmodifiableList(new ArrayList<Object[]>(rows));
    }

    public synchronized void addRow(Object[] row) {
        rows.add(row);
    }

    /** The row whose id field holds the given value, or null. */
    public synchronized Object[] findRow(Object id) {
        int i = getIdField().getIndex();
        for (Object[] row : rows) {
            if (Objects.equals(row[i], id)) {
                return row;
            }
        }
        return null;
    }
}
