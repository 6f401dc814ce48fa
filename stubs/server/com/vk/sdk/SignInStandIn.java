package com.vk.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for VK sign-in (the VK app or the OAuth page), which is not rebuilt: it saves a token
 * for a user of the VK API replacement's data (token "token-<userId>") as the SDK's own sign-in
 * screen would, and answers the login's activity result.
 */
public class SignInStandIn {

    /**
     * Saves the user's token as the current one. The SDK keeps its first Application context and
     * token in static fields, so the context is set anew each time.
     */
    public static void signIn(Context context, long userId) {
        VKUIHelper.setApplicationContext(context.getApplicationContext());
        Map<String, String> parameters = new HashMap<>();
        parameters.put(VKAccessToken.ACCESS_TOKEN, "token-" + userId);
        parameters.put(VKAccessToken.USER_ID, String.valueOf(userId));
        parameters.put(VKAccessToken.EXPIRES_IN, "0");
        VKAccessToken.replaceToken(context.getApplicationContext(), VKAccessToken.tokenFromParameters(parameters));
    }

    public static void signOut(Context context) {
        VKUIHelper.setApplicationContext(context.getApplicationContext());
        VKAccessToken.replaceToken(context.getApplicationContext(), null);
    }

    /**
     * Plays the sign-in screen that VKSdk.login started from the activity: signs the user in and
     * answers OK, or, with userId 0, answers cancelled.
     */
    public static void answerLogin(Activity activity, long userId) {
        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent login = shadow.getNextStartedActivityForResult().intent;
        if (userId != 0) {
            signIn(activity, userId);
        }
        shadow.receiveResult(login, userId != 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }
}
