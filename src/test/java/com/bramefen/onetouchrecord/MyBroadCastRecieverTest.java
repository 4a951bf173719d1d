/*
 * Sends a boot-completed broadcast through the application and checks whether RecordService is
 * started, with the opt6Value flag in the mainOption preferences as the switch. boot idles the
 * main looper so the registered receiver has run, then returns the next started service or null.
 */
package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MyBroadCastRecieverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent boot() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void bootStartsTheRecordServiceUnlessTurnedOff() {
        // No opt6Value is stored yet, so a missing key counts as on and the service starts.
        Intent service = boot();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());

        // commit writes synchronously, so the next boot already sees the stored false and starts
        // nothing.
        app.getSharedPreferences("mainOption", Context.MODE_PRIVATE).edit().putBoolean("opt6Value", false).commit();
        assertNull(boot());
    }
}
