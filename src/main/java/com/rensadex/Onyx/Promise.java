/*
 * Chains asynchronous steps: a Resolver runs on a shared pool of daemon threads and settles its
 * promise, and then, fail and all build child promises that settle from their parent's outcome.
 * Each promise settles at most once; settling takes the waiting children under the promise's lock
 * and posts each to the main looper, where the child's callback runs and its result settles the
 * child in turn. A step with no callback for the outcome passes it on unchanged, so a rejection
 * skips then steps until a fail. exec ties a chain to a fragment so its callbacks are skipped once
 * that fragment has no view.
 */
package com.rensadex.Onyx;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A promise of a later value. Resolvers run at once on a background thread, so they may block;
 * then and fail callbacks run on the main thread. A callback returning a Promise is waited for,
 * and a fail callback returning a plain value recovers the chain.
 */
public class Promise {
    private static final int PENDING = 0;
    private static final int RESOLVED = 1;
    private static final int REJECTED = 2;

    /**
     * A cached pool adds a thread for each resolver still blocked and reuses idle ones; daemon
     * threads do not keep the process alive.
     */
    private static final ExecutorService sExecutor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(java.lang.Runnable r) {
            Thread thread = new Thread(r, "Promise");
            thread.setDaemon(true);
            return thread;
        }
    });

    private int mState = PENDING;
    /**
     * The resolved value or rejection reason, read by post once mState is no longer PENDING.
     */
    private Object mValue;
    /**
     * Children added while pending; cleared when they are posted.
     */
    private final List<Promise> mChildren = new ArrayList<>();

    // Set on promises made by then/fail
    private Promise mParent;
    private Runnable mOnResolved;
    private Runnable mOnRejected;
    private Fragment mFragment;

    public interface Runnable {
        Object run(Object value);
    }

    public static abstract class Resolver {
        private Promise mPromise;

        public abstract void run();

        /**
         * Can be called from any thread; only the first resolve or reject counts.
         */
        public void resolve(Object value) {
            mPromise.settle(RESOLVED, value);
        }

        public void reject(Object reason) {
            mPromise.settle(REJECTED, reason);
        }
    }

    public Promise(final Resolver resolver) {
        resolver.mPromise = this;
        sExecutor.execute(new java.lang.Runnable() {
            @Override
            public void run() {
                try {
                    // A resolver that throws a RuntimeException rejects with the exception, unless
                    // it already settled, in which case the throw is dropped.
                    resolver.run();
                } catch (RuntimeException e) {
                    resolver.reject(e);
                }
            }
        });
    }

    /**
     * Used for children and the static helpers; these settle only through settle.
     */
    private Promise() {
    }

    public Promise then(Runnable onResolved) {
        return addChild(onResolved, null);
    }

    public Promise fail(Runnable onRejected) {
        return addChild(null, onRejected);
    }

    /**
     * Binds the chain ending here to the fragment: its callbacks are dropped once the fragment's
     * view is gone.
     */
    public void exec(Fragment fragment) {
        // Walks from this promise up through mParent, so every step added before exec is bound;
        // steps added later are not.
        for (Promise p = this; p != null; p = p.mParent) {
            p.mFragment = fragment;
        }
    }

    public static Promise all(Promise... promises) {
        return all(Arrays.asList(promises));
    }

    public static Promise all(final List<Promise> promises) {
        final Promise all = new Promise();
        // Results are stored by input position, not completion order: if the second resolves with
        // "b" before the first resolves with "a", the array is ["a", "b"].
        final Object[] results = new Object[promises.size()];
        // Held in an array so the callbacks can change it; they all run on the main thread, so the
        // decrements do not race.
        final int[] remaining = {promises.size()};

        if (promises.isEmpty()) {
            // An empty list resolves at once with an empty array, and the loop below does nothing.
            all.settle(RESOLVED, results);
        }

        for (int i = 0; i < promises.size(); i++) {
            final int index = i;
            promises.get(i).then(new Runnable() {
                @Override
                public Object run(Object value) {
                    results[index] = value;
                    if (--remaining[0] == 0) {
                        all.settle(RESOLVED, results);
                    }
                    return null;
                }
            }).fail(new Runnable() {
                @Override
                public Object run(Object reason) {
                    // The first rejection settles the result; later rejections and results are
                    // ignored because it is no longer pending.
                    all.settle(REJECTED, reason);
                    return null;
                }
            });
        }
        return all;
    }

    public static Promise resolve(Object value) {
        Promise p = new Promise();
        p.settle(RESOLVED, value);
        return p;
    }

    public static Promise reject(Object reason) {
        Promise p = new Promise();
        p.settle(REJECTED, reason);
        return p;
    }

    private Promise addChild(Runnable onResolved, Runnable onRejected) {
        Promise child = new Promise();
        child.mParent = this;
        child.mOnResolved = onResolved;
        child.mOnRejected = onRejected;

        boolean settled;
        // Checking and adding under the same lock settle uses means a child is either queued
        // before settle copies mChildren or sees the settled state and is posted here; it is never
        // missed.
        synchronized (this) {
            settled = mState != PENDING;
            if (!settled) {
                mChildren.add(child);
            }
        }
        if (settled) {
            // Even when already settled, the callback runs later on the main thread, not within
            // this call.
            post(child);
        }
        return child;
    }

    private void settle(final int state, Object value) {
        // A Promise value is not stored; this promise stays pending until that one settles. then
        // followed by fail covers both outcomes, since a rejection passes through the then step to
        // the fail handler.
        if (value instanceof Promise) {
            // Wait for the returned promise and take its outcome
            ((Promise) value).then(new Runnable() {
                @Override
                public Object run(Object result) {
                    settle(RESOLVED, result);
                    return null;
                }
            }).fail(new Runnable() {
                @Override
                public Object run(Object reason) {
                    settle(REJECTED, reason);
                    return null;
                }
            });
            return;
        }

        List<Promise> children;
        synchronized (this) {
            // First settle wins, so repeated resolve or reject calls, and late results in all, do
            // nothing.
            if (mState != PENDING) {
                return;
            }
            mState = state;
            mValue = value;
            // Copied under the lock and posted after it is released.
            children = new ArrayList<>(mChildren);
            mChildren.clear();
        }
        for (Promise child : children) {
            post(child);
        }
    }

    // Runs the child's callback for this promise's outcome on the main thread
    private void post(final Promise child) {
        new Handler(Looper.getMainLooper()).post(new java.lang.Runnable() {
            @Override
            public void run() {
                // When the chain's fragment has lost its view the callback is skipped and this
                // child never settles, so the steps after it stay pending too.
                if (child.mFragment != null && child.mFragment.getView() == null) {
                    return;
                }

                Runnable callback = mState == RESOLVED ? child.mOnResolved : child.mOnRejected;
                if (callback == null) {
                    // No callback for this outcome: the child takes the same state and value, as
                    // when a rejection passes a then-only step.
                    child.settle(mState, mValue);
                    return;
                }

                Object result;
                try {
                    result = callback.run(mValue);
                } catch (RuntimeException e) {
                    // A throwing callback rejects the child with the exception.
                    child.settle(REJECTED, e);
                    return;
                }
                // Any returned value, even from a fail callback, resolves the child, null
                // included; a returned Promise is waited for by settle.
                child.settle(RESOLVED, result);
            }
        });
    }
}
