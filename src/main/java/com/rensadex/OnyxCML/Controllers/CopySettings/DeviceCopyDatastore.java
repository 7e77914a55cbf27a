package com.rensadex.OnyxCML.Controllers.CopySettings;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceCopyWrapper;

import java.util.ArrayList;

/**
 * Static state for the copy settings flow. The screens read and write these fields directly
 * instead of passing them as arguments.
 */
public class DeviceCopyDatastore {

    public static AylaDeviceCopyWrapper device;
    public static ArrayList<AylaDevice> availableDevices;
    /**
     * Bit mask of the chosen setting groups. Bit i stands for row i of the properties list.
     */
    public static int selectedSettings;

    static {
        device = null;
        availableDevices = null;
        selectedSettings = 0;
    }

    /**
     * Initializes the data that will be used across the copy settings flow
     * @param device the source device for the copy process
     * @param availableDevices an ArrayList of devices that the source device can copy properties to
     */
    public static void init(AylaDevice device, ArrayList<AylaDevice> availableDevices) {
        DeviceCopyDatastore.device = new AylaDeviceCopyWrapper(device);
        DeviceCopyDatastore.availableDevices = availableDevices;
        // Resets the mask, so each new flow starts with no groups chosen.
        selectedSettings = 0;
    }

    /**
     * Clears all of the data
     */
    public static void clear() {
        device = null;
        availableDevices = null;
        selectedSettings = 0;
    }
}
