package com.zendara.Connect.OnyxCML.Controllers.Alerts;

import com.rensadex.Onyx.DeviceAlertsFragment;

/**
 * Alerts screen of the Connect settings page. Alerts only list and open their detail, so every
 * role sees the base screen.
 */
public class CCAlertsFragment extends DeviceAlertsFragment {
}
