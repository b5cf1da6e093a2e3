/*
 * Bridges Unity and the VK Android SDK. Unity calls StartActivityForCallBack with an action name
 * and a "<,>"-joined parameter string; these go into static fields, and ReleaseAction dispatches
 * them either at once or after this activity starts. Actions backed by a plugin method run a VK
 * request whose result returns through the shared mRequestListener, while INIT, LOGIN and LOGOUT
 * are handled here. Every outcome is wrapped by sendToUnity into JSON with action, status and
 * result, sent to the named Unity object, and then finishes any running activity. The action,
 * data, token and activity instance are static, so each entry call replaces the previous call's
 * values.
 */
package vk.vkplugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;
import org.json.JSONObject;

import vk.vkplugin.method.IVKPluginMethod;
import vk.vkplugin.vkapplication.R;

public class Sender extends Activity {
    private static final String TAG = "VKLOG";


    /**
     * Name of the Unity object that receives every response; set on each entry call and read by
     * sendToUnity.
     */
    private static String unityAppID = "";

    /**
     * Token cached after login or autologin; login and isLoggedIn treat null or empty as logged
     * out.
     */
    public static String mAccessToken = null;

    /**
     * Permissions requested when the VK login screen is opened from mHandler.
     */
    private static final String[] sMyScope = new String[]{
            "friends",
            "wall",
            "offline",
            "messages",
            "notifications",
            "groups"
    };

    /**
     * Context passed to VKSdk.customInitialize in init; set to the caller's context and replaced
     * by the activity in onCreate.
     */
    private static Context context ;

    private final int SHOW_MESSAGE = 1;
    private final int SHOW_LOGIN_VIEW = 2;
    /**
     * Bound to the looper of the thread that creates the activity: SHOW_MESSAGE shows msg.obj as a
     * long toast, and SHOW_LOGIN_VIEW opens the VK login, whose outcome arrives in
     * onActivityResult.
     */
    public final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_MESSAGE:
                    String str = (String) msg.obj;
                    Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                    break;
                case SHOW_LOGIN_VIEW:
                    VKSdk.login(Sender.this, sMyScope);
                    break;
            }
        }
    };

    /**
     * Action that ReleaseAction dispatches; listener errors are also reported under its key. It
     * stays EMPTY until the first entry call.
     */
    private static Action currentAction =  Action.EMPTY;
    /**
     * Parameters of the current action, split from the Unity string and passed on unchanged to the
     * plugin method or init.
     */
    private static String[] data;

    // Entry point called from Unity; params are joined with "<,>"
    public static void StartActivityForCallBack(String objectName, String action, Context cntx ,String param) {
        // Example: "20<,>0" gives {"20","0"}; an action name that matches no constant makes
        // valueOf throw IllegalArgumentException back to Unity.
        data = param.split("<,>");
        currentAction = Action.valueOf(action);
        unityAppID = objectName;
        context = cntx;

        // Actions that need an activity start Sender, whose onCreate then runs ReleaseAction; the
        // others run at once on the caller's thread.
        if (currentAction.isNeedActivity()){
            Intent mIntent = new Intent(cntx, Sender.class);
            cntx.startActivity(mIntent);
        }
        else
            ReleaseAction();
    }

    /**
     * Activity instance set in onCreate; LOGIN calls login on it, and sendToUnity finishes it
     * after each response.
     */
    private static Sender Instance;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sender);

        // Instance and context must be set before ReleaseAction so that LOGIN can reach this
        // activity and INIT uses its context.
        Instance = this;
        context = this;

        ReleaseAction();
    }

    /**
     * Initializes the SDK with the app id and key. If a session is already stored, it caches the
     * token and reports a login success with message "autologin"; otherwise it reports an init
     * success. A RuntimeException from the SDK becomes an init error response.
     */
    public static void init(String key, int appId) {
        try {
            VKSdk.customInitialize(context, appId, key);
            if (VKSdk.isLoggedIn()) {
                mAccessToken = VKAccessToken.currentToken().accessToken;
                JSONObject result = new JSONObject();
                result.put("message", "autologin");
                result.put("accessToken", mAccessToken);
                sendToUnity("login", "success", result.toString());
            } else {
                sendToUnity("init", "success", "");
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unexpected Exception");
        }
        catch (RuntimeException e) {
            try {
                sendErrMessageToUnity("init", "error", "unable init application");
            } catch (JSONException e1) {
               Log.e(TAG, "Unexpected Exception");
            }
        }

    }

    /**
     * Turns errors from plugin methods and dispatch into Unity error responses whose result is
     * {"message": ...}.
     */
    private static ISenderErrorHandler errorHandler = new ISenderErrorHandler() {
        @Override
        public void OnError(String action, String status, String message) {
            try {
                sendErrMessageToUnity(action, status, message);
            } catch (JSONException e) {
                Log.e(TAG, "Unexpected Exception");
            }
        }
    };

    /**
     * Plugin-method actions get the shared listener, error handler and data; every other action
     * goes through the switch. Example for INIT: data {"key","123"} calls init("key", 123).
     */
    private  static void ReleaseAction(){
        IVKPluginMethod ivk = currentAction.getIvkPluginMethod();
        if (ivk != null){
            ivk.Invoke(mRequestListener , errorHandler , data);
        }else
            switch (currentAction){
                case INIT:
                    init(data[0], Integer.parseInt(data[1]));
                    break;
                case LOGIN:
                    // Instance is only set in onCreate, so this branch depends on the activity
                    // having been created.
                    Instance.login();
                    break;
                case LOGOUT:
                    logOut();
                    break;
                case EMPTY:
                    errorHandler.OnError(currentAction.getResponseKey(),"error","Try call empty method");
                    break;
                default:
                    errorHandler.OnError(currentAction.getResponseKey(),"error","This method not supported");
                    break;
            }
    }


    /**
     * With a cached token it reports the raw token string, not JSON, and closes the activity.
     * Otherwise it posts SHOW_LOGIN_VIEW so that the login screen is opened through mHandler.
     */
    public void login() {
        if(mAccessToken != null && !mAccessToken.equals("")){
            sendToUnity("login", "success", mAccessToken);
            finish();
            return;
        }
        mHandler.sendEmptyMessage(SHOW_LOGIN_VIEW);
    }

    /**
     * Clears both the SDK session and the cached token, so the next login opens the login screen
     * again.
     */
    public static  void logOut() {
        VKSdk.logout();
        mAccessToken = null;
        sendToUnity("logout", "success", "");
    }

    public static boolean isLoggedIn(){
        if(mAccessToken == null || mAccessToken.equals("")){
            return  false;
        }
        else{
            return  true;
        }
    }

    /**
     * Shared listener for every plugin-method request. onComplete maps the finished request back
     * to its Action, lets that action's method extract the result, and sends it as a success; any
     * exception there is reported under currentAction's key.
     */
    static VKRequest.VKRequestListener mRequestListener = new VKRequest.VKRequestListener() {
        @Override
        public void onComplete(VKResponse response) {
            super.onComplete(response);
            try {
                Action action = Action.findByRequest(response.request);

                String actionKey = action.getResponseKey();
                IVKPluginMethod ivkPluginMethod = action.getIvkPluginMethod();

                if (ivkPluginMethod == null)
                    errorHandler.OnError(actionKey,"error","This action haven't result handlers");
                else
                {
                    String responseObject  = ivkPluginMethod.GetResultData(response);
                    sendToUnity(actionKey , "success", responseObject);
                }
            } catch (Exception e) {
                Log.e(TAG, "Unexpected Exception");
                errorHandler.OnError(currentAction.getResponseKey(), "error", "Unexpected Exception");
            }
        }

        @Override
        public void attemptFailed(VKRequest request, int attemptNumber, int totalAttempts) {
            super.attemptFailed(request, attemptNumber, totalAttempts);
            Log.d(TAG, "attemptNumber = " + attemptNumber + " totalattmepts = " + totalAttempts);
        }

        // Errors are reported under currentAction's key, not under the key of the request that
        // failed.
        @Override
        public void onError(VKError error) {
            super.onError(error);
            JSONObject responseJson = new JSONObject();
            String action = currentAction.getResponseKey();
            int code = error.errorCode;
            String errorMessage = null;
            // API errors carry their own message; otherwise only VK_API_ERROR and
            // VK_REQUEST_HTTP_FAILED get text, and other codes send a null message.
            if(error.apiError != null){
                if (error.apiError.errorMessage != null)
                    errorMessage = error.apiError.errorMessage;
            }else{
                switch (code){
                    case VKError.VK_API_ERROR: errorMessage = "invalid parameters"; break;
                    case VKError.VK_REQUEST_HTTP_FAILED: errorMessage = "check internet connection"; break;
                }
            }
            try {
                // org.json removes the key when the value is null, so for uncovered codes Unity
                // receives "{}" as the result.
                responseJson.put("message", errorMessage);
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

    /**
     * Passes the login outcome to VKSdk. On success it caches the token and sends {"accessToken":
     * ...}; on failure it sends the error's text. Results the SDK does not claim go to the default
     * handler.
     */
    @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        VKCallback<VKAccessToken> callback = new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken vkAccessToken) {
                try {
                    JSONObject accessTokenJson = new JSONObject();
                    mAccessToken = vkAccessToken.accessToken;
                    accessTokenJson.put("accessToken", mAccessToken);
                    sendToUnity("login", "success",accessTokenJson.toString());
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
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, callback)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Wraps the message as {"message": ...} and sends that JSON text as the result string.
     */
    private static void sendErrMessageToUnity(String action, String status, String message) throws JSONException {
        JSONObject errMessage = new JSONObject();
        errMessage.put("message", message);
        sendToUnity(action, status, errMessage.toString());
    }


    /**
     * Example: ("logout","success","") sends {"action":"logout","status":"success","result":""} to
     * vkPluginResponse. Because result is a string, JSON results arrive nested as escaped text.
     */
    private static void sendToUnity(String action, String status, String result) {
        JSONObject responseJson = new JSONObject();
        try {
            responseJson.put("action", action);
            responseJson.put("status", status);
            responseJson.put("result", result);
            Log.d(TAG, "sendToUnity " + action + " " + status);
            UnityPlayer.UnitySendMessage(unityAppID, "vkPluginResponse", responseJson.toString());
        } catch (Exception e) {
            Log.e(TAG, "Unexpected Exception");
        }
        // The activity is finished after every response, whichever action produced it.
        if (Instance != null)
            Instance.finish();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Reads a request id stored under "request"; if that request is still registered, it is
     * unregistered and rebound to the shared listener so its result still reaches Unity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        long mRequestId = savedInstanceState.getLong("request");
        VKRequest mRequest = VKRequest.getRegisteredRequest(mRequestId);
        if (mRequest != null) {
            mRequest.unregisterObject();
            mRequest.setRequestListener(mRequestListener);
        }
    }


}
