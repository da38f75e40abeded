/*
 * Fills one vertical list (lstBooks) with book rows from one of several sources: a category page
 * or a title/author match from the local database, up to six albums from a Spotify album search,
 * or the book elements of an XML document delivered to onResult. The field search picks the mode:
 * null means browsing categoryId, and any other value (even empty) shows the search box.
 * loadGallery reads that mode and is called from onCreateView, so setCategoryId or setSearch must
 * run before the view is built to affect the first load. Each row's click hands the book to
 * MainActivity.showDetail.
 */
package net.miritec.audibook.pages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Map;

import kaaes.spotify.webapi.android.models.AlbumSimple;
import kaaes.spotify.webapi.android.models.AlbumsPager;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.XMLDocument;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.util.AsyncCallback;
import net.miritec.audibook.util.AsyncCallbackResult;
import net.miritec.audibook.util.AsyncCallbackRunnable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Gallery extends Fragment implements AsyncCallbackResult<XMLDocument> {

    /**
     * Bundle keys under which newInstance stores the start view string and the tab index that
     * onCreate reads back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "open_res";

    private String mParam1;
    private int open_res;
    /**
     * Host activity, set in onAttach and cleared in onDetach; onButtonPressed checks it for null
     * because it is unset outside that window.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Root of the inflated layout. Every lookup of lstBooks and every Context for a built row goes
     * through it, so the row builders only work after onCreateView has run.
     */
    private View view;
    private long tapTime = 0;
    private ProgressBar loadingSpinner;
    private long categoryId;
    private EditText searchField;
    private GridLayout searchBox;
    /**
     * Mode switch: null means category browsing, any other string (the empty string included)
     * means search mode with that text as the filter; the text watcher only filters while this is
     * non-null.
     */
    private String search = null;
    private String oldSearch;
    private ImageButton searchSpotifyButton;
    private Button searchClear;

    public Gallery() {
        // Required empty public constructor
    }

    /**
     * Packs both values into the argument Bundle so they survive fragment re-creation; onCreate
     * unpacks them.
     */
    public static Gallery newInstance(String startView, int openTab) {
        Gallery fragment = new Gallery();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, startView);
        args.putInt(ARG_PARAM2, openTab);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the fragment was built with the bare constructor, in which
        // case both fields keep their defaults (null and 0).
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            open_res = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_your_books, container, false);
        searchSpotifyButton = view.findViewById(R.id.gal_search_spotify);
        searchBox = view.findViewById(R.id.gallery_search_box);
        searchField = view.findViewById(R.id.gallery_search_field);
        searchClear = view.findViewById(R.id.gallery_search_button_clear);
        // Clearing the text fires the watcher with an empty string, which empties the list in
        // search mode. Focus and the soft keyboard are then requested so the user can type at
        // once.
        searchClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchField.setText("");
                searchField.requestFocus();

                InputMethodManager imm = (InputMethodManager) Gallery.this.view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            // Every edit re-queries the local database. The Spotify button appears once the text
            // has more than 3 characters: "abcd" shows it, "abc" does not. Shorter text does not
            // hide it again here.
            @Override
            public void afterTextChanged(Editable editable) {
                if (search != null) {
                    showCategory(editable.toString());

                    if (editable.toString().length() > 3) {
                        searchSpotifyButton.setVisibility(View.VISIBLE);
                    }
                }

            }
        });
        loadingSpinner = view.findViewById(R.id.book_loading_gallery);
        // Runs a Spotify album search for the current text through the AsyncCallback helper. run
        // performs the request, and onResult appends one row per returned album below any local
        // matches already listed, since the list is not cleared first.
        searchSpotifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadingSpinner.setVisibility(View.VISIBLE);
                AsyncCallback<AlbumsPager, String> callback = new AsyncCallback<AlbumsPager, String>(new AsyncCallbackRunnable<AlbumsPager, String>() {
                    @Override
                    public AlbumsPager run(String input) {
                        // Options passed as-is to searchAlbums: at most 6 albums come back,
                        // starting from the first hit.
                        Map<String, Object> options = new ArrayMap<>();
                        options.put("offset", 0);
                        options.put("limit", 6);
                        return AudiBookManager.getAudelia().getManager().getSpotify().searchAlbums(input, options);
                    }
                }, new AsyncCallbackResult<AlbumsPager>() {
                    @Override
                    public void onResult(AlbumsPager result) {
                        LinearLayout lst = Gallery.this.view.findViewById(R.id.lstBooks);

                        for (int i = 0; i < result.albums.items.size(); i++) {
                            lst.addView(addToGallery(result.albums.items.get(i)));
                        }

                        // Both the spinner and the button are hidden after the rows are added, so
                        // the button only returns when the watcher sees text longer than 3
                        // characters again.
                        loadingSpinner.setVisibility(View.GONE);
                        searchSpotifyButton.setVisibility(View.GONE);

                    }
                });

                // Hiding the button before the request starts keeps it from being pressed again
                // while a search is under way.
                loadingSpinner.setVisibility(View.VISIBLE);
                searchSpotifyButton.setVisibility(View.GONE);
                callback.run(searchField.getText().toString());
            }
        });

        // Fills the list right away, according to whichever mode setCategoryId or setSearch left
        // in place.
        loadGallery();

        return view;
    }

    /**
     * In category mode, hides the search box and loads the first page of categoryId. In search
     * mode, shows the box and puts search into the field, which fires the text watcher and so runs
     * the local filter without a separate call.
     */
    public void loadGallery() {
        if (search == null) {
            searchBox.setVisibility(View.GONE);
            showCategory(this.categoryId);
        } else {
            loadingSpinner.setVisibility(View.GONE);
            searchBox.setVisibility(View.VISIBLE);
            oldSearch = searchField.getText().toString();
            searchField.setText(search);

            // An empty filter means the search was opened without text, so focus and the keyboard
            // go straight to the field.
            if (search.isEmpty()) {
                searchField.requestFocus();
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(searchField, InputMethodManager.SHOW_IMPLICIT);
            }
        }
    }

    /**
     * Setting the filter text again fires the watcher, which makes the Spotify button visible for
     * 4 or more characters. The early return leaves it shown in that case; in category mode or
     * with a shorter filter the button is hidden.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (search != null) {
            searchField.setText(search);
            if (search.length() >= 4) {
                return;
            }
        }

        searchSpotifyButton.setVisibility(View.GONE);
    }

    /**
     * Local search: binds key into both LIKE patterns as %key%, so "ing" matches any title or
     * author name containing it, and lists at most 15 books in c_order order. The list is cleared
     * first, so a key shorter than 2 characters, or an empty field, leaves it empty rather than
     * showing old results.
     */
    private void showCategory(String key) {
        LinearLayout lst = view.findViewById(R.id.lstBooks);
        lst.removeAllViews();
        if (key.length() < 2) {
            return;
        }

        Audelia aud = AudiBookManager.getAudelia();
        // The LEFT JOIN keeps books that have no author row; their author column is then null.
        Cursor cur = aud.getDatabaseGlobal().query("SELECT books.uri,books.name,books.coverUrl,books.length,authors.name FROM books LEFT JOIN authors ON authors.id = books.aid WHERE books.name LIKE ? OR authors.name LIKE ? ORDER BY c_order LIMIT 15", new String[]{"%" + key + "%", "%" + key + "%"});
        while (cur.moveToNext()) {
            lst.addView(createInfoView(cur));
        }
        cur.close();
    }

    /**
     * First page of a category: asks for 26 rows although only 25 are shown, so the existence of a
     * 26th row decides whether a Next Page button appears. With 26 rows, i reaches 26 and the
     * button gets offset 25, the index of the first row not shown.
     */
    private void showCategory(final long cat) {
        LinearLayout lst = view.findViewById(R.id.lstBooks);
        lst.removeAllViews();
        Audelia aud = AudiBookManager.getAudelia();
        Cursor cur = aud.getDatabaseGlobal().query("SELECT books.uri,books.name,books.coverUrl,books.length,authors.name FROM books LEFT JOIN authors ON authors.id = books.aid WHERE cid = " + cat + " ORDER BY c_order LIMIT 26");
        int i = 0;
        while (cur.moveToNext()) {
            i++;
            if (i <= 25) {
                lst.addView(createInfoView(cur));
            } else {
                // the 26th row only signals that another page exists
                lst.addView(createNextButton(cat, i - 1));
            }
        }
        cur.close();
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Later pages use SQLite's "LIMIT offset,count" form to skip offset rows and read 26, with the
     * same 25-plus-one probe. The next offset is i - 1 + offset: offset 25 with a full page gives
     * 26 - 1 + 25 = 50, so pages advance by 25 rows.
     */
    private void showCategory(final long cat, int offset) {
        LinearLayout lst = view.findViewById(R.id.lstBooks);
        lst.removeAllViews();
        Audelia aud = AudiBookManager.getAudelia();
        Cursor cur = aud.getDatabaseGlobal().query("SELECT books.uri,books.name,books.coverUrl,books.length,authors.name FROM books LEFT JOIN authors ON authors.id = books.aid WHERE cid = " + cat + " ORDER BY c_order LIMIT " + offset + ",26");
        int i = 0;
        while (cur.moveToNext()) {
            i++;
            if (i <= 25) {
                lst.addView(createInfoView(cur));
            } else {
                lst.addView(createNextButton(cat, i - 1 + offset));
            }
        }
        cur.close();

        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Builds a full-width bordered button whose click replaces the list with the page of cat
     * starting at offset. Both are captured as final values, so every button keeps the page it was
     * made for.
     */
    private View createNextButton(final long cat, final int offset) {
        Button bt = new Button(view.getContext());
        bt.setText("Next Page");
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(25, 25, 25, 25);
        bt.setLayoutParams(lp);

        bt.setBackground(ContextCompat.getDrawable(this.view.getContext(), R.drawable.button_border));

        bt.setTextColor(ContextCompat.getColor(this.view.getContext(), R.color.lightBlue));

        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCategory(cat, offset);
            }
        });
        return bt;
    }

    // 'Alle-Bücher'-Feature
    private void showAllBooks(XMLDocument xmlDocument) {
        // getElementsByTagName searches all descendants, so every book element in the document is
        // listed wherever it sits in the tree. The list is cleared first and the spinner hidden
        // afterward.
        LinearLayout lst = view.findViewById(R.id.lstBooks);
        lst.removeAllViews();
        NodeList nl = xmlDocument.getDocumentElement().getElementsByTagName("book");
        for (int i = 0; i < nl.getLength(); i++) {
            View v = createInfoView(view.getContext(), (Element) nl.item(i));
            lst.addView(v);
        }
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Row builder for a cursor positioned on one row. Column indexes follow the SELECT order used
     * by showCategory: 0 uri, 1 name, 2 coverUrl, 3 length, 4 author name. All values are read now
     * because showCategory moves the cursor on and closes it after this returns.
     */
    private View createInfoView(Cursor cur) {
        Context con = view.getContext();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 10);
        LinearLayout ll = new LinearLayout(con);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);


        ImageView cover = new ImageView(con);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 5, 5, 5);
        cover.setLayoutParams(lp);

        String uriString = cur.getString(2);
        // Picasso loads the cover asynchronously into the ImageView. It shows the gallery icon
        // until then and scales the image to 300 by 300 pixels.
        Picasso.with(getActivity().getApplicationContext()).load(uriString)
                .placeholder(R.drawable.ic_menu_gallery).resize(300, 300)
                .into(cover);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout lt = new LinearLayout(con);
        lp.setMargins(10, 0, 0, 0);
        lt.setLayoutParams(lp);
        lt.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(con);
        name.setText(cur.getString(1));
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setTextColor(Color.WHITE);
        name.setBackgroundColor(ContextCompat.getColor(con, R.color.spotiLGrey));

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 5, 0, 0);
        TextView author = new TextView(con);
        author.setText("von " + cur.getString(4));
        author.setLayoutParams(lp);
        author.setTextColor(Color.WHITE);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 15, 0, 0);
        TextView length = new TextView(con);
        length.setText(Audelia.formatTime(cur.getLong(3)));
        length.setLayoutParams(lp);
        length.setTextColor(Color.WHITE);

        lt.addView(name);
        lt.addView(author);
        lt.addView(length);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 15, 0, 0);
        TextView progress = new TextView(con);
        progress.setText("Fortschritt: " + Audelia.formatTime(2000L));
        progress.setLayoutParams(lp);
        progress.setTextColor(Color.WHITE);

        ll.addView(cover);
        ll.addView(lt);

        // The uri is copied into a final local because the cursor has moved on and been closed
        // long before the row is clicked.
        final String thisurl = cur.getString(0);

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = MainActivity.getActivity();
                activity.showDetail(thisurl);
            }
        });


        return ll;
    }

    /**
     * Row builder for an XML book element. Title, length, and the optional coverUri and progress
     * come from its attributes. The author name comes from the name attribute of its parent, which
     * must therefore be an Element for the cast to succeed.
     */
    private View createInfoView(Context con, final Element e) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 10);
        LinearLayout ll = new LinearLayout(con);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);


        ImageView cover = new ImageView(con);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 5, 5, 5);
        cover.setLayoutParams(lp);
        // Without a coverUri attribute the ImageView stays empty, with no placeholder.
        if (e.hasAttribute("coverUri")) {
            String uriString = e.getAttribute("coverUri");
            Picasso.with(con).load(uriString)
                    .placeholder(R.drawable.ic_menu_gallery).resize(300, 300)
                    .into(cover);
        }

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout lt = new LinearLayout(con);
        lp.setMargins(10, 0, 0, 0);
        lt.setLayoutParams(lp);
        lt.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(con);
        name.setText(e.getAttribute("title"));
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setTextColor(Color.WHITE);
        name.setBackgroundColor(ContextCompat.getColor(con, R.color.spotiLGrey));

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 5, 0, 0);
        TextView author = new TextView(con);
        author.setText("von " + ((Element) e.getParentNode()).getAttribute("name"));
        author.setLayoutParams(lp);
        author.setTextColor(Color.WHITE);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 15, 0, 0);
        TextView length = new TextView(con);
        length.setText(Audelia.formatTime(e.getAttribute("length")));
        length.setLayoutParams(lp);
        length.setTextColor(Color.WHITE);

        lt.addView(name);
        lt.addView(author);
        lt.addView(length);

        // The progress line is added only when the element carries a progress attribute.
        if (e.hasAttribute("progress")) {
            lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 15, 0, 0);
            TextView progress = new TextView(con);
            progress.setText("Fortschritt: " + Audelia.formatTime(e.getAttribute("progress")));
            progress.setLayoutParams(lp);
            progress.setTextColor(Color.WHITE);

            lt.addView(progress);
        }

        ll.addView(cover);
        ll.addView(lt);


        // The length attribute must hold a decimal number here. Otherwise Long.valueOf throws
        // NumberFormatException, which also happens with the empty string getAttribute returns for
        // an absent attribute.
        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = MainActivity.getActivity();
                activity.showDetail(e.getAttribute("uri"), e.getAttribute("title"), Long.valueOf(e.getAttribute("length")));
            }
        });


        return ll;
    }

    /**
     * Row builder for a Spotify album hit. It uses the first entry of the album's image list as
     * the cover and shows only the album name. A click opens the detail view with the album URI,
     * name and a length of 0.
     */
    private View addToGallery(final AlbumSimple album) {
        Context con = this.view.getContext();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 10);
        LinearLayout ll = new LinearLayout(con);
        ll.setLayoutParams(lp);
        ll.setOrientation(LinearLayout.HORIZONTAL);

        ImageView cover = new ImageView(con);
        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(5, 5, 5, 5);
        cover.setLayoutParams(lp);

        String uriString = album.images.get(0).url;
        Picasso.with(con).load(uriString)
                .placeholder(R.drawable.ic_menu_gallery).resize(300, 300)
                .into(cover);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout lt = new LinearLayout(con);
        lp.setMargins(10, 0, 0, 0);
        lt.setLayoutParams(lp);
        lt.setOrientation(LinearLayout.VERTICAL);

        TextView name = new TextView(con);
        name.setText(album.name);
        name.setTypeface(name.getTypeface(), Typeface.BOLD);
        name.setTextColor(Color.WHITE);

        lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 5, 0, 0);

        lt.addView(name);


        ll.addView(cover);
        ll.addView(lt);

        ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = MainActivity.getActivity();
                activity.showDetail(album.uri, album.name, 0);
            }
        });


        return ll;
    }

    /**
     * Forwards a URI to the host activity if one is attached; otherwise does nothing.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    /**
     * The host context must implement OnFragmentInteractionListener; any other host makes
     * attaching fail with a RuntimeException.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * XML result of an asynchronous load; replaces the list contents with the document's books.
     */
    @Override
    public void onResult(XMLDocument result) {
        showAllBooks(result);
    }

    /**
     * Switches to category mode by clearing search; takes effect at the next loadGallery.
     */
    public void setCategoryId(long id) {
        this.search = null;
        this.categoryId = id;
    }

    /**
     * Null switches back to category mode; any other value, including empty, selects search mode
     * for the next loadGallery.
     */
    public void setSearch(String filter) {
        this.search = filter;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
