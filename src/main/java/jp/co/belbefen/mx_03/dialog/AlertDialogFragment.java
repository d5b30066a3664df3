/*
 * Shows a title and message with one or two buttons and reports which way it closed. The factory
 * methods put the texts into the fragment's arguments, and onCreateDialog reads them back to build
 * an AlertDialog. Clicking the positive button stores 1 in result, and onDismiss then hands result
 * to the listener given through setDismissListener. Because the fragment is not cancelable, back
 * and outside touches do not close it, so the dialog closes through a button.
 */
package jp.co.belbefen.mx_03.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import jp.co.belbefen.mx_03.R;

/**
 * A message with OK, or with OK and Cancel. The dismiss listener hears 1 after OK and 0 otherwise.
 */
public class AlertDialogFragment extends DialogFragment {
    public static final String FRAGMENT_TAG = AlertDialogFragment.class.getSimpleName();

    public interface DialogDismissListener {
        void onDismissed(int result);
    }

    private DialogDismissListener dismissListener;
    /**
     * Stays 0 unless the positive button is clicked; the negative button has no listener and
     * simply dismisses.
     */
    private int result = 0;

    public static AlertDialogFragment newSingleButtonInstance(String title, String message) {
        return newInstance(title, message, null, null);
    }

    /**
     * A null positive label shows OK; a null negative label shows no second button.
     */
    public static AlertDialogFragment newInstance(String title, String message, String positive, String negative) {
        AlertDialogFragment fragment = new AlertDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("message", message);
        args.putString("positive", positive);
        args.putString("negative", negative);
        fragment.setArguments(args);
        // Without this, back or an outside touch would close the dialog and report 0 as if a
        // button had been chosen.
        fragment.setCancelable(false);
        return fragment;
    }

    public void setDismissListener(DialogDismissListener listener) {
        dismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String positive = args.getString("positive");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setMessage(args.getString("message"))
                .setPositiveButton(positive != null ? positive : getString(R.string.ALERT_BT_OK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The click handler runs before the dialog is dismissed, so
                                // onDismiss already sees 1.
                                result = 1;
                            }
                        });
        // Only a non-null negative label adds the second button.
        if (args.getString("negative") != null) {
            builder.setNegativeButton(args.getString("negative"), null);
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // With no listener set, the result is dropped.
        if (dismissListener != null) {
            dismissListener.onDismissed(result);
        }
    }
}
