/*
 * Hooks module start and stop for workbench projects. On start, work waits until the main window
 * is ready, then moves off the UI thread onto the configurations request processor. Stopping goes
 * through the open projects, saving and then shutting down each WBProject.
 */
package com.im.workbench.project;

import com.im.workbench.project.configuration.Configurations;

import java.util.concurrent.Callable;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.windows.WindowManager;

public final class WBProjectModule implements Runnable {

    private static final Logger LOG = Logger.getLogger(WBProjectModule.class.getName());

    @Override
    public void run() {
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
            public void run() {
                Configurations.getRequestProcessor().post(new Runnable() {

                    public void run() {
                        // Configurations are read before the startup window starts, in the same
                        // background task.
                        Configurations.readConfigurations();
                        StartupWindowInstaller.start();
                    }
                });
            }
        });
    }

    public static final class Stopping implements Callable {

        public Object call() throws Exception {
            Project[] prjs = OpenProjects.getDefault().getOpenProjects();
            // Projects of other types are skipped.
            for (Project prj : prjs) {
                if (prj instanceof WBProject) {
                    LOG.log(Level.INFO, "Closing project: {0}", prj.getProjectDirectory().getPath());
                    ((WBProject) prj).saveProject();
                    ((WBProject) prj).shutDownProject();
                }
            }
            // Returns TRUE whatever projects were found.
            return Boolean.TRUE;
        }
    }
}
