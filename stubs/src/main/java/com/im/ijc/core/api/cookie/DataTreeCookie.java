/* Stand-in for the host application's data tree cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFDataTree;

/** Carried by a node that shows a data tree. */
public interface DataTreeCookie extends DFItemCookie<DFDataTree> {
}
