/* Stand-in for the host application's item cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFItem;

import org.openide.nodes.Node;

/** Carried by a node that shows a schema item. */
public interface DFItemCookie<T extends DFItem> extends Node.Cookie {

    T getItem();
}
