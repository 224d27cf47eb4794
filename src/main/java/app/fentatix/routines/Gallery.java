package app.fentatix.routines;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/** Saves photos and videos to the phone's gallery, in an album named "Tot
    Routines". Content is written a piece at a time. */
final class Gallery {

    /** What one save is streaming into: a content URI from the media store
        on Android 10 and later, or a file in the album folder before that. */
    private static final class Saving {
        final Uri uri;
        final File file;
        final OutputStream out;
        Saving(Uri uri, File file, OutputStream out) {
            this.uri = uri;
            this.file = file;
            this.out = out;
        }
    }

    private static final String ALBUM = "Tot Routines";

    /** Saves in progress, by ID. */
    private static final Map<Integer, Saving> open = new HashMap<>();

    /**
     * IDs start at 1 and only go up, changing only under the class lock, so no two saves in
     * progress share one.
     */
    private static int next = 1;

    /** Begin saving a photo or video to the gallery and return its ID. Write
        the content with part() and finish with end(). */
    static synchronized int start(Context context, boolean video, String mime,
            String name) {
        // Only plain file names, so no path can be slipped in.
        if (!name.matches("[A-Za-z0-9_. -]+")) {
            throw new IllegalArgumentException("bad file name " + name);
        }
        String dir = video ? Environment.DIRECTORY_MOVIES
            : Environment.DIRECTORY_PICTURES;
        try {
            Saving saving;
            // On Android 10 and later the save goes through the media store. Older versions write
            // a plain file in the public folder instead.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentResolver resolver = context.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dir + "/" + ALBUM);
                // The entry stays hidden from other apps while pending. end() publishes it by
                // clearing this, or deletes it.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(
                    video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                        : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                    values);
                if (uri == null) throw new IllegalStateException(
                    "the gallery wouldn't take " + name);
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null) throw new IllegalStateException(
                    "the gallery wouldn't open " + name);
                saving = new Saving(uri, null, out);
            } else {
                // Below Android 10 the album is a folder in the public
                // pictures or movies folder, picked up by the media scanner.
                File folder = new File(
                    Environment.getExternalStoragePublicDirectory(dir), ALBUM);
                if (!folder.isDirectory() && !folder.mkdirs())
                    throw new IllegalStateException("could not make " + folder);
                File file = new File(folder, name);
                saving = new Saving(null, file, new FileOutputStream(file));
            }
            // An ID is handed out only once the stream is open, so a start that throws leaves
            // nothing in open.
            int id = next;
            next += 1;
            open.put(id, saving);
            return id;
        } catch (IOException e) {
            throw new IllegalStateException("could not save " + name
                + " to the gallery: " + e.getMessage(), e);
        }
    }

    /**
     * Only the lookup holds the lock. Writes in part() run outside it, so a long write doesn't
     * hold up other saves.
     */
    private static synchronized Saving get(int id) {
        Saving saving = open.get(id);
        if (saving == null) {
            throw new IllegalStateException("no photo or video " + id + " being saved");
        }
        return saving;
    }

    static void part(int id, byte[] bytes) {
        try {
            get(id).out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("could not write to the gallery: "
                + e.getMessage(), e);
        }
    }

    /** Copy a video file into the gallery a megabyte at a time, running
        runEvery after each piece, and return where it was saved. */
    static Uri saveVideo(Context context, File file, String name,
            Runnable runEvery) throws IOException {
        int id = start(context, true, "video/mp4", name);
        // Kept here because end() removes it from open, and its URI or file is still needed for
        // the return value.
        Saving saving = get(id);
        boolean finished = false;
        try {
            try (InputStream in = new FileInputStream(file)) {
                byte[] buf = new byte[1 << 20];
                int n;
                while ((n = in.read(buf)) > 0) {
                    saving.out.write(buf, 0, n);
                    // If runEvery throws, finished stays false and end() removes the partly copied
                    // item.
                    runEvery.run();
                }
                // Everything is copied once the loop ends, even if closing
                // the source fails afterwards.
                finished = true;
            }
        } finally {
            // end() always runs. After a failure it drops the save and the original exception
            // carries on. After a full copy, a failed finish is reported here.
            if (!end(context, id, finished) && finished)
                throw new IOException("the gallery couldn't finish saving "
                    + name);
        }
        return saving.uri != null ? saving.uri : Uri.fromFile(saving.file);
    }

    /** Finish a save: publish it in the gallery if keep is set and the stream
        closed cleanly, otherwise remove it. Returns whether it was kept. */
    static boolean end(Context context, int id, boolean keep) {
        Saving saving;
        // Removing under the lock means a second end() for the same ID throws rather than closing
        // the stream twice.
        synchronized (Gallery.class) {
            saving = open.remove(id);
        }
        if (saving == null) {
            throw new IllegalStateException("no photo or video " + id + " being saved");
        }
        try {
            // A close that fails may leave the content incomplete, so the item is dropped.
            saving.out.close();
        } catch (IOException e) {
            keep = false;
        }
        if (saving.uri != null) {
            ContentResolver resolver = context.getContentResolver();
            if (keep) {
                ContentValues done = new ContentValues();
                done.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(saving.uri, done, null, null);
            } else {
                resolver.delete(saving.uri, null, null);
                return false;
            }
        } else if (keep) {
            // Below Android 10 the file only shows in the gallery once the media scanner has seen
            // it.
            MediaScannerConnection.scanFile(context, new String[] {saving.file.getPath()},
                null, null);
        } else {
            saving.file.delete();
            return false;
        }
        return true;
    }
}
