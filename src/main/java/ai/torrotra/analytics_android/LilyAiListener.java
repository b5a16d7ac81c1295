/*
 * Callback for one tracked event, which LilyAi posts on the main thread.
 */
package ai.torrotra.analytics_android;

public interface LilyAiListener {
    void onSuccess();

    void onError(String errorName);
}
