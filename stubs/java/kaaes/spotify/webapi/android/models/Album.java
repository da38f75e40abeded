// Stand-in for the Spotify Web API wrapper (not served): only the called endpoints and model fields.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Album extends AlbumSimple {
    public List<Artist> artists;
    public Pager<Track> tracks;
}
