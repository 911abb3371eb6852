package com.google.common.util.concurrent;

import base.MoreObjects;
import base.Preconditions;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * Static helpers for attaching a callback to a future and for reading the result of a future that
 * has already finished.
 */
public abstract class b_2 extends c_2 {

    /**
     * Runs {@code callback} on {@code executor} once {@code future} is done.
     *
     * @param future The future attaching the callback to.
     * @param callback The callback to invoke when {@code future} is completed.
     * @param executor The executor to run {@code callback} when the future completes.
     */
    public static void a(
            ListenableFuture future,
            FutureCallback callback,
            Executor executor) {
        // The callback is checked here so that a null fails at the call site rather than later on
        // the executor.
        Preconditions.checkNotNull(callback);
        future.addListener(new a_2(future, callback), executor);
    }

    /**
     * Returns the result of a future that must already be done.
     *
     * @throws ExecutionException if the computation of {@code future} failed
     */
    public static Object b(
            Future future)  throws ExecutionException {
        // Throws IllegalStateException with the future in the message instead of blocking when the
        // future is not yet done.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }

    /**
     * Listener that reads the finished future and passes the outcome to exactly one of onSuccess
     * or onFailure.
     */
    private static final class a_2 implements Runnable {
        final Future p;
        final FutureCallback q;

        a_2(Future future, FutureCallback callback) {
            this.p = future;
            this.q = callback;
        }

        @Override
        public void run() {
            Future future = this.p;
            Object value;
            try {
                value = b_2.b(future);
            } catch (ExecutionException e) {
                // Unwraps the ExecutionException so the callback sees the computation's own
                // failure, not the wrapper.
                q.onFailure(e.getCause());
                return;
            } catch (RuntimeException | Error e) {
                // Cancellation arrives here as CancellationException, a RuntimeException, and is
                // also reported through onFailure.
                q.onFailure(e);
                return;
            }
            // Kept outside the try so that an exception thrown by onSuccess is never passed back
            // into onFailure.
            q.onSuccess(value);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(q).toString();
        }
    }

}
