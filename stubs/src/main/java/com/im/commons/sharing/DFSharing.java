/* Stand-in for the host application's sharing description: plain replacement so this module builds and runs. */
package com.im.commons.sharing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The privileges granted on a shared object. */
public final class DFSharing {

    /** Nobody but the owner. */
    public static final DFSharing PRIVATE = new DFSharing(Collections.<GrantedSharingPrivilege>emptyList());
    /** Every user may read. */
    public static final DFSharing SHARED = readableBy(Collections.singletonList("ROLE_USER"));

    private final List<GrantedSharingPrivilege> privileges;

    public DFSharing(List<GrantedSharingPrivilege> privileges) {
        this.privileges = Collections.unmodifiableList(new ArrayList<GrantedSharingPrivilege>(privileges));
    }

    /** Sharing that grants READ to each of the given roles. */
    public static DFSharing readableBy(List<String> roles) {
        List<GrantedSharingPrivilege> l = new ArrayList<GrantedSharingPrivilege>();
        for (String r : roles) {
            l.add(new GrantedSharingPrivilege(new SharingRole(r), SharingPrivilege.READ));
        }
        return new DFSharing(l);
    }

    public List<GrantedSharingPrivilege> getPrivileges() {
        return privileges;
    }
}
