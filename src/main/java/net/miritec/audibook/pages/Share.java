/*
 * Builds a panel with four actions: rate the app in the store, share a text message through a
 * chooser, ask for moderator status by entering an address, and close the panel through
 * MainActivity.hideDetail. The moderator action switches the panel into an input mode that hides
 * the rate and share rows, and resetView restores the first layout. resetView uses views found in
 * onCreateView, so it may only be called after the view exists.
 */
package net.miritec.audibook.pages;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.oldfiles.AudiBookManager;

public class Share extends Fragment {
    private Button btClose;
    private LinearLayout shareRate;
    private LinearLayout shareShare;
    private LinearLayout shareMod;
    private Button btMod;
    private EditText edMod;
    private TextView txMod;
    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_share, container, false);

        edMod = view.findViewById(R.id.share_ed_mail);
        txMod = view.findViewById(R.id.share_moderator_ed);
        btMod = view.findViewById(R.id.btShareModSend);

        shareRate = view.findViewById(R.id.share_rate);
        shareRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market scheme opens the store app on this app's own package. If no activity
                // handles it, the catch opens the same package page as a web address instead.
                Uri uri = Uri.parse("market://details?id=" + view.getContext().getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // open the store page in its own task, kept out of the history
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT|
                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://MePlayerPlay.google.com/store/apps/details?id=" + view.getContext().getPackageName())));
                }
            }
        });

        shareShare = view.findViewById(R.id.share_share);
        shareShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 // Sends a fixed German text through the system chooser. Any exception while
                 // starting it is caught, so the tap then has no further effect.
                 try {
                     Intent sendIntent = new Intent();
                     sendIntent.setAction(Intent.ACTION_SEND);
                     sendIntent.setType("text/plain");
                     sendIntent.putExtra(Intent.EXTRA_SUBJECT, "AudiBook for Spotify");
                     sendIntent.putExtra(Intent.EXTRA_TEXT, "\n" +
                             "H\u00f6re nun Spotify Premium H\u00f6rb\u00fccher mit dieser App!\n\n" +
                             "https://MePlayerPlay.google.com/store/apps/details?id=net.example.audibook \n\n");
                     startActivity(Intent.createChooser(sendIntent, "choose one"));
                 } catch (Exception ex) {
                 }
            }
        });

        shareMod = view.findViewById(R.id.share_moderator);
        // Switches to input mode: the prompt text, the address field and the send button appear,
        // while the share and rate rows are removed from the layout with GONE.
        shareMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txMod.setText("Bitte gib deine Emailadresse an:");
                edMod.setVisibility(View.VISIBLE);
                btMod.setVisibility(View.VISIBLE);
                shareShare.setVisibility(View.GONE);
                shareRate.setVisibility(View.GONE);
            }
        });

        btClose = view.findViewById(R.id.share_close);
        btClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getActivity().hideDetail();
            }
        });

        // The text is read from edMod after hiding it. GONE only changes visibility, so the typed
        // value is still there when requestModerator is called. The hidden rows stay hidden until
        // resetView runs.
        btMod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txMod.setText("Vielen Dank f\u00fcr dein Interesse! Es kann einige Tage dauern bis eine Antwort kommt!");
                edMod.setVisibility(View.GONE);
                btMod.setVisibility(View.GONE);
                AudiBookManager.getOnlineService().requestModerator(edMod.getText().toString());
            }
        });


        return view;
    }

    /**
     * Restores the layout shown before the moderator click, including the rows that click set to
     * GONE.
     */
    public void resetView() {
        txMod.setText(R.string.get_moderator);
        edMod.setVisibility(View.GONE);
        btMod.setVisibility(View.GONE);
        shareShare.setVisibility(View.VISIBLE);
        shareRate.setVisibility(View.VISIBLE);
    }
}
