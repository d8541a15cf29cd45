/* Stand-in for the host application's sharing role: plain replacement so this module builds and runs. */
package com.im.commons.sharing;

/** A role that privileges are granted to, e.g. ROLE_USER (every user). */
public final class SharingRole {

    private final String authority;

    public SharingRole(String authority) {
        this.authority = authority;
    }

    public String getAuthority() {
        return authority;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SharingRole && ((SharingRole) o).authority.equals(authority);
    }

    @Override
    public int hashCode() {
        return authority.hashCode();
    }
}
