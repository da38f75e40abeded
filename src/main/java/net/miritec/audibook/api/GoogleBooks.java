/*
 * Looks up a book description through the Google Books volumes search, using the app's configured
 * root URL, and returns the first hit's description or a fixed not-found message.
 */
package net.miritec.audibook.api;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.services.books.Books;
import com.google.api.services.books.model.Volume;

import java.util.List;

import net.miritec.audibook.Logger;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;

public class GoogleBooks {

    public static String tryGetBookDescription(String name) {
        // search without any trailing "(...)" part of the title
        if(name.indexOf("(") > 0)
            name = name.substring(0, name.indexOf("("));
        try {
            Books books = new Books.Builder(AndroidHttp.newCompatibleTransport(), AndroidJsonFactory.getDefaultInstance(), null)
                    .setApplicationName("net.miritec.audibook")
                    .setRootUrl(MainActivity.getActivity().getString(R.string.google_books_url))
                    .build();
            // Uses the lite projection. Any exception in building the client, running the request
            // or reading the result falls through to the same fallback message.
            List<Volume> volumes = books.volumes().list(name).setProjection("LITE").execute().getItems();
            if(volumes.size() == 0) return "Keine Beschreibung gefunden.";
            // Returns the description of the first volume only, which may itself be null.
            return volumes.get(0).getVolumeInfo().getDescription();
        }
        catch (Exception e) {
            Logger.e(e);
            return "Keine Beschreibung gefunden.";
        }
    }
}
