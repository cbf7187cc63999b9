/*
 * Starts the app from SplashScreen and checks that a fresh install reaches HomepageActivity, whose
 * register button shows the create-account text. Along the way it prints the shown texts of the
 * landing screen.
 */
package com.quavania;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavania.layout.HomepageActivity;
import com.quavania.layout.SplashScreen;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * The start, and the README's start command: launches SplashScreen against the stub server and prints
 * the screen the app lands on with the texts it shows.
 */
public class StartTest extends AppTest {

    @Test
    public void freshInstallLandsOnTheHomeScreen() {
        // setup() runs the splash screen through create, start and resume, which is what leads it
        // to start the next screen.
        Robolectric.buildActivity(SplashScreen.class).setup();
        HomepageActivity home = next(HomepageActivity.class);
        System.out.println("Landed on " + home.getClass().getSimpleName() + ": " + texts(home.getWindow().getDecorView()));
        assertEquals(getString(R.string.create_account), ((TextView) home.findViewById(R.id.button_register)).getText().toString());
    }

    private static String getString(int id) {
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    static String texts(View view) {
        if (view instanceof TextView) {
            // Only TextViews that are shown and not empty count, each written as "[text] ".
            // Buttons are TextViews, so their labels are included.
            return view.isShown() && ((TextView) view).getText().length() > 0 ? "[" + ((TextView) view).getText() + "] " : "";
        }
        StringBuilder all = new StringBuilder();
        // Children are visited depth-first in layout order, so the texts print top to bottom as
        // laid out.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                all.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return all.toString();
    }
}
