/* Stand-in for the host application's granted privilege: plain replacement so this module builds and runs. */
package com.im.commons.sharing;

/** A privilege granted to a role. */
public final class GrantedSharingPrivilege {

    private final SharingRole role;
    private final SharingPrivilege privilege;

    public GrantedSharingPrivilege(SharingRole role, SharingPrivilege privilege) {
        this.role = role;
        this.privilege = privilege;
    }

    public SharingRole getRole() {
        return role;
    }

    public SharingPrivilege getPrivilege() {
        return privilege;
    }
}
