/*
 * Wraps another ExecutorService and passes every call on to it unchanged, except execute. If the
 * inner executor rejects a task given to execute, for example after shutdown, the
 * RejectedExecutionException is caught and logged, and the task is dropped. submit, invokeAll and
 * invokeAny are not wrapped, so a rejection still reaches their callers.
 */
package com.tencent.tcgsdk.core;

import com.tencent.tcgsdk.TLog;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ExecutorServiceDelegate implements ExecutorService {
    /**
     * The wrapped executor is set once in the constructor and is never replaced here.
     */
    private ExecutorService delegate;

    public ExecutorServiceDelegate(ExecutorService executorService) {
        this.delegate = executorService;
    }

    @Override
    public final boolean awaitTermination(long timeout, TimeUnit timeUnit) throws InterruptedException {
        return this.delegate.awaitTermination(timeout, timeUnit);
    }

    // Rejected tasks are logged instead of being thrown to the caller.
    @Override
    public final void execute(Runnable runnable) {
        try {
            this.delegate.execute(runnable);
        } catch (RejectedExecutionException e) {
            TLog.e(false, "ExecutorServiceDelegate", "RejectedExecutionException for " + runnable + " " + e.toString());
        }
    }

    @Override
    public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> collection) throws InterruptedException {
        return this.delegate.invokeAll(collection);
    }

    @Override
    public final <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> collection, long timeout, TimeUnit timeUnit)
            throws InterruptedException {
        return this.delegate.invokeAll(collection, timeout, timeUnit);
    }

    @Override
    public final <T> T invokeAny(Collection<? extends Callable<T>> collection) throws InterruptedException,
            ExecutionException {
        return this.delegate.invokeAny(collection);
    }

    @Override
    public final <T> T invokeAny(Collection<? extends Callable<T>> collection, long timeout, TimeUnit timeUnit)
            throws InterruptedException, ExecutionException, TimeoutException {
        return this.delegate.invokeAny(collection, timeout, timeUnit);
    }

    @Override
    public final boolean isShutdown() {
        return this.delegate.isShutdown();
    }

    @Override
    public final boolean isTerminated() {
        return this.delegate.isTerminated();
    }

    @Override
    public final void shutdown() {
        // Queued tasks still finish. Tasks passed to execute after this are rejected by the
        // delegate and only logged.
        this.delegate.shutdown();
    }

    @Override
    public final List<Runnable> shutdownNow() {
        // Returns the tasks that never started. This wrapper does not run them.
        return this.delegate.shutdownNow();
    }

    @Override
    public final Future<?> submit(Runnable runnable) {
        // Unlike execute, this lets a RejectedExecutionException reach the caller.
        return this.delegate.submit(runnable);
    }

    @Override
    public final <T> Future<T> submit(Runnable runnable, T t) {
        return this.delegate.submit(runnable, t);
    }

    @Override
    public final <T> Future<T> submit(Callable<T> callable) {
        return this.delegate.submit(callable);
    }
}
