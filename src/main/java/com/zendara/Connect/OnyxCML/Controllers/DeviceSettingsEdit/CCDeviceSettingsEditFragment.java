/*
 * Narrows the inherited name and address editor by role: occupants get the name and address fields
 * disabled and the notifications container removed, and managers get the same except that the name
 * stays editable. The restrictions are layered on after the superclass sets visibility, and the
 * done item is disabled for occupants.
 */
package com.zendara.Connect.OnyxCML.Controllers.DeviceSettingsEdit;

import android.view.Menu;
import android.view.View;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.DeviceSettingsEdit.UTCMLDeviceSettingsEditFragment;

/**
 * Fragment for displaying and settings a thermostat name or street address
 */
public class CCDeviceSettingsEditFragment extends UTCMLDeviceSettingsEditFragment {

    @Override
    public void updateViewVisibility() {
        // Superclass first, so the role restrictions below are applied on top of its visibility
        // settings.
        super.updateViewVisibility();

        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            showNameReadOnly();
            showLocationReadOnly();
            showNotificationsHidden();
        } else if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_MANAGER)) {
            showLocationReadOnly();
            showNotificationsHidden();
        }
    }

    @Override
    public void showDoneEnabled(Menu menu) {
        if (getModel().getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            menu.findItem(R.id.menu_item_done).setEnabled(false);
        }
    }

    public void showNameReadOnly() {
        nameEdit.setEnabled(false);
    }

    public void showLocationReadOnly() {
        street.setEnabled(false);
        city.setEnabled(false);
        state.setEnabled(false);
        postal.setEnabled(false);
        country.setEnabled(false);
    }

    public void showNotificationsHidden() {
        // Before the view exists, or after it is torn down, getView is null and nothing is hidden.
        if (getView() != null) {
            getView().findViewById(R.id.notifications_cont).setVisibility(View.GONE);
        }
    }
}
