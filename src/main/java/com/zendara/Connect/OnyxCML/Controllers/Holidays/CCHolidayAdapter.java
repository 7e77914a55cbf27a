/*
 * List adapter for holidays that hides the delete control and disables the row container for
 * occupants.
 */
package com.zendara.Connect.OnyxCML.Controllers.Holidays;

import android.view.View;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.Holidays.HolidayAdapter;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

/**
 * Adapter for displaying a device's set of holidays
 */
public class CCHolidayAdapter extends HolidayAdapter {

    @Override
    public void enableAlertSelectionAndDeletion(HolidayAdapter.ViewHolder holder) {
        // The shared model from UTModel.getModel must be a UTCMLTStatModel or the cast fails;
        // other roles leave the holder untouched.
        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();

        if (model.getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            holder.delete.setVisibility(View.GONE);
            holder.container.setEnabled(false);
        }
    }
}
