/*
 * Builds an AlertDialog from the title, button labels and optional view given to the constructor,
 * and forwards each button press to the activity, which acts as the delegate. The fields are set
 * once in the constructor and read only when onCreateDialog builds the dialog, so they must be set
 * before the fragment is shown.
 */
package com.quavania.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;

/**
 * Dialog with a title, a custom view and two buttons; the buttons call back the delegate, which
 * is the activity passed to the constructor.
 */
@SuppressLint("ValidFragment")
public class QuavaNiaDialog extends DialogFragment {

    private String title;
    private String positiveText;
    private String negativeText;
    private View view;
    /**
     * Same object as the activity passed in, kept under the interface type so the button listeners
     * can call it.
     */
    private QuavaNiaDialogDelegate delegate;

    /**
     * activity must implement QuavaNiaDialogDelegate.
     */
    public QuavaNiaDialog(String title, String positiveText, String negativeText, View view, Activity activity) {
        this.title = title;
        this.positiveText = positiveText;
        this.negativeText = negativeText;
        this.view = view;
        // Throws ClassCastException right away if the activity does not implement
        // QuavaNiaDialogDelegate.
        this.delegate = (QuavaNiaDialogDelegate) activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);
        // With a null view the dialog shows only its title and the two buttons.
        if (view != null) {
            builder.setView(view);
        }
        builder.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Passes this fragment so a delegate showing several dialogs can tell which one
                // was answered.
                delegate.onClickPositive(QuavaNiaDialog.this);
            }
        });
        builder.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delegate.onClickNegative(QuavaNiaDialog.this);
            }
        });
        return builder.create();
    }
}
