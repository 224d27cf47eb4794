/*
 * Drives Watch, the check that fetches other phones' changes from the sync server run by Family
 * and lists them in notification 50. A check can start from the 15-minute job booked by share(),
 * from a push handled by PushService, or from Watch.now(). The tests expect no check within two
 * minutes of share() or while the activity is on screen. They also expect the shown lines to be
 * kept under "lines" and the last rev read under "seen".
 */
package app.fentatix.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = context.getSharedPreferences("watch", Context.MODE_PRIVATE);
    private final NotificationManager notes = context.getSystemService(NotificationManager.class);
    private Family family;

    @After public void stop() {
        family.server.stop();
    }

    private String info(int rev) throws Exception {
        return new JSONObject().put("secret", family.secret()).put("rev", rev).put("dev", "me")
            .put("kids", new JSONObject().put("k1", "Ana"))
            .put("routines", new JSONObject().put("r1", "Bedtime")).toString();
    }

    /** Two minutes have passed since share(). */
    private void quietOver() {
        // Setting the time 121 seconds back puts it one second past the two minutes, so the quiet
        // time after share() is over.
        prefs.edit().putLong("told", System.currentTimeMillis() - 121_000).commit();
    }

    /** Runs the job as JobScheduler would; answers whether it went on in the background. */
    private boolean runJob() throws Exception {
        Watch watch = Robolectric.buildService(Watch.class).create().get();
        // If onStartJob returns false, the job ended at once. Otherwise the check goes on in the
        // background, and the test polls up to 500 times 20 ms, ten seconds in all, for
        // jobFinished.
        if (!watch.onStartJob(null)) return false;
        for (int i = 0; i < 500 && !shadowOf(watch).getIsJobFinished(); i++) Thread.sleep(20);
        assertTrue(shadowOf(watch).getIsJobFinished());
        return true;
    }

    private void push() {
        Robolectric.buildService(PushService.class).create().get()
            .handleIntent(new Intent("com.google.android.c2dm.intent.RECEIVE"));
    }

    private Set<String> shown() {
        Notification news = shadowOf(notes).getNotification(50);
        return new HashSet<>(Arrays.asList(Arrays.stream(news.extras.getCharSequenceArray(
            Notification.EXTRA_TEXT_LINES)).map(CharSequence::toString).toArray(String[]::new)));
    }

    @Test public void newsFromOtherPhonesIsToldByTheJobAndByPush() throws Exception {
        family = new Family();
        Host host = new Host();
        // The first change on a fresh server takes rev 1. "me" is this phone's dev in info(), so
        // no line is expected for it.
        assertEquals(1, family.put("phones/me", "{\"name\":\"Zoe\"}"));
        host.app.share(info(1));
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(1);
        assertEquals(15 * 60_000L, job.getIntervalMillis());

        // This document sits under the sealed name of kids/k4 but is sealed as kids/k3, and no
        // line for Eve is expected from it.
        String wrong = family.sealed.name("kids/k4");
        family.send(new JSONObject().put(wrong, family.seal(wrong, "kids/k3", "{\"name\":\"Eve\"}")));
        // The r9 entry carries dev "me", this phone, so it gives no line; each of the other
        // entries gives one.
        family.put("kids/k2", "{\"name\":\"Ben\"}",
            "done/2026-12-16/k1/r1", "{\"at\":1,\"by\":\"Mum\"}",
            "done/2026-12-16/k1/r9", "{\"at\":1,\"by\":\"Zoe\",\"dev\":\"me\",\"what\":\"Walk\"}",
            "plans/k1/p1/done/i1", "{\"at\":1,\"what\":\"Swim\",\"by\":\"Mum\"}",
            "journal/j1", "{\"child\":\"k1\",\"title\":\"Park\",\"media\":[{\"type\":\"photo\"},"
                + "{\"type\":\"photo\"}],\"text\":\"fun\",\"by\":\"Mum\"}",
            "lists/k1/r2", "{\"name\":\"Morning\",\"added\":{\"by\":\"Mum\"}}",
            "phones/p2", "{\"name\":\"Dad\"}");
        // Pausing takes the activity off screen; while the activity is shown, the job does not go
        // on (see the second test).
        host.controller.pause();
        // Within two minutes of share(), no check runs.
        assertTrue(runJob());
        assertNull(shadowOf(notes).getNotification(50));
        quietOver();
        assertTrue(runJob());
        assertEquals(new HashSet<>(Arrays.asList(
            "\uD83D\uDC76 Ben joined the family",
            "\u2705 Ana finished Bedtime",
            "\u2705 Ana: Swim, done",
            "\uD83D\uDCF7 Added 2 photos and a note for Ana \u00b7 Park",
            "\uD83C\uDD95 New routine for Ana: Morning",
            "\uD83D\uDCF1 Dad's phone joined your family's sharing")), shown());
        // Revs so far: 1 for phones/me, 2 for the sent document and 3 for this batch, so 3 is the
        // latest rev read.
        assertEquals(3, prefs.getInt("seen", 0));

        // A second check adds to the saved lines and skips one already there.
        family.put("done/2026-12-17/k1/r1", "{\"at\":2,\"by\":\"Mum\"}", "phones/p3", "{}");
        push();
        Notification news = shadowOf(notes).getNotification(50);
        assertEquals(7, new JSONArray(prefs.getString("lines", null)).length());
        assertEquals("and 1 more", news.extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT).toString());
        assertTrue(news.extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith(" and 6 more"));
        assertEquals(4, prefs.getInt("seen", 0));

        host.app.seen();
        assertNull(shadowOf(notes).getNotification(50));
        assertNull(prefs.getString("lines", null));
    }

    @Test public void noCheckWhileOnScreenAnAllAnswerMovesSeenAndAFailedOneDoesNot() throws Exception {
        family = new Family();
        Host host = new Host();
        family.put("phones/p2", "{\"name\":\"Dad\"}");
        host.app.share(info(5));
        quietOver();
        // The activity is still on screen here, so neither the job nor Watch.now() checks, and
        // nothing is stored under "seen".
        assertFalse(runJob());
        Watch.now(context);
        assertFalse(prefs.contains("seen"));

        // The server doesn't know rev 5: it answers "all", which tells nothing.
        host.controller.pause();
        // Since 5 is past the server's rev 1, the server answers with "all". No line is shown, but
        // "seen" moves to rev 1.
        Watch.now(context);
        assertNull(shadowOf(notes).getNotification(50));
        assertEquals(1, prefs.getInt("seen", 0));

        host.app.share(info(1));
        quietOver();
        family.put("phones/p3", "{\"name\":\"Cy\"}");
        Watch.now(context);
        Notification news = shadowOf(notes).getNotification(50);
        // Dismissing the notification sends its delete intent. Idling the main looper delivers it,
        // which must drop the saved lines.
        news.deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(prefs.getString("lines", null));

        // No handler is registered at /nowhere, so the request fails and "seen" stays at 2 even
        // though phones/p4 took rev 3.
        System.setProperty("app.fentatix.routines.sync", family.url.replace("/sync", "/nowhere"));
        family.put("phones/p4", "{\"name\":\"Di\"}");
        Watch.now(context);
        assertEquals(2, prefs.getInt("seen", 0));
    }
}
