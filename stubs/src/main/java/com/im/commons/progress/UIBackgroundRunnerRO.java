/* Stand-in for the host application's read-only UI runner: plain replacement so this module builds and runs. */
package com.im.commons.progress;

import com.im.commons.ui.Dialogs;

import java.util.List;

import org.netbeans.api.progress.ProgressHandle;

/**
 * Background runner with a named progress bar and an environment; errors reported to the
 * environment's feedback (or thrown by phase 1) are shown to the user.
 */
public abstract class UIBackgroundRunnerRO extends BackgroundRunner {

    private final String name;
    private final boolean showProgress;
    private volatile DFEnvironmentRO environment;

    public UIBackgroundRunnerRO(String name, boolean showProgress) {
        this.name = name;
        this.showProgress = showProgress;
    }

    public DFEnvironmentRO getEnvironment() {
        return environment;
    }

    @Override
    void runPhase1() {
        environment = new DFEnvironmentRO(new DFFeedback());
        ProgressHandle handle = showProgress ? ProgressHandle.createHandle(name) : null;
        if (handle != null) {
            handle.start();
        }
        try {
            runLocked();
        } finally {
            if (handle != null) {
                handle.finish();
            }
        }
        List<String> errors = environment.getFeedback().getErrors();
        if (!errors.isEmpty()) {
            Dialogs.showError(String.join("\n", errors));
        }
    }

    void runLocked() {
        phase1InRequestProcessor();
    }

    @Override
    void failed(RuntimeException ex) {
        Dialogs.showError(name + ": " + ex.getMessage());
    }
}
