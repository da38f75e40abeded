package net.miritec.audibook.oldfiles;

import android.app.KeyguardManager;
import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.AudiBookOnline;
import net.miritec.audibook.Logger;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.db.Database;
import net.miritec.audibook.notificationbar.NotificationPanel;

/**
 * Greift auf die globalen Objekte zu.
 */
public class AudiBookManager {

	/**
	 * Process-wide single instances, shared by every caller of the static methods below.
	 */
	private static AudiBookOnline online;

	private static Audelia audelia;

	/**
	 * Startet den dirigierenden Hintergrunddienst Audelia.
	 */
	public static void startAudelia() {
		
		if(audelia == null) {
			audelia = new Audelia();
			audelia.start();
		}
		// This check also covers an instance created just above; one that is not validly running
		// is killed and replaced at once.
		if (!audelia.isValidRunning()) {
			// The running instance is no longer valid, replace it.
			Logger.d("ABO", "Audelia restarted.");
			audelia.kill();
			audelia = new Audelia();
			audelia.start();

		}

	}

	/**
	 * 
	 * @return Bezugseintrag auf den Audibook-Hintergrunddienst (oder null)
	 */
	public static Audelia getAudelia() {
		return audelia;
	}

	/**
	 * 
	 * @return true, wenn die MainActivity existiert, nicht beendet wird und
	 *         der Bildschirm nicht gesperrt ist
	 */
	public static boolean mainActivityIsAvailable() {

		if (MainActivity.getActivity() == null) {
			return false;
		}

		// A destroyed or finishing activity counts as unavailable even while getActivity() still
		// returns it.
		if (!MainActivity.getActivity().isDestroyed() && !MainActivity.getActivity().isFinishing()) {
			// The keyguard service is looked up through the NotificationPanel context, not the
			// activity; a locked screen makes the activity unavailable.
			KeyguardManager myKM = (KeyguardManager) NotificationPanel.getContext()
					.getSystemService(Context.KEYGUARD_SERVICE);
			return !myKM.inKeyguardRestrictedInputMode();
		}

		return false;
	}

	public static Database getDatabase() {
		// Delegates to a static on Audelia, so this works even when no Audelia instance has been
		// started.
		return Audelia.getDatabase();
	}

	/**
	 * Audelia wird neu gestartet (und die alte Instanz zerstört).
	 */
	public static void restart() {
		
		if(audelia != null) {
			Logger.d("ABO", "Audelia restarted2.");
			audelia.kill();
		}
		audelia = new Audelia();
		audelia.start();

	}

	/**
	 * 
	 * @return Bezugseintrag auf AudioBookOnline
	 */
	public static AudiBookOnline getOnlineService() {

		if (online == null) {
			online = new AudiBookOnline();
		}

		return online;
	}

	/**
	 * Startet Audelia neu.
	 */
	public static void restartIfActivityIsValid() {
		
		if (audelia != null) audelia.kill();
		audelia = new Audelia();
		audelia.start();

	}

	/**
	 * Startet Audelia neu und laesst dabei einen Dialog anzeigen.
	 */
	public static void restartShowingDialog() {
		
		if (audelia != null) audelia.kill();
		audelia = new Audelia();
		// The dialog flag is set before start(), so it is already in place when the new instance
		// runs.
		audelia.setShowDialog(true);
		audelia.start();

	}
	
	
	/**
	 * 
	 * @return InputStream for a file or null on fail
	 */
	public static InputStream getDatabaseFile() {
		try {
			// Reads from the app's private files directory. The caller owns the returned stream
			// and must close it. Only a missing file is mapped to null.
			return (MainActivity.getActivity().openFileInput("audibook.bks"));
		} catch (FileNotFoundException e) {
			// File does not exist or can't be accessed.
			return (null);
		}

	}

	/**
	 * 
	 * @return InputStream for a file or null on fail
	 */
	public static InputStream getDownloadFile() {
		try {
			return (MainActivity.getActivity().openFileInput("download.bks"));
		} catch (FileNotFoundException e) {
			// File does not exist or can't be accessed.
			return (null);
		}

	}

	/**
	 * 
	 * @return true if the file exists and can be opened
	 */
	public static boolean hasDownloadFile() {
		try {
			// Opening and closing the file at once serves as a test that it exists and is
			// readable.
			MainActivity.getActivity().openFileInput("download.bks").close();
			return (true);
		} catch (FileNotFoundException e) {
			// File does not exist or can't be accessed.
			return (false);
		} catch (IOException e) {
			Logger.e(e);
			return (false);
		}

	}

	/**
	 * 
	 * @return true if the file exists and can be opened
	 */
	public static boolean hasDatabaseFile() {
		try {
			MainActivity.getActivity().openFileInput("audibook.bks").close();
			return (true);
		} catch (FileNotFoundException e) {
			// File does not exist or can't be accessed.
			return (false);
		} catch (IOException e) {
			Logger.e(e);
			return (false);
		}

	}
	

	/**
	 * 
	 * @return true if the file exists and can be opened
	 */
	public static boolean hasGlobalDatabaseFile() {
		try {
			MainActivity.getActivity().openFileInput("audibook_global.bks").close();
			return (true);
		} catch (FileNotFoundException e) {
			// File does not exist or can't be accessed.
			return (false);
		} catch (IOException e) {
			Logger.e(e);
			return (false);
		}

	}

	/**
	 * 
	 * @return true if the file exists and can be opened
	 */
	public static boolean hasSaveFile() {
		try {
			MainActivity.getActivity().openFileInput("save.xml").close();
			return (true);
		} catch (FileNotFoundException e) {
			// File does not exist or can't be accessed.
			return (false);
		} catch (IOException e) {
			Logger.e(e);
			return (false);
		}

	}

	/**
	 * 
	 * @return true if the file existed and deletion was attempted, false otherwise
	 */
	public static boolean deleteFileWithoutError(String fileName) {
		try {
			// Deletion is only attempted for a file that opens. The result of delete() is not
			// checked, so true does not prove the file is gone.
			MainActivity.getActivity().openFileInput(fileName).close();
			MainActivity.getActivity().getFileStreamPath(fileName).delete();
			return (true);
		} catch (FileNotFoundException e) {
			// File does not exist or can't be accessed.
			return (false);
		} catch (IOException e) {
			Logger.e(e);
			return (false);
		}

	}

	/**
	 * Tries to notify audelia of a command
	 * 
	 * @param cmd
	 */
	public static void trySetCommand(Audelia.PLAYBACK_CMD cmd) {

		if (AudiBookManager.getAudelia() != null) {
			AudiBookManager.getAudelia().setCmd(cmd);
		}
	}

	public static boolean isPlaying() {
		// With no instance started, nothing counts as playing.
		if (AudiBookManager.audelia == null) {
			return false;
		}
		return AudiBookManager.audelia.isPlaying();

	}
}
