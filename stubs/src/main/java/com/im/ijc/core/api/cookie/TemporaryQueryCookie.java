/* Stand-in for the host application's temporary query cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFDataTree;

import org.openide.nodes.Node;

/** Carried by a node that shows a temporary (not saved) query. */
public interface TemporaryQueryCookie extends Node.Cookie {

    DFDataTree getDataTree();

    String getExpression();

    String getName();
}
