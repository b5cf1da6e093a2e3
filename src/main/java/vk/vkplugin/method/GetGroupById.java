/*
 * Fetches VK groups, with their descriptions, for a list of ids sent from Unity. The generic
 * Invoke parses each string in data into an integer, and the typed Invoke joins them into one
 * comma-separated group_ids parameter. It then runs a registered groups.getById request
 * synchronously, and the shared listener receives the outcome and calls GetResultData.
 */
package vk.vkplugin.method;

import android.util.Log;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import java.util.ArrayList;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;

public class GetGroupById implements IVKPluginMethod {
    private static final String TAG = "VKLOG";


    /**
     * Parses every entry with Integer.parseInt; a non-numeric entry throws NumberFormatException,
     * and an empty array gives an empty list.
     */
    public static ArrayList<Integer> GetIdsFromStringArray(String ... data){
        ArrayList<Integer> ids = new ArrayList<Integer>();
        for (String s: data
                ) {
            ids.add(Integer.parseInt(s));
        }
        return ids;
    }

    /**
     * A null list is reported as invalid parameters without sending a request. Otherwise the
     * request blocks until done, and execution exceptions are reported as get_groups_by_id errors.
     */
    public static void Invoke( VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler, ArrayList<Integer> groupIds) {
        try {
            if (groupIds == null) {
                errorHandler.OnError("get_groups_by_id","error","invalid parameters");
            } else {
                // Comma-separated list of group ids
                StringBuilder ids = new StringBuilder();
                // Example: ids [1, 22, 333] produce "1,22,333"; the comma is skipped after the
                // last id.
                for (int i = 0; i < groupIds.size(); i++) {
                    ids.append(groupIds.get(i));
                    if (i < groupIds.size() - 1) {
                        ids.append(",");
                    }
                }
                // The request is registered and then looked up by its returned id before it is
                // executed.
                VKRequest request = VKRequest.getRegisteredRequest(VKApi.groups().getById(VKParameters.from("group_ids",ids.toString(),"fields","description")).registerObject());
                try {
                    request.executeSyncWithListener(mRequestListener);
                } catch (Exception e) {
                    errorHandler.OnError("get_groups_by_id","error","Unexpected Exception");
                }
            }
        }catch (Exception e){
            Log.e(TAG, "Fatal Error");
        }
    }

    @Override
    public void Invoke(VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler, String... data) {
        Invoke(mRequestListener,errorHandler,GetIdsFromStringArray(data));
    }

    @Override
    public String GetResultData(VKResponse response) throws JSONException {
        // Returns the whole "response" array as JSON text.
        return response.json.getJSONArray("response").toString();
    }
}
