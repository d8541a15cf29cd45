/* Stand-in for the host application's read-write UI runner: plain replacement so this module builds and runs. */
package com.im.commons.progress;

/** UI runner that holds the write lock of a resource while phase 1 runs. */
public abstract class UIBackgroundRunnerRW extends UIBackgroundRunnerRO {

    private final DFLockable lockable;

    public UIBackgroundRunnerRW(DFLockable lockable, String name, boolean showProgress) {
        super(name, showProgress);
        this.lockable = lockable;
    }

    @Override
    void runLocked() {
        if (lockable == null) {
            phase1InRequestProcessor();
            return;
        }
        lockable.getLock().writeLock().lock();
        try {
            phase1InRequestProcessor();
        } finally {
            lockable.getLock().writeLock().unlock();
        }
    }
}
