package com.im.workbench.project.configuration;

import org.openide.filesystems.FileObject;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.Children;
import org.openide.nodes.Node;

/**
 * A shared configuration file. Its loader is registered in the layer, and so are the actions of
 * its node (InstallConfigurationAction).
 */
public final class ConfigurationDataObject extends MultiDataObject {

    public ConfigurationDataObject(FileObject pf, MultiFileLoader loader) throws DataObjectExistsException {
        super(pf, loader);
    }

    @Override
    protected Node createNodeDelegate() {
        // A leaf node: the file shows no children.
        return new DataNode(this, Children.LEAF);
    }
}
