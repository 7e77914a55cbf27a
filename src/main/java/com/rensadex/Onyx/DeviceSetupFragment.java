/*
 * Handles the first step of device setup: a static layout with a Next menu item that opens the
 * Wi-Fi list screen under the tag device_setup_wifi_list. On every resume it requests the options
 * menu, hides the loading indicator and resets the action bar title. The next screen comes from an
 * overridable factory method.
 */
package com.rensadex.Onyx;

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

public class DeviceSetupFragment extends CustomFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.next_menu, menu);
        // Next is enabled without any condition, since this screen takes no input to check.
        menu.findItem(R.id.menu_item_next).setEnabled(true);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_setup_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        OnyxApplication.trackView("Device Setup");
    }

    @Override
    public void onResume() {
        super.onResume();
        // The menu is requested on each resume rather than in onCreate. The Next item exists only
        // once this call has made the host build the options menu.
        setHasOptionsMenu(true);
        // Clears the loading indicator every time this screen resumes.
        hideLoading();
        ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.device_setup_actionbar_title);
            ab.setDisplayShowCustomEnabled(false);
            ab.setDisplayShowTitleEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case R.id.menu_item_next:
                // Returns true to mark the Next tap as consumed.
                openFragment(getDeviceSetupWifiListFragment(), "device_setup_wifi_list", false);
                return true;
        }
        return false;
    }

    /**
     * Overriding this method changes which fragment the Next item opens.
     */
    public Fragment getDeviceSetupWifiListFragment() {
        return new DeviceSetupWifiListFragment();
    }
}
