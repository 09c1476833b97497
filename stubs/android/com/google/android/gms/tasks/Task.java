/*
 * Stand-in for Google Play services tasks (com.google.android.gms.tasks): only the members this
 * app calls. Every task here is complete when it is returned, so listeners run at once.
 */
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;

public final class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    private Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** Runs the block now; what it throws fails the task. */
    public static <T> Task<T> of(Callable<T> block) {
        try {
            return new Task<>(block.call(), null);
        } catch (Exception error) {
            return new Task<>(null, error);
        }
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) listener.onSuccess(result);
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) listener.onFailure(exception);
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public <R> Task<R> continueWithTask(Continuation<TResult, Task<R>> continuation) {
        try {
            return continuation.then(this);
        } catch (Exception error) {
            return new Task<>(null, error);
        }
    }
}
