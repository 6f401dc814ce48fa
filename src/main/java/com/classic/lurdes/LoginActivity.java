/*
 * Starts VK SDK login as soon as it is created, or shows a connection error dialog when there is
 * no network. The SDK reports back through onActivityResult: a token opens MainActivity, an error
 * returns to StartView, and this activity finishes in both cases.
 */
package com.classic.lurdes;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.classic.lurdes.connection.ConnectionTest;
import com.classic.lurdes.dialogs.ErrorConnectionDialog;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKCallback;
import com.vk.sdk.VKSdk;
import com.vk.sdk.api.VKError;

public class LoginActivity extends Activity {

    /**
     * Permissions requested from VK at login.
     */
    private static final String[] scope = new String[]{"friends", "wall", "photos", "nohttps",
            "messages", "docs", "offline", "groups"};
    ConnectionTest mConnectionTest;
    ErrorConnectionDialog mErrorConnectionDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        connect();
    }

    private void connect() {
        mConnectionTest = new ConnectionTest(LoginActivity.this);
        mErrorConnectionDialog = new ErrorConnectionDialog(LoginActivity.this);
        if (mConnectionTest.isConnected()) {
            // The SDK's own login flow is launched, and its result comes back through
            // onActivityResult.
            VKSdk.login(this, scope);
        } else {
            mErrorConnectionDialog.show();
        }
    }

    /**
     * Back is ignored so the user cannot leave while login is pending.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // VKSdk.onActivityResult returns false when the result is not the SDK's, and only then is
        // the result passed on to super.
        if (!VKSdk.onActivityResult(requestCode, resultCode, data, new VKCallback<VKAccessToken>() {
            @Override
            public void onResult(VKAccessToken res) {
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                finish();
            }

            @Override
            public void onError(VKError error) {
                startActivity(new Intent(getApplicationContext(), StartView.class));
                finish();
            }
        })) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
