/*
 * Builds the root node that shows a WBProject in the project view. The node is created once and
 * cached. It adds the project itself in front of the lookup of the project directory's folder
 * node. Its children come from the .config folder (created if missing), the .server file and the
 * project directory. If the folder node can't be obtained, the error is reported and a childless
 * leaf node is cached instead. Shutting down clears the cache, so the next createLogicalView
 * builds a fresh node.
 */
package com.im.workbench.project;

import com.im.workbench.project.simpleview.OpenZippedLocalSchemaAction;

import java.awt.Image;
import java.io.IOException;

import javax.swing.Action;

import org.netbeans.spi.project.ui.LogicalViewProvider;
import org.netbeans.spi.project.ui.support.CommonProjectActions;
import org.openide.ErrorManager;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataFolder;
import org.openide.nodes.AbstractNode;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.ImageUtilities;
import org.openide.util.Lookup;
import org.openide.util.actions.SystemAction;
import org.openide.util.lookup.Lookups;
import org.openide.util.lookup.ProxyLookup;

public class WBProjectLogicalView  implements LogicalViewProvider {

	private WBProject project;
	
	/**
	 * Cached root node; null until the first createLogicalView and again after shutDown.
	 */
	private Node node;

	public WBProjectLogicalView(WBProject project) {
		this.project = project;
	}

    /**
     * Only the node built by createLogicalView is shut down, and the fallback leaf node is only
     * dropped; with no node yet created this does nothing.
     */
    void shutDown() {
        if(node!=null) {
            if (node instanceof WBProjectNode) {
		        ((WBProjectNode) node).shutDown();
            }
		    node = null;
        }
    }

    @Override
    public Node findPath(Node root, Object target) {
        // Returning null means this view never resolves a target to one of its nodes.
        return null;
    }
    
    @Override
    public Node createLogicalView() {
        // Built only on the first call; later calls return the same node, including the fallback
        // leaf, until shutDown clears it.
        if ( node == null ) {        
        
        try {
            //Find the node
            DataFolder dataFolderObject = (DataFolder) DataFolder.find(project.getProjectDirectory());    
            Node dataNode = dataFolderObject.getNodeDelegate();
            //Decorate the node
            node = new WBProjectNode(project, dataNode.getLookup());
        } catch (IOException exc) {
            ErrorManager.getDefault().notify(exc);
            // The fallback is cached too, so the error is reported only once per build.
            node = new AbstractNode(Children.LEAF);
        }
        }
        
        return node;
    }

    private static FileObject findOrCreateConfigFolder( FileObject projectDir ) throws IOException {
        // FileUtil.createFolder returns the folder if it already exists, so this can run on every
        // node build; an IOException here reaches the catch in createLogicalView.
        return FileUtil.createFolder(projectDir, ".config");
    }

    private static final class WBProjectNode extends AbstractNode {
		private WBProject project;


        @SuppressWarnings("LeakingThisInConstructor")
        public WBProjectNode(WBProject project, Lookup originalLookup) throws IOException {
            // FileObject.getFileObject(".server") gives null when that file is absent, and that
            // null is passed to the children as is. The project is placed first in the
            // ProxyLookup, so a lookup for the project type finds it before anything from the
            // folder lookup.
            super(new LogicalViewChildren(findOrCreateConfigFolder(project.getProjectDirectory()), project.getProjectDirectory().getFileObject(".server"), project.getProjectDirectory()),
                    new ProxyLookup(Lookups.singleton(project), originalLookup));

            this.project = project;
        }

        @Override
        public Image getIcon(int type) {
            return ImageUtilities.loadImage("com/im/workbench/project/resources/project.png");
        }
        
        @Override
        public Image getOpenedIcon(int type) {
            return getIcon(type);
        }
        
        @Override
        public String getDisplayName() {
            // After shutDown the project is null, so the name becomes empty rather than failing.
            return project==null?"":project.getProjectDirectory().getName();
        }

        private void shutDown() {
                ((LogicalViewChildren)this.getChildren()).shutDown();
            project = null;
        }

        @Override
        public Action[] getActions(boolean context) {
            // The null entry is the platform's marker for a separator between the schema actions
            // and the project actions.
            return new Action[]{
                SystemAction.get(CreateNewSchemaAction.class),
                SystemAction.get(ConnectToExistingSchemaAction.class),
                SystemAction.get(OpenZippedLocalSchemaAction.class),
                null,
                CommonProjectActions.deleteProjectAction(),
                CommonProjectActions.closeProjectAction(),
            };
        }
    }
}
