/*
 * Saves reminder lists through the bridge and plays the system's part with Robolectric's alarm and
 * notification shadows. Each booked alarm is found by the list position in its intent's i extra,
 * then fired, and the posted notification is looked up by tag r: plus the reminder key, with id 1.
 * The tests cover the title, text, lines and Done action, the done record the page takes, and
 * booking for dated, daily and weekday reminders. They also cover dropping alarms and
 * notifications when the list gets shorter, rebooking on boot, and refusing text that isn't a JSON
 * list.
 */
package app.fentatix.routines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AlarmManager alarms = context.getSystemService(AlarmManager.class);
    private final NotificationManager notes = context.getSystemService(NotificationManager.class);

    /** A time two hours from now, to the minute. */
    private static Calendar later() {
        Calendar cal = Calendar.getInstance();
        // Two hours ahead, so the next time hm(cal) comes round is exactly cal, even when that
        // crosses midnight.
        cal.add(Calendar.HOUR_OF_DAY, 2);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    private static String hm(Calendar cal) {
        // Hours unpadded and minutes padded: 9:05, 21:30.
        return cal.get(Calendar.HOUR_OF_DAY) + ":" + String.format("%02d", cal.get(Calendar.MINUTE));
    }

    /** The time booked for each list position, or null. */
    private Long[] booked(int positions) {
        Long[] at = new Long[positions];
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
            at[shadowOf(alarm.operation).getSavedIntent().getIntExtra("i", -1)] = alarm.triggerAtTime;
        return at;
    }

    /** Rings the alarm booked for this position, as the system would. */
    private void ring(int position) throws Exception {
        // Copies the list first, so firing can change the scheduled alarms while the loop runs;
        // idling the looper then runs the receivers.
        for (ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms()))
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("i", -1) == position)
                shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test public void savedRemindersRingAndDoneIsRecordedForThePage() throws Exception {
        Host host = new Host();
        Calendar at = later();
        host.app.saveReminders("[{\"key\":\"a\",\"at\":\"" + hm(at) + "\",\"title\":\"Bedtime\","
            + "\"text\":\"Time for bed\",\"done\":[{\"what\":\"teeth\"}],\"child\":\"Ana\",\"routine\":\"Bedtime\"},"
            + "{\"key\":\"b\",\"at\":\"" + hm(at) + "\",\"title\":\"Morning\",\"text\":\"2 left\","
            + "\"lines\":[\"Dress\",\"Breakfast\"]}]");
        // Both reminders share a time and are told apart only by their position.
        assertEquals(at.getTimeInMillis(), (long) booked(2)[0]);
        assertEquals(at.getTimeInMillis(), (long) booked(2)[1]);

        ring(0);
        ring(1);
        Notification bedtime = shadowOf(notes).getNotification("r:a", 1);
        assertEquals("Bedtime", bedtime.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Time for bed", bedtime.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Only the reminder with a done entry gets an action; the one with lines gets no action
        // and shows its lines.
        assertEquals(1, bedtime.actions.length);
        Notification morning = shadowOf(notes).getNotification("r:b", 1);
        assertEquals("Dress", morning.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        assertNull(morning.actions);

        bedtime.actions[0].actionIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        // Done removes the notification and records what was done with a positive time; takeDone
        // empties the record, so the second read is [].
        assertNull(shadowOf(notes).getNotification("r:a", 1));
        JSONArray done = new JSONArray(host.app.takeDone());
        assertEquals("teeth", done.getJSONObject(0).getString("what"));
        assertTrue(done.getJSONObject(0).getLong("at") > 0);
        assertEquals("[]", host.app.takeDone());
        // The app is on screen: Done brings it forward, and the page is told.
        Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        // The started intent is delivered by hand, because the shadow only records that it was
        // started.
        host.controller.newIntent(forward);
        assertEquals("window.dispatchEvent(new Event('took'))", host.told());
    }

    @Test public void aDatedReminderRingsOnceWhileDailyAndWeekdayOnesBookTheirNextDay() throws Exception {
        Host host = new Host();
        long start = System.currentTimeMillis();
        Calendar now = Calendar.getInstance();
        Calendar tomorrow = (Calendar) now.clone();
        tomorrow.add(Calendar.DATE, 1);
        tomorrow.set(Calendar.SECOND, 0);
        tomorrow.set(Calendar.MILLISECOND, 0);
        // Three days after the two-hour mark; DAY_OF_WEEK minus one gives the 0-based day the list
        // uses, with Sunday as 0.
        Calendar weekday = later();
        weekday.add(Calendar.DATE, 3);
        // The dated reminder is for today at the current minute, already reached, so it books
        // about now; the daily one at the same minute books the same minute tomorrow.
        host.app.saveReminders("[{\"key\":\"d\",\"at\":\"" + hm(now) + "\",\"on\":\""
            + now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-" + now.get(Calendar.DATE)
            + "\"},{\"key\":\"e\",\"at\":\"" + hm(now) + "\"},{\"key\":\"w\",\"at\":\""
            + hm(weekday) + "\",\"days\":[" + (weekday.get(Calendar.DAY_OF_WEEK) - 1) + "]}]");
        Long[] at = booked(3);
        assertTrue(at[0] >= start && at[0] <= System.currentTimeMillis());
        assertEquals(tomorrow.getTimeInMillis(), (long) at[1]);
        assertEquals(weekday.getTimeInMillis(), (long) at[2]);

        ring(0);
        ring(1);
        assertNotNull(shadowOf(notes).getNotification("r:d", 1));
        // Once rung, the dated reminder is not booked again, and the boot broadcast below must not
        // revive it; the daily one stays on tomorrow.
        assertNull(booked(3)[0]);
        assertEquals(tomorrow.getTimeInMillis(), (long) booked(3)[1]);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(booked(3)[0]);
    }

    @Test public void aShorterListDropsItsAlarmsAndNotificationsBootRebooksAndBadListsAreRefused()
            throws Exception {
        Host host = new Host();
        Calendar at = later();
        String a = "{\"key\":\"a\",\"at\":\"" + hm(at) + "\",\"title\":\"A\"}";
        host.app.saveReminders("[" + a + ",{\"key\":\"b\",\"at\":\"" + hm(at) + "\"}]");
        ring(1);
        assertNotNull(shadowOf(notes).getNotification("r:b", 1));
        // Saving the shorter list cancels the alarm at the dropped position and removes its posted
        // notification.
        host.app.saveReminders("[" + a + "]");
        assertNull(booked(2)[1]);
        assertNull(shadowOf(notes).getNotification("r:b", 1));

        // A reboot loses every alarm; the boot broadcast books them again.
        for (ScheduledAlarm alarm : new ArrayList<>(shadowOf(alarms).getScheduledAlarms()))
            alarms.cancel(alarm.operation);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(at.getTimeInMillis(), (long) booked(1)[0]);

        // The refused text leaves the saved list in place, so position 0 still rings with title A.
        assertThrows(IllegalArgumentException.class, () -> host.app.saveReminders("not a list"));
        ring(0);
        assertEquals("A", shadowOf(notes).getNotification("r:a", 1).extras.getString(Notification.EXTRA_TITLE));
    }
}
