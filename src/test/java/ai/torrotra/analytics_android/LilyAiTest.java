/*
 * Robolectric tests drive LilyAi against a local mock server and check what reaches it. They cover
 * configuration from meta-data or arguments, the headers each event carries, session and visitor
 * id rules, and how failed events are kept on disk and sent later. A dispatcher answers with the
 * status field's code, records only 2xx requests, and on 0 drops the connection instead. Listener
 * results must arrive on the main looper, so the helpers idle that looper while polling until a
 * callback fires or the wait times out.
 */
package ai.torrotra.analytics_android;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static ai.torrotra.analytics_android.Constants.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LilyAiTest {

    /**
     * JUnit makes a new test instance for each test, so each test gets a server of its own.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * The status the endpoint answers with; 0 closes the connection without an answer.
     */
    private volatile int status = 200;
    /**
     * Requests answered with 2xx, in order of arrival.
     */
    private final List<RecordedRequest> delivered = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();
    private String baseUrl;

    @Before
    public void setUp() throws Exception {
        // The dispatcher runs on the server's threads, which is why status is volatile and
        // delivered is only touched under its lock.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Reading status once gives a single request a single code even if a test changes
                // it meanwhile.
                int code = status;
                if (code == 0) {
                    // The client gets no response at all, so its call throws and the worker
                    // reports code 0.
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                // Integer division keeps 200 to 299 only; for example, 503 / 100 is 5, so it is
                // not recorded.
                if (code / 100 == 2) {
                    synchronized (delivered) {
                        delivered.add(request);
                    }
                }
                return new MockResponse().setResponseCode(code);
            }
        });
        server.start();
        // Instances and storages are static, so every test has an endpoint of its own
        baseUrl = endpoint();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * A random path gives a new URL, and so a new url hashCode for the storage directory and the
     * preferences name.
     */
    private String endpoint() {
        return server.url("/" + UUID.randomUUID()).toString();
    }

    /**
     * The fixed token and key match the prefs helper's arguments ("key", "token", baseUrl).
     */
    private LilyAi lily() {
        return LilyAi.getInstance(app, baseUrl, "token", "key");
    }

    /**
     * Each callback asserts it runs on the main looper, and the blocking queue lets the polling
     * thread read the results.
     */
    private static class Result implements LilyAiListener {
        final LinkedBlockingQueue<String> results = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess() {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add("ok");
        }

        @Override
        public void onError(String errorName) {
            assertSame(Looper.getMainLooper(), Looper.myLooper());
            results.add(errorName);
        }
    }

    /**
     * It runs up to 1000 rounds of looper idling and a 10 ms sleep, roughly ten seconds. The
     * idling is needed so that posted callbacks run under Robolectric. The final check fails with
     * "timed out" if the condition never holds.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.call());
    }

    /**
     * poll returns the oldest result, so one track call matches one answer.
     */
    private static String await(Result result) throws Exception {
        waitFor(() -> !result.results.isEmpty());
        return result.results.poll();
    }

    /**
     * Tracks an event and waits for its result.
     */
    private static String track(LilyAi lily, JSONObject json) throws Exception {
        Result result = new Result();
        lily.track(json, result);
        return await(result);
    }

    private static JSONObject event(String name) throws Exception {
        return new JSONObject().put("event", name);
    }

    /**
     * It throws if nothing has been delivered yet, so call it only after a 2xx answer.
     */
    private RecordedRequest lastDelivered() {
        synchronized (delivered) {
            return delivered.get(delivered.size() - 1);
        }
    }

    private RecordedRequest deliveredWithBody(JSONObject json) {
        synchronized (delivered) {
            for (RecordedRequest request : delivered) {
                // Reading a Buffer consumes it, so the body is cloned to leave it readable for
                // later assertions.
                if (request.getBody().clone().readUtf8().equals(json.toString())) {
                    return request;
                }
            }
        }
        return null;
    }

    /**
     * Mirrors the storage directory naming: the format constant is filled with the url hashCode,
     * using the default locale.
     */
    private File storageDir(String url) {
        return new File(app.getFilesDir(), String.format(Locale.getDefault(), TRACKED_DATA_STORAGE_DIR, url.hashCode()));
    }

    private List<String> stored() {
        String[] names = storageDir(baseUrl).list();
        // list gives null when the directory does not exist yet, which counts as nothing stored.
        return names == null ? new ArrayList<String>() : Arrays.asList(names);
    }

    private SharedPreferences prefs(String apiKey, String token, String url) {
        // The name appends the hashCode of apiKey + token + url, in that order, and mode 0 is
        // private.
        return app.getSharedPreferences(PREFS_FILE_NAME + (apiKey + token + url).hashCode(), 0);
    }

    @Test
    public void configuresFromMetaDataOrArguments() throws Exception {
        Bundle metaData = new Bundle();
        metaData.putString(META_BASE_URL_KEY, baseUrl);
        metaData.putString(META_API_TOKEN_KEY, "meta-token");
        metaData.putString(META_API_KEY_KEY, "meta-key");
        // The meta-data is set on the shadow package info before getInstance(app) reads it.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        LilyAi lily = LilyAi.getInstance(app);
        // Asking again with the meta-data token gives back the same instance, while a different
        // token gives a new one.
        assertSame(lily, LilyAi.getInstance(app));
        assertSame(lily, LilyAi.getInstance(app, "meta-token"));
        LilyAi withToken = LilyAi.getInstance(app, "other-token");
        assertNotSame(lily, withToken);

        assertEquals("ok", track(lily, event("a")));
        assertEquals("meta-key", lastDelivered().getHeader("x-api-key"));
        assertEquals("meta-token", lastDelivered().getHeader("Api-Token"));
        assertEquals("ok", track(withToken, event("b")));
        assertEquals("other-token", lastDelivered().getHeader("Api-Token"));
    }

    @Test
    public void missingContextOrValueGivesNull() {
        // Each of the five calls is expected to return null and log exactly one error. The call on
        // the next line still lacks meta-data, so it has no base URL.
        assertNull(LilyAi.getInstance(null));
        assertNull(LilyAi.getInstance(app));
        assertNull(LilyAi.getInstance(app, "token"));
        assertNull(LilyAi.getInstance(app, baseUrl, null, "key"));
        assertNull(LilyAi.getInstance(app, baseUrl, "token", null));
        // The loop checks that every log entry is at error level, and the next assertion checks
        // there are exactly five.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(LOG_TAG)) {
            assertEquals(Log.ERROR, item.type);
        }
        assertEquals(5, ShadowLog.getLogsForTag(LOG_TAG).size());
    }

    @Test
    public void tracksEventWithHeaders() throws Exception {
        LilyAi lily = lily();
        assertEquals("ok", track(lily, event("view")));

        RecordedRequest request = lastDelivered();
        assertEquals("POST", request.getMethod());
        // startsWith allows the charset suffix the worker appends to the media type.
        assertTrue(request.getHeader("Content-Type").startsWith("application/json"));
        assertEquals(event("view").toString(), request.getBody().readUtf8());
        assertEquals(defaultHeaders.get("uagent"), request.getHeader("uagent"));
        assertEquals("key", request.getHeader("x-api-key"));
        assertEquals("token", request.getHeader("Api-Token"));
        assertEquals(lily.getUUID(), request.getHeader("lpid"));
        String start = request.getHeader("lsstart");
        assertEquals(lily.getUUID() + "-" + start, request.getHeader("lsid"));
        // The session end is expected to lie at least the default duration after its start.
        assertTrue(Long.parseLong(request.getHeader("lsend")) >= Long.parseLong(start) + DEFAULT_SESSION_DURATION);
    }

    @Test
    public void nullJsonIsRefused() throws Exception {
        // A null JSON is answered through the listener only; no request is sent and nothing is
        // stored.
        assertEquals("JSON data is null", track(lily(), null));
        assertEquals(0, server.getRequestCount());
        assertTrue(stored().isEmpty());
    }

    /**
     * Each failed event is stored with the headers it had when tracked. A later successful track
     * sends them all, and each keeps its own uid.
     */
    @Test
    public void serverErrorAndNoAnswerKeepEventUntilLaterTrack() throws Exception {
        LilyAi lily = lily();
        lily.setUserID("first");
        status = 503;
        assertEquals("HTTP error 503", track(lily, event("a")));
        // The first kept event is expected under the file name "0".
        waitFor(() -> stored().contains("0"));

        lily.setUserID("second");
        status = 0;
        // A dropped connection's error name is an exception class name, so the test only checks
        // that it is not "ok".
        assertNotEquals("ok", track(lily, event("b")));
        waitFor(() -> stored().size() == 2);

        status = 200;
        lily.setUserID("third");
        assertEquals("ok", track(lily, event("c")));
        // All three events are expected to arrive and the storage directory to end up empty.
        waitFor(() -> stored().isEmpty() && delivered.size() == 3);
        assertEquals("first", deliveredWithBody(event("a")).getHeader("uid"));
        assertEquals("second", deliveredWithBody(event("b")).getHeader("uid"));
        assertEquals("third", deliveredWithBody(event("c")).getHeader("uid"));
    }

    @Test
    public void keptEventsAreSentAtNextStart() throws Exception {
        status = 503;
        assertEquals("HTTP error 503", track(lily(), event("kept")));
        File kept = new File(storageDir(baseUrl), "0");
        // Copying a half-written file would fail, so the wait lasts until it deserializes.
        waitFor(() -> {
            // The file is copied once it is whole
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(kept))) {
                return in.readObject() != null;
            } catch (Exception e) {
                return false;
            }
        });

        // A new start: the stored files are found by a storage that starts with them on disk
        String restarted = endpoint();
        File dir = storageDir(restarted);
        // mkdirs returning true proves the directory is new, so the copied file is the only one it
        // holds.
        assertTrue(dir.mkdirs());
        Files.copy(kept.toPath(), new File(dir, "0").toPath());
        status = 200;
        // No track call follows, so the delivery must come from the stored event being sent at
        // start.
        LilyAi.getInstance(app, restarted, "token", "key");
        waitFor(() -> delivered.size() == 1);
        assertEquals(event("kept").toString(), lastDelivered().getBody().readUtf8());
        // The API key comes from the headers saved inside the stored event.
        assertEquals("key", lastDelivered().getHeader("x-api-key"));
    }

    @Test
    public void clientErrorDropsEvent() throws Exception {
        status = 404;
        assertEquals("HTTP error 404", track(lily(), event("a")));
        // No callback signals that storage work is done, so the test waits a fixed 300 ms before
        // expecting no file.
        Thread.sleep(300);
        assertTrue(stored().isEmpty());
    }

    @Test
    public void sessionStaysWithinDurationAndIsNewAfterGap() throws Exception {
        LilyAi lily = lily();
        track(lily, event("a"));
        String session = lastDelivered().getHeader("lsid");
        track(lily, event("b"));
        assertEquals(session, lastDelivered().getHeader("lsid"));

        // The new duration is expected to be written to the preferences; the 100 ms sleep then
        // exceeds the 50 ms duration.
        lily.setSessionDuration(50);
        assertEquals(50, prefs("key", "token", baseUrl).getLong(SESSION_DURATION_PREF_NAME, 0));
        Thread.sleep(100);
        track(lily, event("c"));
        String next = lastDelivered().getHeader("lsid");
        assertNotEquals(session, next);
        assertTrue(next.startsWith(lily.getUUID() + "-"));
    }

    @Test
    public void uuidIsKeptSetAndReset() throws Exception {
        // Seeding the preferences before getInstance shows that a stored UUID is reused instead of
        // replaced.
        prefs("key", "token", baseUrl).edit().putString(UUID_PREF_NAME, "kept-id").commit();
        LilyAi lily = lily();
        assertEquals("kept-id", lily.getUUID());
        track(lily, event("a"));
        String session = lastDelivered().getHeader("lsid");

        // An empty UUID is ignored, and the session id stays the same as well.
        lily.setUUID("");
        assertEquals("kept-id", lily.getUUID());
        track(lily, event("b"));
        assertEquals(session, lastDelivered().getHeader("lsid"));

        // A new UUID is stored and becomes both lpid and the prefix of lsid.
        lily.setUUID("visitor");
        assertEquals("visitor", prefs("key", "token", baseUrl).getString(UUID_PREF_NAME, null));
        track(lily, event("c"));
        assertEquals("visitor", lastDelivered().getHeader("lpid"));
        assertTrue(lastDelivered().getHeader("lsid").startsWith("visitor-"));

        lily.resetUUID();
        String uuid = lily.getUUID();
        // Round-tripping through UUID.fromString checks the value is a UUID in canonical form.
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, prefs("key", "token", baseUrl).getString(UUID_PREF_NAME, null));
        track(lily, event("d"));
        assertEquals(uuid, lastDelivered().getHeader("lpid"));
        assertTrue(lastDelivered().getHeader("lsid").startsWith(uuid + "-"));
    }

    @Test
    public void newVisitorGetsStoredRandomUUID() {
        String uuid = lily().getUUID();
        assertEquals(uuid, UUID.fromString(uuid).toString());
        assertEquals(uuid, prefs("key", "token", baseUrl).getString(UUID_PREF_NAME, null));
    }

    @Test
    public void headersGoWithLaterEvents() throws Exception {
        LilyAi lily = lily();
        lily.addHeader("custom", "1");
        lily.setUserID("uid-1");
        lily.setAnalyticsProviderID("aid-1");
        lily.setAnalyticsSessionID("sid-1");
        lily.setHashedUserEmail("uem-1");
        // Of the five referer arguments, only the two non-null ones are expected in the JSON
        // header, under the keys src and pgpath.
        lily.setReferer("google", null, "/home", null, null);
        lily.setExperimentId("exp-1");
        lily.setUserSourceIP("10.0.0.1");
        lily.setVisitorId("vid-1");
        track(lily, event("a"));

        RecordedRequest request = lastDelivered();
        assertEquals("1", request.getHeader("custom"));
        assertEquals("uid-1", request.getHeader("uid"));
        assertEquals("aid-1", request.getHeader("aid"));
        assertEquals("sid-1", request.getHeader("sid"));
        assertEquals("uem-1", request.getHeader("uem"));
        JSONObject referer = new JSONObject(request.getHeader("referrer_info"));
        assertEquals(2, referer.length());
        assertEquals("google", referer.getString("src"));
        assertEquals("/home", referer.getString("pgpath"));
        assertEquals("exp-1", request.getHeader("expid"));
        assertEquals("10.0.0.1", request.getHeader("sip"));
        assertEquals("vid-1", request.getHeader("vid"));

        // A second addHeader replaces the value. A null user id removes the uid header, and an
        // all-null referer removes referrer_info.
        lily.addHeader("custom", "2");
        lily.setUserID(null);
        lily.setReferer(null, null, null, null, null);
        track(lily, event("b"));
        request = lastDelivered();
        assertEquals("2", request.getHeader("custom"));
        assertNull(request.getHeader("uid"));
        assertNull(request.getHeader("referrer_info"));
    }
}
