/*
 * Stand-in for VK's sign-in screen (the VK app's or the web page's authorization), which can't be
 * had here. VKSdk.login starts VK's login activity (VKServiceActivity) for a result with request code
 * 10485, and that activity waits for the sign-in screen's answer. This stand-in gives that answer as
 * the screen would, through VKServiceActivity.onActivityResultPublic: RESULT_OK with an Intent whose
 * "extra-token-data" carries a token that VkApiStub issued, or RESULT_CANCELED when the user backs
 * out. Then, as Android would, it hands VKServiceActivity's own result back to the activity that
 * called VKSdk.login. Nothing else in VK's login is rebuilt.
 */
package stub.vk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.vk.sdk.VKServiceActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public final class VkSignInStub {
    public static final int LOGIN_REQUEST_CODE = 10485;

    private VkSignInStub() {
    }

    /** The user signs in as userId; returns the token. */
    public static String signIn(Activity caller, int userId) {
        String token = VkApiStub.issueToken(userId);
        answer(caller, Activity.RESULT_OK, new Intent().putExtra("extra-token-data",
                "access_token=" + token + "&user_id=" + userId + "&expires_in=0"));
        return token;
    }

    /** The user backs out of the sign-in screen. */
    public static void cancel(Activity caller) {
        answer(caller, Activity.RESULT_CANCELED, null);
    }

    private static void answer(Activity caller, int resultCode, Intent data) {
        ShadowActivity.IntentForResult login = shadowOf(caller).getNextStartedActivityForResult();
        if (login == null || login.requestCode != LOGIN_REQUEST_CODE)
            throw new IllegalStateException("VK's login activity was not started for a result");
        if (shadowOf(caller).peekNextStartedActivity() == login.intent)
            shadowOf(caller).getNextStartedActivity();
        // The login activity is built but never created, so its onCreate does not run as it would
        // on Android.
        VKServiceActivity loginActivity = Robolectric.buildActivity(VKServiceActivity.class, login.intent).get();
        loginActivity.onActivityResultPublic(LOGIN_REQUEST_CODE, resultCode, data);
        ShadowActivity result = shadowOf(loginActivity);
        shadowOf(caller).receiveResult(login.intent, result.getResultCode(), result.getResultIntent());
    }
}
