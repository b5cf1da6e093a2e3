package vk.vkplugin;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** What Unity receives at vkPluginResponse of one object, read where the Unity stand-in logs it. */
final class UnityMessages {
    private UnityMessages() {
    }

    /**
     * Every call reads the whole log again, so the count includes every reply that object has had
     * so far in the test, not only new ones.
     */
    static List<JSONObject> replies(String object) throws JSONException {
        // The trailing space ends the method name, so a method whose name merely starts with
        // vkPluginResponse does not match.
        String prefix = object + ".vkPluginResponse ";
        List<JSONObject> replies = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG))
            if (item.msg.startsWith(prefix))
                replies.add(new JSONObject(item.msg.substring(prefix.length())));
        return replies;
    }

    /** Runs the main looper until Unity has had the given number of replies; returns the last. */
    static JSONObject awaitReply(String object, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (replies(object).size() < count) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Unity got no reply " + count + ": " + replies(object));
            // Runs tasks posted to the main thread, then sleeps so that work on other threads can
            // post more.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        List<JSONObject> replies = replies(object);
        return replies.get(replies.size() - 1);
    }
}
