// Stand-in for the Spotify Android SDK's player (not served): events a player notifies.
package com.spotify.sdk.android.player;

public enum PlayerEvent {
    kSpPlaybackNotifyTrackChanged, kSpPlaybackNotifyAudioDeliveryDone, kSpPlaybackNotifyLostPermission
}
