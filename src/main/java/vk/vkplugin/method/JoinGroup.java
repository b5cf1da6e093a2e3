/*
 * Makes the user join a VK group whose id comes from Unity. The id is parsed from data, checked,
 * and sent in a registered groups.join request that runs synchronously. The shared listener
 * receives the outcome and calls GetResultData.
 */
package vk.vkplugin.method;

import android.util.Log;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;

public class JoinGroup  implements  IVKPluginMethod{
    private static final String TAG = "VKLOG";


    /**
     * The value -1 is rejected as a wrong group id before any request. Other failures are reported
     * under the key "join".
     */
    public static void Invoke(int groupId , VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler) {
        try {
            if (groupId == -1) {
                errorHandler.OnError("join","error","wrong group id");
            } else {
                VKRequest request = VKRequest.getRegisteredRequest(VKApi.groups().join(VKParameters.from("group_id", groupId)).registerObject());
                if (request == null) {
                    Log.d(TAG, "request is null");
                    errorHandler.OnError("join","error","request is null");
                } else {
                    try {
                        request.executeSyncWithListener(mRequestListener);
                    } catch (Exception e) {
                        errorHandler.OnError("join","error","Unexpected Exception");
                    }
                }
            }
        }catch (Exception e){
            Log.e(TAG, "Fatal Error");
        }
    }

    @Override
    public void Invoke(VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler, String... data) {
        // data[0] must be an integer group id; a non-numeric value throws NumberFormatException
        // here.
        Invoke(Integer.parseInt(data[0]), mRequestListener, errorHandler );
    }

    @Override
    public String GetResultData(VKResponse response) throws JSONException {
        return String.valueOf(response.json.getInt("response"));
    }
}
