package com.zj.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import alarmstub.LockStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start as this host runs the app: the backend and lock stand-ins, then MainActivity under Robolectric,
 * printing what the screen shows. With -Dphone=NUMBER that number is typed into the sign-in dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample extends StandIns {

    @Test
    public void start() throws Exception {
        lock = new LockStub(System.getProperty("lock.id", "LOCK0001"), 6666, false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String phone = System.getProperty("phone");
        if (phone != null)
            answerDialog(phone, AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 50; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("== " + main.getTitle() + " ==");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing())
            System.out.println("[dialog] " + shadowOf(dialog).getTitle());
        else
            print(main.getWindow().getDecorView());
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
