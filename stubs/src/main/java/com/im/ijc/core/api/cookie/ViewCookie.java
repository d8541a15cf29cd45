/* Stand-in for the host application's view cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFView;

/** Carried by a node that shows a view. */
public interface ViewCookie extends DFItemCookie<DFView> {
}
