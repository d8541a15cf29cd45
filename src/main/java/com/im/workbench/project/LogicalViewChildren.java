/*
 * Supplies the children of a project's logical view. First come the schema data objects from the
 * schemas folder and the optional server-schemas folder, sorted together by name. Then come the
 * non-hidden user files, also sorted by name. Keys are rebuilt when the node is expanded and
 * whenever a file is created, deleted or renamed in a watched folder, and they are cleared when it
 * collapses. Each key becomes a filter node; for a file flagged as the project readme, that node
 * drops the open action and prefers the view action. shutDown force-closes the schemas before
 * clearing keys.
 */
package com.im.workbench.project;

import com.google.common.base.Predicates;
import com.google.common.collect.Iterators;
import com.im.commons.ui.spi.ChildrenKeys;
import com.im.df.api.DFSchemaProvider;
import com.im.ijc.core.api.cookie.SchemaProviderCookie;
import com.im.ijc.core.api.util.SchemaInitManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import org.openide.actions.OpenAction;
import org.openide.actions.ViewAction;
import org.openide.filesystems.FileAttributeEvent;
import org.openide.filesystems.FileChangeListener;
import org.openide.filesystems.FileEvent;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileRenameEvent;
import org.openide.filesystems.FileSystem;
import org.openide.loaders.DataObject;
import org.openide.loaders.DataObjectNotFoundException;
import org.openide.nodes.FilterNode;
import org.openide.nodes.Node;
import org.openide.util.WeakListeners;
import org.openide.util.actions.SystemAction;

class LogicalViewChildren extends ChildrenKeys<DataObject> {

  private static final Logger LOG = Logger.getLogger(LogicalViewChildren.class.getName());
  private FileObject schemasFolder;
  /**
   * This is a strong reference kept for the children's lifetime, because the folders hold the
   * listener only through weak wrappers.
   */
  private FileChangeListener fileListener;
  /**
   * May be null; the constructor and schemaKeys both check for that case.
   */
  private FileObject serverSchemasFolder;
  private FileObject userFilesFolder;

  /**
   * schemasFolder and userFilesFolder are dereferenced without checks, so they must be non-null.
   */
  public LogicalViewChildren(FileObject schemasFolder, FileObject serverSchemasFolder, FileObject userFilesFolder) {
    this.schemasFolder = schemasFolder;
    this.userFilesFolder = userFilesFolder;
    this.serverSchemasFolder = serverSchemasFolder;
    this.fileListener = new ProjectFileListener();
    addFileChangeListener(schemasFolder, fileListener);
    addFileChangeListener(userFilesFolder, fileListener);
    if (serverSchemasFolder != null) {
      addFileChangeListener(serverSchemasFolder, fileListener);
    }
  }

  void shutDown() {
    // Every schema of the schemas folders is force-closed before the keys are cleared, whether
    // or not its node was ever built.
    List<DataObject> schemaDOs = new ArrayList<DataObject>();
    schemaKeys(schemasFolder, schemaDOs);
    schemaKeys(serverSchemasFolder, schemaDOs);
    for (DataObject dobj : schemaDOs) {
      SchemaProviderCookie sc = dobj.getCookie(SchemaProviderCookie.class);
      if (sc != null) {
        DFSchemaProvider schemaProvider = sc.getSchemaProvider(false);
        SchemaInitManager.forceCloseSchema(schemaProvider);
      }
    }
    // An empty array clears every node once the schemas are closed.
    setKeysInEDT(new DataObject[0]);
  }

  private static void addFileChangeListener(FileObject fo, FileChangeListener l) {
    // The wrapper holds l weakly and removes itself from fo once l is collected, so the folders do
    // not keep these children alive.
    FileChangeListener wListener = WeakListeners.create(FileChangeListener.class, l, fo);
    fo.addFileChangeListener(wListener);
  }

  @Override
  protected Node[] createNodes(DataObject object) {
    if (object.isValid()) {
      // Only an attribute equal to Boolean.TRUE counts; a missing attribute or any other value
      // means a normal file.
      final boolean isReadme = Boolean.TRUE.equals(object.getPrimaryFile().getAttribute("isProjectReadmeFile")); //NOI18N
      Node delegate = object.getNodeDelegate(); 
      FilterNode fn = new FilterNode(delegate) {
        @Override
        public Action[] getActions(boolean context) {
          if (isReadme) {
            // Removes each action whose class is the OpenAction singleton's class and keeps the
            // others in order.
            return Iterators.toArray(Iterators.filter(Iterators.forArray(super.getActions(context)), Predicates.not(Predicates.instanceOf(SystemAction.get(OpenAction.class).getClass()))), Action.class);
          }
          return super.getActions(context);
        }

        @Override
        public Action getPreferredAction() {
          // A readme therefore gets the view action as its default action instead of opening.
          return isReadme ? SystemAction.get(ViewAction.class) : super.getPreferredAction();
        }

      };

      return new Node[]{fn};
    }
    // A data object that became invalid after the keys were built gets no node.
    return new Node[0];
  }

  @Override
  protected void addNotify() {
    // Keys are first built when the children are needed, not in the constructor.
    refreshKeys();
  }

  @Override
  protected void removeNotify() {
    // Collapsing drops the nodes, but the listeners stay registered, so file events still call
    // refreshKeys.
    setKeysInEDT(Collections.<DataObject>emptySet());
  }

  private void refreshKeys() {
    try {
      // Runs as one atomic action on the schemas folder's file system, so that file system's
      // events are batched until the keys are collected.
      schemasFolder.getFileSystem().runAtomicAction(new FileSystem.AtomicAction() {
        @Override
        public void run() throws IOException {
          List<DataObject> schemaDOs = new ArrayList<DataObject>();
          schemaKeys(schemasFolder, schemaDOs);
          schemaKeys(serverSchemasFolder, schemaDOs);
          // Schemas from both folders are merged before sorting, so they interleave by name: a and
          // c from one folder and b from the other give a, b, c.
          sortDataObjects(schemaDOs);
          List<DataObject> fileDOs = new ArrayList<DataObject>();
          FileObject[] userFiles = userFilesFolder.getChildren();
          for (int i = 0; i < userFiles.length; i++) {
            // don't show files beginning with ".", e.g. .nbattrs
            if (!userFiles[i].getNameExt().startsWith(".")) { // NOI18N
              try {
                fileDOs.add(DataObject.find(userFiles[i]));
              } catch (DataObjectNotFoundException ex) {
                // A file without a data object is logged and left out, and the others still
                // appear.
                LOG.log(Level.INFO, null, ex);
              }
            }
          }
          sortDataObjects(fileDOs);
          // Schemas always come before user files, whatever their names.
          schemaDOs.addAll(fileDOs);

          setKeysInEDT(schemaDOs);
        }
      });
    } catch (IOException ioe) {
      LOG.log(Level.INFO, null, ioe);
    }
  }

  private void sortDataObjects(List<DataObject> l) {
    Collections.sort(l, new Comparator<DataObject>() {
      @Override
      public int compare(DataObject o1, DataObject o2) {
        // This is case-sensitive String order, so "Zeta" sorts before "alpha".
        return o1.getName().compareTo(o2.getName());
      }
    });
  }

  private void schemaKeys(FileObject folder, List<DataObject> l) {
    if (folder != null) {
      for (FileObject fo : folder.getChildren()) {
        try {
          DataObject dobj = DataObject.find(fo);
          // Keeps only data objects that have a schema cookie and whose primary file is this
          // child. A secondary file of a multi-file data object resolves to the same object and
          // would otherwise add it twice.
          if (dobj.getCookie(SchemaProviderCookie.class) != null && dobj.getPrimaryFile() == fo) {
            l.add(dobj);
          }
        } catch (DataObjectNotFoundException ex) {
          LOG.log(Level.INFO, null, ex);
        }
      }
    }
  }

  /**
   * Content and attribute changes are ignored; only created, deleted or renamed files and created
   * folders rebuild the keys.
   */
  private class ProjectFileListener implements FileChangeListener {

    @Override
    public void fileAttributeChanged(FileAttributeEvent fileAttributeEvent) {
    }

    @Override
    public void fileChanged(FileEvent fileEvent) {
    }

    @Override
    public void fileDataCreated(FileEvent fileEvent) {
      refreshKeys();
    }

    @Override
    public void fileDeleted(FileEvent fileEvent) {
      refreshKeys();
    }

    @Override
    public void fileFolderCreated(FileEvent fileEvent) {
      refreshKeys();
    }

    @Override
    public void fileRenamed(FileRenameEvent fileRenameEvent) {
      refreshKeys();
    }
  }
}
