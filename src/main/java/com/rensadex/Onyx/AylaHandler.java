/*
 * Routes results posted as Messages to up to three callbacks. The default callback runs for every
 * message, then the success callback runs when what is 0, or the error callback otherwise. Each is
 * handed the message, and its obj as a JSON string, before it runs. When the handler is built with
 * a fragment, every callback, whether started by a message or by a runOn method, is skipped once
 * the fragment has been collected or has no view.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

import java.lang.ref.WeakReference;

public class AylaHandler extends Handler {
    protected AylaRunnable mOnSuccess, mOnError, mOnDefault;
    /**
     * Held weakly, so a pending result does not keep a closed fragment in memory.
     */
    private WeakReference<Fragment> mFragment;
    /**
     * False when built with a null fragment; the callbacks then always run.
     */
    protected boolean mInFragment;

    Bundle mExtras;


    public AylaHandler(Fragment fragment) {
        super();
        mExtras = new Bundle();
        init(fragment);
    }

    public AylaHandler(Fragment fragment, Looper loop) {
        super(loop);
        mExtras = new Bundle();
        init(fragment);
    }

    private void init(Fragment fragment) {
        if(fragment == null) {
            mInFragment = false;
        } else {
            mInFragment = true;
            mFragment = new WeakReference<>(fragment);
        }
    }

    /**
     * The setters return this, so callbacks can be chained onto a new handler.
     */
    public AylaHandler setOnSuccess(AylaRunnable onSuccess) {
        mOnSuccess = onSuccess;
        return this;
    }

    public AylaRunnable getOnSuccess() {
        return mOnSuccess;
    }

    public AylaHandler setOnError(AylaRunnable onError) {
        this.mOnError = onError;
        return this;
    }

    public AylaRunnable getOnError() {
        return mOnError;
    }

    public AylaHandler setOnDefault(AylaRunnable onDefault) {
        this.mOnDefault = onDefault;
        return this;
    }

    public AylaRunnable getOnDefault() {
        return mOnDefault;
    }

    public void setExtras(Bundle bundle) {
        mExtras = bundle;
    }

    public Bundle getExtras() {
        return mExtras;
    }

    public boolean isFragmentVisible() {
        return mFragment != null && mFragment.get() != null && mFragment.get().getView() != null;
    }

    /**
     * Unlike handleMessage, the runOn methods do not set json or message, so the callback sees
     * whatever it was last given, or null.
     */
    public void runOnSuccess() {
        if (!mInFragment || isFragmentVisible()) {
            if (mOnSuccess != null) {
                mOnSuccess.run();
            }
        }
    }

    public void runOnError() {
        if (!mInFragment || isFragmentVisible()) {
            if (mOnError != null) {
                mOnError.run();
            }
        }
    }

    public void runOnDefault() {
        if (!mInFragment || isFragmentVisible()) {
            if (mOnDefault != null) {
                mOnDefault.run();
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        if (!mInFragment || isFragmentVisible()) {
            // msg.obj must be a String or null; any other type fails this cast.
            String json = (String) msg.obj;
            if (mOnDefault != null) {
                mOnDefault.setJson(json);
                mOnDefault.setMessage(msg);
                mOnDefault.run();
            }
            if (msg.what == 0) {
                if (mOnSuccess != null) {
                    mOnSuccess.setJson(json);
                    mOnSuccess.setMessage(msg);
                    mOnSuccess.run();
                }
            } else {
                if (mOnError != null) {
                    mOnError.setJson(json);
                    mOnError.setMessage(msg);
                    mOnError.run();
                }
            }
        }
    }
}
