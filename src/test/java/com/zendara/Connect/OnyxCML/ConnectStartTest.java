package com.zendara.Connect.OnyxCML;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;
import com.zendara.Connect.OnyxCML.Controllers.DevicesGroupedList.CCDevicesGroupedFragment;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** K1-K3, K9 of the Connect variant. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.zendara")
public class ConnectStartTest extends CCTestCase {
    @Override
    protected Class<? extends OnyxActivity> launcher() {
        return CCOnyxActivity.class;
    }

    @Test
    public void startsOnLicencesThenConnectLogin() {
        RuntimeEnvironment.getApplication().getSharedPreferences(com.rensadex.Onyx.UTModel.SHARED_PREFERENCES, Context.MODE_PRIVATE).edit().clear().commit();
        mActivity = Robolectric.buildActivity(CCOnyxActivity.class).setup().get();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_agree);
        ShadowLooper.idleMainLooper();
        shadowOf(mActivity).clickMenuItem(R.id.menu_item_agree);
        ShadowLooper.idleMainLooper();
        assertTrue(current() instanceof CCLoginFragment);
    }

    @Test
    public void signInOpensGroupedListAndAThermostatItsPages() {
        openDevice("Living Room");
    }
}
