/* Stand-in for the host application's schema item: plain replacement so this module builds and runs. */
package com.im.df.api.ddl;

import org.openide.util.Lookup;
import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/** An item of a schema with an id, a name and a lookup of capabilities. */
public abstract class DFItem {

    private final String id;
    private final String name;
    private final DFSchema schema;
    private final InstanceContent content = new InstanceContent();
    private final Lookup lookup = new AbstractLookup(content);

    protected DFItem(String id, String name, DFSchema schema) {
        this.id = id;
        this.name = name;
        this.schema = schema;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** The schema this item belongs to (a schema answers itself). */
    public DFSchema getSchema() {
        return schema != null ? schema : (DFSchema) this;
    }

    /** Capabilities of this item. */
    public Lookup getLookup() {
        return lookup;
    }

    public void addCapability(Object capability) {
        content.add(capability);
    }

    @Override
    public String toString() {
        return name;
    }
}
