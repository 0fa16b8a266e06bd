/*
 * Runs a four-page introduction in a ViewPager and keeps the user's progress in RegistrationPrefs.
 * onCreate fills the footer texts, then either restores the saved page of an active demo or starts
 * a new one at page 0. It sets the footer and the Skip/Done label for that page through
 * updateFooter and updateButtonLabel. DemoPagerAdapter builds each page from parallel lists that
 * initSlides fills once, and clickDemoDone clears the demo state and moves on to WalletActivity. A
 * separate helper prepares a feedback email carrying the user's mobile number and device details.
 */
package com.evdanex.skinny.skinny;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.evdanex.skinny.DemoSlideFragment;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.UserPrefs;

import java.util.ArrayList;

public class SkinnyDemoActivity extends android.support.v4.app.FragmentActivity {
    TextView skipDoneButton;
    TextView footerText;
    /**
     * Position of the page the adapter built most recently; the pager may build a neighbouring
     * page ahead, so this need not be the page on screen.
     */
    public int lastBuiltPage = 0;
    private ViewPager pager;

    /**
     * The six lists from titles to bannerImages run in parallel: index i of each describes slide
     * i, so a new slide needs an entry in every one of them, in the same order.
     */
    private ArrayList<String> titles = new ArrayList<>();
    private ArrayList<String> bodyLine1 = new ArrayList<>();
    private ArrayList<String> bodyLine2 = new ArrayList<>();
    private ArrayList<String> bodyLine3 = new ArrayList<>();
    private ArrayList<String> bodyLine4 = new ArrayList<>();
    private ArrayList<Integer> bannerImages = new ArrayList<>();
    private ArrayList<String> footerTexts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_screen_slide);
        Typeface tf = Typeface.createFromAsset(getAssets(), "postr-dots.ttf");
        footerText = (TextView) findViewById(R.id.textDemoFooter);
        footerText.setTypeface(tf);
        footerText.setTextColor(Color.BLACK);
        skipDoneButton = (TextView) findViewById(R.id.textDemoButton);
        skipDoneButton.setTextColor(Color.BLACK);

        pager = (ViewPager) findViewById(R.id.pager);
        DemoPagerAdapter pagerAdapter = new DemoPagerAdapter(getFragmentManager());
        pager.setAdapter(pagerAdapter);
        // The footer texts must exist before updateFooter below indexes into them.
        initFooterTexts();
        // Restore the demo state
        RegistrationPrefs rp = new RegistrationPrefs(this);
        if(rp.isDemoCurrentlyActive()) {
            // The pager, the footer and the button label all take the same saved index, so they
            // agree on the page.
            pager.setCurrentItem(rp.getCurrentDemoScreen());
            updateFooter(rp.getCurrentDemoScreen());
            updateButtonLabel(rp.getCurrentDemoScreen());
        } else {
            rp.setDemoCurrentlyActive(true);
            rp.setCurrentDemoScreen(0);
            updateFooter(0);
            updateButtonLabel(0);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        com.adjust.sdk.Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.adjust.sdk.Adjust.onPause();
    }

    @Override
    public void onBackPressed() {
        if(pager.getCurrentItem() == 0) {
            // On the first step, Back is ignored.
        } else {
            // Otherwise, select the previous step.
            pager.setCurrentItem(pager.getCurrentItem() - 1);
        }
    }

    public void updateButtonLabel(int currentScreen) {
        // Screens 0 to 2 offer Skip, and the last of the four, index 3, offers Done.
        if(currentScreen < 3) {
            skipDoneButton.setText("Skip");
        } else {
            skipDoneButton.setText("Done");
        }
    }

    public void updateFooter(int currentScreen) {
        // Expects an index from 0 to 3, the range initFooterTexts fills.
        footerText.setText(footerTexts.get(currentScreen));
    }

    private class DemoPagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter {
        public DemoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            DemoSlideFragment frag = new DemoSlideFragment();
            frag.pageIndex = position;
            lastBuiltPage = position;

            Typeface tf = Typeface.createFromAsset(getAssets(), "roboto-light.ttf");
            frag.setTypeface(tf);

            // Both fills are guarded by size checks, so they do work only on the first page built,
            // and the lists are ready before being indexed by position.
            initSlides();
            initFooterTexts();
            frag.setImageResId(bannerImages.get(position));
            frag.setBannerText(titles.get(position));
            frag.setLine1Html(bodyLine1.get(position));
            frag.setLine2Html(bodyLine2.get(position));
            frag.setLine3Html(bodyLine3.get(position));
            frag.setLine4Html(bodyLine4.get(position));
            return frag;
        }

        @Override
        public int getCount() {
            // Must match the four entries held by each slide list and the footer list; a larger
            // count would index past their ends.
            return 4;
        }
    }

    public void clickDemoDone(View v) {
        RegistrationPrefs rp = new RegistrationPrefs(this);
        // With the active flag and page cleared, the next launch of this activity starts the demo
        // again from page 0, and finish keeps Back from returning here.
        rp.setDemoCurrentlyActive(false);
        rp.setCurrentDemoScreen(0);
        Intent walletIntent = new Intent(this, WalletActivity.class);
        startActivity(walletIntent);
        finish();
    }

    public void sendFeedbackEmail () {
        UserPrefs us = new UserPrefs(this);
        // The body opens with five blank lines, then lists the stored mobile number, the device
        // name from getDeviceName and the OS release, one per line.
        String emailBody = "";
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        String[] addresses = {"support@mobile.example"};
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_EMAIL, addresses);
        intent.putExtra(Intent.EXTRA_SUBJECT, "Info request");
        for(int i=0;i<5;i++) emailBody += "\n";
        emailBody += "User Details:" + "\n";
        emailBody += us.getMobile() + "\n";
        emailBody += "Phone Details:" + "\n";
        emailBody += getDeviceName() + "\n";
        emailBody += android.os.Build.VERSION.RELEASE + "\n";
        intent.putExtra(Intent.EXTRA_TEXT, emailBody);
        startActivity(intent);
    }

    public String getDeviceName() {
        String manufacturer = android.os.Build.MANUFACTURER;
        String model = android.os.Build.MODEL;
        // A model that already starts with its maker's name is used alone: maker "vendor" with
        // model "vendor A1" gives "Vendor A1", and with model "A1" also gives "Vendor A1".
        if (model.startsWith(manufacturer)) {
            return capitalizeFirst(model);
        } else {
            return capitalizeFirst(manufacturer) + " " + model;
        }
    }

    private String capitalizeFirst(String s) {
        // Null or empty input yields an empty string; otherwise only the first character is
        // upper-cased, so "abc" becomes "Abc" and "Abc" is returned as it is.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    private void initFooterTexts() {
        // Fills once. Each string marks its page by replacing the letter at index i*2 with 'b', so
        // page 0 gets "b a a a" and page 2 gets "a a b a".
        if(footerTexts.size() == 0) {
            // Demo footer text
            for(int i=0;i<4;i++) {
                char [] temp = "a a a a".toCharArray();
                temp[i*2] = 'b';
                footerTexts.add(String.copyValueOf(temp));
            }
        }
    }

    /**
     * The fill is guarded by the titles list alone, so every slide list must be filled together
     * here.
     */
    private void initSlides() {
        // Fill the slides
        if(titles.size() == 0) {
            // Add slides to the array lists
            // #1
            String temp = "Welcome";
            titles.add(temp);
            temp = "For the best Reward Plus experience,";
            bodyLine1.add(temp);
            temp = "turn off your native lock screen, so you";
            bodyLine2.add(temp);
            temp = "won\u2019t have to unlock twice! Just check";
            bodyLine3.add(temp);
            // Body lines may carry underline or italic tags, which is why they go to the
            // fragment's Html setters.
            temp = "your phone\u2019s <u>settings</u>";
            bodyLine4.add(temp);
            bannerImages.add(R.drawable.demo_banner_1);

            // #2
            temp = "Personalised Content";
            titles.add(temp);
            temp = "Just swipe left and right to toggle your";
            bodyLine1.add(temp);
            temp = "personalised content feeds like news and";
            bodyLine2.add(temp);
            temp = "weather. You can choose what you see";
            bodyLine3.add(temp);
            temp = "first in your <i>Lock Screen</i> settings.";
            bodyLine4.add(temp);
            bannerImages.add(R.drawable.demo_banner_1_7);

            // #3
            temp = "Collect data or minutes";
            titles.add(temp);
            temp = "You\u2019ll collect data or minutes at the";
            bodyLine1.add(temp);
            temp = "start of every month, depending on";
            bodyLine2.add(temp);
            temp = "what you've selected.";
            bodyLine3.add(temp);
            temp = "Whether you view ads or not.";
            bodyLine4.add(temp);
            bannerImages.add(R.drawable.demo_banner_2);

            // #4
            temp = "Support";
            titles.add(temp);
            temp = "If your flash new lock screen doesn\u2019t appear";
            bodyLine1.add(temp);
            temp = "in a few minutes, try restarting your phone.";
            bodyLine2.add(temp);
            temp = "Any problems or questions, just email";
            bodyLine3.add(temp);
            temp = "us at <u>support@mobile.example</u>";
            bodyLine4.add(temp);
            bannerImages.add(R.drawable.demo_banner_5);
        }
    }
}
