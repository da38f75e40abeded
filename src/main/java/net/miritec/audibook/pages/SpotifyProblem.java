/*
 * Shows the connection and login state of the playback service and lets the user log in again, log
 * out or send the log queue as an error report. Each view creation starts a timed text sequence:
 * openAnim steps the status line through four strings and hides the spot_anim frame after 14 s.
 * doReceive turns status Intent extras into text and hides the animation once "rdy" is true.
 * showErr and onCreateView share customErr, so an error reported while the view is not shown is
 * displayed on the next view creation and then cleared. doReceive and showErr work through views
 * found in onCreateView, so they need that method to have run first.
 */
package net.miritec.audibook.pages;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.Logger;
import net.miritec.audibook.R;
import net.miritec.audibook.oldfiles.AudiBookManager;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link SpotifyProblem.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link SpotifyProblem#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SpotifyProblem extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled from the arguments bundle in onCreate; they stay null when the fragment was built
     * without arguments.
     */
    private String mParam1;
    private String mParam2;
    private TextView txStateMessage;
    private TextView txCustomErr;
    private OnFragmentInteractionListener mListener;
    private FrameLayout spot_anim;
    /**
     * Root of the current layout, kept so openAnim, its delayed runnables and showErr can find
     * child views after onCreateView returns; null until the first onCreateView.
     */
    private View view;
    /**
     * Pending error text: showErr stores it, and onCreateView displays it and resets it to "", so
     * a stored error survives exactly one view creation.
     */
    private String customErr = "";
    /**
     * Written only by doReceive, so it is null until onCreateView has run.
     */
    TextView state;

    public SpotifyProblem() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment SpotifyProblem.
     */
    public static SpotifyProblem newInstance(String param1, String param2) {
        // Arguments go into a Bundle because the framework keeps that bundle when it recreates the
        // fragment through the empty constructor.
        SpotifyProblem fragment = new SpotifyProblem();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getArguments() is null when the fragment was created with the constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_spotify_problem, container, false);
        // Stored before the listeners and openAnim run, because openAnim looks up its text view
        // through this field.
        view = v;


        Button btLogin = v.findViewById(R.id.spot_btLogin);

        btLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // startAudelia runs before getAudelia so that relogin has a running instance. If
                // any step throws, the exception is only logged and the animation is not
                // restarted.
                try {
                    System.gc();
                    AudiBookManager.startAudelia();


                    AudiBookManager.getAudelia().relogin();
                    // Restarts the status sequence from its first string. Runnables posted by an
                    // earlier call are not removed and still run on their own schedule.
                    openAnim();
                } catch(Exception e){
                    Logger.i("ABO","SpotifyProblem login failed...Audelia not running (will be restarted automatically)");
                }
            }
        });

        Button btLogout = v.findViewById(R.id.spot_btLogout);
        btLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A failed logout is logged and leaves the screen unchanged.
                    AudiBookManager.getAudelia().logout();
                } catch(Exception e){
                    Logger.e(e);
                }

            }
        });
        state = v.findViewById(R.id.prob_tx_state);
        txStateMessage = v.findViewById(R.id.prob_txInfo);
        spot_anim = v.findViewById(R.id.spot_anim);

        txCustomErr = v.findViewById(R.id.prob_custom_err);
        txCustomErr.setText(customErr);
        // An empty customErr means no error was stored since the last view creation, so the
        // animation stays visible.
        if(customErr.isEmpty()){
            spot_anim.setVisibility(View.VISIBLE);
        } else {
            // a stored error replaces the animation
            spot_anim.setVisibility(View.GONE);
        }

        // Cleared after display, so a later recreation shows the animation again unless showErr is
        // called once more.
        customErr = "";



        final Button err = v.findViewById(R.id.spot_btSendErrorReport);
        err.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The label changes to "Sent." only when report returns without throwing. On
                    // failure the stack trace is printed and the button keeps its text.
                    AudiBookManager.getOnlineService().report("ERR",Logger.getQueue());
                    err.setText("Sent.");
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
        // Runs on every view creation, even when a stored error has already hidden spot_anim. The
        // 14 s step then leaves it hidden.
        openAnim();

        return v;
    }

    /**
     * Timeline: string 1 at once, string 2 at 2 s, string 3 at 4 s, string 4 at 8 s, and spot_anim
     * hidden at 14 s. new Handler() binds to the calling thread's Looper, so the method must be
     * called on a thread that has one, such as the UI thread.
     */
    private void openAnim(){
        final TextView state_bottom = view.findViewById(R.id.spot_state_text);
        state_bottom.setText(R.string.spotify_connecting_1);

        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    state_bottom.setText(R.string.spotify_connecting_2);
                } catch(Exception e){
                }

            }
        }, 2000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                try {
                    state_bottom.setText(R.string.spotify_connecting_3);
                } catch(Exception e){

                }
            }
        }, 4000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    state_bottom.setText(R.string.spotify_connecting_4);
                } catch(Exception e){
                }

            }
        }, 8000);

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    // view is read when this runs, not when it was posted, so after a recreation
                    // it hides spot_anim in the newest layout.
                    view.findViewById(R.id.spot_anim).setVisibility(View.GONE);
                } catch(Exception e){
                }

            }
        }, 14000);

    }

    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        // mListener is null between onDetach and the next onAttach, and then the press is dropped.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host activity that does not implement the listener makes attach fail with a
        // RuntimeException.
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


        // Cleared so the fragment does not call the activity it was detached from.
        mListener = null;
    }


    /**
     * Builds the status text from the extras "login_msg", "conn" and "state"; a missing string
     * extra appears as "null" and a missing state reads as 0. Example: state equal to
     * PERMISSION_LOST's ordinal adds the line "Info: Permission lost." and selects the
     * permission_lost message below.
     */
    public void doReceive(Intent intent) {

        state.setText("\nSpotify:" + intent.getStringExtra("login_msg")+
                "\nConnectivity: "+intent.getStringExtra("conn")+
                ((intent.getIntExtra("state",0)==Audelia.AUDELIA_STATE.PERMISSION_LOST.ordinal())?("\nInfo: Permission lost."):""));

        // 7 and 8 are the ordinals of NO_CONNECTION and PERMISSION_LOST (case labels need constants)
        switch(intent.getIntExtra("state", 0)){
            case 7:
                txStateMessage.setText(R.string.connection_lost);
                break;

            case 8:
                txStateMessage.setText(R.string.permission_lost);
                break;

            // Also covers a missing "state" extra, which defaults to 0.
            default:
                txStateMessage.setText(R.string.welcome_msg);
        }


        try {
            // A missing "rdy" extra counts as false and leaves the animation as it is.
            if (intent.getBooleanExtra("rdy", false)) {
                if (spot_anim.getVisibility() == View.VISIBLE) {
                    spot_anim.setVisibility(View.GONE);
                }
            }
        } catch(Exception e) {}
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     * <p/>
     * See the Android Training lesson <a href=
     * "http://developer.android.com/training/basics/fragments/communicating.html"
     * >Communicating with Other Fragments</a> for more information.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }

    /**
     * If the view is on screen, the error is shown and the animation hidden at once. s is stored
     * in every case, so the next onCreateView shows it again before clearing it.
     */
    public void showErr(String s) {
        if(view!=null && view.isShown()) {
                try {
                    txCustomErr.setText(s);
                    view.findViewById(R.id.spot_anim).setVisibility(View.GONE);
                } catch(Exception e) {}
        }
        customErr = s;
    }

    /**
     * Used heap is total minus free memory, divided by 1024*1024 to give MiB; for example 64 MiB
     * total and 16 MiB free gives used_memory 48.
     */
    private void checkMemory(){
        Runtime info = Runtime.getRuntime();
        long freeSize = info.freeMemory();
        long totalSize = info.totalMemory();
        long usedSize = totalSize - freeSize;
        long maxSize = (Runtime.getRuntime().maxMemory()/(1024*1024));

        long used_memory = (usedSize/(1024*1024));
        long max_memory = (maxSize/(1024*1024));

        Logger.i("ABO","used:"+used_memory);
        Logger.i("ABO","max:"+used_memory);
        Logger.i("ABO","avail:"+used_memory);

    }
}
