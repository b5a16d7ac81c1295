/*
 * Gathers fixed values shared across the SDK: manifest meta-data keys and preference names that
 * LilyAi reads, the storage directory format, the worker thread name pattern, HTTP timeouts, the
 * default session length and a user-agent header built once when the class loads.
 */
package ai.torrotra.analytics_android;

import android.os.Build;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class Constants {
    private Constants() {
    }

    // Log tag
    static final String LOG_TAG = "Lily_AI";

    // Meta-data keys
    static final String META_BASE_URL_KEY = "ai.lily.analytics.endpoint";
    /**
     * getInstance reads this only when no token is passed; if the meta-data is absent too,
     * getInstance returns null.
     */
    static final String META_API_TOKEN_KEY = "ai.lily.analytics.api_token";
    static final String META_API_KEY_KEY = "ai.lily.analytics.api_key";

    // User's prefs file name
    static final String PREFS_FILE_NAME = "ai.lily.analytics.preferences";

    // Session parameters prefs names
    static final String UUID_PREF_NAME = "ai.lily.analytics.uuid";
    /**
     * LilyAi keeps these in a preferences file named with a hash of API key, token and base URL,
     * so each setup keeps its own session.
     */
    static final String SESSION_ID_PREF_NAME = "ai.lily.analytics.session_id";
    static final String SESSION_START_PREF_NAME = "ai.lily.analytics.session_start";
    static final String SESSION_LAST_EVENT_PREF_NAME = "ai.lily.analytics.session_last_event";
    static final String SESSION_DURATION_PREF_NAME = "ai.lily.analytics.session_duration";
    /**
     * Holds the id the next event gets; since it only grows, sorting stored files by id keeps
     * creation order.
     */
    static final String LAST_TRACKED_ID_PREF_NAME = "ai.lily.analytics.last_tracked_id";

    // Persistent storage directory name format
    static final String TRACKED_DATA_STORAGE_DIR = "ai.lily.analytics.storage_data_%d";

    // Workers parameters
    static final int THREAD_POOL_SIZE = 3;
    static final String THREAD_NAME = "LilyAI-Worker-%d";

    // OkHttp timeouts, sec
    static final int HTTP_CONNECT_TIMEOUT = 10;
    static final int HTTP_READ_TIMEOUT = 10;
    static final int HTTP_WRITE_TIMEOUT = 30;

    // Default user session duration in ms, 30 min = 1000 * 60 * 30
    static final long DEFAULT_SESSION_DURATION = 1800000;

    /**
     * Static headers
     */
    static final Map<String, String> defaultHeaders = new HashMap<>();
    static {
        defaultHeaders.put("uagent", String.format(Locale.getDefault(), "ai.lily.analytics_android v1.0 device: (%s, %s, %s), os: %s (SDK: %d)",
                Build.BRAND, Build.MODEL, Build.DEVICE, Build.DISPLAY, Build.VERSION.SDK_INT));
    }
}
