/*
 * Exercises the thermostat's alert list and alert detail against the test cloud. Alerts are
 * created by posting datapoints, the list is awaited until it holds the expected number of rows,
 * and the rows are checked for order, text and dimming. The tests also check that a failed fetch
 * leaves the empty message hidden, and that acknowledging from the detail writes an ACK value to
 * the cloud. When the detail is then reopened from the action-bar icon, its button is disabled.
 */
package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The alert list, the alert detail and acknowledging. */
@RunWith(RobolectricTestRunner.class)
public class AlertsTest extends ThermostatTestCase {

    /**
     * The wait ends only when three things agree: the model's SysEventAck datapoints have loaded,
     * the adapter has the given number of rows, and the empty view is visible only when that
     * number is 0. For example, openAlerts(2) needs two rows with the empty view GONE.
     */
    private ListView openAlerts(final int rows) {
        final DeviceAlertsFragment alerts = open(R.id.alerts_button, DeviceAlertsFragment.class);
        final ListView list = (ListView) alerts.getView().findViewById(R.id.alert_list_view);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return UTModel.getModel().SysEventAck.datapoints != null && list.getAdapter().getCount() == rows
                        && alerts.getView().findViewById(R.id.empty_view).getVisibility() == (rows == 0 ? View.VISIBLE : View.GONE);
            }
        });
        return list;
    }

    /**
     * Builds a fresh row view from the adapter instead of reading an on-screen child, so it works
     * for rows that are not laid out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void listsAlertsNewestFirstWithAcknowledgedDimmed() throws Exception {
        openSettingsPage();
        openAlerts(0);

        // The list is left before posting, so the next open fetches again and picks up the new
        // alerts.
        activity.onBackPressed();
        String event = post("SysEvent", "AIR FILTER REMINDER");
        // The acknowledgement value is "ACK " followed by the event's returned time, which is what
        // dims that row.
        post("SysEventAck", "ACK " + event);
        // The one-second pause gives the fault a later time than the event, so the fault sorts
        // first.
        Thread.sleep(1100);
        post("Fault", "INDOOR TEMP TOO HIGH");
        showSettingsPage();
        ListView list = openAlerts(2);

        assertEquals("INDOOR TEMP TOO HIGH", text(row(list, 0), R.id.alert_list_item_title));
        // An unacknowledged row is drawn at full alpha and an acknowledged one at half.
        assertEquals(1f, row(list, 0).getAlpha(), 0);
        assertEquals("AIR FILTER REMINDER", text(row(list, 1), R.id.alert_list_item_title));
        assertEquals(0.5f, row(list, 1).getAlpha(), 0);
    }

    /** When the cloud does not answer, the list does not claim that there are no alerts. */
    @Test
    public void failedFetchIsNotShownAsNoAlerts() throws Exception {
        openSettingsPage();
        post("Fault", "INDOOR TEMP TOO HIGH");
        // With the cloud stopped, the alert fetch cannot succeed.
        cloud.stop();
        DeviceAlertsFragment alerts = open(R.id.alerts_button, DeviceAlertsFragment.class);
        // The fetch is over once the screen's loading indicator is gone.
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                    if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The empty view must stay GONE, since a failed fetch says nothing about whether alerts
        // exist.
        assertEquals(View.GONE, alerts.getView().findViewById(R.id.empty_view).getVisibility());
    }

    @Test
    public void detailShowsAlertAndAcknowledges() throws Exception {
        openSettingsPage();
        final String createdAt = post("Fault", "INDOOR TEMP TOO HIGH");
        final ListView list = openAlerts(1);
        String time = text(row(list, 0), R.id.alert_list_item_time);

        // Clicking position 0 opens the detail of the newest alert, whose time must match the list
        // row's time.
        list.performItemClick(row(list, 0), 0, 0);
        DeviceAlertDetailFragment detail = await(DeviceAlertDetailFragment.class);
        assertEquals("INDOOR TEMP TOO HIGH", text(detail.getView(), R.id.alert_detail_title));
        assertEquals(time, text(detail.getView(), R.id.alert_detail_time));
        assertEquals(AylaErrors.INDOOR_TEMP_TOO_HIGH, text(detail.getView(), R.id.alert_detail_description));

        detail.getView().findViewById(R.id.alert_detail_ack_button).performClick();
        // Going back shows the list again, which is polled until row 0 drops to half alpha after
        // the acknowledgement.
        activity.onBackPressed();
        await(DeviceAlertsFragment.class);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return row(list, 0).getAlpha() == 0.5f;
            }
        });
        // FaultAck holds "ACK " followed by the fault's time, the same form used for SysEventAck
        // above.
        assertEquals("ACK " + createdAt, cloudValue("FaultAck"));

        // The action-bar alert icon of the thermostat opens the same detail, already acknowledged.
        activity.onBackPressed();
        await(DeviceRootFragment.class);
        // The icon is polled until it is visible, since it only shows once the thermostat screen
        // knows of the alert.
        final View icon = activity.findViewById(R.id.device_alert_button);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return icon.getVisibility() == View.VISIBLE;
            }
        });
        icon.performClick();
        detail = await(DeviceAlertDetailFragment.class);
        assertEquals("INDOOR TEMP TOO HIGH", text(detail.getView(), R.id.alert_detail_title));
        assertEquals(time, text(detail.getView(), R.id.alert_detail_time));
        // The button is disabled because the alert was already acknowledged from the list's
        // detail.
        assertFalse(detail.getView().findViewById(R.id.alert_detail_ack_button).isEnabled());
    }
}
