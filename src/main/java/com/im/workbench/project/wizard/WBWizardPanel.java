/*
 * A wizard step that creates its WBPanelVisual lazily and delegates reading, storing, validity
 * checks and validation to it. Each delegated call receives the descriptor captured in
 * readSettings.
 */
package com.im.workbench.project.wizard;

import com.im.commons.ui.wizard.WizardPanel;

import java.awt.Component;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.HelpCtx;

public class WBWizardPanel extends WizardPanel {

    private WizardDescriptor wizardDescriptor;

    private WBPanelVisual component;

    public WBWizardPanel() {
    }

    @Override
    public Component getComponent() {
        if (component == null) {
            component = new WBPanelVisual(this);
        }

        return component;
    }

    @Override
    public HelpCtx getHelp() {
        return new HelpCtx("creating_projects");
    }

    public boolean isValid() {
        // Ensures the visual panel exists before delegating; wizardDescriptor stays null until
        // readSettings has run.
        getComponent();
        return component.valid(wizardDescriptor);
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
        wizardDescriptor = settings;
        // Unlike isValid and validate, this method does not create the panel, so getComponent must
        // have been called first.
        component.read(wizardDescriptor);
    }

    @Override
    public void storeSettings(WizardDescriptor settings) {
        component.store(settings);
    }

    public void validate() throws WizardValidationException {
        getComponent();
        component.validate(wizardDescriptor);
    }
}
