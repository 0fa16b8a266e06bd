/*
 * Shows a dark alert dialog with one text field, OK and Cancel. Callers set the title, initial
 * text and callback before showing it. onCreateDialog builds the field with the initial text and
 * asks for the soft keyboard. onCreateView applies the title. OK passes the field's text to the
 * callback. Only the title goes into the saved state.
 */
package com.evdanex.skinny.skinny;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evdanex.skinny.R;

public class ValueInputDialog extends DialogFragment {

    /**
     * When this is null, OK just closes the dialog and reports nothing.
     */
    SubmitListener callback;
    EditText inputField;

    /**
     * Both values are read during creation, initialText in onCreateDialog and title in
     * onCreateView, so the setters only take effect if called before the dialog is shown.
     */
    String initialText = "";
    String title = "";

    public ValueInputDialog() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated with its activity (e.g. on rotation): the title comes from the saved state,
        // and the activity, which set itself as callback, is the callback again. The typed text
        // comes back with the dialog's own state.
        if (savedInstanceState != null) {
            title = savedInstanceState.getString("title", title);
            if (getActivity() instanceof SubmitListener) {
                callback = (SubmitListener) getActivity();
            }
        }

        setStyle(DialogFragment.STYLE_NORMAL, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(callback!=null) {
                                    // Reads inputField, which is assigned only when onCreateDialog
                                    // found an activity.
                                    callback.onSubmit(inputField.getText().toString());
                                }
                            }
                        }
                ).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        View view = null;
        // Without an activity the dialog gets no content view and inputField stays unset.
        if(getActivity()!=null) {
            // this is the content of your dialog
            view = getActivity().getLayoutInflater().inflate(R.layout.skinny_email_edittext_dialog_fragment, null);
            alertDialogBuilder.setView(view);
            inputField = view.findViewById(R.id.etValue);
            inputField.setText(initialText);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT is only a request. The window soft input mode set in onActivityCreated
            // also asks for the keyboard once the window is shown.
            imm.showSoftInput(inputField, InputMethodManager.SHOW_IMPLICIT);
        }

        return alertDialogBuilder.create();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getDialog().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The title is kept under the same "title" key that onCreate reads back.
        outState.putString("title", title);
    }

    public void setCallback(SubmitListener callback) {
        this.callback = callback;
    }

    public void setInitialText(String initialText) {
        this.initialText = initialText;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // set the title of the dialog window
        getDialog().setTitle(title);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
