package com.rensadex.Onyx;

/**
 * Shows what the app and the open thermostat hold about themselves.
 */
public class DeviceAboutFragment extends CustomFragment {
}
