/*
 * Checks how the app seals what it stores, driven through Host. With a 32-byte key set, a saved
 * photo, the reminders list and the share info are kept sealed. convert(false) and convert(true)
 * turn them plain and sealed again, and reading through the app still gives the photo back.
 * Without a key, media are stored as sent, and a key of the wrong size is refused. erase() must
 * clear the stored data and what was scheduled from it.
 */
package app.fentatix.routines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VaultTest {
    /**
     * The tests read the same preference files the app writes, so they see values as stored, not
     * as the app hands them back.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences watch = context.getSharedPreferences("watch", Context.MODE_PRIVATE);
    private final SharedPreferences reminders = context.getSharedPreferences("reminders", Context.MODE_PRIVATE);
    private static final String PHOTO = Base64.getEncoder().encodeToString("a photo".getBytes());
    private static final String LIST = "[{\"key\":\"a\",\"at\":\"7:30\"}]";
    private static final String INFO = "{\"secret\":\"" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString(new byte[32]) + "\",\"rev\":1}";

    /**
     * Random bytes as standard Base64: 32 bytes give 44 characters, and 16 bytes give 24
     * characters ending in "==".
     */
    private static String key(int bytes) {
        byte[] key = new byte[bytes];
        new SecureRandom().nextBytes(key);
        return Base64.getEncoder().encodeToString(key);
    }

    /**
     * Reads the file straight from the media folder, bypassing the app, so a sealed file shows its
     * header.
     */
    private byte[] onDisk(String name) throws Exception {
        return Files.readAllBytes(new File(context.getFilesDir(), "media/" + name).toPath());
    }

    /** A key set, then a photo, the reminders and the share info kept under it. */
    private static void keep(Host host) {
        host.app.setKey(key(32));
        host.app.saveMedia("a.jpg", PHOTO);
        host.app.saveReminders(LIST);
        host.app.share(INFO);
    }

    @Test public void withAKeyMediaAndValuesAreSealedAndConvertTurnsThemPlainAndBack() throws Exception {
        Host host = new Host();
        keep(host);
        // A sealed file must start with the four bytes "TRV1", yet media() still returns the
        // photo's Base64, so reading through the app opens the seal.
        assertEquals("TRV1", new String(onDisk("a.jpg"), 0, 4));
        assertEquals(PHOTO, host.app.media("a.jpg"));
        assertTrue(reminders.getString("list", "").startsWith("v1."));
        assertTrue(watch.getString("info", "").startsWith("v1."));

        // convert(false) must give back the exact plain forms: the decoded photo bytes and both
        // strings unchanged.
        host.app.convert(false);
        assertArrayEquals("a photo".getBytes(), onDisk("a.jpg"));
        assertEquals(LIST, reminders.getString("list", ""));
        assertEquals(INFO, watch.getString("info", ""));

        host.app.convert(true);
        assertEquals("TRV1", new String(onDisk("a.jpg"), 0, 4));
        assertTrue(reminders.getString("list", "").startsWith("v1."));
        assertTrue(watch.getString("info", "").startsWith("v1."));
        assertEquals(PHOTO, host.app.media("a.jpg"));
    }

    @Test public void withoutAKeyMediaArePlainAndSealedDataIsLockedAway() throws Exception {
        Host host = new Host();
        host.app.saveMedia("plain.jpg", PHOTO);
        assertArrayEquals("a photo".getBytes(), onDisk("plain.jpg"));
        // A 16-byte key must be refused with IllegalArgumentException; keep() below then sets a
        // 32-byte one.
        assertThrows(IllegalArgumentException.class, () -> host.app.setKey(key(16)));

        keep(host);
        host.app.setKey("");
        assertThrows(IllegalStateException.class, () -> host.app.media("a.jpg"));
        // The sealed reminders read as none: a reboot books nothing.
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        // Alarms booked by saveReminders in keep() are cleared first, so any alarm seen afterwards
        // could only come from the boot broadcast.
        alarms.cancelAll();
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Robolectric delivers the broadcast on the main looper, so idling it runs the receivers
        // before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }

    @Test public void eraseDropsTheKeyTheMediaTheNewsCheckAndTheReminders() throws Exception {
        Host host = new Host();
        keep(host);
        host.app.erase();
        assertFalse(context.getSharedPreferences("vault", Context.MODE_PRIVATE).contains("key"));
        // The media folder must still exist, since list() on a missing folder gives null and this
        // line would throw.
        assertEquals(0, new File(context.getFilesDir(), "media").list().length);
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(1));
        assertTrue(watch.getAll().isEmpty());
        assertEquals("[]", reminders.getString("list", null));
        assertTrue(shadowOf(context.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
    }
}
