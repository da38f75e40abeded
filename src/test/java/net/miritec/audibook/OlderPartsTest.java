/*
 * Covers the older code paths: the save.xml import at first start, building and saving an
 * XMLDocument library, a book list file shown in the gallery, the AudioBook playlist loader and
 * the player_remote card. LIBRARY serves both as the imported save file and as the list the
 * gallery shows. Every test after the first signs in against the stub server, whose playlists
 * supply the track counts and names the assertions expect.
 */
package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.oldfiles.AudioBook;
import net.miritec.audibook.oldfiles.AudioBookNew;
import net.miritec.audibook.pages.Detail;
import net.miritec.audibook.pages.Gallery;
import net.miritec.audibook.pages.player_remote;

/** The older library import, the XML library, the older playlist loader and the remote card. */
@RunWith(RobolectricTestRunner.class)
public class OlderPartsTest {

    /**
     * One user with a uid and a last book at 123000 ms, and one author with two books of 900000
     * ms, only the first with progress. In a row these read as 00:15:00 and Fortschritt 00:02:03.
     */
    static final String LIBRARY = "<audibook><user uid=\"old-uid\"><LastBook uri=\"spotify:user:audibook:playlist:pl01\" progress=\"123000\"/></user>"
            + "<audibooks><author uri=\"spotify:artist:a2\" name=\"Jonas Falk\">"
            + "<book title=\"Der stille Hafen\" uri=\"spotify:user:audibook:playlist:pl01\" length=\"900000\" progress=\"123000\"/>"
            + "<book title=\"Neue Geschichten\" uri=\"spotify:album:new1\" length=\"900000\"/>"
            + "</author></audibooks></audibook>";

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    static void write(String name, String text) throws Exception {
        // Writes into the app's private files directory, where save.xml is imported from and where
        // list.xml is later read through a file: URL; mode 0 is Context.MODE_PRIVATE.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    @Test
    public void olderLibraryIsImportedAtFirstStart() throws Exception {
        write("save.xml", LIBRARY);
        Host.start();
        // The start is not signed in; the asserts run once the welcome page shows, and by then the
        // import has finished.
        Host.await("welcome", 10, () -> Host.page() instanceof net.miritec.audibook.pages.SpotifyProblem);
        Database db = Audelia.getDatabase();
        assertEquals("old-uid", db.getSetting("uid"));
        assertEquals(123000, db.qLongValue("SELECT position FROM mybooks WHERE uri = ?", new String[]{"spotify:user:audibook:playlist:pl01"}));
        assertEquals("without progress", 0, db.qLongValue("SELECT position FROM mybooks WHERE uri = ?", new String[]{"spotify:album:new1"}));
        assertEquals("Jonas Falk", db.qStringValue("SELECT aname FROM mybooks WHERE uri = 'spotify:album:new1'"));
        // The LastBook uri becomes the last progress uri, and the import deletes save.xml.
        assertEquals("spotify:user:audibook:playlist:pl01", ProgressManager.getLastProgressUri(db));
        assertFalse("save.xml is removed", new File(Host.activity.getFilesDir(), "save.xml").exists());
    }

    @Test
    public void xmlLibraryCreatesBooksFromSpotifySavesAndIsShown() throws Exception {
        Host.startSignedIn();
        XMLDocument doc = new XMLDocument("library.xml");
        doc.initSaveFile();
        // The book is unknown, so requireBook builds it from the playlist's Spotify data: the
        // title comes from the playlist, and the author's name and artist uri come from its owner.
        // The book is placed under an author element, and a second call returns that same element.
        Element book = doc.requireBook("spotify:user:listener:playlist:mine1");
        assertEquals("Meine Hörbücher", book.getAttribute("title"));
        Element author = (Element) book.getParentNode();
        assertEquals("Ines Berg", author.getAttribute("name"));
        assertEquals("spotify:artist:a5", book.getAttribute("author"));
        assertSame(book, doc.requireBook("spotify:user:listener:playlist:mine1"));
        doc.saveFile();

        XMLDocument loaded = new XMLDocument("library.xml");
        // init reads back the file that saveFile wrote; the new book has no progress, so 0 is
        // returned.
        loaded.init();
        assertNotNull(loaded.getBook("spotify:user:listener:playlist:mine1"));
        assertEquals(0, loaded.tryGetBookProgress("spotify:user:listener:playlist:mine1"));

        // a delivered book list is shown by the gallery, its rows opening the detail
        write("list.xml", LIBRARY);
        Host.activity.showGallery(20);
        Host.await("gallery", 5, () -> Host.page() instanceof Gallery && Host.page().getView() != null);
        // buildFromUrl reads the file: URL and fills the given Gallery; the rows arrive later, so
        // they are awaited.
        XMLDocument.buildFromUrl(new File(Host.activity.getFilesDir(), "list.xml").toURI().toString(), (Gallery) Host.page());
        LinearLayout list = Host.view(R.id.lstBooks);
        Host.await("xml books", 5, () -> list.getChildCount() == 2);
        assertEquals("Der stille Hafen\nvon Jonas Falk\n00:15:00\nFortschritt: 00:02:03\n", Host.texts(list.getChildAt(0)));
        list.getChildAt(1).performClick();
        Host.await("detail", 10, () -> Host.page() instanceof Detail && Host.text(R.id.det_txTitle).equals("Neue Geschichten"));
    }

    @Test
    public void olderPlaylistLoaderPagesTracksAndFindsThem() throws Exception {
        Host.startSignedIn();
        // The expected numbers fit tracks of 60000 ms each. 130 tracks come in pages of 100 and
        // add up to 7800000 ms. Position 6030000 is 100 full tracks (6000000) plus 30000, so the
        // index is 100, named Teil 101.
        AudioBook book = new AudioBook("spotify:user:listener:playlist:long1", 6030000);
        assertEquals("pages of 100", 130, book.tracks.size());
        assertEquals(7800000, book.getLength());
        assertEquals(100, book.getTrackIndex());
        assertEquals(30000, book.getInTrackPosition());
        assertEquals("Das lange Hörbuch - Teil 101", book.getTrackName());
        book.next();
        assertEquals(101, book.getTrackIndex());
        assertEquals(6060000, book.getPosition());
        assertEquals(119, book.getTrackIndexByName("Das lange Hörbuch - Teil 120"));
        assertEquals("an unknown name gives the first", 0, book.getTrackIndexByName("Nichts"));
        // Teil 3 is index 2 and starts at 120000, so with 5000 added the position becomes 125000.
        book.findInTrackPosition("Das lange Hörbuch - Teil 3", 5000);
        assertEquals(125000, book.getPosition());
        book.findInTrackPosition("Das lange Hörbuch - Teil 9", 1000);
        assertEquals("offsets up to a second are ignored", 125000, book.getPosition());
    }

    @Test
    public void remotePlayerCardShowsTheBookAndPlays() throws Exception {
        Host.startSignedIn();
        AudioBookNew loaded = PlaybackTest.load(PlaybackTest.BOOK);
        loaded.setPosition(723000);
        player_remote card = player_remote.newInstance("", "");
        // commitNow creates the card's view straight away, so onUpdatePosition below has views to
        // fill.
        Host.activity.getFragmentManager().beginTransaction().add(android.R.id.content, card).commitNow();
        // 723000 ms is 0 h 12 min 3 s, shown as hours and minutes: 00:12.
        card.onUpdatePosition(loaded);
        assertEquals("00:12", ((android.widget.TextView) card.getView().findViewById(R.id.remote_txPosition)).getText().toString());
        assertEquals("Der stille Hafen", ((android.widget.TextView) card.getView().findViewById(R.id.remote_txBookTitle)).getText().toString());
        // Leaves a pass free so the play click is not lost.
        Host.run(0.3);
        card.getView().findViewById(R.id.remote_ivBookCoverPlayButton).performClick();
        PlaybackTest.awaitPlaying(true);
        assertTrue(Host.audelia().isPlaying());
    }
}
