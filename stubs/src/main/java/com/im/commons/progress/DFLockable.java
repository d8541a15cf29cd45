/* Stand-in for the host application's lockable resource: plain replacement so this module builds and runs. */
package com.im.commons.progress;

import java.util.concurrent.locks.ReentrantReadWriteLock;

/** A resource that writers lock while they change it. */
public final class DFLockable {

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    public ReentrantReadWriteLock getLock() {
        return lock;
    }
}
