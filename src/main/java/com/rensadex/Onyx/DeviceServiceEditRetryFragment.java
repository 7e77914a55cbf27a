/*
 * Edit screen variant that, after a successful save, always pops back to device_root.
 */
package com.rensadex.Onyx;

public class DeviceServiceEditRetryFragment extends DeviceServiceEditFragment {
	@Override
	protected void showRootView() {
		popBackTo("device_root");
	}
}
