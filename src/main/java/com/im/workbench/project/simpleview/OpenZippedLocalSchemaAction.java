package com.im.workbench.project.simpleview;

import com.im.commons.ui.Dialogs;
import com.im.commons.ui.UIUtilities;
import com.im.df.api.DFSchemaProvider;
import com.im.df.api.ddl.DFSchema;
import com.im.ijc.core.api.actions.DisconnectSchemaAction;
import com.im.ijc.core.api.actions.ZipLocalSchemaAction;
import com.im.workbench.project.WBProject;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.swing.JFileChooser;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileStateInvalidException;
import org.openide.filesystems.FileUtil;
import org.openide.nodes.Node;
import org.openide.util.NbBundle;

public class OpenZippedLocalSchemaAction extends AbstractProjectAction {

	private static final String CONFIG_FOLDER = ".config";	// NOI18N
	private static final String README_TXT = "readme.txt";	// NOI18N
	private static final String PATH_SEPARATOR_WINDOWS = "\\";	// NOI18N
	private static final String PATH_SEPARATOR_NORMALIZED = "/";	// NOI18N
	private static final Logger LOG = Logger.getLogger(OpenZippedLocalSchemaAction.class.getName());

	private WBProject project;

	@Override
	protected void performAction(Node[] activatedNodes) {
		project = (WBProject) getProject(activatedNodes);
		if (project == null) {
			return;
		}

		FileObject projectDirectory = project.getProjectDirectory();
		File zipFile = null;
		try {
			// Any failure while asking for the file is logged and reported; zipFile stays null and
			// nothing is extracted.
			zipFile = UIUtilities.invokeAndWaitCheckAwt(() -> {
				return getZipFile();
			});
		} catch (Exception e) {
			LOG.log(Level.SEVERE, e.getMessage(), e);
			// Error getting Zip project folder
			Dialogs.showWarning(NbBundle.getMessage(OpenZippedLocalSchemaAction.class, "MSG_ErrorGettingZipProjectFolder"));
		}

		if (zipFile != null) {
			unzipFile(zipFile, FileUtil.toFile(projectDirectory));
		}

		// The refresh runs even when nothing was extracted, so files written through java.io
		// become visible to the IDE file system.
		try {
			project.getProjectDirectory().getFileSystem().refresh(true);
		} catch (FileStateInvalidException ex) {
			LOG.log(Level.WARNING, ex.getMessage(), ex);
			// Error reading project folder
			Dialogs.showWarning(NbBundle.getMessage(OpenZippedLocalSchemaAction.class, "MSG_ErrorReadingProjectFolder"));
		}
	}

	@Override
	public String getName() {
		return NbBundle.getMessage(OpenZippedLocalSchemaAction.class, "LBL_OpenZippedLocalSchema");
	}

	private static File getZipFile() {
		File f = null;
		JFileChooser fc = new JFileChooser();
		// Open ZIP Schema Dialog Title
		fc.setDialogTitle(NbBundle.getMessage(OpenZippedLocalSchemaAction.class, "LBL_OpenZippedSchema"));
		fc.setFileFilter(ZipLocalSchemaAction.ZIP_FILE_FILTER);

		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			f = fc.getSelectedFile();
		}
		return f;
	}

	private void unzipFile(File zipFile, File targetDir) {
		try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
			ZipEntry entry;
			boolean valid = false;
			// Only the first entry other than readme.txt and the folder entries before it is
			// validated. It must be .config/<name>.ijs, and an invalid entry or a declined
			// overwrite stops before anything is written. Later entries are only checked for
			// staying inside the target directory.
			while ((entry = zis.getNextEntry()) != null) {
				String entryName = getNormalizedZipEntryName(entry);
				if (entryName.equals(README_TXT) || (!valid && entryName.endsWith(PATH_SEPARATOR_NORMALIZED))) {
					// skip the readme, and folder entries (as "zip -r" writes ".config/" first)
					// until the schema file has been validated
					continue;
				}
				byte[] data = new byte[1024];

				if (!valid) {
					valid = validateEntry(entryName, targetDir);
					if (!valid) {
						return;
					}
					// The open schema of that name is disconnected and its directory
					// .config/<name> deleted before its files are replaced.
					String schemaName = disconnectSchema(entryName);
					deleteLocalSchema(targetDir, schemaName);
				}

				// An entry such as "../x" resolves outside the target and is skipped by the check
				// below.
				String path = targetDir.getPath() + File.separator + entryName;
				// never write outside of the target directory
				if (!new File(path).getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
					continue;
				}
				new File(path).getParentFile().mkdirs();
				if (entryName.endsWith(PATH_SEPARATOR_NORMALIZED)) {
					// a folder entry (as "zip -r" writes): made as a folder, not written as a file
					new File(path).mkdirs();
					continue;
				}

				try (BufferedOutputStream dest = new BufferedOutputStream(new FileOutputStream(path), 1024)) {
					int count;
					while ((count = zis.read(data, 0, 1024)) != -1) {
						dest.write(data, 0, count);
					}
					dest.flush();
				}
			}
		} catch (IOException ex) {
			// An IOException stops the remaining entries; files already written stay in place and
			// the failure is only logged.
			LOG.log(Level.WARNING, NbBundle.getMessage(OpenZippedLocalSchemaAction.class, "ERR_UnzippingFailed", ex.getLocalizedMessage()), ex);
		}
	}

	private static boolean validateEntry(String entryName, File targetDir) {
		if (!entryName.startsWith(CONFIG_FOLDER + "/") || !entryName.endsWith(".ijs")) {	// NOI18N
			Dialogs.showError(NbBundle.getMessage(OpenZippedLocalSchemaAction.class, "MSG_InvalidZIPFile"));
			return false;
		}
		if (new File(targetDir.getAbsolutePath() + File.separator + entryName).exists()) {
			NotifyDescriptor.Confirmation confirmation = new NotifyDescriptor.Confirmation(
					NbBundle.getMessage(OpenZippedLocalSchemaAction.class, "MSG_OverwriteSchema", entryName),
					NotifyDescriptor.YES_NO_OPTION,
					NotifyDescriptor.QUESTION_MESSAGE);
			Object result = DialogDisplayer.getDefault().notify(confirmation);
			// overwrite only if the user agrees
			if (result != DialogDescriptor.YES_OPTION) {
				return false;
			}
		}
		// this entry is valid
		return true;
	}

	private String disconnectSchema(String entryName) {
		List<DFSchemaProvider> providers = project.getSchemaProviders();
		for (DFSchemaProvider provider : providers) {
			DFSchema schema = provider.getState().getSchema();
			if (schema != null && entryName.equals(CONFIG_FOLDER + "/" + schema.getName() + ".ijs")) {	// NOI18N
				DisconnectSchemaAction.closeSchema(provider);
				return schema.getName();
			}
		}
		return getSchemaNameFromEntryName(entryName);
	}

	private static String getSchemaNameFromEntryName(String entryName) {
		try {
			// ".config/foo.ijs" yields "foo". ".config/.ijs" yields an empty name, which
			// deleteLocalSchema rejects because it resolves to the config directory itself. A name
			// too short for both cuts returns null, and nothing is deleted.
			String result = entryName.substring(CONFIG_FOLDER.length() + "/".length());	// NOI18N
			result = result.substring(0, result.length() - ".ijs".length());	//NOI18N
			return result;
		} catch (IndexOutOfBoundsException e) {
			return null;
		}
	}

	/**
	 * Returns the entry name with Windows path separators replaced by '/'.
	 */
	private static String getNormalizedZipEntryName(ZipEntry entry) {
		// For example ".config\foo.ijs" becomes ".config/foo.ijs", so the prefix and suffix checks
		// also match archives written with Windows separators.
		return entry.getName().replace(PATH_SEPARATOR_WINDOWS, PATH_SEPARATOR_NORMALIZED);
	}

	private static void deleteLocalSchema(File targetDir, String schemaName) throws IOException {
		if (schemaName != null) {
			File configDir = new File(targetDir, CONFIG_FOLDER);
			File schemaDir = new File(configDir, schemaName);
			// never delete anything outside of the config directory
			if (!schemaDir.getCanonicalPath().startsWith(configDir.getCanonicalPath() + File.separator)) {
				return;
			}
			// delete schema if existing
			if (schemaDir.exists() && schemaDir.isDirectory()) {
				FileObject schemaDirFo = FileUtil.toFileObject(schemaDir);
				schemaDirFo.delete();
			}
		}
	}
}
