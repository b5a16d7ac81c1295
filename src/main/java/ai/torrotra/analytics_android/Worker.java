/*
 * Posts one event's stored JSON text to the base URL and reports the outcome. The call runs
 * synchronously on whichever thread executes the runnable. A 2xx answer goes to the listener's
 * success callback. Any other status, or code 0 when the call throws, goes to its error callback
 * with a name. The retry flag and the caller's listener pass through unchanged, so the listener
 * can tell first sends from retries and notify the caller.
 */
package ai.torrotra.analytics_android;

import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import static ai.torrotra.analytics_android.Constants.defaultHeaders;

/**
 * Sends one tracking event and reports the result to the worker listener.
 */
class Worker implements Runnable {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final String baseUrl;
    private final TrackingData trackingData;
    private final boolean isFromRetry;
    private final OkHttpClient okHttpClient;
    private final WorkerListener workerListener;
    private final LilyAiListener lilyAiListener;

    Worker(String baseUrl, TrackingData trackingData, boolean isFromRetry, OkHttpClient okHttpClient,
           WorkerListener workerListener, LilyAiListener lilyAiListener) {
        this.baseUrl = baseUrl;
        this.trackingData = trackingData;
        this.isFromRetry = isFromRetry;
        this.okHttpClient = okHttpClient;
        this.workerListener = workerListener;
        this.lilyAiListener = lilyAiListener;
    }

    @Override
    public void run() {
        int code;
        String errorName;
        try {
            Request.Builder request = new Request.Builder()
                    .url(baseUrl)
                    .post(RequestBody.create(trackingData.data, JSON));
            // Default headers go on first and the event's own headers after.
            // Request.Builder.header replaces an earlier value with the same name, so an event
            // header overrides a default header.
            for (Map.Entry<String, String> header : defaultHeaders.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }
            for (Map.Entry<String, String> header : trackingData.headers.entrySet()) {
                request.header(header.getKey(), header.getValue());
            }

            // execute blocks until an answer arrives. try-with-resources closes the response so
            // its connection is released.
            try (Response response = okHttpClient.newCall(request.build()).execute()) {
                code = response.code();
                // The name is only used on the error path; for example, a 503 gives "HTTP error
                // 503".
                errorName = "HTTP error " + code;
            }
        } catch (Exception e) {
            // No answer at all: code 0 keeps the event for a retry
            code = 0;
            errorName = e.getClass().getSimpleName();
        }

        // Only 200 to 299 count as delivered, so a 304, a 404 and code 0 all go to onError.
        if (code >= 200 && code < 300) {
            workerListener.onSuccess(trackingData, isFromRetry, lilyAiListener);
        } else {
            workerListener.onError(trackingData, isFromRetry, code, errorName, lilyAiListener);
        }
    }
}
