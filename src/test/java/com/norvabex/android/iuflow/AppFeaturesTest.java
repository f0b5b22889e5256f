/*
 * Robolectric tests that drive the app the way its web page does: each host.page call sends a page
 * command, the PageRecorder shadow keeps the script calls the app makes back (read through
 * pageCalls), and host.shown collects toasts, notifications, dialogs and started activities and
 * services as text lines. The tests cover permissions, reminders, saved login, report sharing, the
 * review flow, and the screen, network and back key. The private helpers read what the app left in
 * the Robolectric shadows: the scheduled alarms, the chooser it started and the file that chooser
 * shares. One test sets the default zone to UTC, so the @After method restores the zone kept at
 * construction.
 */
package com.norvabex.android.iuflow;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.WindowManager;

import com.google.android.play.core.review.testing.FakeReviewManager;
import com.norvabex.android.iuflow.stubs.Host;
import com.norvabex.android.iuflow.stubs.PageRecorder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageRecorder.class)
public class AppFeaturesTest {
    /**
     * Milliseconds in an hour and in a day, used to place reminder times and until dates relative
     * to the current clock.
     */
    private static final long HOUR = 3600000L, DAY = 24 * HOUR;
    /**
     * The default zone at construction, kept so giveTheTimeZoneBack can restore it after a test
     * sets UTC.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void giveTheTimeZoneBack() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void missingPermissionsGoToTheirScreenAndGrantingThemIsOk() {
        Host host = new Host(line -> { });
        // Calls recorded before these commands are skipped, so the assertion sees only what the
        // commands produced.
        int start = host.pageCalls().size();
        host.page("checkPermissions");
        host.page("requestPermission");
        host.permissions(false);
        host.page("requestPermission");
        host.permissions(true);
        host.page("checkPermissions");
        // The expected list shows that a denied request adds no page call, while a granted one
        // calls permissionGrantedOk before the second check answers true.
        assertEquals(Arrays.asList("goPermissionScreen()", "commandResult('checkPermissions',false)",
                "permissionGrantedOk()", "commandResult('checkPermissions',true)"),
                host.pageCalls().subList(start, host.pageCalls().size()));
    }

    @Test
    public void remindersScheduleTheComputedAlarmsPostTheReminderAndEnd() {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC")); // days of 24 hours, as the app counts them
        Host host = new Host(line -> { });
        host.page("requestPermission");
        host.permissions(true);
        long now = System.currentTimeMillis();
        // Two reminder times, half an hour and two hours ahead, so the half-hour one falls inside
        // the one-hour margin today while the later days keep it.
        long[] times = {now + HOUR / 2, now + 2 * HOUR};
        // The command takes the until date in milliseconds and the times as comma-separated HH:mm,
        // which %tR writes in 24-hour form.
        host.page("saveNotificationDetail?" + (now + 3 * DAY) + "&" + String.format("%tR,%tR", times[0], times[1]));
        host.page("readNotificationDetail");
        // today and the three days after, at each time's hh:mm:01, when more than an hour ahead
        List<Long> expected = new ArrayList<>();
        Calendar at = Calendar.getInstance();
        for (int day = 0; day < 4; day++) {
            for (long time : times) {
                at.setTimeInMillis(time);
                int hour = at.get(Calendar.HOUR_OF_DAY), minute = at.get(Calendar.MINUTE);
                // Today's date with the reminder's hour and minute; when now plus two hours
                // crosses midnight this lands earlier today, the margin drops it for day 0 and the
                // day offset carries it forward.
                at.setTimeInMillis(now);
                at.set(Calendar.HOUR_OF_DAY, hour);
                at.set(Calendar.MINUTE, minute);
                at.set(Calendar.SECOND, 1);
                // Whole days are added as 24 hours, which matches the calendar here because the
                // zone is UTC with no daylight shifts.
                if (at.getTimeInMillis() + day * DAY > now + HOUR) {
                    expected.add((at.getTimeInMillis() + day * DAY) / 1000);
                }
            }
        }
        Collections.sort(expected);
        assertEquals(expected, alarms(host));
        // The app also reports the number it scheduled in a shown line.
        assertTrue(host.shown.stream().anyMatch(line -> line.startsWith("alarms: " + expected.size() + " scheduled [")));

        // Firing the earliest alarm posts the reminder and removes only that alarm, leaving the
        // rest in order.
        host.fireNextAlarm();
        assertTrue(host.shown.contains("notification: iUFlow - Time for your uroflow measurement."));
        assertEquals(expected.subList(1, expected.size()), alarms(host));
        host.notifications(true); // back in the app: the reminder is cleared
        assertTrue(shadowOf(host.app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());

        // Ending reminders cancels every remaining alarm.
        host.page("appNotificationEnd");
        assertEquals(Collections.emptyList(), alarms(host));
    }

    @Test
    public void aPastUntilDateOnlyCancelsAndBlockedNotificationsScheduleNothing() {
        Host host = new Host(line -> { });
        long now = System.currentTimeMillis();
        // 10:00 on each of the next three days leaves at least one alarm ahead whatever the
        // current time.
        host.page("saveNotificationDetail?" + (now + 3 * DAY) + "&10:00");
        host.page("readNotificationDetail");
        assertFalse(alarms(host).isEmpty());
        // Saving an until date a day in the past and reading it back removes the earlier alarms
        // and adds none.
        host.page("saveNotificationDetail?" + (now - DAY) + "&10:00");
        host.page("readNotificationDetail");
        assertEquals(Collections.emptyList(), alarms(host));

        // Blocking notifications ends with setNotificationPermission(false) on the page, and a
        // later save with a future date then schedules nothing.
        host.notifications(false);
        List<String> calls = host.pageCalls();
        assertEquals("setNotificationPermission(false)", calls.get(calls.size() - 1));
        host.page("saveNotificationDetail?" + (now + 3 * DAY) + "&10:00");
        host.page("readNotificationDetail");
        assertEquals(Collections.emptyList(), alarms(host));
    }

    @Test
    public void savedLoginComesBackToThePage() {
        Host host = new Host(line -> { });
        // The password arrives URL-encoded (%26 is &); the page gets it decoded, with its single
        // quote escaped for the script string.
        host.page("saveUsernamePassword?ann&p%26w'd");
        host.page("readUsernamePassword");
        assertTrue(host.pageCalls().contains("setUsernamePassword('ann','p&w\\'d')"));
    }

    @Test
    public void sharedReportsHoldTheGivenBytesAndMailsTheirSubjectAndBody() throws Exception {
        Host host = new Host(line -> { });
        // Each share starts a chooser whose SEND intent streams a file from the cache's shared
        // folder; shared and file pull out that intent and those bytes.
        host.activity.shareCSVReport("report.csv", "Qmax,Volume\n12.5,300");
        assertArrayEquals("Qmax,Volume\n12.5,300".getBytes(UTF_8), file(host, shared(host, "text/csv")));
        // The four chars from U+00E2 to U+00D3 come back as one byte each rather than as two-byte
        // UTF-8, so the PDF text is written one byte per char.
        host.activity.sharePDFReport("report.pdf", "iUFlow report", "%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n");
        assertArrayEquals(new byte[]{'%', 'P', 'D', 'F', '-', '1', '.', '4', '\n', '%', (byte) 0xe2, (byte) 0xe3, (byte) 0xcf, (byte) 0xd3, '\n'},
                file(host, shared(host, "application/pdf")));

        // A URL-encoded query: %20 is a space and %3C, %3E and %2F are <, > and /, so the body
        // decodes to the HTML the asserts expect.
        String query = "subject=iUFlow%20report&body=%3Chtml%3EQmax%2012.5%3C%2Fhtml%3E&attachment=report.html";
        host.activity.shareHTMLReport(query);
        host.activity.openMail(query);
        // shareHTMLReport and openMail each started one chooser; getNextStartedActivity takes them
        // in the order started, and both must carry the same subject, body and attachment.
        for (int i = 0; i < 2; i++) {
            Intent mail = shared(host, "message/rfc822");
            assertEquals("iUFlow report", mail.getStringExtra(Intent.EXTRA_SUBJECT));
            assertEquals("<html>Qmax 12.5</html>", mail.getStringExtra(Intent.EXTRA_TEXT));
            assertEquals("report.html", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
            assertArrayEquals("<html>Qmax 12.5</html>".getBytes(UTF_8), file(host, mail));
        }
    }

    @Test
    public void reviewFlowRunsToTheReviewLibraryOnceThePlayStoreAnswered() {
        Host host = new Host(line -> { });
        // With no Play Store answer, reviewInfo stays null and the first startReviewFlow opens
        // nothing; the count of one below shows that only the second call, made after a result
        // from FakeReviewManager, reaches the review library.
        assertNull(host.activity.reviewInfo); // no Play Store on this machine
        host.page("startReviewFlow");
        host.activity.reviewInfo = new FakeReviewManager(host.app).requestReviewFlow().getResult();
        host.page("startReviewFlow");
        assertEquals(1, host.shown.stream().filter(line -> line.startsWith("activity:")
                && line.contains("com.google.android.play.core.common.PlayCoreDialogWrapperActivity")).count());
    }

    @Test
    public void screenWakeLockShowWhenLockedNetworkAndBackKey() {
        Host host = new Host(line -> { });
        // Two makeScreenOn calls followed by one makeScreenOffFlags still leave the wake lock
        // released, so repeated on calls need no matching off calls.
        host.page("makeScreenOn");
        host.page("makeScreenOn");
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        host.page("makeScreenOffFlags");
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        host.page("screenWakeUpOn");
        // FLAG_SHOW_WHEN_LOCKED is one bit of the window flags, so the mask tests it alone.
        assertTrue((host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        host.page("screenWakeUpOff");
        assertEquals(0, host.activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        host.page("isNetworkAvailable");
        // Clearing the active network makes the second check answer false.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        host.page("isNetworkAvailable");
        assertTrue(host.pageCalls().containsAll(Arrays.asList(
                "commandResult('isNetworkAvailable',true)", "commandResult('isNetworkAvailable',false)")));

        // The back key is consumed, so the activity keeps running.
        host.activity.onBackPressed();
        assertFalse(host.activity.isFinishing());
    }

    /** The trigger times of the scheduled alarms in seconds (the app reads the clock a few ms later), in order. */
    private static List<Long> alarms(Host host) {
        List<Long> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(host.app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // triggerAtTime is in milliseconds; dividing by 1000 drops the few ms between the
            // test's clock read and the app's.
            times.add(alarm.triggerAtTime / 1000);
        }
        Collections.sort(times);
        return times;
    }

    /** The share intent inside the chooser that the app started, with its type. */
    private static Intent shared(Host host, String type) {
        // Each call consumes the next started activity, so calls must follow the order of the
        // shares.
        Intent chooser = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(type, send.getType());
        return send;
    }

    /**
     * Reads the shared file from cache/shared by the URI's last segment, after checking that the
     * URI carries the app's FileProvider authority.
     */
    private static byte[] file(Host host, Intent send) throws Exception {
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(AppWebViewClient.FILE_PROVIDER_AUTHORITY, uri.getAuthority());
        return Files.readAllBytes(new File(host.app.getCacheDir(), "shared/" + uri.getLastPathSegment()).toPath());
    }
}
