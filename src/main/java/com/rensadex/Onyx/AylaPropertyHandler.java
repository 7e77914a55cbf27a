/*
 * Dispatches like AylaHandler, but also treats a message whose arg1 is 400 as a success even when
 * what is non-zero. The default callback still runs first for every message, and the same fragment
 * visibility check applies.
 */
package com.rensadex.Onyx;

import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;

public class AylaPropertyHandler extends AylaHandler {
    AylaPropertyHandler(Fragment fragment) {
        super(fragment);
    }

    AylaPropertyHandler(Fragment fragment, Looper loop) {
        super(fragment, loop);
    }

    @Override
    public void handleMessage(Message msg) {
        if (!mInFragment || isFragmentVisible()) {
            String json = (String) msg.obj;
            if (mOnDefault != null) {
                mOnDefault.setJson(json);
                mOnDefault.setMessage(msg);
                mOnDefault.run();
            }
            // Example: what 1 with arg1 400 runs the success callback; what 1 with arg1 500 runs
            // the error callback.
            if (msg.what == 0 || msg.arg1 == 400) {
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
