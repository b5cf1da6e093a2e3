/*
 * Runs a scripted game session under Robolectric and prints it. It launches the manifest's
 * launcher activity, drives the VK plug-in first through Sender's action strings and then through
 * the activity's own methods, schedules two local notifications, and queries Wrapper. Replies
 * reach it only as log entries under UnityPlayer.TAG. print reads them and moves the shared
 * counter seen forward, so each call prints only the entries that arrived after the previous call.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lanrator.securelibrary.Wrapper;
import com.talrolix.notificationservice.NotificationActivity;
import com.talrolix.notificationservice.NotificationService;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

import stub.vk.VkApiStub;
import stub.vk.VkSignInStub;
import vk.vkplugin.Sender;

/**
 * Plays Unity's part: starts the game's main activity from the manifest, calls the plug-ins as the
 * game's C# does, and prints what Unity receives and what the device shows. Robolectric is the
 * Android host; VK's servers are the stand-ins of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * Number of UnityPlayer.TAG entries already printed; print starts after this many, so no entry
     * is printed twice.
     */
    private int seen;

    @Test
    public void run() throws Exception {
        VkApiStub.start();
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        // Parameters are joined by "<,>"; INIT takes the API version, then the app id, as the
        // later direct init(5551234, "5.21", ...) call shows.
        send("INIT", "5.21<,>5551234", main);
        Sender.StartActivityForCallBack("VKPlugin", "LOGIN", main, "");
        // LOGIN only starts the Sender activity, and Robolectric records that start without
        // running it, so the host builds the activity itself. Idling the main looper lets the
        // sign-in screen come up before VkSignInStub signs in.
        Activity sender = Robolectric.buildActivity(Sender.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        VkSignInStub.signIn(sender, 1);
        print("Sender LOGIN (the sign-in stand-in signs in user 1)", 1);
        send("GET_USER", "", main);
        send("JOIN_GROUP", "1001", main);
        send("GET_GROUPS_BY_ID", "1001<,>1002", main);
        send("POST", "I reached level 10!<,>1001<,>1<,>https://example.org/game", main);

        vk.vkplugin.Application game = (vk.vkplugin.Application) main;
        game.init(5551234, "5.21", "VKPlugin");
        print("Application.init(5551234, \"5.21\", \"VKPlugin\")", 1);
        game.getAppFriends(10, 0);
        print("Application.getAppFriends(10, 0)", 1);

        // The data string is the record count followed by 14 semicolon-terminated fields per
        // record, in NotificationParams order: id, delay in seconds, ticker, title, text,
        // vibration, small icon, large icon, sound, lights, LED colour, LED off ms, LED on ms,
        // colour. The last argument is the activity the notification opens.
        NotificationActivity.instance().createService(app,
                "2;1;0;Energy;Energy is full;Come back and play;true;app_icon;app_icon;true;true;-16711936;300;700;-65536;"
                        + "2;1;Chest;Your chest is ready;Open it now;false;;;false;false;0;0;0;0;", launch.getComponent().getClassName());
        shadowOf(Looper.getMainLooper()).idle();
        // createService only asks Android to start the service, so the host creates
        // NotificationService from the recorded intent. The 1500 ms sleep outlasts the second
        // record's 1 s delay.
        Robolectric.buildService(NotificationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        Thread.sleep(1500);
        System.out.println("> NotificationActivity.instance().createService(two notifications, in 0 and 1 s)");
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications())
            System.out.println("  device shows: " + shadowOf(notification).getContentTitle() + " - "
                    + shadowOf(notification).getContentText());

        System.out.println("> Wrapper.getSignatures(): " + Arrays.toString(Wrapper.getSignatures()));
        System.out.println("> Wrapper.isCertValid(): " + Wrapper.isCertValid());
    }

    private void send(String action, String params, Activity context) throws Exception {
        Sender.StartActivityForCallBack("VKPlugin", action, context, params);
        print("Sender " + action + " " + params, 1);
    }

    /** Prints the call and the replies Unity gets for it, running the main looper until they come. */
    private void print(String call, int replies) throws Exception {
        System.out.println("> " + call);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        // Polls for up to 10 s until replies new entries exist, idling the main looper each round
        // so that work queued on it can deliver its reply. On timeout it prints whatever arrived
        // and does not fail.
        for (long end = System.currentTimeMillis() + 10000; logs.size() < seen + replies && System.currentTimeMillis() < end;
             logs = ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        for (; seen < logs.size(); seen++)
            System.out.println("  Unity gets " + logs.get(seen).msg);
    }
}
