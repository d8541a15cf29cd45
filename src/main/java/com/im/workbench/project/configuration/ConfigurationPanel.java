/*
 * Options panel that lists shared configurations by codebase, lets the user add or remove entries,
 * and toggles whether projects are restored on restart. load fills the list from the deployed
 * configurations and the stored preference. The list is only a working copy until store hands it
 * to Configurations.update on a background request processor. Adding passes a license check and an
 * edit dialog, and rejects a codebase already in the list. The renderer shows each entry's
 * codebase, in bold when it belongs to the active configuration.
 */
package com.im.workbench.project.configuration;

import com.im.commons.ui.Dialogs;
import com.im.df.api.friend.commons.IJCLicenses;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;
import org.openide.util.NbPreferences;

final class ConfigurationPanel extends JPanel {

    private final ConfigurationOptionsPanelController controller;
    private JCheckBox activeConfigurationCheckBox;
    private JButton addButton;
    /**
     * Holds ConfigurationHandler items; the renderer, addButtonActionPerformed and store all cast
     * list elements to that type, so nothing else may be added to the model.
     */
    private JList configurationList;
    /**
     * Mirrors the stored preference that stops projects from being restored on restart; it is read
     * in load and written back in store, not when it is clicked.
     */
    private JCheckBox disableRestoringPrjCheckBox;
    private JLabel jLabel1;
    private JScrollPane jScrollPane1;
    private JLabel messageLabel;
    private JButton removeButton;

    ConfigurationPanel(ConfigurationOptionsPanelController controller) {
        this.controller = controller;

        initComponents();
        // The model must be a DefaultListModel, because getListModel casts to it for every add,
        // remove and clear.
        configurationList.setModel(new DefaultListModel());
        configurationList.addListSelectionListener(new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                updateButtons();
            }
        });
        // Set after the model so every item, including those added later by load, is drawn through
        // ConfListRenderer.
        configurationList.setCellRenderer(new ConfListRenderer());
        if (configurationList.getModel().getSize() > 0) {
            configurationList.setSelectedIndex(0);
        }
        // Brings the remove button in line with the initial selection; without this it keeps its
        // default enabled state until the selection first changes.
        updateButtons();
        // The checkbox is disabled in initComponents, so it only displays whether
        // active-configuration mode is on, via a system property; the user cannot change it here.
        activeConfigurationCheckBox.setSelected(Configurations.isActiveConfiguration());
    }

    /**
     * Remove is enabled while at least one row is selected; getSelectedIndex returns -1 only when
     * nothing is selected.
     */
    private void updateButtons() {
        removeButton.setEnabled(configurationList.getSelectedIndex() != -1);
    }

    private DefaultListModel getListModel() {
        return (DefaultListModel) configurationList.getModel();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        jLabel1 = new JLabel();
        jScrollPane1 = new JScrollPane();
        configurationList = new JList<>();
        removeButton = new JButton();
        addButton = new JButton();
        messageLabel = new JLabel();
        activeConfigurationCheckBox = new JCheckBox();
        disableRestoringPrjCheckBox = new JCheckBox();

        jLabel1.setLabelFor(configurationList);
        Mnemonics.setLocalizedText(jLabel1, NbBundle.getMessage(ConfigurationPanel.class, "ConfigurationPanel.jLabel1.text")); // NOI18N

        jScrollPane1.setViewportView(configurationList);

        Mnemonics.setLocalizedText(removeButton, NbBundle.getMessage(ConfigurationPanel.class, "ConfigurationPanel.removeButton.text")); // NOI18N
        removeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                removeButtonActionPerformed(evt);
            }
        });

        Mnemonics.setLocalizedText(addButton, NbBundle.getMessage(ConfigurationPanel.class, "ConfigurationPanel.addButton.text")); // NOI18N
        addButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                addButtonActionPerformed(evt);
            }
        });

        messageLabel.setForeground(Color.RED);
        Mnemonics.setLocalizedText(messageLabel, NbBundle.getMessage(ConfigurationPanel.class, "ConfigurationPanel.messageLabel.text")); // NOI18N

        // Unlike the neighbouring labels, this text is taken through getBundle(...).getString,
        // which throws MissingResourceException if the key is absent instead of returning a
        // placeholder.
        Mnemonics.setLocalizedText(activeConfigurationCheckBox, NbBundle.getBundle(ConfigurationPanel.class).getString("ConfigurationPanel.activeConfigurationCheckBox.text")); // NOI18N
        activeConfigurationCheckBox.setEnabled(false);

        Mnemonics.setLocalizedText(disableRestoringPrjCheckBox, NbBundle.getMessage(ConfigurationPanel.class, "ConfigurationPanel.disableRestoringPrjCheckBox.text")); // NOI18N
        disableRestoringPrjCheckBox.setToolTipText(NbBundle.getMessage(ConfigurationPanel.class, "ConfigurationPanel.disableRestoringPrjCheckBox.toolTipText")); // NOI18N
        disableRestoringPrjCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                disableRestoringPrjCheckBoxActionPerformed(evt);
            }
        });

        // The list's scroll pane and the add/remove buttons share one row; the buttons form a
        // non-resizable parallel group so both take the width of the wider one, and the scroll
        // pane absorbs extra space.
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel1)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(messageLabel)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(disableRestoringPrjCheckBox)
                            .addComponent(activeConfigurationCheckBox, GroupLayout.PREFERRED_SIZE, 347, Short.MAX_VALUE)
                            .addGroup(layout.createSequentialGroup()
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 277, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                    .addComponent(removeButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                    .addComponent(addButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addGap(37, 37, 37)
                        .addComponent(addButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(removeButton))
                    .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 268, Short.MAX_VALUE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(activeConfigurationCheckBox)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(messageLabel)
                        .addContainerGap())
                    .addComponent(disableRestoringPrjCheckBox))
            )
        );
    }

    /**
     * Adds a new configuration entry to the working list only; nothing is downloaded or installed
     * until store runs. The edit dialog returns null when cancelled, and an invalid result is
     * ignored without a message.
     */
    private void addButtonActionPerformed(ActionEvent evt) {
        // Without the shared-projects license the dialog is never opened; the user gets the
        // missing-license message instead.
        if (!IJCLicenses.hasSharedProjectsLicense()) {
            Configurations.showMissingLicense();
            return;
        }
        EditConfigurationPanel panel = EditConfigurationPanel.edit(
                null, NbBundle.getMessage(ConfigurationPanel.class, "LBL_AddNewConfiguration"));
        if (panel != null) {
            if (panel.isValidConfig()) {
                boolean found = false;
                ConfigurationHandler handler = panel.getConfigurationHandler();
                // Duplicates are detected by exact codebase string, not by handler equality. For
                // example, if the list already holds a handler whose codebase is the one just
                // entered, found becomes true and the new handler is dropped.
                for (int i = 0; i < getListModel().getSize(); i++) {
                    if (((ConfigurationHandler) getListModel().get(i)).getCodebase().equals(handler.getCodebase())) {
                        found = true;
                        break;
                    }
                }
                if (found) {
                    // The already-deployed message is shown only outside active-configuration
                    // mode; in that mode the duplicate is dropped silently.
                    if (!Configurations.isActiveConfiguration()) {
                        Dialogs.showInfo(NbBundle.getMessage(ConfigurationPanel.class, "MSG_Configuration_already_deployed"));
                    }
                    return;
                }
                getListModel().addElement(handler);
                // The new entry is always last, so selecting size - 1 highlights it and, through
                // the selection listener, enables Remove.
                configurationList.setSelectedIndex(getListModel().size() - 1);
            }
        }
    }

    private void removeButtonActionPerformed(ActionEvent evt) {
        // Handles multi-selection; removeElement drops the first element equal to each selected
        // value. Removing only changes the working list; the deployed configuration goes away when
        // store passes the shorter list to Configurations.update.
        Object[] selectedValues = configurationList.getSelectedValues();
        for (Object obj : selectedValues) {
            getListModel().removeElement(obj);
        }
    }

	private void disableRestoringPrjCheckBoxActionPerformed(ActionEvent evt) {
    }

    /**
     * Rebuilds the list from the deployed configurations. On first use getDeployedConfigurations
     * runs the full read, install and update pass in Configurations.readConfigurations before
     * returning.
     */
    void load() {
        getListModel().clear();
        for (Configuration conf : Configurations.getDeployedConfigurations()) {
            getListModel().addElement(conf.getHandler());
        }
        // The checkbox reflects only the module preference; a true system property, which
        // Configurations.isDisableRestoringProjects also honours, is not shown here.
        disableRestoringPrjCheckBox.setSelected(NbPreferences.forModule(Configurations.class).
                getBoolean(Configurations.DISABLE_RESTORING_PROJECTS_ON_IJC_RESTART, false));
    }

    void store() {
        // Runs off the calling thread because Configurations.update may open network connections
        // and show progress. The Swing model and checkbox are read here, on the calling thread.
        final List<ConfigurationHandler> confs =
                new ArrayList<>();
        ListModel model = configurationList.getModel();
        for (int i = 0; i < model.getSize(); i++) {
            confs.add((ConfigurationHandler) model.getElementAt(i));
        }
        final boolean disableRestoring = disableRestoringPrjCheckBox.isSelected();
        // The preference is written only after update finishes, on the same background thread, so
        // a failing update that throws leaves the previous preference in place.
        Configurations.getRequestProcessor().post(new Runnable() {
            public void run() {
                Configurations.update(confs);
                NbPreferences.forModule(Configurations.class).
                        putBoolean(Configurations.DISABLE_RESTORING_PROJECTS_ON_IJC_RESTART,
                        disableRestoring);
            }
        });
    }

    /**
     * Reports the panel as valid in every state, so nothing here blocks the options from being
     * applied.
     */
    boolean valid() {
        return true;
    }

    /**
     * One JLabel instance is reused for every row, so each call must reset colours, text and font
     * style, or settings from the previous row would carry over.
     */
    private static final class ConfListRenderer extends JLabel implements
            ListCellRenderer {

        public ConfListRenderer() {
            setOpaque(true);
            setHorizontalAlignment(LEFT);
            setVerticalAlignment(CENTER);
        }

        @Override
        public Component getListCellRendererComponent(JList list, Object value,
                int index, boolean isSelected, boolean cellHasFocus) {
            if (isSelected) {
                setBackground(list.getSelectionBackground());
                setForeground(list.getSelectionForeground());
            } else {
                setBackground(list.getBackground());
                setForeground(list.getForeground());
            }
            // The value is cast directly, so a non-ConfigurationHandler element in the model would
            // throw ClassCastException during painting.
            ConfigurationHandler handler = (ConfigurationHandler) value;
            Font font = getFont();
            boolean active = false;
            // Looked up on every paint, so the bold row follows changes to the active
            // configuration the next time the list repaints.
            Configuration activeConfiguration = Configurations.
                    getActiveConfiguration();
            if (activeConfiguration != null) {
                // An entry is bold only when its handler equals the active configuration's
                // handler; with no active configuration every row is plain.
                active = activeConfiguration.getHandler().equals(handler);
            }
            setText(handler.getCodebase());
            // Only the name and size of the current font are kept, so the style is recomputed each
            // time; a row that was bold becomes plain again when reused for an inactive entry.
            setFont(new Font(font.getName(), active ? Font.BOLD : Font.PLAIN,
                    font.getSize()));
            return this;
        }
    }
}
