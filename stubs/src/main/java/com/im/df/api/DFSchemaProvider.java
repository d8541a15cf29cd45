/* Stand-in for the host application's schema provider: plain replacement so this module builds and runs. */
package com.im.df.api;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.progress.DFLockable;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.stubs.IjsFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.ChangeListener;

import org.openide.filesystems.FileObject;
import org.openide.util.ChangeSupport;

/** Opens and closes the schema of one .ijs file; listeners hear of each open and close. */
public final class DFSchemaProvider {

    /** The provider's state: the open schema, or null. */
    public interface State {
        DFSchema getSchema();
    }

    private final FileObject file;
    private final SchemaProviderCookie cookie;
    private final DFLockable lockable = new DFLockable();
    private final ChangeSupport changes = new ChangeSupport(this);
    private final List<DIFUtilities.SchemaReadyRunnable> waiting = new ArrayList<DIFUtilities.SchemaReadyRunnable>();
    private volatile DFSchema schema;

    public DFSchemaProvider(FileObject file, SchemaProviderCookie cookie) {
        this.file = file;
        this.cookie = cookie;
    }

    public State getState() {
        return () -> schema;
    }

    public FileObject getSchemaFile() {
        return file;
    }

    public SchemaProviderCookie getCookie() {
        return cookie;
    }

    public DFLockable getLockable() {
        return lockable;
    }

    /** Reads the schema from its file unless it is open already. */
    public DFSchema openSchema() throws IOException {
        List<DIFUtilities.SchemaReadyRunnable> ready;
        DFSchema s;
        synchronized (this) {
            if (schema != null) {
                return schema;
            }
            s = IjsFormat.read(file, this);
            schema = s;
            ready = new ArrayList<DIFUtilities.SchemaReadyRunnable>(waiting);
            waiting.clear();
        }
        for (DIFUtilities.SchemaReadyRunnable r : ready) {
            r.schemaReady(this, s);
        }
        changes.fireChange();
        return s;
    }

    /** Closes the open schema, if any. */
    public void closeSchema(DFEnvironmentRO env) {
        DFSchema s;
        synchronized (this) {
            s = schema;
            schema = null;
        }
        if (s != null) {
            s.invalidate();
            changes.fireChange();
        }
    }

    public void whenReady(DIFUtilities.SchemaReadyRunnable r) {
        DFSchema s;
        synchronized (this) {
            s = schema;
            if (s == null) {
                waiting.add(r);
            }
        }
        if (s != null) {
            r.schemaReady(this, s);
        }
    }

    /** Tells listeners that what the open schema shows has changed. */
    public void fireStateChanged() {
        changes.fireChange();
    }

    public void addChangeListener(ChangeListener l) {
        changes.addChangeListener(l);
    }

    public void removeChangeListener(ChangeListener l) {
        changes.removeChangeListener(l);
    }
}
