// Stand-in for the Spotify Web API wrapper (not served): only the called endpoints and model fields.
package kaaes.spotify.webapi.android;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.AlbumsPager;
import kaaes.spotify.webapi.android.models.Artist;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistSimple;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;
import retrofit.http.QueryMap;

public interface SpotifyService {
    @GET("/users/{user_id}/playlists/{playlist_id}")
    Playlist getPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId);

    @GET("/users/{user_id}/playlists/{playlist_id}")
    void getPlaylist(@Path("user_id") String userId, @Path("playlist_id") String playlistId, Callback<Playlist> callback);

    @GET("/users/{user_id}/playlists/{playlist_id}/tracks")
    Pager<PlaylistTrack> getPlaylistTracks(@Path("user_id") String userId, @Path("playlist_id") String playlistId, @QueryMap Map<String, Object> options);

    @GET("/albums/{id}")
    Album getAlbum(@Path("id") String albumId);

    @GET("/albums/{id}")
    void getAlbum(@Path("id") String albumId, Callback<Album> callback);

    @GET("/artists/{id}")
    Artist getArtist(@Path("id") String artistId);

    @GET("/search?type=album")
    AlbumsPager searchAlbums(@Query("q") String q, @QueryMap Map<String, Object> options);

    @GET("/me/playlists")
    Pager<PlaylistSimple> getMyPlaylists(@QueryMap Map<String, Object> options);
}
