package app.fentatix.routines;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Icon;

import org.json.JSONArray;
import org.json.JSONObject;

/** Routine reminders: one alarm per saved reminder, shown as a notification,
    optionally with a "Done" action that records the things ticked off. */
public class Reminders extends BroadcastReceiver {

    private static final String REMIND = "app.fentatix.routines.REMIND";
    /**
     * Ten minutes in milliseconds (600,000). It is both the alarm delivery window and how late a
     * dated reminder may still ring.
     */
    private static final long WINDOW = 10 * 60 * 1000;

    private static final String DONE = "app.fentatix.routines.DONE";
    private static final String CHANNEL = "routines";
    private static final String PREFS = "reminders";

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The saved reminders, kept sealed by the vault. */
    private static JSONArray list(Context c) {
        return json(Vault.openText(c, prefs(c).getString("list", "[]")), "saved reminders");
    }

    /** Parse a JSON list; null counts as empty. */
    private static JSONArray json(String text, String what) {
        try {
            return new JSONArray(text == null ? "[]" : text);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(what + " are not a JSON list", e);
        }
    }

    /** Save the reminders, reschedule every alarm, and remove notifications
        of reminders no longer in the list. */
    static void save(Context c, String rulesJson) {
        try {
            // Checked before sealing, so a list that isn't JSON is never stored.
            new JSONArray(rulesJson);
        } catch (org.json.JSONException e) {
            throw new IllegalArgumentException("reminders must be a JSON list: " + rulesJson, e);
        }
        // commit() writes before returning, so scheduleAll() below reads the new list.
        if (!prefs(c).edit().putString("list", Vault.sealText(c, rulesJson)).commit())
            throw new IllegalStateException("could not save reminders");
        scheduleAll(c);
        java.util.Set<String> keys = new java.util.HashSet<>();
        JSONArray list = list(c);
        for (int i = 0; i < list.length(); i++) keys.add(list.optJSONObject(i).optString("key"));
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            String tag = sbn.getTag();
            // Only tags made by show(), "r:" followed by a key, are touched. Other notifications
            // stay.
            if (tag != null && tag.startsWith("r:") && !keys.contains(tag.substring(2)))
                nm.cancel(tag, sbn.getId());
        }
    }

    /** The alarm for the reminder at this place in the list. */
    private static PendingIntent alarm(Context c, int i) {
        // The alarm is tied to the list position, not the key. Each save reorders nothing safely
        // on its own, so scheduleAll() cancels and rebooks every position.
        Intent intent = new Intent(c, Reminders.class).setAction(REMIND)
            .putExtra("i", i);
        // The request code i makes each position its own PendingIntent, so cancel(alarm(c, i))
        // matches the one booked.
        return PendingIntent.getBroadcast(c, i, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * The time is "H:MM". For example, "7:30" sets 07:30:00.000 on the calendar's current day. A
     * value without ":" throws.
     */
    private static java.util.Calendar at(java.util.Calendar cal, String time) {
        String[] parts = time.split(":");
        cal.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(parts[0]));
        cal.set(java.util.Calendar.MINUTE, Integer.parseInt(parts[1]));
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return cal;
    }

    /** The next time a reminder should ring, or -1 if it never will again.
        A reminder with a date rings once, unless already shown or long past;
        otherwise it rings daily, or on the listed weekdays. */
    private static long next(Context c, JSONObject rule) {
        String time = rule.optString("at");
        String date = rule.optString("on");
        long now = System.currentTimeMillis();
        if (!date.isEmpty()) {
            String[] ymd = date.split("-");
            java.util.Calendar cal = java.util.Calendar.getInstance();
            // Calendar months count from 0, so month 3 in the date becomes 2 here.
            cal.set(Integer.parseInt(ymd[0]), Integer.parseInt(ymd[1]) - 1,
                Integer.parseInt(ymd[2]));
            long at = at(cal, time).getTimeInMillis();
            if (at >= now - WINDOW && !shown(c).contains(rule.optString("key")))
                return Math.max(at, now);
            return -1;
        }
        JSONArray days = rule.optJSONArray("days");
        java.util.Calendar cal = at(java.util.Calendar.getInstance(), time);
        // A time less than a minute away counts as passed. A repeating reminder that has just rung
        // therefore books the next day, not itself again.
        if (cal.getTimeInMillis() < now + 60_000) cal.add(java.util.Calendar.DATE, 1);
        if (days == null) return cal.getTimeInMillis();  // every day
        if (days.length() == 0) throw new IllegalArgumentException(
            "reminder at " + time + " has an empty list of days");
        // Seven days from the first candidate cover every weekday. A list whose entries aren't 0
        // to 6 ends in the throw below.
        for (int i = 0; i < 7; i++) {
            // Days are numbered from 0 = Sunday; Calendar's Sunday is 1.
            int weekday = cal.get(java.util.Calendar.DAY_OF_WEEK) - 1;
            for (int j = 0; j < days.length(); j++)
                if (days.optInt(j, -1) == weekday) return cal.getTimeInMillis();
            cal.add(java.util.Calendar.DATE, 1);
        }
        throw new IllegalArgumentException("reminder at " + time + " has no weekday in "
            + days);
    }

    private static final String SHOWN = "shown";

    private static java.util.Set<String> shown(Context c) {
        JSONArray keys = json(prefs(c).getString(SHOWN, "[]"), "shown reminders");
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (int j = 0; j < keys.length(); j++) shown.add(keys.optString(j));
        return shown;
    }

    /** How many alarms the last scheduleAll() booked, so they can all be
        cancelled even when the list has shrunk. */
    private static final String SCHEDULED = "scheduled";

    /** Cancel every alarm and book one for each reminder still to come. */
    static void scheduleAll(Context c) {
        android.app.AlarmManager am = c.getSystemService(android.app.AlarmManager.class);
        JSONArray cur = list(c);
        // Positions up to the previous count are cancelled too, so alarms for reminders dropped
        // off the end don't ring.
        int previous = prefs(c).getInt(SCHEDULED, 0);
        for (int i = 0; i < Math.max(previous, cur.length()); i++)
            am.cancel(alarm(c, i));
        java.util.Set<String> current = new java.util.HashSet<>();
        for (int i = 0; i < cur.length(); i++) {
            JSONObject rule = cur.optJSONObject(i);
            current.add(rule.optString("key"));
            long at = next(c, rule);
            // Nothing is booked for a reminder that won't ring again. Its position stays
            // cancelled.
            if (at < 0) continue;
            // Inexact, within a window.
            am.setWindow(android.app.AlarmManager.RTC_WAKEUP, at, WINDOW, alarm(c, i));
        }
        // Forget shown keys of reminders no longer in the list.
        java.util.Set<String> shown = shown(c);
        shown.retainAll(current);
        // The count covers every position, booked or not, so the next run cancels them all.
        if (!prefs(c).edit().putInt(SCHEDULED, cur.length())
                .putString(SHOWN, new JSONArray(shown).toString()).commit())
            throw new IllegalStateException("could not save reminders");
    }

    /** Things ticked done from notifications, waiting to be collected. */
    private static final String DONE_THINGS = "done";

    /** Return the things ticked done so far, as a JSON list, and clear them. */
    static synchronized String takeDone(Context c) {
        // Synchronized with addDone(), so a thing ticked between reading and removing isn't lost.
        String done = prefs(c).getString(DONE_THINGS, "[]");
        if (!prefs(c).edit().remove(DONE_THINGS).commit())
            throw new IllegalStateException("could not save reminders");
        return done;
    }

    /**
     * Read, append and write happen under one lock, so two ticks can't overwrite each other.
     */
    private static synchronized void addDone(Context c, JSONObject thing) {
        JSONArray things = json(prefs(c).getString(DONE_THINGS, "[]"), "ticked reminders");
        things.put(thing);
        if (!prefs(c).edit().putString(DONE_THINGS, things.toString()).commit())
            throw new IllegalStateException("could not save reminders");
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        if (Watch.FORGET.equals(intent.getAction())) {
            Watch.forget(c);
            return;
        }
        if (REMIND.equals(intent.getAction())) {
            JSONArray list = list(c);
            int i = intent.getIntExtra("i", -1);
            // The index was the list position when the alarm was booked. save() rebooks after
            // every change, so an index past the end throws.
            if (i < 0 || i >= list.length())
                throw new IllegalStateException("reminder " + i + " of " + list.length());
            JSONObject r = list.optJSONObject(i);
            show(c, r);
            if (r.optString("on").isEmpty()) {
                // A repeating reminder books its next time.
                c.getSystemService(android.app.AlarmManager.class).setWindow(
                    android.app.AlarmManager.RTC_WAKEUP, next(c, r), WINDOW,
                    alarm(c, i));
            } else {
                // A dated reminder is remembered as shown so it won't ring again.
                java.util.Set<String> shown = shown(c);
                shown.add(r.optString("key"));
                if (!prefs(c).edit().putString(SHOWN, new JSONArray(shown).toString()).commit())
                    throw new IllegalStateException("could not save reminders");
            }
        } else if (DONE.equals(intent.getAction())) {
            // The extra is the reminder's "done" list as it was when the notification was shown.
            // Null counts as empty.
            JSONArray done = json(intent.getStringExtra("done"), "a reminder's things");
            long at = System.currentTimeMillis();
            try {
                // Each thing is committed on its own. If a later one fails, the earlier ones stay
                // recorded.
                for (int i = 0; i < done.length(); i++)
                    addDone(c, done.getJSONObject(i).put("at", at));
            } catch (org.json.JSONException e) {
                throw new IllegalStateException("could not note a reminder done", e);
            }
            // Every reminder notification uses ID 1. The tag tells them apart.
            c.getSystemService(NotificationManager.class)
                .cancel(intent.getStringExtra("tag"), 1);
            // If the app is showing, let it pick up the ticked things.
            if (Watch.appVisible) c.startActivity(new Intent(c, MainActivity.class)
                .putExtra("took", true).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            // Any other broadcast, such as boot: rebook everything.
            scheduleAll(c);
        }
    }

    private static void show(Context c, JSONObject r) {
        NotificationManager nm = c.getSystemService(NotificationManager.class);
        // Re-creating an existing channel keeps the user's settings for it, so this runs on every
        // notification.
        nm.createNotificationChannel(new NotificationChannel(CHANNEL,
            "Routine reminders", NotificationManager.IMPORTANCE_DEFAULT));
        String tag = "r:" + r.optString("key");
        String open = r.optString("open");
        Intent intent = new Intent(c, MainActivity.class)
            .putExtra("open", open.isEmpty() ? r.optString("child") + " " + r.optString("routine") : open)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Looked up by name at run time. 0 means no such drawable exists.
        int icon = c.getResources().getIdentifier("ic_notify", "drawable", c.getPackageName());
        if (icon == 0) throw new IllegalStateException(
            "drawable ic_notify missing");
        // With lines, each gets its own row; otherwise the text is shown in full.
        JSONArray lines = r.optJSONArray("lines");
        Notification.Style style;
        if (lines != null) {
            Notification.InboxStyle inbox = new Notification.InboxStyle()
                .setSummaryText(r.optString("text"));
            for (int j = 0; j < lines.length(); j++) inbox.addLine(lines.optString(j));
            style = inbox;
        } else {
            style = new Notification.BigTextStyle().bigText(r.optString("text"));
        }
        Notification.Builder notification = new Notification.Builder(c, CHANNEL)
            .setSmallIcon(icon)
            .setContentTitle(r.optString("title"))
            .setContentText(lines != null
                ? String.join(" · ", lineList(lines)) : r.optString("text"))
            .setStyle(style)
            .setAutoCancel(true)
            .setContentIntent(PendingIntent.getActivity(c, tag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        JSONArray done = r.optJSONArray("done");
        if (done != null) {
            Intent tick = new Intent(c, Reminders.class).setAction(DONE)
                .putExtra("tag", tag).putExtra("done", done.toString());
            notification.addAction(new Notification.Action.Builder(
                Icon.createWithResource(c, icon), "✓ Done",
                PendingIntent.getBroadcast(c, tag.hashCode(), tick,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        }
        // The same tag and ID replace an earlier notification of the same reminder rather than
        // adding another.
        nm.notify(tag, 1, notification.build());
    }

    private static String[] lineList(JSONArray lines) {
        String[] out = new String[lines.length()];
        for (int i = 0; i < out.length; i++) out[i] = lines.optString(i);
        return out;
    }
}
