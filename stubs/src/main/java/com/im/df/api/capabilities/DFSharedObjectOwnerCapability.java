/* Stand-in for the host application's sharing owner capability: plain replacement so this module builds and runs. */
package com.im.df.api.capabilities;

import com.im.commons.progress.DFEnvironmentRO;
import com.im.commons.sharing.DFSharing;

/** What the owner of a shared item may do: see and change its sharing. */
public interface DFSharedObjectOwnerCapability {

    boolean isSharedForReading();

    void setSharing(DFSharing sharing, DFEnvironmentRO env);
}
