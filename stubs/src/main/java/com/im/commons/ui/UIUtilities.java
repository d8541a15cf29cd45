/* Stand-in for the host application's UI utilities: plain replacement so this module builds and runs. */
package com.im.commons.ui;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

public final class UIUtilities {

    private UIUtilities() {
    }

    /** Fails unless called on the event thread. */
    public static void checkEDT() {
        if (!EventQueue.isDispatchThread()) {
            throw new IllegalStateException("Must be called on the event dispatch thread"); // NOI18N
        }
    }

    /** Runs the job on the event thread (waiting for it) and returns its result or rethrows its failure. */
    public static <T> T invokeAndWaitCheckAwt(final Callable<T> job) throws Exception {
        if (EventQueue.isDispatchThread()) {
            return job.call();
        }
        final Object[] result = new Object[1];
        final Exception[] failure = new Exception[1];
        try {
            EventQueue.invokeAndWait(new Runnable() {
                @Override
                public void run() {
                    try {
                        result[0] = job.call();
                    } catch (Exception ex) {
                        failure[0] = ex;
                    }
                }
            });
        } catch (InvocationTargetException ex) {
            throw new Exception(ex.getCause());
        }
        if (failure[0] != null) {
            throw failure[0];
        }
        @SuppressWarnings("unchecked")
        T t = (T) result[0];
        return t;
    }

    /** Runs at once on the event thread, otherwise queues it there. */
    public static void invokeInAwtOrLater(Runnable r) {
        if (EventQueue.isDispatchThread()) {
            r.run();
        } else {
            EventQueue.invokeLater(r);
        }
    }

    /** The window system's component of that id when it has the given class, else the factory's. */
    public static <T extends TopComponent> T findTopComponent(Class<T> clazz, String id, Supplier<T> factory) {
        TopComponent tc = WindowManager.getDefault().findTopComponent(id);
        if (clazz.isInstance(tc)) {
            return clazz.cast(tc);
        }
        return factory.get();
    }
}
