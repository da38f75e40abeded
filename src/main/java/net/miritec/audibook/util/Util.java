package net.miritec.audibook.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.miritec.audibook.db.Database;

public class Util {

    public static String getDate(long millis) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.GERMANY).format(new Date(millis));
    }

    /**
     * The catalog language: 1 German, 2 English. The "lang" setting wins over the device's
     * language.
     */
    public static int getLanguage(Database db) {
        long lang = db.getLongSetting("lang");
        if (lang > 0) return (int) lang;
        return Locale.getDefault().getLanguage().equals("de") ? 1 : 2;
    }
}
