/* Stand-in for the host application's zip local schema action: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.actions;

import com.im.commons.ui.Dialogs;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.HelpCtx;
import org.openide.util.actions.CookieAction;

/**
 * Packs a local schema into a ZIP archive: .config/&lt;name&gt;.ijs first, then the files of its data
 * folder .config/&lt;name&gt;/.
 */
public final class ZipLocalSchemaAction extends CookieAction {

    public static final FileFilter ZIP_FILE_FILTER = new FileNameExtensionFilter("ZIP archives (*.zip)", "zip"); // NOI18N

    /** Writes the archive of the schema file to the target file. */
    public static void zip(FileObject schemaFile, File target) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
            String prefix = schemaFile.getParent().getNameExt() + "/"; // NOI18N
            put(zos, prefix + schemaFile.getNameExt(), schemaFile);
            FileObject data = schemaFile.getParent().getFileObject(schemaFile.getName());
            if (data != null && data.isFolder()) {
                for (FileObject fo : Collections.list(data.getChildren(true))) {
                    if (fo.isData()) {
                        put(zos, prefix + FileUtil.getRelativePath(schemaFile.getParent(), fo), fo);
                    }
                }
            }
        }
    }

    private static void put(ZipOutputStream zos, String name, FileObject fo) throws IOException {
        zos.putNextEntry(new ZipEntry(name));
        try (InputStream is = fo.getInputStream()) {
            FileUtil.copy(is, zos);
        }
        zos.closeEntry();
    }

    @Override
    protected void performAction(Node[] nodes) {
        SchemaProviderCookie c = nodes[0].getLookup().lookup(SchemaProviderCookie.class);
        FileObject schemaFile = c.getDataObject().getPrimaryFile();
        JFileChooser fc = new JFileChooser();
        fc.setFileFilter(ZIP_FILE_FILTER);
        fc.setSelectedFile(new File(schemaFile.getName() + ".zip")); // NOI18N
        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            try {
                zip(schemaFile, fc.getSelectedFile());
            } catch (IOException ex) {
                Dialogs.showError("Cannot write " + fc.getSelectedFile() + ": " + ex.getMessage()); // NOI18N
            }
        }
    }

    @Override
    protected boolean enable(Node[] nodes) {
        if (!super.enable(nodes)) {
            return false;
        }
        SchemaProviderCookie c = nodes[0].getLookup().lookup(SchemaProviderCookie.class);
        return ".config".equals(c.getDataObject().getPrimaryFile().getParent().getNameExt()); // NOI18N
    }

    @Override
    protected int mode() {
        return MODE_EXACTLY_ONE;
    }

    @Override
    protected Class<?>[] cookieClasses() {
        return new Class<?>[]{SchemaProviderCookie.class};
    }

    @Override
    public String getName() {
        return "Zip Local Schema..."; // NOI18N
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    protected boolean asynchronous() {
        return false;
    }
}
