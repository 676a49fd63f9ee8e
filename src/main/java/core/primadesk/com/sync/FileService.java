/*
 * Watches the favorites folder while this started service runs and turns file events into changes
 * on the matching PDFile records. Each event is looked up by full path in PDFileDao; only paths
 * with a record get a ModifyClass, which is merged into hashSet so that flags from successive
 * events on one path add up. CLOSE_WRITE resolves those flags: it marks the record deleted, clears
 * flags, or moves the record's local modified date forward to the file's own date. MOVED_TO and
 * CLOSE_NOWRITE may also write the record directly. onCreate must run before onDestroy, since
 * onDestroy stops the observer that onCreate stores.
 */
package core.primadesk.com.sync;

import android.app.Service;
import android.content.Intent;
import android.os.FileObserver;
import android.os.IBinder;
import android.util.Log;

import core.primadesk.com.datebase.PDFileDao;
import core.primadesk.com.datebase.model.PDFile;
import core.primadesk.com.network.ValtarenNetworkManager;
import core.primadesk.com.utils.Utils;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Ckass is to observe Favoritie local Folder and build upolad/download structure to sync locals data vs server
 */
public class FileService extends Service {

    /**
     * Folder handed to the FileObserver; it is also the prefix used to turn an event's file name
     * into the full path stored on PDFile records.
     */
    private static final String pathToFav = ValtarenNetworkManager.FAVORIATES_DOCUMENT_FOLDER;

    /**
     * Pending change flags for one watched path, kept between events until CLOSE_WRITE resolves
     * them. Equality and hash use only the path, so a fresh instance built for an event finds the
     * stored entry for the same path through contains(), whatever its id or flags.
     */
    private class ModifyClass {
        public String path;
        public long id;
        public boolean wasMovedTo;
        public boolean wasCreated;
        public boolean wasDeleted;
        public boolean wasModify;
        public boolean wasAccess;

        public ModifyClass(long id, String path) {
            this.path = path;
            this.id = id;
        }

        @Override
        public int hashCode() {
            return path.hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof ModifyClass && path.equals(((ModifyClass) obj).path);
        }
    }

    /**
     * Returning null means the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each event whose path has a database record replaces this with a new instance that is not in
     * the set; an event on any other path clears it.
     */
    private ModifyClass modifyClass;
    /**
     * At most one entry per path because of ModifyClass equality. HashSet has no lookup that
     * returns the stored element, so each case below iterates to find it and changes the stored
     * instance rather than the fresh one. An entry is removed only in the CLOSE_WRITE deleted
     * branch; every other entry stays for the life of this service instance.
     */
    private HashSet<ModifyClass> hashSet = new HashSet<>();

    /**
     * Builds the observer, stores it in the static field and starts it; events arrive on the
     * observer's own thread, not the main thread.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        observer = new FileObserver(pathToFav) { // set up a file observer to watch the favorites folder
            @Override
            public void onEvent(int event, String file) {
                // The event gives a name relative to the watched folder, so with folder F and name
                // "a.pdf" the lookup key is "F/a.pdf", which must equal the stored path exactly.
                String pathToFile = pathToFav + "/" + file;
                PDFile pdFile = PDFileDao.getInstance().getPDFileByPath(pathToFile);
                PDFile pdFileTemp;
                // An event for a path with no database record builds no entry, and the switch
                // below then leaves every entry alone.
                if (pdFile != null) {
                    modifyClass = new ModifyClass(pdFile.getId(), pathToFile);
                    Log.e("All", "Path = " + modifyClass.path + " state = " + getState(event));
                } else {
                    modifyClass = null;
                }

                switch (event) {
                    case FileObserver.ALL_EVENTS:
                        break;
                    // Same pattern as the other flag cases: the first event on a path adds the
                    // fresh instance with its flag set, and later events set the flag on the
                    // stored entry. The loop variable shadows the field, so the comparison uses
                    // FileService.this.modifyClass to reach the event's instance.
                    case FileObserver.ACCESS:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                Iterator<ModifyClass> iterator = hashSet.iterator();
                                while (iterator.hasNext()) {
                                    ModifyClass modifyClass = iterator.next();
                                    if (modifyClass.equals(FileService.this.modifyClass)) {
                                        modifyClass.wasAccess = true;
                                        break;
                                    }
                                }
                            } else {
                                modifyClass.wasAccess = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    case FileObserver.MODIFY:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                Iterator<ModifyClass> iterator = hashSet.iterator();
                                while (iterator.hasNext()) {
                                    ModifyClass modifyClass = iterator.next();
                                    if (modifyClass.equals(FileService.this.modifyClass)) {
                                        modifyClass.wasModify = true;
                                        break;
                                    }
                                }
                            } else {
                                modifyClass.wasModify = true;
                                hashSet.add(modifyClass);
                            }
                        }

                        break;
                    case FileObserver.ATTRIB:
                        break;
                    // Re-reads the record by path and saves it back unchanged; no flag in hashSet
                    // is touched.
                    case FileObserver.CLOSE_NOWRITE:
                        if (modifyClass != null) {
                            pdFileTemp = PDFileDao.getInstance().getPDFileByPath(modifyClass.path);
                            PDFileDao.getInstance().save(pdFileTemp);
                        }

                        break;
                    case FileObserver.OPEN:
                        break;
                    case FileObserver.MOVED_FROM:
                        break;
                    // For a path already pending, the moved-in file's date is applied at once
                    // through updateFile. For a path seen for the first time, only the flag is
                    // stored and CLOSE_WRITE applies the date later.
                    case FileObserver.MOVED_TO:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                Iterator<ModifyClass> iterator = hashSet.iterator();
                                while (iterator.hasNext()) {
                                    ModifyClass modifyClass = iterator.next();
                                    if (modifyClass.equals(FileService.this.modifyClass)) {
                                        modifyClass.wasMovedTo = true;
                                        updateFile(event, modifyClass);
                                        break;
                                    }
                                }
                            } else {
                                modifyClass.wasMovedTo = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    // A repeat CREATE on a pending path sets wasModify, not wasCreated; only a new
                    // entry is marked as created. It also undoes a pending delete, as when a file is
                    // saved by deleting and writing it anew.
                    case FileObserver.CREATE:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                Iterator<ModifyClass> iterator = hashSet.iterator();
                                while (iterator.hasNext()) {
                                    ModifyClass modifyClass = iterator.next();
                                    if (modifyClass.equals(FileService.this.modifyClass)) {
                                        modifyClass.wasModify = true;
                                        modifyClass.wasDeleted = false;
                                        break;
                                    }
                                }
                            } else {
                                modifyClass.wasCreated = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    // Deletion is only recorded here; the record is not changed until a
                    // CLOSE_WRITE arrives for the same path.
                    case FileObserver.DELETE:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                Iterator<ModifyClass> iterator = hashSet.iterator();
                                while (iterator.hasNext()) {
                                    ModifyClass modifyClass = iterator.next();
                                    if (modifyClass.equals(FileService.this.modifyClass)) {
                                        modifyClass.wasDeleted = true;
                                        break;
                                    }
                                }
                            } else {
                                modifyClass.wasDeleted = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    case FileObserver.DELETE_SELF:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                Iterator<ModifyClass> iterator = hashSet.iterator();
                                while (iterator.hasNext()) {
                                    ModifyClass modifyClass = iterator.next();
                                    if (modifyClass.equals(FileService.this.modifyClass)) {
                                        modifyClass.wasDeleted = true;
                                        break;
                                    }
                                }
                            } else {
                                modifyClass.wasDeleted = true;
                                hashSet.add(modifyClass);
                            }
                        }
                        break;
                    case FileObserver.MOVE_SELF:
                        break;
                    // Only resolves paths that already have an entry; a CLOSE_WRITE for a path
                    // with no entry changes nothing. The branches are checked in order:
                    // deleted-and-not-moved, then created-and-modified, then moved-to, then
                    // modified-and-accessed. So a path with wasDeleted and wasMovedTo both set is
                    // treated as a move.
                    case FileObserver.CLOSE_WRITE:
                        if (modifyClass != null) {
                            if (hashSet.contains(modifyClass)) {
                                Iterator<ModifyClass> iterator = hashSet.iterator();
                                while (iterator.hasNext()) {
                                    ModifyClass modifyClass = iterator.next();
                                    if (modifyClass.equals(FileService.this.modifyClass)) {
                                        if (modifyClass.wasDeleted && !modifyClass.wasMovedTo) {
                                            // Removing straight from the set during iteration is
                                            // followed by the break below, so the iterator is
                                            // never advanced after the removal, which would
                                            // otherwise raise a concurrent modification error.
                                            hashSet.remove(modifyClass);
                                            pdFileTemp = PDFileDao.getInstance().getPDFileByPath(FileService.this.modifyClass.path);
                                            if (pdFileTemp != null) {
                                                pdFileTemp.setWasDeleted(true);
                                                Log.e("Temp", " setWasDeleted Path = " + pdFileTemp.getName() + " state = " + getState(event) + " Time = " + pdFileTemp.getUpdatedLocalDate());
                                                Utils.writeToLogFile("Temp", " setWasDeleted Path = " + pdFileTemp.getName() + " state = " + getState(event) + " Time = " + pdFileTemp.getUpdatedLocalDate());
                                                PDFileDao.getInstance().save(pdFileTemp);
                                            }
                                            break;
                                        } else if (modifyClass.wasCreated && modifyClass.wasModify) {
                                            // A create followed by writes is the first save of a
                                            // new file; clearing both flags consumes it without
                                            // touching the record.
                                            modifyClass.wasModify = false;
                                            modifyClass.wasCreated = false;
                                            break;
                                        } else if (modifyClass.wasMovedTo) {
                                            modifyClass.wasMovedTo = false;
                                            modifyClass.wasDeleted = false;
                                            updateFile(event, modifyClass);
                                            // Continues the scan, but since equality is by path no
                                            // further entry can match, and the loop simply ends.
                                            continue;
                                        }
                                        pdFileTemp = PDFileDao.getInstance().getPDFileByPath(modifyClass.path);
                                        // Both a write and a read must have been seen since the
                                        // last resolution; with only one of them the flags stay
                                        // set for a later CLOSE_WRITE. Example: record date 10:00
                                        // and file lastModified 10:05 gives a record date of 10:05
                                        // with wasDeleted cleared, while a file date of 09:59
                                        // saves nothing.
                                        if (pdFileTemp != null && modifyClass.wasModify && modifyClass.wasAccess) {
                                            modifyClass.wasAccess = false;
                                            modifyClass.wasModify = false;
                                            File fileTemp = new File(modifyClass.path);
                                            if (fileTemp.exists()) {
                                                Date lastModifiedDate = new Date(fileTemp.lastModified());
                                                Date localModifydate = Utils.getFullDate(pdFileTemp.getUpdatedLocalDate());
                                                if (lastModifiedDate.after(localModifydate)) {
                                                    pdFileTemp.setUpdatedLocalDate(Utils.getStringFullDate(lastModifiedDate));
                                                    Utils.writeToLogFile("Temp", " f.wasAccess = false; f.wasModify = false; Path = " + pdFileTemp.getName() + " state = " + getState(event) + " Time = " + pdFileTemp.getUpdatedLocalDate());
                                                    pdFileTemp.setWasDeleted(false);
                                                    PDFileDao.getInstance().save(pdFileTemp);
                                                    Log.e("Temp", " f.wasAccess = false; f.wasModify = false; Path = " + pdFileTemp.getName() + " state = " + getState(event) + " Time = " + pdFileTemp.getUpdatedLocalDate());
                                                }
                                            }
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                        break;
                }

            }
        };
        observer.startWatching();
    }

    /**
     * Brings a record's local modified date up to the file's last-modified time and clears its
     * deleted flag, but only when the record and the file both exist and the file is strictly
     * newer; an older or equal file date leaves the record untouched. The event is used only in
     * the log lines.
     */
    private void updateFile(int event, ModifyClass modifyClass) {
        File fileTemp = new File(modifyClass.path);
        PDFile pdFileTemp = PDFileDao.getInstance().getPDFileByPath(modifyClass.path);
        if (pdFileTemp != null && fileTemp.exists()) {
            Date lastModifiedDate = new Date(fileTemp.lastModified());
            Date localModifydate = Utils.getFullDate(pdFileTemp.getUpdatedLocalDate());
            if (lastModifiedDate.after(localModifydate)) {
                pdFileTemp.setUpdatedLocalDate(Utils.getStringFullDate(lastModifiedDate));
                pdFileTemp.setWasDeleted(false);
                PDFileDao.getInstance().save(pdFileTemp);
                Utils.writeToLogFile("Temp", "updateFile Path = " + pdFileTemp.getName() + " state = " + getState(event) + " Time = " + pdFileTemp.getUpdatedLocalDate());
                Log.e("Temp", "updateFile Path = " + pdFileTemp.getName() + " state = " + getState(event) + " Time = " + pdFileTemp.getUpdatedLocalDate());
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed. The new instance's
     * onCreate builds a new observer, and its hashSet starts empty, so pending flags are lost.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    /**
     * Stops event delivery before the service is torn down; it relies on onCreate having set the
     * static observer.
     */
    @Override
    public void onDestroy() {
        observer.stopWatching();
        super.onDestroy();
    }

    /**
     * Maps a single event code to its name for logging; any value not listed, including combined
     * masks, gives "unknown: " followed by the decimal code.
     */
    public String getState(int state) {
        String stateString = "unknown: " + state;
        switch (state) {
            case FileObserver.ACCESS:
                stateString = "ACCESS"; //Data was read from a file.
                break;
            case FileObserver.MODIFY:
                stateString = "MODIFY"; //Data was written to a file.
                break;
            case FileObserver.ATTRIB:
                stateString = "ATTRIB"; //Metadata (permissions, owner, timestamp) was changed explicitly
                break;
            case FileObserver.CLOSE_NOWRITE:
                stateString = "CLOSE_NOWRITE"; //Someone has a file or directory open read-only, and closed it.
                break;
            case FileObserver.OPEN:
                stateString = "OPEN"; //A file or directory was opened.
                break;
            case FileObserver.MOVED_FROM:
                stateString = "MOVED_FROM"; //A file or subdirectory was moved from the monitored directory.
                break;
            case FileObserver.MOVED_TO:
                stateString = "MOVED_TO"; //A file or subdirectory was moved to the monitored directory.
                break;
            case FileObserver.CREATE:
                stateString = "CREATE"; //A new file or subdirectory was created under the monitored directory.
                break;
            case FileObserver.DELETE:
                stateString = "DELETE"; //A file was deleted from the monitored directory.
                break;
            case FileObserver.DELETE_SELF:
                stateString = "DELETE_SELF"; //The monitored file or directory was deleted; monitoring effectively stops.
                break;
            case FileObserver.CLOSE_WRITE:
                stateString = "CLOSE_WRITE"; //Someone has a file or directory open for writing, and closed it.
                break;
        }
        return stateString;
    }

    /**
     * Public and static, so the observer stays referenced and keeps delivering events. It holds
     * whichever observer the most recent onCreate built.
     */
    public static FileObserver observer;
}
