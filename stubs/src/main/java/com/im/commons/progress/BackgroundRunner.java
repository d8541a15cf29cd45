/* Stand-in for the host application's background runner: plain replacement so this module builds and runs. */
package com.im.commons.progress;

import java.awt.EventQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.util.RequestProcessor;

/**
 * Runs phase 1 off the event thread, then phase 2 on the event thread. Each start() runs both
 * phases once more; phase 2 is skipped when phase 1 failed.
 */
public abstract class BackgroundRunner {

    private static final RequestProcessor RP = new RequestProcessor("BackgroundRunner", 4); // NOI18N

    public abstract void phase1InRequestProcessor();

    public void phase2InAWT() {
    }

    /** Wraps phase 1, e.g. to lock or show progress. */
    void runPhase1() {
        phase1InRequestProcessor();
    }

    /** Posts the job; the returned task ends when phase 1 is over and phase 2 is queued. */
    public RequestProcessor.Task start() {
        return RP.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runPhase1();
                } catch (RuntimeException ex) {
                    Logger.getLogger(BackgroundRunner.class.getName()).log(Level.WARNING, null, ex);
                    failed(ex);
                    return;
                }
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        phase2InAWT();
                    }
                });
            }
        });
    }

    void failed(RuntimeException ex) {
    }
}
