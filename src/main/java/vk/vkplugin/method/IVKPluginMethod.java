/*
 * Contract that Sender uses for every plugin action: Invoke starts a request from Unity's string
 * parameters, and GetResultData turns a successful response into the result string sent to Unity.
 */
package vk.vkplugin.method;

import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;

public interface IVKPluginMethod {
    public abstract void Invoke(VKRequest.VKRequestListener mRequestListener, ISenderErrorHandler errorHandler, String ... data);
    public abstract String GetResultData(VKResponse response) throws JSONException;
}
