/* Stand-in for the host application's list: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A list of values of one field of an entity. */
public final class DFList extends DFItem {

    private final DFField field;
    private final List<Object> values;

    public DFList(String id, String name, DFField field, List<?> values) {
        super(id, name, field.getSchema());
        this.field = field;
        this.values = Collections.unmodifiableList(new ArrayList<Object>(values));
    }

    public DFField getField() {
        return field;
    }

    public DFEntity getEntity() {
        return field.getEntity();
    }

    public List<Object> getValues() {
        return values;
    }
}
