/*
 * Robolectric tests of the thermostat list after sign-in and of logging out from it. The first
 * test changes devices through the cloud's HTTP API and then calls the pull-to-refresh listener
 * directly. It checks that a renamed, offline thermostat shows its new name with the red icon, and
 * that a thermostat whose oem_model changed leaves the list. The second test turns remember-me on
 * in preferences and logs out from the menu. It then starts a new activity and checks that it
 * stays on login with the box unchecked and the password empty.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends PagesTestCase {
    /** The list shows the thermostats by name and connection; pulling it reloads them (renamed, offline, no longer supported). */
    @Test
    public void listsAndRefreshes() throws Exception {
        OnyxActivity activity = signIn();
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        assertRow(list, "Living Room", R.drawable.wireless_icon_green);
        assertRow(list, "Upstairs", R.drawable.wireless_icon_green);
        // The count is taken before the refresh, so the later check needs no fixed number of
        // seeded thermostats.
        int count = list.getAdapter().getCount();

        api("PUT", "/devices/101", "{\"device\":{\"product_name\":\"Attic\",\"connection_status\":\"Offline\"}}");
        // Any model other than the supported one drops this thermostat from the list on reload.
        api("PUT", "/devices/102", "{\"device\":{\"oem_model\":\"other-model\"}}");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) activity.findViewById(R.id.refresh_layout_list);
        // The listener is fetched from the layout's field by name and called as a swipe would call
        // it, which reloads the list without simulating a drag.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(refresh, "mListener").onRefresh();
        assertRow(list, "Attic", R.drawable.wireless_icon_red);
        assertEquals(count - 1, list.getAdapter().getCount());
    }

    /** Logging out from the list menu returns to the login screen; the next start does not sign in again. */
    @Test
    public void logOutStopsRememberMe() {
        RuntimeEnvironment.getApplication().getSharedPreferences(UTModel.SHARED_PREFERENCES, 0).edit()
                .putBoolean(UTModel.PREF_REMEMBER_ME, true).commit();
        final OnyxActivity activity = signIn();
        shadowOf(activity).clickMenuItem(R.id.menu_logout);
        waitFor(() -> current(activity) instanceof LoginFragment);

        final OnyxActivity next = start();
        waitFor(() -> current(next) instanceof LoginFragment);
        // Idles two more seconds, so an automatic sign-in, had one been scheduled, would have run
        // before the checks.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(current(next) instanceof LoginFragment);
        assertFalse(((CheckBox) next.findViewById(R.id.remember_me)).isChecked());
        assertEquals("", ((EditText) next.findViewById(R.id.password)).getText().toString());
    }

    /**
     * Waits for the row with this name, builds its view through the adapter, and checks its text
     * and the resource its icon was made from.
     */
    private static void assertRow(ListView list, String name, int icon) {
        int row = waitForRow(list, name);
        View view = list.getAdapter().getView(row, null, list);
        assertEquals(name, ((TextView) view.findViewById(R.id.item_text)).getText().toString());
        // The drawable shadow records the resource id the drawable was loaded from, which tells
        // the green icon from the red one.
        assertEquals(icon, shadowOf(((ImageView) view.findViewById(R.id.item_icon)).getDrawable()).getCreatedFromResId());
    }
}
