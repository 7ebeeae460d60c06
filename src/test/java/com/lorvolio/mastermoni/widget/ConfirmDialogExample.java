/*
 * Example: opens ConfirmDialog on SplashActivity with the texts given as -Dtitle, -Ddevice,
 * -Dcontent, -Dleft and -Dright, prints what its five views show, then clicks the left button.
 * Not a *Test class, so `mvn test` doesn't run it; the README shows its command.
 */
package com.lorvolio.mastermoni.widget;

import android.widget.TextView;

import com.lorvolio.mastermoni.R;
import com.lorvolio.mastermoni.splash.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogExample {
    @Test
    public void show() {
        SplashActivity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ConfirmDialog dialog = new ConfirmDialog(activity);
        dialog.setTitle(System.getProperty("title"));
        dialog.setDevName(System.getProperty("device"));
        dialog.setContent(System.getProperty("content"));
        dialog.setBtnLeft(System.getProperty("left"));
        dialog.setBtnRight(System.getProperty("right"));
        boolean[] leftRan = {false};
        dialog.setOnLeftClick(view -> leftRan[0] = true);
        dialog.show();
        for (int id : new int[] {R.id.tv_confirm_title, R.id.tv_binding_dev, R.id.tv_confirm_content, R.id.btn_left, R.id.btn_right}) {
            TextView view = dialog.findViewById(id);
            System.out.println(activity.getResources().getResourceEntryName(id) + ": " + view.getText());
        }
        System.out.println("showing: " + dialog.isShowing());
        dialog.findViewById(R.id.btn_left).performClick();
        System.out.println("left button clicked; its listener ran: " + leftRan[0] + "; showing: " + dialog.isShowing());
    }
}
