/*
 * Tests the bridge's chunked gallery save against MediaStoreStandIn. Base64 pieces are joined in
 * order into a pending item, and that item stops pending when it is kept. Photos go under Pictures
 * and videos under Movies, each in its own collection. An item that is not kept is deleted, a
 * second end of the same save throws, and a name with a path is rejected before anything is
 * inserted.
 */
package app.fentatix.routines;

import static android.provider.MediaStore.MediaColumns.DISPLAY_NAME;
import static android.provider.MediaStore.MediaColumns.IS_PENDING;
import static android.provider.MediaStore.MediaColumns.MIME_TYPE;
import static android.provider.MediaStore.MediaColumns.RELATIVE_PATH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GalleryTest {

    /**
     * The standard java.util.Base64 encoder, without line breaks; the bridge decodes it with
     * Android's default flags.
     */
    private static String b64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes());
    }

    @Test public void aPhotoSentInTwoPiecesReachesTheAlbumWhole() throws Exception {
        MediaStoreStandIn store = MediaStoreStandIn.install();
        Host host = new Host();
        int id = host.app.galleryStart(false, "image/jpeg", "walk 1.jpg");
        host.app.galleryPart(id, b64("first half,"));
        host.app.galleryPart(id, b64(" second half"));
        Uri uri = store.items.keySet().iterator().next();
        // Until galleryEnd the item stays pending (IS_PENDING 1), which in MediaStore hides it
        // from other apps while its bytes are written.
        assertEquals(1, (int) store.items.get(uri).getAsInteger(IS_PENDING));
        assertTrue(host.app.galleryEnd(id, true));

        ContentValues item = store.items.get(uri);
        assertTrue(uri.toString().startsWith(
            MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()));
        assertEquals("walk 1.jpg", item.getAsString(DISPLAY_NAME));
        assertEquals("image/jpeg", item.getAsString(MIME_TYPE));
        assertEquals("Pictures/Tot Routines", item.getAsString(RELATIVE_PATH));
        assertEquals(0, (int) item.getAsInteger(IS_PENDING));
        // The two pieces arrive in call order, with nothing added between them.
        assertArrayEquals("first half, second half".getBytes(), store.bytes(uri));
    }

    @Test public void aVideoGoesUnderMoviesAndOneNotKeptIsRemoved() {
        MediaStoreStandIn store = MediaStoreStandIn.install();
        Host host = new Host();
        int id = host.app.galleryStart(true, "video/mp4", "clip.mp4");
        host.app.galleryPart(id, b64("frames"));
        Uri uri = store.items.keySet().iterator().next();
        assertTrue(uri.toString().startsWith(
            MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY).toString()));
        assertEquals("Movies/Tot Routines", store.items.get(uri).getAsString(RELATIVE_PATH));
        // Not keeping returns false and deletes the item, so the store is empty again.
        assertFalse(host.app.galleryEnd(id, false));
        assertTrue(store.items.isEmpty());
        // A second end of the same save is refused.
        assertThrows(IllegalStateException.class, () -> host.app.galleryEnd(id, true));
    }

    @Test public void aNameWithAPathIsRefusedAndLeavesNothingOpen() {
        MediaStoreStandIn store = MediaStoreStandIn.install();
        Host host = new Host();
        // The refusal comes before any insert, so no pending item is left behind.
        assertThrows(IllegalArgumentException.class,
            () -> host.app.galleryStart(false, "image/jpeg", "../x.jpg"));
        assertTrue(store.items.isEmpty());
    }
}
