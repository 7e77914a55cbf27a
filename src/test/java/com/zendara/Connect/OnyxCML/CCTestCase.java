package com.zendara.Connect.OnyxCML;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.rensadex.Onyx.CloudTestCase;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;
import com.zendara.Connect.OnyxCML.Controllers.DeviceRoot.CCDeviceRootFragment;

/**
 * Signs in through a variant's launcher and opens a thermostat from the grouped list. Each variant's
 * test classes run in a sandbox of their own (by their @Config), so CCTStatModel's role names,
 * read once per class loader, are those of the variant under test.
 */
public abstract class CCTestCase extends CloudTestCase {
    protected OnyxActivity mActivity;

    protected abstract Class<? extends OnyxActivity> launcher();

    protected void signIn() {
        mActivity = signIn(launcher(), EMAIL, PASSWORD);
        waitFor(() -> list() != null && list().getExpandableListAdapter() != null);
    }

    protected ExpandableListView list() {
        return (ExpandableListView) mActivity.findViewById(R.id.expandable_list_view);
    }

    /** Signs in and taps the thermostat named name in the first group, waiting for its pages. */
    protected void openDevice(String name) {
        signIn();
        ExpandableListView list = list();
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int i = 0; i < adapter.getChildrenCount(0); i++) {
            View row = adapter.getChildView(0, i, false, null, list);
            if (contains(row, name)) {
                list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, i)), 0);
                waitFor(() -> current() instanceof CCDeviceRootFragment && mActivity.findViewById(R.id.view_pager) != null);
                return;
            }
        }
        throw new AssertionError("no thermostat " + name);
    }

    protected static boolean contains(View view, String text) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString().contains(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (contains(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected Fragment current() {
        return current(mActivity);
    }
}
