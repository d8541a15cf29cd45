package com.im.workbench.project.configuration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.netbeans.api.project.Project;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.StatusDisplayer;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * A shared configuration: the codebase it is fetched from, its version and its shared projects.
 * A deployed one is stored as a file under the system folder IJC/configurations and its projects
 * are unpacked into a folder named by its id under the configurations folder. Equal by codebase.
 */
public final class Configuration {

    static final Logger LOG = Logger.getLogger(Configuration.class.getName());
    static final String DTD_PUBLIC_ID = "//IJC//DTD Shared Projects 1.0//EN";
    private static final String DTD_RESOURCE = "projectConfiguration.dtd";
    private static final String URL_TIMEOUT_PROP = "ijc.configuration.url.timeout";
    private static final int DEFAULT_URL_TIMEOUT = 30000;
    private static final String WB_PROJECT_FOLDER = ".wbproject";
    private final String codebase;
    private int confId;
    private String version;
    /** The file as read, stored as it is on install and update. */
    private byte[] content;
    /** Copy on write, so readers never meet an update half done. */
    private final List<PrjConf> prjConfs = new CopyOnWriteArrayList<PrjConf>();
    private ConfigurationHandler handler;

    private Configuration(String codebase, int confId, String version, byte[] content) {
        this.codebase = codebase;
        this.confId = confId;
        this.version = version;
        this.content = content;
    }

    /**
     * Reads the format that ProjectsTableModel.generate writes. A codebasename attribute in the
     * file wins over the given codebase, and a relative project url is resolved against the
     * codebase. Returns null when the file is not a configuration or a project entry is wrong.
     * The DOCTYPE resolves to the DTD shipped here; no other entity is ever fetched.
     */
    public static Configuration parse(InputStream is, String codebase, int confId) throws DocumentException, IOException {
        // Read in full first, so that exactly the parsed bytes are kept and stored.
        byte[] content = is.readAllBytes();
        SAXReader reader = new SAXReader();
        reader.setEntityResolver(new EntityResolver() {
            @Override
            public InputSource resolveEntity(String publicId, String systemId) {
                InputStream dtd = DTD_PUBLIC_ID.equals(publicId) ? Configuration.class.getResourceAsStream(DTD_RESOURCE) : null;
                // An unknown entity gets empty input rather than null, since null would make the
                // parser fetch the system id itself.
                InputSource source = dtd != null ? new InputSource(dtd) : new InputSource(new StringReader(""));
                source.setPublicId(publicId);
                source.setSystemId(systemId);
                return source;
            }
        });
        Document doc = reader.read(new ByteArrayInputStream(content));
        Element root = doc.getRootElement();
        String codebaseName = root.attributeValue("codebasename");
        // A blank codebasename is ignored and the given codebase stays.
        if (codebaseName != null && codebaseName.trim().length() > 0) {
            codebase = codebaseName;
        }
        // The codebase is null when neither the caller nor the file gives one.
        if (!"prj_configuration".equals(root.getName()) || codebase == null) {
            LOG.log(Level.INFO, "Not a shared configuration: {0}", codebase);
            return null;
        }
        // The codebase is unified here, so equals compares normalized forms; the version may be
        // null.
        Configuration conf = new Configuration(unifyCodebase(codebase), confId, root.attributeValue("version"), content);
        for (Element prj : root.elements("prj")) {
            String url = prj.attributeValue("url");
            String name = prj.attributeValue("name");
            // the name is a folder under the configuration folder, so it must be one plain name
            if (url == null || name == null || name.trim().length() == 0 || name.contains("/")
                    || name.contains("\\") || name.equals(".") || name.equals("..")) {
                LOG.log(Level.INFO, "Invalid project entry {0} in {1}", new Object[]{name, codebase});
                return null;
            }
            // A relative url is resolved against the unified codebase.
            PrjConf prjConf = new PrjConf(conf.resolve(url), name, prj.attributeValue("version"), conf);
            // Duplicates are judged by PrjConf.equals; one duplicate rejects the whole file.
            if (conf.prjConfs.contains(prjConf)) {
                LOG.log(Level.INFO, "Duplicate project {0} in {1}", new Object[]{name, codebase});
                return null;
            }
            conf.prjConfs.add(prjConf);
        }
        return conf;
    }

    private String resolve(String url) throws IOException {
        // Anything holding "://" counts as absolute and is kept as it is; spaces are encoded only
        // in relative urls.
        if (url.contains("://")) {
            return url;
        }
        return new URL(new URL(codebase), url.replace(" ", "%20")).toExternalForm();
    }

    /**
     * The form codebases are compared in: trimmed and normalized; null stays null.
     */
    public static String unifyCodebase(String codebase) {
        if (codebase == null) {
            return null;
        }
        String unified = codebase.trim();
        try {
            unified = new URI(unified).normalize().toString();
        } catch (URISyntaxException ex) {
            // not a URI: compared as typed
        }
        return unified;
    }

    /**
     * Connect and read timeout in milliseconds for configurations and project zips.
     */
    public static int getURLTimeout() {
        // Falls back to 30000 when the property is unset or not a number.
        return Integer.getInteger(URL_TIMEOUT_PROP, DEFAULT_URL_TIMEOUT);
    }

    static void infoException(Exception ex) {
        LOG.log(Level.INFO, ex.getMessage(), ex);
        StatusDisplayer.getDefault().setStatusText(NbBundle.getMessage(Configuration.class, "MSG_Configuration_failed", ex.getMessage()));
    }

    /**
     * Asks whether to try again after the server did not answer in time.
     */
    public static boolean showTimeOutDialog(String url) {
        NotifyDescriptor nd = new NotifyDescriptor.Confirmation(NbBundle.getMessage(Configuration.class, "MSG_TimeOut", url),
                NotifyDescriptor.YES_NO_OPTION, NotifyDescriptor.WARNING_MESSAGE);
        return DialogDisplayer.getDefault().notify(nd) == NotifyDescriptor.YES_OPTION;
    }

    public boolean showTimeOutDialog() {
        return showTimeOutDialog(codebase);
    }

    public List<PrjConf> getPrjConfs() {
        // A read-only view: later updates show through it.
        return Collections.unmodifiableList(prjConfs);
    }

    public String getCodebase() {
        return codebase;
    }

    public String getVersion() {
        return version;
    }

    public ConfigurationHandler getHandler() {
        // Made on the first call and reused afterwards.
        if (handler == null) {
            handler = new ConfigurationHandler(this);
        }
        return handler;
    }

    /**
     * A URL to a project of this configuration works for other users only when the codebase is
     * on a web server.
     */
    public boolean isSharedUrlSupported() {
        return codebase.startsWith("http://") || codebase.startsWith("https://");
    }

    /**
     * The folder its projects are unpacked to; null until the configuration is installed.
     */
    public FileObject getFolder() throws IOException {
        // An id of -1 marks a configuration that is not stored yet.
        if (confId == -1) {
            return null;
        }
        // The folder is created when it is missing.
        return FileUtil.createFolder(Configurations.getFolder(), String.valueOf(confId));
    }

    /**
     * Stores the configuration when it is new, unpacks the projects that are not there yet and
     * opens them when asked.
     */
    public void install(boolean open) {
        try {
            // A configuration already stored keeps its file and id here.
            if (confId == -1) {
                store();
            }
            for (PrjConf prjConf : prjConfs) {
                // Only projects whose folder lacks ".wbproject" are downloaded; unpacked ones are
                // left alone.
                if (prjConf.getFolder().getFileObject(WB_PROJECT_FOLDER) == null) {
                    prjConf.update(null);
                }
            }
            if (open) {
                openProjects();
            }
        } catch (IOException ex) {
            LOG.log(Level.INFO, ex.getMessage(), ex);
        }
    }

    /**
     * Fetches the codebase again: projects of a changed version are downloaded again, new ones
     * added and dropped ones closed and deleted. The user may retry after a timeout.
     */
    public void update(boolean open) {
        // Loops only when the user asks to retry after a timeout; every other outcome ends at the
        // break.
        while (true) {
            try {
                Configuration newConf;
                try (InputStream is = openStream(codebase)) {
                    // Parsed with the same id, so the result stands for this configuration.
                    newConf = parse(is, codebase, confId);
                }
                if (newConf == null) {
                    LOG.log(Level.INFO, "Configuration {0} was not updated.", codebase);
                    return;
                }
                // Removals go first; the copy-on-write list lets removeProject remove from it
                // while it is iterated.
                for (PrjConf prjConf : prjConfs) {
                    if (!newConf.prjConfs.contains(prjConf)) {
                        removeProject(prjConf);
                    }
                }
                for (PrjConf newPrj : newConf.prjConfs) {
                    // indexOf goes by PrjConf.equals, so index points at the existing entry, which
                    // keeps its folder.
                    int index = prjConfs.indexOf(newPrj);
                    if (index == -1) {
                        PrjConf prjConf = new PrjConf(newPrj, this);
                        prjConfs.add(prjConf);
                        prjConf.update(null);
                    } else if (!Objects.equals(prjConfs.get(index).getVersion(), newPrj.getVersion())) {
                        prjConfs.get(index).update(newPrj);
                    }
                }
                // Version and content are replaced only after all projects were handled, then
                // stored.
                version = newConf.version;
                content = newConf.content;
                store();
                if (open) {
                    openProjects();
                }
            } catch (SocketTimeoutException ex) {
                LOG.log(Level.INFO, ex.getMessage(), ex);
                if (showTimeOutDialog()) {
                    // A retry fetches and compares everything again.
                    continue;
                }
            } catch (IOException ex) {
                LOG.log(Level.INFO, ex.getMessage(), ex);
            } catch (DocumentException ex) {
                infoException(ex);
            }
            break;
        }
    }

    /**
     * Whether the codebase still answers; the answer is logged when it does not.
     */
    public boolean existsOnServer() {
        try {
            // Opened and closed at once; nothing is read.
            openStream(codebase).close();
            return true;
        } catch (IOException ex) {
            LOG.log(Level.INFO, "Configuration {0} is not available: {1}", new Object[]{codebase, ex.getMessage()});
            return false;
        }
    }

    /**
     * Closes its projects and deletes its stored file and its folder.
     */
    public void remove() throws IOException {
        List<Project> projects = new ArrayList<Project>();
        for (PrjConf prjConf : prjConfs) {
            if (prjConf.getProject() != null) {
                projects.add(prjConf.getProject());
            }
        }
        // Closed first, waiting for the close hooks, so they do not write into the folder deleted
        // below.
        closeProjects(projects.toArray(new Project[0]));
        FileObject fo = Configurations.getSFSFolder().getFileObject(getFileName(confId));
        if (fo != null) {
            fo.delete();
        }
        // Null when not installed; otherwise getFolder creates the folder if needed, and it is
        // deleted at once.
        FileObject folder = getFolder();
        if (folder != null) {
            folder.delete();
        }
    }

    private void removeProject(PrjConf prjConf) throws IOException {
        Configuration.LOG.log(Level.INFO, "Shared project ''{0}'' removed", prjConf.getName());
        Project project = prjConf.getProject();
        if (project != null) {
            closeProjects(project);
        }
        // Taken off the list before its folder goes.
        prjConfs.remove(prjConf);
        prjConf.getFolder().delete();
    }

    /**
     * The platform runs the close hooks later, and they save the open windows into the project
     * folders: this waits for them, so that the folders can be deleted afterwards.
     */
    private static void closeProjects(Project... projects) throws IOException {
        OpenProjects.getDefault().close(projects);
        try {
            // Waits for the future of the open projects, so the close above has completed before
            // returning.
            OpenProjects.getDefault().openProjects().get();
        } catch (InterruptedException | ExecutionException ex) {
            throw new IOException(ex);
        }
    }

    private void openProjects() {
        List<Project> projects = new ArrayList<Project>();
        for (PrjConf prjConf : prjConfs) {
            if (prjConf.getProject() != null) {
                projects.add(prjConf.getProject());
            }
        }
        if (!projects.isEmpty()) {
            // false: subprojects are not opened too.
            OpenProjects.getDefault().open(projects.toArray(new Project[0]), false);
        }
    }

    /**
     * Writes the file with the attributes Configurations.readConfigurations reads back. A new
     * configuration takes the first id that has neither a stored file nor a folder.
     */
    private void store() throws IOException {
        FileObject sfsFolder = Configurations.getSFSFolder();
        if (confId == -1) {
            int id = 0;
            // Example: with a stored file for id 0 and a folder named 1, the new id is 2.
            while (sfsFolder.getFileObject(getFileName(id)) != null
                    || Configurations.getFolder().getFileObject(String.valueOf(id)) != null) {
                id++;
            }
            confId = id;
        }
        FileObject fo = sfsFolder.getFileObject(getFileName(confId));
        if (fo == null) {
            fo = sfsFolder.createData(getFileName(confId));
        }
        try (OutputStream os = fo.getOutputStream()) {
            os.write(content);
        }
        // The attributes are set after the content is written.
        fo.setAttribute(Configurations.CONF_ID_ATTR, String.valueOf(confId));
        fo.setAttribute(Configurations.CODEBASE_ATTR, codebase);
    }

    private static String getFileName(int id) {
        return "configuration" + id + ".xml";
    }

    static InputStream openStream(String url) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        connection.setConnectTimeout(getURLTimeout());
        // An expired read timeout throws SocketTimeoutException, which update offers to retry.
        connection.setReadTimeout(getURLTimeout());
        return connection.getInputStream();
    }

    @Override
    public boolean equals(Object obj) {
        // Compares the codebases as parse unified them.
        return obj instanceof Configuration && codebase.equals(((Configuration) obj).codebase);
    }

    @Override
    public int hashCode() {
        return codebase.hashCode();
    }
}
