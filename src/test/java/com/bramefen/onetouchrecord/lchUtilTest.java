/*
 * Checks static helpers in lchUtil, each test in isolation: distance in metres between two
 * coordinates, GPS interval and distance lookups with a spacing test, coloured text insertion into
 * an EditText, and the choice of toast length.
 */
package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.text.Editable;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class lchUtilTest {

    @Test
    public void calDistanceGivesMetres() {
        // One degree of latitude at the same longitude should come out near 111189.6 m, and
        // identical points give 0. Both checks allow 0.5 m of tolerance.
        assertEquals(111189.6, lchUtil.calDistance(37, 127, 38, 127), 0.5);
        assertEquals(0, lchUtil.calDistance(35.1796, 129.0756, 35.1796, 129.0756), 0.5);
    }

    @Test
    public void gpsTablesAndSpacing() {
        // Indexes 0 and 1 both map to 1000 ms, while 14 maps to 14000 ms. The distance table gives
        // 10 at 0 and 80 at 14.
        assertEquals(1000, lchUtil.getGPSTime(0));
        assertEquals(1000, lchUtil.getGPSTime(1));
        assertEquals(14000, lchUtil.getGPSTime(14));
        assertEquals(10, lchUtil.getGPSDistance(0));
        assertEquals(80, lchUtil.getGPSDistance(14));
        // With the same first and third arguments, 50 passes and 49 fails, so the boundary lies
        // between them for these inputs.
        assertTrue(lchUtil.getGPSSpaceLong(1, 50, 10));
        assertFalse(lchUtil.getGPSSpaceLong(1, 49, 10));
    }

    @Test
    public void insertTextReplacesTheSelectionInColour() {
        EditText edit = new EditText(RuntimeEnvironment.getApplication());
        edit.setText("hello world");
        // The selection is set with its start after its end, and the whole "hello" is still
        // expected to be replaced.
        edit.setSelection(5, 0);
        lchUtil.insertText(edit, "bye", "#ff0000");
        // The caret is placed right after "bye", so the uncoloured insert adds "!" at index 3.
        edit.setSelection(3);
        lchUtil.insertText(edit, "!");

        Editable text = edit.getText();
        assertEquals("bye! world", text.toString());
        ForegroundColorSpan[] red = text.getSpans(0, 3, ForegroundColorSpan.class);
        // The inserted "bye" carries a red foreground span built from "#ff0000".
        assertEquals(Color.RED, red[0].getForegroundColor());
        ForegroundColorSpan[] grey = text.getSpans(3, 4, ForegroundColorSpan.class);
        // The last span found over the "!" is expected to be #1f1f1f, the colour the two-argument
        // insertText applies.
        assertEquals(Color.parseColor("#1f1f1f"), grey[grey.length - 1].getForegroundColor());
    }

    @Test
    public void tipIsShortOnlyForOne() {
        lchUtil.tip(RuntimeEnvironment.getApplication(), "a");
        // With no count the toast is short, and a count of 2 gives a long toast with the given
        // text.
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        lchUtil.tip(RuntimeEnvironment.getApplication(), "b", 2);
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
        assertEquals("b", ShadowToast.getTextOfLatestToast());
    }
}
