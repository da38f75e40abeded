package net.miritec.audibook;

import android.content.ContentValues;

import net.miritec.audibook.db.Database;

/**
 * Stores each book's progress in mybooks.position and remembers the last book played.
 */
public class ProgressManager {

    public static void putProgress(String uri, long position, Database db) {
        ContentValues values = new ContentValues();
        values.put("position", Math.max(position, 0));
        db.update("mybooks", values, "uri=?", new String[]{uri});
        db.setSetting("last", uri);
    }

    /**
     * True when the last book played is still in my books.
     */
    public static boolean hasLast(Database db) {
        String uri = getLastProgressUri(db);
        return uri != null && db.qLongValue("SELECT id FROM mybooks WHERE uri = ?", new String[]{uri}) >= 0;
    }

    public static String getLastProgressUri(Database db) {
        return db.getSetting("last");
    }
}
