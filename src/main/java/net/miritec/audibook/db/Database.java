/*
 * Wraps an existing SQLite file that holds the app's settings table and offers raw queries,
 * single-value helpers and upserts on name-keyed rows. A setting has a text value column and a
 * numeric ivalue column, and the helpers read or write one of them. updateFromXML moves an XML
 * library into the database: it copies the user's uid, adds each book with its author and
 * progress, and then stores the last-played position. A uid setting marks the database as set up.
 */
package net.miritec.audibook.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.UUID;

import net.miritec.audibook.Logger;
import net.miritec.audibook.ProgressManager;
import net.miritec.audibook.XMLDocument;
import net.miritec.audibook.oldfiles.AudioBookNew;
import net.miritec.audibook.util.Util;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Database {
    private final SQLiteDatabase db;

    public Database(String path) {
        // Flags 0 means read-write without CREATE_IF_NECESSARY, so the file must already exist.
        db = SQLiteDatabase.openDatabase(path, null, 0);
    }

    public boolean isInitiated() {
        return getSetting("uid") != null;
    }

    public void init() {
        setSetting("uid", UUID.randomUUID().toString());
    }

    /**
     * Each book is wrapped in its own try, so one bad entry is logged and skipped while the rest
     * are still imported.
     */
    public void updateFromXML(XMLDocument doc) {
        setSetting("uid", doc.getUserNode().getAttribute("uid"));
        NodeList books = doc.getDocumentElement().getElementsByTagName("book");
        for(int i = 0; i < books.getLength(); i++) {
            try {
                Element book = (Element) books.item(i);
                String coverUri = "";
                if (book.hasAttribute("coverUri"))
                    coverUri = book.getAttribute("coverUri");
                // The author's uri and name are read from the book's parent element, which
                // requireBook places as an author node.
                String authorUri = book.getParentNode().getAttributes().getNamedItem("uri").getNodeValue();
                String authorId = authorUri.split(":")[2];
                AudioBookNew abn = new AudioBookNew(book.getAttribute("title"), book.getAttribute("uri"),
                        book.hasAttribute("length") ? Long.valueOf(book.getAttribute("length")) : 0, coverUri,
                        authorId, book.getParentNode().getAttributes().getNamedItem("name").getNodeValue(), this);
                abn.setPosition(doc.tryGetBookProgress(book.getAttribute("uri")));
                abn.addToMyBooks(this);
                Logger.i("ABO", "Added book " + abn.getName() + " to library.");
            } catch (Exception e) {
                Logger.e(e);
            }
        }
        try {
            // getNamedUniqueChild adds an empty LastBook element to the XML tree when there is
            // none; progress is stored only when both the uri and progress attributes are present.
            Element lastplayed = doc.getNamedUniqueChild(doc.getUserNode(), "LastBook");
            if (lastplayed.hasAttribute("progress") && lastplayed.hasAttribute("uri")) {
                long progress = Long.parseLong(lastplayed.getAttribute("progress"));
                ProgressManager.putProgress(lastplayed.getAttribute("uri"), progress, this);
            }
        } catch (Exception e) {
            Logger.e(e);
        }
    }

    public Cursor query(String q) {
        return db.rawQuery(q, null);
    }

    public void exec(String q) {
        db.execSQL(q);
    }

    public Cursor query(String q, String[] args) {
        return db.rawQuery(q, args);
    }

    /**
     * Returns the first column of the first row, or null when the query yields no rows.
     */
    public String qStringValue(String q) {
        Cursor cursor = query(q);
        String res = null;
        if(cursor.moveToFirst()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }

    private String qStringValue(String q, String[] args) {
        Cursor cursor = query(q, args);
        String res = null;
        if(cursor.moveToFirst()) {
            res = cursor.getString(0);
        }
        cursor.close();
        return res;
    }

    /**
     * -1 stands for no row, so a stored -1 looks the same as a missing value.
     */
    public int qIntValue(String q) {
        Cursor cursor = query(q);
        int res = -1;
        if(cursor.moveToFirst()) {
            res = cursor.getInt(0);
        }
        cursor.close();
        return res;
    }

    public long qLongValue(String q) {
        Cursor cursor = query(q);
        long res = -1;
        if(cursor.moveToFirst()) {
            res = cursor.getLong(0);
            cursor.close();
        }
        cursor.close();
        return res;
    }

    public long qLongValue(String q, String[] args) {
        Cursor cursor = query(q, args);
        long res = -1;
        if(cursor.moveToFirst()) {
            res = cursor.getLong(0);
            cursor.close();
        }
        cursor.close();
        return res;
    }

    public String getSetting(String key) {
        return qStringValue("SELECT value FROM settings WHERE name = ?", new String[] { key });
    }

    /**
     * Falls back to val only when no row exists for key.
     */
    public String getSetting(String key, String val) {
        String dbVal = qStringValue("SELECT value FROM settings WHERE name = ?", new String[] { key });
        if(dbVal == null) return val;
        return dbVal;
    }

    /**
     * Works as an upsert: it updates existing rows first and inserts only when zero rows matched.
     * For example, a first setSetting("uid", x) inserts the row, and later calls overwrite the
     * value.
     */
    public void setSetting(String key, String val) {
        ContentValues vals = new ContentValues();
        vals.put("value", val);
        int affected = db.update("settings", vals, "name=?", new String[] { key });
        if(affected == 0) { //no matching entry found -> insert into
            vals.put("name", key);
            db.insert("settings", null, vals);
            Logger.i("ABO", "Added setting " + key);
        }
    }

    /**
     * Does nothing when no row exists. In SQL, NULL + 1 is NULL, so a row whose ivalue is null
     * stays null.
     */
    public void incSetting(String key) {
        db.execSQL("UPDATE settings SET ivalue = ivalue + 1 WHERE name = ?", new Object[] { key });
    }

    public void insert(String table, ContentValues values) {
        db.insert(table, null, values);
    }

    public void update(String table, ContentValues values, String where, String[] args) {
        db.update(table, values, where, args);
    }

    public long getLongSetting(String key) {
        return qLongValue("SELECT ivalue FROM settings WHERE name = ?", new String[] { key });
    }

    /**
     * ivalue holds seconds, which are scaled to milliseconds. A missing key gives -1, so the date
     * for -1000 ms is formatted.
     */
    public String getDateStringSetting(String key) {
        long secs = getLongSetting(key);
        return Util.getDate(secs * 1000L);
    }

    /**
     * Example: a stored value of 4 writes and returns 5. A missing key first gets an empty row,
     * then counts from 0, so it writes and returns 1.
     */
    public long incAndGetLongSetting(String key) {
        long curVal = getLongSetting(key);
        if (curVal == -1){
            initSetting(key);
            curVal = 0;
        }
        long res = curVal + 1;
        setLongSetting(key, res);
        return res;
    }

    /**
     * Works the same upsert way as setSetting but on the numeric ivalue column, so an inserted row
     * holds only name and ivalue.
     */
    public void setLongSetting(String key, long val) {
        ContentValues vals = new ContentValues();
        vals.put("ivalue", val);
        int affected = db.update("settings", vals, "name=?", new String[] { key });
        if(affected == 0) { //no matching entry found -> insert into
            vals.put("name", key);
            db.insert("settings", null, vals);
        }
    }

    private void initSetting(String key) {
        ContentValues vals = new ContentValues();
        vals.put("name", key);
        db.insert("settings", null, vals);
    }

    /**
     * Exposes the underlying handle so callers can run statements that bypass these helpers.
     */
    public SQLiteDatabase getSQLiteDatabase() {
        return db;
    }

    public void close() {
        this.db.close();
    }
}
