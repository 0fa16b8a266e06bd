/*
 * Non-cancelable borderless dialog with a title, an optional body, and OK and Cancel buttons that
 * report the choice to a ScreenStateListener. OK leads to onScreenShown and Cancel to
 * onScreenHidden, each after the dialog is cancelled. Title and body are applied in show, so set
 * them before calling it.
 */
package com.evdanex.skinny;

import static com.evdanex.skinny.BucketGlobals.logVerbose;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

public class OkCancelDialog extends Dialog {
    private final String className = OkCancelDialog.class.getName();

    private boolean showText = false;
    private String titleText = "";
    private String bodyText = "";
    private ScreenStateListener callback = null;


    public OkCancelDialog(Context context, ScreenStateListener callback, boolean withBody) {
        super(context);

        this.callback = callback;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ok_cancel_info_dialog);

        showText = withBody;
        // When withBody is false, the body and separator are hidden, and show() never sets the
        // body text.
        if (!withBody) {
            findViewById(R.id.txt_dialog_text).setVisibility(View.GONE);
            findViewById(R.id.dialog_title_text_separator).setVisibility(View.GONE);
        }
        findViewById(R.id.bt_dialog_ok).setOnClickListener(buttonListener);
        findViewById(R.id.bt_dialog_cancel).setOnClickListener(buttonListener);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back-key and outside-touch cancelling are off, so only the two buttons can close it.
        this.setCancelable(false);

        setOnCancelListener(new DialogInterface.OnCancelListener() {


            @Override
            public void onCancel(DialogInterface dialog) {
                logVerbose(className, "cancel");
            }
        });

    }

    @Override
    public void show() {
        super.show();
        if (findViewById(R.id.txt_dialog_title) != null) {
            ((TextView) findViewById(R.id.txt_dialog_title)).setText(titleText);
        }
        if (showText && findViewById(R.id.txt_dialog_text) != null) {
            ((TextView) findViewById(R.id.txt_dialog_text)).setText(bodyText);
        }
    }

    public void setTitleText(String text) {
        titleText = text;
    }

    public void setBodyText(String text) {
        bodyText = text;
    }


    private View.OnClickListener buttonListener = new View.OnClickListener() {
        public void onClick(View v) {
            if (v.getId() == R.id.bt_dialog_ok) {
                // With a null callback neither button does anything, and because the dialog is not
                // cancelable it then stays open.
                if (callback != null) {
                    cancel();
                    callback.onScreenShown();
                }
            } else if (v.getId() == R.id.bt_dialog_cancel) {
                if (callback != null) {
                    cancel();
                    callback.onScreenHidden();
                }
            }
        }
    };
}
