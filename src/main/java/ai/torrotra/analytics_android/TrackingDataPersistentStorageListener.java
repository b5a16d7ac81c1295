package ai.torrotra.analytics_android;

/**
 * Called by the storage thread for each stored item it reads back from disk.
 */
interface TrackingDataPersistentStorageListener {

    /**
     * Callback listener to receive undelivered data
     *
     * @param trackingData tracking data recently taken from disk
     */
    void withUndeliveredData(TrackingData trackingData);
}
