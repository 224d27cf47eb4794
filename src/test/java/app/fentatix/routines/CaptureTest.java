/*
 * Tests the camera path: the bridge starts a capture intent, and the camera helper writes bytes to
 * the intent's output URI and returns RESULT_OK. The tests then check what PhotoProvider serves,
 * what reaches MediaStoreStandIn, and which events the page is told. A photo result is handled at
 * once, while a video is shrunk on a background thread, which the test waits for by polling the
 * last script the page ran.
 */
package app.fentatix.routines;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.OutputStream;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /** The camera's part: it writes what it took to the URI it was given, and returns. */
    private IntentForResult camera(Host host, boolean video, byte[] took) throws Exception {
        host.app.capture(video);
        IntentForResult started = shadowOf(host.activity).getNextStartedActivityForResult();
        assertEquals(video ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE,
            started.intent.getAction());
        // The write grant has to be on the intent, or the camera could not write to the provider
        // URI.
        assertTrue((started.intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
        Uri output = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        assertEquals(PhotoProvider.captureUri(video), output);
        try (OutputStream out = resolver.openOutputStream(output)) {
            out.write(took);
        }
        // receiveResult delivers onActivityResult with the request code that capture used, so the
        // VIDEO or PHOTO branch follows from the flag.
        shadowOf(host.activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        return started;
    }

    @Test public void aPhotoIsServedToThePageAndCleared() throws Exception {
        Host host = new Host();
        camera(host, false, "jpeg bytes".getBytes());
        assertEquals("window.dispatchEvent(new Event('photo'))", host.told());
        Uri uri = PhotoProvider.captureUri();
        try (Cursor row = resolver.query(uri, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals("capture.jpg", row.getString(row.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Ten bytes were written ("jpeg bytes"), so SIZE must read 10.
            assertEquals(10, row.getLong(row.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        assertArrayEquals("jpeg bytes".getBytes(), resolver.openInputStream(uri).readAllBytes());
        host.app.clearPhoto();
        // After clearPhoto the file is gone, so opening it throws rather than giving empty bytes.
        assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
    }

    @Test public void theProviderServesNothingButCapturesAndSmallerVideos() {
        // Each path is close to a served name: a kept video, a media file, a path under
        // capture.jpg and a .tmp name; each must be refused both for reading and for querying.
        for (String path : new String[] {"kept-1.mp4", "media/a.jpg", "capture.jpg/x", "shrunk-1.mp4.tmp"}) {
            Uri uri = Uri.parse("content://" + PhotoProvider.AUTHORITY + "/" + path);
            assertThrows(FileNotFoundException.class, () -> resolver.openInputStream(uri));
            assertNull(resolver.query(uri, null, null, null, null));
        }
    }

    @Test public void aVideoIsSavedWholeToTheGalleryAndMadeSmaller() throws Exception {
        MediaStoreStandIn store = MediaStoreStandIn.install();
        Host host = new Host();
        host.app.clearShrunk();
        // The fixed seed makes the 300,000 bytes the same on every run.
        byte[] video = new byte[300_000];
        new java.util.Random(1).nextBytes(video);
        camera(host, true, video);
        // Up to 500 polls of 20 ms, about ten seconds, because shrinking runs on its own thread;
        // told() idles the main looper so the posted script can run.
        for (int i = 0; i < 500 && !"window.dispatchEvent(new Event('shrunk'))".equals(host.told()); i++)
            Thread.sleep(20);
        assertEquals("window.dispatchEvent(new Event('shrunk'))", host.told());

        // Only one item is expected, so the first key is the saved video.
        Uri saved = store.items.keySet().iterator().next();
        assertEquals("Movies/Tot Routines", store.items.get(saved).getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(video, store.bytes(saved));
        JSONArray shrunk = new JSONArray(host.app.shrunk());
        assertEquals(1, shrunk.length());
        // The test expects the smaller copy, read through its provider URI, to hold the same bytes
        // as the input.
        assertArrayEquals(video, resolver.openInputStream(Uri.parse(shrunk.getString(0))).readAllBytes());
        // Each kept video was deleted once it had been shrunk.
        assertEquals(0, PhotoProvider.keptVideos(host.activity).length);

        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ShrinkService.class.getName(), started.getComponent().getClassName());
        Notification progress = shadowOf(host.activity.getSystemService(NotificationManager.class))
            .getNotification(7);
        // Notification 7 is expected to end determinate, at a progress of 1000.
        assertFalse(progress.extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE));
        assertEquals(1000, progress.extras.getInt(Notification.EXTRA_PROGRESS));
        // The host starts the service: it goes to the foreground with its notification.
        ShrinkService service = Robolectric.buildService(ShrinkService.class, started).create()
            .startCommand(0, 1).get();
        assertTrue(shadowOf(service).isLastForegroundNotificationAttached());
        // finish has already asked the service to stop, and the application shadow recorded that
        // stop.
        assertEquals(ShrinkService.class.getName(),
            shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());

        // Clearing empties the list and removes the file behind the old URI.
        host.app.clearShrunk();
        assertEquals("[]", host.app.shrunk());
        assertThrows(FileNotFoundException.class,
            () -> resolver.openInputStream(Uri.parse(shrunk.getString(0))));
    }

    @Test public void anEmptyVideoIsOnlyDeleted() throws Exception {
        MediaStoreStandIn store = MediaStoreStandIn.install();
        Host host = new Host();
        // Zero bytes are written: the capture must be deleted without being kept, saved to the
        // gallery, or followed by the service.
        camera(host, true, new byte[0]);
        assertFalse(PhotoProvider.captureFile(host.activity, true).exists());
        assertEquals(0, PhotoProvider.keptVideos(host.activity).length);
        assertTrue(store.items.isEmpty());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }
}
