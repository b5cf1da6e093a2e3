/*
 * Loads one page of the user's friends through apps.getFriendsList with type "invite", including
 * several photo-size fields. The generic Invoke parses count and offset from Unity's data. The
 * request runs synchronously, and its outcome goes to the shared listener, which calls
 * GetResultData.
 */
package vk.vkplugin.method;

import android.util.Log;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;

public class GetAppAvailibleFrinds  implements IVKPluginMethod {
    private static final String TAG = "VKLOG";

    /**
     * Blocks until the request completes. Success and API errors reach the listener, while an
     * exception during execution is reported as a get_app_available_friends error.
     */
    public static void Invoke(int count, int offset , VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler) {
        try {
            VKRequest request = new VKRequest("apps.getFriendsList", VKParameters.from("extended", "1", "count", count, "offset", offset, "type", "invite", "fields", "photo_50, photo_100, photo_200, photo_max, photo_max_orig"));
            if (request == null) {
                Log.d(TAG, "request is null");
                errorHandler.OnError("get_app_available_friends","error","request is null");
            }
            else{
                try {
                    request.executeSyncWithListener(mRequestListener);
                } catch (Exception e) {
                    errorHandler.OnError("get_app_available_friends","error","Unexpected Exception");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Fatal Error");
        }
    }


    @Override
    public void Invoke(VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler, String... data) {
        Invoke(Integer.parseInt(data[0]),Integer.parseInt(data[1]),mRequestListener,errorHandler);
    }

    @Override
    public String GetResultData(VKResponse response) throws JSONException {
        return response.json.getString("response");
    }
}
