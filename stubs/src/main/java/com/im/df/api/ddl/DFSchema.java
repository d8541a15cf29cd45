/* Stand-in for the host application's schema: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

import com.im.df.api.DFSchemaProvider;
import com.im.df.api.dml.DFDataProvider;

/** An open schema: entities and data trees, and the data provider over them. */
public final class DFSchema extends DFItem {

    private final DFSchemaProvider provider;
    private final DFContainer<DFEntity> entities = new DFContainer<DFEntity>();
    private final DFContainer<DFDataTree> dataTrees = new DFContainer<DFDataTree>();
    private final DFDataProvider dataProvider = new DFDataProvider();
    private volatile boolean valid = true;

    public DFSchema(String id, String name, DFSchemaProvider provider) {
        super(id, name, null);
        this.provider = provider;
    }

    public DFContainer<DFEntity> getEntities() {
        return entities;
    }

    public DFContainer<DFDataTree> getDataTrees() {
        return dataTrees;
    }

    public DFDataProvider getDataProvider() {
        return dataProvider;
    }

    public DFSchemaProvider getSchemaProvider() {
        return provider;
    }

    /** True until the schema is closed. */
    public boolean isValid() {
        return valid;
    }

    public void invalidate() {
        valid = false;
    }
}
