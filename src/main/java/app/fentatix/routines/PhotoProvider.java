package app.fentatix.routines;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

/** Serves the camera capture files and downsized videos kept in the app's
    cache folder, by name, and nothing else there. */
public class PhotoProvider extends ContentProvider {

    /**
     * captureUri() and shrunkUri() build URIs under this authority, and file() accepts only URIs
     * of that exact form.
     */
    static final String AUTHORITY = "app.fentatix.routines.photos";
    /** Names of downsized videos. */
    private static final java.util.regex.Pattern SHRUNK =
        java.util.regex.Pattern.compile("shrunk-\\d+\\.mp4");
    /** Names of video captures set aside by keepVideoCapture(). */
    private static final java.util.regex.Pattern KEPT =
        java.util.regex.Pattern.compile("kept-\\d+\\.mp4");

    /** The file name a photo or video capture is written to. */
    private static String captureName(boolean video) {
        // Fixed names, so each capture overwrites the last of its kind. keepVideoCapture() renames
        // the video first to keep it.
        return video ? "capture.mp4" : "capture.jpg";
    }

    /** Where a photo capture goes. */
    static Uri captureUri() { return captureUri(false); }

    static Uri captureUri(boolean video) {
        return Uri.parse("content://" + AUTHORITY + "/" + captureName(video));
    }

    static java.io.File captureFile(android.content.Context context, boolean video) {
        return new java.io.File(context.getCacheDir(), captureName(video));
    }

    /** A new, uniquely named file for a downsized video. */
    static java.io.File newShrunk(android.content.Context context) {
        // The name matches SHRUNK, for example "shrunk-123456.mp4", so file() serves it and
        // clearShrunk() deletes it.
        return new java.io.File(context.getCacheDir(), "shrunk-" + System.nanoTime() + ".mp4");
    }

    /** The URI a downsized video is served under. */
    static Uri shrunkUri(java.io.File file) {
        return Uri.parse("content://" + AUTHORITY + "/" + file.getName());
    }

    /** Delete every downsized video. */
    static void clearShrunk(android.content.Context context) {
        java.io.File[] files = context.getCacheDir().listFiles();
        // listFiles() gives null when the folder can't be listed. Then there is nothing to clear.
        if (files == null) return;
        for (java.io.File file : files)
            if (SHRUNK.matcher(file.getName()).matches() && !file.delete())
                throw new IllegalStateException("could not clear " + file);
    }

    /** Delete the photo capture, if there is one. */
    static void clearPhotoCapture(android.content.Context context) {
        java.io.File file = captureFile(context, false);
        if (file.exists() && !file.delete())
            throw new IllegalStateException("could not clear " + file);
    }

    /** Set the video capture aside under a new name so the next capture
        doesn't overwrite it; an empty one is just deleted. */
    static void keepVideoCapture(android.content.Context context) {
        java.io.File file = captureFile(context, true);
        if (!file.exists()) return;
        if (file.length() == 0) {
            if (!file.delete())
                throw new IllegalStateException("could not clear " + file);
        } else {
            // Names matching KEPT are listed by keptVideos() but refused by file(), so set-aside
            // videos are never served.
            java.io.File kept = new java.io.File(context.getCacheDir(),
                "kept-" + System.nanoTime() + ".mp4");
            if (!file.renameTo(kept))
                throw new IllegalStateException("could not keep " + file);
        }
    }

    /** The video captures set aside so far. */
    static java.io.File[] keptVideos(android.content.Context context) {
        java.io.File[] files = context.getCacheDir().listFiles(
            (dir, name) -> KEPT.matcher(name).matches());
        // Never null, so callers can loop over the result directly.
        return files == null ? new java.io.File[0] : files;
    }

    /** The cache file name a URI stands for, if it is one this serves. */
    private String file(Uri uri) throws java.io.FileNotFoundException {
        String name = uri.getLastPathSegment();
        // The URI has to be exactly the one built from its name, so nothing
        // else in the path can lead elsewhere.
        if (name == null || !Uri.parse("content://" + AUTHORITY + "/" + name).equals(uri))
            throw new java.io.FileNotFoundException("no such capture " + uri);
        // Only the two capture names and downsized videos pass. Anything else in the cache is
        // refused.
        if (!name.equals(captureName(false)) && !name.equals(captureName(true))
                && !SHRUNK.matcher(name).matches())
            throw new java.io.FileNotFoundException("no such capture " + uri);
        return name;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
        // The mode is passed through unchanged, so a caller given captureUri() can write the
        // capture file as well as read it.
        return ParcelFileDescriptor.open(new java.io.File(getContext().getCacheDir(),
            file(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** The name and size of the file asked for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        String name;
        try {
            name = file(uri);
        } catch (java.io.FileNotFoundException e) {
            // An unserved URI gives no row rather than an exception.
            return null;
        }
        MatrixCursor cursor = new MatrixCursor(
            new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        // The size is 0 when the file doesn't exist yet.
        cursor.addRow(new Object[] {name, new java.io.File(getContext().getCacheDir(), name).length()});
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // Decided by suffix alone, without file()'s checks. Anything not ending in .mp4 is
        // reported as JPEG.
        boolean video = uri.getPath() != null && uri.getPath().endsWith(".mp4");
        return video ? "video/mp4" : "image/jpeg";
    }

    /**
     * Only file access is offered. There are no rows to insert, delete or change.
     */
    @Override public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("read and write only");
    }

    @Override public int delete(Uri uri, String where, String[] args) {
        throw new UnsupportedOperationException("read and write only");
    }

    @Override public int update(Uri uri, ContentValues values, String where,
            String[] args) {
        throw new UnsupportedOperationException("read and write only");
    }

    @Override public boolean onCreate() { return true; }
}
