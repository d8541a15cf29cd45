/*
 * Lets the user pick a project folder in a file chooser and opens that project. It can first close
 * all open projects and offer to remove the lock of a locked WBProject. performAction builds the
 * chooser through createProjectChooser, which adds a directory-only filter, a file view and an
 * accessory. The file view hands icon work to an executor that performAction creates and shuts
 * down. The chooser's current directory is saved in module preferences and becomes the starting
 * folder next time.
 */
package com.im.workbench.project.simpleview;

import com.google.common.collect.Maps;
import com.im.commons.ui.util.CommonImageUtilities;
import com.im.workbench.project.WBProject;

import java.awt.Image;
import java.io.File;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.prefs.Preferences;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileView;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.ProjectManager;
import org.netbeans.api.project.ProjectUtils;
import org.netbeans.api.project.ui.OpenProjects;
import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.HelpCtx;
import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.Utilities;
import org.openide.util.actions.CallableSystemAction;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/**
 * Action to Open a project.
 *
 */
public final class OpenProjectAction extends CallableSystemAction {

    /**
     * Suffix of the preference key that stores the last opened project dir path.
     */
    private static final String LAST_OPENED_DIR = ".last.opened.dir";

    /**
     * The executor lives only for this call. Both exit paths shut it down, which lets already
     * submitted icon loads finish but refuses new ones.
     */
    @Override
    public void performAction() {
        // executor used by the chooser to load icons asynchronously
        final ExecutorService executor = Executors.newCachedThreadPool();
        JFileChooser fileChooser = createProjectChooser(executor);
        if (fileChooser.showOpenDialog(WindowManager.getDefault().getMainWindow()) == JFileChooser.APPROVE_OPTION) {
            FileObject fo = FileUtil.toFileObject(fileChooser.getSelectedFile());
            // FileOwnerQuery maps the chosen folder to the project that owns it.
            Project prj = FileOwnerQuery.getOwner(fo);

            // close all previously opened projects
            final ProjectChooserAccessory accessory = (ProjectChooserAccessory) fileChooser.getAccessory();
            final OpenProjects openProjects = OpenProjects.getDefault();
            // The accessory's setting decides whether every open project is closed. This happens
            // before the lock prompt, so projects stay closed even if that prompt is then
            // dismissed.
            if (accessory.isClosePreviousProjects()) {
                openProjects.close(openProjects.getOpenProjects());
            }

            // ask whether to remove the lock if the project is locked
            if (prj instanceof WBProject) {
                WBProject wbprj = (WBProject) prj;
                if (wbprj.isLocked()) {
                    final ProjectInformation prjInf = ProjectUtils.getInformation(wbprj);

                    NotifyDescriptor desc = new NotifyDescriptor.Confirmation(NbBundle.getMessage(
                            OpenProjectAction.class, "OpenProjectAction.msg.lockedProject",
                            prjInf.getName()));	// NOI18N
                    final JButton button = new JButton(NbBundle.getMessage(
                            OpenProjectAction.class, "OpenProjectAction.lbl.removeLock"));	// NOI18N
                    // Only the remove-lock button proceeds. Choosing the closed option or
                    // dismissing the dialog leaves the lock in place and aborts the open.
                    desc.setOptions(new Object[]{button, NotifyDescriptor.CLOSED_OPTION});

                    DialogDisplayer.getDefault().notify(desc);
                    if (desc.getValue() == button) {
                        wbprj.deleteLockFile();
                    } else {
                        executor.shutdown();
                        return;
                    }
                }
            }
            // The false argument means subprojects are not opened along with this project.
            openProjects.open(new Project[]{prj}, false);
            // Brings the simple project view forward and activates it after the project is opened.
            TopComponent win = SimpleProjectViewTopComponent.findInstance();
            win.open();
            win.requestActive();
            // store last opened project dir in the prefs
            Preferences prefs = NbPreferences.forModule(ProjectChooserAccessory.class);
            // Stores the folder the user was browsing, not the selected project folder.
            // getLastOpenProjectDir reads the same key.
            prefs.put(OpenProjectAction.class.getName() + LAST_OPENED_DIR, fileChooser.getCurrentDirectory().getAbsolutePath());

        }
        executor.shutdown();
    }

    @Override
    public String getName() {
        return NbBundle.getMessage(OpenProjectAction.class, "CTL_OpenProject");
    }

    protected String iconResource() {
        return "com/im/workbench/project/resources/openProject.png";
    }

    @Override
    protected void initialize() {
        super.initialize();
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    /**
     * Returning false makes performAction run on the invoking thread, so the modal chooser and
     * confirmation dialog block there until they are answered.
     */
    @Override
    protected boolean asynchronous() {
        return false;
    }

    /**
     * The caller owns the executor. The file view submits icon loads to it, so it must keep
     * running while the chooser is shown and be shut down afterwards.
     */
    public static JFileChooser createProjectChooser(ExecutorService executor) {
        // Clear the cache of directories known not to be projects.
        ProjectManager.getDefault().clearNonProjectCache();
        JFileChooser chooser = new ProjectFileChooser();
        File currDir = getLastOpenProjectDir();
        chooser.setCurrentDirectory(currDir);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if ("GTK".equals(UIManager.getLookAndFeel().getID())) {
            chooser.putClientProperty("GTKFileChooser.showDirectoryIcons", Boolean.TRUE);
        }
        chooser.setApproveButtonText(NbBundle.getMessage(OpenProjectAction.class, "OpenProject.aproveButtonText"));
        chooser.setDialogTitle(NbBundle.getMessage(OpenProjectAction.class, "OpenProject.dialogTitle"));
        // With the accept-all filter removed, ProjectDirFilter is the only filter and plain files
        // are not listed.
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.setFileFilter(ProjectDirFilter.INSTANCE);
        // Icons for listed folders come from this view, which loads them on the executor instead
        // of the event thread.
        chooser.setFileView(new ProjectFileView(chooser, executor));
        ProjectChooserAccessory accessory = new ProjectChooserAccessory(chooser);
        chooser.setAccessory(accessory);
        return chooser;
    }

    /**
     * Called from ProjectIconLoader on an executor thread. For example, on Unix /home has the
     * parent /, whose parent is null, so /home is reported as no project without asking
     * ProjectManager.
     */
    private static boolean isProjectDir(File dir) {
        boolean retVal = false;
        if (dir != null) {
            FileObject fo = convertToValidDir(dir);
            if (fo != null) {
                // On Unix, a directory directly below the root is assumed
                // not to be a project, so the file system is not consulted.
                if (Utilities.isUnix() && (fo.getParent() != null) && (fo.getParent().getParent() == null)) {
                    retVal = false;
                } else {
                    retVal = ProjectManager.getDefault().isProject(fo);
                }
            }
        }
        return retVal;
    }

    /**
     * Returns null for file-system roots, such as / or C:\, which have no parent. It also returns
     * null for anything that is not an existing directory. Otherwise it returns the normalized
     * FileObject.
     */
    private static FileObject convertToValidDir(File f) {
        File testFile = new File(f.getPath());
        if ((testFile == null) || (testFile.getParent() == null)) { //ensure the selection is not a disk
            return null;
        }
        if (!testFile.isDirectory()) { //ensure the file is not a file
            return null;
        }
        return FileUtil.toFileObject(FileUtil.normalizeFile(f));
    }

    /**
     * The key is this class's fully qualified name followed by the suffix. With no stored value,
     * the platform's default projects folder is the start point.
     */
    private static File getLastOpenProjectDir() {
        Preferences prefs = NbPreferences.forModule(ProjectChooserAccessory.class);
        String dir = prefs.get(OpenProjectAction.class.getName() + LAST_OPENED_DIR, null);
        return dir == null ? ProjectChooser.getProjectsFolder() : new File(dir);
    }

    /**
     * Approves only a folder that contains a .wbproject subfolder. For any other folder, such as
     * /work/foo without /work/foo/.wbproject, setCurrentDirectory falls back to the nearest
     * existing ancestor. The chooser therefore navigates into /work/foo instead of closing.
     */
    private static class ProjectFileChooser extends JFileChooser {

        @Override
        public void approveSelection() {
            File dir = new File(getSelectedFile(), ".wbproject"); // NOI18N
            if (dir.isDirectory()) {
                super.approveSelection();
            } else {
                setCurrentDirectory(dir);
            }
        }
    }

    /**
     * Accepts every directory except a CVS metadata folder, which is recognized by its name and an
     * Entries file inside it. The single shared INSTANCE is used as the chooser's filter.
     */
    private static class ProjectDirFilter extends FileFilter {

        private static final FileFilter INSTANCE = new ProjectDirFilter();

        @Override
        public boolean accept(File f) {
            if (f.isDirectory()) {
                if ("CVS".equalsIgnoreCase(f.getName()) && new File(f, "Entries").exists()) { //NOI18N
                    return false;
                }
                return true;
            }
            return false;
        }

        @Override
        public String getDescription() {
            return NbBundle.getMessage(OpenProjectAction.class, "OpenProject.description");
        }
    }

    /**
     * getIcon runs on the event thread and touches the disk only through exists(). The first
     * request for a file caches a wait icon and queues one ProjectIconLoader. Later requests
     * return that same ImageIcon, which the loader updates in place. The cache is never cleared
     * and lasts as long as this view.
     */
    private static class ProjectFileView extends FileView {

        private JFileChooser chooser;
        private final ExecutorService executor;
        // original icons
        private static final Image PROJECT_ICON = ImageUtilities.loadImage("com/im/workbench/project/resources/project.png");
        // cached icons for loaded files, so icons are not loaded in EDT each time
        private final Map<File, ImageIcon> imageCache = Maps.newHashMap();

        public ProjectFileView(JFileChooser chooser, ExecutorService executor) {
            this.chooser = chooser;
            this.executor = executor;
        }

        @Override
        public Icon getIcon(File file) {
            // naively assume non-existing file is broken link
            if (!file.exists()) {
                // A null icon lets the look and feel supply its default icon.
                return null;
            }
            ImageIcon icon = imageCache.get(file);
            if (icon == null) {
                icon = CommonImageUtilities.getWaitIcon();
                imageCache.put(file, icon);
                executor.submit(new ProjectIconLoader(icon, file, chooser));
            }
            return icon;
        }
    }

    /**
     * Decides off the event thread whether the folder is a project. A project folder gets the
     * shared project icon; any other file gets the system icon.
     */
    private static class ProjectIconLoader implements Runnable {

        private final ImageIcon icon;
        private final File file;
        private final JFileChooser chooser;

        public ProjectIconLoader(ImageIcon icon, File file, JFileChooser chooser) {
            this.icon = icon;
            this.file = file;
            this.chooser = chooser;
        }

        @Override
        public void run() {
            File f = FileUtil.normalizeFile(file);
            Image newImage;
            if (OpenProjectAction.isProjectDir(f)) {
                newImage = ProjectFileView.PROJECT_ICON;
            } else {
                Icon originalIcon = chooser.getFileSystemView().getSystemIcon(f);
                newImage = ImageUtilities.icon2Image(originalIcon);
            }
            // The ImageIcon is shared with the chooser, so it is changed only on the event thread.
            // The repaint makes the new image replace the wait icon.
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    icon.setImage(newImage);
                    chooser.repaint();
                }
            });
        }
    }
}
