/*
 * Models a networked thermostat on top of UTAylaDeviceModel. It names the device properties to
 * load, poll and program, and turns raw numeric datapoints into setpoint lists, mode flags and
 * schedule values. It also manages cloud alert triggers for the Fault and SysEvent properties.
 * Schedule reads find the Sch1D* fields by reflection and unpack one byte per period from each
 * packed integer. getAlerts fetches four datapoint histories and reports through
 * AlertUpdateChecker once all have answered, while getDeviceTriggers loads property and
 * application triggers into shared fields guarded by faultTriggerState and sysEventTriggerState.
 * The update*ApplicationTriggers methods fail at once unless the matching state is
 * TriggerStateLoaded, so getDeviceTriggers must succeed before them.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaSystemUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The getDayPeriod* methods look up the schedule fields of this class by name with getField, so
 * those AylaProperty fields must stay public and keep their exact Sch1D<day>Ht, Cl, Tm1 and Tm2
 * names.
 */
public class UTTStatModel extends UTAylaDeviceModel {
    /**
     * Load state for each of the two alert trigger sets. Loading stops getDeviceTriggers from
     * starting a second fetch. Loaded and Error are both end states that let its checker report,
     * but only Loaded lets the update*ApplicationTriggers methods go ahead.
     */
    public enum TriggerState {
        TriggerStateDefault(0),
        TriggerStateLoading(1),
        TriggerStateLoaded(2),
        TriggerStateError(3);
        private int value;
        private TriggerState(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * Bit masks for the ZnStat1 value. Off is zero and the others are single bits (0x1, 0x2, 0x4,
     * 0x20), so a status is tested by ANDing the raw value with getValue() and comparing with
     * zero, and several bits may be set at once.
     */
    public enum ZnStat1Enum {
        ZnStat1Off(0x0),
        ZnStat1Heat(0x1),
        ZnStat1Cool(0x2),
        ZnStat1Fan(0x4),
        ZnStat1Active(0x20);
        private int value;
        private ZnStat1Enum(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * Bit masks for FanStg1, each a single distinct bit from 0x1 to 0x80, with Invalid as the
     * empty mask. For example, a raw value of 0x82 has both the FanStg1Low (0x2) and FanStg1Always
     * (0x80) bits set.
     */
    public enum FanStg1Enum {
        FanStg1Invalid(0x0),
        FanStg1Off(0x1),
        FanStg1Low(0x2),
        FanStg1Med(0x4),
        FanStg1High(0x8),
        FanStg115(0x10),
        FanStg130(0x20),
        FanStg145(0x40),
        FanStg1Always(0x80);
        private int value;
        private FanStg1Enum(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * Bit masks within the SysStg word, read by heatEnabled (0x2), coolEnabled (0x4),
     * isCelsiusEnabled (0x100) and programmingPeriods (0x40000). The masks sit in separate bit
     * positions, so one SysStg value can carry several of them; 0x40204, for instance, has Cool,
     * AutoEnabled and ProgrammingPeriods2 set.
     */
    public enum SysStgEnum {
        SysStgUnknown(0x0),
        SysStgHeat(0x2),
        SysStgCool(0x4),
        SysStgEHeat(0x8),
        SysStgIsCelsius(0x100),
        SysStgAutoEnabled(0x200),
        SysStgProgrammingDisabled(0x10000),
        SysStgProgrammingPeriods2(0x40000),
        SysStgProgrammingPeriods4(0x80000);
        private int value;
        private SysStgEnum(int value) {
            this.value = value;
        }
        public int getValue() {
            return value;
        }
    }
    /**
     * Banner flags, each a distinct bit from 0x1 to 0x80, so any set of them can be combined with
     * | into one int and tested with &.
     */
    public final static int UTBannerOutdoorTemp = 0x1;
    public final static int UTBannerDateTime = 0x2;
    public final static int UTBannerHeatSetpoint = 0x4;
    public final static int UTBannerCoolSetpoint = 0x8;
    public final static int UTBannerFanSetpoint = 0x10;
    public final static int UTBannerIndoorHumidity = 0x20;
    public final static int UTBannerOffDelayActive = 0x40;
    public final static int UTBannerAppActive = 0x80;
    /**
     * User mode codes are plain sequential values 0 to 4, not bit masks, so a mode is compared
     * with == rather than tested by masking.
     */
    public final static int UTUsrMdOff = 0;
    public final static int UTUsrMdHeat = 1;
    public final static int UTUsrMdCool = 2;
    public final static int UTUsrMdAuto = 3;
    public final static int UTUsrMdEHeat = 4;
    /**
     * Package-private codes that tell the two alert sources apart: 0 for system events and 1 for
     * faults.
     */
    final static int AlertTypeSysEvent = 0;
    final static int AlertTypeFault = 1;
    /**
     * Fields named after device properties. They start as null, which is why several methods check
     * FaultAck, SysEventAck, Con2ACS, SysStg, HtStptMin and ClStptMin before use.
     */
    public AylaProperty SysEventAck;
    public AylaProperty FaultAck;
    public AylaProperty ODTmpServer;
    public AylaProperty version;
    public AylaProperty ZnStat1;
    public AylaProperty IDTmp1;
    public AylaProperty ODTmp;
    public AylaProperty UsrMd1;
    public AylaProperty SysStg;
    public AylaProperty FanStg1;
    public AylaProperty HumStg1;
    public AylaProperty DHStg1;
    public AylaProperty HtStpt1;
    public AylaProperty ClStpt1;
    public AylaProperty TmpOvr1;
    public AylaProperty TmpOvrSt;
    public AylaProperty HtStptMin;
    public AylaProperty HtStptMax;
    public AylaProperty ClStptMin;
    public AylaProperty ClStptMax;
    public AylaProperty Deadband;
    public AylaProperty Hum1;

    /**
     * Schedule properties for day 1; the same four-field pattern repeats for days 2 to 7. Ht and
     * Cl each pack four one-byte setpoints, one per period, while Tm1 and Tm2 pack hour and minute
     * bytes for periods 1-2 and 3-4; see getDayPeriodHeatTemp and getDayPeriodHour for the
     * layouts.
     */
    public AylaProperty Sch1D1Ht;
    public AylaProperty Sch1D1Cl;
    public AylaProperty Sch1D1Tm1;
    public AylaProperty Sch1D1Tm2;

    public AylaProperty Sch1D2Ht;
    public AylaProperty Sch1D2Cl;
    public AylaProperty Sch1D2Tm1;
    public AylaProperty Sch1D2Tm2;

    public AylaProperty Sch1D3Ht;
    public AylaProperty Sch1D3Cl;
    public AylaProperty Sch1D3Tm1;
    public AylaProperty Sch1D3Tm2;

    public AylaProperty Sch1D4Ht;
    public AylaProperty Sch1D4Cl;
    public AylaProperty Sch1D4Tm1;
    public AylaProperty Sch1D4Tm2;

    public AylaProperty Sch1D5Ht;
    public AylaProperty Sch1D5Cl;
    public AylaProperty Sch1D5Tm1;
    public AylaProperty Sch1D5Tm2;

    public AylaProperty Sch1D6Ht;
    public AylaProperty Sch1D6Cl;
    public AylaProperty Sch1D6Tm1;
    public AylaProperty Sch1D6Tm2;

    public AylaProperty Sch1D7Ht;
    public AylaProperty Sch1D7Cl;
    public AylaProperty Sch1D7Tm1;
    public AylaProperty Sch1D7Tm2;

    public AylaProperty Fault;
    public AylaProperty SysEvent;
    public AylaProperty SchStpts;
    public AylaProperty Con2ACS;
    public AylaProperty Banner;
    public AylaProperty dlrName;
    public AylaProperty dlrPhone;

    /**
     * Fault alert trigger data filled by getDeviceTriggers. faultTrigger is the last property
     * trigger returned for Fault, faultAppTriggers holds every application trigger under it, and
     * the three typed fields pick the SMS, email and push entries out of that list. The update
     * methods change these fields after each successful create, update or destroy.
     */
    public AylaPropertyTrigger faultTrigger;
    public ArrayList<AylaApplicationTrigger> faultAppTriggers = new ArrayList<>();
    public AylaApplicationTrigger faultPushAppTrigger;
    public AylaApplicationTrigger faultEmailAppTrigger;
    public AylaApplicationTrigger faultSmsAppTrigger;
    /**
     * Starts at Default, so no updateFault* method gets past its first check until
     * getDeviceTriggers has loaded the fault triggers.
     */
    public TriggerState faultTriggerState = TriggerState.TriggerStateDefault;

    /**
     * Same arrangement as the fault fields, for SysEvent; the two sets are loaded and checked
     * independently of each other.
     */
    public AylaPropertyTrigger sysEventTrigger;
    public ArrayList<AylaApplicationTrigger> sysEventAppTriggers = new ArrayList<>();
    public AylaApplicationTrigger sysEventPushAppTrigger;
    public AylaApplicationTrigger sysEventEmailAppTrigger;
    public AylaApplicationTrigger sysEventSmsAppTrigger;
    public TriggerState sysEventTriggerState = TriggerState.TriggerStateDefault;

    /**
     * Java keeps fields and methods in separate namespaces, so these booleans can share names with
     * the heatEnabled() and coolEnabled() methods. Those methods read SysStg directly rather than
     * these fields.
     */
    public boolean heatEnabled;
    public boolean coolEnabled;

    /**
     * Humidify choices run from 50 down to 15 and dehumidify choices from 65 down to 35, both
     * inclusive, which gives 36 and 31 list entries.
     */
    final static int MAX_HUMIDIFY_LEVEL = 50;
    final static int MIN_HUMIDIFY_LEVEL = 15;

    final static int MAX_DEHUMIDIFY_LEVEL = 65;
    final static int MIN_DEHUMIDIFY_LEVEL = 35;

    /**
     * Passes the Android context to UTAylaDeviceModel; no property is bound here, so every
     * property field is still null after construction.
     */
    public UTTStatModel(Context context) {
        super(context);
    }

    /**
     * Builds the full list of property names once and keeps it in sAllProperties. Later calls
     * return that same list object, so a caller that edits the returned list changes it for every
     * later caller. It holds the 17 names from ZnStat1 to Deadband, the 28 Sch1D* schedule names,
     * and the alert, dealer, acknowledgement, humidity and banner names.
     */
    @Override
    public ArrayList<String> allProperties() {
        if (sAllProperties != null) {
            return sAllProperties;
        }
        String propArray[] = {
                "ZnStat1",
                "IDTmp1",
                "ODTmp",
                "UsrMd1",
                "SysStg",
                "FanStg1",
                "HumStg1",
                "DHStg1",
                "HtStpt1",
                "ClStpt1",
                "TmpOvr1",
                "TmpOvrSt",
                "HtStptMin",
                "HtStptMax",
                "ClStptMin",
                "ClStptMax",
                "Deadband",
                "Sch1D1Ht",
                "Sch1D1Cl",
                "Sch1D1Tm1",
                "Sch1D1Tm2",
                "Sch1D2Ht",
                "Sch1D2Cl",
                "Sch1D2Tm1",
                "Sch1D2Tm2",
                "Sch1D3Ht",
                "Sch1D3Cl",
                "Sch1D3Tm1",
                "Sch1D3Tm2",
                "Sch1D4Ht",
                "Sch1D4Cl",
                "Sch1D4Tm1",
                "Sch1D4Tm2",
                "Sch1D5Ht",
                "Sch1D5Cl",
                "Sch1D5Tm1",
                "Sch1D5Tm2",
                "Sch1D6Ht",
                "Sch1D6Cl",
                "Sch1D6Tm1",
                "Sch1D6Tm2",
                "Sch1D7Ht",
                "Sch1D7Cl",
                "Sch1D7Tm1",
                "Sch1D7Tm2",
                "Fault",
                "SysEvent",
                "SchStpts",
                "Con2ACS",
                "dlrName",
                "dlrPhone",
                "FaultAck",
                "SysEventAck",
                "ODTmpServer",
                "Hum1",
                "Banner"
        };
        // Arrays.asList is copied into a new ArrayList so the cached list can grow and matches the
        // ArrayList return type.
        sAllProperties = new ArrayList<>(Arrays.asList(propArray));
        return sAllProperties;
    }

    /**
     * Same caching pattern as allProperties, using sRequiredProperties. This list leaves out the
     * 28 schedule names and ODTmpServer, which allProperties includes.
     */
    @Override
    public ArrayList<String> requiredProperties() {
        if (sRequiredProperties != null) {
            return sRequiredProperties;
        }
        String propArray[] = {
                "ZnStat1",
                "IDTmp1",
                "ODTmp",
                "UsrMd1",
                "SysStg",
                "FanStg1",
                "HumStg1",
                "DHStg1",
                "HtStpt1",
                "ClStpt1",
                "TmpOvr1",
                "TmpOvrSt",
                "HtStptMin",
                "HtStptMax",
                "ClStptMin",
                "ClStptMax",
                "Deadband",
                "Fault",
                "SysEvent",
                "SchStpts",
                "Con2ACS",
                "dlrName",
                "dlrPhone",
                "FaultAck",
                "SysEventAck",
                "Hum1",
                "Banner"
        };
        sRequiredProperties = new ArrayList<>(Arrays.asList(propArray));
        return sRequiredProperties;
    }

    /**
     * Same caching pattern, using sPolledProperties. The names are exactly those of
     * requiredProperties plus ODTmpServer, so the schedule names are again left out.
     */
    @Override
    public ArrayList<String> polledProperties() {
        if (sPolledProperties != null)
        {
            return sPolledProperties;
        }
        String propArray[] = {
                "ZnStat1",
                "IDTmp1",
                "ODTmp",
                "UsrMd1",
                "SysStg",
                "FanStg1",
                "HumStg1",
                "DHStg1",
                "HtStpt1",
                "ClStpt1",
                "TmpOvr1",
                "TmpOvrSt",
                "HtStptMin",
                "HtStptMax",
                "ClStptMin",
                "ClStptMax",
                "Deadband",
                "Fault",
                "SysEvent",
                "SchStpts",
                "Con2ACS",
                "dlrName",
                "dlrPhone",
                "FaultAck",
                "SysEventAck",
                "ODTmpServer",
                "Hum1",
                "Banner"
        };
        sPolledProperties = new ArrayList<>(Arrays.asList(propArray));
        return sPolledProperties;
    }

    /**
     * Cached in sProgramProperties: exactly the 28 schedule names, four per day for days 1 to 7 in
     * day order. The trailing comma after the last entry is legal in a Java array initializer and
     * adds no element.
     */
    @Override
    public ArrayList<String> programProperties() {
        if (sProgramProperties != null) {
            return sProgramProperties;
        }
        String propArray[] = {
                "Sch1D1Ht",
                "Sch1D1Cl",
                "Sch1D1Tm1",
                "Sch1D1Tm2",
                "Sch1D2Ht",
                "Sch1D2Cl",
                "Sch1D2Tm1",
                "Sch1D2Tm2",
                "Sch1D3Ht",
                "Sch1D3Cl",
                "Sch1D3Tm1",
                "Sch1D3Tm2",
                "Sch1D4Ht",
                "Sch1D4Cl",
                "Sch1D4Tm1",
                "Sch1D4Tm2",
                "Sch1D5Ht",
                "Sch1D5Cl",
                "Sch1D5Tm1",
                "Sch1D5Tm2",
                "Sch1D6Ht",
                "Sch1D6Cl",
                "Sch1D6Tm1",
                "Sch1D6Tm2",
                "Sch1D7Ht",
                "Sch1D7Cl",
                "Sch1D7Tm1",
                "Sch1D7Tm2",
        };
        sProgramProperties = new ArrayList<>(Arrays.asList(propArray));
        return sProgramProperties;
    }


    /**
     * Unlike the cached lists above, this and the small group lists below build a new ArrayList on
     * every call, so callers may modify the result without affecting later calls.
     */
    public ArrayList<String> setpointProperties() {
        String propArray[] = {
                "TmpOvr1",
                "TmpOvrSt"
        };
        return new ArrayList<>(Arrays.asList(propArray));
    }

    public ArrayList<String> humidityProperties() {
        String propArray[] = {
                "HumStg1",
                "DHStg1"
        };
        return new ArrayList<>(Arrays.asList(propArray));
    }

    public ArrayList<String> modeProperties() {
        String propArray[] = {
                "UsrMd1"
        };
        return new ArrayList<>(Arrays.asList(propArray));
    }

    public ArrayList<String> fanProperties() {
        String propArray[] = {
                "FanStg1"
        };
        return new ArrayList<>(Arrays.asList(propArray));
    }

    public ArrayList<String> serviceDealerProperties() {
        String propArray[] = {
                "dlrName",
                "dlrPhone"
        };
        return new ArrayList<>(Arrays.asList(propArray));
    }

    /**
     * Names of the two properties whose histories getAlerts reads and on which getDeviceTriggers
     * looks for alert triggers.
     */
    public ArrayList<String> notificationProperties() {
        String propArray[] = {
                "Fault",
                "SysEvent"
        };
        return new ArrayList<>(Arrays.asList(propArray));
    }

    /**
     * Ignores the properties argument and looks only at Con2ACS. When its numeric value is absent
     * or anything other than 1, setDeviceActive writes 1. A value of exactly 1 leaves it alone, so
     * repeated updates do not keep posting datapoints. Nothing happens while Con2ACS itself is
     * null.
     */
    @Override
    public void didUpdateProperties(ArrayList<AylaProperty> properties) {
        if (Con2ACS != null) {
            // The null test comes first because calling intValue() on a null value would throw a
            // NullPointerException.
            if (Con2ACS.datapoint.nValue() == null) {
                setDeviceActive();
            } else {
                if (Con2ACS.datapoint.nValue().intValue() != 1) {
                    setDeviceActive();
                }
            }
        }
    }

    /**
     * ANDing with 0x100 yields either 0 or 256, so the > 1 test is true exactly when the Celsius
     * bit is set; for example, 0x304 & 0x100 is 256. SysStg and its datapoint value must be
     * non-null here.
     */
    public boolean isCelsiusEnabled() {
        return (SysStg.datapoint.nValue().intValue() & SysStgEnum.SysStgIsCelsius.getValue()) > 1;
    }

    /**
     * Holds the Fahrenheit heat setpoint list once built. After that it is returned as is, so
     * later changes to HtStptMin or HtStptMax do not show up in heatSetpoints.
     */
    private List<String> mHeatSetPoints;
    /**
     * Lists whole-number heat setpoints as strings from HtStptMax down to HtStptMin inclusive;
     * with min 50 and max 90 the result is "90", "89", ..., "50", which is 41 entries. While
     * HtStptMin is null an empty list is returned and nothing is stored, so a later call tries
     * again. If min exceeds max, an empty list is stored. HtStptMax must be non-null whenever
     * HtStptMin is.
     */
    public List<String> heatSetpoints() {
        List<String> returnList;
        if (mHeatSetPoints != null) {
            returnList = mHeatSetPoints;
        } else {
            returnList = new ArrayList<>();
            if (HtStptMin != null) {
                int htMin = HtStptMin.datapoint.nValue().intValue();
                int htMax = HtStptMax.datapoint.nValue().intValue();
                for (int i = htMax; i >= htMin; i--) {
                    returnList.add("" + i);
                }
                mHeatSetPoints = returnList;
            }
        }
        return returnList;
    }

    /**
     * Same range and descending order as heatSetpoints, but each value goes through
     * UTTempSetpoint.fahrenheitToCelcius and is formatted with one decimal in the default locale,
     * so the decimal mark may be a comma. The list is rebuilt on every call and lines up index for
     * index with heatSetpoints.
     */
    public List<String> heatSetpointsInCelcius() {
        List<String> returnList = new ArrayList<>();
        if (HtStptMin != null) {
            int htMin = HtStptMin.datapoint.nValue().intValue();
            int htMax = HtStptMax.datapoint.nValue().intValue();
            for (int i = htMax; i >= htMin; i--) {
                returnList.add(String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(i)));
            }
        }
        return returnList;
    }
    /**
     * Cool counterpart of mHeatSetPoints, with the same rule that once set it is returned without
     * rereading ClStptMin or ClStptMax.
     */
    private List<String> mCoolSetPoints;
    /**
     * Lists cool setpoints as strings descending from ClStptMax to ClStptMin, with the same rules
     * as heatSetpoints: empty and not stored while ClStptMin is null, and ClStptMax must be
     * non-null whenever ClStptMin is.
     */
    public List<String> coolSetpoints() {
        List<String> returnList;
        if (mCoolSetPoints != null) {
            returnList = mCoolSetPoints;
        } else {
            returnList = new ArrayList<>();
            if (ClStptMin != null) {
                int clMin = ClStptMin.datapoint.nValue().intValue();
                int clMax = ClStptMax.datapoint.nValue().intValue();
                for (int i = clMax; i >= clMin; i--) {
                    returnList.add("" + i);
                }
                mCoolSetPoints = returnList;
            }
        }
        return returnList;
    }

    /**
     * Celsius strings for the cool range, built fresh on each call in the same order as
     * coolSetpoints.
     */
    public List<String> coolSetpointsInCelcius() {
        List<String> returnList = new ArrayList<>();
        if (ClStptMin != null) {
            int clMin = ClStptMin.datapoint.nValue().intValue();
            int clMax = ClStptMax.datapoint.nValue().intValue();
            for (int i = clMax; i >= clMin; i--) {
                returnList.add(String.format(Locale.getDefault(), "%.1f", UTTempSetpoint.fahrenheitToCelcius(i)));
            }
        }
        return returnList;
    }
    /**
     * Instance constants for a lowest heat setpoint of 50 and a highest cool setpoint of 90. The
     * setpoint lists above take their bounds from the device properties, not from these.
     */
    final int MIN_HEAT_SETPOINT = 50;
    final int MAX_COOL_SETPOINT = 90;

    private List<String> mHumidifySetPoints;
    /**
     * Returns humidify levels as strings from MAX_HUMIDIFY_LEVEL down to MIN_HUMIDIFY_LEVEL, "50"
     * first and "15" last, 36 entries. Unlike heatSetpoints, the bounds are fixed constants rather
     * than device properties.
     */
    public List<String> humidifySetpoints() {
        List<String> returnList;
        if (mHumidifySetPoints != null) {
            returnList = mHumidifySetPoints;
        } else {
            returnList = new ArrayList<>();
            for (int i = MAX_HUMIDIFY_LEVEL; i >= MIN_HUMIDIFY_LEVEL; i--) {
                returnList.add("" + i);
            }
        }
        return returnList;
    }


    private List<String> mDehumidifyPoints;
    /**
     * Same shape for dehumidify levels: "65" down to "35", 31 entries.
     */
    public List<String> dehumidifySetpoints() {
        List<String> returnList;
        if (mDehumidifyPoints != null) {
            returnList = mDehumidifyPoints;
        } else {
            returnList = new ArrayList<>();
            for (int i = MAX_DEHUMIDIFY_LEVEL; i >= MIN_DEHUMIDIFY_LEVEL; i--) {
                returnList.add("" + i);
            }
        }
        return returnList;
    }

    /**
     * Posts a new Con2ACS datapoint with numeric value 1. Both callbacks are empty, so neither
     * success nor failure reaches the caller; didUpdateProperties calls this again on any later
     * update that still sees a value other than 1. Con2ACS must be non-null.
     */
    public void setDeviceActive() {
        AylaDatapoint aylaDatapoint = new AylaDatapoint();
        aylaDatapoint.nValue(1);
        AylaHandler createHandler = new AylaHandler(null).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
            }
        });
        Con2ACS.createDatapoint(createHandler, aylaDatapoint);
    }

    /**
     * Builds the schedule entries for one day, where day runs 1 to 7 to match the Sch1D<n> field
     * names. With includePreviousPeriod, the list starts with the last period of the day before.
     * The day's own entries are always periods 1 to 4, whatever programmingPeriods() returns, so
     * the list has four or five elements.
     */
    public ArrayList<ProgramPeriodData> getDay(int day, boolean includePreviousPeriod) {
        ArrayList<ProgramPeriodData> returnData = new ArrayList<>();
        if (includePreviousPeriod) {
            int previousDay;
            // Wraps around the week: for day 1 the previous day is 7, and for day 5 it is 4.
            if (day == 1) {
                previousDay = 7;
            } else {
                previousDay = day - 1;
            }
            // The previous day's last period is 2 when SysStg has the two-period bit and 4
            // otherwise. For day 3 on a two-period device, this leading entry comes from day 2,
            // period 2.
            int lastDayPeriod = programmingPeriods();
            ProgramPeriodData lastDay =
                    new ProgramPeriodData(previousDay,
                            lastDayPeriod,
                            getDayPeriodHeatTemp(previousDay, lastDayPeriod),
                            getDayPeriodCoolTemp(previousDay, lastDayPeriod),
                            getDayPeriodHour(previousDay, lastDayPeriod),
                            getDayPeriodMinute(previousDay, lastDayPeriod));
            returnData.add(lastDay);
        }
        for (int i=1; i<=4; i++) {
            ProgramPeriodData data = new ProgramPeriodData(day,
                    i,
                    getDayPeriodHeatTemp(day, i),
                    getDayPeriodCoolTemp(day, i),
                    getDayPeriodHour(day, i),
                    getDayPeriodMinute(day, i));
            returnData.add(data);
        }
        return returnData;
    }

    /**
     * Reads Sch1D<day>Ht by reflection and returns one byte of it: period 1 is bits 0-7, period 2
     * bits 8-15, period 3 bits 16-23 and period 4 bits 24-31. For a raw value of 0x44464846,
     * period 3 shifts right by 16 to give 0x4446, and the mask leaves 0x46, which is 70.
     */
    public int getDayPeriodHeatTemp(int day, int period) {
        // day is formatted straight into the field name, so only 1 to 7 names an existing field;
        // any other value ends in NoSuchFieldException, which is printed and not rethrown.
        String fieldName = new Formatter().format("Sch1D%dHt", day).toString();
        AylaProperty aylaProperty = new AylaProperty();
        try {
            // getField finds only public fields, including inherited ones. get(this) reads the
            // field on this instance, and the cast relies on the field being an AylaProperty.
            aylaProperty = (AylaProperty) this.getClass().getField(fieldName).get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Shift binds tighter than &, so the 0xff mask applies after the shift. This also removes
        // any sign bits that >> copies in when the packed int is negative.
        return (aylaProperty.datapoint.nValue().intValue()) >> (8 * (period - 1)) & 0xff;
    }

    /**
     * Same byte layout as getDayPeriodHeatTemp, read from Sch1D<day>Cl: period n is byte n-1,
     * counting from the low end.
     */
    public int getDayPeriodCoolTemp(int day, int period) {
        String fieldName = new Formatter().format("Sch1D%dCl", day).toString();
        AylaProperty aylaProperty = new AylaProperty();
        try {
            aylaProperty = (AylaProperty) this.getClass().getField(fieldName).get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return (aylaProperty.datapoint.nValue().intValue()) >> (8 * (period - 1)) & 0xff;
    }

    /**
     * Each Tm field packs two periods: Tm1 holds periods 1 and 2, and Tm2 holds periods 3 and 4.
     * Within a field, the odd period takes the upper half (hour in bits 24-31, minute in 16-23)
     * and the even period the lower half (hour in bits 8-15, minute in 0-7).
     */
    public int getDayPeriodHour(int day, int period) {
        // Periods below 3 read Tm1 and all others read Tm2, so period 3 maps to Tm2 and is read
        // from its upper half.
        int segment = (period < 3) ? 1 : 2;
        String fieldName = new Formatter().format("Sch1D%dTm%d", day, segment).toString();
        AylaProperty aylaProperty = new AylaProperty();
        try {
            aylaProperty = (AylaProperty) this.getClass().getField(fieldName).get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Odd periods shift by 24 and even periods by 8, then the low byte is kept. For Tm1 =
        // 0x061E1200, period 1 gives 0x06, which is hour 6, and period 2 gives 0x12, which is hour
        // 18.
        return (aylaProperty.datapoint.nValue().intValue())
                >> ((period % 2 != 0) ? 24 : 8) & 0xff;
    }

    /**
     * Minute byte for a period, taken from the same Tm field that getDayPeriodHour reads.
     */
    public int getDayPeriodMinute(int day, int period) {
        int segment = (period < 3) ? 1 : 2;
        String fieldName = new Formatter().format("Sch1D%dTm%d", day, segment).toString();
        AylaProperty aylaProperty = new AylaProperty();
        try {
            aylaProperty = (AylaProperty) this.getClass().getField(fieldName).get(this);
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Odd periods shift by 16 and even periods by 0. For Tm1 = 0x061E1200, period 1 gives
        // 0x1E, which is minute 30, and period 2 gives 0x00.
        return (aylaProperty.datapoint.nValue().intValue())
                >> ((period % 2 != 0) ? 16 : 0) & 0xff;
    }

    /**
     * Fetches the recent datapoint history of Fault, SysEvent, FaultAck and SysEventAck in
     * parallel, storing each parsed array in that property's datapoints field for isFaultAck and
     * isSysEventAck to search. Each callback sets its flag on one shared AlertUpdateChecker and
     * calls run. Only the call that finds all four flags set reports to returnHandler. The Ack
     * fetches are skipped, with their flags set at once, when FaultAck or SysEventAck is null, but
     * Fault and SysEvent must be non-null.
     */
    public void getAlerts(final AylaHandler returnHandler) {
        final HashMap<String, String> params = new HashMap<>();
        // All four requests share one params map that asks for AylaSystemUtils.maxCount entries.
        params.put("count", "" + AylaSystemUtils.maxCount);
        final AlertUpdateChecker checker = new AlertUpdateChecker(returnHandler);
        // The callback parses whatever JSON came back and treats a nonzero getMessage().what as
        // failure, recording the property name in checker.error.
        AylaHandler faultHandler = new AylaHandler(null)
        .setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                Fault.datapoints = AylaSystemUtils.gson.fromJson(getJSON(),
                        AylaDatapoint[].class);
                if (getMessage().what != 0) {
                    checker.error = "Fault";
                }
                // The flag is set whether or not the request failed, so a failure never holds back
                // the final report. checker.error keeps the name of the last property that failed.
                checker.faultComplete = true;
                checker.run();
            }
        });
        Fault.getDatapointsByActivity(faultHandler, params);

        AylaHandler sysEventHandler = new AylaHandler(null)
        .setOnDefault(new AylaRunnable() {
            @Override
            public void run() {
                SysEvent.datapoints = AylaSystemUtils.gson.fromJson(getJSON(),
                        AylaDatapoint[].class);
                if (getMessage().what != 0) {
                    checker.error = "SysEvent";
                }
                checker.sysEventComplete = true;
                checker.run();
            }
        });
        SysEvent.getDatapointsByActivity(sysEventHandler, params);

        // With no FaultAck property, the ack history is treated as already fetched, so the checker
        // can still reach all four flags.
        if (FaultAck != null) {
            AylaHandler faultAckHandler = new AylaHandler(null)
                    .setOnDefault(new AylaRunnable() {
                        @Override
                        public void run() {
                            FaultAck.datapoints = AylaSystemUtils.gson.fromJson(
                                    getJSON(), AylaDatapoint[].class);
                            if (getMessage().what != 0) {
                                checker.error = "FaultAck";
                            }
                            checker.faultAckComplete = true;
                            checker.run();
                        }
                    });
            FaultAck.getDatapointsByActivity(faultAckHandler, params);
        } else {
            checker.faultAckComplete = true;
            checker.run();
        }

        if (SysEventAck != null) {
            AylaHandler sysEventAckHandler = new AylaHandler(null)
                    .setOnDefault(new AylaRunnable() {
                        @Override
                        public void run() {
                            SysEventAck.datapoints = AylaSystemUtils.gson.fromJson(
                                    getJSON(), AylaDatapoint[].class);
                            if (getMessage().what != 0) {
                                checker.error = "SysEventAck";
                            }
                            checker.sysEventAckComplete = true;
                            checker.run();
                        }
                    });
            SysEventAck.getDatapointsByActivity(sysEventAckHandler, params);
        } else {
            checker.sysEventAckComplete = true;
            checker.run();
        }
    }

    /**
     * An acknowledgement is a FaultAck datapoint whose value is "ACK " followed by the fault's
     * createdAt(), as written by ackFault. The method scans the history fetched by getAlerts and
     * skips entries with no createdAt. It returns false when FaultAck or its history is null. For
     * a fault created at time T, it looks for the exact value "ACK T".
     */
    public boolean isFaultAck(AylaDatapoint fault) {
        if (FaultAck != null && FaultAck.datapoints != null) {
            for (AylaDatapoint datapoint : FaultAck.datapoints) {
                if (datapoint.createdAt() != null) {
                    String dpValue = String.format("ACK %s", fault.createdAt());
                    if (dpValue.equals(datapoint.value()))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Same matching rule as isFaultAck, applied to the SysEventAck history.
     */
    public boolean isSysEventAck(AylaDatapoint sysEvent) {
        if (SysEventAck != null && SysEventAck.datapoints != null) {
            for (AylaDatapoint datapoint: SysEventAck.datapoints) {
                if (datapoint.createdAt() != null) {
                    String dpValue = String.format("ACK %s", sysEvent.createdAt());
                    if (dpValue.equals(datapoint.value()))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * Writes an "ACK <createdAt>" string datapoint to FaultAck unless isFaultAck already finds a
     * matching entry in the fetched history, so an already acknowledged fault is not posted again.
     * Both callbacks are empty and the caller is not told the outcome.
     */
    public void ackFault(AylaDatapoint faultDatapoint) {
        if (FaultAck != null && !isFaultAck(faultDatapoint)) {
            AylaDatapoint datapoint = new AylaDatapoint();
            datapoint.sValue(String.format("ACK %s", faultDatapoint.createdAt()));
            setProperty(FaultAck, datapoint, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                @Override
                public void run() {
                }
            }).setOnError(new AylaRunnable() {
                @Override
                public void run() {
                }
            }));
        }
    }

    /**
     * SysEvent counterpart of ackFault, writing to SysEventAck after checking isSysEventAck.
     */
    public void ackSysEvent(AylaDatapoint sysEventDatapoint) {
        if (SysEventAck != null && !isSysEventAck(sysEventDatapoint)) {
            AylaDatapoint datapoint = new AylaDatapoint();
            datapoint.sValue(String.format("ACK %s", sysEventDatapoint.createdAt()));
            setProperty(SysEventAck, datapoint, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                @Override
                public void run() {
                }
            }).setOnError(new AylaRunnable() {
                @Override
                public void run() {
                }
            }));
        }
    }

    /**
     * True when SysStg has the 0x2 heat bit. longValue is used here, but the mask fits in an int,
     * so the result matches an int test. SysStg and its value must be non-null, unlike in
     * programmingPeriods, which checks SysStg for null.
     */
    public boolean heatEnabled() {
        return (SysStg.datapoint.nValue().longValue() & SysStgEnum.SysStgHeat.getValue()) > 0L;
    }

    /**
     * Same test as heatEnabled() against the 0x4 cool bit.
     */
    public boolean coolEnabled() {
        return (SysStg.datapoint.nValue().longValue() & SysStgEnum.SysStgCool.getValue()) > 0L;
    }

    /**
     * Returns 2 when SysStg has the 0x40000 bit and 4 otherwise; the AND yields 0 or 262144, so >
     * 1 means the bit is set. A null SysStg gives 4. The 0x80000 four-period bit is not read, so
     * any value without the two-period bit counts as four periods.
     */
    public int programmingPeriods() {
        if (SysStg != null && (SysStg.datapoint.nValue().intValue() & SysStgEnum.SysStgProgrammingPeriods2.getValue()) > 1) {
            return 2;
        }
        return 4;
    }

    /**
     * Loads the Fault and SysEvent alert triggers in two independent async chains: fetch the
     * property triggers, keep the last one, then fetch its application triggers and sort them into
     * the SMS, email and push fields. Each chain moves its state to Loading and then to Loaded or
     * Error, and calls the local checker. The checker reports to returnHandler only when both
     * states are Loaded or Error. A chain already in Loading is not restarted; only a check runs.
     * Each chain that reaches Loaded sends an "ayla_device_model_updated" broadcast.
     */
    @Override
    public void getDeviceTriggers(final AylaHandler returnHandler) {
        // Without both properties nothing is fetched, and the handler gets default and then error
        // straight away.
        if (Fault == null || SysEvent == null) {
            returnHandler.runOnDefault();
            returnHandler.runOnError();
            return;
        }
        // A local class, so it can read returnHandler and the two state fields. check() may be
        // called from any path and does nothing until both states are Loaded or Error; then it
        // runs default, followed by error if either chain errored, else success.
        class TriggerLoadedChecker {
            private boolean triggerErrored(TriggerState triggerState) {
                return triggerState == TriggerState.TriggerStateError;
            }
            private boolean triggerLoaded(TriggerState triggerState) {
                return triggerState == TriggerState.TriggerStateLoaded;
            }
            public void check() {
                if ((triggerErrored(faultTriggerState) || triggerLoaded(faultTriggerState)) &&
                        (triggerErrored(sysEventTriggerState) || triggerLoaded(sysEventTriggerState))) {
                    returnHandler.runOnDefault();
                    if (triggerErrored(faultTriggerState) || triggerErrored(sysEventTriggerState)) {
                        returnHandler.runOnError();
                    } else {
                        returnHandler.runOnSuccess();
                    }
                }
            }
        }
        final TriggerLoadedChecker loadedChecker = new TriggerLoadedChecker();
        // A fetch already in progress is not repeated. In that case only check() runs, and it
        // stays silent because this state is still Loading.
        if (Fault != null && faultTriggerState != TriggerState.TriggerStateLoading) {
            faultTriggerState = TriggerState.TriggerStateLoading;
            Fault.getTriggers(new AylaHandler(null, Looper.getMainLooper()).setOnSuccess(new AylaRunnable() {
                @Override
                public void run() {
                    AylaPropertyTrigger[] propertyTriggers = AylaSystemUtils.gson.fromJson(
                            getJSON(), AylaPropertyTrigger[].class);
                    // When several property triggers exist, the last in the array is used. When
                    // none exist, faultTrigger keeps its earlier value, which may be null, and the
                    // state still becomes Loaded.
                    if (propertyTriggers.length > 0) {
                        faultTrigger = propertyTriggers[propertyTriggers.length-1];

                        faultTrigger.getTriggers(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                final AylaApplicationTrigger[] applicationTriggers = AylaSystemUtils.gson.fromJson(
                                        getJSON(), AylaApplicationTrigger[].class);
                                faultAppTriggers = new ArrayList<>(Arrays.asList(applicationTriggers));
                                // The typed fields are cleared before the scan so entries from an
                                // earlier load do not survive when the new list lacks them. An
                                // email entry counts only if its template id equals the alert
                                // template constant, and a push entry only if its registrationId
                                // equals GcmPushNotification.registrationId. When several entries
                                // match, the last one in the list wins.
                                faultPushAppTrigger = null;
                                faultEmailAppTrigger = null;
                                faultSmsAppTrigger = null;
                                for (AylaApplicationTrigger trigger : faultAppTriggers) {
                                    if (trigger.name.equals("sms")) {
                                        faultSmsAppTrigger = trigger;
                                    } else if (trigger.name.equals("email") && trigger.emailTemplateId.equals(Constants.ayla_email_template_id_alert())) {
                                        faultEmailAppTrigger = trigger;
                                    } else if (trigger.name.equals("push_android") && trigger.registrationId.equals(GcmPushNotification.registrationId)) {
                                        faultPushAppTrigger = trigger;
                                    }
                                }
                                faultTriggerState = TriggerState.TriggerStateLoaded;
                                // The broadcast goes out before check(), so listeners see the new
                                // triggers whether or not the SysEvent chain has finished.
                                mBroadcastManager.sendBroadcast(new Intent("ayla_device_model_updated"));
                                loadedChecker.check();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                // A failed application-trigger fetch leaves faultTrigger set from
                                // the step above, while the app-trigger fields keep whatever an
                                // earlier load put there.
                                faultTriggerState = TriggerState.TriggerStateError;
                                loadedChecker.check();
                            }
                        }), null);

                    } else {
                        faultTriggerState = TriggerState.TriggerStateLoaded;
                        mBroadcastManager.sendBroadcast(new Intent("ayla_device_model_updated"));
                        loadedChecker.check();
                    }
                }
            }).setOnError(new AylaRunnable() {
                @Override
                public void run() {
                    faultTriggerState = TriggerState.TriggerStateError;
                    loadedChecker.check();
                }
            }), null);
        } else {
            loadedChecker.check();
        }

        // Mirrors the Fault chain above, using the SysEvent fields and state. The two chains run
        // side by side and either may finish first.
        if (SysEvent != null && sysEventTriggerState != TriggerState.TriggerStateLoading) {
            sysEventTriggerState = TriggerState.TriggerStateLoading;
            SysEvent.getTriggers(new AylaHandler(null, Looper.getMainLooper()).setOnSuccess(new AylaRunnable() {
                @Override
                public void run() {
                    AylaPropertyTrigger[] propertyTriggers = AylaSystemUtils.gson.fromJson(
                            getJSON(), AylaPropertyTrigger[].class);
                    if (propertyTriggers.length > 0) {
                        sysEventTrigger = propertyTriggers[propertyTriggers.length-1];

                        sysEventTrigger.getTriggers(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                final AylaApplicationTrigger[] applicationTriggers = AylaSystemUtils.gson.fromJson(
                                        getJSON(), AylaApplicationTrigger[].class);
                                sysEventAppTriggers = new ArrayList<>(Arrays.asList(applicationTriggers));
                                sysEventPushAppTrigger = null;
                                sysEventEmailAppTrigger = null;
                                sysEventSmsAppTrigger = null;
                                for (AylaApplicationTrigger trigger : sysEventAppTriggers) {
                                    if (trigger.name.equals("sms")) {
                                        sysEventSmsAppTrigger = trigger;
                                    } else if (trigger.name.equals("email") ) {
                                        sysEventEmailAppTrigger = trigger;
                                    } else if (trigger.name.equals("push_android") && trigger.registrationId.equals(GcmPushNotification.registrationId)) {
                                        sysEventPushAppTrigger = trigger;
                                    }
                                }
                                sysEventTriggerState = TriggerState.TriggerStateLoaded;
                                mBroadcastManager.sendBroadcast(new Intent("ayla_device_model_updated"));
                                loadedChecker.check();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                sysEventTriggerState = TriggerState.TriggerStateError;
                                loadedChecker.check();
                            }
                        }), null);

                    } else {
                        sysEventTriggerState = TriggerState.TriggerStateLoaded;
                        mBroadcastManager.sendBroadcast(new Intent("ayla_device_model_updated"));
                        loadedChecker.check();
                    }
                }
            }).setOnError(new AylaRunnable() {
                @Override
                public void run() {
                    sysEventTriggerState = TriggerState.TriggerStateError;
                    loadedChecker.check();
                }
            }), null);
        } else {
            loadedChecker.check();
        }
    }

    /**
     * Creates a compare_absolute trigger on the property that fires when its value is greater than
     * 0. The created trigger, parsed from the response JSON, is passed back as the reference on
     * handler's success runnable, and the caller reads it with getReference(). If handler has no
     * success runnable, the result is dropped and no success is signalled. Errors always go to
     * runOnError.
     */
    public void createTriggerForProperty(AylaProperty property, final AylaHandler handler) {
        AylaPropertyTrigger propertyTrigger = new AylaPropertyTrigger();
        propertyTrigger.triggerType = "compare_absolute";
        propertyTrigger.compareType = ">";
        propertyTrigger.value = "0";
        AylaHandler createTriggerHandler = new AylaHandler(null).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                AylaPropertyTrigger propertyTrigger = AylaSystemUtils.gson.fromJson(getJSON(), AylaPropertyTrigger.class);
                if (handler.getOnSuccess() != null) {
                    handler.getOnSuccess().setReference(propertyTrigger);
                    handler.runOnSuccess();
                }
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                handler.runOnError();
            }
        });
        property.createTrigger(createTriggerHandler, propertyTrigger);
    }

    /**
     * Makes sure Fault and SysEvent each have a property trigger, creating whichever of
     * faultTrigger or sysEventTrigger is null with createTriggerForProperty and storing the
     * result. The handler is told once, after both sides are done, and gets error if either
     * creation failed. Fault or SysEvent must be non-null whenever its trigger is null.
     */
    public void updatePropertyTriggers(final AylaHandler handler) {
        // The flags live in a map because anonymous callbacks can only capture effectively final
        // locals; the map reference stays final while its entries change.
        final HashMap<String, Boolean> storage = new HashMap<>();
        storage.put("faultUpdateComplete", false);
        storage.put("sysEventUpdateComplete", false);
        storage.put("error", false);
        final Runnable checkUpdateComplete = new Runnable() {
            @Override
            public void run() {
                // Unboxes the Boolean flags. All three keys are put above, so get never returns
                // null here.
                boolean complete = storage.get("faultUpdateComplete") && storage.get("sysEventUpdateComplete");
                if (complete) {
                    boolean error = storage.get("error");
                    if (error) {
                        handler.runOnError();
                    } else {
                        handler.runOnSuccess();
                    }
                }
            }
        };

        // A trigger that is already present counts as done at once; only a null one is created.
        if (faultTrigger == null) {
            createTriggerForProperty(Fault, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                @Override
                public void run() {
                    faultTrigger = (AylaPropertyTrigger)getReference();
                    storage.put("faultUpdateComplete", true);
                    checkUpdateComplete.run();
                }
            }).setOnError(new AylaRunnable() {
                @Override
                public void run() {
                    storage.put("error", true);
                    storage.put("faultUpdateComplete", true);
                    checkUpdateComplete.run();
                }
            }));

        } else {
            storage.put("faultUpdateComplete", true);
            checkUpdateComplete.run();
        }

        if (sysEventTrigger == null) {
            createTriggerForProperty(SysEvent, new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                @Override
                public void run() {
                    sysEventTrigger = (AylaPropertyTrigger)getReference();
                    storage.put("sysEventUpdateComplete", true);
                    checkUpdateComplete.run();
                }
            }).setOnError(new AylaRunnable() {
                @Override
                public void run() {
                    storage.put("error", true);
                    storage.put("sysEventUpdateComplete", true);
                    checkUpdateComplete.run();
                }
            }));
        } else {
            storage.put("sysEventUpdateComplete", true);
            checkUpdateComplete.run();
        }
    }

    /**
     * Brings the fault email alert in line with the given address. A nonempty address updates the
     * existing email trigger if the address differs, or creates one under faultTrigger. A null or
     * empty address destroys any existing one. It errors at once unless fault triggers are Loaded,
     * and errors when an address is given but faultTrigger is null. When nothing needs to change,
     * success is reported without any request.
     */
    public void updateFaultEmailApplicationTriggers(String email, final AylaHandler handler) {
        if (faultTriggerState != TriggerState.TriggerStateLoaded) {
            handler.runOnError();
        } else if (email != null && !email.isEmpty()) {
            if (faultTrigger != null) {
                if (faultEmailAppTrigger != null) {
                    if (faultEmailAppTrigger.emailAddress.equals(email)) {
                        handler.runOnSuccess();
                    } else {
                        // The cached trigger object is edited first and then sent, since
                        // updateEmailApplicationTrigger takes the object that carries the new
                        // address.
                        faultEmailAppTrigger.emailAddress = email;
                        AylaHandler updateHandler = new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                            @Override
                            public void run() {
                                handler.runOnSuccess();
                            }
                        }).setOnError(new AylaRunnable() {
                            @Override
                            public void run() {
                                handler.runOnError();
                            }
                        });
                        faultTrigger.updateEmailApplicationTrigger(updateHandler, faultEmailAppTrigger);
                    }
                } else {
                    createEmailApplicationTrigger(email, faultTrigger, new AylaHandler(null)
                            .setOnSuccess(new AylaRunnable() {
                                @Override
                                public void run() {
                                    // The new trigger arrives as the success runnable's reference,
                                    // which createEmailApplicationTrigger sets from the response.
                                    faultEmailAppTrigger = (AylaApplicationTrigger)getReference();
                                    handler.runOnSuccess();
                                }
                            })
                            .setOnError(new AylaRunnable() {
                                @Override
                                public void run() {
                                    handler.runOnError();
                                }
                            }));
                }
            } else {
                handler.runOnError();
            }
        } else {
            // An empty or null address destroys the known email trigger. Having none counts as
            // already done and reports success without a request.
            if (faultTrigger != null && faultEmailAppTrigger != null) {
                faultTrigger.destroyTrigger(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        faultEmailAppTrigger = null;
                        handler.runOnSuccess();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        handler.runOnError();
                    }
                }), faultEmailAppTrigger);
            } else {
                handler.runOnSuccess();
            }

        }
    }

    /**
     * Same three-way rule as the email method, for the fault push alert keyed by deviceToken. With
     * no cached push trigger, it first looks through faultAppTriggers for a push_android entry
     * registered to GcmPushNotification.registrationId and adopts it without any request. Only if
     * none is found is a new one created with deviceToken. With a cached trigger, a matching
     * registrationId is success, and a different one is updated in place.
     */
    public void updateFaultPushApplicationTriggers(String deviceToken, final AylaHandler handler) {
        if (faultTriggerState != TriggerState.TriggerStateLoaded) {
            handler.runOnError();
        } else if (deviceToken != null && !deviceToken.isEmpty()) {
            if (faultTrigger != null) {
                if (faultPushAppTrigger == null) {
                    // The search compares against GcmPushNotification.registrationId, not
                    // deviceToken, so an entry matching that registration is adopted even when
                    // deviceToken differs from it.
                    for (AylaApplicationTrigger appTrigger : faultAppTriggers) {
                        if (appTrigger.name.equals("push_android") &&
                                appTrigger.registrationId.equals(GcmPushNotification.registrationId)) {
                            faultPushAppTrigger = appTrigger;
                            handler.runOnSuccess();
                            return;
                        }
                    }
                    createPushApplicationTrigger(deviceToken, faultTrigger, new AylaHandler(null)
                            .setOnSuccess(new AylaRunnable() {
                                @Override
                                public void run() {
                                    faultPushAppTrigger = (AylaApplicationTrigger)getReference();
                                    handler.runOnSuccess();
                                }
                            })
                            .setOnError(new AylaRunnable() {
                                @Override
                                public void run() {
                                    handler.runOnError();
                                }
                            }));
                } else {
                    // A cached trigger already bound to this token needs no request.
                    if (faultPushAppTrigger.registrationId.equals(deviceToken)) {
                        handler.runOnSuccess();
                    } else {
                        faultPushAppTrigger.registrationId = deviceToken;
                        faultTrigger.updatePushApplicationTrigger(new AylaHandler(null)
                                .setOnSuccess(new AylaRunnable() {
                                    @Override
                                    public void run() {
                                        handler.runOnSuccess();
                                    }
                                })
                                .setOnError(new AylaRunnable() {
                                    @Override
                                    public void run() {
                                        handler.runOnError();
                                    }
                                }),
                                faultPushAppTrigger);
                    }
                }
            } else {
                handler.runOnError();
            }
        } else {
            if (faultTrigger != null && faultPushAppTrigger != null) {
                faultTrigger.destroyTrigger(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        // Removing the destroyed trigger from faultAppTriggers stops the search at
                        // the top of this method from adopting it again on a later call.
                        if (faultAppTriggers.contains(faultPushAppTrigger)) {
                            faultAppTriggers.remove(faultPushAppTrigger);
                        }
                        faultPushAppTrigger = null;
                        handler.runOnSuccess();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        handler.runOnError();
                    }
                }), faultPushAppTrigger);
            } else {
                handler.runOnSuccess();
            }
        }
    }

    /**
     * SMS counterpart of the email method, keyed by phone number: update when the number differs,
     * create when no SMS trigger is cached, and destroy on a null or empty number, with the same
     * Loaded and faultTrigger checks.
     */
    public void updateFaultSmsApplicationTriggers(String phoneNumber, final AylaHandler handler) {
        if (faultTriggerState != TriggerState.TriggerStateLoaded) {
            handler.runOnError();
        } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (faultTrigger != null) {
                if (faultSmsAppTrigger != null) {
                    if (faultSmsAppTrigger.phoneNumber.equals(phoneNumber)) {
                        handler.runOnSuccess();
                    } else {
                        faultSmsAppTrigger.phoneNumber = phoneNumber;
                        faultTrigger.updateSMSApplicationTrigger(new AylaHandler(null)
                                        .setOnSuccess(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnSuccess();
                                            }
                                        })
                                        .setOnError(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnError();
                                            }
                                        }),
                                faultSmsAppTrigger);
                    }
                } else {
                    createSmsApplicationTrigger(phoneNumber, faultTrigger, new AylaHandler(null)
                            .setOnSuccess(new AylaRunnable() {
                                @Override
                                public void run() {
                                    faultSmsAppTrigger = (AylaApplicationTrigger) getReference();
                                    handler.runOnSuccess();
                                }
                            })
                            .setOnError(new AylaRunnable() {
                                @Override
                                public void run() {
                                    handler.runOnError();
                                }
                            }));
                }
            } else {
                handler.runOnError();
            }
        } else {
            if (faultTrigger != null && faultSmsAppTrigger != null) {
                faultTrigger.destroyTrigger(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        faultSmsAppTrigger = null;
                        handler.runOnSuccess();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        handler.runOnError();
                    }
                }), faultSmsAppTrigger);
            } else {
                handler.runOnSuccess();
            }
        }
    }

    /**
     * SysEvent version of updateFaultEmailApplicationTriggers, applying the same rules to
     * sysEventTrigger, sysEventEmailAppTrigger and sysEventTriggerState.
     */
    public void updateSysEventEmailApplicationTriggers(String email, final AylaHandler handler) {
        if (sysEventTriggerState != TriggerState.TriggerStateLoaded) {
            handler.runOnError();
        } else if (email != null && !email.isEmpty()) {
            if (sysEventTrigger != null) {
                if (sysEventEmailAppTrigger != null) {
                    if (sysEventEmailAppTrigger.emailAddress.equals(email)) {
                        handler.runOnSuccess();
                    } else {
                        sysEventEmailAppTrigger.emailAddress = email;
                        sysEventTrigger.updateEmailApplicationTrigger(new AylaHandler(null)
                                        .setOnSuccess(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnSuccess();
                                            }
                                        })
                                        .setOnError(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnError();
                                            }
                                        }),
                                sysEventEmailAppTrigger);
                    }
                } else {
                    createEmailApplicationTrigger(email, sysEventTrigger, new AylaHandler(null)
                            .setOnSuccess(new AylaRunnable() {
                                @Override
                                public void run() {
                                    sysEventEmailAppTrigger = (AylaApplicationTrigger) getReference();
                                    handler.runOnSuccess();
                                }
                            })
                            .setOnError(new AylaRunnable() {
                                @Override
                                public void run() {
                                    handler.runOnError();
                                }
                            }));
                }
            } else {
                handler.runOnError();
            }
        } else {
            if (sysEventTrigger != null && sysEventEmailAppTrigger != null) {
                sysEventTrigger.destroyTrigger(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        sysEventEmailAppTrigger = null;
                        handler.runOnSuccess();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        handler.runOnError();
                    }
                }), sysEventEmailAppTrigger);
            } else {
                handler.runOnSuccess();
            }
        }
    }

    /**
     * SysEvent version of updateFaultPushApplicationTriggers. It searches sysEventAppTriggers
     * before creating a trigger, and removes a destroyed trigger from that list.
     */
    public void updateSysEventPushApplicationTriggers(String deviceToken, final AylaHandler handler) {
        if (sysEventTriggerState != TriggerState.TriggerStateLoaded) {
            handler.runOnError();
        } else if (deviceToken != null && !deviceToken.isEmpty()) {
            if (sysEventTrigger != null) {
                if (sysEventPushAppTrigger == null) {
                    for (AylaApplicationTrigger appTrigger : sysEventAppTriggers) {
                        if (appTrigger.name.equals("push_android") &&
                                appTrigger.registrationId.equals(GcmPushNotification.registrationId)) {
                            sysEventPushAppTrigger = appTrigger;
                            handler.runOnSuccess();
                            return;
                        }
                    }
                    createPushApplicationTrigger(deviceToken, sysEventTrigger, new AylaHandler(null)
                            .setOnSuccess(new AylaRunnable() {
                                @Override
                                public void run() {
                                    sysEventPushAppTrigger = (AylaApplicationTrigger) getReference();
                                    handler.runOnSuccess();
                                }
                            })
                            .setOnError(new AylaRunnable() {
                                @Override
                                public void run() {
                                    handler.runOnError();
                                }
                            }));
                } else {
                    if (sysEventPushAppTrigger.registrationId.equals(deviceToken)) {
                        handler.runOnSuccess();
                    } else {
                        sysEventPushAppTrigger.registrationId = deviceToken;
                        sysEventTrigger.updatePushApplicationTrigger(new AylaHandler(null)
                                        .setOnSuccess(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnSuccess();
                                            }
                                        })
                                        .setOnError(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnError();
                                            }
                                        }),
                                sysEventPushAppTrigger);
                    }
                }
            } else {
                handler.runOnError();
            }
        } else {
            if (sysEventTrigger != null && sysEventPushAppTrigger != null) {
                sysEventTrigger.destroyTrigger(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        if (sysEventAppTriggers.contains(sysEventPushAppTrigger)) {
                            sysEventAppTriggers.remove(sysEventPushAppTrigger);
                        }
                        sysEventPushAppTrigger = null;
                        handler.runOnSuccess();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        handler.runOnError();
                    }
                }), sysEventPushAppTrigger);
            } else {
                handler.runOnSuccess();
            }
        }
    }

    /**
     * SysEvent version of updateFaultSmsApplicationTriggers, using sysEventSmsAppTrigger under
     * sysEventTrigger.
     */
    public void updateSysEventSmsApplicationTriggers(String phoneNumber, final AylaHandler handler) {
        if (sysEventTriggerState != TriggerState.TriggerStateLoaded) {
            handler.runOnError();
        } else if (phoneNumber != null && !phoneNumber.isEmpty()) {
            if (sysEventTrigger != null) {
                if (sysEventSmsAppTrigger != null) {
                    if (sysEventSmsAppTrigger.phoneNumber.equals(phoneNumber)) {
                        handler.runOnSuccess();
                    } else {
                        sysEventSmsAppTrigger.phoneNumber = phoneNumber;
                        sysEventTrigger.updateSMSApplicationTrigger(new AylaHandler(null)
                                        .setOnSuccess(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnSuccess();
                                            }
                                        })
                                        .setOnError(new AylaRunnable() {
                                            @Override
                                            public void run() {
                                                handler.runOnError();
                                            }
                                        }),
                                sysEventSmsAppTrigger);
                    }
                } else {
                    createSmsApplicationTrigger(phoneNumber, sysEventTrigger, new AylaHandler(null)
                            .setOnSuccess(new AylaRunnable() {
                                @Override
                                public void run() {
                                    sysEventSmsAppTrigger = (AylaApplicationTrigger) getReference();
                                    handler.runOnSuccess();
                                }
                            })
                            .setOnError(new AylaRunnable() {
                                @Override
                                public void run() {
                                    handler.runOnError();
                                }
                            }));
                }
            } else {
                handler.runOnError();
            }
        } else {
            if (sysEventTrigger != null && sysEventSmsAppTrigger != null) {
                sysEventTrigger.destroyTrigger(new AylaHandler(null).setOnSuccess(new AylaRunnable() {
                    @Override
                    public void run() {
                        sysEventSmsAppTrigger = null;
                        handler.runOnSuccess();
                    }
                }).setOnError(new AylaRunnable() {
                    @Override
                    public void run() {
                        handler.runOnError();
                    }
                }), sysEventSmsAppTrigger);
            } else {
                handler.runOnSuccess();
            }
        }
    }

    /**
     * Builds an email application trigger using the alert subject and template id from Constants,
     * posts it under the given property trigger, and hands the created trigger back as the
     * reference on handler's success runnable. handler must have a success runnable set, because
     * getOnSuccess() is used here without a null check. The template id must stay the one the
     * fault chain in getDeviceTriggers compares against, or existing email triggers will not be
     * picked up.
     */
    public void createEmailApplicationTrigger(String email,
                                             AylaPropertyTrigger trigger,
                                             final AylaHandler handler) {

        AylaApplicationTrigger applicationTrigger = new AylaApplicationTrigger();
        applicationTrigger.username = "userName";
        applicationTrigger.message = "testMessage";
        applicationTrigger.emailAddress = email;
        applicationTrigger.emailSubject = Constants.ayla_email_subject_alert();
        applicationTrigger.emailTemplateId = Constants.ayla_email_template_id_alert();
        applicationTrigger.emailBodyHtml = "";


        AylaHandler createHandler = new AylaHandler(null).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                AylaApplicationTrigger appTrigger = AylaSystemUtils.gson.fromJson(
                        getJSON(), AylaApplicationTrigger.class);
                handler.getOnSuccess().setReference(appTrigger);
                handler.runOnSuccess();
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                handler.runOnError();
            }
        });
        trigger.createEmailApplicationTrigger(createHandler, applicationTrigger);
    }

    /**
     * Builds a push application trigger for deviceToken with the default sound and a message
     * containing bracketed placeholders. It attaches metadata {"type":"p","dev":<device dsn>}
     * built by composePushDataWithDictionary, posts the trigger under the given property trigger,
     * and returns the created one as the reference on handler's success runnable, which must be
     * set. device must be non-null.
     */
    public void createPushApplicationTrigger(String deviceToken,
                                             AylaPropertyTrigger trigger,
                                             final AylaHandler handler) {


        AylaApplicationTrigger applicationTrigger = new AylaApplicationTrigger();
        applicationTrigger.username = "userName";
        applicationTrigger.message = "[[device_product_name]] Alert: [[property_value]]";
        applicationTrigger.registrationId = deviceToken;
        applicationTrigger.pushSound = "default";
        HashMap<String, String> dict = new HashMap<>();
        dict.put("type","p");
        dict.put("dev", device.dsn);
        applicationTrigger.pushMdata = composePushDataWithDictionary(dict);


        AylaHandler createHandler = new AylaHandler(null).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                AylaApplicationTrigger appTrigger = AylaSystemUtils.gson.fromJson(
                        getJSON(), AylaApplicationTrigger.class);
                handler.getOnSuccess().setReference(appTrigger);
                handler.runOnSuccess();
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                handler.runOnError();
            }
        });
        trigger.createPushApplicationTrigger(createHandler, applicationTrigger);
    }

    /**
     * Builds an SMS application trigger with country code "1", the given phone number and the
     * message from Constants, then posts it and returns the result the same way as the other
     * create methods. phoneNumber is stored as given, apart from the country code.
     */
    public void createSmsApplicationTrigger(String phoneNumber,
                                            AylaPropertyTrigger trigger,
                                            final AylaHandler handler) {


        AylaApplicationTrigger applicationTrigger = new AylaApplicationTrigger();
        applicationTrigger.username = "userName";
        applicationTrigger.message = Constants.ayla_sms_message();
        applicationTrigger.countryCode = "1";
        applicationTrigger.phoneNumber = phoneNumber;

        AylaHandler createHandler = new AylaHandler(null).setOnSuccess(new AylaRunnable() {
            @Override
            public void run() {
                AylaApplicationTrigger appTrigger = AylaSystemUtils.gson.fromJson(
                        getJSON(), AylaApplicationTrigger.class);
                handler.getOnSuccess().setReference(appTrigger);
                handler.runOnSuccess();
            }
        }).setOnError(new AylaRunnable() {
            @Override
            public void run() {
                handler.runOnError();
            }
        });
        trigger.createSMSApplicationTrigger(createHandler, applicationTrigger);
    }

    /**
     * Serializes a flat string map into a JSON object by hand: each pair becomes "key":"value",
     * pairs are joined with commas, and isFirst prevents a leading comma. The map {type=p, dev=X}
     * gives {"type":"p","dev":"X"} or the reverse order, since HashMap iteration order is not
     * insertion order. An empty map gives {}. Keys and values are inserted without escaping, so
     * they must contain no quotes or backslashes.
     */
    public String composePushDataWithDictionary(HashMap<String, String> mdata) {
        String json = "{";
        boolean isFirst = true;
        for (String key : mdata.keySet()) {
            if (isFirst) {
                isFirst = false;
            } else {
                json += ",";
            }

            String quotedKey = "\"" + key + "\"";
            String quotedValue = "\"" + mdata.get(key) + "\"";
            json += quotedKey + ":" + quotedValue;
        }
        json += "}";
        return json;
    }

    /**
     * Completion gate for getAlerts: one flag per request, plus the name of a failed property.
     * run() is called after each request and reports only when all four flags are true.
     */
    private class AlertUpdateChecker implements Runnable {
        boolean faultComplete = false;
        boolean sysEventComplete = false;
        boolean faultAckComplete = false;
        boolean sysEventAckComplete = false;
        /**
         * Null means no request failed; otherwise it holds the name of the last one that did.
         */
        String error = null;

        AylaHandler returnHandler;

        AlertUpdateChecker(AylaHandler handler) {
            returnHandler = handler;
        }

        @Override
        public void run() {
            boolean complete = faultComplete && sysEventComplete && faultAckComplete && sysEventAckComplete;
            if (complete) {
                // default runs before error or success, the same order the checker in
                // getDeviceTriggers uses.
                returnHandler.runOnDefault();
                if (error != null) {
                    returnHandler.runOnError();
                } else {
                    returnHandler.runOnSuccess();
                }
            }
        }
    }
}
