/*
 * Posts a message to the VK wall with one attachment string, and reports each rejection to
 * errorHandler under the method name "post". The string-array Invoke maps its parameters onto the
 * static one and takes the token from Sender.mAccessToken. GetResultData serialises the "response"
 * object of the reply.
 */
package vk.vkplugin.method;

import android.util.Log;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;
import vk.vkplugin.Sender;

public class Post implements IVKPluginMethod {
	private static final String TAG = "VKLOG";

	public static void Invoke(String content, int photoOwnerID, int photoID,
			String appUrl, String mAccessToken,
			VKRequest.VKRequestListener mRequestListener,
			ISenderErrorHandler errorHandler) {
		try {
			if (mAccessToken == null) {
				errorHandler.OnError("post", "error", "please loge in");
				return;
			}

			if (content == null || content.equals("")) {
				errorHandler.OnError("post", "error", "content is empty");
				return;
			}

			// The attachment joins a photo reference and appUrl with a comma: owner 5, photo 7 and
			// url u give "photo-5_7,u".
			VKRequest request = VKApi.wall().post(
					VKParameters.from("message", content, "attachments",
							"photo" + "-" + photoOwnerID + "_" + photoID + "," + appUrl));

			if (request == null) {
				Log.d(TAG, "request is null");
				errorHandler.OnError("post", "error", "request is null");
				return;
			}

			try {
				// This runs the synchronous variant, whereas RequestFriends uses
				// executeWithListener.
				request.executeSyncWithListener(mRequestListener);
			} catch (Exception e) {
				errorHandler.OnError("post", "error", "Unexpected Exception");
			}
		} catch (Exception e) {
			// Exceptions thrown outside the execute call are only logged, and errorHandler is not
			// told.
			Log.e(TAG, "Fatal Error");
		}

	}

	public void Invoke(VKRequest.VKRequestListener mRequestListener,
			ISenderErrorHandler errorHandler, String... parameters) {
		// Expects content, owner id, photo id and url in that order; a non-numeric id or a shorter
		// array throws here, before any error handling.
		Invoke(parameters[0], Integer.parseInt(parameters[1]),
				Integer.parseInt(parameters[2]), parameters[3],
				Sender.mAccessToken, mRequestListener, errorHandler);
	}

	public String GetResultData(VKResponse response) throws JSONException {
		return response.json.getJSONObject("response").toString();
	}
}
