/*
 * Unity-facing activity that turns game calls into VK API requests and sends each outcome back to
 * Unity as a JSON message. Public methods check their arguments, tag a VKRequest with an integer
 * task id and put it on a shared bounded queue. A thread started by init takes requests in queue
 * order, stores the current request and task id in fields, and runs each one synchronously with a
 * single shared listener. That listener reads the task id to pick the reply's action name and the
 * expected response shape. Login runs through a Handler and the SDK's activity result, which store
 * the token used by isLoggedIn and post.
 */
package vk.vkplugin;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKScope;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKApiConst;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

import vk.vkplugin.util.RequestModel;

public class Application extends UnityPlayerActivity {

    private static final String TAG = "VKLOG";

    /**
     * Task ids stored with each queued request; the listener compares mTaskId against them. The
     * reply action names match the responseKey strings in Action.
     */
    public static final int GET_USER = 1;
    public static final int POST = 2;
    public static final int GET_GROUPS = 3;
    public static final int JOIN_GROUP = 4;
    public static final int GET_GROUPS_BY_ID = 6;
    public static final int GET_APP_FRIENDS = 7;
    public static final int GET_APP_AVIALABLE_FRIENDS = 8;
    public static final int LEAVE_GROUP = 9;
    public static final int INVITE_FRIENDS = 10;
    public static final int REQUEST_TO_FRIENDS = 11;

    private static VKRequestAsyncExecutor executor;
    private static String unityAppID = "";
    /**
     * Shared between the calling threads and the executor. put blocks the caller once 10 requests
     * are waiting, and take blocks the executor while the queue is empty.
     */
    private static final BlockingQueue<RequestModel> requestModels = new ArrayBlockingQueue<>(10);
    /**
     * Permissions requested when mHandler opens the VK login screen.
     */
    private static final String sMyScope[] = new String[]{
            VKScope.FRIENDS,
            VKScope.WALL,
            VKScope.MESSAGES,
            VKScope.NOTIFICATIONS,
            VKScope.GROUPS
    };
    private final int SHOW_MESSAGE = 1;
    private final int SHOW_LOGIN_VIEW = 2;
    private String mAccessToken = null;
    private VKRequest mRequest;
    /**
     * Set by the executor thread just before each request runs. The listener reads it to name the
     * action.
     */
    private int mTaskId = -1;

    /**
     * One listener serves every queued request, so it can tell which call answered only through
     * the mTaskId field set just before the request ran.
     */
    VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {
            super.onComplete(response);
            String action = null;
            try {
                String result = "";

                // Each task id expects its own shape of "response": an object, an array, an int or
                // a string. A mismatch throws, and Unity gets an error reply.
                if (mTaskId == GET_USER) {
                    action = "get_user";
                    // Example: a users.get reply whose "response" array holds one user object
                    // sends only that first object, as text, as the result.
                    result = response.json.getJSONArray("response").getJSONObject(0).toString();
                } else if (mTaskId == GET_GROUPS_BY_ID) {
                    action = "get_groups_by_id";
                    result = response.json.getJSONArray("response").toString();
                } else if (mTaskId == JOIN_GROUP) {
                    action = "join";
                    // join and leave replies carry a number, which is sent as its decimal text,
                    // e.g. "1".
                    result = String.valueOf(response.json.getInt("response"));
                } else if (mTaskId == LEAVE_GROUP){
                    action = "leave";
                    result = String.valueOf(response.json.getInt("response"));
                } else if (mTaskId == POST) {
                    action = "post";
                    result = response.json.getJSONObject("response").toString();
                } else if (mTaskId == GET_APP_FRIENDS) {
                    action = "get_app_friends";
                    // Sent as the raw text of "response", whatever its JSON type.
                    result = response.json.getString("response");
                } else if (mTaskId == GET_APP_AVIALABLE_FRIENDS) {
                    action = "get_app_available_friends";
                    result = response.json.getJSONObject("response").toString();
                } else if (mTaskId == INVITE_FRIENDS) {
                    action = "invite_friends";
                    result = response.json.getJSONObject("response").toString();
                } else if (mTaskId == REQUEST_TO_FRIENDS) {
                    action = "request_to_friends";
                    result = response.json.getJSONObject("response").toString();
                } else {
                    // Fallback for requests that carry no task id.
                    if ("apps.sendRequest".equals(response.request.methodName)){
                        HashMap<String, Object> methodParams = response.request.getMethodParameters();
                        if ("invite".equals(methodParams.get("type"))){
                            action = "invite_friends";
                            result = response.json.getString("response");
                        } else {
                            throw new Exception("not implementation vk request");
                        }
                    }
                }
                sendToUnity(action, "success", result);

            } catch (Exception e) {
                Log.e(TAG, "Unexpected Exception");
                try {
                    sendErrMessageToUnity(action, "error", "Unexpected Exception");
                } catch (JSONException e1) {
                    Log.e(TAG, "Unexpected Exception");
                }
            }
        }

        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            super.attemptFailed(request, attemptNumber, totalAttempts);
            // Only logged; Unity hears nothing until onComplete or onError runs.
            Log.d(TAG, "attemptNumber = " + attemptNumber + " totalattmepts = " + totalAttempts);
        }

        @Override
        public void onError(VKError error) {
            super.onError(error);

            JSONObject responseJson = new JSONObject();
            String action = null;

            // Uses the same task-id-to-action mapping as onComplete; an unmatched id leaves action
            // null.
            if (mTaskId == GET_USER)
                action = "get_user";
            else if (mTaskId == JOIN_GROUP)
                action = "join";
            else if (mTaskId == LEAVE_GROUP)
                action = "leave";
            else if (mTaskId == POST)
                action = "post";
            else if (mTaskId == GET_GROUPS_BY_ID)
                action = "get_groups_by_id";
            else if (mTaskId == GET_APP_FRIENDS)
                action = "get_app_friends";
            else if (mTaskId == GET_APP_AVIALABLE_FRIENDS)
                action = "get_app_available_friends";
            else if (mTaskId == INVITE_FRIENDS)
                action = "invite_friends";
            else if (mTaskId == REQUEST_TO_FRIENDS)
                action = "request_to_friends";

            // The message is chosen in order: the API's own message first, then a text per error
            // code. An API error with no message, or any other code, leaves message null. put with
            // a null value stores no "message" key, so the result becomes "{}".
            String message = null;
            int errorCode = error.errorCode;
            if (error.apiError != null) {
                if (error.apiError.errorMessage != null)
                message = error.apiError.errorMessage;
            } else if (errorCode == VKError.VK_API_ERROR) {
                message = "invalid parameters";
            } else if (errorCode == VKError.VK_REQUEST_HTTP_FAILED) {
                message = "check internet connection";
            }

            try {
                responseJson.put("message", message);
            } catch (JSONException e) {
                Log.e(TAG, "Unexpected Exception");
            }
            sendToUnity(action, "error", responseJson.toString());

        }

        @Override
        public void onProgress(VKRequest.VKProgressType progressType, long bytesLoaded, long bytesTotal) {
            super.onProgress(progressType, bytesLoaded, bytesTotal);

            Log.d(TAG, "bytesLoaded = " + bytesLoaded + " bytesTotal = " + bytesTotal);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

    }

    /**
     * Must run before any request method, because it starts the thread that drains the queue and
     * sets the Unity object that receives every reply. Each call starts another executor thread on
     * the same queue. With a saved session it answers "login" with the token instead of "init".
     */
    public void init(int appID, String version, String unityAppID)
    {
        executor = new VKRequestAsyncExecutor();
        executor.start();

        // The field is static, so this value is shared by every instance.
        this.unityAppID = unityAppID;

        try {
            try {
                VKSdk.customInitialize(this.getApplicationContext(), appID, version);
                if (VKSdk.isLoggedIn()) {
                    mAccessToken = VKAccessToken.currentToken().accessToken;
                    JSONObject result = new JSONObject();
                    result.put("message", "autologin");
                    result.put("accessToken", mAccessToken);

                    sendToUnity("login", "success", result.toString());
                    return;
                }
                sendToUnity("init", "success", "");

            } catch (RuntimeException e) {
                sendErrMessageToUnity("init", "error", "unable init application");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected Exception");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Receives the outcome of the login screen opened by login(). On success the token is kept
        // for isLoggedIn and post.
        VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken vkAccessToken) {
                try {
                    JSONObject accessTokenJson = new JSONObject();
                    mAccessToken = vkAccessToken.accessToken;
                    accessTokenJson.put("accessToken", mAccessToken);

                    sendToUnity("login", "success", accessTokenJson.toString());
                } catch (JSONException e) {
                    Log.e(TAG, "Unexpected Exception");
                }
            }

            @Override
            public void onError(VKError vkError) {
                try {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("message", vkError.toString());
                    sendToUnity("login", "error", errorJson.toString());
                } catch (Exception e) {
                    Log.e(TAG, "Unexpected Exception");
                }
            }
        };
        // VKSdk.onActivityResult returns false for results it does not handle, and those go to the
        // default handling.
        if(!VKSdk.onActivityResult(requestCode, resultCode, data, callback))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * If a token is already held, nothing is sent to Unity. Otherwise the login screen is opened
     * on the handler's thread, and the answer arrives in onActivityResult.
     */
    public void login()
    {
        if (mAccessToken == null || mAccessToken.equals(""))
            mHandler.sendEmptyMessage(SHOW_LOGIN_VIEW);

    }

    /**
     * Based only on the in-memory token, which init's autologin or a login result sets and logOut
     * clears.
     */
    public boolean isLoggedIn()
    {
        return mAccessToken == null || mAccessToken.equals("") ? false : true;
    }

    public void joinGroup(int id)
    {
        try {
            // -1 is treated as "no id". Any other value, including other negatives, is sent to VK.
            if (id == -1) {
                sendErrMessageToUnity("join", "error", "wrong group id");
                return;
            }

            VKParameters parameters = VKParameters.from(VKApiConst.GROUP_ID, id);
            // registerObject stores the request in the SDK's registry under a long id, and
            // getRegisteredRequest looks it up again by that id. The lookup result is checked for
            // null below.
            VKRequest request = VKRequest.getRegisteredRequest(VKApi.groups().join(parameters).registerObject());

            if (request == null) {
                Log.d(TAG, "request is null");
                sendErrMessageToUnity("join", "error", "request is null");
            } else {
                try {
                    // Blocks while the queue holds 10 requests. The reply comes later through the
                    // listener, not from this method.
                    requestModels.put(new RequestModel(request, JOIN_GROUP));
                } catch (InterruptedException e) {
                    sendErrMessageToUnity("join", "error", "Unexpected Exception");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    public void leaveGroup(int id)
    {
        try {
            if (id == -1) {
                sendErrMessageToUnity("leave", "error", "wrong group id");
                return;
            }

            VKParameters parameters = VKParameters.from(VKApiConst.GROUP_ID, id);
            VKRequest request = VKRequest.getRegisteredRequest(VKApi.groups().leave(parameters).registerObject());

            if (request == null) {
                Log.d(TAG, "request is null");
                sendErrMessageToUnity("leave", "error", "request is null");
            } else {
                try {
                    requestModels.put(new RequestModel(request, LEAVE_GROUP));
                } catch (InterruptedException e) {
                    sendErrMessageToUnity("leave", "error", "Unexpected Exception");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    public void logOut()
    {
        VKSdk.logout();
        // Clearing the token makes isLoggedIn false and lets login() open the login screen again.
        mAccessToken = null;
        sendToUnity("logout", "success", "");
    }

    /**
     * Differs from sendRequest only in the type parameter ("invite" instead of "request"), the
     * task id and the reply action. A user id of -1 or any null text is rejected before anything
     * is queued.
     */
    public void sendInvitation(int userID, String inviteText, String requestName, String inviteKey)
    {
        try {

            if (userID == -1) {
                sendErrMessageToUnity("invite_friends", "error", "wrong user id");
                return;
            }

            if (inviteText == null || requestName == null || inviteKey == null) {
                sendErrMessageToUnity("invite_friends", "error", "wrong parameters");
                return;
            }

            VKParameters parameters = VKParameters.from("user_id", userID, "text", inviteText, "type", "invite", "name", requestName, "key", inviteKey);
            VKRequest request = new VKRequest("apps.sendRequest", parameters);

            if (request == null) {
                Log.d(TAG, "request is null");
                sendErrMessageToUnity("invite_friends", "error", "request is null");
            } else {
                try {
                    requestModels.put(new RequestModel(request, INVITE_FRIENDS));
                } catch (InterruptedException e) {
                    sendErrMessageToUnity("invite_friends", "error", "Unexpected Exception");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    public void sendRequest(int userID, String requestText, String requestName, String requestKey)
    {
        try {

            if (userID == -1) {
                sendErrMessageToUnity("request_to_friends", "error", "wrong user id");
                return;
            }

            if (requestText == null || requestName == null || requestKey == null) {
                sendErrMessageToUnity("request_to_friends", "error", "wrong parameters");
                return;
            }

            VKParameters parameters = VKParameters.from("user_id", userID, "text", requestText, "type", "request", "name", requestName, "key", requestKey);
            VKRequest request = new VKRequest("apps.sendRequest", parameters);

            if (request == null) {
                Log.d(TAG, "request is null");
                sendErrMessageToUnity("request_to_friends", "error", "request is null");
            } else {
                try {
                    requestModels.put(new RequestModel(request, REQUEST_TO_FRIENDS));
                } catch (InterruptedException e) {
                    sendErrMessageToUnity("request_to_friends", "error", "Unexpected Exception");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    /**
     * Joins the ids with commas: [12, 34, 56] becomes "12,34,56", and an empty list becomes an
     * empty string, which is still sent. A null list gets the plain text "invalid parameters" as
     * its result, not a message object.
     */
    public void getGroupsById(ArrayList<Integer> groupIds)
    {
        try {
            if (groupIds == null) {
                sendToUnity("get_groups_by_id", "error", "invalid parameters");
            } else {

                StringBuilder ids = new StringBuilder();

                for (int i = 0; i < groupIds.size(); ++i) {
                    ids.append(groupIds.get(i));

                    if (i < groupIds.size() - 1)
                        ids.append(",");
                }

                VKParameters parameters = VKParameters.from("group_ids", ids.toString(),
                        VKApiConst.FIELDS, "description");

                VKRequest request = VKRequest.getRegisteredRequest(VKApi.groups().getById(parameters).registerObject());

                try {
                    requestModels.put(new RequestModel(request, GET_GROUPS_BY_ID));
                } catch (InterruptedException e) {
                    sendErrMessageToUnity("get_groups_by_id", "error", "Unexpected Exception");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    public void post(String postContent, int groupID, int imageID, String appUrl)
    {
        try {
            // Only a null token is refused here; an empty token goes on to the request, although
            // isLoggedIn treats it as logged out.
            if (mAccessToken == null)
                sendErrMessageToUnity("post", "error", "please loge in");
            else if (postContent == null || postContent.equals("")){
                sendErrMessageToUnity("post", "error", "content is empty");
            } else{
                // Attachments combine a photo and a link: groupID 5 and imageID 7 give
                // "photo-5_7," followed by appUrl.
                VKParameters params = VKParameters.from("access_token", mAccessToken,
                        VKApiConst.MESSAGE, postContent,
                        VKApiConst.ATTACHMENTS, "photo" + "-"+ groupID + "_" + imageID + "," + appUrl
                );

                VKRequest request = VKRequest.getRegisteredRequest(VKApi.wall().post(params).registerObject());

                if (request == null) {
                    Log.d(TAG, "request is null");
                    sendErrMessageToUnity("post", "error", "request is null");
                } else {
                    try {
                        requestModels.put(new RequestModel(request, POST));
                    } catch (InterruptedException e) {
                        sendErrMessageToUnity("post", "error", "Unexpected Exception");
                    }
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    public void getAppFriends(int count, int offset)
    {
        Log.d(TAG, "count = " + count + " offset = " + offset);
        try {

            // Calls the same API method as getAvailableFriends; only type "request" versus
            // "invite" and the queued task id differ. count and offset select a page of the list.
            VKParameters parameters = VKParameters.from("extended", "1", "count", count,
                    "offset", offset, "type", "request", "fields",
                    "photo_50, photo_100, photo_200, photo_max, photo_max_orig");
            VKRequest request = new VKRequest("apps.getFriendsList", parameters);

            if (request == null) {
                Log.d(TAG, "request is null");
                sendErrMessageToUnity("get_app_friends", "error", "request is null");
            } else {
                try {
                    requestModels.put(new RequestModel(request, GET_APP_FRIENDS));
                } catch (InterruptedException e) {
                    Log.d(TAG, "cannot put in queue");
                    sendErrMessageToUnity("get_app_friends", "error", "Unexpected Exception");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    public void getAvailableFriends(int count, int offset)
    {
        try {
            VKParameters parameters = VKParameters.from("extended", "1", "count", count, "offset", offset,
                    "type", "invite", "fields", "photo_50, photo_100, photo_200, photo_max, photo_max_orig");
            VKRequest request = new VKRequest("apps.getFriendsList", parameters);

            if (request == null) {
                Log.d(TAG, "request is null");
                sendErrMessageToUnity("get_app_available_friends", "error", "request is null");
            } else {
                try {
                    requestModels.put(new RequestModel(request, GET_APP_AVIALABLE_FRIENDS));
                } catch (InterruptedException e) {
                    sendErrMessageToUnity("get_app_available_friends", "error", "Unexpected Exception");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    /**
     * No user id is passed, and the listener replies with only the first element of the returned
     * array.
     */
    public void getUser_2()
    {
        try {
            VKParameters parameters = VKParameters.from(VKApiConst.FIELDS,
                    "photo_50, photo_100, photo_200, photo_max, photo_max_orig");
            VKRequest request = VKRequest.getRegisteredRequest(VKApi.users().get(parameters).registerObject());

            if (request == null) {
                Log.d(TAG, "request is null");
                sendErrMessageToUnity("get_user", "error", "request is null");
            } else {
                try {
                    requestModels.put(new RequestModel(request, GET_USER));
                } catch (InterruptedException e){
                    sendErrMessageToUnity("get_user", "error", "Unexpected Exception");
                }
            }

        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }

    /**
     * Consumer loop. take() never returns null, so the loop ends only when the thread is
     * interrupted. Executors take and run requests one at a time, in queue order, each on its own
     * thread, which waits for the listener's answer, so the UI thread is never blocked.
     */
    class VKRequestAsyncExecutor extends Thread {

        @Override
        public void run() {

            try {
                while(true){
                    synchronized (requestModels) {
                        RequestModel requestModel = requestModels.take();
                        if (requestModel == null)
                            break;

                        // mRequest and mTaskId are written here and read by the listener while the
                        // request runs. onSaveInstanceState also reads mRequest.
                        mRequest = requestModel.getRequest();
                        mTaskId = requestModel.getTaskID();
                        Log.d(TAG, "mTaskId = "+ mTaskId  + "mRequest = " + mRequest);
                        // The task id stays set until this call returns and the loop takes the
                        // next request.
                        mRequest.executeSyncWithListener(mRequestListener);
                    }
                }
            } catch (InterruptedException e) {
                Log.d(TAG, "Unexpected Exception");
            }


        }
    }


    /**
     * Built with the no-argument constructor, so it handles messages on the looper of the thread
     * that constructs the activity. login() uses it to open the VK login screen whatever thread
     * calls it.
     */
    public final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MESSAGE:
                    // SHOW_MESSAGE expects a String in msg.obj.
                    Toast.makeText(Application.this, (String) msg.obj, Toast.LENGTH_LONG)
                            .show();
                    break;
                case SHOW_LOGIN_VIEW:
                    VKSdk.login(Application.this, sMyScope);
                    break;
            }
        }
    };

    /**
     * Wraps the text as {"message": text}, so error results reach Unity as a JSON object in string
     * form.
     */
    private void sendErrMessageToUnity(String action, String status, String message) throws JSONException {
        JSONObject errMessage = new JSONObject();
        errMessage.put("message", message);

        sendToUnity(action, status, errMessage.toString());
    }

    /**
     * Builds an object with action, status and result, and delivers it to the Unity object named
     * in init through its vkPluginResponse method. result is stored as a string, so a JSON result
     * arrives escaped inside it, e.g. {"action":"join","status":"success","result":"1"}. A null
     * action leaves that key out.
     */
    private void sendToUnity(String action, String status, String result)
    {
        JSONObject responseJson = new JSONObject();

        try {
            responseJson.put("action", action);
            responseJson.put("status", status);
            responseJson.put("result", result);
            // The result may carry the access token, so only action and status are logged
            Log.d(TAG, "sendToUnity action = " + action + " status = " + status);
            UnityPlayer.UnitySendMessage(unityAppID, "vkPluginResponse", responseJson.toString());
        } catch (Exception e) {
            Log.e(TAG, "Unexpected Exception");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the SDK registry id of the last request that ran, so a recreated activity can
        // reattach the listener to it.
        if (mRequest != null)
            outState.putLong("request", mRequest.registerObject());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        long request_id = savedInstanceState.getLong("request");
        // This is a local variable; the field of the same name is not set here. getLong gives 0
        // when no id was saved.
        VKRequest mRequest = VKRequest.getRegisteredRequest(request_id);
        if (mRequest != null) {
            // Takes the request out of the SDK registry and points it at this activity's listener.
            mRequest.unregisterObject();
            mRequest.setRequestListener(mRequestListener);
        }
    }
}
