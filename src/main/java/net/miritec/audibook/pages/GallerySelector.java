/*
 * Builds the category picker screen. Each genre button is wired to open the gallery for one
 * numeric category id, and two more buttons open the text search and the user's own list through
 * MainActivity. The ids depend on the language code read from the database: code 1 uses 13 to 22,
 * code 2 uses 1 to 10, and any other code leaves the genre buttons without click handlers.
 */
package net.miritec.audibook.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.util.Util;

public class GallerySelector extends Fragment {

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_gallery_selector, container, false);

        // Each button keeps the same role under both codes; only its id changes. For example,
        // gallery_load_novel opens 20 under code 1 and 8 under code 2.
        switch (Util.getLanguage(AudiBookManager.getDatabase())) {
            case 1:
                setHandler(view.findViewById(R.id.gallery_load_novel), 20);
                setHandler(view.findViewById(R.id.gallery_load_thriller), 15);
                setHandler(view.findViewById(R.id.gallery_load_sci), 14);
                setHandler(view.findViewById(R.id.gallery_load_romance), 16);
                setHandler(view.findViewById(R.id.gallery_load_historic), 17);
                setHandler(view.findViewById(R.id.gallery_load_western), 13);
                setHandler(view.findViewById(R.id.gallery_load_other), 19);
                setHandler(view.findViewById(R.id.gallery_load_crim), 18);
                setHandler(view.findViewById(R.id.gallery_load_horror), 21);
                setHandler(view.findViewById(R.id.gallery_load_psycho), 22);
                break;
            case 2:
                setHandler(view.findViewById(R.id.gallery_load_novel), 8);
                setHandler(view.findViewById(R.id.gallery_load_thriller), 3);
                setHandler(view.findViewById(R.id.gallery_load_sci), 2);
                setHandler(view.findViewById(R.id.gallery_load_romance), 4);
                setHandler(view.findViewById(R.id.gallery_load_historic), 5);
                setHandler(view.findViewById(R.id.gallery_load_western), 1);
                setHandler(view.findViewById(R.id.gallery_load_other), 7);
                setHandler(view.findViewById(R.id.gallery_load_crim), 6);
                setHandler(view.findViewById(R.id.gallery_load_horror), 9);
                setHandler(view.findViewById(R.id.gallery_load_psycho), 10);
        }

        // An empty string is passed to showGallery, which selects the String overload rather than
        // the category one.
        view.findViewById(R.id.bk_bt_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = MainActivity.getActivity();
                activity.showGallery("");
            }
        });

        // Opens the user's own list, kept apart from the category pages.
        view.findViewById(R.id.bk_bt_mylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = MainActivity.getActivity();
                activity.showMyList();
            }
        });

        return view;
    }

    /**
     * Captures cid as final so each button's listener opens its own category id when pressed,
     * independent of the others.
     */
    private void setHandler(ImageButton bt, final long cid) {
        bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity activity = MainActivity.getActivity();
                activity.showGallery(cid);
            }
        });
    }
}
