package com.rensadex.Onyx;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mitenia.aaml.AylaDatapoint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The {@code DeviceAlertsFragment} class manages the Device Alert view
 */
public class DeviceAlertsFragment extends DeviceFragmentAbstract {

    /**
     * Both stay null until the model first supplies datapoints; while both are null, onResume
     * shows the loading state. Membership in mSysEvents decides whether a row is drawn and opened
     * as a sys event or as a fault.
     */
    private ArrayList<AylaDatapoint> mSysEvents;
    private ArrayList<AylaDatapoint> mFaultEvents;

    private AlertAdapter mAdapter;

    /**
     * Used in the device's default time zone. Shows the month without padding, a two-digit day and
     * year, then 12-hour time with an AM/PM marker.
     */
    public static final String ALERT_DATE_FORMAT = "M'.'dd'.'yy' | 'h':'mm' 'a";
    /**
     * The 'Z' is quoted, so it is matched as a literal and carries no zone. The zone comes from
     * whatever the formatter is set to.
     */
    public static final String ALERT_DATATAPOINT_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Keeps this instance and its cached event lists across configuration changes, so onResume
        // can redraw them right away instead of showing the loading state.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        return inflater.inflate(R.layout.device_alerts_fragment, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if(getView() != null) {

            // Set up the ActionBar. If it exists, show the alerts title instead of the custom view
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(R.string.device_alerts_actionbar_title);
                actionBar.setDisplayShowCustomEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }

            // Tablet title bar fixes
            if (Util.isTablet(getActivity())) {
                getActivity().getWindow().setBackgroundDrawableResource(R.color.brand_color_primary);
            }

            // Set the adapter for our list
            ListView view = (ListView)getView().findViewById(R.id.alert_list_view);
            mAdapter = new AlertAdapter(getActivity());
            view.setAdapter(mAdapter);
            view.setOnItemClickListener(new AlertClick());

            OnyxApplication.trackView("Alerts");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Populate list view if applicable
        if( mSysEvents == null && mFaultEvents == null) {
            showLoading();
        } else {
            populateList();
        }

        // Fetch alerts; populate the list once they arrive
        getModel().getAlerts( new AylaHandler(this).setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                hideLoading();
            }
        }).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                populateList();
            }
        }));
    }

    /**
     * Populates the list with alerts
     */
    private void populateList() {

        if( getView() != null ) {
            TextView emptyView = (TextView)getView().findViewById(R.id.empty_view);
            // Shown by default and hidden only once at least one alert is added below.
            emptyView.setVisibility(View.VISIBLE);

            // Holds at most ten sys events and ten fault events, so at most twenty rows.
            ArrayList<AylaDatapoint> dataToAdd = new ArrayList<>();

            // Setup data for sys events view
            // Reversed so the scan takes entries from the end of the model's array first.
            if( getModel().SysEvent.datapoints != null ) {
                mSysEvents = new ArrayList<>(Arrays.asList(getModel().SysEvent.datapoints));
                Collections.reverse(mSysEvents);
            }

            // If the model has no sys event datapoints, the list from the previous pass is kept
            // and scanned again.
            if( mSysEvents != null ) {
                int evaluatedEvents = 0;

                for( AylaDatapoint event : mSysEvents ) {
                    // Entries with an empty value are skipped and do not count toward the limit of
                    // ten.
                    if( !event.value().isEmpty() ) {
                        dataToAdd.add(event);
                        evaluatedEvents++;

                        if( evaluatedEvents == 10 )
                            break;
                    }
                }
            }

            // Setup data for fault events view
            if( getModel().Fault.datapoints != null ) {
                mFaultEvents = new ArrayList<>(Arrays.asList(getModel().Fault.datapoints));
                Collections.reverse(mFaultEvents);
            }

            // Follows the same rules as the sys events: the previous list is kept when the model
            // has none, and at most ten non-empty entries are taken from the end.
            if( mFaultEvents != null ) {
                int evaluatedEvents = 0;

                for( AylaDatapoint event : mFaultEvents ) {
                    if( !event.value().isEmpty() ) {
                        dataToAdd.add(event);
                        evaluatedEvents++;

                        if( evaluatedEvents == 10 )
                            break;
                    }
                }
            }

            // Sorts newest first, since rhs is compared to lhs and a later lhs date gives a
            // negative result. A new formatter is built for each comparison. If either date fails
            // to parse, the pair counts as equal.
            mAdapter.setComparator( new Comparator<AylaDatapoint>() {
                @Override
                public int compare( AylaDatapoint lhs, AylaDatapoint rhs ) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(ALERT_DATATAPOINT_FORMAT, Locale.US);

                    try {
                        Date lhsDate = dateFormat.parse( lhs.createdAt() );
                        Date rhsDate = dateFormat.parse( rhs.createdAt() );
                        return rhsDate.compareTo( lhsDate );
                    } catch( ParseException e ) {
                        e.printStackTrace();
                    }

                    return 0;
                }
            });

            mAdapter.setData(dataToAdd);

            // Display the empty view if necessary
            if( dataToAdd.size() == 0 ) {
                emptyView.setVisibility(View.VISIBLE);
            } else {

                // There are two views on the screen at once on a tablet, set fragment for first view if applicable
                if (Util.isTablet(getActivity())) {
                    // On a tablet the list and detail pane share the screen, so the first row is
                    // clicked in code to fill the detail pane. getView(0, null, null) inflates a
                    // fresh row whose tag holds the AlertViewHolder that onItemClick reads its
                    // title and time from.
                    ListView view = (ListView) getActivity().findViewById(R.id.alert_list_view);
                    view.performItemClick(mAdapter.getView(0, null, null), 0, 0);
                }

                emptyView.setVisibility(View.GONE);
            }

            hideLoading();
        }
    }

    /**
     * Returns an instance of the alert detail fragment.
     * @return An instance of the alert detail fragment.
     */
    public DeviceAlertDetailFragment getAlertDetailFragment() {
        return new DeviceAlertDetailFragment();
    }

    private class AlertClick implements AdapterView.OnItemClickListener {

        /**
         * Callback method to be invoked when an item in this AdapterView has
         * been clicked.
         * <p/>
         * Implementers can call getItemAtPosition(position) if they need
         * to access the data associated with the selected item.
         *
         * @param parent   The AdapterView where the click happened.
         * @param view     The view within the AdapterView that was clicked (this
         *                 will be a view provided by the adapter)
         * @param position The position of the view in the adapter.
         * @param id       The row id of the item that was clicked.
         */
        public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {

            // Extract the datapoint information and find out if the alert is type sys event or fault
            AylaDatapoint datapoint = (AylaDatapoint)parent.getAdapter().getItem(position);
            AlertViewHolder alertViewHolder = (AlertViewHolder)view.getTag();
            // 0 marks a sys event and 1 a fault. The check uses the datapoint's equals against
            // mSysEvents.
            int datapointType = mSysEvents != null && mSysEvents.contains(datapoint)? 0 : 1;

            // Populate bundle
            Bundle bundle = new Bundle();
            // Passes the local time and title already formatted in the row, not the raw datapoint
            // values.
            bundle.putString( "alert_time", alertViewHolder.time.getText().toString() );
            bundle.putString( "alert_title", alertViewHolder.title.getText().toString() );
            bundle.putInt( "alert_type", datapointType );

            // Create alert detail fragment and set the corresponding properties before we pass it off to the next view
            DeviceAlertDetailFragment detailFragment = getAlertDetailFragment();
            detailFragment.setDatapoint(datapoint);
            detailFragment.setArguments(bundle);

            // If we're displaying this on a tablet, set the colored background for the selected alert
            if (Util.isTablet(getActivity())) {
                AlertAdapter adapter = (AlertAdapter)parent.getAdapter();
                // Stored so getView highlights this row on the next redraw.
                adapter.setSelected(position);

                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                // replace leaves only this detail fragment in the container.
                transaction.replace(R.id.alert_detail_cont, detailFragment, "device_alert_detail");
                transaction.commit();
            } else {
                openFragment(detailFragment, "device_alert_detail", false);
            }
        }
    }


    private class AlertAdapter extends CustomAdapter<AylaDatapoint> {

        public AlertAdapter( Context context ) {
            super(context);
        }

        @Override
        public int getCount() {
            return super.getCount();
        }

        /**
         * Get a View that displays the data at the specified position in the data set. You can either
         * create a View manually or inflate it from an XML layout file. When the View is inflated, the
         * parent View (GridView, ListView...) will apply layout parameters using measure(int, int)
         * before adding the View to the hierarchy.<br><br>
         * <br/>
         * Note: Making sure the this method uses the convertView is very important. If not done,
         * there will be a lagging effect when scrolling and rendering lots of views.
         *
         * @param position    The position of the item within the adapter's data set of the item whose view
         *                    we want.
         * @param convertView The old view to reuse, if possible. Note: You should check that this view is
         *                    non-null and of an appropriate type before using. If it is not possible to convert
         *                    this view to display the correct data, this method can create a new view.
         * @param parent      The parent that this view will eventually be attached to
         * @return A View corresponding to the data at the specified position.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {

            AlertViewHolder viewHolder;

            // A given convertView is reused, and its AlertViewHolder tag avoids repeating the
            // findViewById lookups.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.list_item_alert, parent, false);
                viewHolder = new AlertViewHolder();
                viewHolder.icon = (ImageView)convertView.findViewById(R.id.alert_list_item_icon);
                viewHolder.title = (TextView)convertView.findViewById(R.id.alert_list_item_title);
                viewHolder.time = (TextView)convertView.findViewById(R.id.alert_list_item_time);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AlertViewHolder)convertView.getTag();
            }

            // Highlight the selected row, otherwise use the default selector background
            if(getSelected() == position) {
                convertView.setBackgroundColor(getContext().getResources().getColor(R.color.brand_color_secondary));
            } else {
                convertView.setBackground(getContext().getResources().getDrawable(R.drawable.list_item_selector));
            }

            // Create alert sys event label and set corresponding image
            AylaDatapoint datapoint = getItem(position);

            // If we're dealing with a sys event, set the image and color to that of a sys event alert. Otherwise, set as a fault alert.
            if (mSysEvents != null && mSysEvents.contains(datapoint)) {
                // Acknowledged alerts are drawn at half opacity. Alpha is set in both branches
                // because recycled rows keep their previous value.
                float alphaValue = (getModel().isSysEventAck(datapoint)) ? 0.5f : 1.0f;
                convertView.setAlpha(alphaValue);
                viewHolder.icon.setImageDrawable(getResources().getDrawable(R.drawable.alert_icon_2));
                viewHolder.title.setTextColor(getResources().getColor(R.color.alert_2_color));
            } else {
                float alphaValue = (getModel().isFaultAck(datapoint)) ? 0.5f : 1.0f;
                convertView.setAlpha(alphaValue);
                viewHolder.icon.setImageDrawable(getResources().getDrawable(R.drawable.alert_icon_1));
                viewHolder.title.setTextColor(getResources().getColor(R.color.alert_1_color));
            }

            // Set alert title if available. Set to "unknown" if no title available
            String title = datapoint.value().isEmpty() ? getResources().getString( R.string.alert_unknown ) : datapoint.value();
            viewHolder.title.setText(title);

            // Convert dates received in UTC to local timezone of user's device and format it
            try {
                // The pattern's literal 'Z' carries no zone, so the parser is set to UTC
                // explicitly, and the result is shown in the device's default zone. If parsing
                // fails, the time text is left as it was, which on a recycled row is the previous
                // row's time.
                SimpleDateFormat utcFormatter = new SimpleDateFormat(ALERT_DATATAPOINT_FORMAT, Locale.US);
                utcFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                SimpleDateFormat localFormatter = new SimpleDateFormat(ALERT_DATE_FORMAT, Locale.US);
                localFormatter.setTimeZone(TimeZone.getDefault());

                Date convertedDate = utcFormatter.parse( datapoint.createdAt() );
                String timeString = localFormatter.format(convertedDate);

                viewHolder.time.setText(timeString);
            } catch( ParseException e ) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    private static class AlertViewHolder {
        ImageView icon;
        TextView title;
        TextView time;
    }
}
