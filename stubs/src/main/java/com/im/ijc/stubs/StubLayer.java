/* Stand-in for the host application's layer: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import java.net.URL;
import java.util.Collection;

import org.openide.filesystems.Repository;

/** Adds the stand-in layer (templates, host actions) to the system filesystem. */
public final class StubLayer extends Repository.LayerProvider {

    @Override
    protected void registerLayers(Collection<? super URL> context) {
        context.add(StubLayer.class.getResource("layer.xml")); // NOI18N
    }
}
