/*
 * Holidays screen that makes the list read-only for occupants. Rows come from CCHolidayAdapter,
 * which hides row deletion, no list-item listeners are attached, and the add-holiday menu item is
 * disabled. Each role check reads the shared model from UTModel.getModel and casts it to
 * UTCMLTStatModel.
 */
package com.zendara.Connect.OnyxCML.Controllers.Holidays;

import android.view.Menu;

import com.zendara.Connect.OnyxCML.Models.CCTStatModel;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Controllers.Holidays.HolidayAdapter;
import com.rensadex.OnyxCML.Controllers.Holidays.UTCMLHolidaysFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

/**
 * Fragment for displaying device's holidays screen
 */
public class CCHolidaysFragment extends UTCMLHolidaysFragment {

    @Override
    public HolidayAdapter getHolidayAdapter() {
        return new CCHolidayAdapter();
    }

    @Override
    public void addListenersForListItems() {
        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();

        if (model.getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            // No listener
        } else {
            super.addListenersForListItems();
        }
    }

    @Override
    public void showAddHolidayEnabled(Menu menu) {
        // For other roles the superclass version is not called, so the add item keeps its existing
        // state.
        UTCMLTStatModel model = (UTCMLTStatModel) UTModel.getModel();

        if (model.getUserRole().equals(CCTStatModel.USER_ROLE_OCCUPANT)) {
            menu.findItem(R.id.menu_item_add_holiday).setEnabled(false);
        }
    }
}
