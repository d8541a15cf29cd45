/*
 * Shows a modal dialog with a single URL field and returns the panel only when the user confirms
 * with the OK button, so callers can then read the entered codebase from it. When the handler
 * passed in already has an existing configuration, the field is read-only and OK stays enabled.
 * Otherwise each text change disables OK and asks ValidateTask to check the URL. That task
 * validates the text with isValidConfig and repeats while the text keeps changing, then sets the
 * message label and the OK button from the last result. getConfigurationHandler turns the
 * confirmed text into a handler and creates one if none was passed.
 */
package com.im.workbench.project.configuration;

import com.im.commons.progress.BackgroundRunner;
import com.im.commons.ui.beans.DocumentAdapter;

import java.awt.Color;
import java.awt.Dialog;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;

import org.openide.DialogDescriptor;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.awt.Mnemonics;
import org.openide.util.NbBundle;

class EditConfigurationPanel extends JPanel {

    private JButton okButton;
    /**
     * Null when the dialog was opened without a handler; getConfigurationHandler then creates one.
     */
    ConfigurationHandler handler;
    /**
     * Created on the first validation and reused afterwards, so each panel has one validation
     * loop.
     */
    private ValidateTask validateTask;
    // Variables declaration
    private JLabel jLabel2;
    private JLabel messageLabel;
    private JTextField urlField;

    private EditConfigurationPanel() {
        initComponents();
    }

    /**
     * Returns null when the dialog is closed by anything other than the OK button. Because the
     * descriptor is modal, the caller waits here until the dialog closes.
     */
    public static EditConfigurationPanel edit(ConfigurationHandler handler, String dialogTitle) {
        final EditConfigurationPanel panel = new EditConfigurationPanel();
        panel.handler = handler;
        if (handler != null) {
            if (handler.getCodebase() != null) {
                panel.urlField.setText(handler.getCodebase());
            }
            if (handler.getExistingConfiguration() != null) {
                // An existing configuration keeps its codebase fixed, and updateOkButton then
                // leaves OK enabled without validating.
                panel.urlField.setEditable(false);
            }
        }
        panel.okButton = new JButton(NbBundle.getBundle(EditConfigurationPanel.class).getString("LBL_OkButton"));
        Object[] options = new Object[]{
                    panel.okButton,
                    NotifyDescriptor.CLOSED_OPTION
                };
        DialogDescriptor dd = new DialogDescriptor(panel, dialogTitle, true, options, panel.okButton,
                DialogDescriptor.DEFAULT_ALIGN, null, null);
        Dialog dialog = DialogDisplayer.getDefault().createDialog(dd);
        // Called once before the listener is attached, so a prefilled URL is validated (or OK
        // enabled) as soon as the dialog opens.
        panel.updateOkButton();
        panel.urlField.getDocument().addDocumentListener(new DocumentAdapter() {
            @Override
            public void change(DocumentEvent e) {
                panel.updateOkButton();
            }
        });
        dialog.pack();
        dialog.setVisible(true);
        // Compared by identity with the button object that was placed in the options array.
        return dd.getValue() == panel.okButton ? panel : null;
    }

    /**
     * Validates the raw field text with a fresh handler and leaves the panel's own handler
     * untouched.
     */
    boolean isValidConfig() {
        ConfigurationHandler testHandler = new ConfigurationHandler(urlField.getText());
        return testHandler.validate();
    }

    ConfigurationHandler getConfigurationHandler() {
        if (handler == null) {
            handler = new ConfigurationHandler();
        }
        // The stored codebase is the unified form of the text, not the raw text that isValidConfig
        // checked.
        handler.setCodebase(Configuration.unifyCodebase(urlField.getText()));
        return handler;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel2 = new JLabel();
        urlField = new JTextField();
        messageLabel = new JLabel();

        Mnemonics.setLocalizedText(jLabel2, NbBundle.getMessage(EditConfigurationPanel.class, "EditConfigurationPanel.jLabel2.text")); // NOI18N

        urlField.setText(NbBundle.getMessage(EditConfigurationPanel.class, "EditConfigurationPanel.urlField.text")); // NOI18N

        messageLabel.setForeground(Color.RED);
        Mnemonics.setLocalizedText(messageLabel, NbBundle.getMessage(EditConfigurationPanel.class, "EditConfigurationPanel.messageLabel.text")); // NOI18N

        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        // urlField is the only component that grows horizontally: its preferred width is 247 and
        // its maximum is unbounded.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(messageLabel)
                        .addGap(16, 16, 16))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(urlField, GroupLayout.DEFAULT_SIZE, 247, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel2)
                    .addComponent(urlField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(messageLabel))
        );
    }// </editor-fold>//GEN-END:initComponents

    private void updateOkButton() {
        if (handler != null && handler.getExistingConfiguration() != null) {
            okButton.setEnabled(true);
        } else {
            // not for edit->
            okButton.setEnabled(false);
            // Without an existing configuration, OK stays disabled until a validation run reports
            // a valid URL in phase2InAWT.
            if (validateTask == null) {
                validateTask = new ValidateTask();
            }
            validateTask.urlChanged();
        }
    }

    private class ValidateTask extends BackgroundRunner {

        /**
         * Guards finished and bUrlChanged, which both urlChanged and the validation loop read and
         * write.
         */
        private final Object lock = new Object();
        /**
         * True while no loop is running; urlChanged starts a new run only in that state.
         */
        private boolean finished = true;
        /**
         * Set on each text change; the loop checks it after validating to see whether its result
         * is already out of date.
         */
        private boolean bUrlChanged;
        private boolean validConfig;

        @Override
        public void phase1InRequestProcessor() {
            // Example: the text changes from "a" to "ab" while "a" is being checked. urlChanged
            // sets bUrlChanged, so after checking "a" the loop clears the flag and checks "ab"
            // before it finishes. Only the last result reaches phase2InAWT.
            while (true) {
                synchronized (lock) {
                    finished = false;
                    bUrlChanged = false;
                }
                // Reset first so that a validation call that throws leaves the result invalid.
                validConfig = false;
                validConfig = EditConfigurationPanel.this.isValidConfig();
                synchronized (lock) {
                    if (bUrlChanged) {
                        continue;
                    }
                    finished = true;
                    break;
                }
            }
        }

        public void urlChanged() {
            // The validating message appears at once, before any result is known.
            messageLabel.setText(NbBundle.getMessage(EditConfigurationPanel.class, "MSG_Validating_url"));
            synchronized (lock) {
                if (finished) {
                    // If a run is already going, setting the flag below is enough to make it check
                    // again.
                    start();
                }
                bUrlChanged = true;
            }
        }

        @Override
        public void phase2InAWT() {
            if (validConfig) {
                // A single space rather than an empty string keeps the label's row height in the
                // layout.
                messageLabel.setText(" ");
            } else {
                messageLabel.setText(NbBundle.getMessage(EditConfigurationPanel.class, "MSG_InvalidUrl"));
            }
            okButton.setEnabled(validConfig);
        }
    }
}
