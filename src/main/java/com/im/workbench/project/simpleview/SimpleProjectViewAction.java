/*
 * Menu action that shows the project window. Its label comes from the resource bundle and its icon
 * from the window's ICON_PATH. When invoked, it fetches the shared window, opens it and makes it
 * active.
 */
package com.im.workbench.project.simpleview;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;

import org.openide.util.ImageUtilities;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

public class SimpleProjectViewAction extends AbstractAction {
    public SimpleProjectViewAction() {
        super(NbBundle.getMessage(SimpleProjectViewAction.class, "CTL_SimpleProjectViewAction"));
        putValue(SMALL_ICON,
                new ImageIcon(ImageUtilities.loadImage(SimpleProjectViewTopComponent.ICON_PATH, true)));
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        TopComponent win = SimpleProjectViewTopComponent.findInstance();
        win.open();
        win.requestActive();
    }
}
