/*
 * Borderless dialog that shows a title and an HTML message, with an upgrade link appended when one
 * is set. Title, message and link are applied in show, so the setters have to come first. The OK
 * button and back-key cancelling both end in cancel(), whose listener resets NotificationStore.
 */
package com.evdanex.skinny;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.evdanex.skinny.tracking.NotificationStore;

public class NotificationDialog extends Dialog {
    private final String className = NotificationDialog.class.getName();


    private String title = "";
    private String message = "";
    private Context context = null;
    private String upgradeUrl = "";
    private NotificationStore settings;
    private TextView messageView;

    public NotificationDialog(Context context) {
        super(context);
        this.context = context;
        settings = new NotificationStore(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notification_dialog);
        findViewById(R.id.bt_dialog_ok).setOnClickListener(okClickListener);
        messageView = (TextView)findViewById(R.id.txt_dialog_text);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                settings.reset();
            }
        });
    }

    @Override
    public void show() {
        super.show();
        if (findViewById(R.id.txt_dialog_title) != null) {
            ((TextView) findViewById(R.id.txt_dialog_title)).setText(title);
        }
        // An empty URL means the message is shown alone. Otherwise the URL follows a line break,
        // and LinkMovementMethod makes links in the text tappable.
        if ("".equals(upgradeUrl)) {
            messageView.setText(Html.fromHtml(message));
        } else {
            messageView.setText(Html.fromHtml(message +"<br/>Upgrade info at: "+ upgradeUrl));
            messageView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public void setTitleText(String text) {
        title = text;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setUpgradeUrl(String url) {
        this.upgradeUrl = url;
    }

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.bt_dialog_ok) {
                // OK calls cancel rather than dismiss, so the cancel listener's reset runs for it
                // too.
                cancel();
            }
        }
    };

}
