package com.zendara.Connect.OnyxCML.Controllers.DeviceRoot;

import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceFanFragment;

/**
 * Fragment for setting the running state of the fan
 */
public class CCDeviceFanFragment extends UTCMLDeviceFanFragment {
}
