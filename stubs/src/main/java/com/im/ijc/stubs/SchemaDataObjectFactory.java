/* Stand-in for the host application's schema file loader: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import java.io.IOException;
import java.util.Set;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataLoaderPool;
import org.openide.loaders.DataObject;

/** Makes SchemaDataObjects of text/x-ijs files (registered under Loaders/text/x-ijs/Factories). */
public final class SchemaDataObjectFactory implements DataObject.Factory {

    private final DataObject.Factory delegate = DataLoaderPool.factory(SchemaDataObject.class, IjsMimeResolver.MIME, null);

    @Override
    public DataObject findDataObject(FileObject fo, Set<? super FileObject> recognized) throws IOException {
        return delegate.findDataObject(fo, recognized);
    }
}
