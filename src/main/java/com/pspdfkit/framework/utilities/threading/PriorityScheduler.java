/*
 * Runs Rx actions on a fixed set of threads that all pull from one shared priority queue, taking
 * the highest-priority pending task first. The constructor starts the consumer loops at once.
 * getScheduler returns schedulers that differ only in the priority stamped on their tasks, and
 * every worker they create offers into that same queue. Each worker wraps an action in a
 * ScheduledAction whose unsubscription also pulls the task back out of the queue, so a cancelled
 * task that has not started is not run.
 */
package com.pspdfkit.framework.utilities.threading;

import com.pspdfkit.framework.utilities.PDFLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import rx.Scheduler;
import rx.Subscription;
import rx.functions.Action0;
import rx.internal.schedulers.ScheduledAction;
import rx.subscriptions.CompositeSubscription;
import rx.subscriptions.Subscriptions;

/**
 * Creates Rx schedulers that run scheduled actions ordered by their priority.
 */
public final class PriorityScheduler {
    /**
     * Shared by every worker of every scheduler made from this instance; ordering comes from
     * PrioritizedTask.compareTo.
     */
    final PriorityBlockingQueue<PrioritizedTask> queue;

    public PriorityScheduler(final String name, int threads) {
        queue = new PriorityBlockingQueue<>();

        ThreadFactory factory = new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                // Every pool thread gets the same name.
                return new Thread(runnable, name);
            }
        };
        ExecutorService pool = Executors.newFixedThreadPool(threads, factory);

        // One endless consumer loop per pool thread, so at most threads tasks run at the same
        // time.
        for (int i = 0; i < threads; i++) {
            pool.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        //noinspection InfiniteLoopStatement
                        for (; ; ) {
                            PrioritizedTask task = queue.take();
                            task.call();
                        }
                    } catch (InterruptedException ignored) {
                        // Restores the interrupt flag and leaves the loop, which ends this
                        // thread's consumption of the queue.
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        // Log exceptions that escape a scheduled action's own handling, then
                        // rethrow them.
                        PDFLog.log(-1, "PSPDFKit.PriorityScheduler", e, "Unhandled exception on priority scheduler");
                        throw e;
                    }
                }
            });
        }
    }

    /**
     * Creates a new scheduler with a given priority for all the tasks.
     *
     * @param priority Priority value assigned to all tasks scheduled by this scheduler.
     * @return Returns a scheduler with fixed priority.
     */
    public Scheduler getScheduler(int priority) {
        return new QueueScheduler(priority);
    }

    final class QueueScheduler extends Scheduler {
        private final int priority;

        public QueueScheduler(int priority) {
            this.priority = priority;
        }

        @Override
        public Worker createWorker() {
            // Workers share the outer queue; schedulers differ only in the priority they pass on.
            return new PriorityWorker(queue, priority);
        }
    }

    static final class PriorityWorker extends Scheduler.Worker {
        private final int priority;
        /**
         * Holds each ScheduledAction this worker has issued that is still pending or running.
         */
        private final CompositeSubscription subscriptions = new CompositeSubscription();
        private final PriorityBlockingQueue<PrioritizedTask> queue;

        public PriorityWorker(PriorityBlockingQueue<PrioritizedTask> queue, int priority) {
            this.queue = queue;
            this.priority = priority;
        }

        @Override
        public Subscription schedule(Action0 action) {
            return schedule(action, 0, TimeUnit.MILLISECONDS);
        }

        @Override
        public Subscription schedule(Action0 action, long delay, TimeUnit unit) {
            final ScheduledAction scheduledAction = new ScheduledAction(action);
            // The queue runs the scheduled action, which hands what the action throws to the
            // thread's uncaught exception handler and leaves the worker's subscriptions when done.
            final PrioritizedTask task = new PrioritizedTask(new Action0() {
                @Override
                public void call() {
                    scheduledAction.run();
                }
            }, priority);
            // Unsubscribing the returned action removes the task from the queue; remove matches by
            // equals, which PrioritizedTask inherits from Object, so only this exact task is taken
            // out.
            scheduledAction.add(Subscriptions.create(new Action0() {
                @Override
                public void call() {
                    queue.remove(task);
                }
            }));
            // Linking both ways lets the action drop itself from the worker's set when it ends,
            // while unsubscribing the worker cancels every outstanding action.
            scheduledAction.addParent(subscriptions);
            subscriptions.add(scheduledAction);

            queue.offer(task, delay, unit);

            return scheduledAction;
        }

        @Override
        public void unsubscribe() {
            subscriptions.unsubscribe();
        }

        @Override
        public boolean isUnsubscribed() {
            return subscriptions.isUnsubscribed();
        }
    }

    static final class PrioritizedTask implements Comparable, Action0 {
        private final Action0 action;
        private final int priority;

        private PrioritizedTask(Action0 action, int priority) {
            this.action = action;
            this.priority = priority;
        }

        /**
         * Higher priority sorts first: for priorities 5 and 1, task5.compareTo(task1) is 1 - 5 =
         * -4, so the queue hands out the priority-5 task first. Tasks of equal priority come out
         * in no guaranteed order.
         */
        @Override
        public int compareTo(Object other) {
            // Swap values to compare in reverse.
            return ((PrioritizedTask)other).priority - priority;
        }

        @Override
        public void call() {
            action.call();
        }
    }
}
