/*
 * Builds an FAQ screen that works as an accordion. Every entry from FaqModel becomes an inflated
 * row in one LinearLayout, and the entry id picks the layout: 0 for a category, 1 for a question,
 * anything else for an answer. Tapping a category calls toggleCategory, which shows that
 * category's questions and hides other rows; tapping a question calls toggleQuestion, which shows
 * only the answer row right after it. The open category and question indexes live in two fields,
 * are saved under "cat" and "que", and are replayed in onCreate category first, because toggling a
 * category clears the question. A navigation drawer leads to other screens, and Adjust session
 * calls run in onResume and onPause.
 */
package com.evdanex.skinny.skinny;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evdanex.skinny.BucketDebug;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.DrawerAdapter;
import com.evdanex.skinny.DrawerItem;
import com.evdanex.skinny.IdLabel;
import com.evdanex.skinny.R;

import java.util.ArrayList;
import java.util.List;

public class FaqActivity extends BaseActivity {

    private static final int COLOR_PANEL = Color.parseColor("#F7F7F7");
    private static final int COLOR_GREY_TEXT = Color.parseColor("#696969");
    private static final int COLOR_SELECTED_ORANGE = Color.parseColor("#FF6b00");
    private static final int COLOR_ARROW_ORANGE = Color.parseColor("#FB971B");

    /**
     * Item i of faqData.getItems() and row i of faqViews describe the same entry; toggleCategory
     * and toggleQuestion walk both lists with one index and rely on this pairing.
     */
    private FaqModel faqData;
    private List<View> faqViews;

    private View scrollView;

    Handler handler = new Handler();
    /**
     * Index into faqViews of the open category, or -1 when none is open; flipped by toggleCategory
     * and saved as "cat".
     */
    private int selectedCategory = -1;
    /**
     * Index of the open question, or -1 when none is open; set back to -1 whenever a category is
     * toggled, and saved as "que".
     */
    private int selectedQuestion = -1;
    private DrawerLayout drawerLayout;
    // Drawer related variables.
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence openTitle;
    private CharSequence closedTitle;
    public ListView drawerList;
    DrawerAdapter drawerAdapter;

    List<DrawerItem> drawerItems;

    @Override
    public void onCreate(
            final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title for API levels < 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.skinny_faq);

        // ---------------------------------------------------------------------
        // FAQ entries.
        // ----------------------------------------------------------------------

        LinearLayout faqList = (LinearLayout) findViewById(R.id.faqList);
        LayoutInflater inflate = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
            faqData = new FaqModel(this);
            faqViews = new ArrayList<View>();

            scrollView = findViewById(R.id.scrollView);

            // Rows are appended in model order, so the index captured below for each click
            // listener equals the entry's position in both faqData and faqViews.
            for (final IdLabel e : faqData.getItems()) {
                int id = R.layout.answer;
                if (e.getId() == 0) {
                    id = R.layout.category;
                } else if (e.getId() == 1) {
                    id = R.layout.question;
                }

                View rowTop = inflate.inflate(id, null);

                TextView rowText = (TextView) rowTop.findViewById(R.id.text);
                // Entry text is parsed as HTML, so markup in the FaqModel strings, such as
                // anchors, is shown formatted rather than as raw tags.
                rowText.setText(Html.fromHtml(e.toString()));

                if (hasLink(e.toString())) {
                    rowText.setMovementMethod(LinkMovementMethod
                            .getInstance());
                }

                // Tag chain: the row holds its TextView and the TextView holds the arrow
                // ImageView, which lets the toggle methods restyle a row starting from faqViews
                // alone.
                rowTop.setTag(rowText);
                rowText.setTag(rowTop.findViewById(R.id.img));

                faqViews.add(rowTop);
                faqList.addView(rowTop);

                final int index = faqViews.size() - 1;
                // Answer rows get no listener; only category and question rows respond to taps.
                if (e.id == 0) {
                    rowTop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleCategory(index);
                        }
                    });
                } else if (e.id == 1) {
                    rowTop.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            toggleQuestion(index);
                        }
                    });
                }
            }

        } catch (Exception se) {
            // A failure while loading or inflating stops adding rows, but onCreate carries on with
            // the rows added so far.
            se.printStackTrace();
        }

        try {
            // On a first launch savedInstanceState is null, so getInt throws and the catch below
            // takes over. The question is toggled after the category because toggleCategory resets
            // selectedQuestion to -1.
            int bundledCat = savedInstanceState.getInt("cat");
            int bundledQue = savedInstanceState.getInt("que");

            toggleCategory(bundledCat);
            toggleQuestion(bundledQue);

            // The scroll waits 100 ms so the rows have had a layout pass, since before layout
            // getBottom returns 0. The larger index is the deeper row, which is the restored
            // question when one was open.
            this.handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (Math.max(selectedCategory, selectedQuestion) >= 0) {
                        scrollView.scrollTo(0, faqViews.get(Math.max(
                                selectedCategory, selectedQuestion)).getBottom());
                    }
                }
            }, 100);

        } catch (Exception e) {
            // Any exception in the restore block lands here and opens the row at index 0 with
            // nothing else selected.
            toggleCategory(0);
        }

        // ---------------------------------------------------------------------
        // Drawer items and actions.
        // ----------------------------------------------------------------------

        drawerItems = new ArrayList<DrawerItem>();
        // Both titles hold the activity title, so the drawer callbacks below set the same text on
        // open and on close.
        openTitle = closedTitle = getTitle();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerList = (ListView) findViewById(R.id.left_drawer);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow,
                GravityCompat.START);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open,
                R.string.drawer_close) {
            // Called when a drawer has settled in a completely closed state.
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if (getActionBar() != null)
                    getActionBar().setTitle(closedTitle);
            }

            // Called when a drawer has settled in a completely open state.
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if (getActionBar() != null)
                    getActionBar().setTitle(openTitle);
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // The add order fixes the positions DrawerItemListener checks: 0 wallet, 1 lock screen, 2
        // interests, 3 profile, 4 invite.
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_wallet), R.drawable.wallet_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_lockscreen), R.drawable.lockscreen_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_interests), R.drawable.interests_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_profile), R.drawable.profile_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_invite), R.drawable.invite_icon));

        drawerAdapter = new DrawerAdapter(this, R.layout.custom_drawer_item, drawerItems);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(new DrawerItemListener());

        // ---------------------------------------------------------------------
        // Action bar items and actions.
        // ---------------------------------------------------------------------

        // Customize action bar.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);
            Drawable background = getResources().getDrawable(R.drawable.skinny_actionbar_background);
            getActionBar().setBackgroundDrawable(background);
        }

        View customActionBarView =
                LayoutInflater.from(this).inflate(R.layout.skinny_actionbar, null);
        TextView title = (TextView) customActionBarView.findViewById(R.id.title_text);
        title.setText("FAQ");
        if (getActionBar() != null) {
            getActionBar().setCustomView(customActionBarView);
        }

        // ---------------------------------------------------------------------
        // Adjust SDK.
        // ---------------------------------------------------------------------
        Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
        BucketGlobals.installCrashHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Adjust.onResume and Adjust.onPause bracket the time this screen is in the foreground so
        // the SDK can track the session.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    /**
     * Listener class for when an item in the drawer is clicked.
     */
    private class DrawerItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions follow the drawerItems order built in onCreate; each branch starts its
            // target and then closes the drawer.
            if (position == 0)
            {
                openWallet();
                drawerLayout.closeDrawers();
            }

            if (position == 1)
            {
                openLockScreen();
                drawerLayout.closeDrawers();
            }

            if (position == 2)
            {
                openProfileInterests();
                drawerLayout.closeDrawers();
            }

            if (position == 3)
            {
                openProfilePersonalDetails();
                drawerLayout.closeDrawers();
            }

            if (position == 4)
            {
                BucketGlobals.showInviteDialog(FaqActivity.this, BucketGlobals.InviteStyle.PERSONALIZED_RECIPIENT);
                drawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Only the wallet target calls finish, so this FAQ leaves the back stack, while the other
     * targets open on top of it.
     */
    private void openWallet()
    {
        startActivity(new Intent(this, WalletActivity.class));
        finish();
    }

    private void openLockScreen()
    {
        startActivity(new Intent(this, LockScreenConfigActivity.class));
    }

    private void openProfileInterests()
    {
        startActivity(new Intent(this, ProfileInterestsActivity.class));
    }

    private void openProfilePersonalDetails()
    {
        startActivity(new Intent(this, ProfilePersonalDetailsActivity.class));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defer to the drawer toggle to handle selection in the action bar.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        else
        {
            switch (item.getItemId()) {
                case R.id.settings:
                    // The settings item is consumed even when tracing is off; the debug screen
                    // opens only when BucketGlobals.traceEnabled is set.
                    if (BucketGlobals.traceEnabled)
                        startActivity(new Intent(this, BucketDebug.class));
                    return true;

                default:
                    return super.onOptionsItemSelected(item);
            }
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keys must match the getInt calls in onCreate; -1 is stored as is when nothing is open.
        outState.putInt("cat", selectedCategory);
        outState.putInt("que", selectedQuestion);
        super.onSaveInstanceState(outState);
    }

    /**
     * ORs four indexOf tests against host names; a true result makes onCreate attach
     * LinkMovementMethod so anchors in that row respond to taps.
     */
    private boolean hasLink(String s) {
        boolean results = false;
        results |= s.indexOf("appmaker.example") > 0;
        results |= s.indexOf("facebook.com") > 0;
        results |= s.indexOf("twitter.com") > 0;
        results |= s.indexOf("mobileprovider.example") > 0;
        return results;
    }

    /**
     * Opens the category at index, or closes it if it is already open, in one pass over every row.
     * Non-category rows before index are hidden. After index, questions up to the next category
     * are shown grey only when opening, and all other non-category rows are hidden. Category rows
     * keep their visibility and only change style.
     */
    private void toggleCategory(final int index) {
        if (index >= 0) {
            boolean rest = true;
            for (int i = 0; i < faqData.getItems().size(); i++) {
                int type = faqData.getItems().get(i).id;
                View rowTop = faqViews.get(i);

                TextView rowText = (TextView) rowTop.getTag();
                ImageView imageView = (ImageView) rowText.getTag();

                // Example: rows [cat0, q1, a2, cat3, q4] with nothing open; toggleCategory(3)
                // hides q1 and a2, shows q4 in grey, paints cat3 orange with a down arrow, and
                // leaves cat0 white.
                if (i < index && type != 0) {
                    rowTop.setVisibility(View.GONE);
                } else if (i > index && type == 0) {
                    // Once the next category is reached, rest stays false, so later questions fall
                    // through to the hide branch.
                    rest = false;
                } else if (i > index && rest && type == 1 && index != selectedCategory) {
                    rowTop.setBackgroundColor(COLOR_PANEL);
                    rowText.setTextColor(COLOR_GREY_TEXT);
                    rowTop.setVisibility(View.VISIBLE);
                    imageView.setImageResource(R.drawable.greyright);
                } else if (i > index) {
                    rowTop.setVisibility(View.GONE);
                }

                // Only the category being opened gets the orange style; every other category,
                // including one being closed, goes back to white with a black right arrow.
                if (type == 0) {
                    if (i == index && selectedCategory != index) {
                        rowTop.setBackgroundColor(COLOR_SELECTED_ORANGE);
                        rowText.setTextColor(Color.WHITE);
                        imageView.setImageResource(R.drawable.whitedown);
                    } else {
                        rowTop.setBackgroundColor(Color.WHITE);
                        rowText.setTextColor(Color.BLACK);
                        imageView.setImageResource(R.drawable.blkright);
                    }
                }
            }
            // Tapping the open category again sets -1, which is how a category collapses.
            selectedCategory = selectedCategory == index ? -1 : index;
            selectedQuestion = -1;
        }

        // getLocalVisibleRect returns false when no part of the row is on screen, and a visible
        // height smaller than the row's height means it is cut off; either case scrolls the row's
        // top into view.
        View rowTop = faqViews.get(index);
        Rect scrollBounds = new Rect();
        scrollView.getHitRect(scrollBounds);

        if (!rowTop.getLocalVisibleRect(scrollBounds)
                || scrollBounds.height() < rowTop.getHeight()) {
            scrollView.scrollTo(0, rowTop.getTop());
        }

    }

    /**
     * Opens the question at index, or closes it if it is already open. The answer is the row at
     * index + 1; every other answer row is hidden and every other question gets the closed grey
     * style. The scroll offset read on entry is written back at the end.
     */
    private void toggleQuestion(final int index) {

        int scrollY = this.scrollView.getScrollY();

        // An index of 0 or below, including the -1 saved when no question was open, leaves every
        // row untouched.
        if (index > 0) {
            for (int i = 0; i < faqData.getItems().size(); i++) {
                View rowTop = faqViews.get(i);
                int type = faqData.getItems().get(i).id;

                if (type == 2) {
                    // Example: with question 4 open, toggleQuestion(4) hides row 5 because
                    // selectedQuestion equals index; toggleQuestion(6) instead hides row 5 and
                    // shows row 7.
                    rowTop.setVisibility(selectedQuestion == index || i != index + 1 ? View.GONE : View.VISIBLE);
                } else if (type == 1) {
                    TextView questionText = (TextView) rowTop.getTag();
                    ImageView imageView = (ImageView) questionText.getTag();

                    // The "View Demo" question launches the demo instead of expanding. It returns
                    // here with no question open, so the next tap launches it again.
                    if (i == index && selectedQuestion != index && questionText.getText().toString().equals("View Demo")) {
                        openDemo();
                        // The early return skips the rest of the pass and the scroll restore, so
                        // rows after this one keep their current styling.
                        selectedQuestion = -1;
                        return;
                    } else if (i == index && selectedQuestion != index) {
                        rowTop.setBackgroundColor(Color.WHITE);
                        questionText.setTextColor(COLOR_ARROW_ORANGE);
                        imageView.setImageResource(R.drawable.orangedown);

                        scrollView.scrollTo(0, rowTop.getBottom());
                    } else {
                        rowTop.setBackgroundColor(COLOR_PANEL);
                        questionText.setTextColor(COLOR_GREY_TEXT);
                        imageView.setImageResource(R.drawable.greyright);
                    }
                }
            }

            // Same toggle as for categories: a second tap on the open question clears the
            // selection.
            selectedQuestion = selectedQuestion == index ? -1 : index;

            // Writes back the offset read on entry, after the visibility changes and the scrollTo
            // inside the loop.
            this.scrollView.scrollTo(0, scrollY);
        }
    }

    private void openDemo()
    {
        startActivity(new Intent(this, SkinnyDemoActivity.class));
    }
}
