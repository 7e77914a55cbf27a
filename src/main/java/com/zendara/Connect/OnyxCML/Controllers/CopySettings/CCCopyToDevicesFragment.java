package com.zendara.Connect.OnyxCML.Controllers.CopySettings;

import com.mitenia.aaml.AylaDevice;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.CopySettings.DeviceCopyDatastore;
import com.rensadex.OnyxCML.Controllers.CopySettings.UTCopyToDevicesFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;
import com.zendara.Connect.OnyxCML.Models.CCTStatModel;

/**
 * Targets of the Connect copy: a target whose role cannot take a chosen group shows the warning,
 * and the address goes only to targets whose role may change it.
 */
public class CCCopyToDevicesFragment extends UTCopyToDevicesFragment {

    @Override
    public String[] getUnsupportedPropertiesForOptions(AylaDevice device) {
        return getUnsupported(DeviceCopyDatastore.selectedSettings, device);
    }

    @Override
    public boolean hasLocationCopyPermissions(AylaDevice device) {
        // 0x40 is the location group.
        return getUnsupported(UTCMLTStatModel.UTPropertyLocation, device).length == 0;
    }

    private String[] getUnsupported(int options, AylaDevice device) {
        CCTStatModel model = (CCTStatModel) UTModel.getModel();
        return model.getUnsupportedPropertiesForOptions(options, model.userRoleForDevice(device));
    }
}
