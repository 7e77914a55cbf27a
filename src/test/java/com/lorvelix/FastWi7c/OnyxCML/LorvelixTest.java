package com.lorvelix.FastWi7c.OnyxCML;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;

import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;
import com.zendara.Connect.OnyxCML.CCTestCase;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The lorvelix variant: the Connect jobs under its own role names, in a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lorvelix")
public class LorvelixTest extends CCTestCase {
    @Override
    protected Class<? extends OnyxActivity> launcher() {
        return RCCMLOnyxActivity.class;
    }

    @Test
    public void signInOpensTheConnectList() {
        signIn();
        assertTrue(current() instanceof CCDevicesGroupedFragment);
    }

    @Test
    public void occupantGrantInLorvelixNamesLocksMode() {
        openDevice("Lorvelix Occupant");
        ((ViewPager) mActivity.findViewById(R.id.view_pager)).setCurrentItem(4, false);
        waitFor(() -> mActivity.findViewById(R.id.mode_heat_button) != null);
        assertFalse(mActivity.findViewById(R.id.mode_heat_button).findViewById(R.id.button_icon).isEnabled());
    }
}
