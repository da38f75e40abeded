// Stand-in for the Spotify Web API wrapper (not served): only the called endpoints and model fields.
package kaaes.spotify.webapi.android.models;

import java.util.List;

public class Pager<T> {
    public List<T> items;
    public int offset;
    public int limit;
    public int total;
}
