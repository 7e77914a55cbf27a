/*
 * Lists the account's devices and turns a chosen device into the shared model that UTModel holds.
 * onResume sets up the action bar, registers a local broadcast receiver and attaches listeners,
 * then calls getListItems, which redraws any cached devices and asks UTModel.getDevices to load.
 * Results come back as broadcasts. BroadcastListener parses them, stores them with setDevices and
 * calls populateList. That shows either a single "setup new device" row or a DeviceAdapter with a
 * comparator on product name. Selecting a device stops the previous model and installs a new one.
 * On tablets the root fragment is refreshed in place; on phones a root fragment is opened. The
 * public factory methods decide which fragment and model classes are used.
 */
package com.rensadex.Onyx;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaDevice;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class DeviceListFragment extends CustomFragment {

    private BroadcastListener mBroadcastListener;
    protected ArrayList<AylaDevice> mDevices;

    /**
     * Index of the selected row in the adapter, or -1 when none is selected. It is set by
     * DeviceClick, or to 0 by selectCurrentDeviceIfTablet. It is passed to adapter.setSelected,
     * and getView compares it with each row index to choose the highlight.
     */
    public int currentSelectedDevice = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // Only phones get this fragment's options menu.
        if (Util.isTablet(getActivity())) {
            setHasOptionsMenu(false);
        } else {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        if (!Util.isTablet(getActivity())) {
            getActivity().moveTaskToBack(true);
        }
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_list_fragment, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu resource comes from getOptionsMenuId, so overriding that method changes the
        // inflated menu.
        inflater.inflate(getOptionsMenuId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public int getOptionsMenuId() {
        return R.menu.device_list_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case R.id.menu_add_new_device:
                setupNewDevice();
                break;
            case R.id.menu_logout:
                UTModel.logout(getContext());
                popBackTo(null);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        OnyxApplication.trackView("Devices");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The receiver is registered before getListItems sends the load request, so the result
        // broadcast has a listener when it arrives.
        setupActionBar();
        hideSetupNewDevice();
        registerBroadcastListener();
        attachRefreshListener();
        attachOutsideTouchListener();
        getListItems(true);
    }

    public void attachRefreshListener() {
        if (getView() != null) {
            SwipeRefreshLayout layoutView = (SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout_list);
            layoutView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    ((SwipeRefreshLayout) getView().findViewById(R.id.refresh_layout_list))
                            .setRefreshing(false);
                    getListItems(false);
                }
            });
        }
    }

    public void attachOutsideTouchListener() {
        if (Util.isTablet(getActivity())) {
            // Tablet only. A touch outside the list hides whichever list fragment is tagged
            // "device_list", found through the fragment manager rather than this.
            getView().findViewById(R.id.outside_touch).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DeviceListFragment list = (DeviceListFragment) getActivity().getSupportFragmentManager()
                            .findFragmentByTag("device_list");
                    if (list != null) {
                        list.hideList();
                    }
                }
            });
        }
    }

    public void setupActionBar() {
        if (!Util.isTablet(getActivity())) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.device_list_actionbar_title);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }

            // On phones, returning to the list clears the shared model, dropping the selected
            // device. On tablets the model is kept, so the selection survives.
            UTModel.setModel(null);
        }
    }

    public void registerBroadcastListener() {
        // Register the broadcast listener
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_ayla_device_list");
        filter.addAction("action_ayla_device_list_error");
        // A new receiver is created on each resume, and onPause unregisters that same instance, so
        // each registration is paired with one unregistration.
        mBroadcastListener = new BroadcastListener(getActivity(), this);
        bm.registerReceiver(mBroadcastListener, filter);
    }

    public void unregisterBroadcastListener() {
        // Unregister the broadcast listener
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getActivity());
        bm.unregisterReceiver(mBroadcastListener);
    }

    public void getListItems(boolean populateIfDevicesExist) {
        // Devices from an earlier load are shown immediately while the fresh request runs.
        // showLoading still runs either way.
        if (mDevices != null && populateIfDevicesExist) {
            populateList();
        }
        showLoading();
        UTModel.getDevices(getActivity());
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastListener();
    }

    public void setDevices(ArrayList<AylaDevice> devices) {
        mDevices = devices;
    }

    /**
     * Expects mDevices to be set, since it calls size() on it; BroadcastListener always calls
     * setDevices before this. Loading is hidden here only on phones.
     */
    protected void populateList() {
        if (getView() != null) {
            if (!Util.isTablet(getActivity())) {
                hideLoading();
            }
            ListView list = (ListView) getView().findViewById(R.id.list_view);

            if (mDevices.size() == 0) {
                showSetupNewDevice();
            } else {
                hideSetupNewDevice();
                DeviceAdapter adapter = new DeviceAdapter(getActivity());
                adapter.setData(mDevices);

                list.setAdapter(adapter);
                list.setOnItemClickListener(new DeviceClick());
                // Runs after setAdapter, because it reads the adapter back from the list view.
                selectCurrentDeviceIfTablet();
            }
        }
    }

    public void showSetupNewDevice() {
        if (getActivity() != null && getView() != null) {
            // For an empty account, the expandable list layout is hidden and the plain list shows
            // one fixed "setup new device" row.
            getView().findViewById(R.id.refresh_layout_expandable_list).setVisibility(View.GONE);
            getView().findViewById(R.id.refresh_layout_list).setVisibility(View.VISIBLE);
            ListView list = (ListView) getView().findViewById(R.id.list_view);

            SetupNewDeviceAdapter adapter = new SetupNewDeviceAdapter(getActivity());
            list.setAdapter(adapter);
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    setupNewDevice();
                }
            });
            if (Util.isTablet(getActivity())) {
                DeviceRootFragment root = (DeviceRootFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("device_root");

                // The tablet setup button is shown only when the root fragment's model class is
                // not exactly the demo model class. Because classes are compared with equals, a
                // subclass of the demo model counts as real.
                if (root != null && !(root.getModel().getClass().equals(getDemoModelClass()))) {
                    // Current model is real
                    hideLoading();
                    getActivity().findViewById(R.id.root_setup_new_device_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            setupNewDevice();
                        }
                    });
                    // The button dims to half opacity while pressed and returns to full on release
                    // or cancel. Returning false lets the click listener still fire.
                    getActivity().findViewById(R.id.root_setup_new_device_button).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {
                            int action = event.getAction();
                            if (action == MotionEvent.ACTION_DOWN) {
                                v.setAlpha((float) 0.5);
                            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                                v.setAlpha(1);
                            }
                            return false;
                        }
                    });
                    getActivity().findViewById(R.id.indicator_container).setVisibility(View.GONE);
                    getActivity().findViewById(R.id.tablet_setup_new_device_cont).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void hideSetupNewDevice() {
        // The null checks cover layouts that lack these containers.
        if (Util.isTablet(getActivity())) {
            View cont = getActivity().findViewById(R.id.tablet_setup_new_device_cont);
            View indicator_cont = getActivity().findViewById(R.id.indicator_container);
            if (cont != null) {
                cont.setVisibility(View.GONE);
            }
            if (indicator_cont != null) {
                indicator_cont.setVisibility(View.VISIBLE);
            }
        }
    }

    public void selectCurrentDeviceIfTablet() {
        if (Util.isTablet(getActivity())) {
            ListView list = (ListView) getActivity().findViewById(R.id.list_view);
            DeviceAdapter adapter = (DeviceAdapter) list.getAdapter();
            UTTStatModel model = UTModel.getModel();
            // When the model has no device yet, the first device is selected at index 0 without
            // hiding the list. populateList only calls this with a non-empty list, so get(0) has
            // an element. If a device is already set, currentSelectedDevice keeps its value, which
            // may be -1, meaning no highlight.
            if (model.device == null) {
                // No device has been set
                AylaDevice first = mDevices.get(0);
                if (first != null) {
                    currentSelectedDevice = 0;
                    selectDevice(first, false);
                }
            }
            adapter.setSelected(currentSelectedDevice);
        }
    }

    public Class getDemoModelClass() {
        return UTTStatDemoModel.class;
    }

    public Fragment getDeviceRootFragment() {
        return new DeviceRootFragment();
    }

    public Fragment getDeviceSetupFragment() {
        return new DeviceSetupFragment();
    }

    public UTTStatModel createTStatModel() {
        return new UTTStatModel(getActivity());
    }

    /**
     * Only the first added DeviceRootFragment in the manager's list is notified, because the loop
     * breaks after it. It is told, in order, that it is not in setup, to rebuild its pager, and to
     * refresh from the model.
     */
    private void notifyRootFragmentModelSelected() {
        // Tell the first added root fragment that a new model was selected
        FragmentManager fm = getActivity().getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof DeviceRootFragment && fragment.isAdded()) {
                DeviceRootFragment root = (DeviceRootFragment) fragment;
                root.setIsDeviceSetup(false);
                root.initializePageViewer();
                root.onModelUpdate(null);
                break;
            }
        }
    }

    public void setupNewDevice() {
        openFragment(getDeviceSetupFragment(), "device_setup", false);
    }

    public void hideList() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Fragment list = fm.findFragmentByTag("device_list");
        // The list is looked up by tag, and the transaction is skipped when it is already hidden.
        if (!list.isHidden()) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(R.anim.list_enter, R.anim.list_exit);
            ft.hide(list);
            ft.commit();
        }
    }

    public void showList() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Unlike hideList, this commits a show transaction even when the list is already visible.
        FragmentTransaction ft = fm.beginTransaction();
        Fragment list = fm.findFragmentByTag("device_list");
        ft.setCustomAnimations(R.anim.list_enter, R.anim.list_exit);
        ft.show(list);
        ft.commit();
    }

    public void selectDevice(AylaDevice device, boolean hideList) {
        // The new model is built and initialised first. Then the previous model is stopped and
        // cleared before the new one is stored, so the old one is not left running.
        UTTStatModel deviceModel = createTStatModel();
        deviceModel.initWithDevice(device);

        // Stop the previous model before replacing it
        if (UTModel.getModel() != null) {
            UTModel.getModel().stop();
            UTModel.setModel(null);
        }
        UTModel.setModel(deviceModel);

        if (Util.isTablet(getActivity())) {
            if (hideList) {
                hideList();
            }
            // On tablets the list and root share the screen, so loading is shown and the existing
            // root is refreshed. On phones a new root fragment is opened under the tag
            // "device_root".
            showLoading();
            notifyRootFragmentModelSelected();
        } else {
            openFragment(getDeviceRootFragment(), "device_root", false);
        }
    }

    public class DeviceClick implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            // The index is stored before selectDevice runs. On tablets the row highlight is
            // updated afterwards.
            currentSelectedDevice = i;
            selectDevice(((DeviceAdapter) adapterView.getAdapter()).getItem(i), true);
            if (Util.isTablet(getActivity())) {
                ((DeviceAdapter) adapterView.getAdapter()).setSelected(i);
            }
        }
    }

    /**
     * The constructor hands CustomAdapter a comparator on product name. Rows are built with the
     * ViewHolder pattern.
     */
    private static class DeviceAdapter extends CustomAdapter<AylaDevice> {

        public DeviceAdapter(Context context) {
            super(context);
            setComparator(new DeviceNameComparator());
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view;
            ViewHolder vh;
            AylaDevice data = getItem(i);
            // A new row is inflated only when there is no view to recycle; its child views are
            // cached in a ViewHolder stored as the tag.
            if (convertView == null) {
                view = getInflater().inflate(R.layout.device_list_item, parent, false);
                vh = new ViewHolder();
                vh.icon = (ImageView) view.findViewById(R.id.item_icon);
                vh.text = (TextView) view.findViewById(R.id.item_text);
                view.setTag(vh);
            } else {
                view = convertView;
                vh = (ViewHolder) view.getTag();
            }

            // Both branches set a background, so a recycled row never keeps a stale highlight. The
            // selected row gets the solid brand colour and the others get the selector drawable.
            if (getSelected() == i) {
                view.setBackgroundColor(getContext().getResources().getColor(R.color.brand_color_secondary));
            } else {
                view.setBackground(getContext().getResources().getDrawable(R.drawable.list_item_selector));
            }

            vh.text.setText(data.productName);
            // The icon is green only when connectionStatus equals "Online" exactly, matching case;
            // any other value shows red.
            vh.icon.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    data.connectionStatus.equals("Online") ?
                    R.drawable.wireless_icon_green :
                    R.drawable.wireless_icon_red));

            return view;
        }
    }

    private static class ViewHolder {
        ImageView icon;
        TextView text;
    }

    public static class DeviceNameComparator implements Comparator<AylaDevice> {
        @Override
        public int compare(AylaDevice lhs, AylaDevice rhs) {
            // Names are compared ignoring case, so "alpha" sorts before "Beta".
            return lhs.productName.compareToIgnoreCase(rhs.productName);
        }
    }

    public static class SetupNewDeviceAdapter extends CustomAdapter<AylaDevice> {

        public SetupNewDeviceAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            // The count is fixed at one row, whatever data the adapter holds.
            return 1;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            View view;
            if (convertView == null) {
                view = getInflater().inflate(R.layout.list_item_simple, parent, false);
            } else {
                view = convertView;
                // A recycled view is returned unchanged when the adapter has no context.
                if (getContext() == null) {
                    return view;
                }
            }

            // Casts the row to TextView, so the layout's root view must be a TextView.
            TextView text = (TextView) view;
            text.setText(getContext().getResources().getString(R.string.setup_new_device));

            return view;
        }
    }

    /**
     * Holds the activity and fragment through weak references, so the receiver does not keep them
     * alive.
     */
    private static class BroadcastListener extends BroadcastReceiver {
        WeakReference<Activity> mContext;
        WeakReference<DeviceListFragment> mFragment;

        BroadcastListener(Activity context, DeviceListFragment fragment) {
            mContext = new WeakReference<Activity>(context);
            mFragment = new WeakReference<DeviceListFragment>(fragment);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                case "action_ayla_device_list":
                    String json = intent.getStringExtra("action_ayla_data");
                    // The JSON is parsed even if the fragment is gone; the list is updated only
                    // while the fragment is still referenced.
                    ArrayList<AylaDevice> devices = UTModel.parseDeviceJSON(json);
                    if (mFragment.get() != null) {
                        mFragment.get().setDevices(devices);
                        mFragment.get().populateList();
                    }
                    break;
                case "action_ayla_device_list_error":
                    // An error shows an empty list, which populateList turns into the "setup new
                    // device" row.
                    mFragment.get().setDevices(new ArrayList<AylaDevice>());
                    mFragment.get().populateList();
                    break;
            }

            // Loading is hidden after every broadcast of either action.
            mFragment.get().hideLoading();
        }
    }
}
