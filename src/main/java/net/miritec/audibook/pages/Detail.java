/*
 * Shows details for one audiobook, identified by the uri string stored through setUri.
 * onCreateView binds the views and then calls updateDetailView, which resets the panels and wires
 * the play, author and browser buttons. The options panel offers removal in two taps and a report
 * panel that sends a reason to the online service. onReceive handles the
 * "AudioBookLoadingMetadata" message: it fills in the title, position and length, starts the
 * description lookup and hides the loading spinner. setUri only stores values, so a caller must
 * call updateDetailView afterwards to refresh the page.
 */
package net.miritec.audibook.pages;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.miritec.audibook.ActivityReceiver;
import net.miritec.audibook.Audelia;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.api.GoogleBooks;
import net.miritec.audibook.oldfiles.AudiBookManager;
import net.miritec.audibook.oldfiles.AudioBookNew;
import net.miritec.audibook.util.AsyncCallback;
import net.miritec.audibook.util.AsyncCallbackResult;
import net.miritec.audibook.util.AsyncCallbackRunnable;
import net.miritec.audibook.util.ReceiverInterface;

public class Detail extends Fragment implements ReceiverInterface {

    private Button btPlay, btPlay2, btRate, btRemove, btAuthor, btOptions, btReport;
    private Button btReportCat, btReportNoAB, btReportOpen, btReportErr, btOpenBrowser;
    private TextView txTitle, txDesc, txProgress, txLength, txRemoved, txThanks, txProgress3;
    private ProgressBar loadingSpinner;
    private GridLayout gdOptions, gdReport;
    private String title, loadedCover;
    private long length;
    private ImageView coverArtView;
    /**
     * Starts as an empty string rather than null, so AudioBookNew and uri.split always get a
     * non-null value.
     */
    private String uri = "";
    /**
     * Remove confirmation flag. The first remove tap sets it and the second performs the removal.
     * updateDetailView clears it.
     */
    private boolean sureRemove;
    private ActivityReceiver rec1, rec2;
    private AudioBookNew detailBook;

    public Detail() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_detail, container, false);

        txTitle = view.findViewById(R.id.det_txTitle);
        txDesc = view.findViewById(R.id.det_Desc);
        txProgress = view.findViewById(R.id.det_txPos);
        txLength = view.findViewById(R.id.det_txLen);
        coverArtView = view.findViewById(R.id.det_bookCover);
        btPlay = view.findViewById(R.id.det_bt_play);
        btPlay2 = view.findViewById(R.id.det_bt_play2);
        txThanks = view.findViewById(R.id.det_txThanks);
        txRemoved = view.findViewById(R.id.det_txRemovec);
        btAuthor = view.findViewById(R.id.det_bt_author);
        btOptions = view.findViewById(R.id.det_bt_options);
        btRate = view.findViewById(R.id.det_bt_rate);
        btRemove = view.findViewById(R.id.det_bt_remove);
        btReport = view.findViewById(R.id.det_bt_report);
        btReportCat = view.findViewById(R.id.det_bt_report_cat);
        btReportErr = view.findViewById(R.id.det_bt_report_err);
        btReportNoAB = view.findViewById(R.id.det_bt_report_noab);
        btReportOpen = view.findViewById(R.id.det_bt_report_open);
        btOpenBrowser = view.findViewById(R.id.open_web);
        gdOptions = view.findViewById(R.id.det_options);
        gdReport = view.findViewById(R.id.det_report);

        btOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showOptions();
            }
        });
        loadingSpinner = view.findViewById(R.id.book_loading_detail);
        // The spinner starts hidden. updateDetailView shows it when requestInfo returns true, and
        // onReceive hides it once metadata arrives.
        loadingSpinner.setVisibility(View.GONE);

        // This must run after every view field above is assigned, because updateDetailView
        // dereferences them.
        updateDetailView();


        return view;

    }

    /**
     * Resets the visibility of the options, report, thanks and removed views, and the remove label
     * and flag. It then builds an AudioBookNew for the current uri and attaches listeners that
     * keep that book object. Calling it before onCreateView fails, because the view fields are
     * still null.
     */
    public void updateDetailView() {
        gdOptions.setVisibility(View.GONE);
        gdReport.setVisibility(View.GONE);
        txThanks.setVisibility(View.GONE);
        txRemoved.setVisibility(View.GONE);
        btRemove.setText(R.string.remove_button);
        sureRemove = false;
        final AudioBookNew book = new AudioBookNew(uri);
        // The spinner is shown only when requestInfo reports true. Otherwise it keeps its current
        // visibility.
        if (book.requestInfo()) {
            loadingSpinner.setVisibility(View.VISIBLE);
        }

        btAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.getActivity().showGallery(book.getAuthorName());
                MainActivity.getActivity().hideDetail();
            }
        });

        // Placeholder text that stays until the description result from onReceive replaces it.
        txDesc.setText("Buchbeschreibung wird geladen...");
        btPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The book object was captured when the listener was set, but uri is read only
                // when the button is clicked. Both are needed: one adds the book to the database,
                // the other loads it into the player before the view switches.
                book.addToMyBooks(AudiBookManager.getDatabase());
                AudiBookManager.getAudelia().loadBook(uri);
                MainActivity.getActivity().showPlayer();
                MainActivity.getActivity().hideDetail();

            }
        });

        // Same sequence as btPlay, so both play buttons behave the same.
        btPlay2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                book.addToMyBooks(AudiBookManager.getDatabase());
                AudiBookManager.getAudelia().loadBook(uri);
                MainActivity.getActivity().showPlayer();
                MainActivity.getActivity().hideDetail();

            }
        });


        btOpenBrowser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] spotsplit = uri.split(":");
                if (spotsplit.length > 2 && spotsplit[1].equals("album")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://open.spotify.com/album/" + spotsplit[2]));
                    startActivity(intent);
                }
            }
        });

    }

    private void showOptions() {
        // Takes a copy of uri so that removal updates the row of the book shown when the options
        // opened.
        final String tUri = uri;
        gdOptions.setVisibility(View.VISIBLE);
        btReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showReport();
            }
        });
        btRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Two-step removal: the first tap only relabels the button "Sure?", and the second
                // hides the options and writes to the database.
                if (sureRemove) {
                    gdOptions.setVisibility(View.GONE);
                    txRemoved.setVisibility(View.VISIBLE);
                    ContentValues values = new ContentValues();
                    // Setting show to -1 marks the row as hidden instead of deleting it. Only rows
                    // whose uri column matches tUri are changed.
                    values.put("show", -1);
                    AudiBookManager.getAudelia().getDatabase().update("mybooks", values, "uri = ?", new String[]{tUri});
                } else {
                    sureRemove = true;
                    btRemove.setText("Sure?");
                }
            }
        });
    }

    private void showReport() {
        // Works as a toggle: a second tap on report hides the panel again. The reason listeners
        // are reattached each time the panel opens.
        if (gdReport.getVisibility() == View.VISIBLE) {
            gdReport.setVisibility(View.GONE);
        } else {
            gdReport.setVisibility(View.VISIBLE);
            btReportCat.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report("Wrong Category");
                }
            });
            btReportErr.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report("Error");
                }
            });
            btReportNoAB.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report("No Audibook");
                }
            });
            btReportOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    report("Open Fail");
                }
            });
        }
    }

    /**
     * Each reason button ends here. It hides the report panel, shows the thanks text and sends the
     * current uri with the fixed reason string.
     */
    private void report(String reason) {
        gdReport.setVisibility(View.GONE);
        txThanks.setVisibility(View.VISIBLE);
        AudiBookManager.getOnlineService().report(uri, reason);

    }


    /**
     * Stores the values without touching any views. The page changes only after the next
     * updateDetailView call.
     */
    public void setUri(String uri, String title, long length) {
        this.uri = uri;
        this.title = title;
        this.length = length;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }


    @Override
    public void onReceive(Context context, Intent intent, String message) {
        // Only "AudioBookLoadingMetadata" is handled and other messages are ignored. A null
        // message would throw a NullPointerException, because Java's switch on a String rejects
        // null.
        switch (message) {
            case "AudioBookLoadingMetadata":
                txTitle.setText(intent.getStringExtra("name"));

                // The book name is passed to run, which looks up the description through
                // GoogleBooks. The result callback writes the returned text into txDesc.
                new AsyncCallback<>(new AsyncCallbackRunnable<String, String>() {
                    @Override
                    public String run(String bookName) {
                        return GoogleBooks.tryGetBookDescription(bookName);
                    }
                },   new AsyncCallbackResult<String>() {
                    @Override
                    public void onResult(String result) {
                        txDesc.setText(result);
                    }
                }).run(intent.getStringExtra("name"));
                txProgress.setText(Audelia.formatTime(intent.getLongExtra("position", 0)));
                // A missing length defaults to 0 and shows "?". A length of -1 is not 0, so it is
                // formatted by formatTime and also disables play below. Any other value enables
                // play.
                if (intent.getLongExtra("length", 0) == 0) {
                    txLength.setText("?");
                } else {
                    txLength.setText(Audelia.formatTime(intent.getLongExtra("length", 0)));
                }
                if (intent.getLongExtra("length", 0) == -1) {
                    btPlay.setEnabled(false);
                } else {
                    btPlay.setEnabled(true);
                }
                loadingSpinner.setVisibility(View.GONE);
                break;
        }
    }

    public void setBook(AudioBookNew detailBook) {
        this.detailBook = detailBook;
    }
}
