/*
 * Builds the name-and-location step of a new-project wizard: a project name field, a parent folder
 * field with a browse button, a read-only field showing the folder that will be created, and a
 * checkbox for closing projects that are already open. read fills the fields from the wizard
 * settings and stored preferences; while the panel is shown, its document listeners recompute the
 * created folder on each edit and make the owning WBWizardPanel fire a change event. valid checks
 * the entries and posts an error message into the wizard descriptor, and store writes the folder,
 * name and checkbox state back to the descriptor and to module preferences.
 */
package com.im.workbench.project.wizard;

import com.im.workbench.project.simpleview.ProjectChooserAccessory;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Document;

import org.netbeans.spi.project.ui.support.ProjectChooser;
import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.awt.Mnemonics;
import org.openide.filesystems.FileUtil;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;
import org.openide.util.Utilities;

/**
 * Visual part of wizard panel.
 * 
 */
public class WBPanelVisual extends JPanel implements DocumentListener {
    /**
     * Property fired from updateTexts with the new name each time the name field changes.
     */
    public static final String PROP_PROJECT_NAME = "projectName";       //NOI18N
    /**
     * Descriptor key for the checkbox state, written by store and read back by read.
     */
    public static final String CLOSE_PROJECTS = "closeProjects";
    private final WBWizardPanel panel;
    private JButton browseButton;
    private JLabel createdFolderLabel;
    private JTextField createdFolderTextField;
    private JLabel projectLocationLabel;
    private JTextField projectLocationTextField;
    private JLabel projectNameLabel;
    private JTextField projectNameTextField;
    private JCheckBox closeProjectsCheckBox;

    /** Creates new form WBPanelVisual */
    public WBPanelVisual(WBWizardPanel panel) {
        // The components are built before the panel is assigned, and no listener can reach it yet,
        // since document listeners are attached only in addNotify.
        initComponents();
        this.panel = panel;                             
    }

    public String getProjectName() {
        return projectNameTextField.getText();
    }

    private void initComponents() {
        projectNameLabel = new JLabel();
        projectNameTextField = new JTextField();
        projectLocationLabel = new JLabel();
        projectLocationTextField = new JTextField();
        browseButton = new JButton();
        createdFolderLabel = new JLabel();
        createdFolderTextField = new JTextField();

        setLayout(new GridBagLayout());

        projectNameLabel.setLabelFor(projectNameTextField);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 12, 0);
        Mnemonics.setLocalizedText(projectNameLabel, NbBundle.getMessage(WBPanelVisual.class, "LBL_ProjectName")); // NOI18N
        add(projectNameLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 12, 12, 0);
        add(projectNameTextField, gridBagConstraints);

        projectLocationLabel.setLabelFor(projectLocationTextField);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(0, 0, 5, 0);
        Mnemonics.setLocalizedText(projectLocationLabel, NbBundle.getMessage(WBPanelVisual.class, "LBL_ProjectLocation")); // NOI18N
        add(projectLocationLabel, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 12, 5, 0);
        add(projectLocationTextField, gridBagConstraints);

        // The command is checked again in browseLocationAction, which ignores any other command.
        browseButton.setActionCommand("BROWSE");
        browseButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                browseLocationAction(evt);
            }
        });

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridy = 1;
        // REMAINDER ends row 1 at the button, so the created-folder label and field are placed on
        // the next row.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.insets = new Insets(0, 6, 5, 0);
        Mnemonics.setLocalizedText(browseButton, NbBundle.getMessage(WBPanelVisual.class, "LBL_Browse")); // NOI18N
        add(browseButton, gridBagConstraints);

        createdFolderLabel.setLabelFor(createdFolderTextField);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        Mnemonics.setLocalizedText(createdFolderLabel, NbBundle.getMessage(WBPanelVisual.class, "LBL_ProjectFolder")); // NOI18N
        add(createdFolderLabel, gridBagConstraints);

        // Read-only because its text is always derived from the name and location fields in
        // refreshCreatedFolderField.
        createdFolderTextField.setEditable(false);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 12, 12, 0);
        add(createdFolderTextField, gridBagConstraints);

        // checkbox
        closeProjectsCheckBox = new JCheckBox();
        Mnemonics.setLocalizedText(closeProjectsCheckBox, NbBundle.getMessage(WBPanelVisual.class, "WBPanelVisual.Close_Already_Opened_Projects"));
        gridBagConstraints = new GridBagConstraints();
        // Column 1 puts the checkbox under the text fields; full remaining height with weighty 1.0
        // takes up the leftover space, and NORTHWEST keeps it at the top.
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridwidth = 1;
        gridBagConstraints.gridheight = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
        gridBagConstraints.weightx = 0;
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(0, 12, 0, 0);        
        add(closeProjectsCheckBox, gridBagConstraints);                                        

    }

    /**
     * Opens a directory-only chooser, starting at the typed location when that path exists, and on
     * approval writes the normalized absolute path into the location field.
     */
    private void browseLocationAction(ActionEvent evt) {
        String command = evt.getActionCommand();
        if ("BROWSE".equals(command)) {     //NOI18N
            JFileChooser chooser = new JFileChooser();
            chooser.setDialogTitle(NbBundle.getMessage(WBPanelVisual.class, "LBL_SelectProjectLocation")); // NOI18N
            chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

            String path = projectLocationTextField.getText();
            if (path.length() > 0) {
                File f = new File(path);
                if (f.exists()) {
                    chooser.setSelectedFile(f);
                }
            }
            if (JFileChooser.APPROVE_OPTION == chooser.showOpenDialog(this)) {
                File projectDir = chooser.getSelectedFile();
                // Setting the text fires document events, so the created-folder field is refreshed
                // through updateTexts.
                projectLocationTextField.setText(FileUtil.normalizeFile(projectDir).getAbsolutePath());
            }
            // Force revalidation of wizard panel
            panel.fireChangeEvent();

        }

    }

    @Override
    public void addNotify() {
        super.addNotify();
        // Listeners are attached only while the panel is displayed and removed again in
        // removeNotify, so a hidden panel does not fire changes.
        projectNameTextField.getDocument().addDocumentListener(this);
        projectLocationTextField.getDocument().addDocumentListener(this);
        projectNameTextField.requestFocus();
    }

    @Override
    public void removeNotify() {
        projectNameTextField.getDocument().removeDocumentListener(this);
        projectLocationTextField.getDocument().removeDocumentListener(this);
        super.removeNotify();
    }

    void setInitialProjectName(String projectNameBase) {
        // Uses the current location text, which is why read sets the location field before calling
        // this.
        String projectName = getFreeProjectName(projectLocationTextField.getText(),
                projectNameBase);
        projectNameTextField.setText(projectName);
        projectNameTextField.selectAll();
    }

    private static boolean isFreeProjectName(String directory, String name) {
        // True when neither a file nor a folder of that name exists in the directory.
        File f = new File(directory, name);
        return !f.exists();
    }

    private void setErrorMessage(WizardDescriptor wizardDescriptor, String bundleKey) {
        wizardDescriptor.putProperty(
                WizardDescriptor.PROP_ERROR_MESSAGE,
                NbBundle.getMessage(WBPanelVisual.class, bundleKey)); // NOI18N

    }

    /**
     * Checks run in order and the first failure stores its message and returns false; only when
     * all pass is the message cleared.
     */
    boolean valid(WizardDescriptor wizardDescriptor) {
        if (projectNameTextField.getText().length() == 0) {
            setErrorMessage(wizardDescriptor, "MSG_InvalidProjectFolderName");//NOI18N
            return false;
        }

        // The location must be an existing directory; a relative path is resolved against the
        // working directory first.
        File f = FileUtil.normalizeFile(
                (new File(projectLocationTextField.getText())).getAbsoluteFile());
        if (!f.isDirectory()) {
            setErrorMessage(wizardDescriptor, "MSG_InvalidProjectFolderPath");//NOI18N
            return false;
        }

        File destFolder = FileUtil.normalizeFile(
                (new File(createdFolderTextField.getText())).getAbsoluteFile());
        File projLoc = destFolder;

        // Walks up to the nearest existing ancestor of the target; e.g. for /a/b/proj with only /a
        // present, projLoc ends as /a and is the folder checked for writability.
        while (projLoc != null && !projLoc.exists()) {
            projLoc = projLoc.getParentFile();
        }
        if (projLoc == null) {
            setErrorMessage(wizardDescriptor, "MSG_CanNotCreateProjectFolder");//NOI18N
            return false;
        }

        // The existing ancestor must also be reachable as a FileObject through FileUtil.
        if (FileUtil.toFileObject(projLoc) == null) {
            setErrorMessage(wizardDescriptor, "MSG_InvalidProjectFolderPath");//NOI18N
            return false;
        }

        // Test destination directory
        File[] kids = destFolder.listFiles();
        // An existing but empty target folder is accepted; listFiles gives null when the target
        // does not exist.
        if (destFolder.exists() && kids != null && kids.length > 0) {
            setErrorMessage(wizardDescriptor, "MSG_ProjectFolderAlreadyExists");//NOI18N
            return false;
        }

        if (!projLoc.canWrite()) {
            String userHome = System.getProperty("user.home"); // NOI18N
            // On Windows a non-writable ancestor is accepted when the target lies under the
            // user.home directory.
            if (Utilities.isWindows() && destFolder.getAbsolutePath().startsWith(userHome)) {
                // OK
            } else {
                setErrorMessage(wizardDescriptor, "MSG_ParentFolderIsReadOnly");//NOI18N
                return false;
            }
        }

        // Nothing found -> everything is ok
        wizardDescriptor.putProperty(WizardDescriptor.PROP_ERROR_MESSAGE, null);
        return true;
    }

    void store(WizardDescriptor d) {
        // Trims both values, so stored name and folder can differ from the field text by
        // surrounding whitespace.
        String name = projectNameTextField.getText().trim();
        String folder = createdFolderTextField.getText().trim();

        d.putProperty(WBWizardIterator.WIZARD_PROPERTY_PROJECT_DIR, new File(folder));
        d.putProperty("name", name);
        d.putProperty(CLOSE_PROJECTS, closeProjectsCheckBox.isSelected());
        Preferences prefs = NbPreferences.forModule(ProjectChooserAccessory.class);
        // The same preference key is read in read as the default whenever the descriptor holds no
        // CLOSE_PROJECTS value.
        prefs.putBoolean(ProjectChooserAccessory.class.getName() + ProjectChooserAccessory.DELETE_PROJECTS, closeProjectsCheckBox.isSelected());
    }

    void read(WizardDescriptor settings) {

        File projectLocation = (File) settings.getProperty(WBWizardIterator.WIZARD_PROPERTY_PROJECT_DIR);
        // Starts from the parent of a previously stored project folder when that parent is a
        // directory, otherwise from the default projects folder.
        if (projectLocation != null && projectLocation.getParentFile() != null && projectLocation.getParentFile().isDirectory()) {
            projectLocation = projectLocation.getParentFile();
        } else {
            projectLocation = ProjectChooser.getProjectsFolder();
        }

        projectLocationTextField.setText(projectLocation.getAbsolutePath());
        // A null name makes getFreeProjectName use the default name from the bundle.
        setInitialProjectName((String) settings.getProperty("name"));
        // Called directly because the document listeners may not be attached yet when read runs.
        refreshCreatedFolderField();
        Boolean selectedClose = (Boolean) settings.getProperty(CLOSE_PROJECTS);
        if (selectedClose == null) {
            // fall back to the last stored choice, closing projects by default
            Preferences prefs = NbPreferences.forModule(ProjectChooserAccessory.class);
            // Defaults to true when no choice has been stored yet.
            selectedClose = prefs.getBoolean(ProjectChooserAccessory.class.getName() + ProjectChooserAccessory.DELETE_PROJECTS, true);
        }
        closeProjectsCheckBox.setSelected(selectedClose);
    }

    void validate(WizardDescriptor d) throws WizardValidationException {
        // nothing to validate
    }

    // Implementation of DocumentListener --------------------------------------
    @Override
    public void changedUpdate(DocumentEvent e) {
        updateTexts(e);
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        updateTexts(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        updateTexts(e);
    }

    /**
     * Every document event makes the panel fire a change event so the wizard revalidates, and
     * edits to the name also fire PROP_PROJECT_NAME with a null old value.
     */
    private void updateTexts(DocumentEvent e) {
        Document doc = e.getDocument();

        if (doc == projectNameTextField.getDocument()
                || doc == projectLocationTextField.getDocument()) {
            refreshCreatedFolderField();
        }
        panel.fireChangeEvent();
        if (projectNameTextField.getDocument() == e.getDocument()) {
            firePropertyChange(PROP_PROJECT_NAME, null, projectNameTextField.getText());
        }

    }

    // End of implementation of DocumentListener -------------------------------

    private void refreshCreatedFolderField() {
        String projectName = projectNameTextField.getText();
        String projectFolder = projectLocationTextField.getText();

        // Plain concatenation, e.g. location /home/u/projects and name Demo give
        // /home/u/projects/Demo on a system whose separator is '/'.
        createdFolderTextField.setText(projectFolder + File.separatorChar + projectName);
    }

    /** Finds default name for new project in the given directory.
     * @param directory a parent for the new directory
     * @param projectNameBase base of the name, or null for the default one
     * @return default name for new project
     */
    public static String getFreeProjectName(
            String directory, String projectNameBase) {
        // Returns the base when free, else appends a counter from 1 with no separator; e.g. with
        // Demo and Demo1 already present the result is Demo2.
        String projectName;

        if (projectNameBase == null) {
            projectNameBase = NbBundle.getMessage(WBPanelVisual.class, "DEF_workbench_proj_name");
        }

        if (isFreeProjectName(directory, projectNameBase)) {
            projectName = projectNameBase;
        } else {
            int counter = 1;
            do {
                projectName = projectNameBase + counter++;
            }
            while (!isFreeProjectName(directory, projectName));
        }

        return projectName;
    }

    @Override
    public String getName() {
        // Used as the display name of this wizard step.
        return NbBundle.getMessage(WBPanelVisual.class, "LBL_NameLocationStep_DisplayName"); // NOI18N
    }
}
