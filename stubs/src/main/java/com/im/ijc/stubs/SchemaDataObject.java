/* Stand-in for the host application's schema data object: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import com.im.df.api.DFSchemaProvider;
import com.im.ijc.core.api.actions.DisconnectSchemaAction;
import com.im.ijc.core.api.actions.ZipLocalSchemaAction;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import com.im.commons.ui.Dialogs;

import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Action;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.Node;
import org.openide.util.Lookup;
import org.openide.util.Utilities;
import org.openide.util.actions.SystemAction;

/** A schema file; its lookup has the SchemaProviderCookie, its node shows the open schema. */
public final class SchemaDataObject extends MultiDataObject {

    private final Cookie cookie = new Cookie();

    public SchemaDataObject(FileObject fo, MultiFileLoader loader) throws DataObjectExistsException {
        super(fo, loader);
        getCookieSet().add(cookie);
    }

    @Override
    public Lookup getLookup() {
        return getCookieSet().getLookup();
    }

    @Override
    protected Node createNodeDelegate() {
        Action connect = new AbstractAction("Connect") { // NOI18N
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    cookie.provider.openSchema();
                } catch (IOException ex) {
                    Dialogs.showError("Cannot open schema " + getPrimaryFile().getNameExt() + ": " + ex.getMessage()); // NOI18N
                }
            }
        };
        DataNode n = new DataNode(this, new SchemaNodes.SchemaChildren(cookie.provider), getLookup()) {
            @Override
            public String getDisplayName() {
                return getName();
            }

            @Override
            public Action getPreferredAction() {
                return connect;
            }

            @Override
            public Action[] getActions(boolean context) {
                List<Action> l = new ArrayList<Action>(Arrays.asList(connect,
                    SystemAction.get(DisconnectSchemaAction.class),
                    SystemAction.get(ZipLocalSchemaAction.class), null));
                l.addAll(Utilities.actionsForPath(SchemaNodes.ACTIONS));
                return l.toArray(new Action[0]);
            }
        };
        n.setIconBaseWithExtension("com/im/ijc/stubs/schema.png"); // NOI18N
        return n;
    }

    private final class Cookie implements SchemaProviderCookie {

        private final DFSchemaProvider provider = new DFSchemaProvider(getPrimaryFile(), this);

        @Override
        public DFSchemaProvider getSchemaProvider(boolean init) {
            if (init) {
                try {
                    provider.openSchema();
                } catch (IOException ex) {
                    Logger.getLogger(SchemaDataObject.class.getName()).log(Level.INFO, "Cannot open schema", ex); // NOI18N
                }
            }
            return provider;
        }

        @Override
        public SchemaDataObject getDataObject() {
            return SchemaDataObject.this;
        }
    }
}
