package standin.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.mitenia.aaml.AylaApplicationTrigger;
import com.mitenia.aaml.AylaDatapoint;
import com.mitenia.aaml.AylaDevice;
import com.mitenia.aaml.AylaDeviceCopyWrapper;
import com.mitenia.aaml.AylaGroup;
import com.mitenia.aaml.AylaProperty;
import com.mitenia.aaml.AylaPropertyTrigger;
import com.mitenia.aaml.AylaSystemUtils;
import com.mitenia.aaml.AylaUser;
import com.rensadex.Onyx.Promise;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The SDK replacement against the cloud stand-in: sign-in, the device list, and the app's own
 * copy wrapper (blocking SDK calls) and groups (AylaRequest) on the seeded thermostats.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSdkTest {
    private CloudStandIn mCloud;

    @Before
    public void setUp() throws Exception {
        mCloud = CloudStandIn.start(0);
        System.setProperty("onyx.cloud.url", mCloud.url());
    }

    @After
    public void tearDown() {
        mCloud.stop();
    }

    @Test
    public void copiesValuesAndTriggersAndGroupsDevices() throws Exception {
        assertEquals(401, call(h -> AylaUser.login(h, "user@example.com", "wrong", "id", "secret")).arg1);
        Message login = call(h -> AylaUser.login(h, "user@example.com", "Password1", "id", "secret"));
        AylaUser.setCurrent(AylaSystemUtils.gson.fromJson((String) login.obj, AylaUser.class));
        AylaDevice[] devices = AylaSystemUtils.gson.fromJson((String) call(AylaDevice::getDevices).obj, AylaDevice[].class);
        assertEquals("onyx-tstat", devices[1].oemModel);

        HashMap<String, String> names = new HashMap<>();
        names.put("names", "HtStpt1 Fault");
        devices[0].getProperties(names).execute();
        AylaProperty fault = devices[0].findProperty("Fault");
        AylaPropertyTrigger trigger = new AylaPropertyTrigger();
        trigger.triggerType = "compare_absolute";
        trigger = AylaSystemUtils.gson.fromJson((String) fault.createTrigger(trigger).execute().obj, AylaPropertyTrigger.class);
        AylaApplicationTrigger sms = new AylaApplicationTrigger();
        sms.phoneNumber = "5555550100";
        trigger.createSMSApplicationTrigger(sms).execute();

        await(new AylaDeviceCopyWrapper(devices[0]).copyProperties(new String[]{"HtStpt1", "Fault"}, devices[1], 3));
        devices[1].getProperties(names).execute();
        assertEquals("68", "" + devices[1].findProperty("HtStpt1").datapoint.nValue());
        Message apps = devices[1].findProperty("Fault").getTriggers(null).execute();
        AylaPropertyTrigger copied = AylaSystemUtils.gson.fromJson((String) apps.obj, AylaPropertyTrigger[].class)[0];
        AylaApplicationTrigger[] copiedApps = AylaSystemUtils.gson.fromJson(
                (String) copied.getTriggers(null).execute().obj, AylaApplicationTrigger[].class);
        assertEquals("sms", copiedApps[0].name);
        assertEquals("5555550100", copiedApps[0].phoneNumber);

        await(AylaGroup.create("Home", new Number[]{devices[0].getKey(), devices[1].getKey()}));
        Object[] groupsAndDevices = (Object[]) await(AylaGroup.getGroupsAndDevices());
        AylaGroup group = ((List<AylaGroup>) groupsAndDevices[0]).get(0);
        assertEquals(Arrays.asList("Living Room", "Upstairs"),
                Arrays.asList(group.devices.get(0).product_name, group.devices.get(1).product_name));
    }

    private interface Call {
        void run(Handler handler);
    }

    private static Message call(Call call) throws InterruptedException {
        final Message[] result = new Message[1];
        call.run(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                result[0] = Message.obtain(msg);
            }
        });
        for (int i = 0; i < 500 && result[0] == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertNotNull(result[0]);
        return result[0];
    }

    private static Object await(Promise promise) throws InterruptedException {
        final Object[] result = new Object[1];
        final boolean[] done = new boolean[1];
        promise.then(value -> {
            result[0] = value;
            done[0] = true;
            return null;
        }).fail(reason -> {
            result[0] = new AssertionError("rejected: " + reason);
            done[0] = true;
            return null;
        });
        for (int i = 0; i < 500 && !done[0]; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        if (!done[0] || result[0] instanceof AssertionError) {
            throw new AssertionError(done[0] ? result[0] : "timed out");
        }
        return result[0];
    }
}
