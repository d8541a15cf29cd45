/* Stand-in for the host application's wizard iterator base: plain replacement so this module builds and runs. */
package com.im.commons.ui.wizard;

import java.awt.Component;
import java.util.Arrays;
import java.util.NoSuchElementException;

import javax.swing.JComponent;
import javax.swing.event.ChangeListener;

import org.openide.WizardDescriptor;

/** Walks a fixed array of panels and shows their names as the wizard's steps. */
public abstract class WizardIterator implements WizardDescriptor.InstantiatingIterator<WizardDescriptor> {

    private final WizardPanel[] panels;
    private int index;

    protected WizardIterator(WizardPanel[] panels) {
        this.panels = panels;
    }

    @Override
    public void initialize(WizardDescriptor wizard) {
    }

    @Override
    public void uninitialize(WizardDescriptor wizard) {
        index = 0;
    }

    @Override
    public WizardDescriptor.Panel<WizardDescriptor> current() {
        String[] steps = new String[panels.length];
        for (int i = 0; i < panels.length; i++) {
            steps[i] = panels[i].getComponent().getName();
        }
        for (int i = 0; i < panels.length; i++) {
            Component c = panels[i].getComponent();
            // set only when changed: each change makes the wizard ask for the current panel again
            if (c instanceof JComponent && !Arrays.equals(steps,
                    (Object[]) ((JComponent) c).getClientProperty(WizardDescriptor.PROP_CONTENT_DATA))) {
                ((JComponent) c).putClientProperty(WizardDescriptor.PROP_CONTENT_DATA, steps);
                ((JComponent) c).putClientProperty(WizardDescriptor.PROP_CONTENT_SELECTED_INDEX, i);
            }
        }
        return panels[index];
    }

    @Override
    public String name() {
        return (index + 1) + " / " + panels.length; // NOI18N
    }

    @Override
    public boolean hasNext() {
        return index < panels.length - 1;
    }

    @Override
    public boolean hasPrevious() {
        return index > 0;
    }

    @Override
    public void nextPanel() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        index++;
    }

    @Override
    public void previousPanel() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        index--;
    }

    @Override
    public void addChangeListener(ChangeListener l) {
    }

    @Override
    public void removeChangeListener(ChangeListener l) {
    }
}
