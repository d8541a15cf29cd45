/*
 * Shows ConfigurationPanel in the Options dialog. The panel is created on first request and
 * reused. update reloads it, applyChanges stores it and isValid asks it. cancel keeps nothing, and
 * isChanged always answers false.
 */
package com.im.workbench.project.configuration;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

import org.netbeans.spi.options.OptionsPanelController;
import org.openide.util.HelpCtx;
import org.openide.util.Lookup;

/**
 * Puts ConfigurationPanel into Tools > Options; registered in the layer.
 */
public final class ConfigurationOptionsPanelController extends OptionsPanelController {

    private ConfigurationPanel panel;
    /**
     * Holds the Options dialog's listeners; no method of this class fires an event on it.
     */
    private final PropertyChangeSupport pcs = new PropertyChangeSupport(this);

    @Override
    public void update() {
        getPanel().load();
    }

    @Override
    public void applyChanges() {
        getPanel().store();
    }

    @Override
    public void cancel() {
        // nothing is stored before applyChanges
    }

    @Override
    public boolean isValid() {
        return getPanel().valid();
    }

    @Override
    public boolean isChanged() {
        return false;
    }

    @Override
    public HelpCtx getHelpCtx() {
        return HelpCtx.DEFAULT_HELP;
    }

    @Override
    public JComponent getComponent(Lookup masterLookup) {
        return getPanel();
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener l) {
        pcs.addPropertyChangeListener(l);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener l) {
        pcs.removePropertyChangeListener(l);
    }

    /**
     * The panel is created on first use and then kept, so load, store, valid and the dialog's
     * component all refer to the same instance.
     */
    private ConfigurationPanel getPanel() {
        if (panel == null) {
            panel = new ConfigurationPanel(this);
        }
        return panel;
    }
}
