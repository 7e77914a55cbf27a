package com.lorvelix.FastWi7c.OnyxCML;

import com.rensadex.Onyx.OnyxActivity;
import com.zendara.Connect.OnyxCML.CCTestCase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The lorvelix variant: the Connect jobs under its own role names, in a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lorvelix")
public class LorvelixTest extends CCTestCase {
    @Override
    protected Class<? extends OnyxActivity> launcher() {
        return RCCMLOnyxActivity.class;
    }

    @Test
    public void occupantGrantInLorvelixNamesLocksAndWritesNothing() throws Exception {
        assertOccupantLocks("Lorvelix Occupant", 108);
    }
}
