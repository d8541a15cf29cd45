/* Stand-in for the host application's view window: plain replacement so this module builds and runs. */
package com.im.ijc.core.api.views;

import com.im.df.api.ddl.DFView;
import com.im.ijc.stubs.ViewTopComponent;

import org.openide.windows.TopComponent;

/** A window that shows a view; the registry opens one window per view. */
public abstract class AbstractViewTopComponent extends TopComponent {

    private static volatile boolean doNotInitializeSchema;
    private static final ViewRegistry REGISTRY = new ViewRegistry();

    /** The view shown, or null while a restored window waits for its schema. */
    public abstract DFView getView();

    public static ViewRegistry getViewRegistry() {
        return REGISTRY;
    }

    /** When set, restored view windows do not open their schema themselves; they wait for it. */
    public static void setDoNotInitializeSchema(boolean b) {
        doNotInitializeSchema = b;
    }

    public static boolean isDoNotInitializeSchema() {
        return doNotInitializeSchema;
    }

    /** Opens view windows (call on the event thread). */
    public static final class ViewRegistry {

        private ViewRegistry() {
        }

        /** Opens and activates the window of the view, creating it when none is open. */
        public void open(DFView view) {
            AbstractViewTopComponent tc = getIfOpened(view);
            if (tc == null) {
                tc = new ViewTopComponent(view);
                tc.open();
            }
            tc.requestActive();
        }

        /** The open window of the view, or null. */
        public AbstractViewTopComponent getIfOpened(DFView view) {
            for (TopComponent tc : TopComponent.getRegistry().getOpened()) {
                if (tc instanceof AbstractViewTopComponent && ((AbstractViewTopComponent) tc).getView() == view) {
                    return (AbstractViewTopComponent) tc;
                }
            }
            return null;
        }
    }
}
