/* Stand-in for the host application's schema nodes: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import com.im.commons.ui.Dialogs;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFEntity;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFList;
import com.im.df.api.ddl.DFQuery;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.df.api.friend.capabilities.FilteredDataTreesCapability;
import com.im.df.api.util.DIFUtilities;
import com.im.ijc.core.api.cookie.DataTreeCookie;
import com.im.ijc.core.api.cookie.PermanentListCookie;
import com.im.ijc.core.api.cookie.PermanentQueryCookie;
import com.im.ijc.core.api.cookie.TemporaryListCookie;
import com.im.ijc.core.api.cookie.TemporaryQueryCookie;
import com.im.ijc.core.api.cookie.ViewCookie;
import com.im.ijc.core.api.views.AbstractViewTopComponent;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Utilities;
import org.openide.util.Utilities;
import org.openide.util.WeakListeners;
import org.openide.util.lookup.Lookups;

/**
 * Nodes of a schema: its visible data trees; under each its views, permanent queries and the
 * permanent lists of its root entity. Expanding a schema node opens the schema.
 */
public final class SchemaNodes {

    /** Folder of further actions of schema and schema item nodes. */
    public static final String ACTIONS = "Nodes/SchemaItem/Actions"; // NOI18N

    private SchemaNodes() {
    }

    /** Children of a schema node: they open the schema when first shown and follow its state. */
    static final class SchemaChildren extends ChildrenKeys<DFDataTree> implements ChangeListener {

        private final DFSchemaProvider provider;

        SchemaChildren(DFSchemaProvider provider) {
            this.provider = provider;
            provider.addChangeListener(WeakListeners.change(this, provider));
        }

        @Override
        protected void addNotify() {
            try {
                provider.openSchema();
            } catch (IOException ex) {
                Dialogs.showError("Cannot open schema " + provider.getSchemaFile().getNameExt() + ": " + ex.getMessage()); // NOI18N
            }
            update();
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            update();
        }

        private void update() {
            DFSchema schema = provider.getState().getSchema();
            List<DFDataTree> keys = new ArrayList<DFDataTree>();
            if (schema != null) {
                FilteredDataTreesCapability f = DIFUtilities.findCapability(schema, FilteredDataTreesCapability.class);
                for (DFDataTree dt : schema.getDataTrees().getItems()) {
                    if (f == null || !f.isFiltered(dt.getId())) {
                        keys.add(dt);
                    }
                }
            }
            setKeysInEDT(keys);
        }

        @Override
        protected Node[] createNodes(DFDataTree key) {
            return new Node[]{itemNode(key)};
        }
    }

    /** A node of a schema item whose lookup has the item and its cookie. */
    public static Node itemNode(DFItem item) {
        Children ch = Children.LEAF;
        if (item instanceof DFDataTree) {
            DFDataTree dt = (DFDataTree) item;
            List<DFItem> items = new ArrayList<DFItem>(dt.getViews().getItems());
            items.addAll(dt.getQueries().getItems());
            items.addAll(dt.getRootVertex().getEntity().getLists().getItems());
            ch = new Children.Array();
            for (DFItem i : items) {
                ch.add(new Node[]{itemNode(i)});
            }
        }
        AbstractNode n = new AbstractNode(ch, Lookups.fixed(cookie(item), item)) {
            @Override
            public Action getPreferredAction() {
                return item instanceof DFView ? openAction((DFView) item) : null;
            }

            @Override
            public Action[] getActions(boolean context) {
                // the module's context actions (e.g. Generate URL) come from a layer folder
                List<Action> actions = new ArrayList<Action>(Utilities.actionsForPath("Nodes/SchemaItem/Actions")); // NOI18N
                if (item instanceof DFView) {
                    actions.add(0, openAction((DFView) item));
                }
                return actions.toArray(new Action[0]);
            }
        };
        n.setName(item.getId());
        n.setDisplayName(item.getName());
        n.setShortDescription(kind(item) + " " + item.getName()); // NOI18N
        n.setIconBaseWithExtension("com/im/ijc/stubs/item.png"); // NOI18N
        return n;
    }

    /** A node of a temporary list or query (not part of its schema). */
    public static Node temporaryNode(DFItem item) {
        Object c = item instanceof DFQuery ? new TempQuery((DFQuery) item) : new TempList((DFList) item);
        AbstractNode n = new AbstractNode(Children.LEAF, Lookups.singleton(c));
        n.setName(item.getId());
        n.setDisplayName(item.getName());
        n.setIconBaseWithExtension("com/im/ijc/stubs/item.png"); // NOI18N
        return n;
    }

    private static String kind(DFItem item) {
        return item instanceof DFDataTree ? "Data tree" : item instanceof DFView ? "View" // NOI18N
                : item instanceof DFQuery ? "Query" : "List"; // NOI18N
    }

    private static Action openAction(DFView view) {
        return new AbstractAction("Open") { // NOI18N
            @Override
            public void actionPerformed(ActionEvent e) {
                AbstractViewTopComponent.getViewRegistry().open(view);
            }
        };
    }

    private static Object cookie(DFItem item) {
        if (item instanceof DFDataTree) {
            return (DataTreeCookie) () -> (DFDataTree) item;
        } else if (item instanceof DFView) {
            return (ViewCookie) () -> (DFView) item;
        } else if (item instanceof DFQuery) {
            return (PermanentQueryCookie) () -> (DFQuery) item;
        }
        return (PermanentListCookie) () -> (DFList) item;
    }

    private static final class TempQuery implements TemporaryQueryCookie {

        private final DFQuery q;

        TempQuery(DFQuery q) {
            this.q = q;
        }

        @Override
        public DFDataTree getDataTree() {
            return q.getDataTree();
        }

        @Override
        public String getExpression() {
            return q.getExpression();
        }

        @Override
        public String getName() {
            return q.getName();
        }
    }

    private static final class TempList implements TemporaryListCookie {

        private final DFList l;

        TempList(DFList l) {
            this.l = l;
        }

        @Override
        public DFEntity getEntity() {
            return l.getEntity();
        }

        @Override
        public List<Object> getValues() {
            return l.getValues();
        }

        @Override
        public String getName() {
            return l.getName();
        }
    }
}
