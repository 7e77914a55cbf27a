package com.rensadex.OnyxCML.Controllers.CopySettings;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaCommProxy;
import com.mitenia.aaml.AylaDevice;
import com.rensadex.Onyx.CustomAdapter;
import com.rensadex.Onyx.CustomFragment;
import com.rensadex.Onyx.OnyxActivity;
import com.rensadex.Onyx.R;
import com.rensadex.Onyx.UTModel;
import com.rensadex.OnyxCML.Models.UTCMLTStatModel;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Step zero of the copy flow: the user picks the thermostat whose settings are copied, from the
 * devices passed as JSON in "extra_devices".
 */
public class UTCopyFromDeviceFragment extends CustomFragment {

    private ArrayList<AylaDevice> mDevices;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDevices = new ArrayList<>(Arrays.asList(AylaCommProxy.getParser()
                .fromJson(getArguments().getString("extra_devices"), AylaDevice[].class)));
    }

    @Override
    public void onResume() {
        super.onResume();
        ActionBar actionBar = ((OnyxActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.copy_from_device_actionbar_title);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.list_container_gradient, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getView() != null) {
            ListView list = getView().findViewById(R.id.list_view);
            final DeviceAdapter adapter = new DeviceAdapter();
            adapter.setData(mDevices);
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectSource(adapter.getItem(position));
                }
            });
        }
    }

    private void selectSource(AylaDevice source) {
        // The copy reads the property names for each target from the open model, so a CML model
        // is opened on the source when none is.
        if (!(UTModel.getModel() instanceof UTCMLTStatModel)) {
            UTCMLTStatModel model = createTStatModel();
            model.initWithDevice(source);
            UTModel.setModel(model);
        }
        DeviceCopyDatastore.init(source, mDevices);
        openFragment(getPropertiesListFragment(), "properties_list_fragment", false);
    }

    /**
     * Variants override this to open the source with their own model (and so their own rules).
     */
    public UTCMLTStatModel createTStatModel() {
        return new UTCMLTStatModel(getActivity());
    }

    /**
     * Variants override this to go on with their own properties list.
     */
    public Fragment getPropertiesListFragment() {
        return new UTPropertiesListFragment();
    }

    private class DeviceAdapter extends CustomAdapter<AylaDevice> {

        DeviceAdapter() {
            super(UTCopyFromDeviceFragment.this.getContext());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView view = (TextView) (convertView != null ? convertView
                    : getInflater().inflate(R.layout.list_item_simple, parent, false));
            view.setText(getItem(position).productName);
            return view;
        }
    }
}
