/* Stand-in for the host application's welcome and federated search actions: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import com.im.df.api.ddl.DFDataTree;
import com.im.df.api.ddl.DFItem;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.SchemaProviders;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import org.openide.windows.TopComponent;

/**
 * The host's welcome page (Menu/Help/ShowWelcomeAction.shadow) and federated search
 * (Actions/Window/com-im-ijc-sfs-SFSAction.instance): each opens a plain window.
 */
public final class HostActions {

    private HostActions() {
    }

    public static Action welcome() {
        return new AbstractAction("Welcome") { // NOI18N
            @Override
            public void actionPerformed(ActionEvent e) {
                TopComponent tc = window("Welcome"); // NOI18N
                tc.add(new JLabel("<html><h2>Welcome</h2>Open or create a project in the Projects window.")); // NOI18N
                show(tc);
            }
        };
    }

    /** Searches the names of data trees, views, lists and queries of the open schemas. */
    public static Action federatedSearch() {
        return new AbstractAction("Federated Search") { // NOI18N
            @Override
            public void actionPerformed(ActionEvent e) {
                TopComponent tc = window("Federated Search"); // NOI18N
                JTextField field = new JTextField();
                DefaultListModel<String> hits = new DefaultListModel<String>();
                field.addActionListener(ev -> {
                    hits.clear();
                    String t = field.getText().trim().toLowerCase(Locale.ENGLISH);
                    SchemaProviders sp = SchemaProviders.getDefault();
                    for (SchemaProviderCookie c : sp == null ? Collections.<SchemaProviderCookie>emptyList() : sp.getSchemaProviders(false)) {
                        DFSchema s = c.getSchemaProvider(false).getState().getSchema();
                        for (DFDataTree dt : s == null ? Collections.<DFDataTree>emptyList() : s.getDataTrees().getItems()) {
                            List<DFItem> items = new ArrayList<DFItem>(dt.getViews().getItems());
                            items.add(dt);
                            items.addAll(dt.getQueries().getItems());
                            items.addAll(dt.getRootVertex().getEntity().getLists().getItems());
                            for (DFItem i : items) {
                                if (i.getName().toLowerCase(Locale.ENGLISH).contains(t)) {
                                    hits.addElement(s.getName() + " / " + dt.getName() + " / " + i.getName()); // NOI18N
                                }
                            }
                        }
                    }
                });
                tc.add(field, BorderLayout.PAGE_START);
                tc.add(new JScrollPane(new JList<String>(hits)), BorderLayout.CENTER);
                show(tc);
            }
        };
    }

    private static TopComponent window(String name) {
        TopComponent tc = new TopComponent() {
            @Override
            public int getPersistenceType() {
                return PERSISTENCE_NEVER;
            }
        };
        tc.setName(name);
        tc.setLayout(new BorderLayout());
        return tc;
    }

    private static void show(TopComponent tc) {
        tc.open();
        tc.requestActive();
    }
}
