package ai.torrotra.analytics_android;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.Map;

/**
 * One tracked event with the headers it is sent with; written to disk until it is delivered, so
 * the JSON is kept as its text.
 */
class TrackingData implements Serializable {
    final long id;
    final Map<String, String> headers;
    final String data;

    /**
     * A null data throws NullPointerException here; the headers map is kept as given, not copied.
     */
    TrackingData(long id, Map<String, String> headers, JSONObject data) {
        this.id = id;
        this.headers = headers;
        this.data = data.toString();
    }
}
