/* Stand-in for the host application's project utilities: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.util;

import com.im.df.api.ddl.DFDataTree;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import org.netbeans.api.project.Project;
import org.openide.util.Lookup;

/** Project services the host asks of the projects module (found through the default lookup). */
public abstract class ProjectUtils {

    public static ProjectUtils getDefault() {
        return Lookup.getDefault().lookup(ProjectUtils.class);
    }

    /** The project whose items are being read or written just now, or null. */
    public abstract Project getSelectedProject();

    public abstract void setProject(Project project);

    public abstract void expandSchema(SchemaProviderCookie schema);

    public abstract void expandDataTree(DFDataTree dataTree);
}
