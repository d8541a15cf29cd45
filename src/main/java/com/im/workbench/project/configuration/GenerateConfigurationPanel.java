/*
 * Collects what is needed to write a configuration: a table of open projects, an optional deployed
 * configuration to start from, and the target folder, file name, codebase and version. attach must
 * be called with the dialog's descriptor before the dialog is shown. From then on every table
 * edit, and every change to the watched text fields, rechecks the input and enables or disables
 * OK. After OK, generate runs on a background thread. It checks the licence for the codebase and
 * hands the trimmed values to the table model, which writes the files.
 */
package com.im.workbench.project.configuration;

import com.im.commons.ui.beans.DocumentAdapter;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.openide.DialogDescriptor;
import org.openide.NotificationLineSupport;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

/**
 * The dialog of GenerateConfigurationAction: the open projects to include with their names and
 * versions, optionally based on a deployed configuration, and where and under which codebase and
 * version to write the configuration and its zips.
 */
final class GenerateConfigurationPanel extends JPanel {

    /**
     * The same model backs the JTable, receives the base configuration from the combo's listener,
     * feeds validation in attach and does the writing in generate.
     */
    final ProjectsTableModel model = new ProjectsTableModel();
    /**
     * Package-private so that the panel's listeners and generate can read them; all are created in
     * initComponents and stay null until it runs.
     */
    JComboBox<String> previousCombo;
    JTextField folderField;
    JTextField fileNameField;
    JTextField codebaseField;
    JTextField versionField;

    GenerateConfigurationPanel() {
        // Must run first, because it creates the combo and fields that the following lines fill.
        initComponents();
        // The empty first entry means that no deployed configuration is used as a base; it is
        // listed before every deployed codebase.
        previousCombo.addItem("");
        for (Configuration conf : Configurations.getDeployedConfigurations()) {
            previousCombo.addItem(conf.getCodebase());
        }
        // Starts the table with no base configuration, matching the empty entry that is shown
        // first.
        model.setPreviousConfig(null);
    }

    private void initComponents() {
        JLabel previousLabel = new JLabel();
        JLabel folderLabel = new JLabel();
        JLabel fileNameLabel = new JLabel();
        JLabel codebaseLabel = new JLabel();
        JLabel versionLabel = new JLabel();
        JButton browseButton = new JButton();
        // Binds the table to model here; this works because field initializers run before the
        // constructor body, so model already exists.
        JScrollPane scrollPane = new JScrollPane(new JTable(model));
        previousCombo = new JComboBox<>();
        folderField = new JTextField();
        // The default name under which generate writes the configuration in the chosen folder.
        fileNameField = new JTextField("configuration.xml");
        codebaseField = new JTextField();
        // The version defaults to 1; if the field is blank, OK stays disabled.
        versionField = new JTextField("1");

        Mnemonics.setLocalizedText(previousLabel, NbBundle.getMessage(GenerateConfigurationPanel.class, "GenerateConfigurationPanel.previousLabel.text")); // NOI18N
        Mnemonics.setLocalizedText(folderLabel, NbBundle.getMessage(GenerateConfigurationPanel.class, "GenerateConfigurationPanel.folderLabel.text")); // NOI18N
        Mnemonics.setLocalizedText(fileNameLabel, NbBundle.getMessage(GenerateConfigurationPanel.class, "GenerateConfigurationPanel.fileNameLabel.text")); // NOI18N
        Mnemonics.setLocalizedText(codebaseLabel, NbBundle.getMessage(GenerateConfigurationPanel.class, "GenerateConfigurationPanel.codebaseLabel.text")); // NOI18N
        Mnemonics.setLocalizedText(versionLabel, NbBundle.getMessage(GenerateConfigurationPanel.class, "GenerateConfigurationPanel.versionLabel.text")); // NOI18N
        Mnemonics.setLocalizedText(browseButton, NbBundle.getMessage(GenerateConfigurationPanel.class, "GenerateConfigurationPanel.browseButton.text")); // NOI18N
        previousLabel.setLabelFor(previousCombo);
        folderLabel.setLabelFor(folderField);
        fileNameLabel.setLabelFor(fileNameField);
        codebaseLabel.setLabelFor(codebaseField);
        versionLabel.setLabelFor(versionField);

        // Basing on a deployed configuration makes its projects editable and takes over its
        // codebase and version.
        previousCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                // When the lookup yields null, the table falls back to no base, and the codebase
                // and version fields keep whatever was typed.
                Configuration conf = Configurations.getDeployedConfiguration((String) previousCombo.getSelectedItem());
                model.setPreviousConfig(conf);
                if (conf != null) {
                    codebaseField.setText(conf.getCodebase());
                    // Setting the version text goes through the field's document listener, so the
                    // dialog is rechecked. The codebase field is not watched by attach.
                    versionField.setText(conf.getVersion());
                }
            }
        });
        browseButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                JFileChooser chooser = new JFileChooser(folderField.getText());
                // Only folders can be picked; the chosen absolute path replaces the field text,
                // which also triggers revalidation.
                chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                if (chooser.showOpenDialog(GenerateConfigurationPanel.this) == JFileChooser.APPROVE_OPTION) {
                    folderField.setText(chooser.getSelectedFile().getAbsolutePath());
                }
            }
        });

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        // Horizontally, the table spans the full width with a preferred width of 560. Below it, a
        // column of labels sits beside a column of editors, and the folder field shares its row
        // with the browse button.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(previousLabel)
                    .addComponent(folderLabel)
                    .addComponent(fileNameLabel)
                    .addComponent(codebaseLabel)
                    .addComponent(versionLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(previousCombo)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(folderField)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(browseButton))
                    .addComponent(fileNameField)
                    .addComponent(codebaseField)
                    .addComponent(versionField)))
        );
        // Vertically: the base combo, then the table (preferred height 200, and the only row that
        // grows), then one baseline-aligned row for each remaining label.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(previousLabel)
                .addComponent(previousCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(folderLabel)
                .addComponent(folderField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addComponent(browseButton))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(fileNameLabel)
                .addComponent(fileNameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(codebaseLabel)
                .addComponent(codebaseField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                .addComponent(versionLabel)
                .addComponent(versionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
        );
    }

    /**
     * The table's problem first, then the target's; null when the configuration can be written.
     */
    String getErrorMessage() {
        // The table's own message takes priority. Otherwise only the first failing check among
        // folder, file name and version is reported. For example, an empty folder field gives the
        // folder message even when the version is blank too.
        String msg = model.getErrorMessage();
        // The folder must already exist as a directory; a blank field fails here because an empty
        // path is not a directory.
        if (msg == null && !new File(folderField.getText()).isDirectory()) {
            msg = NbBundle.getMessage(GenerateConfigurationPanel.class, "MSG_Folder_does_not_exist");
        } else if (msg == null && fileNameField.getText().trim().length() == 0) {
            msg = NbBundle.getMessage(GenerateConfigurationPanel.class, "MSG_File_name_cannot_be_empty");
        } else if (msg == null && versionField.getText().trim().length() == 0) {
            msg = NbBundle.getMessage(GenerateConfigurationPanel.class, "MSG_Conf_version_cannot_be_empty");
        }
        return msg;
    }

    /**
     * Keeps OK disabled and the problem shown in the dialog's notification line while the input
     * is wrong.
     */
    void attach(final DialogDescriptor dd) {
        // Created once, the notification line shows the current message, or nothing when the input
        // is acceptable.
        final NotificationLineSupport nls = dd.createNotificationLineSupport();
        // A single check shared by every listener, so table edits and typing are judged by the
        // same rules.
        final Runnable check = new Runnable() {
            public void run() {
                String msg = getErrorMessage();
                // OK follows validity exactly: it is enabled only when there is no message.
                dd.setValid(msg == null);
                if (msg == null) {
                    nls.clearMessages();
                } else {
                    nls.setErrorMessage(msg);
                }
            }
        };
        model.addTableModelListener(new TableModelListener() {
            public void tableChanged(TableModelEvent e) {
                check.run();
            }
        });
        DocumentAdapter documentListener = new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                check.run();
            }
        };
        // The codebase field is not watched; getErrorMessage never rejects it, and generate turns
        // a blank codebase into null.
        for (JTextField field : new JTextField[]{folderField, fileNameField, versionField}) {
            field.getDocument().addDocumentListener(documentListener);
        }
        // Runs once now so the dialog opens with OK in the right state. For example, OK is
        // disabled and the folder message is shown while the folder field is still empty.
        check.run();
    }

    /**
     * Writes the configuration and the zips and returns the configuration file, or shows the
     * missing licence or the failure and returns null. Runs off the event thread, because packing
     * waits for the projects' schemas to close.
     */
    File generate() {
        // Trimmed once and used both for the licence check and for the write.
        String codebase = codebaseField.getText().trim();
        // The licence is checked against the codebase, a blank one included, before anything is
        // written; if the check fails, no files are written.
        if (!Configurations.checkLicense(codebase, false)) {
            Configurations.showMissingLicense();
            return null;
        }
        File folder = new File(folderField.getText());
        try {
            // A blank codebase becomes null, and the file name and version are trimmed as in
            // validation. A failing write goes to Configuration.infoException and returns null, so
            // the action shows no status text.
            model.generate(folder, fileNameField.getText().trim(), codebase.length() == 0 ? null : codebase, versionField.getText().trim());
        } catch (IOException ex) {
            Configuration.infoException(ex);
            return null;
        }
        // Rebuilt from the same folder and trimmed name that the model wrote to; this is the path
        // the action shows in the status bar.
        return new File(folder, fileNameField.getText().trim());
    }
}
