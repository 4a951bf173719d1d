/*
 * Drives MainActivity under Robolectric with every needed permission granted and three empty
 * timestamp-named .mp4 files in the OneTouchRecord folder of external storage. The start helper
 * takes the activity through its full lifecycle, then advances the main looper by 100 ms so that
 * delayed work has run before any assertion. The tests cover several areas: list order and
 * duration labels, the one-permission-at-a-time request flow, playback on tap, delete mode driven
 * from the action bar's custom view, closing from the notification intent, back behaviour, and
 * opening OptionSetting.
 */
package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * setUp grants these, and the denial test refuses them all. That test expects them requested
     * one by one in this order.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};
    private Application app;
    private File recordDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(PERMISSIONS);
        // setUp runs before every test, so each test starts with the same three recordings. The
        // fixed-width timestamp names sort in time order.
        recordDir = new File(Environment.getExternalStorageDirectory(), "OneTouchRecord");
        recordDir.mkdirs();
        new File(recordDir, "2026.01.01 090000.mp4").createNewFile();
        new File(recordDir, "2026.01.02 090000.mp4").createNewFile();
        new File(recordDir, "2026.01.03 090000.mp4").createNewFile();
    }

    private MainActivity start(Intent intent) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Advancing by a time span rather than only running the queue also lets work posted with a
        // delay of up to 100 ms run.
        idle(100);
        return activity;
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static ListView list(MainActivity activity) {
        return activity.findViewById(R.id.mainList);
    }

    private static View actionBar(MainActivity activity) {
        // The activity swaps the custom view between a title layout holding titleOption and a
        // delete layout holding btnDel, delText and checkAll. After a mode change, tests fetch it
        // again rather than keeping an old reference.
        return activity.getSupportActionBar().getCustomView();
    }

    @Test
    public void startStartsRecordServiceAndListsRecordings() {
        // 3725000 ms is 3725 s, which is 1 h 2 min 5 s, so that row is expected to read
        // "(01:02:05)". Files with no duration metadata get no suffix.
        ShadowMediaMetadataRetriever.addMetadata(new File(recordDir, "2026.01.02 090000.mp4").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3725000");

        // Passing null builds the activity with its default launch intent.
        ListView list = list(start(null));

        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(RecordService.class.getName(), service.getComponent().getClassName());
        assertEquals(3, list.getAdapter().getCount());
        // The newest name comes first, so the list is in descending name order.
        assertEquals("2026.01.03 090000.mp4", list.getAdapter().getItem(0));
        assertEquals("2026.01.02 090000.mp4 (01:02:05)", list.getAdapter().getItem(1));
        assertEquals("2026.01.01 090000.mp4", list.getAdapter().getItem(2));
    }

    @Test
    public void missingPermissionsAreAskedOneAtATimeAndARefusalWaits() {
        // With every permission refused, the activity asks for just WRITE_EXTERNAL_STORAGE under
        // request code 1 and does not start RecordService.
        shadowOf(app).denyPermissions(PERMISSIONS);
        MainActivity activity = start(null);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The result is delivered by hand because Robolectric does not answer permission requests
        // itself. A grant leads to a request for the next missing permission.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // A denial sends no new request, so the last request is still the same object, and the
        // service stays unstarted.
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void tapPlaysTheRecordingWithTheControllerShown() {
        ShadowMediaMetadataRetriever.addMetadata(new File(recordDir, "2026.01.02 090000.mp4").getAbsolutePath(),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        MainActivity activity = start(null);

        ListView list = list(activity);
        // Row 1 is the middle file in the descending order, the one given 65000 ms of metadata.
        list.performItemClick(null, 1, 1);
        idle(100);

        VideoView videoView = activity.findViewById(R.id.videoView);
        ShadowVideoView video = shadowOf(videoView);
        assertEquals(new File(recordDir, "2026.01.02 090000.mp4").getAbsolutePath(), video.getVideoPath());
        // The video view is expected to hold the tapped file's absolute path and to have been told
        // to start.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
        // Robolectric's VideoView opens no player, so the controller gets no anchor to show over:
        // check that it is the video's controller and that it is kept up while playing.
        MediaController controller = ReflectionHelpers.getField(activity, "mediaController");
        assertSame(controller, ReflectionHelpers.getField(videoView, "mMediaController"));
        // The static playHide flag is expected to be false once playback has begun.
        assertFalse(MainActivity.playHide);
    }

    @Test
    public void longPressDeletesOnlyTheCheckedRecordings() {
        MainActivity activity = start(null);
        ListView list = list(activity);
        // The long-press listener is called directly to enter delete mode. With clicks on rows 0
        // and 2 the count reads 2 and exactly those two files go, so the long press itself leaves
        // no row counted.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);

        View bar = actionBar(activity);
        assertNotNull(bar.findViewById(R.id.btnDel));
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 2, 2);
        assertEquals("2", ((TextView) bar.findViewById(R.id.delText)).getText().toString());

        bar.findViewById(R.id.btnDel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("정말 삭제하시겠습니까?", shadowOf(dialog).getTitle().toString());
        // The positive button of the confirmation dialog performs the deletion.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The 200 ms wait lets the deletion, the toast and the list refresh run before the files
        // are checked.
        idle(200);

        // Rows 0 and 2 map to the newest and oldest files, and the middle one must survive.
        assertFalse(new File(recordDir, "2026.01.03 090000.mp4").exists());
        assertTrue(new File(recordDir, "2026.01.02 090000.mp4").exists());
        assertFalse(new File(recordDir, "2026.01.01 090000.mp4").exists());
        assertEquals("2개 파일이 삭제되었습니다.", ShadowToast.getTextOfLatestToast());
        // After deleting, the action bar is back in title mode and the list holds the one
        // remaining file.
        assertNotNull(actionBar(activity).findViewById(R.id.titleOption));
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void checkAllCountsEveryRowAndBackLeavesDeleteMode() {
        MainActivity activity = start(null);
        ListView list = list(activity);
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        // checkAll marks every row, so the counter shows the total of 3.
        actionBar(activity).findViewById(R.id.checkAll).performClick();
        assertEquals("3", ((TextView) actionBar(activity).findViewById(R.id.delText)).getText().toString());

        // In delete mode, back leaves the mode instead of finishing the activity, and it deletes
        // nothing.
        activity.onBackPressed();
        idle(100);

        assertFalse(activity.isFinishing());
        assertNotNull(actionBar(activity).findViewById(R.id.titleOption));
        assertEquals(3, recordDir.listFiles().length);
    }

    @Test
    public void closeFromTheNotificationStopsTheServiceAndFinishes() {
        // The "destroyYn" extra set to "Y" makes startup stop RecordService and finish the
        // activity.
        Intent close = new Intent(app, MainActivity.class).putExtra("destroyYn", "Y");
        MainActivity activity = start(close);

        assertEquals(RecordService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void plainBackFinishesAndLeavesTheServiceRunning() {
        MainActivity activity = start(null);
        activity.onBackPressed();

        assertTrue(activity.isFinishing());
        // Without that extra, back finishes the activity but no stop request is sent to the
        // service.
        assertNull(shadowOf(app).getNextStoppedService());
    }

    @Test
    public void titleOptionOpensTheSettings() {
        MainActivity activity = start(null);
        // The title option button is expected to start OptionSetting as the next activity.
        actionBar(activity).findViewById(R.id.titleOption).performClick();

        assertEquals(OptionSetting.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
