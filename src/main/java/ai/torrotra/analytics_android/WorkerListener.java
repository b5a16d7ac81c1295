/*
 * Worker result callback; LilyAi keeps data for resending only on 5xx or non-positive codes.
 */
package ai.torrotra.analytics_android;

interface WorkerListener {
    void onSuccess(TrackingData data, boolean isFromRetry, LilyAiListener lilyAiListener);

    void onError(TrackingData data, boolean isFromRetry, int code, String errorName, LilyAiListener lilyAiListener);
}
