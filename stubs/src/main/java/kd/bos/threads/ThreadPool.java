/* Stand-in for the kd.bos platform: a fixed pool of daemon threads that carries the caller's RequestContext. */
package kd.bos.threads;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;

public class ThreadPool {
    private final ExecutorService executor;

    ThreadPool(String name, int size) {
        AtomicInteger count = new AtomicInteger();
        this.executor = Executors.newFixedThreadPool(size, r -> {
            Thread t = new Thread(r, name + "-" + count.incrementAndGet());
            t.setDaemon(true);
            return t;
        });
    }

    /** Runs the task on a pool thread under a copy of the submitting thread's context. */
    public <T> Future<T> submit(Callable<T> task) {
        RequestContext rc = RequestContext.get();
        return executor.submit(() -> {
            RequestContext.copyAndSet(rc);
            return task.call();
        });
    }
}
