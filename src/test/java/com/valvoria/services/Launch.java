/*
 * Starts the launcher activity with the phone permission granted. For 100 rounds of about 50 ms
 * each it idles the main looper and builds whatever activity the current one has started, so the
 * run follows the app's own navigation. It then prints the class of the last screen and the text
 * of each visible TextView in its window, depth first.
 */
package com.valvoria.services;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.StubServer;

/**
 * The README's start: the app against the stand-in server, printing the screen it settles on.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        StubServer server = new StubServer(new File("stubs/server"), 8077);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = null;
        // getNextStartedActivity removes the intent it returns, so each started activity is built
        // once, and a round with no new intent keeps the current screen.
        for (int i = 0; i < 100; i++, next = shadowOf(shown).getNextStartedActivity()) {
            if (next != null) {
                Class<?> c = Class.forName(next.getComponent().getClassName());
                shown = Robolectric.buildActivity((Class<Activity>) c, next).setup().get();
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("Showing " + shown.getClass().getName());
        print(shown.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View v) {
        // isShown also requires every ancestor to be visible. Buttons are TextViews, so their
        // labels are printed too.
        if (v instanceof TextView && v.isShown()) {
            System.out.println("  " + ((TextView) v).getText());
        }
        // Recurses only into ViewGroups; any other view has no children to visit.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            print(((ViewGroup) v).getChildAt(i));
        }
    }
}
