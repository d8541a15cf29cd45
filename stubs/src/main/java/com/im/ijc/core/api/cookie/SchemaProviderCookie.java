/* Stand-in for the host application's schema provider cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.DFSchemaProvider;

import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

/** Carried by a schema file's data object and node. */
public interface SchemaProviderCookie extends Node.Cookie {

    /** The schema's provider; with init true the schema is opened first if it is closed. */
    DFSchemaProvider getSchemaProvider(boolean init);

    DataObject getDataObject();
}
