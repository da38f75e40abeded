package net.miritec.audibook.pages;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import net.miritec.audibook.Audelia;
import net.miritec.audibook.MainActivity;
import net.miritec.audibook.R;
import net.miritec.audibook.oldfiles.AudiBookManager;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link YourBooks.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link YourBooks#newInstance} factory method to
 * create an instance of this fragment.
 */
public class YourBooks extends Fragment  {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    /**
     * The key is "open_res", not "param2"; onCreate reads it into open_res.
     */
    private static final String ARG_PARAM2 = "open_res";

    private String mParam1;
    private OnFragmentInteractionListener mListener;
    private int open_res;
    private long tapTime =0;

    public YourBooks() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment YourBooks.
     */
    public static YourBooks newInstance(String param1, int os) {
        YourBooks fragment = new YourBooks();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, os);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            // getInt returns 0 when the key is absent.
            open_res = getArguments().getInt(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_your_books, container, false);

        ProgressBar loadingSpinner = v.findViewById(R.id.book_loading_gallery);
        // Hidden at once because showAllBooks queries the database directly and fills the list
        // before the view is returned.
        loadingSpinner.setVisibility(View.GONE);


        showAllBooks(v);

        return v;
    }


    /**
     * Builds one tile per row. createInfoView reads columns by index in SELECT order: 0 uri, 1
     * name, 2 coverUrl, 3 length, 4 aname, 5 position. Reordering the SELECT changes what each
     * tile shows.
     */
    private void showAllBooks(View v, boolean onlyHiddenBooks) {
        LinearLayout lstBooks = v.findViewById(R.id.lstBooks);
        lstBooks.removeAllViews();


        /*
         * All Books: show>=0 OR show IS NULL
         * Hidden Books: show == -1
         */
        String query = "SELECT mybooks.uri,mybooks.name,mybooks.coverUrl,mybooks.length,mybooks.aname,mybooks.position " +
                "FROM mybooks";
        if(onlyHiddenBooks){
            query += " WHERE mybooks.show = -1 ";
        } else {
            // In SQL a comparison with NULL is never true, so without IS NULL the rows with no
            // show value would be dropped from the visible list.
            query += " WHERE mybooks.show >=0  OR mybooks.show IS NULL";
        }

        Cursor cur = AudiBookManager.getAudelia().getDatabase().query(query);

        // An empty result leaves the list empty, with no placeholder text.
        while (cur.moveToNext()) {
            lstBooks.addView(createInfoView(v.getContext(), cur));
        }

        // Closed only after every tile is built, because createInfoView reads the current row.
        cur.close();
    }

    private void showAllBooks(View v){
        showAllBooks(v, false);
    }


    //create a Info View on the scroll pane
    private View createInfoView(Context ctx, Cursor cur) {

        // MainTile
        LinearLayout.LayoutParams lpLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lpLinearLayout.setMargins(0,0,0,10); //llp.setMargins(left, top, right, bottom);
        LinearLayout llMainTile = new LinearLayout(ctx);
        llMainTile.setLayoutParams(lpLinearLayout);
        llMainTile.setOrientation(LinearLayout.HORIZONTAL);

        // cover art
        ImageView ivCoverArt = new ImageView(ctx);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(5, 5, 5, 5); //llp.setMargins(left, top, right, bottom);
        ivCoverArt.setLayoutParams(llp);




        // When coverUrl is empty, Picasso is not called, so the image view stays blank without the
        // placeholder.
        if (!cur.getString(2).isEmpty()) {
            Picasso.with(getActivity().getApplicationContext())
                    .load(cur.getString(2))
                    .placeholder(R.drawable.ic_menu_gallery)
                    .resize(300, 300)
                    .into(ivCoverArt);
        }

        // book info
        LinearLayout.LayoutParams bookRsLpLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout llBookTile = new LinearLayout(ctx);
        bookRsLpLinearLayout.setMargins(10,0, 0, 0);
        llBookTile.setLayoutParams(bookRsLpLinearLayout);
        llBookTile.setOrientation(LinearLayout.VERTICAL);

        TextView text = new TextView(ctx);
        text.setText(cur.getString(1));
        text.setTypeface(text.getTypeface(), Typeface.BOLD);
        text.setTextColor(Color.WHITE);



        // author and full listen time
        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 5, 0, 0); //llp.setMargins(left, top, right, bottom);
        TextView txAuthor = new TextView(ctx);
        // "von " is the label placed before the author name.
        txAuthor.setText("von " + cur.getString(4));
        txAuthor.setLayoutParams(llp);
        txAuthor.setTextColor(Color.WHITE);


        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 15, 0, 0); //llp.setMargins(left, top, right, bottom);
        TextView txLength = new TextView(ctx);
        // length (column 3) and position (column 5) are both formatted by Audelia.formatTime.
        txLength.setText(Audelia.formatTime(cur.getLong(3)));
        txLength.setLayoutParams(llp);
        txLength.setTextColor(Color.WHITE);


        llBookTile.addView(text);
        llBookTile.addView(txAuthor);
        llBookTile.addView(txLength);

        llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llp.setMargins(0, 15, 0, 0); //llp.setMargins(left, top, right, bottom);
        TextView txPosition = new TextView(ctx);
        txPosition.setText("Fortschritt: " + Audelia.formatTime(cur.getLong(5)));
        txPosition.setLayoutParams(llp);
        txPosition.setTextColor(Color.WHITE);

        llBookTile.addView(txPosition);


        llMainTile.addView(ivCoverArt);
        llMainTile.addView(llBookTile);


        // Copied into a final local because the cursor moves on and is closed long before the tile
        // is clicked.
        final String thisuri = cur.getString(0);
        llMainTile.setOnClickListener(new LinearLayout.OnClickListener(){
            @Override
            public void onClick(View view) {
                MainActivity.getActivity().showDetail(thisuri);
            }
        });

        return llMainTile;
    }




    // TODO: Rename method, update argument and hook method into UI event
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener, or attaching fails with a RuntimeException.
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

}
