/*
 * Hosts the control screen for one selected device. It pages between five sub-fragments and keeps
 * the custom action bar in step with the device model: title, connection icon, zone status icon
 * and alert button. Lifecycle callbacks build the pager and indicator dots, and on tablets they
 * add or remove the shared "device_list" fragment. On first display, cacheDeviceProperties runs a
 * setup chain: cache properties, and on failure write Con2ACS and then re-check on a timer until
 * handleSetupComplete starts polling. Each onModelUpdate call refreshes the action bar. A
 * main-looper handler rotates home-page banner labels while page 2 is showing.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.mitenia.aaml.AylaDatapoint;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Class that is displayed once a particular device is selected for control
 * Controls view paging between different sub-fragments
 */

public class DeviceRootFragment extends DeviceFragmentAbstract {
    // Pager view for showing sub fragments
    private ViewPager mPager;

    // Flag to determine if the device has been set up successfully
    private boolean mIsDeviceSetup = false;
    // Retry number for device set up
    private int mRetries = 0;
    /**
     * Extra attempts allowed after a first failure, shared by refreshNewDevice and
     * confirmNewDeviceProperties through mRetries; with 6, each phase makes up to seven attempts
     * before it shows its failure dialog.
     */
    private int mMaxRetries = 6;

    // Array of pager classes; can be set by subclasses to replace the default pages
    public Class<?>[] mChildFragments = null;

    // Global variables used for home screen banner control
    private int mBannerValue = 0;
    /**
     * Index of the next label that the banner interval will show; it wraps to 0 past the end of
     * the label list.
     */
    private int mBannerLabel = 0;

    /**
     * Lets setTitle avoid posting a second banner runnable while one is already cycling;
     * stopBannerInterval clears it so the next visit to the home page restarts the cycle.
     */
    private boolean mBannerIntervalRunning = false;
    /**
     * Bound to the main looper, so banner ticks run on the UI thread and may touch the action bar
     * views directly.
     */
    final Handler mBannerHandler = new Handler(Looper.getMainLooper());

    public Fragment getDeviceListFragment()
    {
        // Subclasses can provide their own device list implementation
        return new DeviceListFragment();
    }

    /**
     * The order of the returned classes fixes the page indices that setTitle, the indicator dots
     * and HomeClick rely on, with index 2 as the home page. A replacement array should keep that
     * layout, and each class must be a DeviceFragmentAbstract with a public no-argument
     * constructor so FragmentAdapter can create it.
     */
    public Class[] getChildFragments() {
        // Returns mChildFragments if set, otherwise returns the default pages
        if (mChildFragments != null) {
            return mChildFragments;
        } else {
            return new Class[]{
                    DeviceSettingsFragment.class,
                    DeviceFanFragment.class,
                    DeviceHomeFragment.class,
                    DeviceSetpointFragment.class,
                    DeviceModeFragment.class
            };
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps the setup flags, retry counter and banner state across
        // configuration changes, which is why onConfigurationChanged only toggles the logo and
        // does not rebuild anything.
        setRetainInstance(true);

        // Tablets show this fragment next to the Device List fragment,
        // so the device list menu is shown here as well
        if(Util.isTablet(getActivity()) && !isDemoModel()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public boolean onBackPressed() {
        // Returns true when the press is handled here: the demo goes back to the root of the back
        // stack, and a tablet either hides the visible list or sends the task to the background
        // when the list is already hidden. The "device_list" fragment is expected to exist on
        // tablets, because onActivityCreated adds it.
        boolean result = true;

        if (isDemoModel()) {
            popBackTo(null);
        }
        else if (Util.isTablet(getActivity())) {
            DeviceListFragment deviceList = (DeviceListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("device_list");
            if (deviceList.isHidden()) {
                getActivity().moveTaskToBack(true);
            } else {
                deviceList.hideList();
            }
        } else {
            result = super.onBackPressed();
        }
        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.device_root_fragment, container, false);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        // Clearing first stops items from the activity or the device list from being duplicated
        // when this fragment inflates the same menu.
        menu.clear();

        inflater.inflate(getOptionsMenuId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public int getOptionsMenuId()
    {
        // for products who wish to specify a different menu ID
        return R.menu.device_list_menu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // On tablets the list fragment added in onActivityCreated handles every menu action, so
        // this fragment only forwards the selection and returns the list's answer.
        DeviceListFragment fragment = (DeviceListFragment)getFragmentManager().findFragmentByTag("device_list");

        // send the menu to DeviceListFragment
        return fragment.onOptionsItemSelected(item);
    }



    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Logic to hide the logo in landscape mode only for non-Onyx devices
        if (getView() != null && !ProductFlavor.matches(ProductFlavor.ONYX) && getView().findViewById(R.id.product_logo) != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getView().findViewById(R.id.product_logo).setVisibility(View.GONE);
            } else {
                getView().findViewById(R.id.product_logo).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Automatically creates the DeviceListFragment for this app if this is a tablet
        if(Util.isTablet(getActivity()) && !isDemoModel()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            // Adds the list only if it is absent or detached, so re-creating the view of this
            // retained fragment never stacks a second list; all four animations are zeroed so it
            // appears without a transition.
            if (fm.findFragmentByTag("device_list") == null || !fm.findFragmentByTag("device_list").isAdded()) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.setCustomAnimations(0,0,0,0);

                // getDeviceListFragment is provided so we can supply our own list fragment for a product
                ft.add(R.id.fragment_container, getDeviceListFragment(), "device_list");
                ft.commit();
            }
        }

        // Add the indicator dots for the pager
        ViewGroup indicator = (ViewGroup) getView().findViewById(R.id.indicator_container);
        // One dot per page. Each dot gets half the dot size as its left and right margin; with an
        // 8 px dot size, that is a 4 px margin each side and an 8 px gap between neighbouring
        // dots.
        int count = getChildFragments().length;
        for (int i = 0; i < count; i++) {
            IndicatorView view = new IndicatorView(getActivity());
            int size = getResources().getDimensionPixelSize(R.dimen.indicator_dot_size);
            LinearLayout.LayoutParams params;

            // The center view is a home button for the thermostat, so we make it bigger and add a click listener
            if (i == 2) {
                view.setIsHome(true);
                // The home dot is a fixed 25 dp, converted to pixels for the current density, and
                // does not use the dimension resource.
                int homeSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 25,  getResources().getDisplayMetrics());
                params = new LinearLayout.LayoutParams(homeSize, homeSize);
                view.setOnClickListener(new HomeClick());
            } else {
                params = new LinearLayout.LayoutParams(size, size);
            }
            params.setMargins(size/2, 0, size/2, 0);
            view.setLayoutParams(params);
            indicator.addView(view);
        }

        if(!Util.isTablet(getActivity())) {
            // Phones block interaction until onModelUpdate sees a ZnStat1 property, which is when
            // the controls have data to act on.
            setAllowInteraction(false);
        }

        // Without a device the pager is left unbuilt here; initializePageViewer is public, so it
        // can be called again once a device is available.
        if (getModel().device != null || isDemoModel()) {
            initializePageViewer();
        }
    }

    public boolean isDemoModel()
    {
        // The demo model takes separate paths throughout: it has no tablet device list and always
        // returns to the back-stack root.
        return getModel() instanceof UTTStatDemoModel;
    }

    /**
     * Safe to call more than once: it replaces the adapter and clears old listeners before adding
     * a new one, so page changes never fire twice.
     */
    public void initializePageViewer()
    {
        if (getView() != null) {
            mPager = (ViewPager) getView().findViewById(R.id.view_pager);

            // If we cannot get the pager, we must automatically return because something has gone wrong
            if (mPager == null) {
                hideLoading();
                return;
            }

            // Uses the child fragment manager so the pages belong to this fragment and go away
            // with it; the PageChangeListener looks pages up in the same manager.
            FragmentPagerAdapter adapter = new FragmentAdapter(getChildFragmentManager(), this, getChildFragments());
            adapter.notifyDataSetChanged();
            mPager.setAdapter(adapter);

            // Defaults to the home page; the "current_view" argument overrides it, for example 4
            // opens on the mode page.
            int currentView = 2;
            if (getArguments() != null) {
                currentView = getArguments().getInt("current_view", 2);
            }

            // The page index for the home view is 2
            mPager.setCurrentItem(currentView, false);

            mPager.clearOnPageChangeListeners();
            mPager.addOnPageChangeListener(new PageChangeListener(adapter, this));

            // Immediately cache device properties once the page viewer has been initialized
            if (!mIsDeviceSetup) {
                // Only the first initialization runs the setup chain; handleSetupComplete and
                // setIsDeviceSetup set the flag that skips it afterwards.
                cacheDeviceProperties();
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        if (getView() != null) {

            // For the TOTALINE flavor on tablets, returning to a device whose model is not polling
            // runs the setup chain again so cached values are fresh.
            if ((getModel().device != null || isDemoModel()) && BuildConfig.FLAVOR.equals(ProductFlavor.TOTALINE) && Util.isTablet(getActivity()) && !getModel().isPolling()) {
                cacheDeviceProperties();
            }

            // NEEDS TO BE DONE TO HOLD CUSTOM ACTION BAR LAYOUT
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(false);
                // The custom view is set again on every resume and its click listeners are
                // rebound, because the activity's action bar may have been changed by other
                // screens in the meantime.
                actionBar.setCustomView(R.layout.device_action_bar);
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.getCustomView().findViewById(R.id.device_alert_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openFragment(new DeviceAlertsFragment(), "device_alerts", false);
                    }
                });
                actionBar.getCustomView().findViewById(R.id.device_connection_status).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String message;
                        // LAN mode takes precedence over cloud status; otherwise the device counts
                        // as connected only when it exists and reports exactly "Online".
                        if (UTModel.isLanModeEnabled) {
                            message = getString(R.string.connection_status_lan);
                        } else if (getModel().getDevice() != null && getModel().connectionStatus.equals("Online")) {
                            message = getString(R.string.connection_status_connected);
                        } else {
                            message = getString(R.string.connection_status_disconnected);
                        }

                        AlertDialog.Builder builder =  new AlertDialog.Builder(getActivity());
                        builder.setTitle(R.string.connection_status_title);
                        builder.setMessage(message);
                        builder.setPositiveButton(R.string.dialog_positive_button, null);
                        openDialog(builder);
                    }
                });
                actionBar.getCustomView().findViewById(R.id.device_menu_button).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // On phones, leaving this fragment cancels the device polling
                        if (!Util.isTablet(getActivity()) && getModel() != null) {
                            // Stopping polling must happen before the back-stack pop so the model
                            // does not keep updating a screen that is leaving.
                            getModel().stop();
                        }

                        if (Util.isTablet(getActivity()) && !isDemoModel()) {
                            DeviceListFragment deviceList = (DeviceListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("device_list");
                            if (deviceList.isHidden()) {
                                deviceList.showList();
                            } else {
                                deviceList.hideList();
                            }
                        } else {
                            if (isDemoModel()) {
                                popBackTo(null);
                            }
                            else {
                                popBackTo("device_list");
                            }
                        }
                    }
                });
            }

            // The logo is hidden for ONYX in every orientation and for other flavors in landscape,
            // matching the rule in onConfigurationChanged.
            if ((ProductFlavor.matches(ProductFlavor.ONYX) || getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) && getView().findViewById(R.id.product_logo) != null) {
                getView().findViewById(R.id.product_logo).setVisibility(View.GONE);
            }

            // A null action refreshes the action bar from the current model without hiding the
            // loading indicator, except in the demo model.
            onModelUpdate(null);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Stops the banner runnable so it does not keep posting while the fragment is not visible.
        stopBannerInterval();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        if(Util.isTablet(getActivity()) && !isDemoModel()) {
            FragmentManager fm = getActivity().getSupportFragmentManager();

            FragmentTransaction ft = fm.beginTransaction();
            ft.setCustomAnimations(0,0,0,0);

            // Removes every fragment tagged "device_list", not just the first, so the list added
            // in onActivityCreated does not outlive this screen.
            List<Fragment> fragments = fm.getFragments();
            for (Fragment fragment : fragments) {
                if (fragment != null && fragment.getTag() != null && fragment.getTag().equals("device_list")) {
                    ft.remove(fragment);
                }
            }

            // Only commit while the activity is not finishing
            if (!getActivity().isFinishing())
                ft.commitAllowingStateLoss();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saving the current pager view to return to same view on application resume
        if (mPager != null) {
            outState.putInt("current_view", mPager.getCurrentItem());
        }
    }

    @Override
    public void onModelUpdate(String action) {

        // Model callbacks can arrive after the view is gone or before a model exists; both cases
        // are ignored.
        if (getView() == null || getModel() == null) {
            return;
        }

        // Update the banner value, used for home screen label flipping
        if (getModel().Banner != null) {
            // Banner is a bitmask; getHomeBannerLabels reads bits 1, 2, 4, 8, 16 and 32 from it to
            // choose which labels rotate on the home page.
            mBannerValue = getModel().Banner.datapoint.nValue().intValue();
        }

        if (getModel().ZnStat1 != null) {
            setAllowInteraction(true);
        }

        // Any named action means fresh data arrived from the model, so the loading indicator set
        // up by cacheDeviceProperties can be hidden.
        if (action != null || isDemoModel()) {
            hideLoading();
        }

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            View actionBarView = actionBar.getCustomView();

            // The title depends on the current page, so it is only set once the pager exists
            if (mPager != null) {
                setTitle(false);
            }

            // wifi Icons for Green/Blue/Red
              int imageResource = R.drawable.wireless_icon_green;
            if (UTModel.isLanModeEnabled) {
                imageResource = R.drawable.wireless_icon_blue;
            } else {
                if (getModel().getDevice() == null || !getModel().connectionStatus.equals("Online")) {
                    imageResource = R.drawable.wireless_icon_red;
                }
            }

            ((ImageButton)actionBarView.findViewById(R.id.device_connection_status)).setImageResource(imageResource);

            // A missing ZnStat1 is treated as 0, which falls through every bit test to the cleared
            // icon.
            long znStat1;

            if (getModel().ZnStat1 != null) {
                znStat1 = getModel().ZnStat1.datapoint.nValue().longValue();
            } else {
                znStat1 = 0;
            }

            ImageView statusImage = (ImageView) actionBarView.findViewById(R.id.device_zone_status);
            // FAN OR CIRCULATE
            if ((UTTStatModel.ZnStat1Enum.ZnStat1Fan.getValue() &  znStat1) > 0 && (UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue() & znStat1) <= 0) {
                statusImage.setImageResource(R.drawable.fan_status_icon);
                startAlphaAnimation(statusImage);
            }
            // HEAT
            else if ((UTTStatModel.ZnStat1Enum.ZnStat1Heat.getValue() & znStat1) > 0) {
                if ((UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue() & znStat1) > 0) {
                    statusImage.setImageResource(R.drawable.heat_status_icon);
                    startAlphaAnimation(statusImage);
                } else {
                    statusImage.setAnimation(null);
                    statusImage.setImageResource(R.drawable.heat_status_icon);
                }
            }
            // COOL
            else if ((UTTStatModel.ZnStat1Enum.ZnStat1Cool.getValue() & znStat1) > 0) {
                if ((UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue() & znStat1) > 0) {
                    statusImage.setImageResource(R.drawable.cool_status_icon);
                    startAlphaAnimation(statusImage);
                } else {
                    statusImage.setAnimation(null);
                    statusImage.setImageResource(R.drawable.cool_status_icon);
                }
            }
            // OFF
            else {
                statusImage.setAnimation(null);
                statusImage.setImageDrawable(null);
            }

            final ImageButton alertBtn = (ImageButton)actionBarView.findViewById(R.id.device_alert_button);

            final Bundle args = new Bundle();
            final AylaDatapoint datapoint;

            // Fault takes precedence over SysEvent: a non-empty fault value hides any system
            // event. The arguments carry its time, title and an alert_type of 1 (0 for a system
            // event), which the detail screen receives.
            if (getModel().Fault != null && getModel().Fault.datapoint.value() != null && !getModel().Fault.datapoint.value().isEmpty()) {
                datapoint = getModel().Fault.datapoint;
                args.putString("alert_time", getModel().Fault.datapoint.createdAt());
                args.putString("alert_title", getModel().Fault.datapoint.sValue());
                args.putInt("alert_type", 1);
                alertBtn.setImageResource(R.drawable.alert_icon_1);
                alertBtn.setVisibility(View.VISIBLE);
            } else if (getModel().SysEvent != null && getModel().SysEvent.datapoint.value() != null && !getModel().SysEvent.datapoint.value().isEmpty()) {
                datapoint = getModel().SysEvent.datapoint;
                args.putString("alert_time", getModel().SysEvent.datapoint.createdAt());
                args.putString("alert_title", getModel().SysEvent.datapoint.sValue());
                args.putInt("alert_type", 0);
                alertBtn.setImageResource(R.drawable.alert_icon_2);
                alertBtn.setVisibility(View.VISIBLE);
            }
            else {
                datapoint = null;
                alertBtn.setVisibility(View.GONE);
                alertBtn.setImageResource(0);
            }

            // The listener is replaced on every update, so a click always uses the datapoint and
            // arguments from the latest model state.
            alertBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        SimpleDateFormat utcFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        utcFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        SimpleDateFormat localFormat = new SimpleDateFormat("M'.'dd'.'yy' | 'h':'mm' 'a", Locale.US);
                        localFormat.setTimeZone(TimeZone.getDefault());
                        // Parses the stored UTC "yyyy-MM-dd'T'HH:mm:ss'Z'" time and writes it back
                        // in the device time zone as month.day.year | hour:minute AM/PM. The
                        // shared Bundle is changed in place, so on a second click before the next
                        // model update the value is already local; parsing then throws, the
                        // exception is caught, and the local string is kept.
                        Date date = utcFormat.parse(args.getString("alert_time"));
                        args.putString("alert_time", localFormat.format(date));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    DeviceAlertDetailFragment fragment = new DeviceAlertDetailFragment();
                    fragment.setDatapoint(datapoint);
                    fragment.setArguments(args);
                    openFragment(fragment, "device_alert_detail", false);

                }
            });
        }
    }

    /**
     * Starts a pulse only when the view has no animation, so repeated model updates do not restart
     * it. Opacity goes from 1.0 to 0.35 in 1000 ms and reverses, a two-second cycle that repeats
     * until setAnimation(null) clears it.
     */
    private void startAlphaAnimation(View view) {
       if (view.getAnimation() == null) {
           AlphaAnimation pulse = new AlphaAnimation(1.0f, 0.35f);
           pulse.setRepeatMode(Animation.REVERSE);
           pulse.setRepeatCount(Animation.INFINITE);
           pulse.setDuration(1000);
           view.startAnimation(pulse);
       }
    }

    /**
     * Assumes mPager is set; onModelUpdate checks this before calling. Page indices 0, 1, 3 and 4
     * get fixed titles, and the animate flag makes the text slide when the change comes from a
     * swipe.
     */
    private void setTitle(boolean animate) {
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
        if (actionBar != null) {
            View actionBarView = actionBar.getCustomView();
            if (actionBarView != null) {
                String text = "";
                int page = mPager.getCurrentItem();

                // Leaving the home page must stop the banner; otherwise its runnable would keep
                // overwriting the title of the new page.
                if (page != 2) {
                    stopBannerInterval();
                }

                if (page == 0) {
                    text = getString(R.string.device_settings_actionbar_title);
                } else if (page == 1) {
                    text = getString(R.string.device_fan_actionbar_title);
                } else if (page == 2) {
                    // The home page title is driven by the banner interval
                    if (!mBannerIntervalRunning) {
                        startBannerInterval();
                    }
                    // Returns without setting text because the banner runnable writes the home
                    // title itself, starting on its first tick which is posted with no delay.
                    return;
                } else if (page == 3) {
                    text = getString(R.string.device_thermostat_actionbar_title);
                } else if (page == 4) {
                    text = getString(R.string.device_mode_actionbar_title);
                }

                ((SlidingTextView)actionBarView.findViewById(R.id.action_bar_title)).setText(text, animate);
            }
        }
    }

    /**
     * Builds the labels in a fixed order from the banner bits: bit 1 outside temperature, 4 heat,
     * 8 cool, 16 fan, 32 humidity. For example, a banner value of 13 (1+4+8) gives the outside
     * temperature, heat and cool labels. The heat, cool, fan and humidity branches read their
     * properties without null checks, so those properties must exist whenever their bit is set.
     */
    private ArrayList<String> getHomeBannerLabels() {
        ArrayList<String> labels = new ArrayList<>();

        if (getModel() != null) {
            // OUTSIDE TEMPERATURE
            if ((mBannerValue & 1) > 0) {
                if (getModel().ODTmp != null && getModel().ODTmp.datapoint != null) {
                    if (getModel().ODTmp.datapoint.nValue().intValue() == 128 || getModel().ODTmp.datapoint.nValue().intValue() == -128) {
                        // If the outdoor temp property returns 128 (N/A), then we use the fallback property
                        if (getModel().ODTmpServer != null && getModel().ODTmpServer.datapoint.nValue().intValue() >= -60 && getModel().ODTmpServer.datapoint.nValue().intValue() <= 127) {
                            int temperature =  getModel().ODTmpServer.datapoint.nValue().intValue();

                            if (getModel().isCelsiusEnabled()) {
                                temperature = (int) UTTempSetpoint.fahrenheitToCelcius(temperature);
                            }
                            labels.add(getString(R.string.device_temperature_actionbar_title, temperature + "°"));
                        } else {
                            labels.add(getString(R.string.device_temperature_actionbar_title, "N/A"));
                        }
                    } else {

                        int temperature = getModel().ODTmp.datapoint.nValue().intValue();
                        String temp = "N/A";
                        if (temperature != -128) {
                            if (getModel().isCelsiusEnabled()) {
                                temp = (int) UTTempSetpoint.fahrenheitToCelcius(temperature) + "°";
                            } else {
                                temp = temperature + "°";
                            }
                        }

                        labels.add(getString(R.string.device_temperature_actionbar_title, temp));
                    }
                }
                else {
                    labels.add(getString(R.string.device_temperature_actionbar_title, "N/A"));
                }
            }

            // OUTSIDE HUMIDITY
            if ((mBannerValue & 2) > 0) {
            }

            // HEAT TEMP
            if ((mBannerValue & 4) > 0) {
                labels.add(getHeatString(getModel().HtStpt1.datapoint.nValue().intValue()));
            }

            // COOL TEMP
            if ((mBannerValue & 8) > 0) {
                labels.add(getCoolString(getModel().ClStpt1.datapoint.nValue().intValue()));
            }

            // Fan Status
            if ((mBannerValue & 16) > 0) {
                labels.add(getFanString(getModel().ZnStat1.datapoint.nValue().intValue()));
            }

            // INSIDE HUMIDITY
            if ((mBannerValue & 32) > 0) {
                labels.add(getIndoorHumidityString(getModel().Hum1.datapoint.nValue().intValue()));
            }
        }
        return labels;
    }

    // USED FOR HOME SCREEN BANNER BUILDING
    private String getHeatString(int temperature) {
        if (getModel().isCelsiusEnabled()) {
            // Celsius values keep one decimal; Fahrenheit values print as whole numbers, so 68
            // becomes "HEAT 68°".
            return String.format(Locale.getDefault(), "HEAT %.1f°", UTTempSetpoint.fahrenheitToCelcius(temperature));
        }
        return String.format(Locale.getDefault(), "HEAT %1d°", temperature);
    }

    private String getCoolString(int temperature) {
        if (getModel().isCelsiusEnabled()) {
            return String.format(Locale.getDefault(), "COOL %.1f°", UTTempSetpoint.fahrenheitToCelcius(temperature));
        }
        return String.format(Locale.getDefault(), "COOL %1d°", temperature);
    }

    private String getFanString(int znStat) {
        if ((UTTStatModel.ZnStat1Enum.ZnStat1Fan.getValue() & znStat) > 1 || (UTTStatModel.ZnStat1Enum.ZnStat1Active.getValue() & znStat) > 1) {
            return "FAN ON";
        }
        return "FAN OFF";
    }

    private String getIndoorHumidityString(int humidity) {
        // The doubled percent sign prints a literal %, so 45 becomes "HUMIDITY 45%".
        return String.format(Locale.getDefault(), "HUMIDITY %1d%%", humidity);
    }

    /**
     * Resets to the first label and posts the first tick at once; each tick reschedules itself
     * after 3000 ms, so three labels show in the order 0, 1, 2, 0 and so on.
     */
    private void startBannerInterval() {
        mBannerIntervalRunning = true;
        mBannerLabel = 0;

        // Cycles through the banner labels every 3 seconds
        mBannerHandler.postDelayed(
                new Runnable() {
                    public void run() {
                        // Stops the cycle when the view is gone or the heat setpoint property is
                        // missing. It also stops when no banner bit produces a label, which clears
                        // the running flag so a later setTitle call can try again.
                        if (getView() == null || getModel().HtStpt1 == null) {
                            stopBannerInterval();
                            return;
                        }

                        // The labels are rebuilt on every tick, so changes to the banner value or
                        // to temperatures show up on the next rotation without restarting the
                        // interval.
                        ArrayList<String> labels = getHomeBannerLabels();

                        if (labels.size() == 0) {
                            stopBannerInterval();
                            return;
                        }

                        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                        if (actionBar != null) {
                            // The banner value may have dropped labels since the last tick.
                            if (mBannerLabel >= labels.size()) {
                                mBannerLabel = 0;
                            }
                            ((SlidingTextView)actionBar.getCustomView().findViewById(R.id.action_bar_title)).setText(labels.get(mBannerLabel), true);
                            mBannerLabel = mBannerLabel + 1 >= labels.size() ? 0 : mBannerLabel + 1;
                            // The repost happens only when an action bar exists. Without one the
                            // cycle ends while mBannerIntervalRunning stays true, so setTitle will
                            // not start another.
                            mBannerHandler.postDelayed(this, 3000);
                        }
                    }
                }, 0);
    }

    private void stopBannerInterval() {
        mBannerIntervalRunning = false;
        // A null token removes every pending callback on this handler, which covers the single
        // self-reposting banner runnable.
        mBannerHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Creates pages by reflection from the class array; the count always equals the number of
     * indicator dots added in onActivityCreated.
     */
    private static class FragmentAdapter extends FragmentPagerAdapter {
        WeakReference<DeviceFragmentAbstract> mFragment;
        Class<?>[] mItems;

        public FragmentAdapter(FragmentManager fm, DeviceFragmentAbstract fragment, Class<?>[] pages) {
            super(fm);

            mFragment = new WeakReference<>(fragment);
            mItems = pages;
        }

        @Override
        public int getCount() {
            return mItems.length;
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment = null;
            try {
                // The cast and newInstance call require a public no-argument Fragment constructor;
                // if access or instantiation fails, the stack trace is printed and null is
                // returned to the pager.
                fragment = (Fragment) mItems[position].newInstance();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            }
            return fragment;
        }
    }

    private static class PageChangeListener implements ViewPager.OnPageChangeListener {

        FragmentPagerAdapter mAdapter;
        /**
         * Held weakly so a listener still attached to the pager does not keep a destroyed fragment
         * in memory; every callback checks for null first.
         */
        WeakReference<Fragment> mFragment;

        PageChangeListener(FragmentPagerAdapter adapter, Fragment fragment) {
            mAdapter = adapter;
            mFragment = new WeakReference<>(fragment);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {

            // The dot whose index equals the selected position becomes active and all others
            // inactive, so dots and pages must stay in the same count and order.
            if (mFragment.get() != null && mFragment.get().getView() != null) {
                ViewGroup indicator = (ViewGroup) mFragment.get().getView().findViewById(R.id.indicator_container);
                int count = indicator.getChildCount();
                for (int i = 0; i < count; i++) {
                    IndicatorView view = ((IndicatorView) indicator.getChildAt(i));
                    view.setIsActive((i == position));
                }

                ((DeviceRootFragment) mFragment.get()).setTitle(true);

                // The page the pager holds, under the tag FragmentPagerAdapter gives it.
                Fragment page = mFragment.get().getChildFragmentManager().findFragmentByTag(
                        "android:switcher:" + R.id.view_pager + ":" + mAdapter.getItemId(position));
                // FragmentPagerAdapter tags each page with the pager view id and its item id,
                // which by default is the position. A page is missing when it has not been created
                // yet, and only then is the focus call skipped; every page must be a
                // DeviceFragmentAbstract for the cast.
                if (page != null) {
                    ((DeviceFragmentAbstract) page).onViewPagerFocus();
                }
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }

    private class HomeClick implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Animates back to index 2, the home page, and the page listener then updates the dots
            // and title.
            mPager.setCurrentItem(2, true);
        }
    }

    // SETUP FUNCTIONALITY

    public void setIsDeviceSetup(boolean loaded) {
        // Setting true before the pager is built makes initializePageViewer skip the
        // property-caching setup chain.
        mIsDeviceSetup = loaded;
    }

    private void cacheDeviceProperties() {
        // Entry point of the setup chain. Success finishes setup directly. An error on an Online
        // device moves to refreshNewDevice; an error on any other device explains that more setup
        // is needed and leaves the device on confirmation.
        showLoading();
        getModel().cacheAllDevicePropertiesValidateRequiredProperties(getModel().allProperties(), new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    public void run() {
                        handleSetupComplete();
                    }
                })
                .setOnError(new AylaRunnable() {
                    public void run() {
                        // If the device is online, flag it for new datapoints and try the setup again
                        if (getModel().device.connectionStatus.equals("Online")) {
                            refreshNewDevice();
                        }
                        else {
                            hideLoading();
                            android.support.v7.app.AlertDialog.Builder infoAlert =  new android.support.v7.app.AlertDialog.Builder(getActivity());
                            infoAlert.setMessage(getString(R.string.error_device_requires_additional_setup));
                            infoAlert.setPositiveButton(getString(R.string.dialog_positive_button), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showPreviousView();
                                }
                            });
                            openDialog(infoAlert);
                        }
                    }
                }));
    }

    // Flags the device for retrieval of new datapoints
    private void refreshNewDevice() {
        // Writes the value 2 to the Con2ACS property. Errors retry at once with no delay until
        // mRetries reaches mMaxRetries, and then a dialog offers a retry that resets the counter.
        // Success resets the counter so the confirmation phase gets its own full budget.
        showLoadingWithMessage(R.string.device_setup_message_setting_up);
        AylaDatapoint dp = new AylaDatapoint();
        dp.nValue(2);
        getModel().setProperty(getModel().Con2ACS, dp, new AylaHandler(this)
                .setOnSuccess(new AylaRunnable() {
                    public void run() {
                        mRetries = 0;
                        confirmNewDeviceProperties();
                    }
                })
                .setOnError(new AylaRunnable() {
                    public void run() {
                        if (mRetries < mMaxRetries) {
                            mRetries++;
                            refreshNewDevice();
                        } else {
                            hideLoading();
                            android.support.v7.app.AlertDialog.Builder builder =  new android.support.v7.app.AlertDialog.Builder(getActivity());
                            builder.setMessage(AylaErrors.getError(4003));
                            builder.setNeutralButton(getString(R.string.dialog_positive_button), null);
                            builder.setPositiveButton(getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mRetries = 0;
                                    refreshNewDevice();
                                }
                            });
                            openDialog(builder);
                        }
                    }
                }));
    }

    /**
     * Runs again every 10 seconds after an error, up to mMaxRetries extra times (about a minute of
     * waiting with the default of 6). Both buttons on the final failure dialog only dismiss it.
     */
    private void confirmNewDeviceProperties() {
        // To make sure we don't send in a request after the fragment has been detached or removed
        if (isAdded()) {
            showLoadingWithMessage(R.string.device_setup_message_setting_up);
            getModel().cacheAllDevicePropertiesValidateRequiredProperties(getModel().allProperties(), new AylaHandler(this)
                    .setOnSuccess(new AylaRunnable() {
                        public void run() {
                            hideLoading();
                            handleSetupComplete();
                        }
                    })
                    .setOnError(new AylaRunnable() {
                        public void run() {
                            // retry after a delay, up to mMaxRetries times
                            if (mRetries < mMaxRetries) {
                                mRetries++;
                                Handler handler = new Handler(Looper.getMainLooper());
                                final Runnable runnable = new Runnable() {
                                    public void run() {
                                        confirmNewDeviceProperties();
                                    }
                                };
                                handler.postDelayed(runnable, 10000);
                            } else {
                                hideLoading();
                                android.support.v7.app.AlertDialog.Builder builder =  new android.support.v7.app.AlertDialog.Builder(getActivity());
                                builder.setTitle(getString(R.string.device_setup_failure_title));
                                builder.setMessage(getString(R.string.device_setup_failure));
                                builder.setPositiveButton(getString(R.string.dialog_positive_button), null);
                                builder.setNeutralButton(getString(R.string.dialog_continue), null);
                                openDialog(builder);
                            }
                        }
                    }));
        }
    }

    private void handleSetupComplete() {
        // The flag is set before polling starts so any later initializePageViewer call does not
        // run setup again.
        mIsDeviceSetup = true;
        getModel().start();
        checkServiceSetup();
    }

    private void checkServiceSetup() {
        // A stored entry keyed by the device serial number means service setup for this device was
        // left unfinished, so the retry screen opens over this one.
        SharedPreferences prefs = getActivity().getSharedPreferences("com.zendara.TotalineEZ3", Context.MODE_PRIVATE);
        if (prefs.contains(getModel().device.dsn)) {
            openFragment(new DeviceServiceEditRetryFragment(), "device_service_edit", false);
        }
    }

    private void showPreviousView() {

        // Leaving this device cancels its polling
        if (getModel() != null) {
            // Stops polling before leaving. On tablets it only reveals the list (the device screen
            // stays), while phones and the demo pop the back stack.
            getModel().stop();
        }

        if (Util.isTablet(getActivity()) && !isDemoModel()) {
            DeviceListFragment deviceList = (DeviceListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("device_list");
            if (deviceList.isHidden()) {
                deviceList.showList();
            }
        } else {
            if (isDemoModel()) {
                popBackTo(null);
            }
            else {
                popBackTo("device_list");
            }
        }
    }

}
