/*
 * Drives the grouped device list, group create, rename, edit and delete, and the copy-settings
 * flow, and checks the outcome through the cloud's REST API. Helpers groups and group read the
 * group list back, listWithGroup seeds a "Downstairs" group holding device 101 before signing in,
 * and longPressGroup opens the long-press menu of that group and picks an option by index. Each
 * test then waits with waitFor for both the UI and the cloud to reach the expected state.
 */
package com.rensadex.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.mitenia.aaml.AylaGroup;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyFromDeviceFragment;
import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyToDevicesFragment;
import com.rensadex.OnyxCML.Controllers.CopySettings.UTPropertiesListFragment;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.GroupEdit.GroupEditFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

/** The grouped list, groups and copy settings against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CmlGroupsTest extends CmlTestCase {

    /**
     * Returns the raw JSON array of group records from the cloud.
     */
    private JsonArray groups() throws Exception {
        return api("GET", "/groups", null).getAsJsonArray();
    }

    /**
     * Unwraps the "group" object of entry i; in these tests entry 0 is the only created group.
     */
    private JsonObject group(int i) throws Exception {
        return groups().get(i).getAsJsonObject().getAsJsonObject("group");
    }

    /** Creates "Downstairs" holding device 101 in the stand-in, then signs in. */
    private UTCMLOnyxActivity listWithGroup() throws Exception {
        // The group is created before signing in so that the first load of the list already shows
        // it.
        api("POST", "/groups", "{\"group\":{\"name\":\"Downstairs\",\"devices\":{\"device_id\":[101]}}}");
        return openList();
    }

    /**
     * Calls the list's long-click listener directly with a null view, then picks option by index
     * from the dialog; the tests use 0 to rename, 1 to edit and 2 to delete.
     */
    private void longPressGroup(UTCMLOnyxActivity activity, int option) {
        ExpandableListView list = groupList(activity);
        int flatPosition = row(list, "Downstairs");
        list.getOnItemLongClickListener().onItemLongClick(list, null, flatPosition, list.getItemIdAtPosition(flatPosition));
        AlertDialog dialog = latestDialog();
        dialog.getListView().performItemClick(null, option, option);
    }

    @Test
    public void listShowsAllSystemsThenGroupsAndOpensDevice() throws Exception {
        final UTCMLOnyxActivity activity = listWithGroup();
        ExpandableListView list = groupList(activity);
        // The list always starts with "All Systems", followed by the created group.
        assertEquals("All Systems", ((AylaGroup) list.getExpandableListAdapter().getGroup(0)).name);
        assertEquals("Downstairs", ((AylaGroup) list.getExpandableListAdapter().getGroup(1)).name);
        // The Upstairs thermostat row sits above the Downstairs group row.
        assertTrue(row(list, "Upstairs") < row(list, "Downstairs"));

        // Attic is added after the list has loaded, so it only shows once the list is refreshed.
        api("POST", "/groups", "{\"group\":{\"name\":\"Attic\"}}");
        // A pull calls the layout's refresh listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // mListener is a private field of SwipeRefreshLayout, so reflection must open it before it
        // can be read.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.refresh_layout_expandable_list)))
                .onRefresh();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Three groups after the refresh: All Systems, Downstairs and Attic.
                return groupList(activity).getExpandableListAdapter().getGroupCount() == 3;
            }
        });

        tap(groupList(activity), "Living Room");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof UTCMLDeviceRootFragment;
            }
        });
        // Opening a thermostat from this list must install the CML model.
        assertTrue(UTModel.getModel() instanceof UTCMLTStatModel);
    }

    @Test
    public void createGroupWithTickedThermostats() throws Exception {
        final UTCMLOnyxActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.menu_add_group);
        // A name matching "All Systems" is refused with a toast, and the dialog stays to take a
        // second answer.
        answer("All systems");
        assertEquals(activity.getString(R.string.group_name_unavailable), ShadowToast.getTextOfLatestToast());
        answer("Basement");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof GroupEditFragment;
            }
        });
        ListView rows = (ListView) activity.findViewById(R.id.list_view);
        // Ticks Upstairs only, so the saved group must hold exactly one device.
        tap(rows, "Upstairs");
        shadowOf(activity).clickMenuItem(R.id.menu_save);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The list may be rebuilt after saving, so the view and its adapter are both
                // checked for null before counting groups.
                return groupList(activity) != null && groupList(activity).getExpandableListAdapter() != null
                        && groupList(activity).getExpandableListAdapter().getGroupCount() == 2;
            }
        });
        // No other group exists in this test, so entry 0 is the new one.
        JsonObject created = group(0);
        assertEquals("Basement", created.get("name").getAsString());
        assertEquals(1, created.get("device_count").getAsInt());
    }

    @Test
    public void renameGroupRefusesTakenName() throws Exception {
        UTCMLOnyxActivity activity = listWithGroup();
        longPressGroup(activity, 0);
        // A differently cased "All Systems" is refused too.
        answer("ALL SYSTEMS");
        assertEquals(activity.getString(R.string.group_name_unavailable), ShadowToast.getTextOfLatestToast());
        answer("Ground Floor");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return group(0).get("name").getAsString().equals("Ground Floor");
            }
        });
    }

    @Test
    public void editGroupAddsAndRemovesThermostats() throws Exception {
        final UTCMLOnyxActivity activity = listWithGroup();
        longPressGroup(activity, 1);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof GroupEditFragment;
            }
        });
        // The phone is turned while editing: the editor is kept on the new activity.
        final GroupEditFragment editor = (GroupEditFragment) current(activity);
        // Recreating the activity stands in for a rotation; the same editor fragment must reattach
        // to the new activity.
        activity.recreate();
        // Waits until the kept editor belongs to a new activity and has rebuilt its view.
        waitFor(() -> editor.getActivity() != activity && editor.getView() != null);
        final UTCMLOnyxActivity turned = (UTCMLOnyxActivity) editor.getActivity();
        ListView rows = (ListView) turned.findViewById(R.id.list_view);
        // Living Room is in the group and Upstairs is not, so these taps remove one thermostat and
        // add the other.
        tap(rows, "Living Room");
        tap(rows, "Upstairs");
        shadowOf(turned).clickMenuItem(R.id.menu_save);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JsonArray devices = group(0).getAsJsonArray("devices");
                // The group must end with only key 102, and the editor must have closed.
                return devices.size() == 1 && devices.get(0).getAsJsonObject().get("key").getAsInt() == 102
                        && !(current(turned) instanceof GroupEditFragment);
            }
        });
    }

    @Test
    public void deleteGroup() throws Exception {
        final UTCMLOnyxActivity activity = listWithGroup();
        // Option 2 deletes; the confirm dialog must be accepted before the cloud changes.
        longPressGroup(activity, 2);
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // With the group gone the cloud has no groups and the list shows only All Systems.
                return groups().size() == 0 && groupList(activity).getExpandableListAdapter().getGroupCount() == 1;
            }
        });
    }

    @Test
    public void copySettingsAndLocationToAnotherThermostat() throws Exception {
        // Device 101 gets an address so the location copy has something to carry over.
        api("PUT", "/devices/101/addr", "{\"addr\":{\"street\":\"1 Main St\",\"city\":\"Springfield\",\"state\":\"IL\",\"country\":\"US\",\"zip\":\"62701\"}}");
        final UTCMLOnyxActivity activity = openList();
        shadowOf(activity).clickMenuItem(R.id.menu_copy_settings);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof UTCopyFromDeviceFragment;
            }
        });
        // Living Room is the source thermostat for the copy.
        tap((ListView) activity.findViewById(R.id.list_view), "Living Room");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof UTPropertiesListFragment;
            }
        });
        ListView rows = (ListView) activity.findViewById(R.id.list_view);
        // Current Mode and Thermostat Location.
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        rows.performItemClick(rows.getChildAt(6), 6, 6);
        shadowOf(activity).clickMenuItem(R.id.menu_item_next);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof UTCopyToDevicesFragment;
            }
        });
        rows = (ListView) activity.findViewById(R.id.list_view);
        // Clicks a freshly built row view, so the row's own click listener does the ticking, not
        // the list's item click.
        rows.getAdapter().getView(row(rows, "Upstairs"), null, rows).performClick();
        shadowOf(activity).clickMenuItem(R.id.menu_item_copy);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The success toast is the signal that the copy finished.
                return activity.getString(R.string.copy_success).equals(ShadowToast.getTextOfLatestToast());
            }
        });
        // Copying Current Mode makes UsrMd1 equal on both devices, and copying the location gives
        // 102 the same city.
        assertEquals(cloudValue(101, "UsrMd1"), cloudValue(102, "UsrMd1"));
        assertEquals("Springfield", api("GET", "/devices/102/addr", null).getAsJsonObject()
                .getAsJsonObject("addr").get("city").getAsString());
    }
}
