/* Stand-in for the host application's HTML panel: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.ui;

import java.awt.BorderLayout;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;

import org.openide.awt.HtmlBrowser;

/** Shows an HTML message; links open in the browser. */
public final class HTMLPanel extends JPanel {

    public HTMLPanel(String html) {
        super(new BorderLayout());
        JEditorPane pane = new JEditorPane("text/html", html); // NOI18N
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                HtmlBrowser.URLDisplayer.getDefault().showURL(e.getURL());
            }
        });
        JScrollPane sp = new JScrollPane(pane);
        sp.setBorder(null);
        add(sp, BorderLayout.CENTER);
    }
}
