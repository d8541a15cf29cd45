/*
 * Describes one shared project inside a configuration: its name, the URL of its packaged zip, its
 * version, and the folder under the configuration where it is installed. update downloads the zip
 * into a temp file and unpacks it into a temporary folder under the configuration. It then merges
 * the server and project folders into the installed project folder inside one file-system atomic
 * action. getProject resolves and caches the platform project that owns the installed folder, and
 * getPrjConf finds the entry for a given project across all deployed configurations. Two entries
 * are equal when their names are equal, whatever their URL, version or configuration.
 */
package com.im.workbench.project.configuration;

import com.im.commons.ui.Dialogs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.netbeans.api.project.FileOwnerQuery;
import org.netbeans.api.project.Project;
import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;

public class PrjConf {

    private static final Logger LOG = Logger.getLogger(PrjConf.class.getName());
    /**
     * Replaced together with version by update when new data is passed in.
     */
    private String prjUrl;
    private final String name;
    private String version;
    private Project project;
    private final Configuration configuration;
    private static final String WB_PROJECT_FOLDER = ".wbproject";

    public PrjConf(String prjUrl, String name, String version, Configuration configuration) {
        this.prjUrl = prjUrl;
        this.name = name;
        this.version = version;
        this.configuration = configuration;
    }

    /**
     * Copies the name, URL and version from another entry but binds the copy to the given
     * configuration.
     */
    public PrjConf(PrjConf prjConf, Configuration configuration) {
        this.prjUrl = prjConf.prjUrl;
        this.name = prjConf.name;
        this.version = prjConf.version;
        this.configuration = configuration;
    }

    /**
     * With a null argument, the current URL is downloaded again unchanged. The loop repeats only
     * after a connect or read timeout that the user chooses to retry; success or any other failure
     * ends it after one pass.
     */
    public void update(PrjConf prjConf) {
        while (true) {
            try {
                if (prjConf != null) {
                    // Logged before the fields change, so the line shows the old version and then
                    // the new one.
                    Configuration.LOG.info("Shared project '" + getName() + "' updated: version: " + getVersion() + "->" + prjConf.getVersion());
                    this.prjUrl = prjConf.getPrjUrl();
                    this.version = prjConf.getVersion();
                }
                String prefix = name + "prefix";
                // createTempFile needs a prefix of at least three characters, and name plus
                // "prefix" has at least six. For example, name "demo" gives "demoprefix" as both
                // prefix and suffix.
                File zipFile = File.createTempFile(prefix, prefix);
                URLConnection urlConnection = new URL(prjUrl).openConnection();
                int timeOut = Configuration.getURLTimeout();
                // The same timeout applies to connecting and to each read; going over it raises
                // SocketTimeoutException, which is caught below.
                urlConnection.setConnectTimeout(timeOut);
                urlConnection.setReadTimeout(timeOut);
                try (InputStream is = urlConnection.getInputStream();
                        OutputStream os = new FileOutputStream(zipFile)) {
                    FileUtil.copy(is, os);
                }
                FileObject tmpFolder = FileUtil.createFolder(configuration.getFolder(), "conf_tmp_folder");
                // Creating and then deleting the project's temp folder removes anything left from
                // an earlier run, so the next line starts from an empty folder.
                FileUtil.createFolder(tmpFolder, name).delete();
                FileObject prjTmpFolder = FileUtil.createFolder(tmpFolder, name);
                extractFile(zipFile, FileUtil.toFile(prjTmpFolder));
                zipFile.delete();
                mergeProjectFolder(prjTmpFolder);
                // Reached only after a successful merge; an exception skips this deletion.
                tmpFolder.delete();
            } catch (SocketTimeoutException ste) {
                // connect or read timeout, the user may retry
                if (getConfiguration().showTimeOutDialog()) {
                    // Retries the whole download and unpack; if the dialog returns false, the loop
                    // ends without any further message.
                    continue;
                }
            } catch (IOException ex) {
                Configuration.LOG.log(Level.INFO, ex.getMessage(), ex);
                // The exception message is appended to the localized text shown to the user.
                Dialogs.showInfo(NbBundle.getMessage(PrjConf.class, "MSG_Project_installation_failed", getName()) + ex.getMessage());
            }
            break;
        }
    }

    public String getName() {
        return name;
    }

    public String getPrjUrl() {
        return prjUrl;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Cached after the first non-null lookup. While the installed folder is missing, the result
     * stays null and the lookup is tried again on the next call. An IOException is logged and also
     * gives null.
     */
    public Project getProject() {
        if (project == null) {
            try {
                FileObject folder = configuration.getFolder();
                if (folder != null) {
                    FileObject fo = folder.getFileObject(name);
                    if (fo != null) {
                        project = FileOwnerQuery.getOwner(fo);
                    }
                }
            } catch (IOException ioe) {
                LOG.log(Level.INFO, null, ioe);
            }
        }
        return project;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    /**
     * Copies a file, or a folder recursively, into targetFolder under the given name. A file
     * overwrites one of the same name, and a folder standing in its way is deleted first. Files
     * already in a target folder that the source lacks are kept.
     */
    private void copyFile(FileObject srcFile, FileObject targetFolder, String name) throws IOException {
        if (!srcFile.isFolder()) {
            // check directories with the same name
            FileObject fo = targetFolder.getFileObject(name);
            if (fo != null && fo.isFolder()) {
                fo.delete();
            }
            FileObject newFo = FileUtil.createData(targetFolder, name);
            try (InputStream is = srcFile.getInputStream()) {
                FileLock lock = newFo.lock();
                try (OutputStream os = newFo.getOutputStream(lock)) {
                    try {
                        FileUtil.copy(is, os);
                    } finally {
                        lock.releaseLock();
                    }
                }
            }
        } else {
            FileObject newFolder = FileUtil.createFolder(targetFolder, name);
            for (FileObject fo : srcFile.getChildren()) {
                copyFile(fo, newFolder, fo.getNameExt());
            }
        }
    }

    /**
     * Entries are written in the order the zip lists them.
     */
    private void extractFile(File zipFile, File tmpDir) throws IOException {
        try (ZipFile zf = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                try (InputStream entryIs = zf.getInputStream(entry)) {
                    createFile(tmpDir, entry.getName(), entryIs);
                }
            }
        }
    }

    private static void createFile(File installDir, String name, InputStream entryIs) throws IOException {
        // Names ending with "/" are directory entries and only create folders.
        if (name.endsWith("/")) {
            File dir = resolveEntry(installDir, name);
            dir.mkdirs();
            if (entryIs != null) {
                entryIs.close();
            }
        } else {
            File file = resolveEntry(installDir, name);
            LOG.log(Level.FINE, "Extract file: {0}", file.getName());
            // a zip need not list the folders of its files
            file.getParentFile().mkdirs();
            try (OutputStream os = new FileOutputStream(file)) {
                FileUtil.copy(entryIs, os);
            }
        }
    }

    /**
     * Resolves an entry name against installDir and rejects any name that lands outside it.
     * Example: installDir /tmp/p with name "../q/a.txt" gives /tmp/q/a.txt, which does not start
     * with /tmp/p, so an IOException is thrown. Path.startsWith compares whole name parts, so
     * /tmp/pp is rejected too.
     */
    private static File resolveEntry(File installDir, String name) throws IOException {
        File base = installDir.getCanonicalFile();
        File target = new File(installDir, name).getCanonicalFile();
        if (!target.toPath().startsWith(base.toPath())) {
            throw new IOException("Zip entry is outside of the target folder: " + name);
        }
        return target;
    }

    /**
     * Replaces the project's .server content with the zip's and copies the zip's .wbproject folder
     * over the installed one, all in one atomic action on the project folder's file system. If the
     * zip has no .server folder, nothing is merged, not even .wbproject.
     */
    private void mergeProjectFolder(final FileObject unzipFolder) throws IOException {
        final Object lock = new Object();
        // Handshake flag shared by the caller and the atomic action: the first side to reach the
        // lock sets it, and the second side either notifies or finds it already set. This makes
        // the method return only after the action body has ended, whether runAtomicAction runs it
        // before returning or later on another thread.
        final boolean[] finished = {false};

        getFolder().getFileSystem().runAtomicAction(new FileSystem.AtomicAction() {
            @Override
            public void run() throws IOException {
                try {
                    FileObject zipServerFolder = unzipFolder.getFileObject(".server");
                    if (zipServerFolder == null) {
                        Configuration.LOG.log(Level.INFO, "no server folder in {0},{1}", new Object[]{getName(), unzipFolder});
                        return;
                    }
                    FileObject serverFolder = FileUtil.createFolder(getFolder(), ".server");
                    // Names of the zip's .server children; the loop below deletes entries in the
                    // installed .server folder that have any other name.
                    Set<String> dontDelete = new HashSet<>();
                    for (FileObject zipIjs : zipServerFolder.getChildren()) {
                        dontDelete.add(zipIjs.getNameExt());
                        copyFile(zipIjs, serverFolder, zipIjs.getNameExt());
                    }
                    // remove other ijs file from destination (not in zip file)
                    for (FileObject ijs : serverFolder.getChildren()) {
                        if (!dontDelete.contains(ijs.getNameExt())) {
                            // Example: the installed .server holds a and b, and the zip holds b
                            // and c; afterwards it holds b and c, with b overwritten.
                            FileLock fileLock = ijs.lock();
                            try {
                                ijs.delete(fileLock);
                            } finally {
                                fileLock.releaseLock();
                            }
                        }
                    }
                    // copy the project folder from the zip
                    copyFile(FileUtil.createFolder(unzipFolder, WB_PROJECT_FOLDER),
                            getFolder(), WB_PROJECT_FOLDER);
                } finally {
                    synchronized (lock) {
                        if (finished[0]) {
                            lock.notifyAll();
                        } else {
                            finished[0] = true;
                        }
                    }
                }
            }
        });
        synchronized (lock) {
            if (!finished[0]) {
                try {
                    finished[0] = true;
                    // Only the action's notifyAll ends this wait; an interrupt is logged and the
                    // method returns without waiting further.
                    lock.wait();
                } catch (InterruptedException ex) {
                    LOG.log(Level.INFO, null, ex);
                }
            }
        }
    }

    public FileObject getFolder() throws IOException {
        // Creates the installed project folder under the configuration folder if it does not exist
        // yet.
        return FileUtil.createFolder(configuration.getFolder(), name);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final PrjConf other = (PrjConf) obj;
        // Only the names are compared, matching hashCode below.
        return name == other.name || (name != null && name.equals(other.name));
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Example: a null name gives 17 * 7 = 119; any other name gives 119 plus the name's hash
        // code.
        hash = 17 * hash + (this.name != null ? this.name.hashCode() : 0);
        return hash;
    }

    /**
     * Compares projects by identity and calls getProject on each entry, which may look up and
     * cache that entry's project. Returns the first match, or null if there is none.
     */
    public static PrjConf getPrjConf(Project p) {
        for (Configuration configuration : Configurations.getDeployedConfigurations()) {
            for (PrjConf prjConf : configuration.getPrjConfs()) {
                if (prjConf.getProject() == p) {
                    return prjConf;
                }
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return name;
    }
}
