/*
 * Static registry of deployed shared configurations. They are held in the confs set and loaded
 * lazily by readConfigurations from files in a folder of the platform's config filesystem. Each
 * file is parsed and license-checked, then installed and updated under a progress bar, after which
 * the active configuration is restored from preferences. addConfiguration downloads a
 * configuration's XML from its URL. update reconciles the set with the handler list from the
 * options panel. setActiveConfiguration closes and opens projects to match the chosen
 * configuration. Access to confs and the active configuration mostly synchronizes on ACCESS_LOCK.
 */
package com.im.workbench.project.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.im.commons.ui.Dialogs;
import com.im.df.api.friend.commons.IJCLicenses;
import com.im.workbench.project.WBProject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.dom4j.DocumentException;
import org.netbeans.api.progress.ProgressHandle;
import org.netbeans.api.progress.ProgressHandleFactory;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.RequestProcessor;

public final class Configurations {

    private static final Logger LOG = Logger.getLogger(Configurations.class.getName());

    /**
     * Cached result of getFolder; it is volatile so a value created on one thread is seen by
     * others, and tests may preset it.
     */
    @VisibleForTesting
    static volatile FileObject folder;

    private static final String SYSTEM_FS_FOLDER = "IJC/configurations";
    private static final String CONFIGURATION_FOLDER = "SharedConfigurations";

    /**
     * Null means the saved configurations have not been read yet; readConfigurations assigns it
     * once, and every public reader calls readConfigurations first.
     */
    @VisibleForTesting
    static Set<Configuration> confs;
    static final String CODEBASE_ATTR = "confCodebase";
    static final String CONF_ID_ATTR = "confId";
    static final String ACTIVE_CONFIGURATION_SYS_PROP_NAME =
            "ijc.active.configuration";
    /** !use only for test purposes! */
    @VisibleForTesting
    public static boolean ignoreLicenseSettings = false;
    /**
     * Guards confs, activeConfiguration and the network download in addConfiguration; Java
     * monitors are reentrant, so the nested calls made while holding it do not block.
     */
    private static final Object ACCESS_LOCK = new Object();
    /**
     * System property name to selectively disable project restore on IJC restart
     */
    static final String DISABLE_RESTORING_PROJECTS_ON_IJC_RESTART =
            "ijc.disable.restoring.project";

    /**
     * Created on first call to getRequestProcessor; ConfigurationPanel.store posts the update work
     * here.
     */
    private static volatile RequestProcessor requestProcessor;

    /**
     * Set only through setActiveConfiguration and cleared by removeConfiguration when that
     * configuration is removed; it is read without the lock.
     */
    private static Configuration activeConfiguration;
    /**
     * Preference key holding the active configuration's codebase so readActiveConfiguration can
     * restore it after the registry is read.
     */
    private static final String ACTIVE_CONF_URL_PROP =
            "Configurations.active.conf";

    /**
     * Forces the lazy read, then returns a read-only view of the live set, so later additions or
     * removals show through it.
     */
    public static Set<Configuration> getDeployedConfigurations() {
        readConfigurations();
        return Collections.unmodifiableSet(confs);
    }

    /**
     * Active-configuration mode is switched on only by the system property; Boolean.getBoolean
     * treats an absent or non-"true" value as false.
     */
    public static boolean isActiveConfiguration() {
        return Boolean.getBoolean(ACTIVE_CONFIGURATION_SYS_PROP_NAME);
    }

    public static Configuration getActiveConfiguration() {
        return activeConfiguration;
    }

    /**
     * The switch is skipped when the same instance is already active, when active-configuration
     * mode is off, or when project restore is disabled. In all three cases the field and the
     * stored preference stay unchanged.
     */
    public static void setActiveConfiguration(
            Configuration activeConfiguration) {
        synchronized (ACCESS_LOCK) {
            if (Configurations.activeConfiguration == activeConfiguration ||
                    !isActiveConfiguration() || isDisableRestoringProjects()) {
                return;
            }

            Set<Project> openedProjects =
                    new HashSet(Arrays.asList(OpenProjects.getDefault().
                    getOpenProjects()));
            // The field is assigned before any project work, so a failure while closing or opening
            // projects still leaves this configuration marked active.
            Configurations.activeConfiguration = activeConfiguration;
            Set<Project> confProjects = new HashSet<Project>();
            for (PrjConf conf : activeConfiguration.getPrjConfs()) {
                Project prj = conf.getProject();
                if (prj != null) {
                    confProjects.add(prj);
                }
            }
            // Set arithmetic decides which projects change. For example, with A and B open and the
            // configuration listing B and C, projectsToOpen becomes {C} and openedProjects becomes
            // {A}, so A is closed, B stays open and C is opened.
            Set<Project> projectsToOpen = new HashSet<>(confProjects);
            projectsToOpen.removeAll(openedProjects);
            openedProjects.removeAll(confProjects);
            OpenProjects.getDefault().close(openedProjects.toArray(new
                    Project[0]));
            if (!projectsToOpen.isEmpty()) {
                for (Project prj : projectsToOpen) {
                    WBProject wbPrj = prj.getLookup().lookup(WBProject.class);
                    if (wbPrj != null) {
                        // Each project's lock file is deleted before opening, so a lock left from
                        // an earlier session does not get in the way of the open.
                        wbPrj.deleteLockFile();
                    }
                }
                OpenProjects.getDefault().open(projectsToOpen.
                        toArray(new Project[0]), false);
            }
            NbPreferences.forModule(Configurations.class).put(
                    ACTIVE_CONF_URL_PROP, activeConfiguration.getCodebase()
            );
        }
    }

    public static Configuration getDeployedConfiguration(String url) {
        readConfigurations();
        // The URL is normalised first, so spellings of the same codebase that unifyCodebase maps
        // together find the same entry.
        url = Configuration.unifyCodebase(url);
        synchronized (ACCESS_LOCK) {
            for (Configuration configuration : confs) {
                if (configuration.getCodebase().equals(url)) {
                    return configuration;
                }
            }
        }
        return null;
    }

    public static boolean isDemoConfiguration(String urlVal) {
        return urlVal.startsWith("http://www.demo-vendor.example");
    }

    /**
     * Passes when the license check is switched off for tests, when the shared-projects license is
     * present, or when the URL is a demo configuration. Otherwise it returns false and, if notify
     * is set, queues a dialog on the event thread offering to delete every saved configuration
     * file.
     */
    static boolean checkLicense(String urlVal, boolean notify) {
        if (!ignoreLicenseSettings && !IJCLicenses.hasSharedProjectsLicense() &&
                !isDemoConfiguration(urlVal)) {
            // The fresh Exception is logged only to record the calling stack trace of the failed
            // check.
            LOG.log(Level.INFO, "Invalid license", new Exception());
            if (notify) {
                final NotifyDescriptor nd =
                        new NotifyDescriptor.Message(
                        NbBundle.getMessage(Configurations.class,
                        "Configurations.msg.missingLicense"));
                final JButton removeProjectsButton =
                        new JButton(NbBundle.
                        getMessage(Configurations.class,
                        "Configutations.button.Remove_All_Shared_Projects"));
                removeProjectsButton.setToolTipText(
                        NbBundle.getMessage(Configurations.class,
                        "Configurations.button.removeConfigurationsTooltip"));
                nd.setOptions(new Object[]{removeProjectsButton, NotifyDescriptor.CLOSED_OPTION});
                SwingUtilities.invokeLater(new Runnable() {

                    public void run() {
                        DialogDisplayer.getDefault().notify(nd);
                        if (nd.getValue() == removeProjectsButton) {
                            try {
                                // Deleting the files in the config-filesystem folder removes the
                                // saved configurations from disk, so the next readConfigurations
                                // finds none; the in-memory set is left as it is.
                                for (FileObject fo : getSFSFolder().
                                        getChildren()) {
                                    fo.delete();
                                }
                            } catch (IOException ex) {
                                LOG.log(Level.INFO, null, ex);
                            }
                        }
                    }
                });
            }
            return false;
        }
        return true;
    }

    /**
     * Reuses an already deployed configuration for the URL, or downloads and installs a new one.
     * Projects open at install only outside active-configuration mode, because in that mode
     * setActiveConfiguration opens them instead.
     */
    public static Configuration addAndOpenConfiguration(String urlVal) {
        Configuration conf = getDeployedConfiguration(urlVal);
        if (conf == null) {
            conf = addConfiguration(urlVal, !isActiveConfiguration());
        }
        if (conf != null) {
            setActiveConfiguration(conf);
        }
        return conf;
    }

    /**
     * Returns the newly installed configuration, or null when the license check fails, parsing
     * yields nothing, it is already deployed, or I/O fails. Only a read timeout the user chooses
     * to retry goes around the loop again.
     */
    public static Configuration addConfiguration(String urlVal, boolean open) {
        if (!checkLicense(urlVal, true)) {
            return null;
        }
        readConfigurations();
        while (true) {
            try {
                // The lock is held across the network connection and the download, so other
                // registry calls wait until the download ends or times out.
                synchronized (ACCESS_LOCK) {
                    URL url = new URL(urlVal);
                    URLConnection connection = url.openConnection();
                    connection.setConnectTimeout(Configuration.getURLTimeout());
                    connection.setReadTimeout(Configuration.getURLTimeout());
                    InputStream xmlIs = connection.getInputStream();
                    try {
                        Configuration conf = Configuration.parse(xmlIs, urlVal,
                                -1);
                        if (conf != null) {
                            // Duplicates are decided by Configuration equality within the set; a
                            // duplicate is logged and yields null rather than the existing
                            // instance.
                            if (confs.contains(conf)) {
                                LOG.log(Level.INFO, "already contains configuration {0}",
                                        conf.getCodebase());
                                return null;
                            }
                            confs.add(conf);
                            conf.install(open);
                            return conf;
                        }
                        LOG.log(Level.INFO, "Configuration {0} was not installed.",
                                urlVal);
                    } catch (DocumentException ex) {
                        Configuration.infoException(ex);
                    } finally {
                        xmlIs.close();
                    }
                }
            } catch (SocketTimeoutException ste) {
                // The log entry is skipped when the WBProject.ignore.lock system property is set;
                // the retry dialog is still shown.
                if (System.getProperty("WBProject.ignore.lock") == null) {
                    LOG.log(Level.INFO, ste.getMessage(), ste);
                }
                // A true answer from the timeout dialog restarts the whole download; any other
                // outcome falls through to break and returns null.
                if (Configuration.showTimeOutDialog(urlVal)) {
                    continue;
                }
            } catch (IOException ex) {
                Configuration.infoException(ex);
            }
            break;
        }
        return null;
    }

    public static void showMissingLicense() {
        Dialogs.showInfo(
                NbBundle.getMessage(Configurations.class,
                "Configurations.msg.missingLicense"));
    }

    /**
     * The configuration leaves the set only if conf.remove() succeeds; on IOException it is logged
     * and stays deployed and, if active, stays active.
     */
    static void removeConfiguration(Configuration conf) {
        readConfigurations();
        synchronized (ACCESS_LOCK) {
            try {
                conf.remove();
                confs.remove(conf);
                if (activeConfiguration == conf) {
                    activeConfiguration = null;
                }
            } catch (IOException ex) {
                LOG.log(Level.INFO, null, ex);
            }
        }
    }

    /**
     * Creates the folder under the config root if it does not exist yet, so callers can always
     * list its children.
     */
    static FileObject getSFSFolder() throws IOException {
        FileObject sfsRoot = FileUtil.getConfigRoot();
        return FileUtil.createFolder(sfsRoot, SYSTEM_FS_FOLDER);
    }

    /**
     * Runs only once: after confs is assigned, later calls return at once. The lock is held for
     * the whole scan, install and update pass, so concurrent callers block until it ends.
     */
    public static void readConfigurations() {
        synchronized (ACCESS_LOCK) {
            if (confs != null) {
                return;
            }
            // Cleared after the first license failure, so a scan with several unlicensed files
            // shows the dialog only once.
            boolean notifyMissingLicense = true;
            // confs is assigned before scanning, so the nested getDeployedConfigurations calls
            // below see it non-null and do not recurse into a second read.
            confs = new HashSet<Configuration>();
            try {
                FileObject sfsFolder = getSFSFolder();
                for (FileObject fo : sfsFolder.getChildren()) {
                    if (fo.isData()) {
                        InputStream is = fo.getInputStream();
                        try {
                            // A missing id attribute makes parseInt throw NumberFormatException;
                            // that file is skipped like an unparsable one.
                            int confId = Integer.parseInt((String) fo.
                                    getAttribute(CONF_ID_ATTR));
                            String confCodebase =
                                    (String) fo.getAttribute(CODEBASE_ATTR);
                            Configuration conf =
                                    Configuration.parse(is, confCodebase,
                                    confId);
                            if (!checkLicense(confCodebase,
                                    notifyMissingLicense)) {
                                // close projects
                                notifyMissingLicense = false;
                                for (PrjConf prjConf : conf.getPrjConfs()) {
                                    Project project = prjConf.getProject();
                                    if (project != null) {
                                        OpenProjects.getDefault().
                                                close(new Project[]{project});
                                    }
                                }
                            } else {
                                if (conf != null) {
                                    confs.add(conf);
                                }
                            }
                        } catch (DocumentException | NumberFormatException ex) {
                            LOG.log(Level.INFO, null, ex);
                        } finally {
                            is.close();
                        }
                    }
                }
                // Projects open at install only outside active-configuration mode and when restore
                // is not disabled; in active mode readActiveConfiguration opens the active
                // configuration's projects afterwards.
                boolean open = !isActiveConfiguration() &&
                        !isDisableRestoringProjects();
                String msg =
                        NbBundle.getMessage(Configurations.class,
                        "Configurations.msg.updatingProgress");
                ProgressHandle handle = ProgressHandleFactory.createHandle(msg);
                try {
                    // The count of loaded configurations sets the progress bar's work units, and
                    // each configuration advances it by one.
                    handle.start(getDeployedConfigurations().size());
                    int progress = 0;
                    for (Configuration conf : getDeployedConfigurations()) {
                        String prMsg =
                                NbBundle.
                                getMessage(Configurations.class,
                                "Configurations.msg.progressStatus",
                                conf.getCodebase());
                        progress++;
                        handle.progress(prMsg, progress);
                        conf.install(open);
                        conf.existsOnServer();
                        conf.update(!isDisableRestoringProjects());
                    }
                } finally {
                    handle.finish();
                }
                // Runs last, after every configuration is installed, so the stored active codebase
                // can be matched against the complete set.
                readActiveConfiguration();
            } catch (IOException ex) {
                LOG.log(Level.INFO, null, ex);
            }
        }
    }

    /**
     * Lazily creates the SharedConfigurations folder under the user directory, falling back to the
     * home directory when that property is unset, and caches it in folder.
     */
    static FileObject getFolder() throws IOException {
        if (folder == null) {
            String rootFolderName = System.getProperty("netbeans.user");
            if (rootFolderName == null) {
                LOG.info("Userdir doesn't exist");
                rootFolderName = System.getProperty("user.home");
            }
            FileObject rootFolder = FileUtil.toFileObject(new File(rootFolderName));
            folder = FileUtil.createFolder(rootFolder, CONFIGURATION_FOLDER);
        }
        return folder;
    }

    /**
     * Reconciles deployed configurations with the edited handler list. A deployed configuration
     * whose handler is not in the list is removed. One whose handler matches with the same
     * codebase is updated and taken out of the list. Whatever handlers remain afterwards are added
     * as new configurations.
     */
    static void update(List<ConfigurationHandler> handlers) {
        ProgressHandle handle = ProgressHandleFactory.createHandle(
                NbBundle.getMessage(Configurations.class,
                "Configurations.progress.updateConfs"));
        handle.start();
        try {
            // A copy is iterated because removeConfiguration changes confs during the loop.
            Set<Configuration> deployedConfs =
                    new HashSet<Configuration>(getDeployedConfigurations());
            for (Configuration conf : deployedConfs) {
                ConfigurationHandler handler = conf.getHandler();
                int index = handlers.indexOf(handler);
                if (index == -1) {
                    removeConfiguration(conf);
                } else {
                    ConfigurationHandler newHandler = handlers.get(index);
                    // If the handlers are equal but their codebases differ, the entry stays in the
                    // list and is added below as a new configuration.
                    if (newHandler.getCodebase().equals(handler.getCodebase())) {
                        conf.update(true);
                        handlers.remove(index);
                    }
                }
            }
            // Outside active-configuration mode new configurations open their projects on install;
            // in active mode they do not.
            boolean open = !isActiveConfiguration();
            for (ConfigurationHandler newHandler : handlers) {
                addConfiguration(newHandler.getCodebase(), open);
            }
        } finally {
            handle.finish();
        }

    }

    /**
     * Restores the active configuration from the stored codebase only in active-configuration mode
     * and only when that codebase is still deployed; otherwise nothing changes.
     */
    private static void readActiveConfiguration() {
        if (isActiveConfiguration()) {
            String confUrl =
                    NbPreferences.forModule(Configurations.class).
                    get(ACTIVE_CONF_URL_PROP, null);
            if (confUrl != null) {
                Configuration conf = getDeployedConfiguration(confUrl);
                if (conf != null) {
                    setActiveConfiguration(conf);
                }
            }
        }
    }

    public static RequestProcessor getRequestProcessor() {
        if (requestProcessor == null) {
            requestProcessor = new RequestProcessor(Configurations.class);
        }
        return requestProcessor;
    }

    /**
     * The system property wins when it is true; otherwise the module preference written by the
     * options panel decides, defaulting to false.
     */
    public static boolean isDisableRestoringProjects() {
        boolean val = Boolean.getBoolean(DISABLE_RESTORING_PROJECTS_ON_IJC_RESTART);
        if (!val) {
            val =
                    NbPreferences.forModule(Configurations.class).getBoolean(
                    DISABLE_RESTORING_PROJECTS_ON_IJC_RESTART,
                    false);
        }
        return val;
    }

    /**
     * Writes only the system property, not the preference, so the setting lasts for this session
     * and is lost on restart.
     */
    public static void setDisableRestoringProjects(boolean disableRestoringProjects) {
        System.setProperty(DISABLE_RESTORING_PROJECTS_ON_IJC_RESTART,
                String.valueOf(disableRestoringProjects));
    }

    private Configurations() {
    }
}
