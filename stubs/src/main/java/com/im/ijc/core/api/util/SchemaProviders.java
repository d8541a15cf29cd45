/* Stand-in for the host application's schema provider registry: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.util;

import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.List;

import org.openide.util.Lookup;

/** Lists the schemas of the open projects (found through the default lookup). */
public abstract class SchemaProviders {

    public static SchemaProviders getDefault() {
        return Lookup.getDefault().lookup(SchemaProviders.class);
    }

    /** The open schemas, and the closed ones too when asked. */
    public abstract List<SchemaProviderCookie> getSchemaProviders(boolean closedSchema);
}
