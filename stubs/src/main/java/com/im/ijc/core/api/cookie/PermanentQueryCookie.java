/* Stand-in for the host application's permanent query cookie: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.cookie;

import com.im.df.api.ddl.DFQuery;

/** Carried by a node that shows a permanent query. */
public interface PermanentQueryCookie extends DFItemCookie<DFQuery> {
}
