/* Stand-in for the host application's schema init manager: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.df.api.DFSchemaProvider;

public final class SchemaInitManager {

    private SchemaInitManager() {
    }

    /** Closes the provider's schema at once, without asking. */
    public static void forceCloseSchema(DFSchemaProvider provider) {
        if (provider != null) {
            provider.closeSchema(DFEnvironmentRO.DEV_NULL);
        }
    }
}
