/*
 * Shows a device's weekly program as a seven-page swiper, one page per weekday, with a row of
 * indicator dots and the day name as the action bar title. Once the activity exists, it builds the
 * dots and then asks the model for the program properties. Only after they load does it attach the
 * pager, jump to today's page and register a listener. That listener keeps the dots, the title and
 * the visible day page in step as the user swipes. Both helper classes hold the fragment weakly
 * and do nothing once it has been collected.
 */
package com.rensadex.Onyx;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.Calendar;

public class DeviceProgramFragment extends DeviceFragmentAbstract {
	private ViewPager mPager;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps this fragment and its mPager field across configuration
		// changes instead of recreating them.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.device_program_fragment,
				container, false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.copy_menu, menu);

		setOptionsMenuEnabled(menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	public void setOptionsMenuEnabled(Menu menu) {
		menu.findItem(R.id.menu_item_copy).setEnabled(true);
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The dots are built before loading so the row shows at once, one dot per adapter page.
		if (getView() != null) {
			final FragmentPagerAdapter adapter =
					new FragmentAdapter(getChildFragmentManager(), this);
			final ViewGroup indicator =
					(ViewGroup) getView().findViewById(R.id.indicator_container);

			for (int i = 0, size = adapter.getCount(); i < size; i++) {
				IndicatorView view = new IndicatorView(getActivity());
				int indicatorSize =
						getResources().getDimensionPixelSize(R.dimen.indicator_dot_size);
				LinearLayout.LayoutParams layoutParams =
						new LinearLayout.LayoutParams(indicatorSize, indicatorSize);
				// Half a dot of margin on each side puts one full dot width between neighbours: a
				// 10 px dot gets 5 px left and right, leaving 10 px gaps.
				layoutParams.setMargins(indicatorSize / 2, 0, indicatorSize / 2, 0);
				view.setLayoutParams(layoutParams);
				indicator.addView(view);
			}

			OnyxApplication.trackView("Program");

			// The spinner is shown before the request and hidden by the default runnable. The
			// pager is wired up only on success, so after an error it has no adapter.
			showLoading();
			getModel().getDeviceProperties(
					getModel().programProperties(),
					getModel().programProperties(),
					new AylaHandler(this).setOnDefault(new AylaRunnable() {
						@Override
						public void run() {
							hideLoading();
						}
					}).setOnSuccess(new AylaRunnable() {
						@Override
						public void run() {
							mPager = (ViewPager) getView().findViewById(R.id.view_pager);
							mPager.setAdapter(adapter);

							// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7, so subtracting one
							// gives a page index from 0 to 6; on a Wednesday it gives 3.
							final int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
							mPager.setCurrentItem(day, false);

							((IndicatorView) indicator.getChildAt(day)).setIsActive(true);

							// The listener is added after setCurrentItem, so it does not fire for
							// the initial page. That is why today's dot is activated by hand just
							// above.
							mPager.addOnPageChangeListener(
									new PageChangeListener(adapter, DeviceProgramFragment.this));
							setTitle();
						}
					}).setOnError(new AylaRunnable() {
						@Override
						public void run() {
							AlertDialog.Builder builder =
									new AlertDialog.Builder(getActivity());
							builder.setMessage(getActivity().getString(
									R.string.error_loading_program_data));
							builder.setNeutralButton(R.string.dialog_positive_button, null);
							openDialog(builder);
						}
					}));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
		}
	}

	// region Helper Methods ///////////////////////////////////////////////////
	protected void setTitle() {
		ActionBar actionBar =
				((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			// The current page index picks the name, so days_of_week needs an entry for each of
			// the seven positions, with index 0 being the page opened on Sundays.
			String day = getResources().getStringArray(R.array.days_of_week)[mPager.getCurrentItem()];
			actionBar.setTitle(day);
		}
	}
	// endregion

	public DeviceProgramDayFragment getProgramDayFragment() {
		return new DeviceProgramDayFragment();
	}

	// region Helper Classes ///////////////////////////////////////////////////
	private static class FragmentAdapter extends FragmentPagerAdapter {
		/**
		 * Held weakly so the adapter, which the pager keeps, does not keep the parent fragment
		 * reachable.
		 */
		WeakReference<DeviceFragmentAbstract> mFragment;

		public FragmentAdapter(FragmentManager fm, DeviceFragmentAbstract fragment) {
			super(fm);

			mFragment = new WeakReference<>(fragment);
		}

		@Override
		public int getCount() {
			return 7;
		}

		@Override
		public Fragment getItem(int position) {
			DeviceProgramDayFragment fragment = null;
			// Returns null once the parent fragment is collected. Otherwise the day is position +
			// 1, so page 3 gets day 4, the same DAY_OF_WEEK value that selected it.
			if (mFragment.get() == null) {
				return fragment;
			}

			fragment = ((DeviceProgramFragment) mFragment.get()).getProgramDayFragment();
			fragment.setDay(position + 1);

			return fragment;
		}
	}

	private static class PageChangeListener implements ViewPager.OnPageChangeListener {
		FragmentPagerAdapter mAdapter;
		WeakReference<Fragment> mFragment;

		PageChangeListener(FragmentPagerAdapter adapter, Fragment fragment) {
			mAdapter = adapter;
			mFragment = new WeakReference<>(fragment);
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// No need to perform anything on scroll
		}

		@Override
		public void onPageSelected(int position) {
			// Skips everything when the fragment is collected or its view is destroyed, since the
			// dots and the title need that view.
			if (mFragment.get() == null || mFragment.get().getView() == null) {
				return;
			}

			final ViewGroup indicator = (ViewGroup) mFragment.get()
					.getView().findViewById(R.id.indicator_container);

			for (int i = 0, indices = indicator.getChildCount(); i < indices; i++) {
				IndicatorView view = (IndicatorView) indicator.getChildAt(i);
				view.setIsActive(i == position);
			}

			DeviceProgramFragment fragment =
					(DeviceProgramFragment) mFragment.get();
			fragment.setTitle();
			// The page the pager holds, under the tag FragmentPagerAdapter gives it.
			Fragment page = fragment.getChildFragmentManager().findFragmentByTag(
					"android:switcher:" + R.id.view_pager + ":" + mAdapter.getItemId(position));
			// The page may not have been created yet, in which case no focus call is made.
			if (page != null) {
				((DeviceFragmentAbstract) page).onViewPagerFocus();
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			// No need to perform anything on state change
		}
	}
	// endregion
}
