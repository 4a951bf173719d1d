/*
 * Drives RecordService through onStartCommand with the actions null, start, stop, widgetstart,
 * widgetstop and close. For each it checks the recorder, vibration, toasts, the foreground
 * notification, the playType preference and broadcasts meant for the widget. command sends one
 * action and idles the main looper, and recorder reads the service's private recorder field, where
 * null means no recording is held. setUp creates the service once per test, so every command in a
 * test acts on the same instance and its state.
 */
package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordServiceTest {
    private Application app;
    private SharedPreferences pref;
    private ServiceController<RecordService> controller;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        pref = app.getSharedPreferences("mainOption", Context.MODE_PRIVATE);
        controller = Robolectric.buildService(RecordService.class).create();
    }

    private RecordService command(String action) {
        // The start flags are 0 and the start id is 1 each time. The controller reuses the service
        // created in setUp rather than building a new one.
        controller.withIntent(new Intent(app, RecordService.class).setAction(action)).startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private ShadowMediaRecorder recorder() {
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        // A null field returns null so tests can assert the recorder was released after a stop.
        return recorder == null ? null : shadowOf(recorder);
    }

    private Vibrator vibrator() {
        return app.getSystemService(Vibrator.class);
    }

    private Notification notification() {
        return shadowOf(controller.get()).getLastForegroundNotification();
    }

    /**
     * Returns the actions of the broadcasts sent since the last call, then clears them, so each
     * assertion sees only what the latest command sent.
     */
    private List<String> widgetBroadcasts() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        shadowOf(app).clearBroadcastIntents();
        return actions;
    }

    /** Clicks the notification's record button and returns the action it sends to the service. */
    private String recordButtonAction() {
        // The RemoteViews content view is inflated into a real view so that clicking btnRecord
        // fires its pending intent, which Robolectric records as a started service.
        View view = notification().contentView.apply(app, new FrameLayout(app));
        view.findViewById(R.id.btnRecord).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService().getAction();
    }

    @Test
    public void startWithoutActionPreparesTheRecorderAndShowsStandby() {
        // opt1Value 2 should give a maximum duration of 30 minutes, which is 30 × 60000 = 1800000
        // ms. This matches the 30분 label in the settings test.
        pref.edit().putInt("opt1Value", 2).commit();
        // Taken before the command with the same pattern as the file name. Fixed-width digits
        // compare in time order, and the extra ".mp4" only makes an equal prefix compare greater.
        String before = lchUtil.getCurDate("yyyy.MM.dd HHmmss");
        command(null);

        ShadowMediaRecorder recorder = recorder();
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
        String name = recorder.getOutputPath().substring(recorder.getOutputPath().lastIndexOf('/') + 1);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath() + "/OneTouchRecord/" + name,
                recorder.getOutputPath());
        assertTrue(name.matches("\\d{4}\\.\\d{2}\\.\\d{2} \\d{6}\\.mp4"));
        assertTrue(name.compareTo(before) >= 0);
        assertEquals(30 * 60000, recorder.getMaxDuration());

        assertEquals("lch.record", notification().getChannelId());
        assertEquals("원터치녹음 대기 중", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("background", pref.getString("playType", ""));
        // The standby state sends only the app click broadcast, and its notification button then
        // asks for "start".
        assertEquals(List.of("com.bramefen.app.click"), widgetBroadcasts());
        assertEquals("start", recordButtonAction());
    }

    @Test
    public void notificationStartAndStopRecordAndTellTheWidget() {
        File folder = new File(Environment.getExternalStorageDirectory(), "OneTouchRecord");
        // The folder does not exist before the first start, and start creates it.
        assertFalse(folder.exists());
        command("start");
        assertTrue(folder.isDirectory());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        // Starting vibrates once for 100 ms.
        assertEquals(100, shadowOf(vibrator()).getMilliseconds());
        assertEquals("원터치 녹음이 시작되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("원터치녹음 실행 중", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("start", pref.getString("playType", ""));
        assertEquals(List.of("com.bramefen.noti.click"), widgetBroadcasts());
        assertEquals("stop", recordButtonAction());

        command("stop");
        assertNull(recorder());
        // In the vibrator's pattern format the first value is a delay of 1 ms, followed by three
        // 100 ms pulses separated by 50 ms pauses.
        assertArrayEquals(new long[]{1, 100, 50, 100, 50, 100},
                shadowOf(vibrator()).getPattern());
        assertEquals("원터치 녹음이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("원터치녹음 대기 중", notification().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("stop", pref.getString("playType", ""));
        // While recording, the notification's button asks for "stop". Each of start and stop sends
        // one notification click broadcast.
        assertEquals(List.of("com.bramefen.noti.click"), widgetBroadcasts());
    }

    @Test
    public void widgetStartAndStopRecordWithoutTellingTheWidget() {
        command("widgetstart");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        assertEquals("widgetstart", pref.getString("playType", ""));

        command("widgetstop");
        assertNull(recorder());
        assertEquals("원터치 녹음이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("widgetstop", pref.getString("playType", ""));
        // Unlike start and stop, the widget actions store their own name as playType and broadcast
        // nothing.
        assertTrue(widgetBroadcasts().isEmpty());
    }

    @Test
    public void stopWithNothingRecordingShowsTheErrorToast() {
        // A stop with no recorder held shows the error toast instead of the saved one.
        command("stop");
        assertEquals("원터치녹음이 오류가 발생하였습니다. 앱을 실행해서 확인해주세요.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reachingTheMaxDurationSaves() {
        command("start");
        MediaRecorder recorder = ReflectionHelpers.getField(controller.get(), "recorder");
        // The listener registered with the recorder is called with the max-duration code. The
        // expected outcome matches a stop: recorder released, saved toast and playType "stop".
        recorder().getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);

        assertNull(recorder());
        assertEquals("원터치 녹음이 저장되었습니다.", ShadowToast.getTextOfLatestToast());
        assertEquals("stop", pref.getString("playType", ""));
    }

    @Test
    public void closeEndsTheRecordingAndRemovesTheNotification() {
        command("start");
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Exactly one notification is posted while recording, and close removes it, leaves the
        // foreground and stops the service.
        assertEquals(1, shadowOf(notifications).size());
        RecordService service = command("close");

        assertNull(recorder());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void notificationImportanceFollowsTheSetting() {
        // Rows are indexed by opt5Value: 0 gives secret visibility with minimum priority, 1
        // private with default priority, and 2 public with high priority.
        int[][] expected = {
                {Notification.VISIBILITY_SECRET, Notification.PRIORITY_MIN},
                {Notification.VISIBILITY_PRIVATE, Notification.PRIORITY_DEFAULT},
                {Notification.VISIBILITY_PUBLIC, Notification.PRIORITY_HIGH}};
        for (int value = 0; value < 3; value++) {
            pref.edit().putInt("opt5Value", value).commit();
            // The same service instance gets a null action on each pass and rebuilds its
            // notification from the value just committed.
            command(null);
            assertEquals(expected[value][0], notification().visibility);
            assertEquals(expected[value][1], notification().priority);
        }
    }
}
