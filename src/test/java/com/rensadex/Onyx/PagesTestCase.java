package com.rensadex.Onyx;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

/**
 * Opens thermostats from the list and moves between their pages.
 */
public abstract class PagesTestCase extends CloudTestCase {
    public static final int LIVING_ROOM = 101;

    protected OnyxActivity start() {
        return start(OnyxActivity.class);
    }

    protected OnyxActivity signIn() {
        return signIn(OnyxActivity.class, EMAIL, PASSWORD);
    }

    /** Taps the list's row of the thermostat and waits for its pages to hold its properties (the app then takes touches). */
    protected DeviceRootFragment openDevice(final OnyxActivity activity, String name) {
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        int row = waitForRow(list, name);
        list.performItemClick(null, row, row);
        waitFor(() -> current(activity) instanceof DeviceRootFragment
                && ((DeviceRootFragment) current(activity)).getModel().ZnStat1 != null && takesTouches(activity));
        return (DeviceRootFragment) current(activity);
    }

    /** Moves the root's pager to the page and returns that page once resumed (showing the thermostat's values). */
    @SuppressWarnings("unchecked")
    protected static <T extends Fragment> T page(DeviceRootFragment root, int index) {
        ViewPager pager = (ViewPager) root.getView().findViewById(R.id.view_pager);
        pager.setCurrentItem(index, false);
        waitFor(() -> root.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index).isResumed());
        return (T) root.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + index);
    }
}
