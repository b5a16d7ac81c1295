/*
 * Names pool threads LilyAI-Worker-1, -2 and so on, since the storage thread takes number 0.
 */
package ai.torrotra.analytics_android;

import java.util.Locale;
import java.util.concurrent.ThreadFactory;

import org.jetbrains.annotations.NotNull;

import static ai.torrotra.analytics_android.Constants.THREAD_NAME;

class WorkerThreadFactory implements ThreadFactory {

    private int count = 1;

    @Override
    public Thread newThread(@NotNull Runnable worker) {
        Thread t = new Thread(worker);
        t.setName(String.format(Locale.getDefault(), THREAD_NAME, count++));
        return t;
    }
}
