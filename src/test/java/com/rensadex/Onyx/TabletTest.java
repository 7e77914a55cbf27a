/*
 * Runs under the sw600dp-land qualifier, where the activity lays out the thermostat list beside
 * the device pages. After sign-in it waits until the pages show the first listed thermostat's home
 * temperature. It then picks "Upstairs" and waits for that model and its reading. Finally it
 * checks that the list hides on a pick, reappears from the action bar's device menu button, and
 * hides again when its outside view is tapped, while the pages stay visible.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw600dp-land")
public class TabletTest extends PagesTestCase {
    /** On a tablet the list stands beside the pages; picking another thermostat switches them, a tap beside the list hides it. */
    @Test
    public void listBesidePages() {
        final OnyxActivity activity = signIn();
        final FragmentManager fm = activity.getSupportFragmentManager();
        waitFor(() -> fm.findFragmentByTag("device_list") != null && fm.findFragmentByTag("device_list").isVisible());
        final DeviceRootFragment root = (DeviceRootFragment) fm.findFragmentByTag("device_root");
        assertTrue(root.isVisible());
        final ListView list = (ListView) fm.findFragmentByTag("device_list").getView().findViewById(R.id.list_view);
        int row = waitForRow(list, "Upstairs");
        // The pages load the first row's device before any tap, so that device's product name is
        // read from the adapter.
        final String first = ((AylaDevice) list.getAdapter().getItem(0)).productName;
        waitFor(() -> UTModel.getModel() != null && first.equals(UTModel.getModel().device.productName)
                && homeText(root).equals(activity.getString(R.string.temperature_value, "68")));

        list.performItemClick(null, row, row);
        waitFor(() -> UTModel.getModel() != null && "Upstairs".equals(UTModel.getModel().device.productName)
                && homeText(root).equals(activity.getString(R.string.temperature_value, "71")));
        final Fragment listFragment = fm.findFragmentByTag("device_list");
        assertTrue(listFragment.isHidden());

        activity.getSupportActionBar().getCustomView().findViewById(R.id.device_menu_button).performClick();
        waitFor(() -> !listFragment.isHidden());
        assertFalse(root.isHidden());

        final View outside = listFragment.getView().findViewById(R.id.outside_touch);
        // The outside view must be shown and measured before it is tapped.
        waitFor(() -> outside.isShown() && outside.getWidth() > 0);
        outside.performClick();
        waitFor(() -> listFragment.isHidden() && root.isVisible());
    }

    /**
     * Finds pager page 2 by the pager's fragment tag. It returns "" while that page or its view
     * doesn't exist, so the waits keep polling instead of throwing.
     */
    private static String homeText(DeviceRootFragment root) {
        Fragment home = root.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":2");
        return home == null || home.getView() == null ? "" : ((TextView) home.getView().findViewById(R.id.temperature_text)).getText().toString();
    }
}
