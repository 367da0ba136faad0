/*
 * Dialog that shows one text passed at creation. newInstance stores the text in the arguments
 * bundle, onCreate reads it back, and onCreateView puts it into the text view with the dialog's
 * title bar removed. Keeping the text in arguments lets it survive the fragment being recreated.
 */
package com.allavio.radio.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.androidquery.AQuery;
import com.allavio.radio.R;

public class DescriptionFragment extends DialogFragment {
    public static final String TAG = DescriptionFragment.class.getSimpleName();
    private static final String ARG_DESCRIPTION = "description";

    private AQuery aq;
    private String description;

    public static Fragment newInstance(String description) {
        DescriptionFragment f = new DescriptionFragment();
        Bundle bdl = new Bundle();
        bdl.putString(ARG_DESCRIPTION, description);
        f.setArguments(bdl);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        Bundle bdl = getArguments();
        description = bdl.getString(ARG_DESCRIPTION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.description_fragment, container, false);
        // The title feature is requested before the view becomes the dialog's content; getDialog()
        // is non-null only when the fragment is shown as a dialog.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        aq = new AQuery(view);
        aq.id(R.id.text_description).text(description);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
