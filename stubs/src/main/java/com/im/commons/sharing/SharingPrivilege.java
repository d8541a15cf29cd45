/* Stand-in for the host application's sharing privileges: plain replacement so this module builds and runs. */
package com.im.commons.sharing;

public enum SharingPrivilege { READ, WRITE }
