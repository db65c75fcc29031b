// Stand-in for the Needle library (not served): the background executor Needle.onBackgroundThread()
// answers, a pool of daemon threads.
package needle;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundThreadExecutor implements Executor {

    /**
     * This stub's pool has no size limit and starts a new thread whenever none is idle, unlike
     * Needle, whose default pool runs at most three threads.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
        private final AtomicInteger count = new AtomicInteger();

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "needle-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        }
    });

    BackgroundThreadExecutor() {
    }

    @Override
    public void execute(Runnable task) {
        pool.execute(task);
    }
}
