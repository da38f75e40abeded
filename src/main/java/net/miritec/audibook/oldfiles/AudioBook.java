package net.miritec.audibook.oldfiles;

import android.content.Intent;
import android.util.ArrayMap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Map;

import kaaes.spotify.webapi.android.SpotifyError;
import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.Playlist;
import kaaes.spotify.webapi.android.models.PlaylistTrack;
import kaaes.spotify.webapi.android.models.Track;

import net.miritec.audibook.AudioBookTrack;
import net.miritec.audibook.Logger;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.notificationbar.NotificationPanel;

import retrofit.RetrofitError;

/**
 * A Spotify playlist. This reads the playlist and creates the tracks. If you
 * want to update the playlist, create a new object.
 */

public class AudioBook {

	private Playlist playlist;
	private boolean finishedLoading;
	public ArrayList<AudioBookTrack> tracks = new ArrayList<AudioBookTrack>();
	private long position;
	private long duration;
	private String name;

	private AudioBookTrack positionTrack;

	/**
	 * Loads and organizes this playlist.
	 * @param uri Spotify-URI of this playlist
	 * @param position Positoin in milliseconds
	 * 
	 * @throws Exception if audelia is not initiated or spotify api fails.
	 */
	public AudioBook(String uri, long position) throws Exception {

		// For "spotify:user:spotify:playlist:xxx", splits[2] is "spotify" and splits[4] is "xxx".
		// A URI with fewer than five parts makes the indexing below throw.
		String[] splits = uri.split(":");

		// A login is requested before throwing, so the caller can try again after it.
		if (AudiBookManager.getAudelia() == null) {
			MainActivity.getActivity().relogin();
			Logger.w("ABO", ("No audlia found"));
			throw new Exception("No audelia");
		} else if (AudiBookManager.getAudelia().getInitiated() == false) {
			MainActivity.getActivity().relogin();
			Logger.w("ABO", "Audelia not initated");
			throw new Exception("Audelia_not_initated");
		}

		try {
			sendLoadingProgress(5, 100, 100);
			playlist = AudiBookManager.getAudelia().getManager().getSpotify().getPlaylist(splits[2], splits[4]);
		} catch (RetrofitError e) {
			// can't handle this quite good.
			SpotifyError.fromRetrofitError(e);

			// lets try again
			try {
				// One retry after a garbage collection. A second failure shows a message and
				// propagates.
				System.gc();
				playlist = AudiBookManager.getAudelia().getManager().getSpotify().getPlaylist(splits[2], splits[4]);
			} catch (Exception tryoncemore) {
				Log.e("ABO", "JsonError, try again failed" + tryoncemore.toString());
				MainActivity.getActivity().showSpotifyProblem(
						"Unknown error. Spotify returned no book information or "
								+ "system is out of memory. Pressing 'Try again' may resolve the problem."
								);
				throw tryoncemore;
			}

		} catch (Exception e) {
			Log.e("ABO", "Could not load audibook, try to relogin...");
			Logger.e(e);
			// Other failures only trigger a relogin when Audelia has lost its initiated state.
			if (AudiBookManager.getAudelia().getInitiated() == false) {
				MainActivity.getActivity().relogin();
			}
			throw e;
		}
		sendLoadingProgressMetadata();

		tracks = new ArrayList<AudioBookTrack>();

		duration = 0;

		name = playlist.name;
		Pager<PlaylistTrack> currentTrackPager = null;

		// Tracks arrive in pages of 100, and i % 100 indexes into the current page. For example, i
		// = 250 reads item 50 of the page fetched at offset 200.
		for (int i = 0; i < playlist.tracks.total; i++) {

			Track track;
			// From main playlist
			if (currentTrackPager == null) {

				track = playlist.tracks.items.get(i % 100).track;

			} else {
				track = currentTrackPager.items.get(i % 100).track;
			}
			// Each track starts at the sum of all earlier durations. With tracks of 3000 and 5000
			// ms, the second starts at 3000.
			tracks.add(new AudioBookTrack(track, duration, i));

			duration += track.duration_ms;

			// A new page is requested after every full hundred, including when i + 1 already
			// equals the total.
			if ((i + 1) % 100 == 0) {

				sendLoadingProgress(i + 1, playlist.tracks.total, duration);

				Map<String, Object> options = new ArrayMap<String, Object>();
				options.put("offset", (i + 1));
				options.put("limit", 100);

				// more than 100 tracks?
				try {
					currentTrackPager = AudiBookManager.getAudelia().getManager().getSpotify().getPlaylistTracks(splits[2], splits[4],
							options);
				} catch (RetrofitError e) {
					// can't handle this quite good.
					System.gc();
					try {
						currentTrackPager = AudiBookManager.getAudelia().getManager().getSpotify().getPlaylistTracks(splits[2],
								splits[4], options);
					} catch (Exception tryoncemore) {

						MainActivity.getActivity().showSpotifyProblem(
								"Unknown error. Spotify returned no book information or your device is out of "
										+ "resources (OUT_OF_MEMORY). Please try again later. ");

						throw tryoncemore;
					}

				} catch (Exception e) {
					MainActivity.getActivity().showSpotifyProblem(
							"Unknown error. Spotify returned no book information. Please try again later. " + e.toString());
					throw e;
				}

			}
		}

		// Runs only after all tracks are built. An empty playlist makes getTrack throw here.
		setPosition(position);
		sendLoadingProgress(playlist.tracks.total, playlist.tracks.total, duration);

		// Only set once every page has loaded without an exception.
		finishedLoading = true;

	}


	
	/**
	 * Sends metadata to GUI.
	 */
	public void sendLoadingProgressMetadata() {
		Intent intent = new Intent("AudioBookLoadingMetadata");
		if(playlist == null) {
			
			return;
		}
		intent.putExtra("uri", playlist.uri);
		intent.putExtra("name", playlist.name);
		// Needs at least one playlist image.
		intent.putExtra("coverUrl", playlist.images.get(0).url);
		
		NotificationPanel.getContext().sendBroadcast(intent);
	}

	private void sendLoadingProgress(int loaded, int total, long duration) {

		// Progress is not broadcast until the playlist has been loaded.
		if(playlist == null) {
			
			return;
		}
		Intent intent = new Intent("AudioBookLoadingProgress");
		intent.putExtra("uri", playlist.uri);
		intent.putExtra("progress", loaded);
		intent.putExtra("total", total);
		intent.putExtra("length", duration);
		// get context
		NotificationPanel.getContext().sendBroadcast(intent);
	}

	/**
	 * Sets an absolute position.
	 * 
	 * @param position
	 *            Position in the playlist in milliseconds
	 */
	public void setPosition(long position) {
		this.position = position;
		positionTrack = getTrack(position);
	}

	/**
	 * 
	 * @return In-track-position in milliseconds
	 */
	public long getInTrackPosition() {

		// For example, position 5000 in a track starting at 3000 gives 2000.
		return position - positionTrack.position;
	}

	private AudioBookTrack getTrack(long position) {

		// Returns the last track whose start is not after the position. With starts 0, 3000 and
		// 8000, position 5000 gives the second track. Negative positions map to the first track,
		// and positions past the end map to the last.
		for (int i = 0; i < (tracks.size() - 1); i++) {

			if (position < tracks.get(i + 1).position) {
				return tracks.get(i);
			}
		}
		return tracks.get(tracks.size() - 1);
	}

	/**
	 * Returns the Spotify URI for current track.
	 * 
	 * @return Spotify URI such as
	 *         "spotify:track:7MXVkk9YMctZqd1Srtv4MB"
	 */
	public String getTrackUri() {
		return positionTrack.track.uri;
	}

	/**
	 * 
	 * @return Are the following tracks still on the playlist?
	 */
	public boolean hasNext() {
		// index equals the list position, because tracks are added in order with index i.
		return ((positionTrack.index + 1) < tracks.size());
	}

	/**
	 * 
	 * @return the URI of the following track. "" if no such track exists.
	 */
	public String getNextTrackUri() {
		if (hasNext()) {
			return tracks.get(positionTrack.index + 1).track.uri;
		} else {
			return ("");
		}

	}

	/**
	 * 
	 * @return AudiBookTrack object of the following track. First track if no
	 *         such track exists.
	 */
	public AudioBookTrack getNext() {
		if (hasNext()) {
			return tracks.get(positionTrack.index + 1);
		} else {
			Logger.w("ABO", ("Warning getNext() called on end of playlist. Returned first."));

			return tracks.get(0);
		}

	}

	/**
	 * Jumps to the next track.
	 */
	public void next() {
		positionTrack = getNext();
		// At the end of the playlist this wraps to the start of the first track.
		position = positionTrack.position;
	}

	/**
	 * 
	 * @return Overall position in milliseconds
	 */
	public long getPosition() {
		return position;
	}

	/**
	 * @return Spotify-URI of this playlist such as
	 *         "spotify:user:spotify:playlist:xxxdeavxgblahdee1xxx"
	 */
	public String getUri() {
		return playlist.uri;
	}

	/**
	 * @param inTrackTime
	 *            In-track Time in milliseconds
	 */
	public void setInTrackPosition(long inTrackTime) {
		// The resulting position may fall in another track; setPosition recomputes positionTrack.
		setPosition(positionTrack.position + inTrackTime);

	}

	/**
	 * @return Name of the playlist
	 */
	public String getTitle() {

		return name;
	}

	public String getCoverURI() {
		// Taken from the first track's album, not from the playlist images used in the metadata
		// broadcast.
		return playlist.tracks.items.get(0).track.album.images.get(0).url;
	}

	/**
	 * 
	 * @return Combined length of all tracks in milliseconds
	 */
	public long getLength() {
		return duration;
	}

	/**
	 * Skips next possible frame.
	 */
	public void skipFrame() {
		// Moves forward by one millisecond.
		setPosition(getPosition() + 1);

	}

	/**
	 * Searches for the track with the given name and positions inside it.
	 * 
	 * @param uri
	 *            Name of the track
	 * @param offset
	 *            In-track position in milliseconds; ignored unless above 1000
	 */
	public void findInTrackPosition(String uri, long offset) {

		if (offset > 1000) {
			try {
				// An unknown name resolves to index 0, so the offset is then applied from the
				// first track.
				setPosition(tracks.get(getTrackIndexByName(uri)).position + offset);
			} catch (Exception e) {
				Log.e("ABO", ("findInTrackPosition() failed. " + uri + ": " + positionTrack.track.name));
			}
		}
	}

	/**
	 * 
	 * @param name of a track
	 * @return track with given name in this audiobook. <index=0> if not found.
	 */
	public int getTrackIndexByName(String name) {
		/**
		 * Check the current track and its neighbours first.
		 */
		if (positionTrack.track.name.equals(name)) {
			// The current track and its neighbours are checked first, so when several tracks share
			// a name, a nearby one is preferred over the first in the list.
			return positionTrack.index;
		} else if (hasNext() && tracks.get(positionTrack.index+1).track.name.equals(name)) {
			return positionTrack.index+1;
		} else if (positionTrack.index > 0 && tracks.get(positionTrack.index-1).track.name.equals(name)) {
			return positionTrack.index-1;
		}
		
		for (AudioBookTrack t : tracks) {

			if (t.track.name.equals(name)) {
				return t.index;
			}
		}

		Logger.i("ABO", ("getTrackIndexByName() found no track"));
		
		// 0 is also a valid index, so "not found" cannot be told apart from a match on the first
		// track.
		return 0;
	}

	/**
	 * 
	 * @return Name of current track
	 */
	public String getTrackName() {

		return positionTrack.track.name;
	}

	/**
	 * 
	 * @return Name of the folloging track. "" if no such track exist.
	 */
	public String getNextTrackName() {
		if (hasNext()) {
			return tracks.get(positionTrack.index + 1).track.name;
		} else {
			return ("");
		}
	}

	public int getTrackIndex() {

		return positionTrack.index;
	}


}
