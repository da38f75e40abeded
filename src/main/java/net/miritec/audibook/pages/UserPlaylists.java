/*
 * Lists the user's playlists as tappable tiles, each with a cover image and a bold name.
 * onCreateView shows the spinner and calls loadPlaylists, which passes a request for the first
 * page (offset 0, up to 50 playlists) to an AsyncCallback with this fragment as the receiver of
 * the result. onResult clears the list, adds one tile per playlist from addToGallery and hides the
 * spinner. Tapping a tile opens the playlist's detail through MainActivity with its uri and name.
 * onResult and addToGallery both depend on the view and loadingSpinner fields set in onCreateView.
 */
package net.miritec.audibook.pages;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Map;

import kaaes.spotify.webapi.android.models.Pager;
import kaaes.spotify.webapi.android.models.PlaylistSimple;

import net.miritec.audibook.Logger;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.util.AsyncCallback;
import net.miritec.audibook.util.AsyncCallbackResult;
import net.miritec.audibook.util.AsyncCallbackRunnable;

public class UserPlaylists extends Fragment implements AsyncCallbackResult<Pager<PlaylistSimple>> {

    /**
     * Made visible in loadPlaylists and hidden at the end of onResult.
     */
    private ProgressBar loadingSpinner;
    private View view;

    public UserPlaylists() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_user_playlists, container, false);
        loadingSpinner = v.findViewById(R.id.userPls_loading_gallery);
        loadPlaylists(v);

        // onResult and addToGallery read this field to find the list container and a Context.
        view = v;
        return v;
    }

    /**
     * Shows the spinner, then hands the request to AsyncCallback, which passes the returned pager
     * to onResult on this fragment.
     */
    private void loadPlaylists(final View v){
        loadingSpinner.setVisibility(View.VISIBLE);

        AsyncCallback<Pager<PlaylistSimple>, Void> asyncCallback = new AsyncCallback<Pager<PlaylistSimple>, Void>(
                new AsyncCallbackRunnable<Pager<PlaylistSimple>, Void>() {
                    @Override
                    public Pager<PlaylistSimple> run(Void params) {
                        Map<String, Object> options = new ArrayMap<String, Object>();

                        // Only one page is requested: a user with 80 playlists sees the first 50,
                        // and no further pages are fetched.
                        options.put("offset",0);
                        options.put("limit",50);


                        return AudiBookManager.getAudelia().getManager().getSpotify().getMyPlaylists(options);
                    }
                }, this);
        // The runnable takes Void, so null is the only argument it can get.
        asyncCallback.run(null);
    }

    @Override
    public void onResult(Pager<PlaylistSimple> playlistSimplePager) {
        LinearLayout lstUserPlaylist = view.findViewById(R.id.lstUserPlaylist);
        // Existing tiles are removed first, so a second result replaces the list instead of
        // appending to it.
        lstUserPlaylist.removeAllViews();
        for(final PlaylistSimple e : playlistSimplePager.items){
            try {
                // A playlist whose tile throws is skipped and the rest are still shown.
                lstUserPlaylist.addView(addToGallery(e));
            } catch(Exception ex){
                Logger.e(ex);
            }

        }
        // Reached even when some tiles failed, because each failure is caught inside the loop.
        loadingSpinner.setVisibility(View.GONE);
    }

    /**
     * Builds a horizontal tile: the cover on the left with a 5 px margin, and a vertical column
     * holding the white bold name with a 10 px left margin. Tiles are 10 px apart at the bottom.
     * LayoutParams margins are in pixels, not dp.
     */
    private View addToGallery(final PlaylistSimple playlistSimple) {
        Context ctx = view.getContext();

        LinearLayout.LayoutParams lpLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpLinearLayout.setMargins(0,0,0,10); //llp.setMargins(left, top, right, bottom);
        LinearLayout llMainTile = new LinearLayout(ctx);
        llMainTile.setLayoutParams(lpLinearLayout);
        llMainTile.setOrientation(LinearLayout.HORIZONTAL);

        ImageView ivCoverArt = new ImageView(ctx);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(5, 5, 5, 5); //llp.setMargins(left, top, right, bottom);
        ivCoverArt.setLayoutParams(llp);

        // A playlist without images shows the placeholder.
        Picasso.with(ctx)
                .load(playlistSimple.images.isEmpty() ? null : playlistSimple.images.get(0).url)
                .placeholder(R.drawable.ic_menu_gallery)
                .resize(300, 300)
                .into(ivCoverArt);

        LinearLayout.LayoutParams bookRsLpLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout llBookTile = new LinearLayout(ctx);
        bookRsLpLinearLayout.setMargins(10,0, 0, 0);
        llBookTile.setLayoutParams(bookRsLpLinearLayout);
        llBookTile.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(ctx);
        text.setText(playlistSimple.name);
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setTextColor(Color.WHITE);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 5, 0, 0); //llp.setMargins(left, top, right, bottom);
        llBookTile.addView(text);

        llMainTile.addView(ivCoverArt);
        llMainTile.addView(llBookTile);
        llMainTile.setOnClickListener(new LinearLayout.OnClickListener(){
            @Override
            public void onClick(View view) {
                // The uri and name are captured from this playlist, so each tile opens its own
                // entry.
                MainActivity.getActivity().showDetail(playlistSimple.uri, playlistSimple.name, 0L);
            }
        });

        return llMainTile;
    }


}
