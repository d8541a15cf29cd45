/* Stand-in for the host application's search toolbar: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.ui;

import com.im.df.api.DFSchemaProvider;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.openide.explorer.view.TreeView;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/**
 * A filter field over a tree: with text typed, only nodes carrying one of the searched cookies
 * whose name contains the text (ignoring case) are shown, with everything below them and the
 * nodes above them; nodes with an expandable cookie that hold hits are expanded.
 */
public final class SearchToolbarPanel extends JPanel {

    private final JTextField field = new JTextField();
    private List<? extends Class<?>> cookies = Collections.emptyList();
    private List<? extends Class<?>> expandableCookies = Collections.emptyList();
    private final List<WeakReference<Proxy>> proxies = new ArrayList<WeakReference<Proxy>>();
    private String text = "";

    public SearchToolbarPanel() {
        super(new BorderLayout(4, 0));
        add(new JLabel("Filter:"), BorderLayout.LINE_START); // NOI18N
        add(field, BorderLayout.CENTER);
        field.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                EventQueue.invokeLater(SearchToolbarPanel.this::refilter);
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                EventQueue.invokeLater(SearchToolbarPanel.this::refilter);
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
            }
        });
    }

    public void setCookies(List<? extends Class<?>> cookies) {
        this.cookies = cookies;
    }

    public void setExpandableCookies(List<? extends Class<?>> cookies) {
        this.expandableCookies = cookies;
    }

    public void setText(String text) {
        field.setText(text);
    }

    public String getText() {
        return field.getText();
    }

    /** A node showing the root filtered by this panel's text, expanded in the given view. */
    public Node getProxyNode(Node root, TreeView view) {
        Proxy p = new Proxy(root, view);
        proxies.add(new WeakReference<Proxy>(p));
        return p;
    }

    private void refilter() {
        String t = field.getText().trim().toLowerCase(Locale.ENGLISH);
        if (t.equals(text)) {
            return;
        }
        text = t;
        for (WeakReference<Proxy> ref : new ArrayList<WeakReference<Proxy>>(proxies)) {
            Proxy p = ref.get();
            if (p == null) {
                proxies.remove(ref);
            } else {
                p.refilter();
            }
        }
    }

    private boolean has(Node n, List<? extends Class<?>> classes) {
        for (Class<?> c : classes) {
            if (n.getLookup().lookup(c) != null) {
                return true;
            }
        }
        return false;
    }

    private boolean matches(Node n) {
        return has(n, cookies) && n.getDisplayName().toLowerCase(Locale.ENGLISH).contains(text);
    }

    /** Looks below the node for hits; closed schemas are not opened for that. */
    private boolean holdsMatch(Node n) {
        if (n.isLeaf()) {
            return false;
        }
        SchemaProviderCookie spc = n.getLookup().lookup(SchemaProviderCookie.class);
        if (spc != null) {
            DFSchemaProvider p = spc.getSchemaProvider(false);
            if (p.getState().getSchema() == null) {
                return false;
            }
        }
        for (Node c : n.getChildren().getNodes(true)) {
            if (matches(c) || holdsMatch(c)) {
                return true;
            }
        }
        return false;
    }

    private final class Proxy extends FilterNode {

        private final TreeView view;

        Proxy(Node original, TreeView view) {
            super(original, new Filtering(original));
            this.view = view;
        }

        void refilter() {
            setChildren(new Filtering(getOriginal()));
            if (!text.isEmpty()) {
                EventQueue.invokeLater(() -> expand(this));
            }
        }

        private void expand(Node n) {
            for (Node c : n.getChildren().getNodes(true)) {
                if (has(c, expandableCookies) && !c.isLeaf()) {
                    view.expandNode(c);
                }
                expand(c);
            }
        }
    }

    private final class Filtering extends FilterNode.Children {

        Filtering(Node original) {
            super(original);
        }

        @Override
        protected Node[] createNodes(Node key) {
            if (text.isEmpty() || matches(key)) {
                return new Node[]{new FilterNode(key)};
            }
            if (holdsMatch(key)) {
                return new Node[]{new FilterNode(key, new Filtering(key))};
            }
            return new Node[0];
        }
    }
}
