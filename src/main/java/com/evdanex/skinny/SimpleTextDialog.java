/*
 * Dark dialog that shows HTML pages, added with addPage, in a scrolling text view. The first page
 * is set when the dialog is built, and each finger lift on the text appends the next page below
 * the earlier ones until all are shown. The OK button only closes the dialog. Pages and title have
 * to be set before the dialog is created.
 */
package com.evdanex.skinny;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class SimpleTextDialog extends DialogFragment {

    private String title = "";
    private ArrayList<String> pages = new ArrayList<>();
    private int pageIndex = 0;
    private View textView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

        if (getActivity() != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.simple_dialog, null);
            // At least one page has to be added first, since pages.get(0) on an empty list throws.
            textView = dialogView.findViewById(R.id.simpleDialogText);

            ((TextView)textView).setText(Html.fromHtml(pages.get(pageIndex)));
            ((TextView)textView).setMovementMethod(new ScrollingMovementMethod());
            // pageIndex now points at the next page to append. onTouch returns false so the
            // scrolling movement method still receives the event.
            pageIndex++;
            textView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showNextPage();
                    }
                    return false;
                }
            });

            builder.setView(dialogView);
        }

        return builder.create();
    }

    public void addPage(String text) {
        pages.add(text);
    }
    public void clearPages() {
        pages.clear();
        // Resetting the index lets the same instance start again from its first page the next time
        // a dialog is built.
        pageIndex = 0;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    private void showNextPage() {
        // After every page has been appended, further taps do nothing.
        if (pageIndex < pages.size()) {
            ((TextView)textView).append(Html.fromHtml(pages.get(pageIndex)));
            pageIndex++;
        }
    }
}
