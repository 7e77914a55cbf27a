package com.zendara.Connect.OnyxCML;

import android.os.Bundle;

import com.rensadex.Onyx.FlavorConstants;
import com.rensadex.Onyx.LoginFragment;
import com.rensadex.OnyxCML.Models.UTRole;
import com.rensadex.OnyxCML.UTCMLOnyxActivity;
import com.zendara.Connect.OnyxCML.Controllers.Login.CCLoginFragment;
import com.zendara.Connect.OnyxCML.Models.CCRole;

/**
 * Launcher of the Connect variant: the CML app with the Connect login, and the Connect role names
 * supplied before any screen can touch CCTStatModel.
 */
public class CCOnyxActivity extends UTCMLOnyxActivity {

    @Override
    protected void onCreate(Bundle saveInstance) {
        FlavorConstants.roleContainer = getRole();
        super.onCreate(saveInstance);
    }

    /**
     * The role names of this variant; CCTStatModel reads them once, when it is first used.
     */
    public UTRole getRole() {
        return new CCRole();
    }

    @Override
    public LoginFragment getLoginFragment() {
        return new CCLoginFragment();
    }
}
