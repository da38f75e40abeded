// Stand-in for the Spotify Web API wrapper (not served): only the called endpoints and model fields.
package kaaes.spotify.webapi.android;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;

public class SpotifyApi {
    private final String endpoint;
    private String accessToken;

    public SpotifyApi(String endpoint) {
        this.endpoint = endpoint;
    }

    public SpotifyApi setAccessToken(String accessToken) {
        this.accessToken = accessToken;
        return this;
    }

    public SpotifyService getService() {
        return new RestAdapter.Builder()
                .setEndpoint(endpoint)
                .setRequestInterceptor(new RequestInterceptor() {
                    @Override
                    public void intercept(RequestFacade request) {
                        if (accessToken != null) request.addHeader("Authorization", "Bearer " + accessToken);
                    }
                })
                .build()
                .create(SpotifyService.class);
    }
}
