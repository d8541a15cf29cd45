/* Stand-in for the host application's HTML file type: plain replacement so this module builds and runs. */
package com.im.ijc.stubs;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.Set;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.openide.cookies.ViewCookie;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.MIMEResolver;
import org.openide.loaders.DataLoaderPool;
import org.openide.loaders.DataNode;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectExistsException;
import org.openide.loaders.MultiDataObject;
import org.openide.loaders.MultiFileLoader;
import org.openide.nodes.Children;
import org.openide.nodes.Node;
import org.openide.util.Exceptions;
import org.openide.util.Lookup;
import org.openide.util.Mutex;
import org.openide.windows.Mode;
import org.openide.windows.TopComponent;
import org.openide.windows.WindowManager;

/** An *.html file (text/html); its ViewCookie shows the page read-only in the editor area. */
public final class HtmlDataObject extends MultiDataObject implements ViewCookie {

    public static final String MIME = "text/html"; // NOI18N

    private TopComponent window;

    public HtmlDataObject(FileObject fo, MultiFileLoader loader) throws DataObjectExistsException {
        super(fo, loader);
        getCookieSet().add(this);
    }

    @Override
    public Lookup getLookup() {
        return getCookieSet().getLookup();
    }

    @Override
    protected Node createNodeDelegate() {
        return new DataNode(this, Children.LEAF, getLookup());
    }

    @Override
    public void view() {
        Mutex.EVENT.writeAccess(new Runnable() {
            @Override
            public void run() {
                if (window == null || !window.isOpened()) {
                    window = createWindow();
                    Mode editor = WindowManager.getDefault().findMode("editor"); // NOI18N
                    if (editor != null) {
                        editor.dockInto(window);
                    }
                    window.open();
                }
                window.requestActive();
            }
        });
    }

    private TopComponent createWindow() {
        JEditorPane pane = new JEditorPane();
        pane.setContentType(MIME);
        pane.setEditable(false);
        try {
            pane.setPage(getPrimaryFile().toURL());
        } catch (IOException ex) {
            Exceptions.printStackTrace(ex);
        }
        TopComponent tc = new TopComponent() {
            @Override
            public int getPersistenceType() {
                return PERSISTENCE_NEVER;
            }
        };
        tc.setLayout(new BorderLayout());
        tc.add(new JScrollPane(pane), BorderLayout.CENTER);
        tc.setDisplayName(getPrimaryFile().getNameExt());
        tc.setToolTipText(getPrimaryFile().getPath());
        return tc;
    }

    /** Files *.html are text/html. */
    public static final class Resolver extends MIMEResolver {

        public Resolver() {
            super(MIME);
        }

        @Override
        public String findMIMEType(FileObject fo) {
            return fo.isData() && "html".equalsIgnoreCase(fo.getExt()) ? MIME : null; // NOI18N
        }
    }

    /** Makes HtmlDataObjects of text/html files (registered under Loaders/text/html/Factories). */
    public static final class Loader implements DataObject.Factory {

        private final DataObject.Factory delegate = DataLoaderPool.factory(HtmlDataObject.class, MIME, null);

        @Override
        public DataObject findDataObject(FileObject fo, Set<? super FileObject> recognized) throws IOException {
            return delegate.findDataObject(fo, recognized);
        }
    }
}
