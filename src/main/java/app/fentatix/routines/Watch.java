package app.fentatix.routines;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The news check: while the family share is set, this asks the sync server every fifteen minutes
 * what changed since the last rev it saw, opens the documents that came back, and raises one
 * notification that sums up the interesting ones in plain words.
 */
public class Watch extends JobService {

    /**
     * JobScheduler id used to schedule, find and cancel this check.
     */
    private static final int JOB = 1;
    /**
     * Notification id, also the request code of both PendingIntents.
     */
    private static final int NEWS = 50;
    /** Period of the news check. */
    private static final long EVERY_MINUTES = 15L;
    /** While true the app is on screen and no check runs. */
    static volatile boolean appVisible = false;
    /** How long checks wait after set() changed the share. */
    private static final long QUIET = 120_000L;
    private static final String PREFS = "watch";
    static final String FORGET = "app.fentatix.routines.FORGET_NEWS";
    private static final String SYNC_URL = "https://sync.app.example/sync";
    /** A system property that points the check at another sync server, such as a stand-in. */
    private static final String SYNC_PROPERTY = "app.fentatix.routines.sync";
    /** What the expanded notification shows at most; the rest is "and N more". */
    private static final int MAX_LINES = 6;

    private static final String TAG = "RoutinesWatch";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** commit(), not apply(): a save that fails must not pass unnoticed. */
    private static void commit(SharedPreferences.Editor e) {
        if (!e.commit()) {
            throw new IllegalStateException("could not save the news check");
        }
    }

    /**
     * Stores the share info (encrypted) and schedules the periodic check; an empty blob removes
     * the info and cancels the check. The seen rev restarts only on a new or empty secret.
     */
    static void set(Context c, String infoBlob) {
        SharedPreferences p = prefs(c);
        JobScheduler js = c.getSystemService(JobScheduler.class);
        // Every call, even a removal, stamps "told", which starts the QUIET wait in busy().
        SharedPreferences.Editor e = p.edit().putLong("told", System.currentTimeMillis());
        if (infoBlob.isEmpty()) {
            commit(e.remove("info").remove("seen"));
            js.cancel(JOB);
            return;
        }
        String secret = parse(infoBlob).optString("secret");
        String old = info(c);
        // No saved share counts as a new secret.
        if (old.isEmpty() || !parse(old).optString("secret").equals(secret)) {
            e.remove("seen"); // a new secret starts from the beginning
        }
        commit(e.putString("info", Vault.sealText(c, infoBlob)));
        // Scheduling the same id again replaces the pending job and restarts its period, so a job
        // that already exists is left alone.
        if (js.getPendingJob(JOB) == null) {
            if (js.schedule(new JobInfo.Builder(JOB, new ComponentName(c, Watch.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setPeriodic(EVERY_MINUTES * 60_000L)
                    .setPersisted(true) // survives a reboot
                    .build()) != JobScheduler.RESULT_SUCCESS) {
                throw new IllegalStateException("could not schedule the news check");
            }
        }
    }

    /** The decrypted info blob, or "" when the share is off. */
    private static String info(Context c) {
        String text = Vault.openText(c, prefs(c).getString("info", ""));
        // A value that doesn't open counts as no share.
        return text != null ? text : "";
    }

    /** The saved list under the key, decrypted (an empty array when there is none). */
    private static JSONArray list(Context c, String key) {
        String text = Vault.openText(c, prefs(c).getString(key, "[]"));
        try {
            // A value that doesn't open reads as an empty list.
            return new JSONArray(text != null ? text : "[]");
        } catch (JSONException e) {
            throw new IllegalStateException("saved news isn't a JSON list", e);
        }
    }

    private static JSONObject parse(String text) {
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            // the text may hold the share secret, so it stays out of the message
            throw new IllegalArgumentException("not a JSON object", e);
        }
    }

    /** Clears the news notification and its saved lines. */
    static void seen(Context c) {
        c.getSystemService(NotificationManager.class).cancel(NEWS);
        forget(c);
    }

    /** Drops the saved news lines. */
    static void forget(Context c) {
        // Both keys go together to keep that pairing.
        commit(prefs(c).edit().remove("lines").remove("bys"));
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        if (appVisible) {
            // false tells JobScheduler this run is already over.
            return false; // the app is on screen
        }
        // onStartJob runs on the main thread, where network calls aren't allowed. The job stays
        // held until jobFinished.
        new Thread(() -> {
            try {
                check(this);
            } catch (IOException e) {
                Log.i(TAG, "no news check this time: " + e);
            }
            // false: this run isn't retried; the periodic schedule still brings the next one.
            jobFinished(params, false);
        }).start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // true asks JobScheduler to run the interrupted job again later.
        return true; // reschedule
    }

    /** Runs the check right away, unless the app is on screen. */
    static void now(Context c) {
        if (appVisible) {
            return;
        }
        try {
            check(c);
        } catch (IOException e) {
            Log.i(TAG, "no news check this time: " + e);
        }
    }

    /**
     * Static synchronized, so the job's thread and now() never run two checks at once that could
     * both tell the same news and race on "seen".
     */
    private static synchronized void check(Context c) throws IOException {
        SharedPreferences p = prefs(c);
        String infoBlob = info(c);
        if (infoBlob.isEmpty() || busy(p)) {
            return;
        }
        JSONObject info = parse(infoBlob);
        // The higher of the share's rev and the last seen rev. For example, a share rev of 40 and
        // a seen rev of 52 asks for changes since 52. With neither set there is no starting point,
        // so no check runs.
        int since = Math.max(info.optInt("rev"), p.getInt("seen", 0));
        if (since == 0) {
            return;
        }
        Sealed sealed = new Sealed(info.optString("secret"));
        // A null reply leaves "seen" untouched, so the next run asks from the same rev.
        JSONObject resp = post(sealed.serverKey, since);
        if (resp == null) {
            return;
        }
        int top = resp.optInt("rev");
        // The app came up or the share changed while the call was out: drop this reply.
        if (busy(p) || !infoBlob.equals(info(c))) {
            return;
        }
        // A reply with "all" set tells nothing, but its rev is still taken below.
        if (!resp.optBoolean("all")) {
            Map<String, Object> docs = open(sealed, resp.optJSONObject("docs"));
            List<String[]> found = news(docs, info);
            if (!found.isEmpty()) {
                tell(c, found);
            }
        }
        // Advance only after the news is saved: anything thrown above leaves the rev behind.
        commit(p.edit().putInt("seen", Math.max(top, p.getInt("seen", 0))));
    }

    /** True while the app is on screen or shortly after set(). */
    private static boolean busy(SharedPreferences p) {
        // Example: "told" set 90 s ago is under 120 s, so this is busy. With no "told" the stamp
        // is 0, and only appVisible counts.
        return appVisible || System.currentTimeMillis() - p.getLong("told", 0) < QUIET;
    }

    /** Asks the sync server for the changes since a rev; null on a non-200 or non-JSON answer. */
    private static JSONObject post(String key, int since) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)
                new URL(System.getProperty(SYNC_PROPERTY, SYNC_URL)).openConnection();
        try {
            conn.setConnectTimeout(20_000);
            conn.setReadTimeout(60_000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("content-type", "application/json");
            conn.setRequestProperty("authorization", "Bearer " + key);
            // since is an int, so it goes into the body without escaping; "changes" is empty, so
            // nothing is sent up.
            String body = "{\"since\":" + since + ",\"changes\":{}}";
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            if (conn.getResponseCode() != 200) {
                Log.w(TAG, "sync server said " + conn.getResponseCode());
                return null;
            }
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[16384];
                // read() returns -1 at the end of the stream, which ends the loop.
                for (int b; (b = in.read(buf)) > 0; ) all.write(buf, 0, b);
            }
            try {
                return new JSONObject(all.toString("UTF-8"));
            } catch (JSONException e) {
                Log.w(TAG, "the sync server's answer isn't JSON");
                return null;
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * The reply's documents, decrypted and checked: each must come back under its own name.
     * A document that fails is skipped, not fatal.
     */
    private static Map<String, Object> open(Sealed sealed, JSONObject docs) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (docs == null) {
            return out;
        }
        Iterator<String> it = docs.keys();
        while (it.hasNext()) {
            String p = it.next();
            // Null entries carry no document and are skipped without a log.
            if (docs.isNull(p)) {
                continue;
            }
            try {
                // The decrypted text is a pair of the canonical name and the document's JSON text.
                // The name must seal back to the key it arrived under, so a document can't be
                // passed off under another document's key.
                JSONArray pair = new JSONArray(sealed.open(p, docs.optString(p)));
                String canon = pair.getString(0);
                if (!sealed.name(canon).equals(p)) {
                    throw new GeneralSecurityException("a document came back under the wrong name");
                }
                // nextValue keeps whatever JSON type the document holds; news() only acts on
                // objects.
                out.put(canon, new JSONTokener(pair.getString(1)).nextValue());
            } catch (GeneralSecurityException | JSONException e) {
                Log.w(TAG, "a document didn't open: " + e);
            }
        }
        return out;
    }

    /** A done tick is a JSON object with a time ("at"). */
    private static boolean tick(Object v) {
        return v instanceof JSONObject && ((JSONObject) v).has("at");
    }

    /**
     * The lines worth telling from one batch of documents. Writes from this phone (`dev`) are
     * skipped, and only this family's children (known or newly added) are named.
     */
    static List<String[]> news(Map<String, Object> docs, JSONObject info) {
        String dev = info.optString("dev");
        JSONObject kids = obj(info, "kids");
        JSONObject lists = obj(info, "routines");
        JSONObject journal = obj(info, "journal");
        JSONObject phones = obj(info, "phones");
        JSONObject names = new JSONObject(); // every kid id, known before or added in this batch
        List<String[]> out = new ArrayList<>();
        try {
            for (Iterator<String> it = kids.keys(); it.hasNext(); ) {
                String id = it.next();
                names.put(id, kids.optString(id));
            }
            // The newcomers first, so their other documents can name them
            for (Map.Entry<String, Object> e : docs.entrySet()) {
                // Ids inside keys are percent-encoded, so splitting before Uri.decode keeps an id
                // holding "/" in one segment.
                String[] s = e.getKey().split("/");
                if (s.length == 2 && s[0].equals("kids") && e.getValue() instanceof JSONObject) {
                    String id = Uri.decode(s[1]);
                    String name = ((JSONObject) e.getValue()).optString("name");
                    // A child already known keeps its saved name in names; only newcomers get a
                    // line.
                    if (!kids.has(id)) {
                        names.put(id, name);
                        out.add(new String[]{"\uD83D\uDC76 " + name + " joined the family", ""});
                    }
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException("could not list the children", e);
        }
        for (Map.Entry<String, Object> e : docs.entrySet()) {
            String[] seg = e.getKey().split("/");
            for (int i = 0; i < seg.length; i++) {
                seg[i] = Uri.decode(seg[i]);
            }
            Object v = e.getValue();
            JSONObject doc = v instanceof JSONObject ? (JSONObject) v : null;
            // Four decoded segments, with the child id third and the routine id fourth. tick(v) is
            // tested before doc is used, so doc is non-null here.
            if (seg[0].equals("done") && seg.length == 4 && tick(v)
                    && !dev.equals(doc.optString("dev")) && names.has(seg[2])) {
                // the tick carries its own name, for routines this phone doesn't know
                String what = lists.has(seg[3]) ? lists.optString(seg[3]) : doc.optString("what");
                out.add(new String[]{doc.optString("emoji", "\u2705") + " " + names.optString(seg[2])
                        + " finished " + what, doc.optString("by")});
            } else if (seg[0].equals("plans") && seg.length == 5 && seg[3].equals("done") && tick(v)
                    && !dev.equals(doc.optString("dev")) && names.has(seg[1])) {
                out.add(new String[]{doc.optString("emoji", "\u2705") + " " + names.optString(seg[1])
                        + ": " + doc.optString("what") + ", done", doc.optString("by")});
            } else if (seg[0].equals("journal") && seg.length == 2 && doc != null
                    && !journal.has(seg[1]) && !dev.equals(doc.optString("dev"))
                    && names.has(doc.optString("child"))) {
                JSONArray media = doc.optJSONArray("media");
                int photos = 0, videos = 0;
                for (int i = 0; media != null && i < media.length(); i++) {
                    JSONObject m = media.optJSONObject(i);
                    String t = m == null ? "" : m.optString("type");
                    if (t.equals("photo")) photos++;
                    else if (t.equals("video")) videos++;
                }
                // Any text counts as one note.
                out.add(new String[]{added(names.optString(doc.optString("child")), doc.optString("title"),
                        photos, videos, !doc.optString("text").isEmpty() ? 1 : 0), doc.optString("by")});
            } else if (seg[0].equals("lists") && seg.length == 3 && doc != null
                    && names.has(seg[1]) && !lists.has(seg[2])) {
                // brand-new routines only
                JSONObject added = obj(doc, "added");
                out.add(new String[]{"\uD83C\uDD95 New routine for " + names.optString(seg[1])
                        + ": " + doc.optString("name"), added.optString("by")});
            } else if (seg[0].equals("phones") && seg.length == 2 && doc != null
                    && !phones.has(seg[1])) {
                String name = doc.optString("name");
                out.add(new String[]{"\uD83D\uDCF1 " + (name.isEmpty() ? "A new phone" : name + "'s phone")
                        + " joined your family's sharing", ""});
            }
        }
        return out;
    }

    /**
     * A missing or non-object key gives an empty object, so has() is simply false.
     */
    private static JSONObject obj(JSONObject parent, String key) {
        JSONObject o = parent.optJSONObject(key);
        return o != null ? o : new JSONObject();
    }

    /** One journal line, phrased from the counts of photos, videos and notes. */
    static String added(String name, String title, int photos, int videos, int notes) {
        List<String> bits = new ArrayList<>();
        if (photos > 0) bits.add(photos == 1 ? "a photo" : photos + " photos");
        if (videos > 0) bits.add(videos == 1 ? "a video" : videos + " videos");
        if (notes > 0) bits.add(notes == 1 ? "a note" : notes + " notes");
        // Icon priority: photos, then videos, then notes, then the plain journal icon.
        String icon = photos > 0 ? "\uD83D\uDCF7" : videos > 0 ? "\uD83C\uDFAC" : notes > 0 ? "\uD83D\uDCDD" : "\uD83D\uDCD3";
        if (bits.isEmpty()) return icon + " Journal: " + name + " \u00b7 " + title;
        // Example: 2 photos, 1 video and 1 note give "2 photos, a video and a note", with the
        // camera icon.
        String list = bits.size() == 1 ? bits.get(0)
                : String.join(", ", bits.subList(0, bits.size() - 1)) + " and " + bits.get(bits.size() - 1);
        return icon + " Added " + list + " for " + name + " \u00b7 " + title;
    }

    /** The notification's small icon, looked up by name. */
    private static int icon(Context c) {
        // getIdentifier returns 0 when no such drawable exists.
        int id = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
        if (id == 0) {
            throw new IllegalStateException("drawable ic_notify missing");
        }
        return id;
    }

    private static void tell(Context c, List<String[]> found) {
        SharedPreferences p = prefs(c);
        // Accumulate across checks until the news is seen or dismissed.
        JSONArray all = list(c, "lines"), bys = list(c, "bys");
        for (String[] f : found) {
            boolean dup = false;
            // Only the line text counts for duplicates. A skipped line also skips its sender, so
            // "lines" and "bys" stay the same length and entry i of one belongs to entry i of the
            // other.
            for (int i = 0; i < all.length(); i++) {
                if (f[0].equals(all.optString(i))) dup = true; // one line, once
            }
            if (dup) continue;
            all.put(f[0]);
            bys.put(f[1]);
        }
        commit(p.edit().putString("lines", Vault.sealText(c, all.toString()))
                .putString("bys", Vault.sealText(c, bys.toString())));
        // One sender is named in the title; several give the generic title
        String title = bys.optString(0);
        for (int i = 1; i < bys.length(); i++) {
            if (!bys.optString(i).equals(title)) title = "";
        }
        Notification.InboxStyle style = new Notification.InboxStyle();
        for (int i = 0; i < Math.min(all.length(), MAX_LINES); i++) {
            style.addLine(all.optString(i));
        }
        if (all.length() > MAX_LINES) {
            style.setSummaryText("and " + (all.length() - MAX_LINES) + " more");
        }
        // The first line kept since the news was last cleared.
        String newest = all.optString(0);

        NotificationManager nm = c.getSystemService(NotificationManager.class);
        nm.createNotificationChannel(new NotificationChannel("news",
                "News from the family's other phones", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, MainActivity.class).putExtra("open", "family")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // dismissing the notification drops the saved lines
        Intent forget = new Intent(c, Reminders.class).setAction(FORGET);
        // Reusing NEWS replaces the earlier notification, and setOnlyAlertOnce keeps that update
        // from alerting again.
        nm.notify(NEWS, new Notification.Builder(c, "news")
                .setSmallIcon(icon(c))
                .setContentTitle(title.isEmpty() ? "New in Tot Routines" : "From " + title)
                .setContentText(all.length() == 1 ? newest : newest + " and " + (all.length() - 1) + " more")
                .setStyle(style)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, NEWS, open,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .setDeleteIntent(PendingIntent.getBroadcast(c, NEWS, forget,
                        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
