// Stand-in for the Spotify Android SDK's player (not served): what a player is created with.
package com.spotify.sdk.android.player;

import android.content.Context;

public class Config {
    public final Context context;
    public final String accessToken;

    public Config(Context context, String accessToken) {
        this.context = context;
        this.accessToken = accessToken;
    }
}
