/* Stand-in for the host application's licence check: plain replacement so this module builds and runs. */
package com.im.df.api.friend.commons;

/** The stand-in has no licences: both questions are always answered no. */
public final class IJCLicenses {

    private IJCLicenses() {
    }

    public static boolean hasIJCLicense() {
        return false;
    }

    public static boolean hasSharedProjectsLicense() {
        return false;
    }
}
