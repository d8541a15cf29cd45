/* Stand-in for the host application's data framework utilities: plain replacement so this module builds and runs. */
package com.im.df.api.util;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.dml.DFResultSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class DIFUtilities {

    /** Called once the schema of a provider is open. */
    public interface SchemaReadyRunnable {
        void schemaReady(DFSchemaProvider schemaProvider, DFSchema schema);
    }

    private DIFUtilities() {
    }

    /**
     * The item itself when it has that type, else its own capability, else its schema's (the
     * schema's SchemaProviderCookie, FilteredDataTreesCapability); null when none.
     */
    public static <T> T findCapability(DFItem item, Class<T> clazz) {
        if (item == null) {
            return null;
        }
        if (clazz.isInstance(item)) {
            return clazz.cast(item);
        }
        T t = item.getLookup().lookup(clazz);
        if (t == null && item.getSchema() != item) {
            t = item.getSchema().getLookup().lookup(clazz);
        }
        return t;
    }

    /** The lock of a result set, or of the schema of an item; null for anything else. */
    public static DFLockable getLockable(Object o) {
        if (o instanceof DFResultSet) {
            return ((DFResultSet) o).getLockable();
        }
        if (o instanceof DFItem) {
            return ((DFItem) o).getSchema().getSchemaProvider().getLockable();
        }
        return null;
    }

    /**
     * Maps values of one field to the values of another field of the same rows, in row order;
     * duplicates are kept only when asked.
     */
    public static List<Object> convertListValues(DFField from, DFField to, List<?> values, boolean keepDuplicates, DFEnvironmentRO env) {
        DFEntity entity = from.getEntity();
        Set<String> wanted = new HashSet<String>();
        for (Object v : values) {
            wanted.add(String.valueOf(v));
        }
        List<Object> result = new ArrayList<Object>();
        for (Object[] row : entity.getRows()) {
            if (wanted.contains(String.valueOf(row[from.getIndex()]))) {
                Object v = row[to.getIndex()];
                if (keepDuplicates || !result.contains(v)) {
                    result.add(v);
                }
            }
        }
        return result;
    }

    /** Calls back at once when the provider's schema is open, else once it opens. */
    public static void registerWhenSchemaReady(DFSchemaProvider provider, SchemaReadyRunnable r) {
        provider.whenReady(r);
    }
}
