/*
 * Tests Sender.StartActivityForCallBack, Unity's string interface. A call is an action name plus
 * parameters separated by "<,>", and each reply is JSON sent to the Unity object "VKPlugin". start
 * makes the call and, when Android was asked to start the Sender activity, builds that activity
 * from the recorded intent; call then waits through UnityMessages for one more reply. Each test
 * starts from a fresh activity after INIT and LOGOUT. login signs in through the Sender activity
 * that LOGIN opens.
 */
package vk.vkplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.vk.VkApiStub;
import stub.vk.VkSignInStub;

/** Unity drives VK through Sender.StartActivityForCallBack. */
@RunWith(RobolectricTestRunner.class)
public class SenderTest {
    private static final String OBJECT = "VKPlugin";
    private Application game;

    @BeforeClass
    public static void startVk() throws Exception {
        VkApiStub.start();
    }

    @Before
    public void startGameSignedOut() throws Exception {
        game = Robolectric.buildActivity(Application.class).setup().get();
        call("INIT", "5.21<,>5551234");
        call("LOGOUT", "");
    }

    /** Calls as Unity does; Android starts the Sender activity where the call asks for it. */
    private Sender start(String action, String params) {
        Sender.StartActivityForCallBack(OBJECT, action, game, params);
        Intent started = shadowOf(game).getNextStartedActivity();
        // Robolectric records a started activity without creating it, so the test builds it.
        // Actions that start no activity return null.
        return started == null ? null : Robolectric.buildActivity(Sender.class, started).setup().get();
    }

    private JSONObject call(String action, String params) throws Exception {
        // Counting before the call means a fast reply is not missed.
        int before = UnityMessages.replies(OBJECT).size();
        start(action, params);
        return UnityMessages.awaitReply(OBJECT, before + 1);
    }

    /** LOGIN: the Sender activity that the call starts shows VK's sign-in. */
    private String login(int userId) throws Exception {
        int before = UnityMessages.replies(OBJECT).size();
        Sender sender = start("LOGIN", "");
        // Idles the main looper so that the sign-in screen opened by the Sender activity is up
        // before VkSignInStub signs in.
        shadowOf(Looper.getMainLooper()).idle();
        String token = VkSignInStub.signIn(sender, userId);
        JSONObject reply = UnityMessages.awaitReply(OBJECT, before + 1);
        assertReply(reply, "login", "success");
        assertEquals(token, new JSONObject(reply.getString("result")).getString("accessToken"));
        // After a successful login, the Sender activity is expected to be finishing.
        assertTrue(sender.isFinishing());
        return token;
    }

    private static void assertReply(JSONObject reply, String action, String status) throws Exception {
        assertEquals(reply.toString(), action, reply.optString("action", null));
        assertEquals(reply.toString(), status, reply.getString("status"));
    }

    private static String message(JSONObject reply) throws Exception {
        return new JSONObject(reply.getString("result")).getString("message");
    }

    @Test
    public void emptyActionRepliesAnError() throws Exception {
        JSONObject reply = call("EMPTY", "");
        // Only the status and message are checked here, not the action key.
        assertEquals("error", reply.getString("status"));
        assertEquals("Try call empty method", message(reply));
    }

    @Test
    public void initRepliesInitThenAutologinOnceSignedIn() throws Exception {
        assertReply(call("INIT", "5.21<,>5551234"), "init", "success");
        String token = login(1);
        // After login, INIT replies login instead of init, with message "autologin" and the token
        // from the sign-in.
        JSONObject reply = call("INIT", "5.21<,>5551234");
        assertReply(reply, "login", "success");
        JSONObject result = new JSONObject(reply.getString("result"));
        assertEquals("autologin", result.getString("message"));
        assertEquals(token, result.getString("accessToken"));
    }

    @Test
    public void secondLoginRepliesTheCachedTokenAndLogoutForgetsIt() throws Exception {
        String token = login(1);
        assertTrue(Sender.isLoggedIn());
        int before = UnityMessages.replies(OBJECT).size();
        // While signed in, LOGIN still starts a Sender activity. It replies with the token as a
        // bare result string, not a JSON object, and finishes.
        Sender sender = start("LOGIN", "");
        JSONObject reply = UnityMessages.awaitReply(OBJECT, before + 1);
        assertReply(reply, "login", "success");
        assertEquals(token, reply.getString("result"));
        assertTrue(sender.isFinishing());

        assertReply(call("LOGOUT", ""), "logout", "success");
        assertFalse(Sender.isLoggedIn());
    }

    @Test
    public void getUserRepliesTheSignedInUser() throws Exception {
        login(2);
        JSONObject reply = call("GET_USER", "");
        assertReply(reply, "get_user", "success");
        JSONObject user = new JSONObject(reply.getString("result"));
        assertEquals(2, user.getInt("id"));
        assertEquals("Boris", user.getString("first_name"));
        assertTrue(user.has("photo_200"));
    }

    @Test
    public void postPutsContentAndAttachmentOnTheWall() throws Exception {
        login(1);
        // Parameters are content, the two numbers of the photo attachment, then the link; 5 and 7
        // give photo-5_7.
        JSONObject reply = call("POST", "Level 3 done<,>5<,>7<,>https://example.org/game");
        assertReply(reply, "post", "success");
        JSONObject post = VkApiStub.post(new JSONObject(reply.getString("result")).getInt("post_id"));
        assertEquals("Level 3 done", post.getString("message"));
        assertEquals("photo-5_7,https://example.org/game", post.getString("attachments"));
    }

    @Test
    public void postNeedsALoginAndContent() throws Exception {
        JSONObject reply = call("POST", "Hi<,>5<,>7<,>url");
        assertReply(reply, "post", "error");
        assertEquals("please loge in", message(reply));
        login(1);
        // Empty content means nothing before the first "<,>".
        reply = call("POST", "<,>5<,>7<,>url");
        assertReply(reply, "post", "error");
        assertEquals("content is empty", message(reply));
    }

    @Test
    public void joinAndLeaveGroupChangeMembership() throws Exception {
        login(3);
        JSONObject reply = call("JOIN_GROUP", "1001");
        assertReply(reply, "join", "success");
        assertEquals("1", reply.getString("result"));
        assertTrue(VkApiStub.isMember(1001, 3));
        reply = call("LEAVE_GROUP", "1001");
        assertReply(reply, "leave", "success");
        assertFalse(VkApiStub.isMember(1001, 3));
    }

    @Test
    public void groupIdMinusOneIsRejectedUnderEachActionsKey() throws Exception {
        // These calls are made signed out, yet the reply concerns the group id, not the login.
        JSONObject reply = call("JOIN_GROUP", "-1");
        assertReply(reply, "join", "error");
        assertEquals("wrong group id", message(reply));
        reply = call("LEAVE_GROUP", "-1");
        assertReply(reply, "leave", "error");
        assertEquals("wrong group id", message(reply));
    }

    @Test
    public void apiErrorRepliesVksMessageUnderTheActionsKey() throws Exception {
        login(1);
        JSONObject reply = call("JOIN_GROUP", "999");
        assertReply(reply, "join", "error");
        assertEquals("One of the parameters specified was missing or invalid: group_id is invalid", message(reply));
    }

    @Test
    public void getGroupsByIdRepliesEachGroupWithDescription() throws Exception {
        login(1);
        // Groups come back in the order asked, 1002 then 1001.
        JSONObject reply = call("GET_GROUPS_BY_ID", "1002<,>1001");
        assertReply(reply, "get_groups_by_id", "success");
        JSONArray groups = new JSONArray(reply.getString("result"));
        assertEquals(2, groups.length());
        assertEquals(1002, groups.getJSONObject(0).getInt("id"));
        assertEquals("News of the game", groups.getJSONObject(1).getString("description"));
    }

    @Test
    public void appFriendsAndAvailableFriendsAreToldApartByType() throws Exception {
        login(1);
        JSONObject reply = call("GET_APP_FRIENDS", "10<,>0");
        assertReply(reply, "get_app_friends", "success");
        JSONObject friends = new JSONObject(reply.getString("result"));
        assertEquals(2, friends.getInt("count"));
        assertEquals(2, friends.getJSONArray("items").getJSONObject(0).getInt("id"));

        // Count 2 from offset 1 returns two items starting with id 5, while count reports all
        // three available friends.
        reply = call("GET_APP_AVIALABLE_FRIENDS", "2<,>1");
        assertReply(reply, "get_app_available_friends", "success");
        friends = new JSONObject(reply.getString("result"));
        assertEquals(3, friends.getInt("count"));
        assertEquals(2, friends.getJSONArray("items").length());
        assertEquals(5, friends.getJSONArray("items").getJSONObject(0).getInt("id"));
        // The type is built with new String, so it is an equal but distinct object: findByRequest
        // must compare by value to find the action.
        assertEquals(Action.GET_APP_AVIALABLE_FRIENDS, Action.findByRequest(new VKRequest("apps.getFriendsList",
                VKParameters.from("type", new String("invite")))));
    }

    @Test
    public void inviteAndRequestRepliesAreToldApartByType() throws Exception {
        login(1);
        JSONObject reply = call("INVITE_FRIENDS", "4<,>Join me<,>Invite<,>inv1");
        assertReply(reply, "invite_friends", "success");
        JSONObject request = VkApiStub.appRequest(new JSONObject(reply.getString("result")).getInt("request_id"));
        assertEquals("invite", request.getString("type"));
        assertEquals(4, request.getInt("user_id"));

        // The reply key follows the action called, while the type stored by VK is "request".
        reply = call("REQUEST_TO_FRIENDS", "2<,>Need a hand<,>Help<,>req1");
        assertReply(reply, "request_to_friends", "success");
        request = VkApiStub.appRequest(new JSONObject(reply.getString("result")).getInt("request_id"));
        assertEquals("request", request.getString("type"));
        assertEquals("Need a hand", request.getString("text"));
    }

    @Test
    public void requestToFriendsErrorsUseItsOwnKey() throws Exception {
        // User id -1 is rejected while signed out, and the reply uses the request_to_friends key.
        JSONObject reply = call("REQUEST_TO_FRIENDS", "-1<,>t<,>n<,>k");
        assertReply(reply, "request_to_friends", "error");
        assertEquals("wrong user id", message(reply));
    }
}
