/* Stand-in for the host application's widget cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFView;

import org.openide.nodes.Node;

/** Carried by a node that shows a widget of a view. */
public interface IJCWidgetCookie extends Node.Cookie {

    /** A component of a view window. */
    interface Widget {
        DFView getView();
    }

    Widget getWidget();
}
