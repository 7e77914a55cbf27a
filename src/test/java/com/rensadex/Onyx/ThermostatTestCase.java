package com.rensadex.Onyx;

import android.app.Dialog;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/**
 * Signs in, opens the first seeded thermostat ("Living Room") and shows its settings page (page 0).
 */
public abstract class ThermostatTestCase extends CloudTestCase {
    protected OnyxActivity activity;

    protected void openSettingsPage() {
        activity = signIn(OnyxActivity.class, EMAIL, PASSWORD);
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UTModel.getModel().isPolling() && activity.findViewById(R.id.view_pager) != null;
            }
        });
        ((ViewPager) activity.findViewById(R.id.view_pager)).setCurrentItem(0, false);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.findViewById(R.id.program_button) != null;
            }
        });
    }

    /** Taps a button of the settings page and waits for the screen it opens. */
    protected <T> T open(int buttonId, final Class<T> screen) {
        activity.findViewById(buttonId).findViewById(R.id.button_icon).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.isInstance(current(activity)) && current(activity).getView() != null;
            }
        });
        return screen.cast(current(activity));
    }

    protected static AlertDialog latestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return (AlertDialog) dialog;
    }
}
