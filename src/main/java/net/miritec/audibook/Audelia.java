/*
 * Runs audiobook playback on a background daemon thread over the Spotify player held by
 * SpotifyManager. run() opens the local database, shows the welcome screen or the login, and then
 * polls in a loop. Before login the loop only waits. After login it runs tasks queued by loadBook,
 * carries out the one pending PLAYBACK_CMD, and swaps in a book once its positions have loaded. It
 * also saves progress, retries stalled playback and broadcasts an "UpdatePlaybackState" intent on
 * each pass. Public methods such as togglePlaying and seekTo only record cmd, and the loop acts on
 * it during its next pass. The static getDatabase and getDatabaseGlobal copy packaged raw files
 * into app storage once and cache the opened Database objects.
 */
package net.miritec.audibook;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.spotify.sdk.android.player.Connectivity;
import com.spotify.sdk.android.player.Metadata;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicBoolean;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.notificationbar.NotificationPanel;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.oldfiles.AudioBookNew;
import net.miritec.audibook.sleeptimer.InactivityCheck;

/**
 * Thread whose run loop is the only code in this class that starts, pauses or seeks the player;
 * the other public methods set flags, cmd or queued tasks for it to pick up.
 */
public class Audelia extends Thread{

	/**
	 * The loop runs while this is true; finish, kill, requireActivity, the welcome path and the
	 * exception handler all clear it.
	 */
	private AtomicBoolean running = new AtomicBoolean(false);
	private SpotifyManager spotifyManager;
	/**
	 * Tasks run in last-in, first-out order because this is a Stack, and they only run once
	 * initiated is true.
	 */
	private Stack<Runnable> queue = new Stack<>();
	/**
	 * Becomes true when a login is first seen and false again on logout or lost login, so the loop
	 * goes back to waiting for a login.
	 */
	private AtomicBoolean initiated = new AtomicBoolean(false);
	private AtomicBoolean playing = new AtomicBoolean();
	private String locker;
	/**
	 * Book whose positions are still being requested; while it is non-null, PLAY is deferred and
	 * broadcasts show the loading form.
	 */
	private AudioBookNew openBook;
	private String queuedUri = "";
	/**
	 * When set, the loop starts playback as soon as openBook becomes loadedBook.
	 */
	private boolean playOnLoad;
	private AudioBookNew loadedBook;
	private boolean showDialog;
	/**
	 * Book position in ms at the last save or seek; the periodic save fires once playback is more
	 * than 14000 ms past it.
	 */
	private long lastSave = 0;
	
	/**
	 * running is set before start(), so isRunning already reports true before run begins; as a
	 * daemon the thread does not keep the process alive.
	 */
	public Audelia(){
		super();
		running.set(true);
		setDaemon(true);
		setName("Audelia Worker Thread");
	}
	
	public boolean isRunning() {
		return running.get();
	}
	
	/**
	 * Also returns true for a thread that has not started yet, as long as running is set and
	 * initiated is still false.
	 */
	public boolean isValidRunning(){
		if (running == null){ return false; }
		if (!running.get()) {return false; }
		if (!isAlive() && initiated.get()) { return false; }
		if (running.get() == false && initiated.get() == true) {return false;}
		return true;
	}
	
	/**
	 * Setting false makes the next loop pass take the login branch again; playing is always
	 * cleared.
	 */
	public void setInitiated(boolean v){
		initiated.set(v);
		playing.set(false);
	}

	public boolean getInitiated(){
		return initiated.get();
	}

	public void setShowDialog(boolean b) {
		 showDialog = b;
	}
	
	/**
	 * Only one command is pending at a time; after each pass the loop resets it to NULL, except
	 * RELOAD, which becomes PLAY.
	 */
	public enum PLAYBACK_CMD {
		NULL, PLAY, STOP, SEEK_RIGHT, SEEK_LEFT, SEEK_RIGHT2, SEEK_LEFT2, WELCOME, SEEK_TO, RELOAD 
	}
	
	/**
	 * The ordinal is broadcast as the "state" extra, so reordering these constants changes the
	 * numbers that receivers see.
	 */
	public enum AUDELIA_STATE {
		INIT, WELCOME, LOGIN_CALLED, READY, PLAYING, STOPPED, NO_LOGIN, NO_CONNECTION, PERMISSION_LOST
	}
	
	private PLAYBACK_CMD cmd = PLAYBACK_CMD.NULL;
	private AtomicBoolean fileLock = new AtomicBoolean();
	private AUDELIA_STATE state = AUDELIA_STATE.INIT;
	private String openingBookUri = "";
	/**
	 * Start time of the stall currently being timed; 0 means no stall is being timed.
	 */
	private long notPlayingTime;
	/**
	 * Stall retry multiplier: it goes 1, 4, 16 and is set back to 0 when the loop gives up with
	 * STOP.
	 */
	private int repairTry;
	/**
	 * Static, so a worker created later in the same process skips the welcome screen even if the
	 * setting is still unset.
	 */
	private static boolean doingWelcome = false;
	private InactivityCheck inactivityCheck;
	
	private void setState(AUDELIA_STATE s){
		state = s;
	}

	/**
	 * Overwrites any command the loop has not handled yet.
	 */
	public void setCmd(PLAYBACK_CMD cmd) {
		this.cmd = cmd;
	}
	
	/**
	 * interrupt() wakes the loop from its sleep, so it sees running as false without waiting out
	 * the delay.
	 */
	public void finish(){
		running.set(false);
		interrupt();
	}

	public AudioBookNew getLoadedBook() {
		return this.loadedBook;
	}

	public void relogin() {
		getManager().openLoginWindow();
	}
	
	/**
	 * Login state is cleared before the player logs out, so the loop does not keep polling a
	 * logged-out player as if it were initiated.
	 */
	public void logout() {
		Logger.i("Logout called.");
		playing.set(false);
		initiated.set(false);
		spotifyManager.mPlayer.logout();
		// this worker ends; the new one asks for the login
		finish();
		AudiBookManager.restartShowingDialog();
	}

	private static Database db;

	public void run(){
		try {
			running.set(true);
			log("Audelia starting...");

			// Created first because sendPlaybackInfo and the login calls below dereference
			// spotifyManager.
			spotifyManager = new SpotifyManager(this);
			
			if (getDatabase().isInitiated() == false){
				// An older save.xml library is imported instead of a new uid, then removed.
				if (AudiBookManager.hasSaveFile()) {
					XMLDocument save = new XMLDocument("save.xml");
					save.initSaveFile();
					db.updateFromXML(save);
					AudiBookManager.deleteFileWithoutError("save.xml");
				} else {
					db.init();
				}
			}

			AudiBookManager.getOnlineService().loginAndCheckForMessages(getDatabase());

			notPlayingTime = System.currentTimeMillis();
			
			// Must exist before the first sendPlaybackInfo call, which reads inactivityCheck
			// unconditionally.
			inactivityCheck = new InactivityCheck(MainActivity.getActivity(), getDatabase());
			
			//Welcome dialog
			if (getDatabase().getLongSetting("welcome") <= 0 && doingWelcome == false){

				// This worker ends here with running cleared; the welcome activity takes over.
				setState(AUDELIA_STATE.WELCOME);
				
				running.set(false);
				doingWelcome = true;
				MainActivity activity = requireActivity();
				if (activity != null) activity.showWelcomeActivity();
				
				return;
			}

			setState(AUDELIA_STATE.LOGIN_CALLED);
			// With state LOGIN_CALLED and no login yet, this broadcast carries "Authenticating
			// with Spotify".
			sendPlaybackInfo(null, null);
			

			if (showDialog){
				spotifyManager.openLoginWindow(true);
				showDialog = false;
			} else {
				spotifyManager.openLoginWindow();
			}
			
			log("Audelia running...");
			
			while(running.get()){

				if (!initiated.get()){

					// While not logged in, every pass asks the activity to show the Spotify
					// problem view.
					if (spotifyManager.isLoggedIn()){
						log("Login succeeded, trying to open last book...");
						initiated.set(true);

						setState(AUDELIA_STATE.READY);
						
						// A gone activity ends this worker; requireActivity starts the app again.
						MainActivity activity = requireActivity();
						// continue returns to the while test, which now fails because
						// requireActivity cleared running.
						if (activity == null) continue;

						if (ProgressManager.hasLast(getDatabase())) {
							// Only queues the load; the book is opened by queued work and swapped
							// in on later passes.
							loadBook(ProgressManager.getLastProgressUri(getDatabase()));
							activity.showPlayer();
						} else {
							activity.showGallery();
						}
					} else {
						tryShowProblem();
					}
					
				} else {

					// Queued tasks run on this thread, so openBook and cmd are changed here
					// between command handling; a failing task is logged and the rest still run.
					while (!queue.empty()) {
						try {
							queue.pop().run();
						} catch(Exception e) {
							Logger.e(e);
						}
					}
					
					// Commands that arrive while no book is loaded are still reset below, so they
					// are dropped.
					if (loadedBook != null) {
						switch(cmd) {
								
							case STOP:
	
								setState(AUDELIA_STATE.STOPPED);
								
								if (playing.get()) {
	
									// Saved 500 ms before the stop point, so resuming replays a
									// little: stopping at 125000 ms saves 124500.
									ProgressManager.putProgress(
											loadedBook.getUri(),
											loadedBook.getPosition() - 500,
											getDatabase());
	
									lastSave = loadedBook.getPosition();
									
									Logger.i("Cmd: Stop called.");
									playing.set(false);
									
									spotifyManager.pause();
								}
	
								playOnLoad = false;
	
								break;
	
							case PLAY:
	
								if (!playing.get()) {
	
									// A PLAY that arrives while a book is opening is remembered in
									// playOnLoad and carried out after the swap.
									if (openBook != null) {
										playOnLoad = true;
										break;
									}
	
									playing.set(true);
									spotifyManager.resume(loadedBook);
								}
	
								break;
	
							case SEEK_LEFT:
	
								log("SeekLeft");
								// Jumps 30000 ms back, while SEEK_RIGHT jumps 20000 ms forward;
								// pausing and then playing restarts the player at the new
								// position.
								loadedBook.setPosition(loadedBook.getPosition()
										- 30000);
								
								lastSave = loadedBook.getPosition();
								
								if (playing.get())
									spotifyManager.pause();
	
								if (playing.get())
									spotifyManager.play(loadedBook);
	
								sendPlaybackInfo(loadedBook, null);
	
								break;
	
							case SEEK_LEFT2:
	
								log("SeekLeft2");
	
								// Differs from SEEK_LEFT only in moving with back() instead of a
								// fixed offset.
								loadedBook.back();
								lastSave = loadedBook.getPosition();
								
								if (playing.get()) spotifyManager.pause();
	
								if (playing.get()) spotifyManager.play(loadedBook);
	
								sendPlaybackInfo(loadedBook,null);
	
								break;
	
							case SEEK_RIGHT:
	
								log("SeekRight");
								loadedBook.setPosition(loadedBook.getPosition()
										+ 20000);
	
								lastSave = loadedBook.getPosition();
	
								if (playing.get()) spotifyManager.play(loadedBook);
	
								sendPlaybackInfo(loadedBook,null);
	
								break;
	
							case SEEK_RIGHT2:
	
								log("SeekRight2");
								loadedBook.next();
	
								lastSave = loadedBook.getPosition();
								
								if (playing.get())
									spotifyManager.play(loadedBook);
	
								sendPlaybackInfo(loadedBook,null);
	
								break;
								
							case SEEK_TO:
	
								// seekTo() stores the target before it sets cmd, so this pass
								// reads the new value.
								loadedBook.setPosition(seekTo);
	
								lastSave = loadedBook.getPosition();
								
								if (playing.get())
									spotifyManager.play(loadedBook);
	
								sendPlaybackInfo(loadedBook,null);
	
								break;
								
							case RELOAD:
	
								Logger.i("CmdReload called.");
								
								// Pauses only; because cmd then becomes PLAY, the next pass finds
								// playing false and calls resume(loadedBook).
								if (playing.get()) {
	
									playing.set(false);
									spotifyManager.pause();
								}
	
								playOnLoad = false;
	
								break;
						}
					}

					if (cmd != PLAYBACK_CMD.RELOAD) {
						cmd = PLAYBACK_CMD.NULL;
					} else {
						cmd = PLAYBACK_CMD.PLAY;
						//reloaded; finish() may interrupt this pause as it does the loop's sleep
						try {
							Thread.sleep(250);
						} catch (InterruptedException e) {
							//interrupted
						}
					}
					
					
					// The swap waits until positions have arrived. The book is then marked shown
					// in mybooks, its progress is saved and an analytics event is logged.
					if (openBook != null && openBook.hasPositions()) {
							
						log("Book loaded. Starting.");
						openingBookUri = "";
						
						loadedBook = openBook;
						openBook = null;
						
						//mark book as opened
						ContentValues values = new ContentValues();
						values.put("show", 1);
						getDatabase().update("mybooks", values, "uri=?", new String[]{loadedBook.getUri()});
			
						
						sendPlaybackInfo(loadedBook, null);
						
						ProgressManager.putProgress(loadedBook.getUri(), loadedBook.getPosition(), getDatabase());
						
						Bundle bundle = new Bundle();
						bundle.putString("name", loadedBook.getName());
						bundle.putString("uri", loadedBook.getUri());
						bundle.putLong("pos", loadedBook.getPosition());
						
						getFirebase().logEvent("loaded_book", bundle);
						
						if (playOnLoad) {
							playOnLoad = false;
							playing.set(true);
							spotifyManager.play(loadedBook);
						}
							
					}
					
					// Losing the login sends the loop back to the not-initiated branch and reopens
					// the login window.
					if (!spotifyManager.isLoggedIn()){

						logw("Lost login...");
						
						setState(AUDELIA_STATE.NO_LOGIN);
						
						initiated.set(false);
						spotifyManager.openLoginWindow();
					}

					
					// Monitoring only runs while playing and no other book is opening.
					if (playing.get() && initiated.get() && openBook == null) {
						
						//GETTING INFO

						if (lastInfoRequestBook != loadedBook && spotifyManager.mPlayer.getPlaybackState().positionMs > 1000*2) {
							// Extra playlist info is requested once per loaded book (compared by
							// identity), after the player is more than 2000 ms into the track.
							lastInfoRequestBook = loadedBook;
							AudiBookManager.getOnlineService().getAdditionalPlaylistInfo(loadedBook.getUri(), loadedBook.getTrackIndex());
						}

						
						if (spotifyManager.mPlayer.getPlaybackState().isPlaying) {
							
							setState(AUDELIA_STATE.PLAYING);
							
							log("pos:" + spotifyManager.mPlayer.getPlaybackState().positionMs
									+ " in BookTrack "
									+ loadedBook.getInTrackPosition()
									+ " in Book: "
									+ loadedBook.getPosition() + " - "
									+ formatTime(loadedBook.getPosition())
									+ " - playing = "
									+ spotifyManager.mPlayer.getPlaybackState().isPlaying);
	
							
							
							//SAVE TRACK
							if (loadedBook.getPosition() > lastSave + 14000) {
								
								// Saves 4000 ms back: if lastSave is 60000 and the position
								// reaches 74001, 70001 is saved and lastSave becomes 74001.
								ProgressManager.putProgress(loadedBook.getUri(), loadedBook.getPosition() - 4000, getDatabase());
								lastSave = loadedBook.getPosition();
								
							}
	
							// The in-track position only moves forward, and it is not updated
							// while a track change is in progress.
							if ( !spotifyManager.isChanging() &&
									spotifyManager.mPlayer.getPlaybackState().positionMs >= loadedBook
											.getInTrackPosition()) {
								loadedBook
										.setInTrackPosition(spotifyManager.mPlayer.getPlaybackState().positionMs);
								
							}
							
							//catch skipper errors
							if (spotifyManager.mPlayer.getPlaybackState().positionMs == 0 && lastPositionMs == 0
									&& !spotifyManager.isChanging()
									){
								
								//End of file
								if (loadedBook.getInTrackPosition() > 5 * 1000) {
									// Two polls in a row at 0 ms with no change in progress mean
									// the player is stuck; more than 5000 ms already played in the
									// track counts as the end of the file.
									log("Next file queued by skipper");
									loadedBook.next();

								}
								
								// Runs on every stuck detection, whether or not next() was called.
								spotifyManager.skipFrame(loadedBook);
								
							}
							
			
						}

						
						//NOT PLAYING -> RELOAD
						
						if (lastPositionMs == spotifyManager.mPlayer.getPlaybackState().positionMs && spotifyManager.mPlayer.getPlaybackState().positionMs != 0) {
							
							// notPlayingTime 0 or repairTry 0 (none yet, or the last one ended in
							// STOP) means no stall is being timed, so the first stalled poll starts
							// the clock and the retry counter.
							if (notPlayingTime == 0 || repairTry == 0) {
								// A stall is the same non-zero position on two polls in a row; the
								// first stalled poll starts the clock.
								notPlayingTime = System.currentTimeMillis();
								repairTry = 1;
							}

							//retry with growing delay, then stop
							if (System.currentTimeMillis() - notPlayingTime > repairTry * 2000) {
								
								// Retries come after more than 2000, 8000 and 32000 ms from the
								// start of the stall (repairTry 1, 4, 16); the first two call
								// resume, and the third issues STOP and sets repairTry to 0.
								try {
									if (spotifyManager.getNetworkConnectivity(NotificationPanel.getContext()).equals(Connectivity.OFFLINE)) {
									}
								} catch (Exception e1) {
									log("GetNetworkConnectivity failed");
									//No network
								}
								
								// Once NO_CONNECTION is set, stalls get no further retries and no
								// STOP.
								if (state != AUDELIA_STATE.NO_CONNECTION) {
									if (repairTry <= 4 && state != AUDELIA_STATE.NO_CONNECTION){
										repairTry *= 4;
										
										spotifyManager.resume(loadedBook);
										
									} else {
										
										setCmd(PLAYBACK_CMD.STOP);
										
										repairTry = 0;
										//get info
										
										try {
											// An offline result or a failing connectivity query
											// both mark the state as NO_CONNECTION.
											if (spotifyManager.getNetworkConnectivity(NotificationPanel.getContext()).equals(Connectivity.OFFLINE)){
												setOffline();
											}
										} catch (Exception e) {
											log("GetNetworkConnectivity failed");
											//No network
											setOffline();
										}
		
												
									}
								}								
							}
						
						} else {
							// Any movement of the position, or a position of 0, ends the current
							// stall timing.
							notPlayingTime = 0;
						}
						
						// Stored for the stall and stuck checks on the next pass.
						lastPositionMs = spotifyManager.mPlayer.getPlaybackState().positionMs;

						
					}
					
					// Broadcast on every initiated pass, so the UI refreshes at the loop's polling
					// rate.
					sendPlaybackInfo(loadedBook, null);
				}
				
			
				//CHECK				
				if (inactivityCheck.isActive()) {
					if (inactivityCheck.check() < 0) {
						inactivityCheck.stop();
						
						playing.set(false);
						spotifyManager.pause();
						log("InactivityStop");
					}
				}
			
				// Polls every 750 ms while playing and every 250 ms otherwise; an interrupt from
				// finish cuts the wait short.
				try {
					if (playing.get()){
						sleep(750);
					} else {
						sleep(250);
					}
				} catch (InterruptedException e) {
					//interrupted
				}
			}
			
			log("Audelia shutdown. Bye.");
			
			if (spotifyManager != null) {
				spotifyManager.finish();
			}
			
		} catch(Exception e) {
			// Any exception ends the worker: the loop flag is cleared, the player is finished and
			// an error is shown if an activity still exists.
			Logger.w("ABO", "Audelia exception shutdown.");
			running.set(false);
			Logger.e(e);
			
			if (spotifyManager != null)
				spotifyManager.finish();
			
			MainActivity activity = getActivityIfExists();
			if (activity != null) activity.showSpotifyProblem("Unexpected Error. Please send error report!");
		}
	}

	/**
	 * Book that extra info was last requested for, compared by reference.
	 */
	private AudioBookNew lastInfoRequestBook;
	/**
	 * Player position seen on the previous monitoring pass, in ms.
	 */
	private long lastPositionMs;
	/**
	 * Target position for SEEK_TO, written by seekTo().
	 */
	private long seekTo;
	
	/**
	 * Only clears playing, which stops the loop's monitoring and stall checks.
	 */
	public void endOfAlbum() {
		Logger.i("EndOfAlbum");
		
		playing.set(false);
		
	}
	
	/**
	 * Returns the cached instance after the first success. On the first call it copies the raw
	 * base resource into audibook.bks if that file is missing, then opens it and increments the
	 * "opened" setting; any exception returns null.
	 */
	public static Database getDatabase() {
		
		try {

			if (db != null) {
				return db;
			}
			
			if (!AudiBookManager.hasDatabaseFile()) {
				
				//create
				
				InputStream in = MainActivity.getActivity().getResources().openRawResource(R.raw.base);
				FileOutputStream out = MainActivity.getActivity().openFileOutput("audibook.bks", Context.MODE_PRIVATE);
				   

				int bytesRead;
				byte[] bytesBuffer = new byte[4096];
				// read returns -1 at end of stream, and only bytesRead bytes are written, so a
				// last partial chunk is copied correctly.
				while ((bytesRead = in.read(bytesBuffer)) != -1){
				     out.write(bytesBuffer, 0, bytesRead);
				}
				    in.close();
				    out.close();
				    
				Logger.i("ABO", "Database file created from base.");
			}
			

			db = new Database(MainActivity.getActivity().getFilesDir().getAbsolutePath() + File.separator + "audibook.bks");	
			
			Logger.i("ABO", "Database loaded. Created: " + db.getDateStringSetting("created") 
					+ " Updated:" + db.getDateStringSetting("updated")
					+ " OpenedTimes: " + db.incAndGetLongSetting("opened"));
			
			return db;
			
		} catch(Exception e) {
			Logger.e(e);
			
			return null;
		}
	}

	private static Database dbGlobal;

	
	/**
	 * Same lazy copy and open as getDatabase, but for audibook_global.bks. If the resource string
	 * newest_created is larger than the file's "updated" setting, the file is closed, deleted and
	 * rebuilt by a recursive call.
	 */
	public static Database getDatabaseGlobal() {
		
		try {

			if (dbGlobal != null) {
				return dbGlobal;
			}
			
			if (!AudiBookManager.hasGlobalDatabaseFile()) {
				
				//create
				
				InputStream in = MainActivity.getActivity().getResources().openRawResource(R.raw.global);
				FileOutputStream out = MainActivity.getActivity().openFileOutput("audibook_global.bks", Context.MODE_PRIVATE);
				   

				int bytesRead;
				byte[] bytesBuffer = new byte[4096];
				while ((bytesRead = in.read(bytesBuffer)) != -1){
				     out.write(bytesBuffer, 0, bytesRead);
				}
				    in.close();
				    out.close();
				    
				Logger.i("ABO", "Global database file created from base.");
			}
			

			dbGlobal = new Database(MainActivity.getActivity().getFilesDir().getAbsolutePath() + File.separator + "audibook_global.bks");
			
			//Check for new version
			Long newestVersion = Long.valueOf(MainActivity.getActivity().getResources().getString(R.string.newest_created));
			// A newest_created string that is not numeric throws from Long.valueOf, and the catch
			// below returns null.
			Long currentVersion = dbGlobal.getLongSetting("updated");
			
			if (newestVersion > currentVersion) {
				Logger.i("ABO", "Found new version, updating database...");
				
				dbGlobal.close();
				AudiBookManager.deleteFileWithoutError("audibook_global.bks");
				dbGlobal = null;
				return getDatabaseGlobal();
				
			} else {
				Logger.i("ABO", "Database global is up to date.");
			}
			
			
			Logger.i("ABO", "Database global loaded. Created: " + dbGlobal.getDateStringSetting("created") 
					+ " Updated:" + dbGlobal.getDateStringSetting("updated")
					+ " OpenedTimes: " + dbGlobal.incAndGetLongSetting("opened"));
			
			return dbGlobal;
			
		} catch(Exception e) {
			Logger.e(e);
			
			return null;
		}
	}

	/**
	 * Copies the books, authors and positions tables of the packaged base into the cached db,
	 * replacing all of their rows, then copies its "updated" setting; db must already be open.
	 */
	private static void updateDatabase() {
		
		try {
			
			AudiBookManager.deleteFileWithoutError("update.bks");
			
			InputStream in = MainActivity.getActivity().getResources().openRawResource(R.raw.base);
			FileOutputStream out = MainActivity.getActivity().openFileOutput("update.bks", Context.MODE_PRIVATE);
			   

			int bytesRead;
			byte[] bytesBuffer = new byte[4096];
			while ((bytesRead = in.read(bytesBuffer)) != -1){
			     out.write(bytesBuffer, 0, bytesRead);
			}
			    in.close();
			    out.close();
			
			Database update = new Database(MainActivity.getActivity().getFilesDir().getAbsolutePath() + File.separator + "update.bks");
			
			// The deletes and inserts of all three tables commit together at
			// setTransactionSuccessful and endTransaction.
			db.getSQLiteDatabase().beginTransaction();

			
	        // One compiled statement is rebound for each row; the bind indexes start at 1 and
	        // follow the column order of the matching SELECT.
	        SQLiteStatement stmt = db.getSQLiteDatabase().compileStatement("INSERT INTO books (type, uri, name,aid, cid,length,coverUrl, c_order) VALUES (?,?,?,?,?,?,?,?)");


	        db.exec("DELETE FROM books WHERE 1");
			Cursor cursor = update.query("SELECT type, uri, name,aid, cid,length,coverUrl, c_order FROM books");
			while (cursor.moveToNext()) {

		        stmt.bindLong(1, cursor.getLong(0));
		        stmt.bindString(2, cursor.getString(1));
		        stmt.bindString(3, cursor.getString(2));
		        stmt.bindLong(4, cursor.getLong(3));
		        stmt.bindLong(5, cursor.getLong(4));
		        stmt.bindLong(6, cursor.getLong(5));
		        stmt.bindString(7, cursor.getString(6));
		        stmt.bindLong(8, cursor.getLong(7));
		        stmt.executeInsert();
			}
			cursor.close();
			
	        SQLiteStatement stmtAuthors = db.getSQLiteDatabase().compileStatement("INSERT INTO authors (name, spotify_id, coverUrl) VALUES (?,?,?)");


	        db.exec("DELETE FROM authors WHERE 1");
			Cursor cursorAuthors = update.query("SELECT name, spotify_id, coverUrl FROM authors");
			while (cursorAuthors.moveToNext()) {

				stmtAuthors.bindString(1, cursorAuthors.getString(0));
				stmtAuthors.bindString(2, cursorAuthors.getString(1));
				stmtAuthors.bindString(3, cursorAuthors.getString(2));
				stmtAuthors.executeInsert();
			}
			cursorAuthors.close();
			
	        SQLiteStatement stmtPositions = db.getSQLiteDatabase().compileStatement("INSERT INTO positions (bid, pos) VALUES (?,?)");


	        db.exec("DELETE FROM positions WHERE 1");
			Cursor cursorPositions = update.query("SELECT bid,pos FROM positions");
			while (cursorPositions.moveToNext()) {

				stmtPositions.bindLong(1, cursorPositions.getLong(0));
				stmtPositions.bindLong(2, cursorPositions.getLong(1));
				stmtPositions.executeInsert();
			}
			cursorPositions.close();
			
			
			Logger.i("ABO", "Saving changes...");
			db.getSQLiteDatabase().setTransactionSuccessful();
			db.getSQLiteDatabase().endTransaction();
			
			db.setLongSetting("updated", update.getLongSetting("updated"));
			
			update.close();
			
			Logger.i("ABO", "Database file updated.");

			AudiBookManager.deleteFileWithoutError("update.bks");
			
		} catch(Exception e) {
			Logger.e(e);
		}
		
	}
	
	/**
	 * Synchronized so concurrent callers push safely. The queued task stops playback, records the
	 * uri and requests positions on the worker thread. If building the book fails, the error is
	 * logged and openBook is left unchanged.
	 */
	public synchronized void loadBook(final String uri) {
		
		log("Start loading book " + uri);
		
		queue.push(new Runnable() {
			@Override
			public void run() {

				setCmd(PLAYBACK_CMD.STOP);
				openingBookUri = uri;
				
				try {
					openBook = new AudioBookNew(uri);
					openBook.requestPositions();
					
				} catch(Exception e) {
					Logger.e(e);
				}
			
			}
		});
	}
	
	/**
	 * Like the uri version, but with a book object that already exists. The broadcast afterwards
	 * shows the loading form at once, because openBook is now set; it only happens if some book
	 * was loaded before.
	 */
	public synchronized void loadBook(final AudioBookNew book){
		queue.push(new Runnable() {
			@Override
			public void run() {
				setCmd(PLAYBACK_CMD.STOP);
				openBook = book;
				openBook.requestPositions();
				
				resendPlaybackInfo();
			}
		});
	}
	
	/**
	 * Sends nothing until a book has been loaded.
	 */
	public void resendPlaybackInfo(){
		if (loadedBook != null){
			sendPlaybackInfo(loadedBook, null);
		}
	}
	
	/**
	 * Counts loading broadcasts; its remainder mod 4 picks the dots shown.
	 */
	private int animCounter;
	
	/**
	 * Broadcasts "UpdatePlaybackState" in one of three forms: no book, a book still loading with
	 * animated dots, or the loaded book's position.
	 */
	private void sendPlaybackInfo(AudioBookNew book, Metadata metadata) {
		
		// An opening book takes precedence over the book argument, so a loading book hides the
		// loaded one.
		Intent intent = new Intent("UpdatePlaybackState");
		
		if (book == null && openBook == null) {	
			intent.putExtra("strTime", "no book loaded");
			intent.putExtra("title", "");
			intent.putExtra("coverUri", "");
			intent.putExtra("trackName", "");
			
		} else if (openBook != null) {
			
			animCounter++;
			
			String animChars = "    ";
			
			// For example animCounter 6 gives 2 and ".."; remainder 0 keeps the four-space
			// default.
			switch(animCounter % 4) {
				case 1: animChars = ".  "; break;
				case 2: animChars = ".. "; break;
				case 3: animChars = "..."; break;
			
			}
			
			intent.putExtra("strTime", " [Loading" + animChars + " " + openBook.getLoadingPerc() + "]");
			intent.putExtra("title", openBook.getName());
			intent.putExtra("coverUri", openBook.getCoverUrl());
			intent.putExtra("trackName", "");
			
		} else {
			
			// The virtual position is computed separately for strTime, longTime and pos; the flag
			// is true only while playing during an intermediate track change.
			intent.putExtra("strTime",
					formatTime(book
					.getVirtualPosition(spotifyManager.mPlayer.getPlaybackState(), spotifyManager.isChangingIntemediateMode() && playing.get())));
			
			intent.putExtra("longTime",
					book
					.getVirtualPosition(spotifyManager.mPlayer.getPlaybackState(), spotifyManager.isChangingIntemediateMode() && playing.get()));
			
			intent.putExtra("title", book.getTitle());
			intent.putExtra("coverUri", book.getCoverUrl());
			intent.putExtra("trackName", "");
			
			intent.putExtra("pos",
					book
					.getVirtualPosition(spotifyManager.mPlayer.getPlaybackState(), spotifyManager.isChangingIntemediateMode() && playing.get()));
			intent.putExtra("playing", playing.get());
			intent.putExtra("trackName", "");
			
			// Each level of the metadata chain may be null; trackName stays empty unless all are
			// present.
			if (spotifyManager.mPlayer != null) {
				if (spotifyManager.mPlayer.getMetadata() != null) {
					if (spotifyManager.mPlayer.getMetadata().currentTrack != null) {
						intent.putExtra("trackName", spotifyManager.mPlayer.getMetadata().currentTrack.name);
					}
				}
			}
			
		}

		if (inactivityCheck.isActive()) {
			// Remaining sleep-timer time, formatted the same way as positions.
			intent.putExtra("sleepIn", formatTime(inactivityCheck.check()));
		}
		
		intent.putExtra("state", state.ordinal());
		
		// When logged in, only PERMISSION_LOST overrides the ready message; when not logged in,
		// only LOGIN_CALLED adds a message.
		if (spotifyManager.isLoggedIn()) {
			switch(state) {
				case PERMISSION_LOST:
					intent.putExtra("login_msg", "Permission lost. (Another device is running spotify)");
					intent.putExtra("perm_lost", true);
					break;
					
				default:
					intent.putExtra("login_msg", "Spotify ready!");
					intent.putExtra("rdy", true);
					break;
			}
		} else {
				switch(state) {
					case LOGIN_CALLED:
						intent.putExtra("login_msg", "Authenticating with Spotify");
						break;
				}
		}

		try {
			// If the connectivity query fails, the conn extra is left out and the broadcast is
			// still sent.
			intent.putExtra("conn", spotifyManager.getNetworkConnectivity(MainActivity.getActivity()).toString());
		} catch(Exception e) {
			Logger.w("ABO", "Unable to receive conn");
		}
		
		
		
		
		try {
			MainActivity.getActivity().sendBroadcast(intent);
		} catch(Exception e) {
			Logger.w("ABO", "Unable to send info");
		}
	}
	
	/**
	 * Broadcasts only the audelia_exit flag, through the NotificationPanel context instead of the
	 * activity.
	 */
	private void sendKillInfo() {
		
		Intent intent = new Intent("UpdatePlaybackState");
		
		Logger.i("ABO", "Audelia exit sent.");
		
		intent.putExtra("audelia_exit", true);

		NotificationPanel.getContext().sendBroadcast(intent);
	}

	
	
	private void log(String string) {
		Logger.i("ABO", string);
	}
	
	private void logw(String string) {
		Logger.w("ABO", string);
	}

	public SpotifyManager getManager() {
		return spotifyManager;
	}

	public void onResume() {
		queue.push(new Runnable() {

			@Override
			public void run() {
			}
			
		});
	}

	/**
	 * Milliseconds to HH:MM:SS, with hours wrapping at 24: 3723500 ms gives 01:02:03, and 90000000
	 * ms (25 hours) gives 01:00:00.
	 */
	public static String formatTime(long l) {
		l /= 1000;
		
		return String.format("%02d:%02d:%02d", l / 3600 % 24,l / 60 % 60, l % 60);
		
	}
	
	/**
	 * An empty string and a non-numeric string each get their own placeholder text.
	 */
	public static String formatTime(String string) {
		if (string.isEmpty()) return "[unknown length]";
		
		try {
			return formatTime(Long.parseLong(string));
		} catch (Exception e) {
			return "[invalid length]";
		}
	}

	/**
	 * Decides from playing at call time; a pending command not yet handled is overwritten.
	 */
	public void togglePlaying() {
		
		if (playing.get()){
			cmd = PLAYBACK_CMD.STOP;
		} else {
			cmd = PLAYBACK_CMD.PLAY;
		}
	}
	
	public void seekRight() {
		cmd = PLAYBACK_CMD.SEEK_RIGHT;
	}
	
	public void seekLeft() {
		cmd = PLAYBACK_CMD.SEEK_LEFT;
	}
	
	public void seekLeft2() {
		cmd = PLAYBACK_CMD.SEEK_LEFT2;
	}
	
	public void seekRight2() {
		cmd = PLAYBACK_CMD.SEEK_RIGHT2;
	}
	
	/**
	 * Ignored without a loaded book; the target is stored before cmd so the loop never sees
	 * SEEK_TO with an old target.
	 */
	public void seekTo(long position) {
		if (loadedBook == null) return;
		seekTo = position;
		cmd = PLAYBACK_CMD.SEEK_TO;
	}

	/**
	 * Before run has created the manager there is nothing to pause, so the worker's flags are
	 * cleared instead.
	 */
	public void onPause() {
		if (spotifyManager == null) {
			kill();
		} else {
			spotifyManager.onPause();
		}
	}

	public void onDestroy() {
		Logger.i("Audelia onDestroy called");
		if (spotifyManager == null) {
			kill();
		} else {
			spotifyManager.onDestroy();
		}
	}

	public boolean audeliaValid() {
		return spotifyManager != null;
	}

	/**
	 * Clears the flags without interrupting, so the loop ends after its current sleep of up to 750
	 * ms.
	 */
	public void kill() {
		Logger.i("Audelia kill called.");
		
		if (playing == null || running == null) return;
		
		playing.set(false);
		running.set(false);
		
	}

	
	public void lostPermission() {
		playing.set(false);
		// While logged in, this state makes every broadcast carry perm_lost.
		state = AUDELIA_STATE.PERMISSION_LOST;
		
		try {
			MainActivity.getActivity().showSpotifyProblem("Spotify is running on another device.");
		} catch(Exception f) {
			Logger.e(f);
		}
	}

	public String getOpeningBookUri() {
		return openingBookUri;
	}

	public void setOffline() {
		state = AUDELIA_STATE.NO_CONNECTION;
	}

	public MainActivity requireActivity() {
		// The activity counts as gone when it is null, or when it is both destroyed and finishing.
		if (MainActivity.getActivity() == null ||
				(MainActivity.getActivity().isDestroyed() && MainActivity.getActivity().isFinishing())) {
			log("Restarting main activity and ending this audelia session...");
			// Ends this worker, then relaunches MainActivity through a PendingIntent built from
			// the NotificationPanel context; the caller gets null.
			running.set(false);
			
			
			PendingIntent pintent = PendingIntent.getActivity(NotificationPanel.getContext(), 0, new Intent(NotificationPanel.getContext(), MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
			try {
				pintent.send();
			} catch (PendingIntent.CanceledException e) {
				Logger.e(e);
			}

			return null;
		}
		
		return MainActivity.getActivity();
	}

	public MainActivity getActivityIfExists() {
		// Same test as requireActivity, but without ending the worker or relaunching.
		if (MainActivity.getActivity() == null ||
				(MainActivity.getActivity().isDestroyed() && MainActivity.getActivity().isFinishing())) {

			return null;
		}
		
		return MainActivity.getActivity();
	}
	
	public void tryShowProblem() {

		MainActivity activity = requireActivity();
		if (activity != null) activity.showSpotifyProblem();
	}

	public InactivityCheck getInactivityCheck() {
		return inactivityCheck;
	}
	

	public boolean isPlaying() {
		// A pending PLAY or RELOAD counts as playing, so callers see the requested state before
		// the loop has acted on it.
		if (cmd == PLAYBACK_CMD.PLAY || cmd == PLAYBACK_CMD.RELOAD) {
			return true;
		}
		
		return playing.get();
	}

	public FirebaseAnalytics getFirebase() {
		// Depends on MainActivity.getActivity() being non-null at call time.
		return MainActivity.getActivity().getFirebase();
	}
	
}
