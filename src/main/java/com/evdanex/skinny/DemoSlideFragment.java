/*
 * One page of the demo slideshow in SkinnyDemoActivity. The banner text, four HTML lines, image
 * resource, typeface and pageIndex are set through setters and copied into the views only in
 * onCreateView, so setter calls after that don't change a built page. When the page becomes
 * visible it records itself in RegistrationPrefs as the active demo screen and has the activity
 * update its footer and button label. Tapping the fourth line opens system settings on page 0 and
 * sends a feedback email on page 3.
 */
package com.evdanex.skinny;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdanex.skinny.skinny.SkinnyDemoActivity;

public class DemoSlideFragment extends Fragment {
    Typeface typeface;
    ImageView pageImage;
    TextView line1View;
    TextView line2View;
    TextView line3View;
    TextView line4View;
    TextView bannerView;
    String line1Html;
    String line2Html;
    String line3Html;
    String line4Html;
    String bannerText;
    int imageResId;
    RegistrationPrefs setupState;
    /**
     * Chooses the footer, the button label and the fourth line's tap action. Only 0 and 3 give
     * that line an action.
     */
    public int pageIndex = 0;

    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.fragment_screen_slide_page, container, false);

        pageImage = (ImageView) root.findViewById(R.id.picDemoMain);
        bannerView = (TextView)root.findViewById(R.id.textDemoBanner);

        line1View = (TextView)root.findViewById(R.id.textDemoLine1);

        line2View = (TextView)root.findViewById(R.id.textDemoLine2);
        line3View = (TextView)root.findViewById(R.id.textDemoLine3);
        line4View = (TextView)root.findViewById(R.id.textDemoLine4);
        bannerView.setTextColor(Color.BLACK);
        line1View.setTextColor(Color.BLACK);
        line2View.setTextColor(Color.BLACK);
        line3View.setTextColor(Color.BLACK);
        line4View.setTextColor(Color.BLACK);
        bannerView.setTypeface(typeface);
        line1View.setTypeface(typeface);
        line2View.setTypeface(typeface);
        line3View.setTypeface(typeface);
        line4View.setTypeface(typeface);

        bannerView.setText(bannerText);
        line1View.setText(Html.fromHtml(line1Html));
        line2View.setText(Html.fromHtml(line2Html));
        line3View.setText(Html.fromHtml(line3Html));
        line4View.setText(Html.fromHtml(line4Html));
        pageImage.setImageResource(imageResId);
        line4View.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (pageIndex == 0) {
                    try {
                        // Any failure to open settings is swallowed, and the tap then does
                        // nothing.
                        startActivityForResult(new Intent(Settings.ACTION_SETTINGS), 0);
                    } catch (Exception e) {

                    }
                }
                if (pageIndex == 3) {
                    ((SkinnyDemoActivity) getActivity()).sendFeedbackEmail();
                }
            }
        });

        // setupState is created last, so a setMenuVisibility call before the view exists skips the
        // prefs update through its null check.
        setupState = new RegistrationPrefs(getActivity());
        return root;
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            if (setupState != null) {
                setupState.setDemoCurrentlyActive(true);
                setupState.setCurrentDemoScreen(pageIndex);
            }
            SkinnyDemoActivity activity = ((SkinnyDemoActivity)getActivity());
            if (activity != null) {
                activity.updateFooter(pageIndex);
                activity.updateButtonLabel(pageIndex);
            }
        }
    }

    public void setBannerText(String htmlText) {
        bannerText = htmlText;
    }

    public void setLine1Html(String htmlText) {
        line1Html = htmlText;
    }
    public void setLine2Html(String htmlText) {
        line2Html = htmlText;
    }
    public void setLine3Html(String htmlText) {
        line3Html = htmlText;
    }
    public void setLine4Html(String htmlText) {
        line4Html = htmlText;
    }

    public void setImageResId(int resId) {
        this.imageResId = resId;
    }
}
