/*
 * Sends an app invitation to one friend through apps.sendRequest with type "invite", a text, a
 * name and a key. The generic Invoke takes the user id, text, name and key from data in that
 * order. This method runs its request asynchronously, so the shared listener receives the outcome
 * later.
 */
package vk.vkplugin.method;

import android.util.Log;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;

public class InviteFriend implements IVKPluginMethod {
    private static final String TAG = "VKLOG";

    /**
     * The user id -1 and any null text, name or key are rejected before a request is built. All
     * errors use the key invite_friends.
     */
    public static void Invoke(int user_id , String text , String name , String key , VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler) {
        try {
            if (user_id == -1) {
                errorHandler.OnError("invite_friends","error","wrong user id");
            } else {
                if(text == null || name == null || key == null){
                    errorHandler.OnError("invite_friends","error","wrong parameters");
                }
                else{
                    VKRequest request = new VKRequest("apps.sendRequest", VKParameters.from("user_id", user_id, "text", text, "type", "invite", "name", name, "key", key));
                    if (request == null) {
                        Log.d(TAG, "request is null");
                        errorHandler.OnError("invite_friends","error","request is null");
                    } else {
                        try {
                            // This request uses executeWithListener rather than the synchronous
                            // call, so Invoke returns before the request completes.
                            request.executeWithListener(mRequestListener);
                        } catch (Exception e) {
                            errorHandler.OnError("invite_friends","error","Unexpected Exception");
                        }
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG, "Fatal Error");
        }
    }

    @Override
    public void Invoke(VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler, String... data) {
        // Example: {"42","Join me","Game","k1"} invites user 42; data needs at least four entries.
        Invoke(Integer.parseInt(data[0]),data[1],data[2],data[3], mRequestListener , errorHandler );
    }

    @Override
    public String GetResultData(VKResponse response) throws JSONException {
        return response.json.getString("response");
    }
}
