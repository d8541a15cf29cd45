/*
 * Shows the startup window chosen in the StartupWindow settings, at most once through start. The
 * chosen variant either does nothing, defers to the administrator's variant, opens a view named by
 * a startup URL, or runs a federated-search or welcome action found in the config filesystem. For
 * the last two, the activated window's mode is then maximized on the AWT thread when that setting
 * is on. For a URL, the view opens after the URL's project runs its task. Whichever comes first,
 * the view's activation event or the open in phase 2, maximizes it once.
 */
package com.im.workbench.project;

import com.im.commons.progress.BackgroundRunner;
import com.im.commons.ui.Dialogs;
import com.im.df.api.ddl.DFSchema;
import com.im.df.api.ddl.DFView;
import com.im.ijc.core.api.ui.StartupWindow;
import com.im.ijc.core.api.url.URLContentFactory;
import com.im.ijc.core.api.url.URLTask;
import com.im.ijc.core.api.views.AbstractViewTopComponent;
import com.im.workbench.project.url.URLContentImpl;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.SwingUtilities;

import org.netbeans.core.windows.Constants;
import org.netbeans.core.windows.ModeImpl;
import org.netbeans.core.windows.WindowManagerImpl;
import org.openide.cookies.InstanceCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.loaders.DataObject;
import org.openide.util.NbBundle;
import org.openide.windows.TopComponent;

final class StartupWindowInstaller {

  /**
   * Guarded by LOCK; once it is true, later start calls return at once.
   */
  private static boolean initialized = false;
  private static final Logger LOG = Logger.getLogger(StartupWindowInstaller.class.getName());
  private static final Object LOCK = new Object();

  private StartupWindowInstaller() {
  }

  /**
   * The flag is claimed under the lock but the window is shown outside it, so a second caller
   * returns while the first is still working.
   */
  public static void start() {
    synchronized (LOCK) {
      if (initialized) {
        return;
      }
      initialized = true;
    }
    doDefaultWindow(StartupWindow.getInstance().getPrefered());
  }

  /**
   * Skips the URL variant whether it is preferred directly or reached through ADMINISTRATOR. For
   * example, ADMINISTRATOR whose administrator variant is URL returns without calling start, while
   * DASHBOARD calls it. initialized is not set on the skip path.
   */
  static void startIgnoreView() {
    StartupWindow sw = StartupWindow.getInstance();
    StartupWindow.Variant preferred = sw.getPrefered();
    if (preferred != StartupWindow.Variant.URL) {
      if (preferred == StartupWindow.Variant.ADMINISTRATOR) {
        if (sw.getAdministrator() != StartupWindow.Variant.URL) {
          return;
        }
      }
      start();
    }
  }

  private static void doDefaultWindow(StartupWindow.Variant preferred) {
    // NONE, ADMINISTRATOR and URL return, so only FEDERATED_SEARCH and DASHBOARD reach the
    // maximize call after the switch. A variant not listed throws UnsupportedOperationException.
    switch (preferred) {
       case NONE:
        return;
      case ADMINISTRATOR:
        // Dispatches again on the administrator's own choice, which then returns or maximizes as
        // that variant does.
        doDefaultWindow(StartupWindow.getInstance().getAdministrator());
        return;
      case URL:
        handleURL();
        return;
      case FEDERATED_SEARCH:
        // The object registered at this config path is created and invoked if it is an Action.
        performAction("Actions/Window/com-im-ijc-sfs-SFSAction.instance");
        break;
      case DASHBOARD:
        LOG.info("do not initialize schema");
        AbstractViewTopComponent.setDoNotInitializeSchema(true);
        performShowWelcomeAction();
        break;
      default:
        throw new UnsupportedOperationException("Unsupported startup window variant");
    }
    // null: the activated component is the one maximized.
    maximizeWindow(null);
    
  }

  /**
   * Posted to the AWT thread, so it runs after events already queued; the maximize setting is read
   * when it runs.
   */
  private static void maximizeWindow( final TopComponent curTC ) {
    SwingUtilities.invokeLater(new Runnable() {

      @Override
      public void run() {
        TopComponent tc = curTC;
        if (StartupWindow.getInstance().isMaximizeWindow()) {
          WindowManagerImpl wm = WindowManagerImpl.getInstance();
          if (tc == null) {
            tc = TopComponent.getRegistry().getActivated();
          }
          if (tc != null) {
            ModeImpl mode = (ModeImpl) wm.findMode(tc);
            // only editor and view modes get maximized
            if (mode.getKind() == Constants.MODE_KIND_EDITOR || mode.getKind() == Constants.MODE_KIND_VIEW) {
              wm.switchMaximizedMode(mode);
            }
          }
        }
      }
    });
  }

  /**
   * Looks up and invokes the action on the AWT thread, waiting for it when called from another
   * thread; failures are only logged.
   */
  private static void performAction(final String path) {
    Runnable task = new Runnable() {

      public void run() {
        try {
          // find the action
          FileObject fo = FileUtil.getConfigFile(path);
          DataObject dobj = DataObject.find(fo);
          InstanceCookie cookie = dobj.getCookie(InstanceCookie.class);
          Object instance = cookie.instanceCreate();
          if (instance instanceof Action) {
            Action action = (Action) instance;
            // The event's source is the Runnable itself, with id 0 and no command string.
            action.actionPerformed(new ActionEvent(this, 0, null));
          }
        } catch (IOException ex) {
          LOG.log(Level.INFO, null, ex);
        } catch (ClassNotFoundException ex) {
          LOG.log(Level.INFO, null, ex);
        }
      }
    };
    // invokeAndWait cannot be called from the event thread, so the task runs directly there.
    if (SwingUtilities.isEventDispatchThread()) {
      task.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(task);
      } catch (InterruptedException ex) {
        LOG.log(Level.INFO, null, ex);
      } catch (InvocationTargetException ex) {
        LOG.log(Level.INFO, null, ex);
      }
    }
  }

  private static void handleURL() {
    // A null URL does nothing and leaves the preferred variant unchanged.
    String url = StartupWindow.getInstance().getPreferedUrl();
    if (url != null) {
      try {
        final URLContentImpl urlContent = (URLContentImpl) URLContentFactory.getDefault().createURLContent(url);
        DFSchema schema = urlContent.getSchema(true);
        // When the schema or its view is missing, the user is told and the preferred variant is
        // reset to NONE.
        if (schema == null) {
          LOG.log(Level.INFO, "Schema was not opened - {0}", urlContent.toExternalForm());
          Dialogs.showInfo(NbBundle.getMessage(StartupWindowInstaller.class, "StartupWindowInstaller.msg.missingSchema", urlContent.toExternalForm()));
          StartupWindow.getInstance().setPrefered(StartupWindow.Variant.NONE);
          return;
        }
        final DFView view = urlContent.getSingleView();
        if (view == null) {
          Dialogs.showInfo(NbBundle.getMessage(StartupWindowInstaller.class, "StartupWindowInstaller.msg.missingView", urlContent.toExternalForm()));
          StartupWindow.getInstance().setPrefered(StartupWindow.Variant.NONE);
          return;
        }

        // The lock and one-element flag are shared by the activation listener and phase 2, so
        // whichever reaches the view first maximizes it and the other returns.
        final Object maximizeViewLock = new Object();
        final boolean[] bMaximizedView = new boolean[]{false};
        // Reacts only when the activated component shows this very view, compared by identity,
        // then removes itself after maximizing.
        final PropertyChangeListener openedListener = new PropertyChangeListener() {
          @Override
          public void propertyChange(PropertyChangeEvent evt) {
            if ("activated".equals(evt.getPropertyName())) { // NOI18N
              TopComponent tc = TopComponent.getRegistry().getActivated();
              if (tc instanceof AbstractViewTopComponent) {
                AbstractViewTopComponent viewTc = (AbstractViewTopComponent) tc;
                if (viewTc.getView() == view) {
                  synchronized (maximizeViewLock) {
                    if (bMaximizedView[0]) {
                      return;
                    }
                    bMaximizedView[0] = true;
                  }

                  maximizeWindow(viewTc);

                  TopComponent.getRegistry().removePropertyChangeListener(this);
                }
              }
            }
          }
        };

        SwingUtilities.invokeLater(new Runnable() {
          @Override
          public void run() {
              // register before calling open() because we must catch the event
              TopComponent.getRegistry().addPropertyChangeListener(openedListener);

            // The URL's project is cast to WBProject; once postOpen starts the runner, phase 1 runs
            // the URL's task and phase 2 opens the view.
            WBProject project = (WBProject) urlContent.getProject(false);
            BackgroundRunner runner = new BackgroundRunner() {
              @Override
              public void phase2InAWT() {
                AbstractViewTopComponent.getViewRegistry().open(view);
                final AbstractViewTopComponent curTC = AbstractViewTopComponent.getViewRegistry().getIfOpened(view);
                // When the view is open here, the listener is removed and the component is
                // maximized directly, instead of whatever happens to be activated.
                if (curTC != null && curTC.isOpened()) {
                  synchronized (maximizeViewLock) {
                    if (bMaximizedView[0]) {
                      return;
                    }
                    bMaximizedView[0] = true;
                  }
                  TopComponent.getRegistry().removePropertyChangeListener(openedListener);
                  maximizeWindow( curTC );
                }
              }

              @Override
              public void phase1InRequestProcessor() {
                // The URL's task applies its query, list or rows to the view's result set.
                URLTask task = urlContent.getURLAction();
                if (task != null) {
                  task.perform(urlContent);
                }
              }
            };
            project.postOpen(runner);
          }

        });

      } catch (MalformedURLException ex) {
        // A malformed URL is only logged; no dialog is shown and the preferred variant is kept.
        LOG.log(Level.INFO, null, ex);
      }
    }
  }

  private static void performShowWelcomeAction() {
    performAction("Menu/Help/ShowWelcomeAction.shadow");
  }
}
