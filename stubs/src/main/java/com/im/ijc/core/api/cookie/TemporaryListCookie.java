/* Stand-in for the host application's temporary list cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFEntity;

import java.util.List;

import org.openide.nodes.Node;

/** Carried by a node that shows a temporary (not saved) list. */
public interface TemporaryListCookie extends Node.Cookie {

    DFEntity getEntity();

    List<Object> getValues();

    String getName();
}
