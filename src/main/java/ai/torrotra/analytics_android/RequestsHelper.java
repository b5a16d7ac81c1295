/*
 * Builds a new OkHttp client on each call, with connect, read and write timeouts taken from the
 * shared constants and counted in seconds.
 */
package ai.torrotra.analytics_android;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import static ai.torrotra.analytics_android.Constants.*;

final class RequestsHelper {
    private RequestsHelper() {
    }

    static OkHttpClient getOkHttpClient() {
        return new OkHttpClient.Builder()
                .connectTimeout(HTTP_CONNECT_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(HTTP_READ_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(HTTP_WRITE_TIMEOUT, TimeUnit.SECONDS)
                .build();
    }
}
