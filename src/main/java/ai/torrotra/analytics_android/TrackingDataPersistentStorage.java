package ai.torrotra.analytics_android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import static ai.torrotra.analytics_android.Constants.THREAD_NAME;

/**
 * Background thread that writes pending tracking data to files named by ID, deletes delivered
 * ones, and reads stored ones back on request. Every shared field is guarded by the trackingData
 * monitor.
 */
class TrackingDataPersistentStorage extends Thread {

    private final Context context;
    private final String filesDir;

    // List of IDs of tracking data that is being sent now, do not persist it
    private final Set<Long> sendingData = new HashSet<>();

    // List of tracking data to persist and sending ones, ready to persist
    private final Set<TrackingData> trackingData = new HashSet<>();

    // List of delivered data IDs to remove from disk
    private final Set<Long> deliveredData = new HashSet<>();

    // Flag to notify thread that it needs to load data from disk until event will happen
    private volatile boolean notifyWithNotDeliveredData = false;

    // ID of last undelivered data to return in listener
    private volatile long lastDataId = -1;

    // count of undelivered data to return
    private volatile int nextDataCount = 2;

    // Listeners to notify about undelivered data, stored on disk
    private final Set<TrackingDataPersistentStorageListener> listeners = new HashSet<>();

    /**
     * A map of opened persistent storages
     */
    private static final Map<String, TrackingDataPersistentStorage> instancesMap = new HashMap<>();

    private TrackingDataPersistentStorage(Context context, String filesDir) {
        this.context = context;
        this.filesDir = filesDir;
        setName(String.format(Locale.getDefault(), THREAD_NAME, 0));
        // The thread starts in the constructor and runs until it is interrupted.
        start();
    }

    public static TrackingDataPersistentStorage getInstance(Context context, String filesDir, TrackingDataPersistentStorageListener listener) {
        TrackingDataPersistentStorage instance;
        synchronized (instancesMap) {
            instance = instancesMap.get(filesDir);
            if (instance == null) {
                instance = new TrackingDataPersistentStorage(context, filesDir);
                instancesMap.put(filesDir, instance);
            }
        }
        // A listener is added on every call, even when the storage already exists; since a set is
        // used, the same listener is held only once.
        instance.addListener(listener);
        return instance;
    }

    private void addListener(TrackingDataPersistentStorageListener listener) {
        synchronized (listeners) {
            listeners.add(listener);
        }
    }

    /**
     * Method to add a new tracking data or update existing one. Data not yet on disk will be written there
     */
    void put(TrackingData trackingData, boolean isSending) {
        synchronized (this.trackingData) {
            this.trackingData.add(trackingData);
            if (isSending) {
                sendingData.add(trackingData.id);
            } else {
                sendingData.remove(trackingData.id);
            }
            // Clearing the delivered mark lets a record that has been put again be saved rather
            // than deleted.
            deliveredData.remove(trackingData.id);
            this.trackingData.notifyAll();
        }
    }

    /**
     * Method to remove tracking data marked as delivered from disk and memory
     */
    void delivered(TrackingData trackingData) {
        synchronized (this.trackingData) {
            sendingData.remove(trackingData.id);
            this.trackingData.remove(trackingData);
            deliveredData.add(trackingData.id);
            this.trackingData.notifyAll();
        }
    }

    /**
     * Method to force next undelivered data IDs larger than provided one
     */
    void getNotDelivered(long lastId, int count) {
        // Later calls overwrite earlier ones before the thread acts, so only the last request is
        // served. A count of 0 or less becomes 1.
        synchronized (trackingData) {
            lastDataId = lastId;
            nextDataCount = count > 0 ? count : 1;
            notifyWithNotDeliveredData = true;
            trackingData.notifyAll();
        }
    }

    /**
     * Method to check whether tracking data ID is sending
     *
     * @param trackingData tracking data to check
     * @return true if tracking data with provided ID is being sending
     */
    boolean isSending(TrackingData trackingData) {
        synchronized (this.trackingData) {
            return sendingData.contains(trackingData.id);
        }
    }

    @Override
    public void run() {
        // Data whose file could not be written; it stays in memory until a later pass writes it
        Set<TrackingData> notSavedData = new HashSet<>();
        while (true) {
            Set<TrackingData> dataToSave = new HashSet<>();
            Set<Long> dataToRemove = new HashSet<>();
            synchronized (trackingData) {
                // Remove all delivered data from saving scope
                for (Iterator<TrackingData> i = trackingData.iterator(); i.hasNext(); ) {
                    TrackingData trackingData = i.next();
                    if (deliveredData.contains(trackingData.id)) {
                        i.remove();
                    }
                }

                // Check whether we have any data to persist, remove or restore, if not - wait for it
                dataToSave.addAll(trackingData);
                dataToRemove.addAll(deliveredData);
                // The thread sleeps only when there is nothing new to save, delete or restore; a
                // restore request wakes it too.
                if (!notifyWithNotDeliveredData && notSavedData.containsAll(dataToSave) && dataToRemove.isEmpty()) {
                    try {
                        trackingData.wait();
                    } catch (InterruptedException ignored) {
                        return;
                    }
                    continue;
                }
            }

            // Save/update
            notSavedData.clear();
            for (TrackingData trackingData : dataToSave) {
                // File I/O runs outside the lock so that put() and delivered() callers are not
                // blocked.
                if (!saveToDisk(trackingData)) {
                    notSavedData.add(trackingData);
                }
            }
            dataToSave.removeAll(notSavedData);

            // Remove
            for (Long id : dataToRemove) {
                removeData(id);
            }

            // Drop processed entries so that only new values are handled next time
            if (!dataToSave.isEmpty() || !dataToRemove.isEmpty()) {
                synchronized (trackingData) {
                    // An item put again during the write is dropped here too, but since saveToDisk
                    // skips files that already exist, the copy on disk stays the same.
                    trackingData.removeAll(dataToSave);
                    deliveredData.removeAll(dataToRemove);
                }
            }

            // Restore undelivered data if requested
            if (notifyWithNotDeliveredData) {

                Set<Long> nowSending = new HashSet<>();
                synchronized (trackingData) {
                    // The flag is cleared before the restore, so a request made during the restore
                    // triggers another pass.
                    notifyWithNotDeliveredData = false;
                    nowSending.addAll(sendingData);
                    // Delivered data whose file is not removed yet is not sent again either
                    nowSending.addAll(deliveredData);
                }

                Set<TrackingData> undeliveredData = restoreFromDisk(lastDataId, nextDataCount, nowSending);

                // Notify listeners
                synchronized (listeners) {
                    for (TrackingData trackingData : undeliveredData) {
                        for (TrackingDataPersistentStorageListener listener : listeners) {
                            // Listeners are called on this storage thread while the listeners lock
                            // is held.
                            listener.withUndeliveredData(trackingData);
                        }
                    }
                }
            }
        }
    }

    /**
     * Method to restore undelivered data by two parameters
     *
     * @param lastDataId    Start ID to restore, all tracking data with ID past this one will be included
     * @param nextDataCount Count of data to restore
     * @param nowSending    IDs of now sending data
     * @return Set of restored tracking data or an empty set
     */
    private Set<TrackingData> restoreFromDisk(long lastDataId, int nextDataCount, Set<Long> nowSending) {
        Set<TrackingData> undeliveredData = new LinkedHashSet<>();
        File dataDirectory = new File(context.getFilesDir(), filesDir);
        String[] fileNames = dataDirectory.list();
        List<Long> ids = new ArrayList<>();
        if (fileNames != null) {
            for (String fileName : fileNames) {
                try {
                    long id = Long.parseLong(fileName);
                    ids.add(id);
                } catch (Exception ignored) {
                    // Not parsed integer in files dir
                }
            }
        }
        // IDs come from a counter that only goes up, so sorting them hands the data to the listeners
        // in creation order.
        Collections.sort(ids);

        for (long id : ids) {
            // Files that could not be read do not count toward the requested number.
            if (id > lastDataId && !nowSending.contains(id)) {
                TrackingData trackingData = restoreFromDiskOrDelete(id);
                if (trackingData != null) {
                    undeliveredData.add(trackingData);
                    --nextDataCount;
                }
            }
            if (nextDataCount <= 0) {
                break;
            }
        }

        return undeliveredData;
    }

    /**
     * Method to restore tracking data from disk; an unreadable file is deleted
     *
     * @param id id of tracking data to restore
     * @return object on successful deserialization or null if file is not found or an exception occurred during deserialization
     */
    private TrackingData restoreFromDiskOrDelete(long id) {
        File file = new File(new File(context.getFilesDir(), filesDir), String.valueOf(id));
        // A directory or a missing file gives null and nothing is deleted.
        if (file.isFile()) {
            try (
                    FileInputStream is = new FileInputStream(file);
                    ObjectInputStream ois = new ObjectInputStream(is);
            ) {
                return (TrackingData) ois.readObject();
            } catch (Exception unimportant) {
                // Can't read serialized data, remove it
                file.delete();
            }
        }
        return null;
    }

    /**
     * Method to serialize tracking data to disk if it is not stored yet
     *
     * @param trackingData tracking data to write
     * @return false if the file could not be written
     */
    private boolean saveToDisk(TrackingData trackingData) {
        File file = new File(new File(context.getFilesDir(), filesDir), String.valueOf(trackingData.id));
        // Existing files are never rewritten, so a stored record keeps the headers it had when it
        // was first saved.
        if (!file.exists()) {
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }

            try (
                    FileOutputStream os = new FileOutputStream(file);
                    ObjectOutputStream oos = new ObjectOutputStream(os);
            ) {
                oos.writeObject(trackingData);
            } catch (Exception e) {
                // A partly written file would pass for a stored one, so it is removed
                file.delete();
                return false;
            }
        }
        return true;
    }

    /**
     * Method to remove tracking data from disk
     *
     * @param id id of tracking data to remove
     */
    private void removeData(long id) {
        File file = new File(new File(context.getFilesDir(), filesDir), String.valueOf(id));
        file.delete();
    }
}
