/*
 * Starts MainActivity through Host and checks that it loads the page with JavaScript on and the
 * bridge added. It also checks that it keeps Watch.appVisible in step with pause and resume, and
 * that it passes notification intents and push messages on to the page as DOM events.
 */
package app.fentatix.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test public void startsThePageWithTheBridgeAndTellsItWhatItWasOpenedFor() {
        Host host = new Host();
        assertEquals("https://app.example/", shadowOf(host.activity.web).getLastLoadedUrl());
        assertTrue(host.activity.web.getSettings().getJavaScriptEnabled());
        assertNotNull(host.app);
        assertTrue(Watch.appVisible);
        host.controller.pause();
        assertFalse(Watch.appVisible);
        host.controller.resume();
        assertTrue(Watch.appVisible);

        // newIntent goes through onNewIntent, so opened() reads the replaced intent and the page
        // gets the open event.
        host.controller.newIntent(new Intent().putExtra("open", "Ana Bedtime"));
        assertEquals("Ana Bedtime", host.app.opened());
        assertEquals("window.dispatchEvent(new Event('open'))", host.told());
        host.controller.newIntent(new Intent().putExtra("took", true));
        assertEquals("window.dispatchEvent(new Event('took'))", host.told());
    }

    @Test public void pushKeepsTheTokenAndTellsThePage() {
        Host host = new Host();
        // The service is built alone and handed the raw token and message intents, so no messaging
        // backend is needed; the token comes back through the bridge, and the message reaches the
        // page through the attached view.
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN")
            .putExtra("token", "token-1"));
        assertEquals("token-1", host.app.token());
        service.handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE")
            .putExtra("from", "sync"));
        assertEquals("window.dispatchEvent(new Event('pushArrived'))", host.told());
    }
}
