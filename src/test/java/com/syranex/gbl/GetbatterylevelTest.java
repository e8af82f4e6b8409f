/*
 * Checks that Getbatterylevel.getBattery takes the level from the sticky battery-changed
 * broadcast, and gives -1 when that broadcast has no level extra.
 */
package com.syranex.gbl;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GetbatterylevelTest
{
    @Test
    public void levelComesFromTheStickyBatteryBroadcastElseMinusOne()
    {
        Context context = RuntimeEnvironment.getApplication();

        // A sticky broadcast stays available after it is sent.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42));
        assertEquals(42f, Getbatterylevel.getBattery(context), 0f);

        // This replaces the earlier sticky broadcast with one that has no level extra, which
        // yields -1.
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        assertEquals(-1f, Getbatterylevel.getBattery(context), 0f);
    }
}
