/*
 * Dialog offering three text sizes and a cancel button. Choosing a size posts an
 * UpdateFontSizeEvent with "normal", "large" or "xlarge" on the default EventBus and then
 * dismisses; cancel only dismisses, so no event is sent. The window is created without a title and
 * sized from dimension resources each time the dialog starts.
 */
package com.allavio.radio.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.DialogFragment;

import com.androidquery.AQuery;
import com.orhanobut.logger.Logger;
import com.allavio.radio.R;
import com.allavio.radio.event.UpdateFontSizeEvent;

import de.greenrobot.event.EventBus;

public class FontSizeDialogFragment extends DialogFragment {
    static final String TAG = FontSizeDialogFragment.class.getSimpleName();
    private AQuery aq;

    public static DialogFragment newInstance(Bundle bundle) {

        FontSizeDialogFragment f = new FontSizeDialogFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.d("onCreate");
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialogfragment_font_size, container, false);
        aq = new AQuery(view);
        aq.id(R.id.text_normal).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The size string is the only payload, so subscribers must compare against these
                // exact literals.
                EventBus.getDefault().post(new UpdateFontSizeEvent("normal"));
                FontSizeDialogFragment.this.dismiss();
            }
        });

        aq.id(R.id.text_large).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new UpdateFontSizeEvent("large"));
                FontSizeDialogFragment.this.dismiss();
            }
        });


        aq.id(R.id.text_xlarge).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new UpdateFontSizeEvent("xlarge"));
                FontSizeDialogFragment.this.dismiss();
            }
        });

        aq.id(R.id.btn_cancel).clicked(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FontSizeDialogFragment.this.dismiss();
            }
        });

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature must be requested on the window before any content is set, which is
        // why it happens here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() is null when the fragment is embedded instead of shown as a dialog; sizing
        // happens after super.onStart() has shown the window, so the layout set here takes effect.
        if (getDialog() != null) {
            // Width and height come from dimension resources in pixels, so they can differ per
            // screen configuration.
            int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            int height = getResources().getDimensionPixelSize(R.dimen.dialog_height_medium);
            getDialog().getWindow().setLayout(width, height);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

}
