/* Stand-in for the host application's schema storage: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.capabilities.DFSharedObjectCapability;
import com.im.df.api.capabilities.DFSharedObjectOwnerCapability;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFField;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.openide.filesystems.FileObject;

/**
 * Reads a schema from a .ijs file (lines "kind=v1|v2|..."; see /tmp/STUBS_IJS_FORMAT.md) and the
 * rows in its data folder (&lt;name&gt;/&lt;entityId&gt;.rows beside the file).
 */
public final class IjsFormat {

    private IjsFormat() {
    }

    public static DFSchema read(FileObject file, DFSchemaProvider provider) throws IOException {
        List<String> lines = file.asLines(StandardCharsets.UTF_8.name());
        DFSchema schema = null;
        List<String[]> shared = new ArrayList<String[]>();
        Set<String> hidden = new HashSet<String>();
        int n = 0;
        for (String line : lines) {
            n++;
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) { // NOI18N
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                throw error(file, n, "no '='"); // NOI18N
            }
            String kind = line.substring(0, eq).trim();
            String[] v = line.substring(eq + 1).split("\\|", -1); // NOI18N
            for (int i = 0; i < v.length; i++) {
                v[i] = v[i].trim();
            }
            if (schema == null) {
                if (!"schema".equals(kind)) { // NOI18N
                    throw error(file, n, "the first entry must be schema=<id>|<name>"); // NOI18N
                }
                schema = new DFSchema(v[0], v.length > 1 ? v[1] : file.getName(), provider);
                continue;
            }
            try {
                switch (kind) {
                    case "entity": { // NOI18N
                        DFEntity e = new DFEntity(v[0], v[1], schema);
                        String[] fields = v[3].split(","); // NOI18N
                        for (int i = 0; i < fields.length; i++) {
                            String[] f = fields[i].trim().split(":"); // NOI18N
                            e.getFields().add(new DFField(e, f[0], i, f.length > 1 && "int".equals(f[1]))); // NOI18N
                        }
                        e.setIdFieldName(v[2]);
                        if (e.getIdField() == null) {
                            throw error(file, n, "id field " + v[2] + " is not a field"); // NOI18N
                        }
                        schema.getEntities().add(e);
                        break;
                    }
                    case "row": // NOI18N
                        addRow(entity(schema, v[0], file, n), Arrays.copyOfRange(v, 1, v.length), file, n);
                        break;
                    case "datatree": // NOI18N
                        schema.getDataTrees().add(new DFDataTree(v[0], v[1], entity(schema, v[2], file, n)));
                        break;
                    case "view": // NOI18N
                        dataTree(schema, v[2], file, n).getViews().add(new DFView(v[0], v[1], dataTree(schema, v[2], file, n)));
                        break;
                    case "query": { // NOI18N
                        DFDataTree dt = dataTree(schema, v[2], file, n);
                        dt.getQueries().add(new DFQuery(v[0], v[1], dt, v[3]));
                        break;
                    }
                    case "list": { // NOI18N
                        DFEntity e = entity(schema, v[2], file, n);
                        DFField f = e.getFields().findItemById(v[3]);
                        if (f == null) {
                            throw error(file, n, "unknown field " + v[3]); // NOI18N
                        }
                        List<Object> values = new ArrayList<Object>();
                        for (String s : v[4].split(",")) { // NOI18N
                            Object o = f.getConvertor().convert(s, DFEnvironmentRO.DEV_NULL);
                            if (o != null) {
                                values.add(o);
                            }
                        }
                        e.getLists().add(new DFList(v[0], v[1], f, values));
                        break;
                    }
                    case "shared": // NOI18N
                        for (String s : v[0].split(",")) { // NOI18N
                            shared.add(s.trim().split(":")); // NOI18N
                        }
                        break;
                    case "hidden": // NOI18N
                        for (String s : v[0].split(",")) { // NOI18N
                            hidden.add(s.trim());
                        }
                        break;
                    default:
                        break;
                }
            } catch (ArrayIndexOutOfBoundsException | NumberFormatException ex) {
                throw error(file, n, "too few or bad values"); // NOI18N
            }
        }
        if (schema == null) {
            throw error(file, n, "empty schema file"); // NOI18N
        }
        readDataFolder(file, schema);
        schema.addCapability(provider.getCookie());
        schema.addCapability(new Filter(schema, hidden));
        if (".server".equals(file.getParent().getNameExt())) { // NOI18N
            addSharing(schema, shared);
        }
        return schema;
    }

    private static void readDataFolder(FileObject file, DFSchema schema) throws IOException {
        FileObject data = file.getParent().getFileObject(file.getName());
        if (data == null || !data.isFolder()) {
            return;
        }
        for (DFEntity e : schema.getEntities().getItems()) {
            FileObject rows = data.getFileObject(e.getId(), "rows"); // NOI18N
            if (rows != null) {
                int n = 0;
                for (String line : rows.asLines(StandardCharsets.UTF_8.name())) {
                    n++;
                    if (!line.trim().isEmpty()) {
                        addRow(e, line.split("\\|", -1), rows, n); // NOI18N
                    }
                }
            }
        }
    }

    private static void addRow(DFEntity e, String[] values, FileObject file, int n) throws IOException {
        List<DFField> fields = e.getFields().getItems();
        if (values.length != fields.size()) {
            throw error(file, n, "row of " + e.getId() + " needs " + fields.size() + " values"); // NOI18N
        }
        Object[] row = new Object[values.length];
        for (int i = 0; i < values.length; i++) {
            row[i] = fields.get(i).getConvertor().convert(values[i], DFEnvironmentRO.DEV_NULL);
        }
        e.addRow(row);
    }

    private static DFEntity entity(DFSchema s, String id, FileObject file, int n) throws IOException {
        DFEntity e = s.getEntities().findItemById(id.trim());
        if (e == null) {
            throw error(file, n, "unknown entity " + id); // NOI18N
        }
        return e;
    }

    private static DFDataTree dataTree(DFSchema s, String id, FileObject file, int n) throws IOException {
        DFDataTree dt = s.getDataTrees().findItemById(id.trim());
        if (dt == null) {
            throw error(file, n, "unknown data tree " + id); // NOI18N
        }
        return dt;
    }

    private static IOException error(FileObject file, int line, String what) {
        return new IOException(file.getNameExt() + ", line " + line + ": " + what); // NOI18N
    }

    /** Views, lists and queries of a shared schema get sharing, read from the shared= entries. */
    private static void addSharing(DFSchema schema, List<String[]> shared) {
        List<DFItem> items = new ArrayList<DFItem>();
        for (DFDataTree dt : schema.getDataTrees().getItems()) {
            items.addAll(dt.getViews().getItems());
            items.addAll(dt.getQueries().getItems());
        }
        for (DFEntity e : schema.getEntities().getItems()) {
            items.addAll(e.getLists().getItems());
        }
        for (DFItem item : items) {
            DFSharing sharing = DFSharing.PRIVATE;
            for (String[] s : shared) {
                if (s[0].equals(item.getId())) {
                    sharing = s.length > 1 ? DFSharing.readableBy(Arrays.asList(s[1].split("\\+"))) : DFSharing.SHARED; // NOI18N
                }
            }
            item.addCapability(new Sharing(sharing));
        }
    }

    private static final class Sharing implements DFSharedObjectCapability, DFSharedObjectOwnerCapability {

        private volatile DFSharing sharing;

        Sharing(DFSharing sharing) {
            this.sharing = sharing;
        }

        @Override
        public boolean isPrivateAndHidden() {
            // the only user of the stand-in owns every item, so nothing is hidden from them
            return false;
        }

        @Override
        public DFSharing getSharing(DFEnvironmentRO env) {
            return sharing;
        }

        @Override
        public boolean isSharedForReading() {
            return !sharing.getPrivileges().isEmpty();
        }

        @Override
        public void setSharing(DFSharing sharing, DFEnvironmentRO env) {
            this.sharing = sharing;
        }
    }

    /** The data trees of a schema; hidden ones stay filtered until made visible. */
    static final class Filter implements FilteredDataTreesCapability {

        private final DFSchema schema;
        private final Set<String> hidden;

        Filter(DFSchema schema, Set<String> hidden) {
            this.schema = schema;
            this.hidden = hidden;
        }

        @Override
        public List<DFDataTree> getAllDataTrees() {
            return schema.getDataTrees().getItems();
        }

        @Override
        public synchronized boolean isFiltered(String dataTreeId) {
            return hidden.contains(dataTreeId);
        }

        @Override
        public void makeDataTreeVisible(String dataTreeId) {
            synchronized (this) {
                hidden.remove(dataTreeId);
            }
            schema.getSchemaProvider().fireStateChanged();
        }
    }
}
