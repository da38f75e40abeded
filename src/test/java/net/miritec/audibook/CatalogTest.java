/*
 * Drives the catalog pages through Host under Robolectric: each test starts the app, usually
 * signed in against the stub server, clicks views by id and waits with Host.await until the
 * expected page and list contents appear. Lists are read as text through row, which joins every
 * visible text of a row with newlines, so expected rows are compared line by line. The tests share
 * the app's static state, its database and the JVM's default locale, so tearDown restores the
 * locale and Host.reset clears the rest before the next test starts.
 */
package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.oldfiles.AudioBookNew;
import net.miritec.audibook.pages.Detail;
import net.miritec.audibook.pages.Gallery;
import net.miritec.audibook.pages.GallerySelector;
import net.miritec.audibook.pages.UserPlaylists;
import net.miritec.audibook.pages.YourBooks;

import stubserver.StubServer;

/** The catalog pages and a book's downloads, against the bundled catalog and the stub server. */
@RunWith(RobolectricTestRunner.class)
public class CatalogTest {

    @After
    public void tearDown() throws Exception {
        // Restored before Host.reset so that a test which switched to German, as the genre test
        // does, cannot leave the next test on the German catalog. When no lang setting is stored,
        // Util.getLanguage takes the language from the default locale.
        Locale.setDefault(Locale.US);
        Host.reset();
    }

    /**
     * The view is looked up on whatever page is current at the time of the call, so a call made
     * after a page change reads the new page's list.
     */
    static LinearLayout list(int id) {
        return Host.view(id);
    }

    /**
     * Gives the row's visible, non-empty texts, each followed by a newline. For a book these are
     * the title, the "von" line, the length as hh:mm:ss and, once it has progress, a "Fortschritt"
     * line, as the expected strings show.
     */
    static String row(int id, int index) {
        return Host.texts(list(id).getChildAt(index));
    }

    /**
     * Setting the text is all it takes to search: the tests assert straight after this call with
     * no wait, so matches are listed while the text changes.
     */
    static void search(String text) {
        ((EditText) Host.view(R.id.gallery_search_field)).setText(text);
    }

    @Test
    public void genresListTheirBooksByLanguageAndPage() throws Exception {
        // With the German default locale and no lang setting, Util.getLanguage returns 1 and the
        // German catalog is listed.
        Locale.setDefault(Locale.GERMANY);
        Host.startSignedIn();
        Host.view(R.id.gallery_load_novel).performClick();
        Host.await("novels", 5, () -> Host.page() instanceof Gallery && Host.page().getView() != null);
        // A full page holds 25 rows followed by the Next Page button as child 25, 26 children in
        // all. After the click the second page has two children, and the book expected there is at
        // index 1.
        assertEquals(26, list(R.id.lstBooks).getChildCount());
        assertTrue(row(R.id.lstBooks, 0).startsWith("Der stille Hafen\nvon Jonas Falk\n00:15:00"));
        Button next = (Button) list(R.id.lstBooks).getChildAt(25);
        assertEquals("Next Page", next.getText().toString());
        next.performClick();
        assertEquals(2, list(R.id.lstBooks).getChildCount());
        assertTrue(row(R.id.lstBooks, 1).startsWith("Die Stadt (Teil 7)"));

        // the English catalog has the genre under another id
        Locale.setDefault(Locale.US);
        // Goes back to the genre selector, which has to be waited for before clicking, because the
        // novel button sits on that page's view.
        Host.activity.showGallery();
        Host.await("genres", 5, () -> Host.page() instanceof GallerySelector && Host.page().getView() != null);
        Host.view(R.id.gallery_load_novel).performClick();
        Host.await("novels", 5, () -> Host.page() instanceof Gallery && Host.page().getView() != null);
        // A single child means the English genre lists one book and adds no paging button.
        assertEquals(1, list(R.id.lstBooks).getChildCount());
        assertTrue(row(R.id.lstBooks, 0).startsWith("Story of the Sea"));
        list(R.id.lstBooks).getChildAt(0).performClick();
        Host.await("detail", 5, () -> Host.page() instanceof Detail);
    }

    @Test
    public void searchListsLocalMatchesThenAppendsSpotifyAlbums() throws Exception {
        Host.startSignedIn();
        // The search button opens the Gallery in search mode, with the search box visible.
        Host.view(R.id.bk_bt_search).performClick();
        Host.await("search", 5, () -> Host.page() instanceof Gallery && Host.page().getView() != null);
        assertEquals(View.VISIBLE, Host.view(R.id.gallery_search_box).getVisibility());
        search("D");
        assertEquals("fewer than 2 characters list nothing", 0, list(R.id.lstBooks).getChildCount());
        search("er");
        assertEquals("at most 15", 15, list(R.id.lstBooks).getChildCount());
        search("Lea");
        assertEquals("by author", 5, list(R.id.lstBooks).getChildCount());
        // The Spotify search button stays hidden for "Lea" and appears for "Story".
        assertEquals(View.GONE, Host.view(R.id.gal_search_spotify).getVisibility());
        search("Story");
        assertEquals(10, list(R.id.lstBooks).getChildCount());
        assertEquals(View.VISIBLE, Host.view(R.id.gal_search_spotify).getVisibility());
        Host.view(R.id.gal_search_spotify).performClick();
        // The albums come from the stub server after a delay, so the test waits for them. The 5
        // albums are appended after the 10 local rows, making 15; row 10 is the first album and
        // shows only its title.
        Host.await("albums appended", 10, () -> list(R.id.lstBooks).getChildCount() == 15);
        assertEquals("Story of the Night\n", row(R.id.lstBooks, 10));
        // Clearing empties both the search field and the list.
        Host.view(R.id.gallery_search_button_clear).performClick();
        assertEquals("", ((EditText) Host.view(R.id.gallery_search_field)).getText().toString());
        assertEquals(0, list(R.id.lstBooks).getChildCount());

        // the page is left before the albums arrive
        search("Story");
        // The list object is kept from before the page is left, and the await checks that same
        // view. The albums must therefore still be appended to the list that asked for them after
        // showGallery has replaced the page.
        LinearLayout left = list(R.id.lstBooks);
        Host.view(R.id.gal_search_spotify).performClick();
        Host.activity.showGallery();
        Host.await("albums for the left page", 10, () -> left.getChildCount() == 15);
    }

    @Test
    public void myBooksLeaveRemovedOutAndPlaylistsDownloadInPagesOf100() throws Exception {
        Host.startSignedIn();
        Database db = Audelia.getDatabase();
        new AudioBookNew(PlaybackTest.BOOK).addToMyBooks(db);
        // 61000 ms of progress, which the row later shows as Fortschritt 00:01:01.
        ProgressManager.putProgress(PlaybackTest.BOOK, 61000, db);
        AudioBookNew removed = new AudioBookNew("spotify:user:audibook:playlist:pl02");
        removed.addToMyBooks(db);
        Host.view(R.id.bk_bt_mylist).performClick();
        Host.await("my books", 5, () -> Host.page() instanceof YourBooks && Host.page().getView() != null);
        assertEquals(2, list(R.id.lstBooks).getChildCount());
        // show = -1 is the value the detail page's remove writes, as the detail test asserts. My
        // Books has to leave this book out once showMyList reloads it.
        db.exec("UPDATE mybooks SET show = -1 WHERE uri = 'spotify:user:audibook:playlist:pl02'");
        Host.activity.showMyList();
        Host.await("my books", 5, () -> Host.page() instanceof YourBooks && list(R.id.lstBooks).getChildCount() == 1);
        assertEquals("Der stille Hafen\nvon Jonas Falk\n00:15:00\nFortschritt: 00:01:01\n", row(R.id.lstBooks, 0));

        // my Spotify playlists; the long one is loaded in pages of 100 tracks
        shadowOf(Host.activity).clickMenuItem(3);
        Host.await("playlists", 10, () -> Host.page() instanceof UserPlaylists && Host.page().getView() != null
                && list(R.id.lstUserPlaylist).getChildCount() == 3);
        assertEquals("Das lange Hörbuch\n", row(R.id.lstUserPlaylist, 0));
        assertEquals("without a cover", "Neue Liste\n", row(R.id.lstUserPlaylist, 2));
        list(R.id.lstUserPlaylist).getChildAt(0).performClick();
        Host.await("detail", 10, () -> Host.page() instanceof Detail && Host.text(R.id.det_txTitle).equals("Das lange Hörbuch"));
        // The length is "?" because the playlist's tracks are not downloaded until play.
        assertEquals("?", Host.text(R.id.det_txLen));
        // Play downloads the tracks in pages of 100, so 130 tracks take two requests and add up to
        // 7800000 ms. That gives 129 stored positions, one fewer than the tracks, as with the
        // catalog book's 3 tracks and 2 positions in BookRulesTest.
        Host.view(R.id.det_bt_play).performClick();
        String uri = "spotify:user:listener:playlist:long1";
        Host.await("downloaded", 10, () -> Host.audelia().getLoadedBook() != null && Host.audelia().getLoadedBook().getUri().equals(uri));
        assertEquals(7800000, Host.audelia().getLoadedBook().getLength());
        assertEquals(129, db.qLongValue("SELECT count(*) FROM mypositions JOIN mybooks ON mbid = mybooks.id WHERE uri = ?", new String[]{uri}));
        assertEquals(7800000, db.qLongValue("SELECT length FROM mybooks WHERE uri = ?", new String[]{uri}));
    }

    @Test
    public void detailShowsBookAndOffersAuthorBrowserRemoveAndReports() throws Exception {
        Host.startSignedIn();
        String album = "spotify:album:alb05";
        Host.activity.showDetail(album);
        // The title and length appear at once, and the position is 00:00:00 because none is
        // stored. The description arrives later, hence its own await.
        Host.await("detail", 10, () -> Host.page() instanceof Detail && Host.text(R.id.det_txTitle).equals("Das Erbe"));
        assertEquals("00:00:00", Host.text(R.id.det_txPos));
        assertEquals("00:12:00", Host.text(R.id.det_txLen));
        Host.await("description", 10, () -> Host.text(R.id.det_Desc).equals("Ein Hörbuch von Tom Rieder: Das Erbe."));

        // The last part of the album uri goes into an open.spotify.com link, which is started as
        // an intent and read back from the shadow.
        Host.view(R.id.open_web).performClick();
        Intent web = shadowOf(Host.activity).getNextStartedActivity();
        assertEquals("https://open.spotify.com/album/alb05", web.getDataString());

        Host.view(R.id.det_bt_play).performClick();
        Host.await("loaded", 10, () -> Host.audelia().getLoadedBook() != null && Host.audelia().getLoadedBook().getUri().equals(album));
        Host.activity.showDetail(album);
        Host.await("detail", 10, () -> Host.page() instanceof Detail && Host.page().getView() != null);
        // its description is looked up again; a late answer would land on the next book's detail
        Host.await("description again", 10, () -> Host.text(R.id.det_Desc).equals("Ein Hörbuch von Tom Rieder: Das Erbe."));
        Host.view(R.id.det_bt_options).performClick();
        // Remove asks for confirmation: the first click only relabels the button "Sure?", and the
        // second shows det_txRemovec and writes show = -1.
        Host.view(R.id.det_bt_remove).performClick();
        assertEquals("Sure?", Host.text(R.id.det_bt_remove));
        assertEquals(View.GONE, Host.view(R.id.det_txRemovec).getVisibility());
        Host.view(R.id.det_bt_remove).performClick();
        assertEquals(View.VISIBLE, Host.view(R.id.det_txRemovec).getVisibility());
        assertEquals(-1, Audelia.getDatabase().qLongValue("SELECT show FROM mybooks WHERE uri = ?", new String[]{album}));

        // Each of the four reasons is sent as its own report, reopening the report choices each
        // time. The thanks text shows at once, but the posts reach the stub server later, so all
        // four form bodies, each naming its reason, are awaited together.
        int[] reasons = {R.id.det_bt_report_cat, R.id.det_bt_report_noab, R.id.det_bt_report_open, R.id.det_bt_report_err};
        for (int reason : reasons) {
            Host.view(R.id.det_bt_report).performClick();
            Host.view(reason).performClick();
            assertEquals(View.VISIBLE, Host.view(R.id.det_txThanks).getVisibility());
        }
        Host.await("reports", 10, () -> StubServer.received().containsAll(java.util.Arrays.asList(
                "action=report&uri=" + album + "&reason=Wrong Category", "action=report&uri=" + album + "&reason=No Audibook",
                "action=report&uri=" + album + "&reason=Open Fail", "action=report&uri=" + album + "&reason=Error")));

        // a book without a description; the author button searches by the author's name
        Host.activity.showDetail("spotify:user:audibook:playlist:pl03");
        Host.await("detail", 10, () -> Host.text(R.id.det_txTitle).equals("Die letzte Reise"));
        Host.await("no description", 10, () -> Host.text(R.id.det_Desc).equals("Keine Beschreibung gefunden."));
        // The author button puts the author's name into the search field and searches, so the five
        // rows listed are the matches for that name.
        Host.view(R.id.det_bt_author).performClick();
        Host.await("author's books", 10, () -> Host.page() instanceof Gallery && Host.page().getView() != null
                && list(R.id.lstBooks).getChildCount() == 5);
        assertEquals("Peter Holm", ((EditText) Host.view(R.id.gallery_search_field)).getText().toString());
    }
}
