/*
 * Supplies a thermostat model that never contacts a device. initWithDevice fills the model's
 * properties with fixed sample values, and the device-facing overrides act on those values in
 * memory and invoke their handlers synchronously. setProperty and setProperties replace datapoints
 * and report success. Trigger creation always reports an error, and the address calls return
 * promises that are already resolved. start sends a single model-updated broadcast instead of
 * polling.
 */
package com.rensadex.OnyxCML.Models;

import android.content.Context;
import android.content.Intent;

import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceAddress;
import com.mitenia.aaml.AylaProperty;
import com.rensadex.Onyx.AylaHandler;
import com.rensadex.Onyx.Promise;
import com.rensadex.Onyx.UTAylaDeviceModel;
import com.rensadex.Onyx.UTTStatModel;

import java.util.ArrayList;
import java.util.List;

public class UTCMLTStatDemoModel extends UTCMLTStatModel
{
	public UTCMLTStatDemoModel(Context context)
	{
		super(context);
	}

	@Override
	public UTAylaDeviceModel initWithDevice(AylaDevice device)
	{
		// The fields assigned below replace whatever the base initialisation left in them.
		super.initWithDevice(device);

		ClStpt1 = new AylaProperty();
		ClStpt1.datapoint.nValue(72);

		ClStptMax = new AylaProperty();
		ClStptMax.datapoint.nValue(90);

		ClStptMin = new AylaProperty();
		ClStptMin.datapoint.nValue(52);

		Con2ACS = new AylaProperty();
		Con2ACS.datapoint.nValue(1);

		Deadband = new AylaProperty();
		Deadband.datapoint.nValue(2);

		DHStg1 = new AylaProperty();
		DHStg1.datapoint.nValue(64);

		FanStg1 = new AylaProperty();
		// The fan screen reads this value as a bit field; toggling the occupied button keeps 22 &
		// 0x0C = 4.
		FanStg1.datapoint.nValue(22);

		AylaDatapoint d1 = new AylaDatapoint();
		d1.createdAt("2015-06-29T19:15:00Z");
		d1.value("NOT CONNECTED TO SERVER");

		AylaDatapoint d2 = new AylaDatapoint();
		d2.createdAt("2015-06-28T08:20:00Z");
		d2.value("INDOOR TEMP TOO HIGH");

		// Fault's current datapoint is the first of its two history entries.
		Fault = new AylaProperty();
		Fault.datapoint = d1;
		Fault.datapoints = new AylaDatapoint[2];
		Fault.datapoints[0] = d1;
		Fault.datapoints[1] = d2;

		HtStpt1 = new AylaProperty();
		HtStpt1.datapoint.nValue(68);

		HtStptMax = new AylaProperty();
		HtStptMax.datapoint.nValue(88);

		HtStptMin = new AylaProperty();
		HtStptMin.datapoint.nValue(50);

		HumStg1 = new AylaProperty();
		HumStg1.datapoint.nValue(39);

		IDTmp1 = new AylaProperty();
		IDTmp1.datapoint.nValue(68);

		ODTmp = new AylaProperty();
		ODTmp.datapoint.nValue(55);

		Banner = new AylaProperty();
		Banner.datapoint.nValue(63);

		Hum1 = new AylaProperty();
		Hum1.datapoint.nValue(39);

		Sch1D1Cl = new AylaProperty();
		Sch1D1Cl.datapoint.nValue(1264012885);

		Sch1D1Ht = new AylaProperty();
		Sch1D1Ht.datapoint.nValue(1212040257);

		Sch1D1Tm1 = new AylaProperty();
		Sch1D1Tm1.datapoint.nValue(100665344);

		Sch1D1Tm2 = new AylaProperty();
		Sch1D1Tm2.datapoint.nValue(285218304);

		Sch1D2Cl = new AylaProperty();
		Sch1D2Cl.datapoint.nValue(1264012885);

		Sch1D2Ht = new AylaProperty();
		Sch1D2Ht.datapoint.nValue(1212040257);

		Sch1D2Tm1 = new AylaProperty();
		Sch1D2Tm1.datapoint.nValue(100665344);

		Sch1D2Tm2 = new AylaProperty();
		Sch1D2Tm2.datapoint.nValue(285218304);

		Sch1D3Cl = new AylaProperty();
		Sch1D3Cl.datapoint.nValue(1264012885);

		Sch1D3Ht = new AylaProperty();
		Sch1D3Ht.datapoint.nValue(1212040257);

		Sch1D3Tm1 = new AylaProperty();
		Sch1D3Tm1.datapoint.nValue(100665344);

		Sch1D3Tm2 = new AylaProperty();
		Sch1D3Tm2.datapoint.nValue(285218304);

		Sch1D4Cl = new AylaProperty();
		Sch1D4Cl.datapoint.nValue(1264012885);

		Sch1D4Ht = new AylaProperty();
		Sch1D4Ht.datapoint.nValue(1212040257);

		Sch1D4Tm1 = new AylaProperty();
		Sch1D4Tm1.datapoint.nValue(100665344);

		Sch1D4Tm2 = new AylaProperty();
		Sch1D4Tm2.datapoint.nValue(285218304);

		Sch1D5Cl = new AylaProperty();
		Sch1D5Cl.datapoint.nValue(1264012885);

		Sch1D5Ht = new AylaProperty();
		Sch1D5Ht.datapoint.nValue(1212040257);

		Sch1D5Tm1 = new AylaProperty();
		Sch1D5Tm1.datapoint.nValue(100665344);

		Sch1D5Tm2 = new AylaProperty();
		Sch1D5Tm2.datapoint.nValue(285218304);

		Sch1D6Cl = new AylaProperty();
		Sch1D6Cl.datapoint.nValue(1264012885);

		Sch1D6Ht = new AylaProperty();
		Sch1D6Ht.datapoint.nValue(1212040257);

		Sch1D6Tm1 = new AylaProperty();
		Sch1D6Tm1.datapoint.nValue(100665344);

		Sch1D6Tm2 = new AylaProperty();
		Sch1D6Tm2.datapoint.nValue(285218304);

		Sch1D7Cl = new AylaProperty();
		Sch1D7Cl.datapoint.nValue(1264012885);

		Sch1D7Ht = new AylaProperty();
		Sch1D7Ht.datapoint.nValue(1212040257);

		Sch1D7Tm1 = new AylaProperty();
		Sch1D7Tm1.datapoint.nValue(100665344);

		Sch1D7Tm2 = new AylaProperty();
		Sch1D7Tm2.datapoint.nValue(285218304);

		SchStpts = new AylaProperty();
		SchStpts.datapoint.nValue(17486);

		// d1 is rebound to a new object, so Fault keeps its own entries and SysEvent gets a
		// separate one.
		d1 = new AylaDatapoint();
		d1.createdAt("2015-06-25T19:42:00Z");
		d1.value("AIR FILTER REMINDER");

		SysEvent = new AylaProperty();
		SysEvent.datapoint = d1;
		SysEvent.datapoints = new AylaDatapoint[1];
		SysEvent.datapoints[0] = d1;

		SysStg = new AylaProperty();
		SysStg.datapoint.nValue(262678);

		TmpOvr1 = new AylaProperty();
		TmpOvr1.datapoint.nValue(15447);

		TmpOvrSt = new AylaProperty();
		TmpOvrSt.datapoint.nValue(0);

		UsrMd1 = new AylaProperty();
		UsrMd1.datapoint.nValue(3);

		ZnStat1 = new AylaProperty();
		ZnStat1.datapoint.nValue(6);

		dlrName = new AylaProperty();
		dlrName.datapoint.sValue("SERVICING DEALER NAME");

		dlrPhone = new AylaProperty();
		dlrPhone.datapoint.sValue("(555) 555-5555");

		// Both trigger states are set to loaded here, because getDeviceTriggers below fetches
		// nothing.
		faultTriggerState = UTTStatModel.TriggerState.TriggerStateLoaded;
		sysEventTriggerState = UTTStatModel.TriggerState.TriggerStateLoaded;

		Holidays = new AylaProperty();
		Holidays.datapoint.sValue("01011,X01311,X03311,X05511,07041,X09111,X10211,11111,X11451,12251");

		OccStpts = new AylaProperty();
		OccStpts.datapoint.nValue(1430145862);

		OccSch1 = new AylaProperty();
		OccSch1.datapoint.nValue(6710880);

		HolOvrActive = new AylaProperty();
		HolOvrActive.datapoint.nValue(0);

		// Returns this model itself, matching the return type of the base method.
		return this;
	}

	@Override
	public void start()
	{
		// Starting only triggers the single broadcast sent by startPolling.
		startPolling();
	}

	@Override
	public void startPolling()
	{
		Intent in = new Intent();
		// Sends one update with no repeat, so listeners reading the model see the sample values
		// once.
		in.setAction("ayla_device_model_updated");
		mBroadcastManager.sendBroadcast(in);
	}

	/**
	 * Empty, because no polling loop is ever started.
	 */
	@Override
	public void stop()
	{

	}

	@Override
	public void stopPolling()
	{

	}

	@Override
	public void setProperty(AylaProperty property, AylaDatapoint datapoint, AylaHandler returnHandler)
	{
		// Stores the datapoint object as given, then runs the default and success handlers before
		// returning. The fan screen's success callback therefore clears its updating flag at once.
		property.datapoint = datapoint;
		returnHandler.runOnDefault();
		returnHandler.runOnSuccess();
	}

	@Override
	public void getAlerts(AylaHandler returnHandler)
	{
		returnHandler.runOnSuccess();
	}

	@Override
	public void setProperties(List<AylaProperty> properties, List<AylaDatapoint> datapoints, AylaHandler targetHandler)
	{
		targetHandler.runOnDefault();
		// On a length mismatch, nothing is assigned and only the error handler runs, after the
		// default one. Lists of equal length are paired by index, so two empty lists simply report
		// success.
		if ( properties.size() != datapoints.size() )
		{
			targetHandler.runOnError();
		}
		else
		{
			int countTo = properties.size();
			for ( int i = 0; i < countTo; ++i )
			{
				AylaProperty property = properties.get(i);
				AylaDatapoint datapoint = datapoints.get(i);
				property.datapoint = datapoint;
			}
			targetHandler.runOnSuccess();
		}
	}

	@Override
	public void getDeviceProperties(ArrayList<String> properties, ArrayList<String> requiredProperties, AylaHandler returnHandler)
	{
		// Reports success without fetching or checking any property names.
		returnHandler.runOnDefault();
		returnHandler.runOnSuccess();
	}

	@Override
	public void cacheAllDevicePropertiesValidateRequiredProperties(ArrayList<String> requiredProperties, AylaHandler returnHandler)
	{
		returnHandler.runOnDefault();
		returnHandler.runOnSuccess();
	}

	@Override
	public void createTriggerForProperty(AylaProperty property, AylaHandler returnHandler)
	{
		// Always fails, so callers always take the error path when they create a trigger.
		returnHandler.runOnDefault();
		returnHandler.runOnError();
	}

	@Override
	public void getDeviceTriggers(AylaHandler returnHandler)
	{
		returnHandler.runOnDefault();
		returnHandler.runOnSuccess();
	}

	@Override
	public Promise getAddressForDevice(AylaDevice device )
	{
		// Resolves at once with a newly created address object.
		return Promise.resolve(new AylaDeviceAddress());
	}

	@Override
	public Promise deleteAddressForDevice(AylaDevice device )
	{
		return Promise.resolve(true);
	}

	@Override
	public Promise updateAddressForDevice(AylaDevice device, AylaDeviceAddress address )
	{
		// Resolves with the given address unchanged.
		return Promise.resolve(address);
	}
}
