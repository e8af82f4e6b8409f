/*
 * Reads the battery level from the sticky battery-changed broadcast, without keeping any receiver
 * registered.
 */
package com.syranex.gbl;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class Getbatterylevel {
    public static float getBattery(Context context){
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Raw EXTRA_LEVEL, not divided by EXTRA_SCALE, or -1 when the extra is absent.
        return intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
    }
}
