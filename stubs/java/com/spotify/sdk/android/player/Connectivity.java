// Stand-in for the Spotify Android SDK's player (not served): the network state a player is told.
package com.spotify.sdk.android.player;

public enum Connectivity {
    OFFLINE, MOBILE, WIRELESS
}
