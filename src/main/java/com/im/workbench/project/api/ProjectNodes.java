/*
 * Works out which project folder a user action applies to, starting from the selected nodes. Each
 * node is resolved on its own: first by walking up to the first writable DataFolder in a lookup,
 * and otherwise through its item's schema provider data object. A result is used only when all
 * resolved nodes name exactly one folder. Otherwise, if exactly one project is open, its directory
 * is used, and in all other cases the result is absent.
 */
package com.im.workbench.project.api;

import com.google.common.base.Optional;
import com.google.common.collect.Sets;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFSchemas;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DFItemCookie;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.util.Set;
import java.util.logging.Logger;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.loaders.DataFolder;
import org.openide.loaders.DataObject;
import org.openide.nodes.Node;

public final class ProjectNodes {

    private static final Logger LOG = Logger.getLogger(ProjectNodes.class.getName());

    private ProjectNodes() {
    }

    /**
     * Example: three selected nodes under one folder give a one-element set and that folder. Nodes
     * resolving to two folders give absent here, so the result then depends on how many projects
     * are open.
     */
    public static Optional<DataFolder> findProjectFolder(Node[] activatedNodes) {
        Optional<DataFolder> project = findProject(activatedNodes);
        if (project.isPresent()) {
            return project;
        } else {
            Project[] openProjects = OpenProjects.getDefault().getOpenProjects();
            if (openProjects.length == 1) {
                return Optional.<DataFolder>of(DataFolder.findFolder(openProjects[0].getProjectDirectory()));
            } else {
                return Optional.<DataFolder>absent();
            }
        }
    }

    private static Optional<DataFolder> findProject(Node[] nodes) {
        // The set removes duplicates, so many nodes in one folder count once. Nodes that resolve
        // to nothing are ignored, and an empty array gives an empty set and absent.
        Set<DataFolder> projs = Sets.newHashSet();
        for (Node node : nodes) {
            Optional<DataFolder> maybeProject = findProjectFolder(node);
            if (maybeProject.isPresent()) {
                projs.add(maybeProject.get());
            }
        }
        if (projs.size() == 1) {
            return Optional.of(projs.iterator().next());
        } else {
            return Optional.absent();
        }
    }
    
    private static Optional<DataFolder> findProjectFolder(Node node) {
        // The walk starts at the node itself; a folder whose file can't be written is passed over
        // and the walk continues upward.
        for (Node n = node; n != null; n=n.getParentNode()) {
            DataFolder dob = n.getLookup().lookup(DataFolder.class);
            if (dob != null && dob.getPrimaryFile().canWrite()) {
                return Optional.of(dob);
            }
        }
        // This fallback looks only at the original node's lookup, not at its parents.
        DFItemCookie<?> dfItemCookie = node.getLookup().lookup(DFItemCookie.class);
        if (dfItemCookie != null && dfItemCookie.getItem() != null) {
            DFSchema schema =  DFSchemas.find(dfItemCookie.getItem());
            SchemaProviderCookie schemaProviderCookie = DIFUtilities.findCapability(schema, SchemaProviderCookie.class);
            DataObject dobj = schemaProviderCookie.getDataObject();
            if (dobj != null) {
                // A data object that is itself a folder is used directly; otherwise its containing
                // folder is used.
                return Optional.of((DataFolder) (dobj instanceof DataFolder ? dobj : dobj.getFolder()));
            }
        }

        return Optional.absent();
    }
}
