/*
 * Shows the playback screen (cover, title, position, track name and controls) and passes each tap
 * to the player object returned by AudiBookManager.getAudelia(). Status arrives two ways:
 * handleMessage takes a PlayBackStatus from a Message, and doReceive reads similar data from
 * Intent extras. Both paths write to views that onCreateView looks up, so that method must run
 * first; handleMessage checks for this and returns early. The last status from handleMessage is
 * kept in a static field, so a freshly built view can repaint at once.
 */
package net.miritec.audibook.pages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.Logger;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.PlayBackStatus;
import net.miritec.audibook.R;
import net.miritec.audibook.TimeScrobbleCallback;
import net.miritec.audibook.TimeScrobbler;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.util.ReceiverInterface;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link Player#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Player extends Fragment implements ReceiverInterface {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private View view;
    private String mParam1;
    private String mParam2;
    private TextView txPosition;
    private TextView txTitle;

    private ImageView coverArtView;
    private ImageView coverArtViewPlayButton;
    private ImageView ivLeftSeek;
    private ImageView ivRightSeek;
    private ImageView ivLeftSeek2;
    private ImageView ivRightSeek2;
    private ImageView btShare;
    private TextView txVolumeCheck;
    private boolean helpShown;
    private String loadedCover = "";
    private TextView txTrackInfo;

    /**
     * Shared by all Player instances. handleMessage writes it and the end of onCreateView replays
     * it, so a recreated view shows the last known position, title and cover without waiting for
     * the next update.
     */
    private static PlayBackStatus lastUpdateMessage;

    public Player() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment Player.
     */
    public static Player newInstance(String param1, String param2) {
        // The parameters go into the arguments Bundle rather than into fields. The framework
        // restores arguments when it recreates the fragment through the empty constructor, and
        // onCreate reads them back.
        Player fragment = new Player();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.content_main, container, false);

        txPosition = view.findViewById(R.id.txPosition);
        txTitle = view.findViewById(R.id.txBookTitle);
        coverArtView = view.findViewById(R.id.ivBookCover);
        coverArtViewPlayButton = view.findViewById(R.id.ivBookCoverPlayButton);
        ivLeftSeek = view.findViewById(R.id.ivLeftSeek);
        ivRightSeek = view.findViewById(R.id.ivRightSeek);
        ivLeftSeek2 = view.findViewById(R.id.ivLeftSeek2);
        ivRightSeek2 = view.findViewById(R.id.ivRightSeek2);
        btShare = view.findViewById(R.id.player_share);
        txVolumeCheck = view.findViewById(R.id.txVolumeCheck);
        txTrackInfo = view.findViewById(R.id.player_tx_track);

        Button btSeek = view.findViewById(R.id.btSeek);
        Button btSeekAbort = view.findViewById(R.id.btSeekAbort);
        Button btSeekRun = view.findViewById(R.id.btSeekRun);
        Button btShowDetail = view.findViewById(R.id.btShowDetail);
        final RelativeLayout time_select = view.findViewById(R.id.time_select);
        // Holds the time picked on the hour and minute images. btSeekRun reads its last position
        // when the seek panel is confirmed.
        final TimeScrobbler scrobble = new TimeScrobbler();

        // Each control looks up the player through AudiBookManager at click time rather than
        // caching it, so a tap goes to whatever object getAudelia returns at that moment.
        coverArtView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiBookManager.getAudelia().togglePlaying();
            }
        });
        ivLeftSeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiBookManager.getAudelia().seekLeft();
            }
        });
        ivRightSeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiBookManager.getAudelia().seekRight();
            }
        });
        ivLeftSeek2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiBookManager.getAudelia().seekLeft2();
            }
        });
        ivRightSeek2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudiBookManager.getAudelia().seekRight2();
            }
        });
        // The seek panel (time_select) is opened by btSeek or by tapping the position text, and
        // closed by btSeekAbort or btSeekRun. Only btSeekRun also seeks.
        btSeek.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_select.setVisibility(View.VISIBLE);
            }
        });
        btSeekAbort.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_select.setVisibility(View.INVISIBLE);
            }
        });
        btSeekRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_select.setVisibility(View.INVISIBLE);
                AudiBookManager.getAudelia().seekTo(scrobble.getLastPos());
            }
        });
        btShowDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no book loaded there is no URI to open, so the tap does nothing.
                if (AudiBookManager.getAudelia().getLoadedBook() == null)
                    return;
                MainActivity.getActivity().showDetail(AudiBookManager.getAudelia().getLoadedBook().getUri());
            }
        });
        txPosition.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                time_select.setVisibility(View.VISIBLE);
            }
        });
        btShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getActivity().showShare();
            }
        });

        final TextView timeSelect = view.findViewById(R.id.txTimeSelect);
        final ImageView scrobbleMinView = view.findViewById(R.id.pl_timeScrobbleMin);
        // The callback shows the picked time in two-digit form, e.g. h=1, m=5 shows 01:05.
        scrobble.enable(view.findViewById(R.id.pl_timeScrobbleHours), scrobbleMinView, new TimeScrobbleCallback() {
            @Override
            public void call(int h, int m) {
                timeSelect.setText(String.format("%02d:%02d", h, m));
            }
        });

        // Replays the static status if handleMessage has seen one; the views created here would
        // otherwise stay blank until the next message.
        if (lastUpdateMessage != null)
            updateView(lastUpdateMessage);

        return view;
    }

    /**
     * Returns early until onCreateView has looked up the views, and ignores any message whose what
     * is not 42. Otherwise obj is cast to PlayBackStatus, so a sender using 42 must put one there.
     */
    public void handleMessage(Message msg) {
        if (txPosition == null)
            return;
        if (msg.what != 42)
            return;
        final PlayBackStatus status = (PlayBackStatus) msg.obj;

        updateView(status);
        lastUpdateMessage = status;
    }

    private  void updateView(PlayBackStatus status) {
        txPosition.setText(status.sPosition);
        txTitle.setText(status.title);
        checkCover(status);
     }

    /**
     * Loads status.albumCoverUrl into the cover image unless loadedCover matches status.bookUri or
     * the fragment has no activity, because Picasso needs a Context from it.
     */
    private void checkCover(PlayBackStatus status) {
        if (loadedCover.equals(status.bookUri))
            return;
        if (getActivity() == null)
            return;
        if (getActivity().getApplicationContext() == null)
            return;
        Picasso.with(getActivity().getApplicationContext())
                .load(status.albumCoverUrl)
                .transform(new Transformation() {

                    // Returns a mutable copy with the same config and recycles the source. Picasso
                    // expects a transformation that returns a new bitmap to recycle its input.
                    @Override
                    public Bitmap transform(Bitmap source) {
                        Bitmap copy = source.copy(source.getConfig(), true);
                        source.recycle();
                        return copy;
                    }

                    // Picasso combines this key into its cache key, so it must stay stable for
                    // this transformation.
                    @Override
                    public String key() {
                        return "darken";
                    }

                })
                .into(coverArtView);
    }

    /**
     * Reads position, state, title, cover and track data from Intent extras. When sleepIn is
     * present the position reads like 12:30 [05:00]. An [OFFLINE] prefix is added when state
     * equals the ordinal of NO_CONNECTION, and a missing state counts as 0.
     */
    public void doReceive(Intent intent) {
        if (intent.getStringExtra("sleepIn") != null)
            txPosition.setText(intent.getStringExtra("strTime") + " [" + intent.getStringExtra("sleepIn") + "]");
        else txPosition.setText(intent.getStringExtra("strTime"));
        int state = intent.getIntExtra("state", 0);
        if (state == Audelia.AUDELIA_STATE.NO_CONNECTION.ordinal())
            txPosition.setText("[OFFLINE] " + txPosition.getText());

        // The play overlay on the cover is hidden while PLAYING and shown for every other state.
        // It is switched only between VISIBLE and INVISIBLE, and only when it differs.
        if (state == Audelia.AUDELIA_STATE.PLAYING.ordinal()) {
            if (coverArtViewPlayButton.getVisibility() == View.VISIBLE)
                coverArtViewPlayButton.setVisibility(View.INVISIBLE);
        } else if (coverArtViewPlayButton.getVisibility() == View.INVISIBLE) {
            coverArtViewPlayButton.setVisibility(View.VISIBLE);
        }

        txTitle.setText(intent.getStringExtra("title"));

        // Everything below, including the volume warning and track name, runs only when coverUri
        // differs from loadedCover, the fragment has an activity and coverUri is not empty.
        if (loadedCover.equals(intent.getStringExtra("coverUri")))
            return;

        if (getActivity() == null)
            return;
        if (getActivity().getApplicationContext() == null)
            return;

        if (intent.getStringExtra("coverUri").isEmpty())
            return;

        AudioManager manager = (AudioManager) view.getContext().getSystemService(Context.AUDIO_SERVICE);
        // A music stream volume of 0 or 1 shows the low-volume warning; anything higher clears it.
        if (manager.getStreamVolume(AudioManager.STREAM_MUSIC) <= 1) {
            txVolumeCheck.setText("low media volume!");
        } else {
            txVolumeCheck.setText("");
        }
        txTrackInfo.setText(intent.getStringExtra("trackName"));

        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            MainActivity.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
            // The cover is loaded as a square 90% of the screen width, e.g. a 1080 px width gives
            // 972 x 972. A failure here is logged and the rest of the method still runs.
            double factor = 0.9;
            int width = (int) (displaymetrics.widthPixels * factor);
            Picasso.with(getActivity().getApplicationContext())
                    .load(intent.getStringExtra("coverUri"))
                    .resize(width, width)
                    .into(coverArtView);
        } catch (Exception ex) {
            Logger.e(ex);
        }

        // Once longTime exceeds six minutes (360000 ms), the share button switches its image.
        // helpShown stops this from repeating for this instance.
        if (intent.getLongExtra("longTime", 0) > 6 * 60 * 1000 && !helpShown) {
            helpShown = true;
            btShare.setImageResource(R.drawable.helpus_de);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        switch (action) {
            case "AudioBookLoadingProgress": {}
            case "AudioBookLoadingMetadata": {}
        }
    }
}
