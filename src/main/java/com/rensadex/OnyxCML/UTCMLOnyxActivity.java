/*
 * Supplies UTCMLLoginFragment as the login screen by overriding the base activity's
 * getLoginFragment.
 */
package com.rensadex.OnyxCML;

import com.rensadex.Onyx.LoginFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.OnyxCML.Controllers.Login.UTCMLLoginFragment;

public class UTCMLOnyxActivity extends OnyxActivity {

    @Override
    public LoginFragment getLoginFragment() {
        return new UTCMLLoginFragment();
    }
}
