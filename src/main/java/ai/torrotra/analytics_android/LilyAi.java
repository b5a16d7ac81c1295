package ai.torrotra.analytics_android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.jetbrains.annotations.NotNull;
import org.json.JSONObject;

import static ai.torrotra.analytics_android.Constants.*;

/**
 * Entry point for tracking: keeps the session state, the headers sent with every event, and a
 * worker pool that delivers events while copies stay on disk until confirmed.
 */
public final class LilyAi {

    /**
     * A map of pre-created LilyAI instances by API key, token and base URL
     */
    private static final Map<String, LilyAi> instancesMap = new HashMap<>();

    /**
     * Returns a singleton instance of LilyAi class with meta-data tag-provided parameters
     *
     * @return instance or null if context is null or meta-data keys are not set
     */
    public static LilyAi getInstance(Context context) {
        return getInstance(context, null, null, null);
    }

    /**
     * Returns a singleton instance of LilyAi class with provided token and meta-data tags-provided parameters
     *
     * @return instance or null if context is null or meta-data keys are not set
     */
    public static LilyAi getInstance(Context context, String token) {
        return getInstance(context, null, token, null);
    }

    /**
     * Returns a singleton instance of LilyAi class with provided parameters
     *
     * @return instance or null if context is null or meta-data keys are not set
     */
    public static LilyAi getInstance(Context context, String baseUrl, String token, String apiKey) {
        if (context == null) {
            Log.e(LOG_TAG, "Context can't be null.");
            return null;
        }

        if (baseUrl == null) {
            if ((baseUrl = Utils.getMetadataString(context, META_BASE_URL_KEY)) == null) {
                Log.e(LOG_TAG, "Application meta-data " + META_BASE_URL_KEY + " is not set. Set it or provide it with getInstance() method.");
                return null;
            }
        }

        if (token == null) {
            if ((token = Utils.getMetadataString(context, META_API_TOKEN_KEY)) == null) {
                Log.e(LOG_TAG, "Application meta-data " + META_API_TOKEN_KEY + " is not set. Set it or provide it with getInstance() method.");
                return null;
            }
        }

        if (apiKey == null) {
            if ((apiKey = Utils.getMetadataString(context, META_API_KEY_KEY)) == null) {
                Log.e(LOG_TAG, "Application meta-data " + META_API_KEY_KEY + " is not set. Set it or provide it with getInstance() method.");
                return null;
            }
        }

        synchronized (instancesMap) {
            // The key is a plain concatenation of the three values, and the same string is hashed
            // for the preferences file name, so each configuration gets its own stored state.
            LilyAi instance = instancesMap.get(apiKey + token + baseUrl);
            if (instance == null) {
                instance = new LilyAi(context, baseUrl, token, apiKey);
                instancesMap.put(apiKey + token + baseUrl, instance);
            }

            return instance;
        }
    }

    /**
     * Finals
     */
    private final OkHttpClient okHttpClient;
    private final String baseUrl;
    private final String token;
    private final String apiKey;
    private final SharedPreferences prefs;

    private final Handler handler;
    private final ExecutorService executorService;
    private final Map<String, String> headers = new ConcurrentHashMap<>();
    private final TrackingDataPersistentStorage trackingDataStorage;

    /**
     * Vars
     */
    private String uuid;
    private String sessionId;
    private Long sessionStartTime;
    private Long sessionLastEventOccurred;
    private long sessionDuration;
    private long lastTrackId;

    /**
     * Constructor
     */
    private LilyAi(Context context, String baseUrl, String token, String apiKey) {
        this.okHttpClient = RequestsHelper.getOkHttpClient();
        this.baseUrl = baseUrl;
        this.token = token;
        this.apiKey = apiKey;

        // Application context is used so the instance, which lives in a static map, does not hold
        // on to an Activity.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_FILE_NAME + (apiKey + token + baseUrl).hashCode(), Context.MODE_PRIVATE);
        executorService = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 1, TimeUnit.MINUTES,
                new LinkedBlockingDeque<Runnable>(), new WorkerThreadFactory());

        uuid = Utils.getUUID(prefs, true);
        sessionId = prefs.getString(SESSION_ID_PREF_NAME, null);
        sessionStartTime = prefs.getLong(SESSION_START_PREF_NAME, 0L);
        sessionLastEventOccurred = prefs.getLong(SESSION_LAST_EVENT_PREF_NAME, 0L);
        sessionDuration = prefs.getLong(SESSION_DURATION_PREF_NAME, DEFAULT_SESSION_DURATION);
        lastTrackId = prefs.getLong(LAST_TRACKED_ID_PREF_NAME, 0);

        // Storage is shared per base URL, so instances with different keys but the same endpoint
        // use one directory and each register a listener.
        trackingDataStorage = TrackingDataPersistentStorage.getInstance(context.getApplicationContext(), String.format(Locale.getDefault(), TRACKED_DATA_STORAGE_DIR, baseUrl.hashCode()), new TrackingDataPersistentStorageListener() {
            @Override
            public void withUndeliveredData(final TrackingData trackingData) {
                // The sending check and the put are done under one lock, so an event already in
                // flight is not submitted a second time when it is read back from disk.
                synchronized (LilyAi.this.trackingDataStorage) {
                    if (!LilyAi.this.trackingDataStorage.isSending(trackingData)) {
                        LilyAi.this.trackingDataStorage.put(trackingData, true);
                        LilyAi.this.executorService.submit(new Worker(LilyAi.this.baseUrl, trackingData, true, LilyAi.this.okHttpClient, workerListener, null));
                    }
                }
            }
        });
        handler = new Handler(Looper.getMainLooper());

        // Requesting data not sent before this start, once the listener above can take it
        trackingDataStorage.getNotDelivered(-1, 2);
    }

    /**
     * Purpose: Reset LilyAi uuid and session.
     */
    public void resetUUID() {
        uuid = Utils.getUUID(prefs, false);
        sessionId = null;
        prefs.edit().putString(SESSION_ID_PREF_NAME, null).apply();
    }

    /**
     * Purpose: Set LilyAi uuid and session.
     */
    public void setUUID(@NotNull String uuid) {
        // An empty string is rejected with a log line; a differing UUID also drops the current
        // session.
        if (uuid.isEmpty()) {
            Log.e(LOG_TAG, "LilyAI UUID can't be null or empty string! Ignoring setUUID() call with argument " + uuid);
            return;
        }
        if (!uuid.equals(this.uuid)) {
            sessionId = null;
            prefs.edit().putString(SESSION_ID_PREF_NAME, null).apply();
        }
        this.uuid = uuid;
        Utils.updateUUID(prefs, uuid);
    }

    /**
     * Purpose: Get LilyAi uuid
     */
    public String getUUID() {
        return uuid;
    }

    /**
     * Set user's session duration in ms. Default is ${@value DEFAULT_SESSION_DURATION} ms, 30 min.
     *
     * @param sessionDuration duration in ms to set
     */
    public void setSessionDuration(long sessionDuration) {
        this.sessionDuration = sessionDuration;
        prefs.edit().putLong(SESSION_DURATION_PREF_NAME, sessionDuration).apply();
    }

    /**
     * Method to track provided data and send it to configured endpoint
     *
     * @param data data to track
     */
    public void track(JSONObject data) {
        track(data, null);
    }

    /**
     * Method to track provided data and send it to configured endpoint
     *
     * @param data     data to track
     * @param listener listener to notify on success or error
     */
    public synchronized void track(JSONObject data, final LilyAiListener listener) {
        if (data == null) {
            if (listener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError("JSON data is null");
                    }
                });
            }
            return;
        }

        // If previous event occurred beyond the session duration, generate new session ID
        if (sessionLastEventOccurred != null && sessionLastEventOccurred > 0 && System.currentTimeMillis() - sessionLastEventOccurred > sessionDuration) {
            sessionId = null;
        }

        // Generate session ID if needed
        if (sessionId == null) {
            // The session ID is the UUID plus the start time in ms, for example
            // "abc-1700000000000".
            sessionId = getUUID() + "-" + System.currentTimeMillis();
            sessionStartTime = System.currentTimeMillis();
            prefs.edit()
                    .putString(SESSION_ID_PREF_NAME, sessionId)
                    .putLong(SESSION_START_PREF_NAME, sessionStartTime)
                    .apply();
        }

        addHeader("lsid", sessionId);
        addHeader("lsstart", sessionStartTime != null && sessionStartTime > 0
                ? sessionStartTime.toString() : null);
        // The end time moves forward with every event: now plus the session duration.
        addHeader("lsend", String.valueOf(System.currentTimeMillis() + sessionDuration));
        sessionLastEventOccurred = System.currentTimeMillis();
        prefs.edit().putLong(SESSION_LAST_EVENT_PREF_NAME, sessionLastEventOccurred).apply();

        addHeader("x-api-key", apiKey);
        addHeader("Api-Token", token);
        addHeader("lpid", uuid);

        // The ID increment, its persistence, and the put happen under the storage lock, so IDs
        // stay unique and increasing across concurrent track() calls.
        synchronized (trackingDataStorage) {
            // The headers map is passed as it stands now; later header changes may show up in this
            // event as well.
            TrackingData newData = new TrackingData(lastTrackId++, headers, data);
            prefs.edit().putLong(LAST_TRACKED_ID_PREF_NAME, lastTrackId).apply();
            trackingDataStorage.put(newData, true);

            // Sending new tracking data to worker
            executorService.submit(new Worker(baseUrl, newData, false, okHttpClient, workerListener, listener));

            // Requesting some not-sent previous data to resend
            trackingDataStorage.getNotDelivered(-1, 3);
        }
    }

    /**
     * Method to add/edit/remove tracking header
     *
     * @param name  header name, e.g. uid, uem, aid etc; ignored if null
     * @param value header value or null to remove header by its name
     */
    public void addHeader(String name, String value) {
        if (name == null) {
            return;
        }

        if (value == null) {
            headers.remove(name);
        } else {
            headers.put(name, value);
        }
    }

    /**
     * Method to set tracking user ID header
     *
     * @param uid ID to add to header or null to remove it
     */
    public void setUserID(String uid) {
        addHeader("uid", uid);
    }

    /**
     * Method to set analytics customer ID header
     *
     * @param aid ID to add to header or null to remove it
     */
    public void setAnalyticsProviderID(String aid) {
        addHeader("aid", aid);
    }

    /**
     * Method to set your analytics session ID header
     *
     * @param sid ID to add to header or null to remove it
     */
    public void setAnalyticsSessionID(String sid) {
        addHeader("sid", sid);
    }

    /**
     * Method to set customer hashed user email
     *
     * @param uem hashed email to add to header or null to remove it
     */
    public void setHashedUserEmail(String uem) {
        addHeader("uem", uem);
    }

    /**
     * Method to set JSON formatted object that includes referral source
     * and last touch data if it is not encoded in URL. Known keys: src, mdm, pgpath, pgcat, pgtype.
     *
     * @param src    Traffic source/UTM source
     * @param mdm    UTM medium
     * @param pgpath page path
     * @param pgcat  page category
     * @param pgtype page type
     */
    public void setReferer(String src, String mdm, String pgpath, String pgcat, String pgtype) {
        JSONObject referer;
        try {
            referer = new JSONObject();
            if (src != null) {
                referer.put("src", src);
            }
            if (mdm != null) {
                referer.put("mdm", mdm);
            }
            if (pgpath != null) {
                referer.put("pgpath", pgpath);
            }
            if (pgcat != null) {
                referer.put("pgcat", pgcat);
            }
            if (pgtype != null) {
                referer.put("pgtype", pgtype);
            }

            // When every field is null the header is removed, so an empty "{}" is never sent.
            if (src == null && mdm == null && pgpath == null && pgcat == null && pgtype == null) {
                addHeader("referrer_info", null);
            } else {
                addHeader("referrer_info", referer.toString());
            }
        } catch (Exception e) {
            addHeader("referrer_info", null);
        }
    }

    /**
     * Method to set user input client site experiment ID if known
     *
     * @param expid user input client site experiment ID
     */
    public void setExperimentId(String expid) {
        addHeader("expid", expid);
    }

    /**
     * Method to set optional origin source IP for correct IP derivation
     *
     * @param sip origin source IP
     */
    public void setUserSourceIP(String sip) {
        addHeader("sip", sip);
    }

    /**
     * Method to set cross site visitor ID, if available
     *
     * @param vid cross site visitor ID
     */
    public void setVisitorId(String vid) {
        addHeader("vid", vid);
    }

    /**
     * Worker listener to process Worker result
     */
    private final WorkerListener workerListener = new WorkerListener() {

        @Override
        public void onSuccess(final TrackingData data, final boolean isFromRetry, final LilyAiListener lilyAiListener) {
            synchronized (trackingDataStorage) {
                trackingDataStorage.delivered(data);
                if (isFromRetry) {
                    // Continuously request some not-sent previous data to resend
                    trackingDataStorage.getNotDelivered(data.id, 1);
                }
            }
            if (lilyAiListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lilyAiListener.onSuccess();
                    }
                });
            }
        }

        @Override
        public void onError(TrackingData data, boolean isFromRetry, int code, final String message, final LilyAiListener lilyAiListener) {
            synchronized (trackingDataStorage) {
                // A positive code outside 500-599 is treated as final and the event is dropped.
                // Code 0 or below, which means no response, and 5xx keep it stored for a later
                // retry.
                if (code > 0 && (code < 500 || code >= 600)) {
                    // 5xx code is server error, keep saved (so not delivered!) for not 5xx code is a client error, mark as delivered
                    trackingDataStorage.delivered(data);
                    if (isFromRetry) {
                        // Continuously request some not-sent previous data to resend for undelivered client's errors
                        trackingDataStorage.getNotDelivered(data.id, 1);
                    }
                } else {
                    // Marking it as not sending lets the next restore pass pick it up again.
                    trackingDataStorage.put(data, false);
                }
            }
            if (lilyAiListener != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        lilyAiListener.onError(message);
                    }
                });
            }
        }
    };
}
