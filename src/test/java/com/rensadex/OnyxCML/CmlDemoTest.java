package com.rensadex.OnyxCML;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;

import com.rensadex.Onyx.R;
import com.rensadex.OnyxCML.Controllers.DeviceRoot.UTCMLDeviceRootFragment;
import com.rensadex.OnyxCML.Controllers.Login.UTCMLLoginFragment;
import com.rensadex.OnyxCML.Models.UTCMLTStatDemoModel;
import com.rensadex.Onyx.UTModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CmlDemoTest {
    @Test
    public void demoShowsCmlPages() {
        RuntimeEnvironment.getApplication().getSharedPreferences("OnyxPreferences", Context.MODE_PRIVATE)
                .edit().putInt("pref_eula", 0).putInt("pref_privacy", 0).commit();
        UTCMLOnyxActivity activity = Robolectric.buildActivity(UTCMLOnyxActivity.class).setup().get();
        assertTrue(current(activity) instanceof UTCMLLoginFragment);
        shadowOf(activity).clickMenuItem(R.id.login_menu_demo);
        ShadowLooper.idleMainLooper();
        assertTrue(current(activity) instanceof UTCMLDeviceRootFragment);
        assertTrue(UTModel.getModel() instanceof UTCMLTStatDemoModel);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        for (int page = 0; page < 5; page++) {
            pager.setCurrentItem(page, false);
            ShadowLooper.idleMainLooper();
        }
        activity.findViewById(R.id.holiday_button);
    }

    private static Fragment current(UTCMLOnyxActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
