/* Stand-in for the host application's image utilities: plain replacement so this module builds and runs. */
package com.im.commons.ui.util;

import javax.swing.ImageIcon;

import org.openide.util.ImageUtilities;

public final class CommonImageUtilities {

    private static final String BASE = "com/im/ijc/stubs/"; // NOI18N

    private CommonImageUtilities() {
    }

    /** A new icon each call (callers replace its image in place). */
    public static ImageIcon getWaitIcon() {
        return new ImageIcon(ImageUtilities.loadImage(BASE + "wait.png")); // NOI18N
    }

    /**
     * Icon resource of a schema of the given type index (see SchemaType): a connected remote
     * schema gets the remote icon, anything else the plain one.
     */
    public static String getSchemaIconResource(int schemaTypeIndex, boolean connected, boolean error) {
        boolean remote = schemaTypeIndex == 1 && connected && !error;
        return BASE + (remote ? "schemaRemote.png" : "schema.png"); // NOI18N
    }
}
