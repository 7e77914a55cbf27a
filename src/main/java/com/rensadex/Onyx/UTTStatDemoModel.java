/*
 * Gives a thermostat model fixed in-memory values so the app can run without a real device, and
 * answers the model's request methods at once through handler callbacks. initWithDevice must run
 * first: it lets the parent set up and then replaces the shown properties with demo datapoints.
 * start and startPolling send one local update broadcast. The set methods store new datapoints
 * directly on the properties, so later reads of those properties return them. The stop methods do
 * nothing.
 */
package com.rensadex.Onyx;

import android.content.Context;
import android.content.Intent;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is a Demo version of UTTStatModel
 */
public class UTTStatDemoModel extends UTTStatModel {
    /**
     * UTTStatDemoModel constructor.
     */
    public UTTStatDemoModel(Context context) {
        super(context);
    }

    @Override
    public UTAylaDeviceModel initWithDevice(AylaDevice aDevice) {
        // The parent initialisation runs first because every assignment below overwrites fields it
        // may have set; reversing the order would let the parent values win.
        super.initWithDevice(aDevice);

        // Heat and cool limits and the deadband below (50–88, 52–90, 2) are the same numbers
        // UTTempSetpoint.initDefaults uses. The starting pair, heat 68 and cool 72, sits inside
        // both ranges with a gap of 4, above the deadband of 2.
        this.ClStpt1 = new AylaProperty();
        this.ClStpt1.datapoint.nValue(72);

        this.ClStptMax = new AylaProperty();
        this.ClStptMax.datapoint.nValue(90);

        this.ClStptMin = new AylaProperty();
        this.ClStptMin.datapoint.nValue(52);

        this.Con2ACS = new AylaProperty();
        this.Con2ACS.datapoint.nValue(1);

        this.Deadband = new AylaProperty();
        this.Deadband.datapoint.nValue(2);

        this.DHStg1 = new AylaProperty();
        this.DHStg1.datapoint.nValue(64);

        this.FanStg1 = new AylaProperty();
        this.FanStg1.datapoint.nValue(65);

        AylaDatapoint fault1 = new AylaDatapoint();
        fault1.createdAt("2015-06-29T19:15:00Z");
        fault1.value("NOT CONNECTED TO SERVER");

        AylaDatapoint fault2 = new AylaDatapoint();
        fault2.createdAt("2015-06-28T08:20:00Z");
        fault2.value("INDOOR TEMP TOO HIGH");

        this.Fault = new AylaProperty();
        // The current fault datapoint is the first array entry, which carries the later createdAt
        // timestamp, so the array runs newest first.
        this.Fault.datapoint = fault1;
        this.Fault.datapoints = new AylaDatapoint[] {fault1, fault2};

        this.HtStpt1 = new AylaProperty();
        this.HtStpt1.datapoint.nValue(68);

        this.HtStptMax = new AylaProperty();
        this.HtStptMax.datapoint.nValue(88);

        this.HtStptMin = new AylaProperty();
        this.HtStptMin.datapoint.nValue(50);

        this.HumStg1 = new AylaProperty();
        this.HumStg1.datapoint.nValue(39);

        this.IDTmp1 = new AylaProperty();
        this.IDTmp1.datapoint.nValue(68);

        this.ODTmp = new AylaProperty();
        this.ODTmp.datapoint.nValue(55);

        this.Banner = new AylaProperty();
        this.Banner.datapoint.nValue(63);

        this.Hum1 = new AylaProperty();
        this.Hum1.datapoint.nValue(39);

        this.Sch1D1Cl = new AylaProperty();
        this.Sch1D1Cl.datapoint.nValue(1264012885);

        this.Sch1D1Ht = new AylaProperty();
        this.Sch1D1Ht.datapoint.nValue(1212040257);

        this.Sch1D1Tm1 = new AylaProperty();
        this.Sch1D1Tm1.datapoint.nValue(100665344);

        this.Sch1D1Tm2 = new AylaProperty();
        this.Sch1D1Tm2.datapoint.nValue(285218304);

        this.Sch1D2Cl = new AylaProperty();
        this.Sch1D2Cl.datapoint.nValue(1264012885);

        this.Sch1D2Ht = new AylaProperty();
        this.Sch1D2Ht.datapoint.nValue(1212040257);

        this.Sch1D2Tm1 = new AylaProperty();
        this.Sch1D2Tm1.datapoint.nValue(100665344);

        this.Sch1D2Tm2 = new AylaProperty();
        this.Sch1D2Tm2.datapoint.nValue(285218304);

        this.Sch1D3Cl = new AylaProperty();
        this.Sch1D3Cl.datapoint.nValue(1264012885);

        this.Sch1D3Ht = new AylaProperty();
        this.Sch1D3Ht.datapoint.nValue(1212040257);

        this.Sch1D3Tm1 = new AylaProperty();
        this.Sch1D3Tm1.datapoint.nValue(100665344);

        this.Sch1D3Tm2 = new AylaProperty();
        this.Sch1D3Tm2.datapoint.nValue(285218304);

        this.Sch1D4Cl = new AylaProperty();
        this.Sch1D4Cl.datapoint.nValue(1264012885);

        this.Sch1D4Ht = new AylaProperty();
        this.Sch1D4Ht.datapoint.nValue(1212040257);

        this.Sch1D4Tm1 = new AylaProperty();
        this.Sch1D4Tm1.datapoint.nValue(100665344);

        this.Sch1D4Tm2 = new AylaProperty();
        this.Sch1D4Tm2.datapoint.nValue(285218304);

        this.Sch1D5Cl = new AylaProperty();
        this.Sch1D5Cl.datapoint.nValue(1264012885);

        this.Sch1D5Ht = new AylaProperty();
        this.Sch1D5Ht.datapoint.nValue(1212040257);

        this.Sch1D5Tm1 = new AylaProperty();
        this.Sch1D5Tm1.datapoint.nValue(100665344);

        this.Sch1D5Tm2 = new AylaProperty();
        this.Sch1D5Tm2.datapoint.nValue(285218304);

        this.Sch1D6Cl = new AylaProperty();
        this.Sch1D6Cl.datapoint.nValue(1264012885);

        this.Sch1D6Ht = new AylaProperty();
        this.Sch1D6Ht.datapoint.nValue(1212040257);

        this.Sch1D6Tm1 = new AylaProperty();
        this.Sch1D6Tm1.datapoint.nValue(100665344);

        this.Sch1D6Tm2 = new AylaProperty();
        this.Sch1D6Tm2.datapoint.nValue(285218304);

        this.Sch1D7Cl = new AylaProperty();
        this.Sch1D7Cl.datapoint.nValue(1264012885);

        this.Sch1D7Ht = new AylaProperty();
        this.Sch1D7Ht.datapoint.nValue(1212040257);

        this.Sch1D7Tm1 = new AylaProperty();
        this.Sch1D7Tm1.datapoint.nValue(100665344);

        this.Sch1D7Tm2 = new AylaProperty();
        this.Sch1D7Tm2.datapoint.nValue(285218304);

        this.SchStpts = new AylaProperty();
        this.SchStpts.datapoint.nValue(17486);

        AylaDatapoint event1 = new AylaDatapoint();
        event1.createdAt("2015-06-25T19:42:00Z");
        event1.value("AIR FILTER REMINDER");

        this.SysEvent = new AylaProperty();
        // As with Fault, the single event is both the current datapoint and the only history
        // entry.
        this.SysEvent.datapoint = event1;
        this.SysEvent.datapoints = new AylaDatapoint[] {event1};

        this.SysStg = new AylaProperty();
        this.SysStg.datapoint.nValue(534);

        this.TmpOvr1 = new AylaProperty();
        this.TmpOvr1.datapoint.nValue(15447);

        this.TmpOvrSt = new AylaProperty();
        this.TmpOvrSt.datapoint.nValue(0);

        this.UsrMd1 = new AylaProperty();
        this.UsrMd1.datapoint.nValue(3);

        this.ZnStat1 = new AylaProperty();
        this.ZnStat1.datapoint.nValue(6);

        this.dlrName = new AylaProperty();
        // The dealer fields are set as strings with sValue, while the other properties hold
        // numbers set with nValue.
        this.dlrName.datapoint.sValue("SERVICING DEALER NAME");

        this.dlrPhone = new AylaProperty();
        this.dlrPhone.datapoint.sValue("(555) 555-5555");

        // Demo fault and event lists are already populated, so triggers count as loaded.
        this.faultTriggerState = UTTStatModel.TriggerState.TriggerStateLoaded;
        // Both trigger states are set to loaded together, so code that waits on either one finds
        // the demo lists ready without fetching them.
        this.sysEventTriggerState = UTTStatModel.TriggerState.TriggerStateLoaded;

        // Returning this lets callers chain the call, matching the declared UTAylaDeviceModel
        // return type.
        return this;
    }

    @Override
    public void start() {
        // Starting the demo model does the same thing as starting polling.
        startPolling();
    }

    @Override
    public void startPolling() {
        // A single broadcast goes out and nothing is scheduled, so receivers get one update
        // reflecting whatever the properties hold at that moment.
        Intent intent = new Intent();
        intent.setAction("ayla_device_model_updated");
        mBroadcastManager.sendBroadcast(intent);
    }

    @Override
    public void stop() {

    }

    @Override
    public void stopPolling() {

    }

    @Override
    public void setProperty(AylaProperty property, AylaDatapoint datapoint, AylaHandler handler) {
        // The new datapoint replaces the property's current one in memory, with nothing sent
        // anywhere. runOnDefault runs before runOnSuccess, and both run before the method returns.
        property.datapoint = datapoint;
        handler.runOnDefault();
        handler.runOnSuccess();
    }

    @Override
    public void getAlerts(AylaHandler returnHandler) {
        // Only runOnSuccess is called here. The other request methods also call runOnDefault
        // first.
        returnHandler.runOnSuccess();
    }

    @Override
    public void setProperties(List<AylaProperty> properties, List<AylaDatapoint> datapoints, AylaHandler handler) {
        // runOnDefault fires even when the sizes then turn out not to match.
        handler.runOnDefault();

        // Properties and datapoints are paired by index. With a size mismatch, for example 3
        // properties and 2 datapoints, no property is changed and only runOnError runs.
        if ( properties.size() != datapoints.size() ) {
            handler.runOnError();
            return;
        }

        int count = properties.size();

        // Empty lists skip the loop and still report success. If the same property appears twice,
        // the later datapoint is the one left on it.
        for (int i = 0; i < count; i++) {
            AylaProperty property = properties.get(i);
            AylaDatapoint datapoint = datapoints.get(i);
            property.datapoint = datapoint;
        }

        handler.runOnSuccess();
    }

    @Override
    public void getDeviceProperties(ArrayList<String> properties, ArrayList<String> requiredProperties,
                                    AylaHandler returnHandler) {
        // The requested property names are ignored. The values set in initWithDevice already stand
        // in for fetched ones.
        returnHandler.runOnDefault();
        returnHandler.runOnSuccess();
    }

    @Override
    public void cacheAllDevicePropertiesValidateRequiredProperties(ArrayList<String> requiredProperties, AylaHandler returnHandler) {
        returnHandler.runOnDefault();
        returnHandler.runOnSuccess();
    }

    @Override
    public void createTriggerForProperty(AylaProperty property, AylaHandler handler) {
        // Trigger creation always reports an error after the default callback. Nothing is created,
        // and the trigger states set in initWithDevice stay as they are.
        handler.runOnDefault();
        handler.runOnError();
    }

    @Override
    public void getDeviceTriggers(AylaHandler returnHandler) {
        // Success is reported without a fetch, since the demo fault and event data were put in
        // place by initWithDevice.
        returnHandler.runOnDefault();
        returnHandler.runOnSuccess();
    }
}
