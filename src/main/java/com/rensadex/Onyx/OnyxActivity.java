/*
 * Hosts every screen in fragment_container. On creation it shows a license screen when UTModel
 * reports an unaccepted license, and otherwise shows the login screen and reads any sign-up or
 * password-reset token from the intent. openFragment and popBackTo handle navigation for the
 * fragments. Commits are allowed to lose state while the activity is paused, which mIsInBackground
 * tracks. Back presses go to the visible fragments before the default behaviour, and pause and
 * resume stop and start the current UTModel model and update OnyxApplication's visibility flag.
 */
package com.rensadex.Onyx;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OnyxActivity extends AppCompatActivity {
    /**
     * Set in onPause and cleared in onResume; openFragment reads it to choose the commit method.
     */
    private boolean mIsInBackground;

    @Override
    protected void onCreate(Bundle saveInstance) {
        super.onCreate(saveInstance);

        setContentView(R.layout.fragment_container);

        openFirstFragment();

        // Push notification setup is skipped when the product flavor constant equals this one
        // value.
        if (!"totaline".equals(com.rensadex.Onyx.ProductFlavor.ONYX)) {
            GcmPushNotification notification = new GcmPushNotification();
            notification.init("YOUR_GCM_SENDER_ID");
        }
    }

    /*
     * ==========================
     *   FRAGMENT DRIVER METHODS
     * ==========================
     */
    // Opens the license fragment if a license is unaccepted, otherwise the login fragment
    public void openFirstFragment() {
        // Zero means no license is waiting. Any other value is passed on as the license type, and
        // token links are then left unhandled.
        int unacceptedLicense = UTModel.getUnacceptedLicense(this);

        if (unacceptedLicense != 0) {
            openLicenseFragment(unacceptedLicense);
        } else {
            // Check whether a fragment is active - needed to avoid errors on screen flips
            FragmentManager fm = getSupportFragmentManager();
            // A null fragment list means nothing has been added yet. After a recreation, the
            // restored fragment is kept instead of being replaced.
            if (fm.getFragments() == null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.fragment_container, getLoginFragment());
                ft.commit();
            }

            // If the launch intent carries a token, parse it
            checkForToken(getIntent());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*
     * ======================
     *   CALLBACK FUNCTIONS
     * ======================
     */
    @Override
    public void onBackPressed() {
        // Every visible fragment is asked in turn, even after one has consumed the event, because
        // the call runs before the OR. backHandled ends up true if any fragment returns true, and
        // each fragment is cast to CustomFragment.
        boolean backHandled = false;

        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        // Iterate through the fragments to give them chance to consume back
        for (Fragment fragment : fragments) {
            if (fragment != null) {
                if (((CustomFragment) fragment).isVisible()) {
                    if (((CustomFragment) fragment).onBackPressed() || backHandled) {
                        backHandled = true;
                    }
                }
            }
        }

        // Trigger default back behaviour if no fragment has consumed back
        if (!backHandled) {
            super.onBackPressed();
        }
    }

    /*
     * ==========================
     *    FRAGMENT DRIVER LOGIC
     * ==========================
     */

    // Open a custom fragment
    public void openFragment(Fragment fragment, String tag, boolean clearBackStack) {
        FragmentManager fm = getSupportFragmentManager();

        if (clearBackStack) {
            // Pops every back stack entry before the new fragment replaces the container.
            fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(R.anim.slide_left_enter, R.anim.slide_left_exit, R.anim.slide_right_enter, R.anim.slide_right_exit);

        // With a tag, the screen goes on the back stack under that tag, so back or popBackTo(tag)
        // can return to it. With null, the container is replaced and no history is kept.
        if (tag != null) {
            ft.replace(R.id.fragment_container, fragment, tag);
            ft.addToBackStack(tag);
        } else {
            ft.replace(R.id.fragment_container, fragment);
        }

        // A normal commit after the state is saved throws, so while paused the state-loss variant
        // is used instead. That transaction can then be lost if the activity is later restored.
        if (!mIsInBackground) {
            ft.commit();
        } else {
            ft.commitAllowingStateLoss();
        }
    }

    // Pop back to a tag in the stack, or clear the whole back stack if tag is null
    public void popBackTo(String name) {
        FragmentManager fm = getSupportFragmentManager();
        // With a name, flag 0 pops the entries above it and leaves that entry showing. With null,
        // the inclusive flag empties the stack.
        fm.popBackStack(name, name == null ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);
    }

    // Handles a new intent that may contain a URL with a token
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        checkForToken(intent);
    }

    /*
    ==================
     TOKEN DRIVER LOGIC
    ==================
     */
    /*
     * Code for retrieving token from URI scheme supplied when opening the app
     * through a web link.
     */
    private void checkForToken(Intent intent) {
        Uri data = intent.getData();

        if (data != null) {
            // For a URI ending in user_reset_password_token?token=Ab12, group 1 is
            // user_reset_password_token and group 2 is Ab12. find matches anywhere in the URI, and
            // the token stops at the first non-alphanumeric character.
            Pattern pattern = Pattern.compile("(user_sign_up_token|user_reset_password_token)\\?token=([a-zA-Z0-9]*)");

            Matcher matcher = pattern.matcher(data.toString());

            if (matcher.find()) {
                String type = matcher.group(1);
                String token = matcher.group(2);

                if (type.contains("sign_up")) {
                    ConfirmFragment fragment = (ConfirmFragment) getSupportFragmentManager().findFragmentByTag("confirm");
                    // If a confirm screen is already in the stack, it gets the new token and the
                    // stack is popped back to it, so no second copy is stacked.
                    if (fragment == null) {
                        fragment = new ConfirmFragment();
                        fragment.setToken(token);
                        openFragment(fragment, "confirm", false);
                    } else {
                        fragment.setToken(token);
                        popBackTo("confirm");
                    }
                } else if (type.contains("reset_password")) {
                    // Same reuse rule as above: an existing reset screen gets the token and is
                    // popped back to.
                    PasswordResetFragment fragment = (PasswordResetFragment) getSupportFragmentManager().findFragmentByTag("password_reset");
                    if (fragment == null) {
                        fragment = new PasswordResetFragment();
                        fragment.setToken(token);
                        openFragment(fragment, "password_reset", false);
                    } else {
                        fragment.setToken(token);
                        popBackTo("password_reset");
                    }
                }
            }
        }
    }

    /*
    ====================
     FIRST LOGIN PICKER
    ====================
     */
    /**
     * Returns the login fragment.
     * @return LoginFragment fragment to login to application
     */
    public LoginFragment getLoginFragment() {
        return new LoginFragment();
    }

    /**
     * Shows the license screen in acceptance mode with the given type, and only when no fragment
     * exists yet.
     */
    private void openLicenseFragment(int type) {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getFragments() == null) {
            FragmentTransaction ft = fm.beginTransaction();
            Bundle args = new Bundle();
            args.putBoolean("arg_acceptance", true);
            args.putInt("arg_type", type);
            Fragment fragment = new LicenseFragment();
            fragment.setArguments(args);
            ft.replace(R.id.fragment_container, fragment);
            ft.commit();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Set first, so any openFragment call from here on uses commitAllowingStateLoss.
        mIsInBackground = true;

        OnyxApplication.setAppVisible(false);

        // Stops whatever model is current while the activity is hidden; onResume starts it again.
        if (UTModel.getModel() != null) {
            UTModel.getModel().stop();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        mIsInBackground = false;

        OnyxApplication.setAppVisible(true);

        if (UTModel.getModel() != null) {
            UTModel.getModel().start();
        }
    }
}
