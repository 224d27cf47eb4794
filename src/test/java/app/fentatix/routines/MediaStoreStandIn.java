/*
 * Registers a content provider under the MediaStore authority, so calls the app makes to the media
 * store land here in memory. insert records a copy of the values under a newly numbered URI, and
 * openFile backs each known URI with a cache file named by its id. update merges values into a
 * record, and delete removes both the file and the record. query and getType return null.
 */
package app.fentatix.routines;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** The phone's media store, which is the host's and which Robolectric lacks: the values of each
    item it was given, and one file each, by the URIs it hands out. */
public class MediaStoreStandIn extends ContentProvider {
    /**
     * Insertion order is kept, so a test can take the first key as the first item inserted.
     */
    final Map<Uri, ContentValues> items = new LinkedHashMap<>();
    /**
     * Ids start at 1 and only grow, so within one install a deleted item's id is not reused.
     */
    private long next = 1;

    static MediaStoreStandIn install() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    private File file(Uri uri) {
        return new File(getContext().getCacheDir(), "media-store-" + ContentUris.parseId(uri));
    }

    byte[] bytes(Uri uri) throws IOException {
        return Files.readAllBytes(file(uri).toPath());
    }

    @Override public Uri insert(Uri uri, ContentValues values) {
        Uri item = ContentUris.withAppendedId(uri, next++);
        // A copy is stored, so later changes to the caller's ContentValues don't reach the record.
        items.put(item, new ContentValues(values));
        return item;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Unknown or deleted URIs fail as a missing file would.
        if (!items.containsKey(uri)) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
        // Merges into the recorded values and always reports one row.
        items.get(uri).putAll(values);
        return 1;
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        file(uri).delete();
        // Reports one row only if the URI was known; the result of the file delete is ignored.
        return items.remove(uri) == null ? 0 : 1;
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args,
            String order) {
        // Nothing is queryable: every query returns null.
        return null;
    }

    @Override public String getType(Uri uri) { return null; }

    @Override public boolean onCreate() { return true; }
}
