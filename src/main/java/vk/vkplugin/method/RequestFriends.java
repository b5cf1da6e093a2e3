/*
 * Sends an in-app request of type "request" to one user through apps.sendRequest, run
 * asynchronously with the given listener. Invalid input is reported to errorHandler under
 * "request_to_friends", and GetResultData returns the reply's "response" field as a string.
 */
package vk.vkplugin.method;

import android.util.Log;

import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

import org.json.JSONException;

import vk.vkplugin.ISenderErrorHandler;

public class RequestFriends implements IVKPluginMethod {

	private static final String TAG = "VKLOG";

	public static void Invoke(int friendID, String messageText, String header,
			String messageKey, VKRequest.VKRequestListener mRequestListener,
			ISenderErrorHandler errorHandler) {

		try {
			// Only -1 is rejected as a user id; other values, including other negatives, go on to
			// the API.
			if (friendID == -1) {
				errorHandler.OnError("request_to_friends", "error",
						"wrong user id");
				return;
			}

			// Only null is rejected, so empty strings are still sent.
			if (messageText == null || header == null || messageKey == null) {
				errorHandler.OnError("request_to_friends", "error",
						"wrong parameters");
				return;

			}

			VKRequest request = new VKRequest("apps.sendRequest",
					VKParameters.from("user_id", friendID, "text", messageText,
							"type", "request", "name", header, "key", messageKey));

			if (request == null) {
				Log.d(TAG, "request is null");
				errorHandler.OnError("request_to_friends", "error",
						"request is null");
				return;
			}

			try {
				request.executeWithListener(mRequestListener);
			} catch (Exception e) {
				errorHandler.OnError("request_to_friends", "error",
						"Unexpected Exception");
			}
		} catch (Exception e) {
			// Exceptions outside the execute call are logged without reaching errorHandler.
			Log.e(TAG, "Fatal Error");
		}
	}

	public void Invoke(VKRequest.VKRequestListener mRequestListener,
			ISenderErrorHandler errorHandler, String... parameters) {
		// parameters holds user id, text, header and key in that order; parseInt failures
		// propagate to the caller.
		Invoke(Integer.parseInt(parameters[0]), parameters[1], parameters[2],
				parameters[3], mRequestListener, errorHandler);
	}

	@Override
	public String GetResultData(VKResponse response) throws JSONException {
		return response.json.getString("response");
	}
}
