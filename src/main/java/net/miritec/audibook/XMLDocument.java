/*
 * Keeps the app's library as a DOM tree and moves it between memory and either a private app file
 * or a URL. A document is built with a file name or a URL, and then init or initSaveFile parses
 * it; most lookups dereference doc, which only those two methods set. A new tree gets an audibook
 * root. Under it, a user node and an audibooks node sit side by side; audibooks holds author
 * elements, and each author holds its book elements. Lookups by uri can create missing author and
 * book elements from Spotify playlist and artist data, and saveFile writes the tree back unless it
 * came from a URL.
 */
package net.miritec.audibook;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import kaaes.spotify.webapi.android.models.Artist;
import kaaes.spotify.webapi.android.models.Playlist;

import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.util.AsyncCallback;
import net.miritec.audibook.util.AsyncCallbackResult;
import net.miritec.audibook.util.AsyncCallbackRunnable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class XMLDocument {
    /**
     * Both are read from static accessors when the object is constructed, so the activity and the
     * Spotify manager must already exist at that point.
     */
    private final Context context = MainActivity.getActivity();
    private final SpotifyManager spotifyManager = AudiBookManager.getAudelia().getManager();

    private Document doc;
    private String filename;
    private URL url;
    private int res_id;
    /**
     * Set only when the tree is parsed from a URL, so saveFile() never writes a remotely loaded
     * document to local storage.
     */
    private boolean readOnly = false;

    //region public XMLDocument(...)
    public XMLDocument(String filename){
        this.filename = filename;
    }

    /**
     * With a URL set, init and initSaveFile read from it rather than from a file, because they
     * check url first.
     */
    public XMLDocument(URL url){
        this.url = url;
    }
    //endregion

    public void initSaveFile() {
        DocumentBuilder builder = null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            builder = docBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            Logger.e(e);
        }
        // Any failure here, whether a missing file, a parse error or a network error, replaces doc
        // with an empty tree holding only the audibook root, so callers always get a usable
        // document.
        try {
            if(url != null)
            {
                doc = builder.parse(new InputSource(url.openStream()));
                readOnly = true;
            }
            else {
                doc = builder.parse(context.openFileInput(this.filename));
                Logger.i("ABO", "Loaded saved file");
            }
        } catch (Exception e) {
            Log.e("ABO", "Save file not found or damaged...created new"); //add empty default document
            doc = builder.newDocument();
            Element root = doc.createElement("audibook");
            doc.appendChild(root);
        }
    }

    /**
     * Does the same loading as initSaveFile but has no fallback: on failure it only logs, and doc
     * keeps its previous value, which is null on a first call.
     */
    public void init() {
        DocumentBuilder builder = null;
        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
        try {
            builder = docBuilderFactory.newDocumentBuilder();
        }
        catch (ParserConfigurationException e) {
            Logger.e(e);
        }
        try {
            if(url != null)
            {
                doc = builder.parse(new InputSource(url.openStream()));
                readOnly = true;
            }
            else {
                doc = builder.parse(context.openFileInput(this.filename));
                Logger.i("ABO", "Loaded saved file");
            }
        }
        catch (Exception e) {
            Logger.e(e);
        }
    }

    /**
     * Overwrites the file named at construction with the whole tree; errors are logged and not
     * rethrown.
     */
    public void saveFile() {
        if(readOnly) return;
        TransformerFactory transFactory = TransformerFactory.newInstance();
        try (FileOutputStream out = context.openFileOutput(this.filename, Context.MODE_PRIVATE)) {
            Transformer transformer = transFactory.newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerConfigurationException e) {
            Logger.e(e);
        } catch (IOException e) {
            Logger.e(e);
        } catch (TransformerException e) {
            Logger.e(e);
        }
    }

    /**
     * Serialises the whole tree to a string and logs it, without writing any file.
     */
    public void printFile() {

        TransformerFactory transfac = TransformerFactory.newInstance();
        try {
            Transformer trans = transfac.newTransformer();

            //create string from xml tree
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            DOMSource source = new DOMSource(doc);
            trans.transform(source, result);
            Logger.i("ABO", sw.toString());
        } catch (Exception e) {
            Logger.e(e);
        }

    }


    /**
     * Like every getNamedUniqueChild caller, this adds an empty user element to the root if none
     * exists yet, so even a read changes the tree.
     */
    public Element getUserNode()
    {
        return getNamedUniqueChild(doc.getDocumentElement(), "user");
    }

    /**
     * Looks only at direct children of root and returns the first whose node name matches. If none
     * matches, it appends a new empty element, so repeated calls with the same name return the
     * same node.
     */
    public Element getNamedUniqueChild(Element root, String name)
    {
        NodeList children = root.getChildNodes();
        for(int i = 0; i < children.getLength(); i++)
        {
            if(name.equals(children.item(i).getNodeName()))
            {
                return (Element)children.item(i);
            }
        }
        Element child = doc.createElement(name);
        root.appendChild(child);
        return child;
    }

    public Element getBooksNode() {
        return getNamedUniqueChild(doc.getDocumentElement(), "audibooks");
    }

    /**
     * getElementsByTagName searches every depth below the root, so this finds a book under any
     * author. It returns the first match in document order, or null.
     */
    public Element getBook(String uri)
    {
        NodeList bookNodes = doc.getDocumentElement().getElementsByTagName("book");
        for (int i = 0; i < bookNodes.getLength(); i++) {
            Element book = (Element)bookNodes.item(i);
            if(book.getAttribute("uri").equals(uri))
                return book;
        }
        return null;
    }

    /**
     * When no book matches, this builds one from Spotify data, so a single call may add both an
     * author and a book element to the tree.
     */
    public Element requireBook(String uri) {
        NodeList bookNodes = doc.getDocumentElement().getElementsByTagName("book");
        for (int i = 0; i < bookNodes.getLength(); i++) {
            Element book = (Element)bookNodes.item(i);
            if(book.getAttribute("uri").equals(uri))
                return book;
        }
        return createBook(uri);
    }

    /**
     * The uri is split on colons, and the third and fifth fields are passed to getPlaylist; for
     * "a:b:c:d:e" these are "c" and "e". The author comes from the first artist of the playlist's
     * first track.
     */
    private Element createBook(String uri) {
        String[] parts = uri.split(":");
        Playlist playlist = spotifyManager.getSpotify().getPlaylist(parts[2], parts[4]);
        Element author = requireAuthor(playlist.tracks.items.get(0).track.artists.get(0).uri);
        Element book = doc.createElement("book");
        author.appendChild(book);
        book.setAttribute("title", playlist.name);
        book.setAttribute("uri", uri);
        book.setAttribute("author", author.getAttribute("uri"));
        return book;
    }

    private Element getAuthor(String uri) {
        NodeList authorNodes = doc.getDocumentElement().getElementsByTagName("author");
        for (int i = 0; i < authorNodes.getLength(); i++) {
            Element author = (Element)authorNodes.item(i);
            if(author.getAttribute("uri").equals(uri))
                return author;
        }
        return null;
    }

    /**
     * Searches authors the same way requireBook searches books, and creates a missing author under
     * the audibooks node.
     */
    private Element requireAuthor(String uri) {
        NodeList authorNodes = doc.getDocumentElement().getElementsByTagName("author");
        for (int i = 0; i < authorNodes.getLength(); i++) {
            Element author = (Element)authorNodes.item(i);
            if(author.getAttribute("uri").equals(uri))
                return author;
        }
        return createAuthor(uri);
    }

    /**
     * Only the third colon-separated field of the uri is sent to getArtist, but the full uri is
     * stored as the author's uri attribute.
     */
    private Element createAuthor(String uri) {
        Artist artist = spotifyManager.getSpotify().getArtist(uri.split(":")[2]);
        Element author = doc.createElement("author");
        getBooksNode().appendChild(author);
        author.setAttribute("name", artist.name);
        author.setAttribute("uri", uri);
        return author;
    }

    /**
     * Returns or creates a progress child element of the book found by uri.
     */
    public Element getBookProgress(String uri) {
        return getNamedUniqueChild(getBook(uri), "progress");
    }

    /**
     * Returns or creates a child named last, not progress, under the given book element.
     */
    public Element getBookProgress(Element book) {
        return getNamedUniqueChild(book, "last");
    }

    /**
     * Reads the progress attribute on the book element itself, not a child element, and returns 0
     * when the book or the attribute is missing.
     */
    public long tryGetBookProgress(String uri) {
        Element book = getBook(uri);
        if(book == null) return 0;
        if(!book.hasAttribute("progress")) return 0;
        return Long.parseLong(book.getAttribute("progress"));
    }

    /**
     * The string is turned into a URL on the calling thread. A malformed URL is only logged, and
     * the callback is then never run.
     */
    public static void buildFromUrl(String url, AsyncCallbackResult<XMLDocument> callback) {
        try {
            URL xmlUrl = new URL(url);
            new AsyncCallback<>(new AsyncCallbackRunnable<XMLDocument, URL>() {
                @Override
                public XMLDocument run(URL argument) {
                    // init swallows load errors, so the callback can receive a document whose doc
                    // is still null.
                    XMLDocument xml = new XMLDocument(argument);
                    xml.init();
                    return xml;
                }
            }, callback).run(xmlUrl);
        } catch (MalformedURLException e) {
            Logger.e(e);
        }


    }

    /**
     * Guards against a document that was never loaded or failed to load in init.
     */
    public Element getDocumentElement() {
        if(doc == null ) return null;
        return doc.getDocumentElement();

    }

    /**
     * Writes to the given file name whatever the readOnly flag says, so it can copy a URL-loaded
     * tree into local storage.
     */
    public void saveFile(String file) {
        TransformerFactory transFactory = TransformerFactory.newInstance();
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            Transformer transformer = transFactory.newTransformer();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
        } catch (TransformerConfigurationException e) {
            Logger.e(e);
        } catch (IOException e) {
            Logger.e(e);
        } catch (TransformerException e) {
            Logger.e(e);
        }
    }

    /**
     * Only the presence of the loggedin attribute counts, not its value.
     */
    public boolean isLoggedin() {
        return getUserNode().hasAttribute("loggedin");
    }

    /**
     * Generates a random UUID only when the user node has none, and saves at once; for a
     * URL-loaded document saveFile skips the write, so the id stays in memory only.
     */
    public void ensureHasUID() {
        if(!getUserNode().hasAttribute("uid")) {
            getUserNode().setAttribute("uid", UUID.randomUUID().toString());
            saveFile();
        }
    }
}
