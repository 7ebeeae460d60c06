/*
 * Checks ConfirmDialog on a SplashActivity under Robolectric. A button click runs its listener if
 * one is set and always dismisses the dialog, and hideBtnLeft and hideBtnRight each set only their
 * own button to GONE.
 */
package com.lorvolio.mastermoni.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lorvolio.mastermoni.R;
import com.lorvolio.mastermoni.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogTest {
    /**
     * Each call builds a new activity and shows the dialog before returning.
     */
    private ConfirmDialog shown() {
        ConfirmDialog dialog = new ConfirmDialog(Robolectric.buildActivity(SplashActivity.class).setup().get());
        dialog.show();
        return dialog;
    }

    @Test
    public void eachButtonRunsItsListenerAndDismisses() {
        List<String> clicked = new ArrayList<>();
        // Uses a new dialog per button, since the click dismisses it; the list then shows that
        // each click ran only its own listener.
        for (int button : new int[] {R.id.btn_left, R.id.btn_right}) {
            ConfirmDialog dialog = shown();
            dialog.setOnLeftClick(view -> clicked.add("left"));
            dialog.setOnRightClick(view -> clicked.add("right"));
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(List.of("left", "right"), clicked);
    }

    @Test
    public void withoutAListenerAButtonOnlyDismisses() {
        ConfirmDialog dialog = shown();
        dialog.findViewById(R.id.btn_right).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void hideBtnLeftAndRightHideTheirButton() {
        ConfirmDialog dialog = shown();
        dialog.hideBtnLeft();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_left).getVisibility());
        // isShown confirms that hiding the left button left the right one visible.
        assertTrue(dialog.findViewById(R.id.btn_right).isShown());
        dialog.hideBtnRight();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_right).getVisibility());
    }
}
