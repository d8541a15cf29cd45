/*
 * Saves a project's TopComponents into numbered ".ser" files under .private/<registryId> in the
 * project directory, and reopens them later. writeComponent stores the component's class name
 * followed by its externalized state. readComponents loads the files highest number first,
 * instantiates each component, restores its state and opens it, then restarts the numbering. Both
 * methods run under synchLock, set the ProjectUtils selected project to this project while they
 * work and clear it afterwards. They do nothing once prjDeleted has been called.
 */
package com.im.workbench.project.impl;

import com.im.ijc.core.api.util.ProjectUtils;
import com.im.workbench.project.WBProject;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.openide.filesystems.FileLock;
import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.util.io.NbObjectInputStream;
import org.openide.util.io.NbObjectOutputStream;
import org.openide.windows.TopComponent;

public final class DFItemPersistentTCRegistryImpl {

    private static final Logger LOG = Logger.getLogger(DFItemPersistentTCRegistryImpl.class.getName());
    private WBProject project;
    /**
     * Number for the next ".ser" file; writeComponent post-increments it and readComponents resets
     * it to 0.
     */
    private int refCounter;
    /**
     * Once set it is never cleared, so every later read or write returns immediately.
     */
    private boolean deletedPrj;
    private final Object synchLock = new Object();
    private String registryId;

    public DFItemPersistentTCRegistryImpl(WBProject project, String registryId) {
        this.project = project;
        this.registryId = registryId;
    }

    /**
     * Removes the whole .private folder, including every registry's subfolder, not only this
     * registry's.
     */
    public void prjDeleted() {
        synchronized (synchLock) {
            deletePrivateFolder();
            deletedPrj = true;
        }
    }

    public void readComponents() {
        synchronized (synchLock) {
            ProjectUtils selPrj = ProjectUtils.getDefault();
            selPrj.setProject(project);

            // Only version-1 projects reopen their components; for any other version the stored
            // ".ser" files are deleted instead.
            boolean open = project.getVersion() == 1;
            try {
                if (deletedPrj) {
                    return;
                }
                final FileObject dir = getPrivateFolder(registryId);
                final ClassLoader classLoader = Lookup.getDefault().lookup(ClassLoader.class);
                FileObject[] children = dir.getChildren();
                // Sorts by numeric file name in descending order, and names that do not parse get
                // -1 and go last. Example: "0.ser", "2.ser" and "1.ser" have getName values "0",
                // "2" and "1", so they are processed as 2, 1, 0.
                Arrays.sort(children, new Comparator<FileObject>() {

                    @Override
                    public int compare(FileObject o1, FileObject o2) {
                        return getNumber(o2) - getNumber(o1);
                    }

                    private int getNumber(FileObject fo) {
                        int result;
                        try {
                            result = Integer.parseInt(fo.getName());
                        } catch (NumberFormatException nfe) {
                            result = -1;
                        }
                        return result;
                    }
                });

                for (FileObject fo : children) {
                    try {
                        if (fo.getNameExt().endsWith(".ser")) {
                            if (open) {
                                InputStream is = fo.getInputStream();
                                try {
                                    ObjectInputStream ois = new NbObjectInputStream(is);
                                    try {
                                        // The first object must be the class name written by
                                        // writeComponent; the component's externalized data
                                        // follows in the same stream.
                                        String className = (String) ois.readObject();
                                        Class<?> componentClass = classLoader.loadClass(className);
                                        // The continue still passes through both finally blocks,
                                        // so the streams are closed before the next file is read.
                                        if (!TopComponent.class.isAssignableFrom(componentClass)) {
                                            LOG.log(Level.INFO, "Class {0} stored in {1} is not a TopComponent", new Object[]{className, fo.getPath()});
                                            continue;
                                        }
                                        // Requires an accessible no-argument constructor; a
                                        // failure there reaches the InstantiationException or
                                        // IllegalAccessException handlers below.
                                        TopComponent component = componentClass.asSubclass(TopComponent.class).newInstance();
                                        try {
                                            component.readExternal(ois);
                                        } catch (Exception e) {
                                            LOG.log(Level.INFO, "Deserialization of view topcomponent failed", e);
                                            continue;
                                        }
                                        component.open();
                                    } finally {
                                        ois.close();
                                    }
                                } finally {
                                    is.close();
                                }
                            } else {
                                fo.delete();
                            }
                        }
                    } catch (InstantiationException ex) {
                        logReadException(ex, fo);
                    } catch (IllegalAccessException ex) {
                        logReadException(ex, fo);
                    } catch (IOException ex) {
                        logReadException(ex, fo);
                    } catch (ClassNotFoundException ex) {
                        logReadException(ex, fo);
                    }
                }
            } catch (IOException ioe) {
                LOG.log(Level.SEVERE, ioe.getMessage(), ioe);
            } finally {
                // Runs on the deletedPrj early return as well, so the selected project is always
                // cleared.
                selPrj.setProject(null);
            }
            refCounter = 0;
        }
    }

    /**
     * Runs without synchLock; getPrivateFolder creates the folder if it is missing, and then it is
     * deleted.
     */
    public void deleteFolder() {
        try {
            final FileObject dir = getPrivateFolder(registryId);
            dir.delete();
        } catch (IOException ex) {
            LOG.log(Level.SEVERE, ex.getMessage(), ex);
        }
    }

    public void writeComponent(TopComponent tc) {
        synchronized (synchLock) {
            ProjectUtils selPrj = ProjectUtils.getDefault();
            selPrj.setProject(project);
            // The early return occurs before the try block, so the selection is cleared here by
            // hand.
            if (deletedPrj) {
                selPrj.setProject(null);
                return;
            }
            try {
                FileObject privateFolder = getPrivateFolder(registryId);
                FileObject fo = FileUtil.createData(privateFolder, String.valueOf(refCounter++) + ".ser");
                FileLock lock = fo.lock();
                try {
                    OutputStream os = fo.getOutputStream(lock);
                    try {
                        ObjectOutputStream oos = new NbObjectOutputStream(os);
                        try {
                            oos.writeObject(tc.getClass().getName());
                            tc.writeExternal(oos);
                        } finally {
                            oos.close();
                        }
                    } finally {
                        os.close();
                    }
                } finally {
                    // Released last, after both streams are closed, so the lock covers the entire
                    // write.
                    lock.releaseLock();
                }
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, tc.getDisplayName() + ", " + tc.getClass(), ex);
            } finally {
                selPrj.setProject(null);
            }
        }
    }

    private void deletePrivateFolder() {
        FileObject fo = project.getProjectDirectory().getFileObject(".private");
        if (fo != null) {
            try {
                fo.delete();
            } catch (IOException ex) {
                LOG.log(Level.SEVERE, "Cannot delete .private folder", ex);
            }
        }
    }

    private FileObject getPrivateFolder(String name) throws IOException {
        // FileUtil.createFolder also creates any missing parent folders and returns the folder if
        // it already exists.
        return FileUtil.createFolder(project.getProjectDirectory(), ".private/" + name);
    }

    private void logReadException(Exception ex, FileObject fo) {
        LOG.log(Level.INFO, "Error reading component " + fo.getPath(), ex);
    }
}
