/*
 * Shows the current book's title and playback position and forwards play-button taps to the host
 * activity. onAttach casts the host to AudiBookInteractionListener, and the play button calls its
 * onPlay. onUpdatePosition comes from PlayerRemoteListener and writes the name and the position
 * formatted by formatTime into the text views found in onCreateView, so it needs the view to have
 * been created. This fragment extends the platform android.app.Fragment.
 */
package net.miritec.audibook.pages;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import net.miritec.audibook.AudiBookInteractionListener;
import net.miritec.audibook.oldfiles.AudioBookNew;
import net.miritec.audibook.R;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement
 * {@link AudiBookInteractionListener}.
 * Use the {@link player_remote#newInstance} factory method to
 * create an instance of this fragment.
 */
public class player_remote extends Fragment implements PlayerRemoteListener  {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Found in onCreateView and written by onUpdatePosition.
     */
    private TextView txPosition;
    private TextView txTitle;

    private String mParam1;
    private String mParam2;
    /**
     * Set in onAttach and cleared in onDetach. The play listener calls it without a null check, so
     * it relies on the fragment being attached.
     */
    private AudiBookInteractionListener mAudiBookControl;

    private ImageView coverArtView;
    private ImageView coverArtViewPlayButton;
    private ImageView ivLeftSeek;
    private ImageView ivRightSeek;
    private ImageView ivRightSeek2;
    private ImageView ivLeftSeek2;



    public player_remote() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment player_remote.
     */
    public static player_remote newInstance(String param1, String param2) {
        // The arguments go into a Bundle so they survive recreation through the empty constructor.
        player_remote fragment = new player_remote();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment was built with the constructor directly.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_player_remote, container, false);

        coverArtView = v.findViewById(R.id.remote_ivBookCover);
        // The play button is the only view that gets a click listener here.
        this.coverArtViewPlayButton = v.findViewById(R.id.remote_ivBookCoverPlayButton);


        txPosition = v.findViewById(R.id.remote_txPosition);
        txTitle = v.findViewById(R.id.remote_txBookTitle);




        coverArtViewPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAudiBookControl.onPlay();
            }
        });


        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A host that does not implement AudiBookInteractionListener makes this cast throw
        // ClassCastException.
        this.mAudiBookControl = (AudiBookInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mAudiBookControl = null;
    }

    /**
     * Example: a position of 3,725,000 ms shows as "01:02".
     */
    @Override
    public void onUpdatePosition(AudioBookNew book) {
        this.txPosition.setText(formatTime(book.getPosition()));
        this.txTitle.setText(book.getName());
    }

    /**
     * Converts milliseconds to whole seconds, minutes and hours by integer division. Seconds are
     * dropped from the output.
     */
    public static String formatTime(long ptime) {
        long sec = ptime/1000;
        long min = sec/60;
        long hours = min/60;

        // hours % 24 wraps, so 25 h 5 min prints as "01:05"; min % 60 keeps the minutes within
        // 00–59.
        return String.format("%02d:%02d", hours % 24, min % 60);
    }
}
