/*
 * Swing panel holding a single-selection tree of nodes whose hidden root is the ExplorerManager's
 * root context. Its lookup follows the manager's selection together with the panel's action map,
 * and focus requests go to the tree.
 */
package com.im.workbench.project.url;

import java.awt.Dimension;

import javax.swing.JPanel;
import javax.swing.tree.TreeSelectionModel;

import org.openide.explorer.ExplorerManager;
import org.openide.explorer.ExplorerUtils;
import org.openide.explorer.view.BeanTreeView;
import org.openide.nodes.Node;
import org.openide.util.Lookup;

final class TreeViewPanel extends JPanel implements ExplorerManager.Provider, Lookup.Provider {

    private BeanTreeView treeView;
    private ExplorerManager manager = new ExplorerManager();
    private Lookup lookup;

    public TreeViewPanel() {
        treeView = new BeanTreeView();
        treeView.setPreferredSize(new Dimension(250, 350));
        treeView.setRootVisible(false);
        treeView.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        lookup = ExplorerUtils.createLookup(manager, getActionMap());
    }

    @Override
    public boolean requestFocusInWindow() {
        return treeView.requestFocusInWindow();
    }

    /**
     * The tree is added only by initLayout and taken out by removeFromPanel; the constructor does
     * not add it.
     */
    void initLayout() {
        add(treeView, java.awt.BorderLayout.CENTER);
    }

    void removeFromPanel() {
        remove(treeView);
    }

    @Override
    public ExplorerManager getExplorerManager() {
        return manager;
    }

    /**
     * Expands the whole tree, then calls expandNode on each direct child of the root context.
     */
    public void expandAll() {
        treeView.expandAll();
        Node[] allProjectNodes = manager.getRootContext().getChildren().getNodes();
        for (Node n : allProjectNodes) {
            treeView.expandNode(n);
        }
    }

    @Override
    public Lookup getLookup() {
        return lookup;
    }
}
