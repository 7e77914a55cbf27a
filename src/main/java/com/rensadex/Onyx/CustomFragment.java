/*
 * Gives each screen shared helpers that act through its hosting activity: a loading dialog kept
 * per activity, dialog display, navigation by casting to OnyxActivity, a window-wide touch block
 * and keyboard hiding. The loading and touch helpers do nothing when the fragment has no activity;
 * the navigation methods require one.
 */
package com.rensadex.Onyx;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base of every screen: back handling, the activity's single loading indicator, dialogs,
 * navigation through the activity and blocking touches while a write runs.
 */
public class CustomFragment extends Fragment {
    // One loading indicator per activity, shared by all its fragments.
    private static final Map<Activity, ProgressDialog> sLoadingDialogs = new WeakHashMap<>();

    public CustomFragment() {
    }

    /**
     * @return true if the fragment consumed the back press
     */
    public boolean onBackPressed() {
        // Returns false so the press is not consumed here.
        return false;
    }

    public void showLoading() {
        showLoadingText(null);
    }

    public void showLoadingWithMessage(int stringRes) {
        showLoadingText(getString(stringRes));
    }

    private void showLoadingText(String message) {
        Activity activity = getActivity();
        // No dialog is created for a detached or finishing activity.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        // The dialog is shared by all fragments of the activity, so a second call while it shows
        // only changes the message.
        ProgressDialog dialog = sLoadingDialogs.get(activity);
        if (dialog == null) {
            dialog = new ProgressDialog(activity);
            // Not cancelable, so the back key cannot dismiss it; only hideLoading does.
            dialog.setCancelable(false);
            sLoadingDialogs.put(activity, dialog);
        }
        // A null message, as from showLoading, clears any earlier text.
        dialog.setMessage(message);
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hideLoading() {
        // Hides the activity's shared dialog even when another fragment showed it; with no dialog
        // or none showing, nothing happens.
        ProgressDialog dialog = sLoadingDialogs.get(getActivity());
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Shows the dialog built by the builder, keeping any dismiss listener set on the builder.
     */
    public AlertDialog openDialog(AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.show();
        return dialog;
    }

    /**
     * Requires the hosting activity to be an OnyxActivity, which performs the transaction.
     */
    public void openFragment(Fragment fragment, String tag, boolean clearBackStack) {
        ((OnyxActivity) getActivity()).openFragment(fragment, tag, clearBackStack);
    }

    public void popBackTo(String tag) {
        ((OnyxActivity) getActivity()).popBackTo(tag);
    }

    public void setAllowInteraction(boolean allow) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (allow) {
            // FLAG_NOT_TOUCHABLE makes the whole window ignore touches, so every fragment in the
            // activity stays blocked until this is called with true.
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        } else {
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    public void hideKeyboard() {
        Activity activity = getActivity();
        View focus = activity == null ? null : activity.getCurrentFocus();
        // Only the focused view's window token can close the keyboard; with no focused view
        // nothing is hidden.
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }
}
