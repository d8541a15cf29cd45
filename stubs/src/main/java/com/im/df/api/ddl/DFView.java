/* Stand-in for the host application's view: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

/** A view (form or grid) of a data tree. */
public final class DFView extends DFItem {

    private final DFDataTree dataTree;

    public DFView(String id, String name, DFDataTree dataTree) {
        super(id, name, dataTree.getSchema());
        this.dataTree = dataTree;
    }

    public DFDataTree getDataTree() {
        return dataTree;
    }
}
