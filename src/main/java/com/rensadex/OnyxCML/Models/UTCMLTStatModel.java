/*
 * Defines which named device properties the model fetches, requires, polls and edits, and decodes
 * the packed integers held in the OccStpts, OccSch1 and SchStpts properties. The list methods
 * build their arrays once and keep them in inherited fields, while getPropertiesForOptions joins
 * several groups chosen by bit flags. The day-period temperature methods first read the schedule
 * bit for a day and period, then return the matching occupied or unoccupied setpoint. The address
 * methods pass straight to AylaDeviceAddress and return its Promise.
 */
package com.rensadex.OnyxCML.Models;

import android.content.Context;

import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceAddress;
import com.mitenia.aaml.AylaProperty;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTTStatModel;

import java.util.ArrayList;
import java.util.Arrays;

public class UTCMLTStatModel extends UTTStatModel {

    /**
     * Each option is a distinct bit, so callers OR them into one mask for getPropertiesForOptions;
     * e.g. UTPropertyMode | UTPropertyFan = 17.
     */
    public static final int UTPropertyMode = 1;
    public static final int UTPropertyProgram = 2;
    public static final int UTPropertySetpointsDefault = 4;
    public static final int UTPropertySetpoints = 8;
    public static final int UTPropertyFan = 16;
    public static final int UTPropertyHumidity = 32;
    public static final int UTPropertyLocation = 64;
    public static final int UTPropertyServiceDealer = 128;
    public static final int UTPropertyHoliday = 256;
    public static final int UTPropertyNotifications = 512;

    /**
     * Numeric codes for the unoccupied (0) and occupied (1) states, read back through getValue.
     */
    enum UTOccSchState {
        UTOccSchStateUnoccupied(0),
        UTOCCSchStateOccupied(1);

        private int value;
        UTOccSchState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Apart from Invalid (0), each constant holds a different single bit from 1 to 128, so codes
     * can be tested with a bitwise AND.
     */
    public enum UTCMLFanStg {
        UTCMLFanStgInvalid(0),
        UTCMLFanStgOccupiedAuto(1),
        UTCMLFanStgOccupiedOn(2),
        UTCMLFanStgUnoccupiedAuto(4),
        UTCMLFanStgUnoccupiedOn(8),
        UTCMLFanStgOverrideAuto(16),
        UTCMLFanStgOverrideOn(32),
        UTCMLFanStgHoldAuto(64),
        UTCMLFanStgHoldOn(128);


        private int value;
        UTCMLFanStg(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }

    /**
     * Packed schedule read by getDayPeriodOccupied: four bits per day, with day 1 in the lowest
     * nibble.
     */
    public AylaProperty OccSch1;

    /**
     * Packs four one-byte setpoints and is read by the four setpoint getters, so it must be
     * assigned before they are called.
     */
    public AylaProperty OccStpts;

    public AylaProperty Holidays;

    public AylaProperty HolOvrActive;

    public boolean isProgramOccupied;

    public UTCMLTStatModel(Context context) {
        super(context);
    }

    @Override
    public ArrayList<String> allProperties() {
        // The first call builds the list and stores it; later calls return that same ArrayList, so
        // a change one caller makes is seen by every later caller.
        if (sAllProperties != null) return sAllProperties;

        String[] allProperties = {
                "ZnStat1","IDTmp1", "ODTmp", "UsrMd1", "SysStg",
                "FanStg1", "HumStg1", "DHStg1", "TmpOvr1", "TmpOvrSt",
                "HtStptMin", "HtStptMax", "ClStptMin", "ClStptMax", "Deadband",
                "Sch1D1Tm1", "Sch1D1Tm2", "Sch1D2Tm1", "Sch1D2Tm2", "Sch1D3Tm1","Sch1D3Tm2",
                "Sch1D4Tm1", "Sch1D4Tm2","Sch1D5Tm1", "Sch1D5Tm2", "Sch1D6Tm1", "Sch1D6Tm2", "Sch1D7Tm1",
                "Sch1D7Tm2", "Fault","SysEvent","SchStpts",
                "Con2ACS","dlrName","dlrPhone","FaultAck","SysEventAck",
                "ODTmpServer", "Holidays", "HolOvrActive", "OccStpts", "OccSch1",
                "Hum1", "Banner"
        };
        sAllProperties = new ArrayList<>(Arrays.asList(allProperties));
        return sAllProperties;
    }

    @Override
    public ArrayList<String> requiredProperties() {
        // allProperties minus the fourteen Sch1D slots, OccSch1, Holidays and ODTmpServer, cached
        // the same way.
        if (sRequiredProperties != null) return sRequiredProperties;

        String[] requiredProperties = {
                "ZnStat1","IDTmp1", "ODTmp", "UsrMd1", "SysStg",
                "FanStg1", "HumStg1", "DHStg1", "TmpOvr1", "TmpOvrSt",
                "HtStptMin", "HtStptMax", "ClStptMin", "ClStptMax", "Deadband",
                "Fault","SysEvent","SchStpts",
                "Con2ACS","dlrName","dlrPhone","FaultAck","SysEventAck",
                "HolOvrActive", "OccStpts",
                "Hum1", "Banner"
        };
        sRequiredProperties = new ArrayList<>(Arrays.asList(requiredProperties));
        return sRequiredProperties;
    }

    @Override
    public ArrayList<String> polledProperties() {
        if (sPolledProperties != null) return sPolledProperties;

        // Same names as requiredProperties plus ODTmpServer.
        String[] polledProperties = {
                "ZnStat1","IDTmp1", "ODTmp", "UsrMd1", "SysStg",
                "FanStg1", "HumStg1", "DHStg1", "TmpOvr1", "TmpOvrSt",
                "HtStptMin", "HtStptMax", "ClStptMin", "ClStptMax", "Deadband",
                "Fault","SysEvent","SchStpts",
                "Con2ACS","dlrName","dlrPhone","FaultAck","SysEventAck",
                "ODTmpServer", "HolOvrActive", "OccStpts",
                "Hum1", "Banner"
        };
        sPolledProperties = new ArrayList<>(Arrays.asList(polledProperties));
        return sPolledProperties;

    }

    @Override
    public ArrayList<String> programProperties() {
        if (sProgramProperties != null) return sProgramProperties;
        // Two time slots for each of days 1 to 7, plus OccSch1.
        String[] programProperties = {
                "Sch1D1Tm1", "Sch1D1Tm2", "Sch1D2Tm1", "Sch1D2Tm2", "Sch1D3Tm1",
                "Sch1D3Tm2", "Sch1D4Tm1", "Sch1D4Tm2","Sch1D5Tm1", "Sch1D5Tm2",
                "Sch1D6Tm1", "Sch1D6Tm2", "Sch1D7Tm1", "Sch1D7Tm2","OccSch1"
        };
        sProgramProperties = new ArrayList<>(Arrays.asList(programProperties));
        return sProgramProperties;
    }

    public ArrayList<String> setpointDefaultProperties() {
        // Unlike the cached lists above, a new list is built on every call.
        String[] setpointDefaults = { "OccStpts" };
        return new ArrayList<>(Arrays.asList(setpointDefaults));
    }

    public ArrayList<String> holidayProperties() {
        String[] holidays = { "Holidays" };
        return new ArrayList<>(Arrays.asList(holidays));
    }

    /**
     * Tests the flags in a fixed order and appends each matching group; e.g. options 3 (Mode |
     * Program) gives the modeProperties names followed by programProperties. Names shared by two
     * groups are not de-duplicated.
     */
    public String[] getPropertiesForOptions(int options, String role) {
        ArrayList<String> properties = new ArrayList<>();

        if ((options & UTPropertyMode) > 0) properties.addAll(modeProperties());
        if ((options & UTPropertyProgram) > 0) properties.addAll(programProperties());
        if ((options & UTPropertySetpointsDefault) > 0) properties.addAll(setpointDefaultProperties());
        if ((options & UTPropertySetpoints) > 0) properties.addAll(setpointProperties());
        if ((options & UTPropertyFan) > 0) properties.addAll(fanProperties());
        if ((options & UTPropertyHumidity) > 0) properties.addAll(humidityProperties());
        if ((options & UTPropertyServiceDealer) > 0) properties.addAll(serviceDealerProperties());
        if ((options & UTPropertyHoliday) > 0) properties.addAll(holidayProperties());

        return properties.toArray(new String[properties.size()]);
    }

    /**
     * Because >> binds tighter than &, this takes bits 24-31. E.g. 0x523E4B46 yields 82 here and
     * 62, 75 and 70 in the three getters below. A null value falls back to the fixed default.
     */
    public int unoccupiedCoolSetpoint() {
        return OccStpts.datapoint.nValue() == null ? 82 :
            (OccStpts.datapoint.nValue().intValue() >> 24 & 0xFF);
    }

    public int unoccupiedHeatSetpoint() {
        return OccStpts.datapoint.nValue() == null ? 62 :
                (OccStpts.datapoint.nValue().intValue() >> 16 & 0xFF);
    }

    public int occupiedCoolSetpoint() {
        return OccStpts.datapoint.nValue() == null ? 75 :
                (OccStpts.datapoint.nValue().intValue() >> 8 & 0xFF);
    }

    public int occupiedHeatSetpoint() {
        return OccStpts.datapoint.nValue() == null ? 70 :
                (OccStpts.datapoint.nValue().intValue() & 0xFF);
    }

    public boolean getDayPeriodOccupied(int day, int period) {
        // Shifts day d's four bits down by (d - 1) * 4 and masks them; period p is then bit p - 1.
        // E.g. with 0x50, day 2's nibble is 0101, so periods 1 and 3 are occupied. Day runs 1 to
        // 7, period 1 to 4, and the value must not be null here.
        int occupiedDayPoints = OccSch1.datapoint.nValue().intValue() >> ((day - 1) * 4) & 0x0000000F;
        return ((occupiedDayPoints >> (period - 1)) & 1) > 0;
    }

    /**
     * Occupied periods get the occupied setpoint, all others the unoccupied one; the cool variant
     * below works the same way.
     */
    @Override
    public int getDayPeriodHeatTemp(int currentDay, int currentPeriod) {
        return getDayPeriodOccupied(currentDay, currentPeriod) ? occupiedHeatSetpoint() : unoccupiedHeatSetpoint();
    }

    @Override
    public int getDayPeriodCoolTemp(int currentDay, int currentPeriod) {
        return getDayPeriodOccupied(currentDay, currentPeriod) ? occupiedCoolSetpoint() : unoccupiedCoolSetpoint();
    }

    public boolean isProgramOccupied() {
        // SchStpts holds heat in bits 8-15 and cool in bits 0-7. The result is true only when both
        // match the occupied setpoints, e.g. 0x464B against OccStpts 0x523E4B46 gives 70 and 75 on
        // both sides.
        int heatSetpoint = (SchStpts.datapoint.nValue().intValue() >> 8 & 0xFF);
        int coolSetpoint = (SchStpts.datapoint.nValue().intValue() & 0xFF);
        return heatSetpoint == occupiedHeatSetpoint() && coolSetpoint == occupiedCoolSetpoint();
    }

    /**
     * The result arrives through the returned Promise rather than directly.
     */
    public Promise getAddressForDevice(AylaDevice device) {
        return AylaDeviceAddress.getAddressForDevice(device);
    }

    public Promise deleteAddressForDevice(AylaDevice device) {
        return AylaDeviceAddress.deleteAddressForDevice(device);
    }

    public Promise updateAddressForDevice(AylaDevice device, AylaDeviceAddress deviceAddress) {
        return AylaDeviceAddress.updateAddressForDevice(device, deviceAddress);
    }
}
