package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private File recordDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        recordDir = new File(Environment.getExternalStorageDirectory(), "OneTouchRecord");
        recordDir.mkdirs();
    }

    @Test
    public void startStartsRecordServiceAndListsRecordings() throws Exception {
        new File(recordDir, "2026.01.01 090000.mp4").createNewFile();
        new File(recordDir, "2026.01.02 090000.mp4").createNewFile();

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
        ListView list = activity.findViewById(R.id.mainList);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("2026.01.02 090000.mp4", list.getAdapter().getItem(0));
        assertEquals("2026.01.01 090000.mp4", list.getAdapter().getItem(1));
    }
}
