/* Stand-in for the host application's filter-node children: plain replacement so this module builds and runs. */
package com.im.commons.ui.spi;

import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;

/** Children of a filter node: copies of the original's children (see copyNode). */
public class FilterNodeChildren extends FilterNode.Children {

    public FilterNodeChildren(Node original) {
        super(original);
    }
}
