/*
 * Tests the game activity's public VK methods, each of which answers with a JSON message to the
 * Unity object "VKGame". reply records how many messages that object already has, runs the call,
 * and waits through UnityMessages for one more, so each check sees only the answer to its own
 * call. Each test starts from a fresh activity that has been initialised and logged out. login
 * idles the main looper so the sign-in screen is up before VkSignInStub signs in. VkApiStub is
 * started once per class and queried for side effects such as wall posts and group membership.
 */
package vk.vkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.vk.sdk.api.VKRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.vk.VkApiStub;
import stub.vk.VkSignInStub;

/** Unity calls the public methods of Application, the game's main activity. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    private static final String OBJECT = "VKGame";
    /**
     * Kept so that recreatedActivityTakesOverTheSavedRequest can save the instance state of this
     * same activity.
     */
    private ActivityController<Application> controller;
    private Application game;

    /**
     * Lets reply take lambdas and method references that throw checked exceptions.
     */
    interface Call {
        void run() throws Exception;
    }

    @BeforeClass
    public static void startVk() throws Exception {
        VkApiStub.start();
    }

    @Before
    public void startGameSignedOut() throws Exception {
        controller = Robolectric.buildActivity(Application.class).setup();
        game = controller.get();
        // Logging out here clears any session left by an earlier test: the autologin test shows
        // that a session outlives the activity.
        reply(() -> game.init(5551234, "5.21", OBJECT));
        reply(game::logOut);
    }

    /** The process ends with the test: its request executors stop taking from the shared queue. */
    @After
    public void stopExecutors() {
        // Walks all live threads because the test holds no reference to the executors; matching by
        // class reaches every VKRequestAsyncExecutor alive.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (thread instanceof Application.VKRequestAsyncExecutor)
                thread.interrupt();
    }

    private static JSONObject reply(Call call) throws Exception {
        // The count is taken before the call, so a reply that arrives before awaitReply starts
        // still counts.
        int before = UnityMessages.replies(OBJECT).size();
        call.run();
        return UnityMessages.awaitReply(OBJECT, before + 1);
    }

    private static void assertReply(JSONObject reply, String action, String status) throws Exception {
        assertEquals(reply.toString(), action, reply.optString("action", null));
        assertEquals(reply.toString(), status, reply.getString("status"));
    }

    private static JSONObject result(JSONObject reply) throws Exception {
        // The result field holds JSON as a string, so it is parsed a second time.
        return new JSONObject(reply.getString("result"));
    }

    private String login(int userId) throws Exception {
        game.login();
        shadowOf(Looper.getMainLooper()).idle();
        String[] token = new String[1];
        // The token is captured through a one-element array because a lambda can only capture
        // effectively final locals.
        JSONObject reply = reply(() -> token[0] = VkSignInStub.signIn(game, userId));
        assertReply(reply, "login", "success");
        assertEquals(token[0], result(reply).getString("accessToken"));
        return token[0];
    }

    @Test
    public void initRepliesInitThenAutologinWhenVkKeepsASession() throws Exception {
        assertReply(reply(() -> game.init(5551234, "5.21", OBJECT)), "init", "success");
        String token = login(1);
        Application restarted = Robolectric.buildActivity(Application.class).setup().get();
        // After login, a new activity's init replies login with message "autologin" and the same
        // token, not init.
        JSONObject reply = reply(() -> restarted.init(5551234, "5.21", OBJECT));
        assertReply(reply, "login", "success");
        assertEquals("autologin", result(reply).getString("message"));
        assertEquals(token, result(reply).getString("accessToken"));
        assertTrue(restarted.isLoggedIn());
    }

    @Test
    public void loginFollowsTheSignInScreenAndLogOutForgetsTheToken() throws Exception {
        assertFalse(game.isLoggedIn());
        login(2);
        assertTrue(game.isLoggedIn());
        assertReply(reply(game::logOut), "logout", "success");
        assertFalse(game.isLoggedIn());

        game.login();
        shadowOf(Looper.getMainLooper()).idle();
        // Cancelling the sign-in replies a login error whose message contains "Canceled" and
        // leaves the user signed out.
        JSONObject reply = reply(() -> VkSignInStub.cancel(game));
        assertReply(reply, "login", "error");
        assertTrue(result(reply).getString("message").contains("Canceled"));
        assertFalse(game.isLoggedIn());
    }

    @Test
    public void getUserRepliesTheSignedInUser() throws Exception {
        login(3);
        JSONObject reply = reply(game::getUser_2);
        assertReply(reply, "get_user", "success");
        assertEquals("Vera", result(reply).getString("first_name"));
        assertTrue(result(reply).has("photo_50"));
    }

    @Test
    public void postPutsContentAndAttachmentOnTheWall() throws Exception {
        // Signed out, the post fails before its content is checked; signed in, empty content is
        // rejected. The second and third arguments form the photo attachment, so 42 and 9 give
        // photo-42_9, followed after a comma by the link.
        JSONObject reply = reply(() -> game.post("Hi", 5, 7, "url"));
        assertReply(reply, "post", "error");
        assertEquals("please loge in", result(reply).getString("message"));
        login(1);
        reply = reply(() -> game.post("", 5, 7, "url"));
        assertEquals("content is empty", result(reply).getString("message"));

        reply = reply(() -> game.post("New record", 42, 9, "https://example.org/game"));
        assertReply(reply, "post", "success");
        JSONObject post = VkApiStub.post(result(reply).getInt("post_id"));
        assertEquals("New record", post.getString("message"));
        assertEquals("photo-42_9,https://example.org/game", post.getString("attachments"));
    }

    @Test
    public void joinAndLeaveGroupChangeMembership() throws Exception {
        login(4);
        JSONObject reply = reply(() -> game.joinGroup(1002));
        assertReply(reply, "join", "success");
        assertEquals("1", reply.getString("result"));
        assertTrue(VkApiStub.isMember(1002, 4));
        assertReply(reply(() -> game.leaveGroup(1002)), "leave", "success");
        assertFalse(VkApiStub.isMember(1002, 4));

        // Group id -1 is rejected with "wrong group id" under each action's own key.
        reply = reply(() -> game.joinGroup(-1));
        assertReply(reply, "join", "error");
        assertEquals("wrong group id", result(reply).getString("message"));
        reply = reply(() -> game.leaveGroup(-1));
        assertReply(reply, "leave", "error");
        assertEquals("wrong group id", result(reply).getString("message"));
    }

    @Test
    public void apiErrorRepliesVksMessageUnderTheTasksKey() throws Exception {
        login(1);
        // For group 999, the reply carries VK's error message unchanged.
        JSONObject reply = reply(() -> game.leaveGroup(999));
        assertReply(reply, "leave", "error");
        assertEquals("One of the parameters specified was missing or invalid: group_id is invalid",
                result(reply).getString("message"));
    }

    @Test
    public void getGroupsByIdRepliesEachGroupWithDescription() throws Exception {
        login(1);
        JSONObject reply = reply(() -> game.getGroupsById(new ArrayList<>(Arrays.asList(1001, 1002))));
        assertReply(reply, "get_groups_by_id", "success");
        JSONArray groups = new JSONArray(reply.getString("result"));
        assertEquals(1001, groups.getJSONObject(0).getInt("id"));
        assertEquals("Talk between players", groups.getJSONObject(1).getString("description"));

        // A null list is rejected, and the result is a plain string, not a JSON object.
        reply = reply(() -> game.getGroupsById(null));
        assertReply(reply, "get_groups_by_id", "error");
        assertEquals("invalid parameters", reply.getString("result"));
    }

    @Test
    public void appFriendsAndAvailableFriendsArePaged() throws Exception {
        login(1);
        // Arguments are count, then offset. With count 1 and offset 1, the first item is the
        // second app friend, id 3, while count still reports the total, 2.
        JSONObject reply = reply(() -> game.getAppFriends(1, 1));
        assertReply(reply, "get_app_friends", "success");
        assertEquals(2, result(reply).getInt("count"));
        assertEquals(3, result(reply).getJSONArray("items").getJSONObject(0).getInt("id"));

        reply = reply(() -> game.getAvailableFriends(5, 0));
        assertReply(reply, "get_app_available_friends", "success");
        assertEquals(3, result(reply).getJSONArray("items").length());
        assertEquals(4, result(reply).getJSONArray("items").getJSONObject(0).getInt("id"));
    }

    @Test
    public void requestAndInvitationReplyUnderTheirOwnActions() throws Exception {
        login(1);
        // Both calls create app requests. The type VK stores tells them apart, and each reply uses
        // its own action.
        JSONObject reply = reply(() -> game.sendRequest(3, "Send lives", "Lives", "r1"));
        assertReply(reply, "request_to_friends", "success");
        JSONObject request = VkApiStub.appRequest(result(reply).getInt("request_id"));
        assertEquals("request", request.getString("type"));
        assertEquals("Send lives", request.getString("text"));

        reply = reply(() -> game.sendInvitation(5, "Come play", "Invite", "i1"));
        assertReply(reply, "invite_friends", "success");
        request = VkApiStub.appRequest(result(reply).getInt("request_id"));
        assertEquals("invite", request.getString("type"));
        assertEquals(5, request.getInt("user_id"));
    }

    /** A game makes several calls in one frame: each request runs once and gets its own reply. */
    @Test
    public void callsMadeBackToBackEachGetTheirOwnReply() throws Exception {
        login(1);
        // This init reply is awaited first so it is not counted among the four replies below.
        reply(() -> game.init(5551234, "5.21", OBJECT));
        int before = UnityMessages.replies(OBJECT).size();
        // Four calls are made without waiting; the replies are expected in call order, one for
        // each call.
        game.getUser_2();
        game.getAvailableFriends(3, 0);
        game.joinGroup(1002);
        game.sendInvitation(5, "Play with me", "inv", "k3");
        Thread main = Thread.currentThread();
        Thread watchdog = new Thread(() -> {
            try {
                Thread.sleep(30000);
            } catch (InterruptedException answered) {
                return;
            }
            // A request that never answers blocks the main thread for good: end the test JVM, so
            // that the build fails instead of hanging
            System.err.println("Main thread blocked: " + Arrays.toString(main.getStackTrace()));
            System.exit(1);
        });
        // As a daemon thread, the watchdog never keeps the JVM alive by itself.
        watchdog.setDaemon(true);
        watchdog.start();
        // The finally block stops the watchdog whether the replies came or awaitReply threw.
        try {
            UnityMessages.awaitReply(OBJECT, before + 4);
        } finally {
            watchdog.interrupt();
        }
        List<JSONObject> replies = UnityMessages.replies(OBJECT).subList(before, before + 4);

        assertReply(replies.get(0), "get_user", "success");
        assertEquals("Anna", result(replies.get(0)).getString("first_name"));
        assertReply(replies.get(1), "get_app_available_friends", "success");
        assertEquals(3, result(replies.get(1)).getJSONArray("items").length());
        assertReply(replies.get(2), "join", "success");
        assertTrue(VkApiStub.isMember(1002, 1));
        assertReply(replies.get(3), "invite_friends", "success");
        assertEquals("Play with me",
                VkApiStub.appRequest(result(replies.get(3)).getInt("request_id")).getString("text"));
    }

    /** Requests run on the executor's own thread: the UI thread neither runs nor waits for them. */
    @Test
    public void requestsReplyWhileTheMainThreadIsBusy() throws Exception {
        login(1);
        int before = UnityMessages.replies(OBJECT).size();
        game.joinGroup(1001);
        // Polls without idling the main looper, so a reply can only come if the request runs off
        // the UI thread.
        for (long end = System.currentTimeMillis() + 10000; UnityMessages.replies(OBJECT).size() == before
                && System.currentTimeMillis() < end; )
            Thread.sleep(5);
        assertEquals(before + 1, UnityMessages.replies(OBJECT).size());
        assertReply(UnityMessages.replies(OBJECT).get(before), "join", "success");
    }

    @Test
    public void recreatedActivityTakesOverTheSavedRequest() throws Exception {
        login(1);
        reply(game::getUser_2);
        Bundle saved = new Bundle();
        // Saving state stores the id of the pending request under "request", which
        // VKRequest.getRegisteredRequest resolves.
        controller.saveInstanceState(saved);
        VKRequest request = VKRequest.getRegisteredRequest(saved.getLong("request"));
        assertNotNull(request);

        // After restoring from the bundle, the saved request's listener must be the new activity's
        // mRequestListener, so its answer goes to the live activity.
        Application recreated = Robolectric.buildActivity(Application.class).create().start()
                .restoreInstanceState(saved).get();
        assertSame(recreated.mRequestListener, request.requestListener);
    }
}
