/*
 * Lists every open project as a table row so the user can choose which ones go into a shared
 * project configuration, and can set each chosen project's name and version. From these rows it
 * writes an XML configuration file plus one zip archive per included project. setPreviousConfig
 * rebuilds the rows from the currently open projects and pre-checks those already bound to that
 * configuration object. isCellEditable confines edits to free projects and to the previous
 * configuration's own projects. getErrorMessage validates the included rows, and generate refuses
 * to run until that validation passes.
 */
package com.im.workbench.project.configuration;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.im.commons.progress.UIBackgroundRunnerRW;
import com.im.df.api.DFSchemaProvider;
import com.im.workbench.project.WBProject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.table.AbstractTableModel;

import org.netbeans.api.project.Project;
import org.netbeans.api.project.ProjectInformation;
import org.netbeans.api.project.ui.OpenProjects;
import org.openide.filesystems.FileObject;
import org.openide.util.NbBundle;

final class ProjectsTableModel extends AbstractTableModel {

    /**
     * Shared escaper applied to every attribute value that generate writes, so quotes, ampersands
     * or angle brackets in user-typed names and versions stay inside their attributes.
     */
    private static final Escaper XML_ATTR = XmlEscapers.xmlAttributeEscaper();

    /**
     * Each constant's ordinal() is its column index throughout the model (INCLUDE 0, PROJECT 1,
     * NAME 2, OLD_VERSION 3, NEW_VERSION 4), so reordering constants reorders the table; the
     * string is a bundle key resolved on every getTitle call.
     */
    enum Column {

        INCLUDE("LBL_Include"),
        PROJECT("LBL_Project"),
        NAME("LBL_Name"),
        OLD_VERSION("LBL_OldVersion"),
        NEW_VERSION("LBL_NewVersion");

        String getTitle() {
            return NbBundle.getMessage(ProjectsTableModel.class, title);
        }
        private final String title;

        private Column(String title) {
            this.title = title;
        }
    }
    /**
     * Makes the first setPreviousConfig call rebuild even when given the current value; on a fresh
     * model previousConfig is null, so setPreviousConfig(null) would otherwise be skipped and
     * leave the table empty.
     */
    @VisibleForTesting
    boolean firstSetPreviousConfig = true;
    private Configuration previousConfig;
    /**
     * One entry per open project in the order getOpenProjects returns; the row index is the list
     * index.
     */
    private final List<Record> records = new ArrayList<Record>();

    /**
     * Mutable row state; name and version hold the user's edits and are what generate writes,
     * while prjConf stays null for a project that has no PrjConf.
     */
    static class Record {

        String name;
        boolean included;
        Project project;
        PrjConf prjConf;
        String version;
    }

    Configuration getPreviousConfig() {
        return previousConfig;
    }

    /**
     * The wrapper is a read-only view, so callers see later rebuilds and edits but cannot add or
     * remove rows.
     */
    List<ProjectsTableModel.Record> getRecords() {
        return Collections.unmodifiableList(records);
    }

    @Override
    public String getColumnName(int column) {
        return Column.values()[column].getTitle();
    }

    /**
     * Configurations are compared by identity; every accepted call rebuilds all rows, discarding
     * unsaved edits in the table.
     */
    public void setPreviousConfig(Configuration config) {
        if (previousConfig != config || firstSetPreviousConfig) {
            firstSetPreviousConfig = false;
            previousConfig = config;
            updateRecords();
            fireTableDataChanged();
        }
    }

    /**
     * A project without PrjConf gets version "1", its display name (or null when it has no
     * ProjectInformation) and stays unchecked. A project with PrjConf takes the stored name and
     * version and is checked only when its configuration is the same object as previousConfig.
     */
    private void updateRecords() {
        records.clear();
        Project[] projects = OpenProjects.getDefault().getOpenProjects();
        for (Project prj : projects) {
            Record rec = new Record();
            records.add(rec);
            rec.project = prj;
            rec.included = false;
            rec.prjConf = PrjConf.getPrjConf(prj);
            if (rec.prjConf == null) {
                rec.version = "1";
                ProjectInformation pi = rec.project.getLookup().lookup(ProjectInformation.class);
                if (pi != null) {
                    rec.name = pi.getDisplayName();
                }
            } else {
                rec.version = rec.prjConf.getVersion();
                rec.name = rec.prjConf.getName();
                if (rec.prjConf.getConfiguration() == previousConfig) {
                    rec.included = true;
                }
            }
        }
    }

    /**
     * Only INCLUDE, NEW_VERSION and NAME are stored; other columns are ignored. The casts rely on
     * the editor delivering a Boolean for INCLUDE, as getColumnClass requests, and Strings
     * elsewhere.
     */
    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        Record rec = records.get(rowIndex);
        switch (Column.values()[columnIndex]) {
            case INCLUDE: {
                rec.included = (Boolean) aValue;
                fireTableCellUpdated(rowIndex, columnIndex);
                break;
            }
            case NEW_VERSION: {
                rec.version = (String) aValue;
                fireTableCellUpdated(rowIndex, columnIndex);
                break;
            }
            case NAME: {
                rec.name = (String) aValue;
                fireTableCellUpdated(rowIndex, columnIndex);
                break;
            }
        }
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        if (Column.PROJECT.ordinal() == columnIndex || Column.OLD_VERSION.ordinal() == columnIndex) {
            return false;
        }
        Record rec = records.get(rowIndex);
        // Example: a project bound to some other configuration is never editable; a free,
        // unchecked project allows only its INCLUDE cell; once it is checked, NAME and NEW_VERSION
        // open as well.
        return (rec.prjConf == null || rec.prjConf.getConfiguration() == previousConfig) && (rec.included || columnIndex == Column.INCLUDE.ordinal());
    }

    @Override
    public Class getColumnClass(int columnIndex) {
        // Returning Boolean.class makes JTable render and edit the INCLUDE column as a checkbox.
        return Column.values()[columnIndex] == Column.INCLUDE ? Boolean.class : Object.class;
    }

    @Override
    public int getRowCount() {
        return records.size();
    }

    @Override
    public int getColumnCount() {
        return Column.values().length;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object ret = null;
        // A row beyond the current list yields null instead of an exception, which covers a view
        // still asking for rows after a rebuild shrank the list.
        if (rowIndex < records.size()) {
            Record rec = records.get(rowIndex);
            switch (Column.values()[columnIndex]) {
                case INCLUDE: {
                    ret = rec.included;
                    break;
                }
                case NEW_VERSION: {
                    ret = rec.version;
                    break;
                }
                case NAME: {
                    ret = rec.name;
                    break;
                }
                case PROJECT: {
                    ProjectInformation pi = rec.project.getLookup().lookup(ProjectInformation.class);
                    ret = pi != null ? pi.getDisplayName() : null;
                    break;
                }
                case OLD_VERSION: {
                    // The old version is looked up from the project on every call rather than
                    // taken from the record.
                    PrjConf prjConf = PrjConf.getPrjConf(rec.project);
                    ret = prjConf != null ? prjConf.getVersion() : null;
                    break;
                }
            }
        }
        return ret;
    }

    public Configuration getNewConfig() {
        return previousConfig;
    }

    /**
     * Returns the first problem found among included rows in list order, or null when everything
     * is valid. Names are compared after trimming, so "A" and " A " clash, and the message quotes
     * the untrimmed name. The empty-selection check runs only after the loop.
     */
    public String getErrorMessage() {
        Set<String> names = new HashSet<String>();
        boolean atLeastOneProjectIncluded = false;
        for (Record rec : records) {
            if (rec.included) {
                atLeastOneProjectIncluded = true;
                String name = rec.name;
                if (name == null || name.trim().length() == 0) {
                    return NbBundle.getMessage(ProjectsTableModel.class, "MSG_Name_cannot_be_empty");
                }
                if (!names.add(name.trim())) {
                    return NbBundle.getMessage(ProjectsTableModel.class, "MSG_Project_with_name_exists", rec.name);
                }
                if (rec.version == null || rec.version.trim().length() == 0) {
                    return NbBundle.getMessage(ProjectsTableModel.class, "MSG_Prj_version_cannot_be_empty");
                }
            }
        }
        if (!atLeastOneProjectIncluded) {
            return NbBundle.getMessage(ProjectsTableModel.class, "MSG_Select_at_least_one_project");
        }
        return null;
    }

    /**
     * The file named configName inside folder is overwritten. For each included project, its
     * schemas are closed, its prj element is written and then its archive is packed; a packing
     * IOException is only logged, and generation continues with the next project.
     */
    public void generate(File folder, String configName, String codebase, String configVersion) throws IOException {
        if (getErrorMessage() != null) {
            throw new IllegalStateException(getErrorMessage());
        }
        File configFile = new File(folder, configName);
        try(PrintWriter writer = new PrintWriter(configFile, StandardCharsets.UTF_8)){
            writer.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            writer.println("<!DOCTYPE prj_configuration PUBLIC \"//IJC//DTD Shared Projects 1.0//EN\" \"http://www.vendor.example/dtd/projectConfiguration.dtd\">");
            writer.println("<!-- codebasename must be global in local copy on user machine -->");
            writer.print("<prj_configuration  version=\"" + XML_ATTR.escape(configVersion) + "\" ");
            if (codebase != null) {
                writer.print("codebasename=\"" + XML_ATTR.escape(codebase) + "\"");
            }
            writer.println(">");
            writer.println("   <!-- url is either relative to codebase name or global if contains http:// -->");
            for (Record record : records) {
                if (record.included) {
                    //close the project's schemas before packing
                    for (DFSchemaProvider schemProv : ((WBProject) record.project).getSchemaProviders()) {
                        // Closing runs in the background runner under the provider's lock, and
                        // waitFinished blocks until it completes, so the schema is closed before
                        // its files are read into the archive.
                        UIBackgroundRunnerRW backgroundRunner = new UIBackgroundRunnerRW(schemProv.getLockable(), NbBundle.getBundle(ProjectsTableModel.class).getString("MSG_Packing_project"), true) {
                            public void phase1InRequestProcessor() {
                                schemProv.closeSchema(getEnvironment());
                            }
                        };
                        backgroundRunner.start().waitFinished();
                    }
                    // Name and version are escaped as attribute values; the url is the same
                    // name plus ".zip" that packRecord uses, so the entry and archive stay in
                    // step.
                    writer.println("   <prj url=\"" + XML_ATTR.escape(record.name + ".zip") + "\" name=\"" + XML_ATTR.escape(record.name) + "\" version=\"" + XML_ATTR.escape(record.version) + "\"/>");
                    try {
                        packRecord(folder, record);
                    } catch (IOException ioe) {
                        Configuration.LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
                    }
                }
            }
            writer.println("</prj_configuration>");
        }
    }

    /**
     * The archive is named name + ".zip", matching the url attribute. Entries are .config, .server
     * and .wbproject with paths relative to the project directory. One folder set is shared across
     * all three calls so that directory entries are not repeated within this archive.
     */
    private void packRecord(File folder, Record record) throws IOException {
        File file = new File(folder, record.name + ".zip");
        try (FileOutputStream fos = new FileOutputStream(file);
                ZipOutputStream zf = new ZipOutputStream(fos)){
            Set<String> folders = new HashSet<>();
            packPrjFolder(zf, record, ".config", folders);
            packPrjFolder(zf, record, ".server", folders);
            FileObject fo = record.project.getProjectDirectory().getFileObject(".wbproject");
            packFo(zf, fo, ".wbproject", folders);
        }
    }

    private void packPrjFolder(ZipOutputStream zf, ProjectsTableModel.Record rec, String folder, Set<String> folders) throws IOException {
        FileObject fo = rec.project.getProjectDirectory().getFileObject(folder);
        if (fo != null) {
            packFo(zf, fo, folder, folders);
        }
    }

    /**
     * Recurses depth-first: a folder adds a "name/" entry once and then its children, and a file
     * is streamed into its own entry. Example: a .config folder holding a.xml gives the entries
     * ".config/" and ".config/a.xml".
     */
    private void packFo(ZipOutputStream zf, FileObject fo, String name, Set<String> folders) throws IOException {
        if (fo.isFolder()) {
            String path = name + "/";
            //the same folder path may occur more than once; a zip must not contain duplicate entries
            if (folders.add(path)) {
                ZipEntry dirEntry = new ZipEntry(path);
                zf.putNextEntry(dirEntry);
            }
            for (FileObject child : fo.getChildren()) {
                packFo(zf, child, name + "/" + child.getNameExt(), folders);
            }
        } else {
            ZipEntry zipEntry = new ZipEntry(name);
            zf.putNextEntry(zipEntry);
            byte[] buffer = new byte[10000];
            try (InputStream is = fo.getInputStream()) {
                int len;
                // read returns -1 at end of stream, so the loop stops there; the data is copied in
                // chunks of up to 10000 bytes.
                while ((len = is.read(buffer)) > 0) {
                    zf.write(buffer, 0, len);
                }
            }
            zf.closeEntry();
        }
    }
}
