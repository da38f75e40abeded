/*
 * EmptyFragment is a placeholder fragment with no fields or behaviour. It returns the inflated
 * fragment_empty layout as its view.
 */
package net.miritec.audibook.pages;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.miritec.audibook.R;

public class EmptyFragment extends Fragment {

    public EmptyFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_empty, container, false);

        return view;
    }

}
