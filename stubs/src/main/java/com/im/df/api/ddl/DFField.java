/* Stand-in for the host application's entity field: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

import com.im.df.api.support.DFDataConvertor;

/** A column of an entity; integer fields hold Integer values, others String. */
public final class DFField extends DFItem {

    private final DFEntity entity;
    private final int index;
    private final DFDataConvertor convertor;

    public DFField(DFEntity entity, String name, int index, boolean integer) {
        super(name, name, entity.getSchema());
        this.entity = entity;
        this.index = index;
        this.convertor = new DFDataConvertor(integer);
    }

    public DFEntity getEntity() {
        return entity;
    }

    /** Position of this field's value in a row. */
    public int getIndex() {
        return index;
    }

    public DFDataConvertor getConvertor() {
        return convertor;
    }
}
