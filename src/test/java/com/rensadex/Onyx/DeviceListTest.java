package com.rensadex.Onyx;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends CloudTestCase {
    @Test
    public void listsThermostats() {
        final OnyxActivity activity = signIn(OnyxActivity.class, EMAIL, PASSWORD);
        final ListView list = (ListView) activity.findViewById(R.id.list_view);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        assertEquals("Living Room", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.item_text)).getText().toString());
    }
}
