/* Stand-in for the host application's sharing capability: plain replacement so this module builds and runs. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;

/** Sharing of an item of a shared schema, as others see it. */
public interface DFSharedObjectCapability {

    /** True when the item is private and not visible to the current user. */
    boolean isPrivateAndHidden();

    DFSharing getSharing(DFEnvironmentRO env);
}
