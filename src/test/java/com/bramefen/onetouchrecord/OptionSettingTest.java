/*
 * Tests the OptionSetting screen, which shows and edits three values in the mainOption
 * preferences: opt1Value from one seek bar, opt5Value from a second seek bar and opt6Value from a
 * switch. Moving a control updates its label at once, but values reach the preferences only when
 * OK is pressed. Cancel and up navigation finish the screen without writing. The explorer button
 * shows a confirm dialog whose positive button either launches the installed explorer app or opens
 * its store page.
 */
package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OptionSettingTest {
    /**
     * Whether this package is installed decides which intent the explorer button starts.
     */
    private static final String EXPLORER = "com.bramefen.simplefileexplorer";
    private SharedPreferences pref;

    @Before
    public void setUp() {
        // Robolectric resets app state between tests, so each test starts with these preferences
        // empty unless it writes them.
        pref = RuntimeEnvironment.getApplication().getSharedPreferences("mainOption", Context.MODE_PRIVATE);
    }

    private static String text(OptionSetting activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheDefaultsAndOkStoresTheEdits() {
        OptionSetting activity = Robolectric.setupActivity(OptionSetting.class);
        // With nothing stored, the defaults expected are index 0 for opt1Value, the highest level
        // for opt5Value and the switch turned on.
        assertEquals("10분", text(activity, R.id.opt1Sub));
        assertEquals("높음", text(activity, R.id.opt5Sub));
        assertTrue(((Switch) activity.findViewById(R.id.btn6Value)).isChecked());

        ((SeekBar) activity.findViewById(R.id.optSeekBar)).setProgress(2);
        ((SeekBar) activity.findViewById(R.id.opt5SeekBar)).setProgress(1);
        ((Switch) activity.findViewById(R.id.btn6Value)).setChecked(false);
        // The expected labels fit ten minutes per step plus ten: progress 0 reads 10분, 2 reads 30분
        // and 3 reads 40분.
        assertEquals("30분", text(activity, R.id.opt1Sub));
        assertEquals("보통", text(activity, R.id.opt5Sub));
        activity.findViewById(R.id.optOk).performClick();

        // The raw seek bar progress is stored, not the minutes shown in the label.
        assertEquals(2, pref.getInt("opt1Value", -1));
        assertEquals(1, pref.getInt("opt5Value", -1));
        assertFalse(pref.getBoolean("opt6Value", true));
        assertEquals("환경설정이 업데이트 되었습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void showsStoredValuesAndCancelOrUpKeepsThem() {
        // The values are committed before the activity is created so that it reads them while
        // setting up.
        pref.edit().putInt("opt1Value", 3).putInt("opt5Value", 0).putBoolean("opt6Value", false).commit();
        OptionSetting activity = Robolectric.setupActivity(OptionSetting.class);
        assertEquals("40분", text(activity, R.id.opt1Sub));
        assertEquals("낮음", text(activity, R.id.opt5Sub));
        assertFalse(((Switch) activity.findViewById(R.id.btn6Value)).isChecked());

        ((SeekBar) activity.findViewById(R.id.optSeekBar)).setProgress(5);
        // Progress 5 is set and then cancelled, and the later check that opt1Value is still 3
        // proves nothing was written.
        activity.findViewById(R.id.optCancel).performClick();
        assertTrue(activity.isFinishing());

        OptionSetting again = Robolectric.setupActivity(OptionSetting.class);
        ((SeekBar) again.findViewById(R.id.opt5SeekBar)).setProgress(2);
        // Up navigation behaves like cancel: it finishes the screen and leaves opt5Value at 0
        // despite the change to 2.
        again.onSupportNavigateUp();
        assertTrue(again.isFinishing());
        assertEquals(3, pref.getInt("opt1Value", -1));
        assertEquals(0, pref.getInt("opt5Value", -1));
    }

    /**
     * Presses the explorer button, accepts the dialog it shows, and returns whatever activity
     * intent was started. The idle calls make sure the dialog and the launch exist before they are
     * read.
     */
    private static Intent clickExplorerAndConfirm(OptionSetting activity) {
        activity.findViewById(R.id.btnSunnybank).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void explorerNotInstalledOffersTheStorePage() {
        // No package is registered, so no launch intent resolves and a VIEW intent on the market
        // URI for the package is expected instead.
        Intent started = clickExplorerAndConfirm(Robolectric.setupActivity(OptionSetting.class));

        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("market://details?id=" + EXPLORER, started.getDataString());
    }

    @Test
    public void explorerInstalledIsLaunched() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = EXPLORER;
        pm.installPackage(info);
        ComponentName main = new ComponentName(EXPLORER, EXPLORER + ".MainActivity");
        // A launcher-category MAIN filter is registered for the package's activity so that the
        // package manager can resolve a launch intent for it.
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);

        Intent started = clickExplorerAndConfirm(Robolectric.setupActivity(OptionSetting.class));

        assertEquals(main, started.getComponent());
        // The launch intent is expected to carry FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
