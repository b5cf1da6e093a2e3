/*
 * Fetches the current user's profile with several photo-size fields through a registered users.get
 * request that passes no user ids. The request runs synchronously, and its outcome reaches the
 * shared listener. GetResultData then unwraps the single profile from the response array.
 */
package vk.vkplugin.method;

import android.util.Log;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;

public class GetUser implements IVKPluginMethod {
    private static final String TAG = "VKLOG";

    /**
     * Blocks until the request completes. A null lookup or an execution exception is reported
     * under the key get_user.
     */
    public static void Invoke( VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler) {
        try {
            VKRequest request =  VKRequest.getRegisteredRequest(VKApi.users().get(VKParameters.from("fields","photo_50, photo_100, photo_200, photo_max, photo_max_orig")).registerObject());
             if (request == null) {
                 Log.d(TAG, "request is null");
                 errorHandler.OnError("get_user","error","request is null");
             } else {
                 try {
                     request.executeSyncWithListener(mRequestListener);
                 } catch (Exception e) {
                     errorHandler.OnError("get_user","error","Unexpected Exception");
                 }
             }
        }
           catch (Exception e) {
               Log.e(TAG, "Fatal Error");
           }
        }
    @Override
    public void Invoke(VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler, String... data) {
        Invoke(mRequestListener,errorHandler);
    }

    @Override
    public String GetResultData(VKResponse response) throws JSONException {
        return response.json.getJSONArray("response").getJSONObject(0).toString();
    }
}
