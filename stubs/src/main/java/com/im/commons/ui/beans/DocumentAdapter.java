/* Stand-in for the host application's document adapter: plain replacement so this module builds and runs. */
package com.im.commons.ui.beans;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Sends every kind of document change to change(). */
public abstract class DocumentAdapter implements DocumentListener {

    public abstract void change(DocumentEvent e);

    @Override
    public void insertUpdate(DocumentEvent e) {
        change(e);
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        change(e);
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        change(e);
    }
}
