/* Stand-in for the host application's schema utilities: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

public final class DFSchemas {

    private DFSchemas() {
    }

    /** The schema of an item, null for null. */
    public static DFSchema find(DFItem item) {
        return item == null ? null : item.getSchema();
    }
}
