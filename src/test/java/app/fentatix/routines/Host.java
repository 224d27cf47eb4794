package app.fentatix.routines;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.fentatix.stubs.AndroidKeyStore;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The host's and the page's parts in the tests: MainActivity started as the launcher starts it,
    and its bridge, called as the page's script would. */
final class Host {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final MainActivity.Bridge app;

    Host() {
        AndroidKeyStore.install();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        app = (MainActivity.Bridge) shadowOf(activity.web).getJavascriptInterface("app");
        // Vault keeps the key it read for the whole process: each test starts as a new phone.
        app.setKey("");
    }

    /** The last script run in the page, once the main thread has caught up. */
    String told() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.web).getLastEvaluatedJavascript();
    }
}
