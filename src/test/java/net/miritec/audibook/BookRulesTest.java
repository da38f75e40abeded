package net.miritec.audibook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import net.miritec.audibook.db.Database;
import net.miritec.audibook.oldfiles.AudioBookNew;

/** The rules of a book's position: track index, clamping, back and next; catalog positions copied. */
@RunWith(RobolectricTestRunner.class)
public class BookRulesTest {

    @After
    public void tearDown() throws Exception {
        Host.reset();
    }

    @Test
    public void positionsTrackIndexBackAndNext() throws Exception {
        Host.start();
        AudioBookNew book = new AudioBookNew(PlaybackTest.BOOK);
        book.requestPositions();
        Database db = Audelia.getDatabase();
        // a catalog book not yet in my books is added and its positions copied into mine
        assertEquals(2, db.qLongValue("SELECT count(*) FROM mypositions JOIN mybooks ON mbid = mybooks.id WHERE uri = ?",
                new String[]{PlaybackTest.BOOK}));

        book.setPosition(-5);
        assertEquals(0, book.getPosition());
        book.setPosition(2000000);
        assertEquals(899000, book.getPosition());
        assertEquals(2, book.getTrackIndex());

        book.setPosition(450000);
        assertEquals(1, book.getTrackIndex());
        assertEquals(150000, book.getInTrackPosition());
        book.back();
        assertEquals("back restarts the track", 300001, book.getPosition());
        book.back();
        assertEquals("within 5 s back goes to the previous track", 0, book.getPosition());
        assertEquals(0, book.getTrackIndex());
        book.setPosition(3000);
        book.back();
        assertEquals("no track before the first", 3000, book.getPosition());
        book.incPosition(20);
        assertEquals("seconds forward", 23000, book.getPosition());
        book.setPosition(3000);

        book.next();
        assertEquals(1, book.getTrackIndex());
        assertEquals(300001, book.getPosition());
        book.next();
        book.next();
        assertEquals("after the last track the book starts over", 0, book.getPosition());
    }

    @Test
    public void downloadedPositionsBelongToTheirBook() throws Exception {
        Host.startSignedIn();
        Database db = Audelia.getDatabase();
        // a playlist in neither the catalog nor my books is added to mine, its positions under its own id
        String uri = "spotify:user:listener:playlist:mine1";
        AudioBookNew book = new AudioBookNew(uri);
        book.requestPositions();
        Host.await("downloaded", 10, book::hasPositions);
        assertEquals(3, db.qLongValue("SELECT count(*) FROM mypositions JOIN mybooks ON mbid = mybooks.id WHERE uri = ?", new String[]{uri}));
        assertEquals(800000, db.qLongValue("SELECT length FROM mybooks WHERE uri = ?", new String[]{uri}));

        // a single track stores no positions, which is no reason to download again
        AudioBookNew single = new AudioBookNew("spotify:user:listener:playlist:one1");
        single.requestPositions();
        Host.await("single track", 10, single::hasPositions);
        assertEquals(600000, single.getLength());
        assertTrue(single.isLast());
    }
}
