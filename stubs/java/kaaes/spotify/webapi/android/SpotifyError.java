// Stand-in for the Spotify Web API wrapper (not served): only the called endpoints and model fields.
package kaaes.spotify.webapi.android;

import retrofit.RetrofitError;

public class SpotifyError extends Exception {
    public SpotifyError(RetrofitError cause) {
        super(cause.getMessage(), cause);
    }

    public static SpotifyError fromRetrofitError(RetrofitError error) {
        return new SpotifyError(error);
    }
}
