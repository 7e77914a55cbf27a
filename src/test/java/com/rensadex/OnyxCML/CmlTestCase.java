package com.rensadex.OnyxCML;

import android.widget.AbsListView;
import android.widget.ExpandableListView;

import com.rensadex.Onyx.CloudTestCase;
import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.DevicesGroupedList.UTCMLDevicesGroupedFragment;

import java.util.concurrent.Callable;

/** Signs in to the CML variant and finds list rows by the text they show. */
public abstract class CmlTestCase extends CloudTestCase {
    /** Signs in through the CML start and waits for the grouped list to load. */
    protected UTCMLOnyxActivity openList() {
        final UTCMLOnyxActivity activity = signIn(UTCMLOnyxActivity.class, EMAIL, PASSWORD);
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return current(activity) instanceof UTCMLDevicesGroupedFragment
                        && groupList(activity).getExpandableListAdapter() != null;
            }
        });
        return activity;
    }

    protected static ExpandableListView groupList(UTCMLOnyxActivity activity) {
        return (ExpandableListView) activity.findViewById(R.id.expandable_list_view);
    }

    /** The position of the list row showing text (a thermostat or group name). */
    protected static int row(AbsListView list, String text) {
        for (int i = 0; i < list.getCount(); i++) {
            if (find(list.getAdapter().getView(i, null, list), text) != null) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** Taps the row showing text. */
    protected static void tap(AbsListView list, String text) {
        int i = row(list, text);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
    }
}
