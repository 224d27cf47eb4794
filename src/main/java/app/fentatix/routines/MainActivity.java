/*
 * Runs the page in a WebView with JavaScript and DOM storage on and gives it a Bridge object to
 * call for push tokens, gallery saves, reminders, vault keys, sealed media files and camera
 * captures. Push carries events the other way, as DOM events in the page. The lifecycle callbacks
 * keep Watch.appVisible true only while the screen is in front, and keep the WebView attached to
 * Push from creation to destruction. A video capture result starts a background thread that works
 * through the kept videos and records the URI of each smaller copy in a static list, which the
 * page reads and clears through the bridge.
 */
package app.fentatix.routines;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.fentatix.shared.Push;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/** The app's one screen: the page, with the bridge added to it as `app`. */
public class MainActivity extends Activity {

    /** The page: the family web app, beside Watch's sync server. */
    static final String PAGE = "https://app.example/";
    private static final String TAG = "RoutinesMain";
    /**
     * Request codes for startActivityForResult; onActivityResult uses them to tell a photo capture
     * from a video capture.
     */
    private static final int PHOTO = 1, VIDEO = 2;

    /** The URIs of the smaller videos made so far, until the page clears them. */
    private static final List<String> shrunk = new ArrayList<>();

    /**
     * Package-visible; the tests reach the WebView and its shadow through this field.
     */
    WebView web;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Registered before loadUrl, so the page's script finds the `app` object from its first
        // load.
        web.addJavascriptInterface(new Bridge(), "app");
        setContentView(web);
        // Attached before the load, so events told while the first page loads can reach this view.
        Push.attach(web);
        web.loadUrl(PAGE);
    }

    @Override protected void onResume() {
        super.onResume();
        // Set here and cleared in onPause, so the flag is true only between resume and pause;
        // AppTest checks both transitions.
        Watch.appVisible = true;
    }

    @Override protected void onPause() {
        Watch.appVisible = false;
        super.onPause();
    }

    @Override protected void onDestroy() {
        // Detached before destroy, so Push stops posting script to this view; detach clears Push's
        // reference only if it still points here.
        Push.detach(web);
        web.destroy();
        super.onDestroy();
    }

    /** singleTask: the notifications' intents come here while the app runs. */
    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so opened() reads the extra from the newest notification
        // rather than from the launch intent.
        setIntent(intent);
        // Each extra that is present fires its own event, so an intent carrying both extras tells
        // the page twice, open first.
        if (intent.hasExtra("open")) Push.tell("open");
        if (intent.hasExtra("took")) Push.tell("took");
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled or failed capture returns here and the page is told nothing.
        if (result != RESULT_OK) return;
        if (request == PHOTO) {
            Push.tell("photo");
        } else if (request == VIDEO) {
            // Runs on the main thread, before the kept list is read; when nothing is kept, as
            // after an empty capture in CaptureTest, no thread and no service start.
            PhotoProvider.keepVideoCapture(this);
            File[] kept = PhotoProvider.keptVideos(this);
            if (kept.length > 0) new Thread(() -> shrink(kept)).start();
        }
    }

    /** Saves each kept video whole to the gallery, then makes it smaller and deletes it. */
    private void shrink(File[] kept) {
        // The service begins before any work and finish sits in finally, so it ends both after a
        // full loop and after an IOException cuts the loop short.
        ShrinkService.begin(this);
        try {
            for (File video : kept) {
                Gallery.saveVideo(this, video, video.getName(),
                    () -> ShrinkService.progress(this, 0, 0));
                File out = PhotoProvider.newShrunk(this);
                Shrinker.shrink(this, video, out);
                // The list is static and Bridge reads and clears it on another thread, so every
                // access locks on the list itself.
                synchronized (shrunk) {
                    shrunk.add(PhotoProvider.shrunkUri(out).toString());
                }
                // A failed delete throws, which ends the loop: the videos after it in this batch
                // are skipped and no shrunk event is sent.
                if (!video.delete()) throw new IOException("could not delete " + video);
            }
            // Sent once, after the whole batch, not once per video.
            Push.tell("shrunk");
        } catch (IOException e) {
            Log.w(TAG, "a video wasn't saved: " + e);
        } finally {
            ShrinkService.finish(this);
        }
    }

    /**
     * Media files sit under filesDir/media by the page's name; saveMedia creates the directory
     * before its first write.
     */
    private File mediaFile(String name) {
        return new File(new File(getFilesDir(), "media"), name);
    }

    /** What the page calls. Bytes cross as base64, lists as JSON text. */
    class Bridge {
        @JavascriptInterface public String opened() {
            // Null when the current intent has no open extra.
            return getIntent().getStringExtra("open");
        }

        @JavascriptInterface public String token() {
            return Push.token(MainActivity.this);
        }

        @JavascriptInterface public int galleryStart(boolean video, String mime, String name) {
            return Gallery.start(MainActivity.this, video, mime, name);
        }

        @JavascriptInterface public void galleryPart(int id, String base64) {
            // Pieces join in call order; GalleryTest sends two and reads them back as one.
            Gallery.part(id, Base64.decode(base64, Base64.DEFAULT));
        }

        @JavascriptInterface public boolean galleryEnd(int id, boolean keep) {
            return Gallery.end(MainActivity.this, id, keep);
        }

        @JavascriptInterface public void saveReminders(String json) {
            Reminders.save(MainActivity.this, json);
        }

        @JavascriptInterface public String takeDone() {
            return Reminders.takeDone(MainActivity.this);
        }

        @JavascriptInterface public void share(String info) {
            Watch.set(MainActivity.this, info);
        }

        @JavascriptInterface public void seen() {
            Watch.seen(MainActivity.this);
        }

        /** "" drops the key. */
        @JavascriptInterface public void setKey(String base64) {
            Vault.setKey(MainActivity.this,
                base64.isEmpty() ? null : Base64.decode(base64, Base64.DEFAULT));
        }

        @JavascriptInterface public void convert(boolean encrypt) {
            Vault.convert(MainActivity.this, encrypt);
        }

        @JavascriptInterface public void erase() {
            Vault.erase(MainActivity.this);
        }

        @JavascriptInterface public void saveMedia(String name, String base64) {
            File file = mediaFile(name);
            try {
                Files.createDirectories(file.getParentFile().toPath());
                // Bytes go through Vault.seal on the way in, and media() passes them through
                // Vault.open on the way out.
                Files.write(file.toPath(),
                    Vault.seal(MainActivity.this, Base64.decode(base64, Base64.DEFAULT)));
            } catch (IOException e) {
                // IOException is checked, so it is rethrown unchecked, with the file name and the
                // cause kept.
                throw new IllegalStateException("could not save " + name + ": " + e, e);
            }
        }

        @JavascriptInterface public String media(String name) {
            try {
                // NO_WRAP returns the base64 text as a single line with no line breaks.
                return Base64.encodeToString(Vault.open(MainActivity.this,
                    Files.readAllBytes(mediaFile(name).toPath())), Base64.NO_WRAP);
            } catch (IOException e) {
                throw new IllegalStateException("could not read " + name + ": " + e, e);
            }
        }

        @JavascriptInterface public void capture(boolean video) {
            // The grant flag lets the camera app write to the provider URI that is given as
            // EXTRA_OUTPUT.
            Intent intent = new Intent(video ? MediaStore.ACTION_VIDEO_CAPTURE
                    : MediaStore.ACTION_IMAGE_CAPTURE)
                .putExtra(MediaStore.EXTRA_OUTPUT, PhotoProvider.captureUri(video))
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Bridge methods are called on a WebView background thread, so the activity is started
            // from the UI thread.
            runOnUiThread(() -> startActivityForResult(intent, video ? VIDEO : PHOTO));
        }

        @JavascriptInterface public void clearPhoto() {
            PhotoProvider.clearPhotoCapture(MainActivity.this);
        }

        @JavascriptInterface public String shrunk() {
            synchronized (shrunk) {
                // The JSON text is built while the lock is held; an empty list gives [].
                return new JSONArray(shrunk).toString();
            }
        }

        @JavascriptInterface public void clearShrunk() {
            synchronized (shrunk) {
                // Both clears run under one lock, so shrunk() cannot run between them.
                PhotoProvider.clearShrunk(MainActivity.this);
                shrunk.clear();
            }
        }
    }
}
