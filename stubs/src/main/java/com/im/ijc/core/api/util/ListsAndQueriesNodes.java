/* Stand-in for the host application's lists and queries nodes: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.util;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.lists.TemporaryListsAndQueries;
import com.im.ijc.stubs.SchemaNodes;

import java.util.List;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

public final class ListsAndQueriesNodes {

    private ListsAndQueriesNodes() {
    }

    /**
     * A root for the lists and queries usable with the view of the given node: under it the
     * groups permanent queries, permanent lists, temporary queries and temporary lists. Null
     * when the node shows no view.
     */
    public static Node createExplorerRootNode(Node viewNode) {
        ViewCookie vc = viewNode == null ? null : viewNode.getLookup().lookup(ViewCookie.class);
        if (vc == null || vc.getItem() == null) {
            return null;
        }
        DFDataTree dt = vc.getItem().getDataTree();
        DFEntity entity = dt.getRootVertex().getEntity();
        Children.Array groups = new Children.Array();
        groups.add(new Node[]{
            group("Queries", dt.getQueries().getItems(), false), // NOI18N
            group("Lists", entity.getLists().getItems(), false), // NOI18N
            group("Temporary queries", TemporaryListsAndQueries.getQueriesFor(dt).getItems(), true), // NOI18N
            group("Temporary lists", TemporaryListsAndQueries.getListsFor(entity).getItems(), true)}); // NOI18N
        AbstractNode root = new AbstractNode(groups);
        root.setDisplayName(dt.getName());
        return root;
    }

    private static Node group(String name, List<? extends DFItem> items, boolean temporary) {
        Children.Array ch = new Children.Array();
        for (DFItem item : items) {
            ch.add(new Node[]{temporary ? SchemaNodes.temporaryNode(item) : SchemaNodes.itemNode(item)});
        }
        AbstractNode n = new AbstractNode(ch);
        n.setDisplayName(name);
        return n;
    }
}
