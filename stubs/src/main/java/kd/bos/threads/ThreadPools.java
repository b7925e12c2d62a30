/* Stand-in for the kd.bos platform: thread pools and one-off daemon threads. */
package kd.bos.threads;

import kd.bos.context.RequestContext;

public class ThreadPools {
    public static ThreadPool newFixedThreadPool(String name, int size) {
        return new ThreadPool(name, size);
    }

    public static void executeOnce(String name, Runnable task) {
        Thread t = new Thread(task, name);
        t.setDaemon(true);
        t.start();
    }

    /** Runs the task on a new thread under a copy of the caller's context. */
    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext rc = RequestContext.get();
        executeOnce(name, () -> {
            RequestContext.copyAndSet(rc);
            task.run();
        });
    }
}
