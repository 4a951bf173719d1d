/*
 * Starts RecordService after the device finishes booting, unless the "opt6Value" flag in the
 * "mainOption" preferences is false.
 */
package com.bramefen.onetouchrecord;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

public class MyBroadCastReciever extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    lchUtil.log("onetouch MyBroadCastReciever onReceive", intent.getAction());
    if (intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
        SharedPreferences pref = context.getSharedPreferences("mainOption", Context.MODE_PRIVATE);
        // An unset flag counts as true, so the service starts at boot by default.
        if(pref.getBoolean("opt6Value", true)) {
            Intent recordService = new Intent(context, RecordService.class);
            recordService.setAction("");
            // Uses the same version split as MainActivity, calling startForegroundService from API
            // 26 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(recordService);
            } else {
                context.startService(recordService);
            }
        }
    }
  }
}
