// Stand-in for the Spotify Android SDK's sign-in (not served; a sign-in service, so not rebuilt).
package com.spotify.sdk.android.authentication;

public class AuthenticationRequest {
    public final String clientId;
    public final String redirectUri;
    public final String[] scopes;
    public final boolean showDialog;

    public AuthenticationRequest(String clientId, String redirectUri, String[] scopes, boolean showDialog) {
        this.clientId = clientId;
        this.redirectUri = redirectUri;
        this.scopes = scopes;
        this.showDialog = showDialog;
    }
}
