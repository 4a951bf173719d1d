/*
 * Tests LchDialog under Robolectric by subclassing it with an onOkClicked that records each call
 * as "input|etcStr" and returns the current accept flag. Each test builds a dialog through show,
 * presses a button through click, and then checks the recorded calls and the visibility of views.
 * In prompt mode the dialog prefills etcStr and hands on the typed text. A false return keeps the
 * dialog open, and the confirm and alert types pass an empty input.
 */
package com.bramefen.onetouchrecord;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LchDialogTest {
    /**
     * Each onOkClicked call appends "input|etcStr". Tests compare the list's toString, so two
     * calls with empty values read "[|, |]".
     */
    private final List<String> received = new ArrayList<>();
    /**
     * The flag is read at every click rather than when the dialog is built, so a test can flip it
     * between two clicks on the same dialog.
     */
    private boolean accept = true;

    /**
     * A fresh activity is set up on every call, so a test may show several dialogs in turn and all
     * of them report into the same received list.
     */
    private AlertDialog show(String msg, String type, String etcStr) {
        Activity activity = Robolectric.setupActivity(Activity.class);
        return new LchDialog(activity, "title", msg, type, etcStr) {
            @Override
            public boolean onOkClicked(String input, String etcStr) {
                received.add(input + "|" + etcStr);
                return accept;
            }
        }.show();
    }

    private static void click(AlertDialog dialog, int which) {
        // Idling runs the main-looper work queued by the click, so a dismiss has taken effect
        // before isShowing is asserted.
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void promptPrefillsAndHandsOnTheTypedText() {
        // In prompt mode etcStr is both the prefill of the input field and the second value passed
        // to onOkClicked. That is why the typed "new" arrives paired with "old".
        AlertDialog dialog = show("이름", "prompt", "old");
        EditText input = dialog.findViewById(R.id.input);
        assertEquals("old", input.getText().toString());

        input.setText("new");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[new|old]", received.toString());
    }

    @Test
    public void okReturningFalseKeepsThePromptOpen() {
        // With accept false, the first OK press is recorded but the dialog stays up. The second
        // press with accept true closes it, and both presses appear in received.
        accept = false;
        AlertDialog dialog = show("", "prompt", "");
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialog.isShowing());

        accept = true;
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(dialog.isShowing());
        assertEquals("[|, |]", received.toString());
    }

    @Test
    public void confirmHandsOnNothingAndCancelSkipsOk() {
        AlertDialog dialog = show("", "confirm", "x");
        // An empty message hides the msg view, while a non-empty one at the second show leaves it
        // visible.
        assertEquals(View.GONE, dialog.findViewById(R.id.msg).getVisibility());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        // The negative button never reaches onOkClicked.
        assertEquals(0, received.size());

        dialog = show("msg", "confirm", "x");
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.msg).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // In confirm mode the input part is empty but etcStr "x" is still passed through.
        assertEquals("[|x]", received.toString());
    }

    @Test
    public void alertHasNoCancelButton() {
        AlertDialog dialog = show("msg", "alert", "");
        // In alert mode the negative button exists but is hidden, and OK passes empty input and
        // the empty etcStr.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("[|]", received.toString());
    }
}
