/*
 * Models one audiobook addressed by a colon-separated Spotify URI. It combines a shared catalogue
 * database (books, authors, positions) with a per-user playback database (mybooks, mypositions).
 * Constructors look up the URI in both databases, classify the book as a DBTYPE and load whichever
 * rows exist. requestPositions fills a sorted array of track start offsets in milliseconds by
 * copying them from the catalogue, reading the private table, or downloading them from the online
 * service or the Spotify Web API, and it first inserts a mybooks row when the book has none.
 * Navigation methods then keep an absolute position and the index of the track containing it in
 * step.
 */
package net.miritec.audibook.oldfiles;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.util.ArrayMap;

import com.spotify.sdk.android.player.PlaybackState;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Album;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.AudiBookOnline;
import net.miritec.audibook.Logger;
import net.miritec.audibook.XMLDocument;
import net.miritec.audibook.db.Database;
import net.miritec.audibook.notificationbar.NotificationPanel;
import net.miritec.audibook.util.AsyncCallback;
import net.miritec.audibook.util.AsyncCallbackResult;
import net.miritec.audibook.util.AsyncCallbackRunnable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AudioBookNew {

    /**
     * Chosen by setIDs: PUBLIC is found in both databases, PUBLIC_NOT_INITIALIZED in the catalogue
     * only, PRIVATE in mybooks only, and PRIVATE_NOT_INITIALIZED in neither.
     */
    public enum DBTYPE {PUBLIC, PRIVATE, PUBLIC_NOT_INITIALIZED, PRIVATE_NOT_INITIALIZED}

    private String uri;                 //_global
    /**
     * -2 means not looked up yet; setIDs treats -1 from the lookup as no catalogue row.
     */
    private long globalid = -2;         //_global
    /**
     * Start offset in ms of every track, ascending, with slot 0 fixed at 0; null until
     * loadPositions runs, which requestPositions checks to skip reloading.
     */
    private long[] positions = null;    //_global
    /**
     * Total book length in ms; set to -1 when a metadata request fails.
     */
    private long duration;              //_global
    private String name = "";           //_global
    private String coverUrl = "";       //_global
    private int lang = 0;               //_global
    private String authorSID;           //_global
    private String authorName;          //_global
    private long privateid = -2;        //_private
    /**
     * Set only at the end of loadPositions, after the array and trackIndex are ready.
     */
    private boolean positionsLoaded;
    /**
     * Set before any download so that an empty result afterwards is accepted instead of starting
     * another download.
     */
    private boolean positionsDownloaded;
    // ------------ Dynamic values ---------------------------------
    private long position;              //_private
    /**
     * Index into positions of the track holding position, so positions[trackIndex] <= position
     * when kept by setPosition or calcTrackIndex.
     */
    private int trackIndex;
    private DBTYPE dbtype;
    /**
     * Percentage text such as "40%", written by sendLoadingProgress while positions download.
     */
    private String loadingPerc;

    /**
     * Reads only the catalogue row, including uri; setIDs is not run here, so dbtype and privateid
     * keep their initial values.
     */
    public AudioBookNew(long globalid) {
        initGlobal(globalid);
    }

    public AudioBookNew(String uri) {
        this.uri = uri;
        setIDs();

        // For PUBLIC the private row is read after the catalogue row, so the user's stored name,
        // cover and saved position override the catalogue values. With PRIVATE_NOT_INITIALIZED
        // nothing is stored yet, so name and coverUrl stay empty until requestInfo fills them.
        switch (dbtype) {
            case PUBLIC_NOT_INITIALIZED:
                initGlobal(this.globalid);
                return;
            case PUBLIC:
                initGlobal(this.globalid);
                initPrivate(this.privateid);
                return;
            case PRIVATE:
                initPrivate(this.privateid);
                return;
            case PRIVATE_NOT_INITIALIZED:
                return;
        }
    }

    /**
     * Caller-supplied metadata is assigned after initGlobal, so it replaces any catalogue values;
     * an existing mybooks row, including its saved position, is not read.
     */
    public AudioBookNew(String name, String uri, long length, String coverUrl, String asid, String authorName, Database _playbackDb) {
        this.uri = uri;
        setIDs();

        if (dbtype == DBTYPE.PUBLIC_NOT_INITIALIZED) initGlobal(this.globalid);
        this.name = name;
        this.duration = length;
        this.coverUrl = coverUrl;
        this.authorSID = asid;
        this.authorName = authorName;
    }

    public long getPosition() {
        return position;
    }

    public String getCoverUrl() {
        return coverUrl;
    }

    public String getTitle() {
        return name;
    }

    /**
     * Callers should check hasPositions afterwards, because the download paths may fill the array
     * later, from a callback.
     */
    public void requestPositions() {
        if (positions != null) return;

        Audelia audelia = AudiBookManager.getAudelia();
        Database _playbackDb = audelia.getDatabase();

        Cursor cur;

        switch (dbtype) {
            case PUBLIC:
                Database _bookListDb = audelia.getDatabaseGlobal();
                cur = _bookListDb.query("SELECT pos FROM positions WHERE bid =" + globalid + " ORDER BY pos ASC");
                loadPositions(cur);
                return;
            case PUBLIC_NOT_INITIALIZED:

                // addToMyBooks must run first so that privateid holds a real mybooks id before
                // catalogue positions are copied under it.
                addToMyBooks(_playbackDb);
                addPositionsToMyPositions(_playbackDb);
                cur = _playbackDb.query("SELECT pos FROM mypositions WHERE mbid =" + privateid + " ORDER BY pos ASC");
                loadPositions(cur);
                return;
            case PRIVATE:
                cur = _playbackDb.query("SELECT pos FROM mypositions WHERE mbid =" + privateid + " ORDER BY pos ASC");
                loadPositions(cur);
                return;
            case PRIVATE_NOT_INITIALIZED:
                // As above: the downloaded positions are keyed by the privateid this assigns.
                addToMyBooks(_playbackDb);
                downloadPlaylistPositions();

        }

    }

    /**
     * Deleting first makes the copy repeatable without duplicating rows for the same mbid.
     */
    private void addPositionsToMyPositions(Database _playbackDb) {

        _playbackDb.exec("DELETE FROM mypositions WHERE mbid=" + privateid);

        Audelia audelia = AudiBookManager.getAudelia();
        Database globalDB = audelia.getDatabaseGlobal();
        Cursor cur = globalDB.query("SELECT pos FROM positions WHERE bid = " + globalid + " ORDER BY pos ASC");
        while (cur.moveToNext()) {
            ContentValues _cv = new ContentValues();
            _cv.put("pos", cur.getLong(0));
            _cv.put("mbid", privateid);
            _playbackDb.insert("mypositions", _cv);
        }
        cur.close();
        Logger.i("ABO", "Copied positions from global to private");
    }


    public boolean hasPositions() {
        return positionsLoaded;
    }

    public long getLength() {
        return duration;
    }

    public String getLoadingPerc() {
        return loadingPerc;
    }

    /**
     * Example with positions {0,60000,120000}, trackIndex 1 and position 90000, so the in-track
     * offset is 30000: a player offset of 35000 gives 95000. An offset of 2000, below 30000, is
     * taken as the next track having started and gives 122000. On the last track the index past
     * the end throws, and the stored position is returned.
     */
    public long getVirtualPosition(PlaybackState state, boolean virtual) {
        //return is in ms
        if (virtual == false) return position;

        if (state.positionMs >= getInTrackPosition()) {
            return (positions[trackIndex] + state.positionMs);
        } else {
            try {
                return positions[trackIndex + 1] + state.positionMs;
            } catch (Exception nex) {
                return position;
            }
        }
    }

    /**
     * Requires positions to be loaded.
     */
    public boolean isLast() {
        return trackIndex == positions.length - 1;
    }

    public String getAuthorName() {
        return authorName;
    }

    /**
     * Negative seconds move backwards; setPosition clamps the result into the book.
     */
    public void incPosition(int seconds) {
        setPosition(position + seconds * 1000L);
    }

    /**
     * Within the first 5 seconds of a track this goes to the previous track's start; otherwise it
     * restarts the current track at 1 ms. With positions {0,60000,120000}, 62000 becomes 0 and
     * 90000 becomes 60001. On track 0 nothing happens.
     */
    public void back() {
        if (trackIndex == 0) return;
        if (getInTrackPosition() < 5000) {
            setPosition(positions[trackIndex - 1]);
        } else {
            setInTrackPosition(1);
        }
    }


    /**
     * Column order is name 0, uri 1, coverUrl 2, length 3, author name 4, author spotify_id 5; the
     * LEFT JOIN leaves both author columns null for a book without an author row.
     */
    private void initGlobal(long globalid) {
        Audelia audelia = AudiBookManager.getAudelia();
        Database _bookListDb = audelia.getDatabaseGlobal();

        Cursor cur = _bookListDb.query("SELECT books.name,books.uri,books.coverUrl,books.length," +
                "authors.name as aname,authors.spotify_id FROM books LEFT JOIN authors ON books.aid = authors.id" +
                " WHERE books.id = " + globalid);

        cur.moveToNext();
        this.name = cur.getString(0);
        this.uri = cur.getString(1);
        this.duration = cur.getLong(3);
        this.coverUrl = cur.getString(2);
        this.authorSID = cur.getString(5);
        this.authorName = cur.getString(4);
        cur.close();

    }


    /**
     * Column 7 is the second copy of position; the saved playback position is restored here.
     */
    private void initPrivate(long privateid) {
        Audelia audelia = AudiBookManager.getAudelia();
        Database _playbackDb = audelia.getDatabase();

        Cursor cur = _playbackDb.query("SELECT uri,name,asid,aname,length,position,coverUrl,position" +
                " FROM mybooks WHERE id = " + privateid);

        cur.moveToNext();
        this.name = cur.getString(1);
        this.uri = cur.getString(0);
        this.duration = cur.getLong(4);
        this.coverUrl = cur.getString(6);
        this.authorSID = cur.getString(2);
        this.authorName = cur.getString(3);
        this.position = cur.getLong(7);
        cur.close();
    }


    /**
     * Both lookups match on the exact URI, and dbtype is derived only from whether each id is -1.
     */
    private void setIDs() {
        Audelia audelia = AudiBookManager.getAudelia();
        globalid = audelia.getDatabaseGlobal().qLongValue("SELECT id FROM books WHERE uri = ?", new String[]{uri});

        privateid = audelia.getDatabase().qLongValue("SELECT id FROM mybooks WHERE uri = ?", new String[]{uri});


        if (globalid == -1) {
            if (privateid == -1) {
                dbtype = DBTYPE.PRIVATE_NOT_INITIALIZED;
            } else {
                dbtype = DBTYPE.PRIVATE;
            }
        } else {
            if (privateid == -1) {
                dbtype = DBTYPE.PUBLIC_NOT_INITIALIZED;
            } else {
                dbtype = DBTYPE.PUBLIC;
            }
        }
    }

    /**
     * Returns false when the book is in a database and already has a cover, after broadcasting the
     * current metadata at once. Otherwise it starts an asynchronous Spotify request and returns
     * true; the result arrives later through the same broadcast.
     */
    public boolean requestInfo() {

        if (!(dbtype == DBTYPE.PRIVATE_NOT_INITIALIZED)) {
            if (!coverUrl.isEmpty()) {
                sendLoadingProgressMetadata();
                return false;
            }
        }

        String[] _uridata = uri.split(":");
        // For an album URI, index 2 is the album id; for spotify:user:U:playlist:P, index 2 is U
        // and index 4 is P.
        if (_uridata[1].equals("album")) {
            AudiBookManager.getAudelia().getManager().getSpotify().getAlbum(_uridata[2], new Callback<Album>() {

                @Override
                public void success(Album album, Response response) {

                    try {
                        name = album.name;
                        coverUrl = album.images.get(0).url;
                        authorName = album.artists.get(0).name;
                        authorSID = album.artists.get(0).id;

                        // Only a book that already has a mybooks row is updated on disk; otherwise
                        // the fetched values live only in this object.
                        if (!(privateid == -1)) updateInfo();


                    } catch (Exception ex) {
                        // Reached when a list is empty, such as an album without images or
                        // artists.
                        name = "[INVALID ALBUM]";
                        duration = -1;
                    }
                    sendLoadingProgressMetadata();
                }

                @Override
                public void failure(RetrofitError error) {
                    name = "[NETWORK OR SPOTIFY ERROR]";
                    duration = -1;
                    sendLoadingProgressMetadata();
                }
            });

        } else {
            AudiBookManager.getAudelia().getManager().getSpotify().getPlaylist(_uridata[2], _uridata[4], new Callback<Playlist>() {
                @Override
                public void success(Playlist playlist, Response response) {

                    try {
                        name = playlist.name;
                        coverUrl = playlist.images.get(0).url;
                        // The author comes from the second playlist entry, so a playlist with
                        // fewer than two tracks ends in the catch below.
                        authorName = playlist.tracks.items.get(1).track.artists.get(0).name;
                        // The artist URI is stored here, whereas the album branch stores the
                        // artist id.
                        authorSID = playlist.tracks.items.get(1).track.artists.get(0).uri;

                        if (!(privateid == -1)) updateInfo();


                    } catch (Exception ex) {
                        name = "[INVALID PLAYLIST]";
                        duration = -1;
                    }

                    sendLoadingProgressMetadata();
                }

                @Override
                public void failure(RetrofitError error) {
                    name = "[NETWORK OR SPOTIFY ERROR]";
                    duration = -1;

                    sendLoadingProgressMetadata();
                }
            });
        }
        return true;

    }

    public void loadPositions(Cursor cur) {
        // An empty result triggers one download, which stores positions and calls back here. A
        // book of one track stores none, so an empty result after the download gives {0}.
        if (cur.getCount() == 0 && !positionsDownloaded) {   //No stored positions for this book, fetch them again
            Logger.w("ABO", "No positions. Redownloading.");
            cur.close();
            downloadPlaylistPositions();
            return;
        }
        // One slot more than the rows, because the first track's start is implicit: rows 60000 and
        // 120000 give {0,60000,120000}, three tracks.
        this.positions = new long[cur.getCount() + 1];
        this.positions[0] = 0;
        int i = 1;
        while (cur.moveToNext()) {
            positions[i] = cur.getLong(0);
            i++;
        }

        cur.close();
        // position may have been restored before the offsets existed, so the track index is
        // computed again now.
        this.trackIndex = calcTrackIndex(this.position);
        positionsLoaded = true;
    }

    private void updateInfo() {
        ContentValues _cv = new ContentValues();
        _cv.put("name", this.name);
        _cv.put("asid", authorSID);
        _cv.put("aname", authorName);
        _cv.put("coverUrl", coverUrl);
        _cv.put("lang", lang);
        _cv.put("length", duration);

        Audelia audelia = AudiBookManager.getAudelia();
        // Matches the row by uri rather than privateid.
        audelia.getDatabase().update("mybooks", _cv, "uri=?", new String[]{uri});
    }

    public void addToMyBooks(Database _playbackDb) {

        // Both -1 (not found) and -2 (not looked up) fall through and insert.
        if (privateid >= 0) return;   //Return if we are already existing in our private DB

        ContentValues _cv = new ContentValues();
        _cv.put("globalid", globalid);
        _cv.put("uri", uri);
        _cv.put("name", name);
        _cv.put("asid", authorSID);
        _cv.put("aname", authorName);
        _cv.put("length", duration);
        _cv.put("position", position);
        _cv.put("coverUrl", coverUrl);
        _cv.put("lang", lang);

        _playbackDb.insert("mybooks", _cv);
        // The new id is read back by URI and becomes the mbid key for position rows.
        privateid = _playbackDb.qLongValue("SELECT id FROM mybooks WHERE uri = ?", new String[]{uri});
    }

    public String getName() {
        return name;
    }

    public String getUri() {
        return uri;
    }


    public int getTrackIndex() {
        return trackIndex;
    }

    /**
     * Requires positions to be loaded.
     */
    public long getInTrackPosition() {
        return position - positions[trackIndex];
    }

    public void setPosition(long position) {
        if (position < 0) position = 0;
        // Past the end, the position is set one second before the end: with duration 3600000, a
        // request of 3700000 becomes 3599000.
        if (position > duration) {
            Logger.w("ABO", "AudiBook: End of book ");
            position = duration - 1000;
        }
        this.position = position;
        trackIndex = calcTrackIndex(this.position);
    }


    /**
     * The offset is relative to the current track's start, and trackIndex is left unchanged.
     */
    public void setInTrackPosition(long position) {
        this.position = positions[trackIndex] + position;
    }


    /**
     * With positions {0,60000,120000}, 90000 is below the last start; the loop stops at index 2,
     * the first start above it, and returns 1. Any position at or past 120000 returns 2. A
     * one-track book {0} always gives 0.
     */
    private int calcTrackIndex(long position) {
        if (positions == null) return 0;
        if (position < 0) position = 0;
        if (position >= positions[positions.length - 1]) return positions.length - 1;

        for (int i = 0; i <= positions.length; i++) {
            if (positions[i] > position) return i - 1;
        }
        Logger.i("ABO", "calcTrackIndex failed");

        return 0;
    }

    /**
     * On the last track this sends STOP to the player and rewinds to 0; otherwise it jumps to 1 ms
     * past the next track's start.
     */
    public void next() {
        if (trackIndex == positions.length - 1) {
            AudiBookManager.getAudelia().setCmd(Audelia.PLAYBACK_CMD.STOP);
            this.setPosition(0);
            return;
        }
        trackIndex = trackIndex + 1;
        position = positions[trackIndex] + 1;
    }


    private void downloadPlaylistPositions() {

        Logger.i("ABO", "Downloading track positions...");
        positionsDownloaded = true;
        // Shows "5%" before any track is counted.
        sendLoadingProgress(5, 100, duration);
        final String[] _uridata = uri.split(":");

        if (_uridata[1].equals("album")) {
            // Albums come from the online service: the "positions" element holds ms offsets
            // separated by semicolons, and the root "length" attribute holds the total length.
            // Both are stored under privateid, then reloaded through loadPositions.
            AudiBookManager.getOnlineService().load(AudiBookOnline.ACTION.METADATA, "uri=" + this.uri, new AsyncCallbackResult<XMLDocument>() {
                @Override
                public void onResult(XMLDocument xml) {
                    String[] positions = xml.getDocumentElement().getElementsByTagName("positions").item(0).getTextContent().split(";");

                    Database _playbackDb = AudiBookManager.getDatabase();

                    ContentValues _cv = new ContentValues();
                    for (int i = 0; i < positions.length; i++) {
                        _cv.clear();
                        _cv.put("pos", Long.valueOf(positions[i]));
                        _cv.put("mbid", privateid);
                        _playbackDb.insert("mypositions", _cv);
                    }

                    duration = Long.valueOf(xml.getDocumentElement().getAttributes().getNamedItem("length").getNodeValue());
                    ContentValues _lengthValues = new ContentValues();
                    _lengthValues.put("length", duration);
                    Audelia audelia = AudiBookManager.getAudelia();
                    audelia.getDatabase().update("mybooks", _lengthValues, "uri=?", new String[]{uri});

                    Cursor cur = _playbackDb.query("SELECT pos FROM mypositions WHERE mbid =" + privateid + " ORDER BY pos ASC");
                    loadPositions(cur);
                }
            });

            return;
        }


        // Playlists are measured through the Spotify Web API by summing track durations.
        new AsyncCallback<Void, String>(new AsyncCallbackRunnable<Void, String>() {
            @Override
            public Void run(String in) {

                int tracks;

                Playlist playlist = AudiBookManager.getAudelia().getManager().getSpotify().getPlaylist(_uridata[2], _uridata[4]);
                Pager<PlaylistTrack> plt = null;
                tracks = playlist.tracks.total;

                // The total is rebuilt from the track durations, replacing the stored length.
                duration = 0;

                if (coverUrl.isEmpty()) coverUrl = playlist.images.get(0).url;

                Audelia audelia = AudiBookManager.getAudelia();
                Database _playbackDb = audelia.getDatabase();
                ContentValues _cv = new ContentValues();

                // Each running sum is the next track's start. Durations 60000, 60000 and 30000
                // give sums 60000, 120000 and 150000; the first two are stored, the last becomes
                // duration, and loadPositions yields {0,60000,120000}.
                for (int i = 0; i < tracks; ) {

                    Track tr = null;
                    if (plt == null) {
                        // The first 100 tracks come with the playlist object; later ones come from
                        // pages, indexed by i % 100.
                        tr = playlist.tracks.items.get(i % 100).track;
                    } else {
                        tr = plt.items.get(i % 100).track;
                    }
                    duration += tr.duration_ms;

                    i = i + 1;
                    // the playlist is fetched in pages of 100 tracks
                    if (i % 100 == 0) {
                        // Progress is updated once per page: after 100 of 250 tracks it reads
                        // "40%".
                        sendLoadingProgress(i, tracks, duration);

                        Map<String, Object> options = new ArrayMap<String, Object>();
                        options.put("offset", i);
                        options.put("limit", 100);
                        // The next page starts at offset i, which is exactly where the next
                        // iteration's i % 100 index restarts at 0.
                        plt = AudiBookManager.getAudelia().getManager().getSpotify().getPlaylistTracks(_uridata[2], _uridata[4], options);
                    }

                    _cv.clear();
                    _cv.put("pos", duration);
                    _cv.put("mbid", privateid);
                    // The final sum is the book's end, not a track start, so it is not stored.
                    if (i != tracks) _playbackDb.insert("mypositions", _cv);

                }


                ContentValues _lengthValues = new ContentValues();
                _lengthValues.put("length", duration);
                audelia.getDatabase().update("mybooks", _lengthValues, "uri=?", new String[]{uri});

                Cursor cur = _playbackDb.query("SELECT pos FROM mypositions WHERE mbid =" + privateid + " ORDER BY pos ASC");
                loadPositions(cur);

                return null;

            }
        }, null).run(uri);
    }

    /**
     * Sends the app-wide "AudioBookLoadingMetadata" broadcast, using the notification panel's
     * context, so receivers can show name, cover, position and length keyed by uri.
     */
    public void sendLoadingProgressMetadata() {
        Intent _broadcast = new Intent("AudioBookLoadingMetadata");
        _broadcast.putExtra("uri", uri);
        _broadcast.putExtra("name", name);
        _broadcast.putExtra("coverUrl", coverUrl);
        _broadcast.putExtra("position", position);
        _broadcast.putExtra("length", duration);

        NotificationPanel.getContext().sendBroadcast(_broadcast);
    }

    private void sendLoadingProgress(float tracksLoaded, float tracks, long duration) {
        // Float division gives, for example, 5 of 100 as "5%"; "%.0f" rounds to whole percent.
        loadingPerc = String.format("%.0f", ((tracksLoaded / tracks) * 100)) + "%";
    }

}
