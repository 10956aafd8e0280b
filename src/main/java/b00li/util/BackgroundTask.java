/*
 * Runs work on one shared thread pool and hands follow-up work back to the thread that first
 * called setup, through a Handler bound to that thread's looper. setup must run before run or
 * execute, because those read the single instance directly. The two-argument run and execute post
 * their follow-up only after the background work returns, so if that work throws, nothing is
 * posted.
 */
package b00li.util;

import android.os.Handler;

import b00li.listener.IListener1;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class BackgroundTask {

    private static BackgroundTask _singleInstance;

    private ThreadPoolExecutor _pool;
    private Handler _handler;

    /**
     * A repeat call sets the maximum to 8 + maxPoolSize again, as the first call does.
     */
    public static void setup(int maxPoolSize) {
        if (_singleInstance != null) {
            _singleInstance._pool.setMaximumPoolSize(8 + maxPoolSize);
            return;
        }
        synchronized (BackgroundTask.class) {
            if (_singleInstance != null) {
                _singleInstance._pool.setMaximumPoolSize(8 + maxPoolSize);
            } else
                _singleInstance = new BackgroundTask(maxPoolSize);
        }
    }

    private BackgroundTask(int maxPoolSize) {
        // The pool keeps four core threads and grows to at most 8 + maxPoolSize, dropping idle
        // extras after 10 seconds. The queue holds one task, and AbortPolicy makes execute throw
        // RejectedExecutionException beyond that. With maxPoolSize 2, ten busy threads plus one
        // queued task fill the pool, and the next call throws.
        _pool = new ThreadPoolExecutor(4, 8 + maxPoolSize, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(1),
                new ThreadPoolExecutor.AbortPolicy());
        _pool.setThreadFactory(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setPriority(3);
                t.setDaemon(true);
                return t;
            }
        });
        // No looper is passed, so the Handler uses the looper of the thread running the first
        // setup call.
        _handler = new Handler();
    }

    public static void run(Runnable r) {
        _singleInstance._pool.execute(r);
    }

    public static void run(final Runnable runner, final Runnable forground) {
        _singleInstance._pool.execute(new Runnable() {
            public void run() {
                runner.run();
                _singleInstance._handler.post(forground);
            }
        });
    }

    public static <R> void execute(final RunnableWithResult<R> runner,
            final IListener1<R> forground) {
        _singleInstance._pool.execute(new Runnable() {
            public void run() {
                final R result = runner.run();
                _singleInstance._handler.post(new Runnable() {

                    @Override
                    public void run() {
                        forground.onListen(result);
                    }

                });
            }
        });
    }

    public static interface RunnableWithResult<T> {
        public T run();
    }
}
