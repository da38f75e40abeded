// Stand-in for the Spotify Android SDK's sign-in (not served; a sign-in service, so not rebuilt). It
// asks the Spotify app for a token as the real one does; whoever plays the Spotify app's part (a run or
// a test) delivers the result to the activity's onActivityResult. Any token signs in.
package com.spotify.sdk.android.authentication;

import android.app.Activity;
import android.content.Intent;

public class AuthenticationClient {
    public static final String ACTION_AUTH = "com.spotify.sso.action.START_AUTH_FLOW";
    public static final String EXTRA_ACCESS_TOKEN = "access_token";

    public static void openLoginActivity(Activity activity, int requestCode, AuthenticationRequest request) {
        Intent intent = new Intent(ACTION_AUTH)
                .putExtra("client_id", request.clientId)
                .putExtra("redirect_uri", request.redirectUri)
                .putExtra("scopes", request.scopes)
                .putExtra("show_dialog", request.showDialog);
        activity.startActivityForResult(intent, requestCode);
    }

    public static AuthenticationResponse getResponse(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            return new AuthenticationResponse(AuthenticationResponse.Type.EMPTY, null);
        }
        String token = data.getStringExtra(EXTRA_ACCESS_TOKEN);
        return new AuthenticationResponse(token == null ? AuthenticationResponse.Type.ERROR
                : AuthenticationResponse.Type.TOKEN, token);
    }
}
