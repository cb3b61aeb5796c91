/*
 * Shows a BottomAlertDialog on a Robolectric activity and checks three things: each button calls
 * its listener with its which code and then closes the dialog, a null title hides the title view,
 * and a touch outside follows setCanceledOnTouchOutside even when the dialog is cancelable.
 */
package com.xiaomi.billingclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.xiaomi.billingclient.dialog.BottomAlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The public bottom dialog: each button calls its listener, then dismisses.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomAlertDialogTest {

    @Test
    public void buttonsCallTheirListenerAndDismiss() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> clicks = new ArrayList<>();
        // One builder is reused for two dialogs. Both listeners record their which argument in
        // clicks.
        BottomAlertDialog.Builder builder = new BottomAlertDialog.Builder(activity)
                .setTitle("Title")
                .setMessage("Message")
                .setNegativeButton("No", (dialog, which) -> clicks.add(which))
                .setPositiveButton("Yes", (dialog, which) -> clicks.add(which));

        BottomAlertDialog first = builder.create();
        first.show();
        assertEquals("Message", first.getMessageView().getText().toString());
        TextView title = first.findViewById(R.id.alertTitle);
        assertEquals(View.VISIBLE, title.getVisibility());
        // In this layout button1 carries the negative listener: the expected list below pairs the
        // first click with BUTTON_NEGATIVE.
        first.findViewById(R.id.button1).performClick();
        assertFalse(first.isShowing());

        // The same builder keeps its message and listeners. Only the title is cleared, which must
        // hide the title view.
        BottomAlertDialog second = builder.setTitle(null).create();
        second.show();
        assertEquals(View.GONE, second.findViewById(R.id.alertTitle).getVisibility());
        assertTrue(second.isShowing());
        second.findViewById(R.id.button2).performClick();
        assertFalse(second.isShowing());
        // The first dialog's button1 click comes first, then the second dialog's button2 click.
        assertEquals(List.of(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE), clicks);
    }

    @Test
    public void outsideTapFollowsItsOwnFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BottomAlertDialog dialog = new BottomAlertDialog.Builder(activity).setMessage("Message")
                .setCancelable(true).setCanceledOnTouchOutside(false).create();
        dialog.show();
        // An ACTION_OUTSIDE event at the origin. With setCanceledOnTouchOutside(false) the dialog
        // must stay open even though setCancelable(true) is set.
        dialog.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(dialog.isShowing());
    }
}
