/*
 * Shows an AlertDialog whose title and message travel in the fragment arguments, while button
 * texts, listeners and the cancel listener sit in plain fields. The nested builder fills in the
 * arguments and the cancelable flag; the setters must run before onCreateDialog reads the fields.
 * When the system recreates the fragment, only the arguments come back, so the dialog then has no
 * buttons.
 */
package com.xiaomi.finance.identity.ui.widget;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * An alert in a DialogFragment. Title, message and whether it can be cancelled come from
 * SimpleDialogFragmentBuilder; the buttons and the cancel listener are set on the fragment.
 */
public class SimpleDialogFragment extends DialogFragment {
    private static final String ARG_TITLE = "title";
    private static final String ARG_MESSAGE = "message";

    /**
     * Takes precedence over mPositiveTextId when both are set; a null text with id 0 shows no
     * positive button.
     */
    private CharSequence mPositiveText;
    private int mPositiveTextId;
    private DialogInterface.OnClickListener mPositiveListener;
    private int mNegativeTextId;
    private DialogInterface.OnClickListener mNegativeListener;
    private DialogInterface.OnCancelListener mOnCancelListener;

    public void setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
        mPositiveTextId = textId;
        mPositiveListener = listener;
    }

    public void setPositiveButton(String text, DialogInterface.OnClickListener listener) {
        mPositiveText = text;
        mPositiveListener = listener;
    }

    public void setNegativeButton(int textId, DialogInterface.OnClickListener listener) {
        mNegativeTextId = textId;
        mNegativeListener = listener;
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        mOnCancelListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // getArguments must not be null here; SimpleDialogFragmentBuilder.create sets it.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(args.getString(ARG_TITLE))
                .setMessage(args.getString(ARG_MESSAGE));
        if (mPositiveText != null) {
            builder.setPositiveButton(mPositiveText, mPositiveListener);
        } else if (mPositiveTextId != 0) {
            builder.setPositiveButton(mPositiveTextId, mPositiveListener);
        }
        // A negative listener without a text id adds no button.
        if (mNegativeTextId != 0) {
            builder.setNegativeButton(mNegativeTextId, mNegativeListener);
        }
        return builder.create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The outside listener runs only when the dialog is cancelled, not when a button is
        // clicked.
        super.onCancel(dialog);
        if (mOnCancelListener != null) {
            mOnCancelListener.onCancel(dialog);
        }
    }

    public static class SimpleDialogFragmentBuilder {
        private final Bundle mArgs = new Bundle();
        /**
         * Dialogs can be cancelled unless setCancelable(false) is called; create passes the flag
         * to DialogFragment.setCancelable.
         */
        private boolean mCancelable = true;

        /**
         * Every caller asks for type 1, the alert with title, message and buttons, the one kind
         * this dialog shows.
         */
        public SimpleDialogFragmentBuilder(int type) {
        }

        /**
         * Stored under the fragment's own argument keys, which onCreateDialog reads back.
         */
        public SimpleDialogFragmentBuilder setTitle(String title) {
            mArgs.putString(ARG_TITLE, title);
            return this;
        }

        public SimpleDialogFragmentBuilder setMessage(String message) {
            mArgs.putString(ARG_MESSAGE, message);
            return this;
        }

        public SimpleDialogFragmentBuilder setCancelable(boolean cancelable) {
            mCancelable = cancelable;
            return this;
        }

        public SimpleDialogFragment create() {
            SimpleDialogFragment fragment = new SimpleDialogFragment();
            fragment.setArguments(mArgs);
            // With false, Back and outside touches no longer close the dialog, so those actions
            // never reach onCancel.
            fragment.setCancelable(mCancelable);
            return fragment;
        }
    }
}
