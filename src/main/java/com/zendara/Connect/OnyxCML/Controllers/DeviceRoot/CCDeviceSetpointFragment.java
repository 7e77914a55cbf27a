/*
 * Setpoint screen that adds nothing to the inherited setpoint fragment.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceSetpointFragment;

public class CCDeviceSetpointFragment extends UTCMLDeviceSetpointFragment {
}
