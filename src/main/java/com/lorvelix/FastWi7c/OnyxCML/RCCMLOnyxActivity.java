/*
 * Binds the base activity to this flavor by returning a CCLoginFragment for login and an RCCMLRole
 * for role names, and each getter builds a new object on every call.
 */
package com.lorvelix.FastWi7c.OnyxCML;

import com.zendara.Connect.OnyxCML.CCOnyxActivity;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;
import com.rensadex.Onyx.LoginFragment;
import com.rensadex.OnyxCML.Models.UTRole;
import com.lorvelix.FastWi7c.OnyxCML.Models.RCCMLRole;

public class RCCMLOnyxActivity extends CCOnyxActivity {

    @Override
    public LoginFragment getLoginFragment() {
        return new CCLoginFragment();
    }

    @Override
    public UTRole getRole() {
        return new RCCMLRole();
    }

}
