package com.pspdfkit.framework.utilities;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.pspdfkit.framework.utilities.threading.PriorityScheduler;

import java.util.concurrent.Executor;

public final class ThreadUtils {

    /**
     * The shared instance, which SharedResources hands out as well.
     */
    public static final ThreadUtils instance = new ThreadUtils();

    /**
     * The pools, under the name that callers of the static form use.
     */
    public static final ThreadPools schedulers = new ThreadPools();

    /**
     * IO work (saving) and annotation loading run on the IO pool.
     */
    public final PriorityScheduler ioSchedulers = ThreadPools.ioPool;
    public final PriorityScheduler threadPool = ThreadPools.ioPool;

    /**
     * Checks if the current Thread is the main thread.
     *
     * @return true if the current thread is the main thread.
     */
    public static boolean isMainThread() {
        // Returns false on threads that have no Looper, because myLooper is null there.
        return Looper.myLooper() == Looper.getMainLooper();
    }


    /**
     * Executor that executes tasks on the main thread.
     */
    final MainThreadExecutor mainExecutor = new MainThreadExecutor();

    static final class MainThreadExecutor implements Executor {

        private static final Handler mainHandler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull final Runnable command) {
            // Always posts, even from the main thread, so the command never runs synchronously.
            mainHandler.post(command);
        }

    }

    /**
     * Our thread pools.
     */
    public static final class ThreadPools {

        /**
         * This pool is used for running rendering-related background tasks.
         */
        public static final PriorityScheduler renderPool = new PriorityScheduler("pspdfkit-render", 1);

        /**
         * This pool is used for running IO reading and writing tasks.
         */
        public static final PriorityScheduler ioPool = new PriorityScheduler("pspdfkit-io", 2);

    }

}
