/*
 * Tests the local-notification scheduler as a game drives it. createService stores the data string
 * and target class in the default SharedPreferences and starts NotificationService; the tests run
 * that service by hand, and it posts each record after its delay. Other tests cover cancelling,
 * the shutdown and boot broadcasts that save and restore pending records, restarts after task
 * removal or with a null intent, and malformed or empty input. Records are built with record and
 * data, so the expected strings match the stored ones character for character.
 */
package com.talrolix.notificationservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import vk.vkplugin.vkapplication.R;

/** Unity schedules local notifications through NotificationActivity.instance(). */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest {
    /**
     * The game's activity: the expected target of each content intent, including the fallback when
     * the class name is unknown.
     */
    private static final String GAME = "vk.vkplugin.Application";
    private Application app;
    private NotificationManager notifications;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** One notification's 14 fields. */
    private static String record(int id, int delay, String title, String smallIcon, String largeIcon,
                                 boolean options) {
        // The options flag sets vibration, sound and lights together. The last four values are LED
        // colour, LED off ms, LED on ms and colour. Every field ends with a semicolon; for
        // example, record(1, 0, "t", "", "", false) gives 1;0;ticker 1;t;text
        // 1;false;;;false;false;-16711936;300;700;-65536;
        return id + ";" + delay + ";ticker " + id + ";" + title + ";text " + id + ";" + options + ";"
                + smallIcon + ";" + largeIcon + ";" + options + ";" + options + ";-16711936;300;700;-65536;";
    }

    private static String data(String... records) {
        // Prefixes the record count; for example, two records give "2;" followed by both records
        // back to back.
        return records.length + ";" + String.join("", records);
    }

    /** Android runs the service that the code started. */
    private ServiceController<NotificationService> runStartedService() {
        // createService only asks Android to start the service, and Robolectric records the intent
        // without running it. So the test builds the service from that intent and delivers one
        // start command.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class, started).create();
        service.startCommand(0, 1);
        return service;
    }

    private void createService(String data) {
        NotificationActivity.instance().createService(app, data, GAME);
        // Idles the main looper so that anything createService queued there has run before the
        // test checks preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void awaitShown(int count) throws InterruptedException {
        // Polls for up to 5 s because notifications appear only after their delays. It then
        // asserts the exact count, so an extra notification also fails.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(notifications).size() < count && System.currentTimeMillis() < end)
            Thread.sleep(20);
        assertEquals(count, shadowOf(notifications).size());
    }

    @Test
    public void createServiceShowsEachNotificationAfterItsDelay() throws Exception {
        createService(data(record(7, 0, "Lives are full", "app_icon", "app_icon", true),
                record(8, 1, "Chest is ready", "", "", false)));
        // The data is stored exactly as given, with the class name beside it; the shutdown, boot
        // and restart tests read both back.
        assertEquals(data(record(7, 0, "Lives are full", "app_icon", "app_icon", true),
                record(8, 1, "Chest is ready", "", "", false)), prefs.getString("data", null));
        assertEquals(GAME, prefs.getString("className", null));
        runStartedService();

        awaitShown(1);
        Notification first = shadowOf(notifications).getNotification(7);
        assertEquals("Lives are full", shadowOf(first).getContentTitle());
        assertEquals("text 7", shadowOf(first).getContentText());
        assertEquals(R.drawable.app_icon, first.getSmallIcon().getResId());
        assertNotNull(first.getLargeIcon());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), first.sound);
        // With options true, vibration comes through defaults, the sound is the default
        // notification URI, and FLAG_SHOW_LIGHTS is set. FLAG_AUTO_CANCEL is expected on both
        // notifications.
        assertEquals(Notification.DEFAULT_VIBRATE, first.defaults);
        assertEquals(Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL, first.flags);
        assertEquals(-16711936, first.ledARGB);
        assertEquals(300, first.ledOffMS);
        assertEquals(700, first.ledOnMS);
        assertEquals(-65536, first.color);
        assertEquals(GAME, shadowOf(first.contentIntent).getSavedIntent().getComponent().getClassName());

        // The second record's 1 s delay makes it appear after the first. Because its options are
        // false, it has no sound, zero defaults and only FLAG_AUTO_CANCEL.
        awaitShown(2);
        Notification second = shadowOf(notifications).getNotification(8);
        assertEquals("Chest is ready", shadowOf(second).getContentTitle());
        assertNull(second.sound);
        assertEquals(0, second.defaults);
        assertEquals(Notification.FLAG_AUTO_CANCEL, second.flags);
    }

    @Test
    public void smallIconFallsBackToAppIconAndMissingLargeIconIsLeftOut() throws Exception {
        createService(data(record(1, 0, "t", "no_such_icon", "no_such_picture", false)));
        runStartedService();
        awaitShown(1);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals(R.drawable.app_icon, shown.getSmallIcon().getResId());
        assertNull(shown.getLargeIcon());
        // The log text is matched in full, including the space before the comma, so any change of
        // wording breaks this assertion.
        assertEquals("File no_such_icon_n for small icon not found , set default icon",
                ShadowLog.getLogsForTag("File not found").get(0).msg);
    }

    @Test
    public void destroyServiceStopsItAndCancelsItsNotifications() throws Exception {
        createService(data(record(1, 0, "now", "", "", false), record(2, 1, "later", "", "", false)));
        ServiceController<NotificationService> service = runStartedService();
        awaitShown(1);

        // Robolectric only records the stop, so the test destroys the controller itself. No
        // notification may remain, and 1.2 s later the second record, due 1 s after start, must
        // still not appear.
        NotificationActivity.instance().destroyService(app);
        assertEquals(NotificationService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertEquals(0, shadowOf(notifications).size());
        Thread.sleep(1200);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void removeNotificationCancelsItAndDropsItFromTheSchedule() throws Exception {
        createService(data(record(1, 0, "a", "", "", false), record(2, 0, "b", "", "", false)));
        runStartedService();
        awaitShown(2);

        // Removing id 1 cancels only that notification and rewrites the stored data as the
        // remaining record with a count of 1. Removing it again, or removing an unknown id, leaves
        // the data unchanged.
        NotificationActivity.instance().removeNotification(app, 1);
        assertNull(shadowOf(notifications).getNotification(1));
        assertNotNull(shadowOf(notifications).getNotification(2));
        assertEquals(data(record(2, 0, "b", "", "", false)), prefs.getString("data", null));
        NotificationActivity.instance().removeNotification(app, 1);
        NotificationActivity.instance().removeNotification(app, 9);
        assertEquals(data(record(2, 0, "b", "", "", false)), prefs.getString("data", null));

        // Clears every shown notification, here the one left with id 2.
        NotificationActivity.instance().removeAllPreviousNotifications(app);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void shutdownKeepsWhatIsPendingAndBootRestartsIt() throws Exception {
        createService(data(record(1, 1, "soon", "", "", false), record(2, 100, "later", "", "", false),
                record(3, 200, "last", "", "", false)));
        runStartedService();
        awaitShown(1);
        // Waits until just past the next whole second since TimePoint, so the elapsed whole
        // seconds computed below stay stable. For example, after 1730 ms it sleeps 1000 - 730 + 50
        // = 320 ms.
        Thread.sleep(1000 - (System.currentTimeMillis() - prefs.getLong("TimePoint", 0)) % 1000 + 50);

        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        // Shutdown stores RebootTime and rewrites the data. Record 1, already shown, is dropped,
        // and each remaining delay is reduced by the whole seconds from TimePoint to RebootTime;
        // with elapsed 2, the delays become 98 and 198.
        assertTrue(prefs.getLong("RebootTime", 0) >= before);
        String pending = prefs.getString("data", null);
        long elapsed = (prefs.getLong("RebootTime", 0) - prefs.getLong("TimePoint", 0)) / 1000;
        assertEquals(data(record(2, (int) (100 - elapsed), "later", "", "", false),
                record(3, (int) (200 - elapsed), "last", "", "", false)), pending);

        // The device stays off for 150 seconds: the first is due at boot, the second is not
        prefs.edit().putLong("RebootTime", System.currentTimeMillis() - 150_000).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot broadcast also subtracts the 150 s off. The restart intent carries record 2
        // with delay 0 plus record 3, while the stored data keeps only record 3; with elapsed 2,
        // that record is stored with 48.
        String remaining = record(3, (int) (200 - elapsed - 150), "last", "", "", false);
        assertEquals(data(remaining), prefs.getString("data", null));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(data(record(2, 0, "later", "", "", false), remaining), restart.getStringExtra("data"));
        assertEquals(GAME, restart.getStringExtra("className"));
    }

    @Test
    public void malformedDataIsNotStoredAndOtherActionsAreIgnored() {
        createService(data(record(1, 10, "kept", "", "", false)));
        String stored = prefs.getString("data", null);
        // A count of 2 with only one record, and a count that is not a number, are both rejected;
        // the data from the first call stays stored.
        createService("2;" + record(2, 10, "half", "", "", false));
        createService("x;");
        assertEquals(stored, prefs.getString("data", null));
        assertEquals(0, prefs.getLong("RebootTime", 0));
    }

    @Test
    public void taskRemovedAndNullIntentRestartWithWhatIsPending() throws Exception {
        createService(data(record(1, 0, "done", "", "", false), record(2, 60, "pending", "", "", false)));
        ServiceController<NotificationService> service = runStartedService();
        awaitShown(1);

        // Record 1 has been shown, so onTaskRemoved restarts the service with record 2 alone and
        // the class name, and stores the same string.
        service.get().onTaskRemoved(null);
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(data(record(2, 60, "pending", "", "", false)), restart.getStringExtra("data"));
        assertEquals(GAME, restart.getStringExtra("className"));
        assertEquals(restart.getStringExtra("data"), prefs.getString("data", null));

        // Android passes a null intent when it restarts a sticky service. Here that restarts from
        // the stored data and returns START_STICKY.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
        restart = shadowOf(app).getNextStartedService();
        assertEquals(prefs.getString("data", null), restart.getStringExtra("data"));
    }

    @Test
    public void unknownClassNameOpensTheGamesLaunchActivity() throws Exception {
        // An activity class that cannot be found falls back to GAME, which is the launcher
        // activity in this manifest.
        NotificationActivity.instance().createService(app, data(record(1, 0, "t", "", "", false)), "no.such.Activity");
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        awaitShown(1);
        Notification shown = shadowOf(notifications).getNotification(1);
        assertEquals(GAME, shadowOf(shown.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingStoredLeavesShutdownBootTaskRemovalAndRemoveWithNothingToDo() {
        // With no stored data, the broadcasts, the removal, task removal and the null-intent start
        // must start no service and must leave "data" unset or empty.
        app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        NotificationActivity.instance().removeNotification(app, 1);
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class).create();
        service.get().onTaskRemoved(null);
        service.get().onStartCommand(null, 0, 1);
        assertNull(shadowOf(app).getNextStartedService());
        service.destroy();
        assertEquals("", prefs.getString("data", ""));
    }
}
