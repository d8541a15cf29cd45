/* Stand-in for the host application's wizard panel base: plain replacement so this module builds and runs. */
package com.im.commons.ui.wizard;

import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;
import org.openide.WizardValidationException;
import org.openide.util.ChangeSupport;
import org.openide.util.HelpCtx;

/** A wizard step: component, settings and validity with change support. */
public abstract class WizardPanel implements WizardDescriptor.ValidatingPanel<WizardDescriptor> {

    private final ChangeSupport changes = new ChangeSupport(this);

    @Override
    public HelpCtx getHelp() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public void readSettings(WizardDescriptor settings) {
    }

    @Override
    public void storeSettings(WizardDescriptor settings) {
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public void validate() throws WizardValidationException {
    }

    @Override
    public void addChangeListener(ChangeListener l) {
        changes.addChangeListener(l);
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
        changes.removeChangeListener(l);
    }

    /** Tells the wizard that validity may have changed. */
    public void fireChangeEvent() {
        changes.fireChange();
    }
}
