/* Stand-in for the host application's schema templates: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import com.im.commons.ui.beans.DocumentAdapter;
import com.im.commons.ui.wizard.WizardIterator;
import com.im.commons.ui.wizard.WizardPanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.netbeans.api.project.Project;
import org.openide.WizardDescriptor;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;

/**
 * Wizard of the schema templates: a new empty local schema, or a connection to an existing
 * schema file, copied with its data folder. Writes &lt;name&gt;.ijs into the .config folder of the
 * wizard's "project" property.
 */
public final class SchemaWizard extends WizardIterator {

    private final boolean connect;
    private final Step step;
    private WizardDescriptor wizard;

    private SchemaWizard(Step step, boolean connect) {
        super(new WizardPanel[]{step});
        this.step = step;
        this.connect = connect;
    }

    /** Template Templates/ConnectionsCreate/LocalSchema. */
    public static WizardDescriptor.InstantiatingIterator<WizardDescriptor> createNew() {
        return new SchemaWizard(new Step(false), false);
    }

    /** Template Templates/ConnectionsConnect/ExistingSchema. */
    public static WizardDescriptor.InstantiatingIterator<WizardDescriptor> connectExisting() {
        return new SchemaWizard(new Step(true), true);
    }

    @Override
    public void initialize(WizardDescriptor wizard) {
        this.wizard = wizard;
        step.wizard = wizard;
    }

    @Override
    public Set<FileObject> instantiate() throws IOException {
        Project project = (Project) wizard.getProperty("project"); // NOI18N
        if (project == null) {
            throw new IOException("No project for the schema"); // NOI18N
        }
        return Collections.singleton(create(project.getProjectDirectory(), step.name.getText().trim(),
                connect ? new File(step.source.getText().trim()) : null));
    }

    /**
     * Writes .config/&lt;name&gt;.ijs in the project folder: a copy of the source file with its data
     * folder, or without a source an empty schema and data folder.
     */
    public static FileObject create(FileObject projectDir, String name, File source) throws IOException {
        FileObject config = FileUtil.createFolder(projectDir, ".config"); // NOI18N
        if (config.getFileObject(name, "ijs") != null) { // NOI18N
            throw new IOException("Schema " + name + " exists"); // NOI18N
        }
        FileObject fo;
        if (source != null) {
            FileObject src = FileUtil.toFileObject(FileUtil.normalizeFile(source));
            if (src == null) {
                throw new IOException(source + " not found"); // NOI18N
            }
            fo = FileUtil.copyFile(src, config, name);
            FileObject data = src.getParent().getFileObject(src.getName());
            if (data != null && data.isFolder()) {
                FileObject target = config.createFolder(name);
                for (FileObject child : data.getChildren()) {
                    if (child.isData()) {
                        FileUtil.copyFile(child, target, child.getName());
                    }
                }
            }
        } else {
            fo = config.createData(name, "ijs"); // NOI18N
            String id = name.toLowerCase(Locale.ENGLISH).replaceAll("\\W", "_"); // NOI18N
            try (OutputStream os = fo.getOutputStream()) {
                os.write(("schema=" + id + "|" + name + "\n").getBytes(StandardCharsets.UTF_8)); // NOI18N
            }
            config.createFolder(name);
        }
        return fo;
    }

    private static final class Step extends WizardPanel {

        private final boolean connect;
        private final JTextField name = new JTextField();
        private final JTextField source = new JTextField();
        private JPanel panel;
        private WizardDescriptor wizard;

        Step(boolean connect) {
            this.connect = connect;
        }

        @Override
        public Component getComponent() {
            if (panel == null) {
                panel = new JPanel(new GridLayout(connect ? 4 : 2, 1));
                panel.setName(connect ? "Existing schema" : "New local schema"); // NOI18N
                panel.add(new JLabel("Schema name:")); // NOI18N
                panel.add(name);
                if (connect) {
                    panel.add(new JLabel("Schema file (.ijs) to connect to:")); // NOI18N
                    panel.add(source);
                }
                DocumentListener l = new DocumentAdapter() {
                    @Override
                    public void change(DocumentEvent e) {
                        fireChangeEvent();
                    }
                };
                name.getDocument().addDocumentListener(l);
                source.getDocument().addDocumentListener(l);
            }
            return panel;
        }

        @Override
        public boolean isValid() {
            String error = null;
            String n = name.getText().trim();
            Project p = wizard == null ? null : (Project) wizard.getProperty("project"); // NOI18N
            if (!n.matches("[\\w .-]+")) { // NOI18N
                error = "Type a name of letters, digits, spaces, '.', '-' or '_'."; // NOI18N
            } else if (p != null && p.getProjectDirectory().getFileObject(".config/" + n + ".ijs") != null) { // NOI18N
                error = "A schema of that name exists."; // NOI18N
            } else if (connect && !(source.getText().trim().endsWith(".ijs") && new File(source.getText().trim()).isFile())) { // NOI18N
                error = "Type the path of an existing .ijs file."; // NOI18N
            }
            if (wizard != null) {
                wizard.putProperty(WizardDescriptor.PROP_ERROR_MESSAGE, error);
            }
            return error == null;
        }
    }
}
