// Stand-in for the Spotify Web API wrapper (not served): only the called endpoints and model fields.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Track {
    public String name;
    public String uri;
    public long duration_ms;
    public List<Artist> artists;
    public AlbumSimple album;
}
