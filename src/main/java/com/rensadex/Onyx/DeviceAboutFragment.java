package com.rensadex.Onyx;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mitenia.aaml.AylaDevice;

/**
 * Shows what the app and the open thermostat hold about themselves: the app version and the
 * thermostat's name, DSN and model as last loaded. Nothing is fetched.
 */
public class DeviceAboutFragment extends CustomFragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_about_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (getView() == null) {
            return;
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.settings_about);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        // The version comes from the app manifest, as on the login screen.
        try {
            String versionName = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
            ((TextView) getView().findViewById(R.id.about_version)).setText(versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The demo model has no device; its fields stay empty.
        AylaDevice device = UTModel.getModel() == null ? null : UTModel.getModel().device;
        if (device != null) {
            ((TextView) getView().findViewById(R.id.about_device_name)).setText(device.productName);
            ((TextView) getView().findViewById(R.id.about_device_dsn)).setText(device.dsn);
            ((TextView) getView().findViewById(R.id.about_device_model)).setText(device.oemModel);
        }

        OnyxApplication.trackView("About");
    }
}
