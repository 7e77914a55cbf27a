package com.rensadex.Onyx;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Class Description - this shows the EULA or privacy policy and records its acceptance
 */
public class LicenseFragment extends CustomFragment {

    public static final String ARG_REQUIRE_ACCEPTANCE = "arg_acceptance";
    public static final String ARG_TYPE = "arg_type";

    /**
     * Sets the fragment to show an options menu if acceptance is required.
     * @param savedInstanceState if not null, it contains the layout last used
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() must be non-null here and in onResume. Without the acceptance flag no
        // menu is created, so the fragment only displays the text.
        if (getArguments().getBoolean(ARG_REQUIRE_ACCEPTANCE, false)) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Inflates the layout for the options menu.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // This is called only when onCreate turned on the options menu, that is, when acceptance
        // is required.
        inflater.inflate(R.menu.agree_menu, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    /**
     * Allows the user to accept the agreement.
     * @param item selected menu item
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        if (item.getItemId() == R.id.menu_item_agree) {
            handled = true;

            SharedPreferences preferences = getActivity().getSharedPreferences("OnyxPreferences", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();

            // type 2 is the EULA, anything else the privacy policy
            String key = (getArguments().getInt(ARG_TYPE, 2) == 2) ? "pref_eula" : "pref_privacy";
            if (getArguments().getInt(ARG_TYPE, 2) == 2) {
            }
            // apply() updates the in-memory preferences at once, so the check in openNextFragment
            // below already sees this write.
            editor.putInt(key, 0).apply();

            openNextFragment();
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * Opens the next license still to be accepted, or the login screen once all are accepted.
     */
    public void openNextFragment() {
        // 0 means nothing remains to accept. Any other value is passed on as ARG_TYPE of the next
        // license fragment.
        int acceptable = UTModel.getUnacceptedLicense(getContext());

        if (acceptable == 0) {
            openFragment(((OnyxActivity)getActivity()).getLoginFragment(), null, true);
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean(ARG_REQUIRE_ACCEPTANCE, true);
            bundle.putInt(ARG_TYPE, acceptable);

            Fragment fragment = new LicenseFragment();
            fragment.setArguments(bundle);

            openFragment(fragment, null, true);
        }
    }

    /**
     * Inflates the view layout for the fragment.
     * @param savedInstanceState if not null, it contains the layout last used
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.license_fragment, container, false);
    }

    /**
     * Modifies the action bar and shows the license text for this fragment.
     */
    @Override
    public void onResume() {
        super.onResume();

        // This uses the same default as onOptionsItemSelected, so a missing type both shows and
        // records the EULA.
        int type = getArguments().getInt(ARG_TYPE, 2);

        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();

        if (actionBar != null) {
            // Turns off any custom action bar view so the plain title below is shown.
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setTitle((type == 2) ? R.string.eula_actionbar_title : R.string.privacy_policy_actionbar_title);
        }

        TextView typeView = (TextView) getView().findViewById(R.id.license_type);
        typeView.setText((type == 2) ? getString(R.string.eula_label) : getString(R.string.privacy_policy_label));

        TextView licenseView = (TextView) getView().findViewById(R.id.license);
        licenseView.setText((type == 2) ? getString(R.string.eula) : getString(R.string.privacy_policy));
    }
}
