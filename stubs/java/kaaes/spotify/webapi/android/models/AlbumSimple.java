// Stand-in for the Spotify Web API wrapper (not served): only the called endpoints and model fields.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class AlbumSimple {
    public String id;
    public String name;
    public String uri;
    public List<Image> images;
}
