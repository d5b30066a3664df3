/*
 * Builds an indeterminate spinner dialog whose message travels in the fragment's arguments, so
 * onCreateDialog can read it again when the dialog is recreated. Because the fragment is not
 * cancelable, back and outside touches leave it open until code dismisses the fragment.
 */
package jp.co.belbefen.mx_03.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinner with a message, shown while an image is processed; only the app dismisses it.
 */
public class ProgressDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = ProgressDialogFragment.class.getSimpleName();

    public static ProgressDialogFragment newInstance(String message) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString("message", message);
        fragment.setArguments(args);
        fragment.setCancelable(false);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getArguments().getString("message"));
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // With indeterminate progress the spinner turns without a value, since processing reports
        // no fraction done.
        dialog.setIndeterminate(true);
        return dialog;
    }
}
