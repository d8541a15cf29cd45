/* Stand-in for the host application's permanent list cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFList;

/** Carried by a node that shows a permanent list. */
public interface PermanentListCookie extends DFItemCookie<DFList> {
}
