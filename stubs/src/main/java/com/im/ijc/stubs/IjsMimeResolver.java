/* Stand-in for the host application's schema file type: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;

/** Files *.ijs are schema files (text/x-ijs). */
public final class IjsMimeResolver extends MIMEResolver {

    public static final String MIME = "text/x-ijs"; // NOI18N

    public IjsMimeResolver() {
        super(MIME);
    }

    @Override
    public String findMIMEType(FileObject fo) {
        return fo.isData() && "ijs".equalsIgnoreCase(fo.getExt()) ? MIME : null; // NOI18N
    }
}
