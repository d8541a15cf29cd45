/*
 * Handles the openUrl command-line option, which requires an argument. Each value runs only once
 * the window system is ready. It is turned into a URLContentImpl through the default factory and
 * executed when the shared-projects license is present or its base URL is a demo configuration.
 * Otherwise the missing-license notice is shown. Malformed values are only logged.
 */
package com.im.workbench.project.url;

import com.im.commons.ui.Dialogs;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.workbench.project.configuration.Configurations;

import java.awt.Frame;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.netbeans.api.sendopts.CommandException;
import org.netbeans.spi.sendopts.Env;
import org.netbeans.spi.sendopts.Option;
import org.netbeans.spi.sendopts.OptionProcessor;
import org.openide.util.NbBundle;
import org.openide.windows.WindowManager;

public class URLOptionProcessor extends OptionProcessor {

    /**
     * Created once by getOptions and then reused, because process reads the supplied values keyed
     * by this same Option instance.
     */
    private Option urlOption;
    private static final Logger LOGGER = Logger.getLogger(URLOptionProcessor.class.getName());

    @Override
    public Set<Option> getOptions() {
        if (urlOption == null) {
            Option opt = Option.requiredArgument(Option.NO_SHORT_NAME, "openUrl");
            urlOption = Option.shortDescription(opt, "com.im.workbench.project.url.Bundle", "MSG_URLOptionsDesc");
        }
        return Collections.singleton(urlOption);
    }

    @Override
    public void process(Env env, Map<Option, String[]> values) throws CommandException {
        String[] args = values.get(urlOption);
        // When there are no values, an info dialog is shown and nothing runs.
        if (args == null || args.length == 0) {
            Dialogs.showInfo(NbBundle.getMessage(URLOptionProcessor.class, "MSG_NoUrlParam"));
        }else{
            // Process all urls
            for (String arg : args) {
                // Each value is scheduled separately, so one malformed URL does not stop the
                // others.
                runAfterInitialization(arg);
            }
        }
    }

    private void runAfterInitialization(final String arg) {
        // Deferred until the window system is ready, since the run uses the main window.
        WindowManager.getDefault().invokeWhenUIReady(new Runnable() {
            @Override
            public void run() {
                // forces repaint of the main window
                Frame mainWindow = WindowManager.getDefault().getMainWindow();
                mainWindow.repaint();
                URLContentFactory factory = URLContentFactory.getDefault();
                URLContentImpl url;
                try {
                    url = (URLContentImpl) factory.createURLContent(arg);
                    // A null from the factory quietly ends the handling of this value.
                    if( url == null ) {
                        return;
                    }
                    // Without the license, a base URL that Configurations treats as a demo
                    // configuration still executes.
                    if(IJCLicenses.hasSharedProjectsLicense() || Configurations.isDemoConfiguration(url.getBaseURL())){
                        url.execute();
                    } else{
                         Configurations.showMissingLicense();
                    }
                } catch (MalformedURLException ex) {
                    LOGGER.log(Level.INFO, ex.getMessage(), ex);
                    ex.getMessage();
                }
            }
        });
    }
}
