package app.fentatix.routines;

import static org.robolectric.Shadows.shadowOf;

import app.fentatix.stubs.AndroidKeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start, under Robolectric as the app's host: launches MainActivity and prints the address
    the page was loaded from. Run by name only (README). */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        AndroidKeyStore.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("Tot Routines shows " + shadowOf(activity.web).getLastLoadedUrl());
    }
}
