/*
 * Runs the main screen: a chart of the days left in a 30-day cycle, and a two-sided toggle between
 * collecting data and collecting minutes, with minutes at either 75 or 200. onCreate runs package
 * migrations, shows a stored update notice when one is due, draws the toggle from cached
 * preferences and asks the server for the current collection info. Both server requests report to
 * onValue, which syncs collectionType and the preferences with the reply, then redraws the toggle
 * through updateToggleUi and the chart through refreshChart. Toggle clicks change collectionType
 * and post it back, and a navigation drawer opens the other screens by list position.
 */
package com.evdanex.skinny.skinny;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracking.UserTracker;
import com.evdanex.skinny.BucketDebug;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketGlobals.InviteStyle;
import com.evdanex.skinny.BucketGlobals.UsageUnit;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.DrawerAdapter;
import com.evdanex.skinny.DrawerItem;
import com.evdanex.skinny.NotificationDialog;
import com.evdanex.skinny.OkCancelDialog;
import com.evdanex.skinny.PackageUpdateReceiver;
import com.evdanex.skinny.R;
import com.evdanex.skinny.ScreenStateListener;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;
import com.evdanex.skinny.tracking.NotificationStore;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class WalletActivity extends BaseActivity implements ValueCallback, ScreenStateListener {
    TextView daysLeftText;
    CustomChartView daysLeftChart;
    UserPrefs prefs;
    NotificationStore notificationStore;
    ImageView dataIcon;
    TextView dataLabel;
    LinearLayout dataButtonLayout;
    ImageView minsIcon;
    TextView minsLabel;
    LinearLayout minsButtonLayout;
    ImageView logo;
    final String logTag="WalletActivity";
    /**
     * The two minute amounts: a stored minutes value equal to largeMins shows the 200-minute
     * texts, and any other value shows the 75-minute ones.
     */
    private final int largeMins=200;
    private final int smallMins=75;
    /**
     * The chart's full length; daysLeft starts at this value until a server reply or the cached
     * count replaces it.
     */
    final int totalDays=30;
    private int daysLeft=totalDays;
    /**
     * Set when the info fetch starts; the failure branch of onValue falls back to the cached days
     * only while this is set, and then clears it.
     */
    private boolean requestPending=false;
    /**
     * Starts as data, but onCreate replaces it from the stored preference before anything is
     * drawn.
     */
    private UsageUnit collectionType=UsageUnit.DATA;
    NotificationDialog updateDialog=null;
    TextView minsInfoText;
    private ActionBarDrawerToggle drawerToggle;
    private DrawerLayout drawerLayout;
    private CharSequence drawerOpenedTitle;
    private CharSequence drawerClosedTitle;
    DrawerAdapter drawerAdapter;
    List<DrawerItem> drawerItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature has to be requested before setContentView, and is requested only on
        // versions older than Honeycomb.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.skinny_wallet);
        // Runs the receiver's migrations directly, with this activity as context, ahead of the
        // preference reads below.
        PackageUpdateReceiver myReceiver = new PackageUpdateReceiver();
        myReceiver.context=this;
        myReceiver.runMigrations();
        prefs=new UserPrefs(WalletActivity.this);
        notificationStore=new NotificationStore(this);
        // Set the user ID so that tracked events can be associated with this user.
        UserTracker.setUserId(prefs.getUserId());

        // Update notification parameters
        if(!"".equals(notificationStore.getNotificationText()))	{
            if(notificationStore.isUpdateNeeded()) 	{
                updateDialog=new NotificationDialog(this);
                updateDialog.setTitleText(getString(R.string.update_notification_title));
                updateDialog.setMessage(notificationStore.getNotificationText());
                updateDialog.setUpgradeUrl(notificationStore.getNotificationUrl());
                updateDialog.show();
            }
        }


        daysLeftText=(TextView)findViewById(R.id.txtDaysLeft);
        minsInfoText=(TextView)findViewById(R.id.txtDaysInfoMinMB);
        daysLeftChart=(CustomChartView)findViewById(R.id.daysLeftChart);
        dataButtonLayout=(LinearLayout)findViewById(R.id.llData);
        dataIcon=(ImageView)findViewById(R.id.imButtonData);
        dataLabel=(TextView)findViewById(R.id.txtButtonData);
        minsButtonLayout=(LinearLayout)findViewById(R.id.llMins);
        minsIcon=(ImageView)findViewById(R.id.imButtonMins);
        minsLabel=(TextView)findViewById(R.id.txtButtonMins);
        logo=(ImageView)findViewById(R.id.imPostrLogo);
        // The stored choice drives the first drawing of the toggle, which stays until a server
        // reply in onValue says otherwise.
        if(prefs.isThisAccountForFutureDataCollect()) {
            collectionType=UsageUnit.DATA;
        } else {
            collectionType=UsageUnit.MINS;
        }

        if(prefs.getMinutesCollectingValue()==largeMins) {
            minsLabel.setText(getString(R.string.wallet_200_mins));
        } else {
            minsLabel.setText(getString(R.string.wallet_75_mins));
        }
        updateToggleUi();
        prefs.setAtVerificationScreen(false);
        // The reply arrives later in onValue, so the chart and toggle shown now come from cached
        // values.
        fetchCollectionInfo();
        // The chart is sized to 30 days; how many of them are used is set later by refreshChart.
        daysLeftChart.setNumTotal(totalDays);
        daysLeftText.setText(String.valueOf(daysLeft));
        daysLeftChart.setTxtUpdateField(daysLeftText);
        daysLeftChart.setAnimate(true);

        // Nav drawer
        drawerItems = new ArrayList<DrawerItem>();
        // Both titles are the activity title, so opening or closing the drawer leaves the action
        // bar title unchanged.
        drawerClosedTitle=drawerOpenedTitle=getTitle();
        drawerLayout=(DrawerLayout)findViewById(R.id.drawer_layout);
        ListView listView = (ListView)findViewById(R.id.left_drawer);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        drawerToggle=new ActionBarDrawerToggle(this,               /* host Activity */
                drawerLayout,              /* DrawerLayout object */
                R.string.drawer_open,      /* "open drawer" description for accessibility */
                R.string.drawer_close) {   /* "close drawer" description for accessibility */
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
                if(getActionBar() != null) {
                    getActionBar().setTitle(drawerClosedTitle);
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                if(getActionBar() != null) {
                    getActionBar().setTitle(drawerOpenedTitle);
                }
            }
        };

        drawerLayout.setDrawerListener(drawerToggle);

        // The order of these items is the position scheme DrawerItemClickListener relies on: 0
        // lock screen, 1 interests, 2 profile, 3 invite, 4 help. Reordering them needs the same
        // change there.
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_lockscreen), R.drawable.lockscreen_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_interests), (R.drawable.interests_icon)));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_profile), (R.drawable.profile_icon)));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_invite), R.drawable.invite_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_help), R.drawable.help_icon));

        drawerAdapter=new DrawerAdapter(this, R.layout.custom_drawer_item, drawerItems);
        listView.setAdapter(drawerAdapter);
        listView.setOnItemClickListener(new DrawerItemClickListener());

        // The action bar can be absent, hence the checks; the built-in title is hidden so that the
        // custom view set below carries the title.
        if(getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setHomeButtonEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);

            Drawable actionbarDrawable = getResources().getDrawable(R.drawable.skinny_actionbar_background);
            getActionBar().setBackgroundDrawable(actionbarDrawable);
        }

        // Set the xml layout
        View cv = LayoutInflater.from(this).inflate(R.layout.skinny_actionbar, null);
        TextView titleText = (TextView)cv.findViewById(R.id.title_text);
        titleText.setText("Wallet");
        if(getActionBar() != null) {
            getActionBar().setCustomView(cv);
        }

        BucketGlobals.installCrashHandler();

        com.adjust.sdk.Adjust.trackEvent(new com.adjust.sdk.AdjustEvent("YOUR_ADJUST_TOKEN"));
    }

    public void fetchCollectionInfo() {
        URL collectionInfoUrl= null;
        try {
            // The query carries the stored mobile number, the unique identifier as hash and the
            // SDK level; the result reaches onValue through the listener set below.
            collectionInfoUrl= new URL("https://" + prefs.getServerDomainAddress() + ":" + prefs.getServerPort() + "/BucketServer/OemGetCollectingInfo?mobile=" + prefs.getMobile() +
                    "&hash=" + prefs.getUniqueIdentifier() + "&android_sdk_version=" + Build.VERSION.SDK_INT);
        } catch (MalformedURLException e1) {
            BucketGlobals.logError(e1);
        }
        BucketWebDataTask fetchCollectionInfoTask=new BucketWebDataTask(this);
        fetchCollectionInfoTask.setListener(this);
        // Marked before execute, so a failed reply already sees the request as pending.
        requestPending=true;
        fetchCollectionInfoTask.execute(collectionInfoUrl);
    }

    public void sendCollectionUpdate() {
        URL collectionUpdateUrl=null;
        try {
            // isdata is taken from collectionType, so callers set collectionType first, as
            // selectDataCollection and selectMinsCollection do.
            collectionUpdateUrl= new URL("https://" + prefs.getServerDomainAddress() + ":" + prefs.getServerPort() + "/BucketServer/OemUpdateCollectingInfo?mobile=" +
                    prefs.getMobile() + "&hash=" + prefs.getUniqueIdentifier() +
                    "&isdata=" + Boolean.toString(collectionType == UsageUnit.DATA) + "&apk_version="+17);
        } catch (MalformedURLException e1) {
            BucketGlobals.logError(e1);
        }
        BucketWebDataTask updateCollectionTypeTask=new BucketWebDataTask(this);
        updateCollectionTypeTask.setListener(this);
        updateCollectionTypeTask.execute(collectionUpdateUrl);
    }

    /**
     * Both requests share this callback, and the reply's "type" field tells them apart. A null
     * result shows a toast and the cached days.
     */
    @Override
    public void onValue(String result) {
        BucketGlobals.logVerbose(logTag, "callback result: " + result);
        if(result != null) {
            try {
                JSONObject resultObj=new JSONObject(result);
                String type=resultObj.getString("type");
                if(type.equals("OemGetCollectingInfo")) {
                    String serverSaidYes=resultObj.getString("result");
                    // A positive info reply caches days_left in prefs for later failures and
                    // adopts the server's collection type. If the server says data while the
                    // stored flag says minutes, or the reverse, an update is posted, and that
                    // update's reply sets the flag. Minutes are reset to 75 in the data case and
                    // taken from the reply's value otherwise.
                    if(serverSaidYes.equals("true")) {
                        daysLeft = resultObj.getInt("days_left");
                        prefs.setDaysLeft(daysLeft);
                        if (resultObj.getBoolean("is_data")) {
                            collectionType = UsageUnit.DATA;
                            if(!prefs.isThisAccountForFutureDataCollect()) {
                                selectDataCollection();
                            }
                            prefs.setMinutesCollectingValue(smallMins);
                        } else {
                            collectionType = UsageUnit.MINS;
                            if(prefs.isThisAccountForFutureDataCollect()) {
                                selectMinsCollection();
                            }
                            prefs.setMinutesCollectingValue(resultObj.getInt("value"));
                        }
                        updateToggleUi();
                        refreshChart();
                    } else {
                        // A negative info reply keeps the toggle as it is and shows the days
                        // cached by the last positive reply.
                        daysLeft=prefs.getDaysLeft();
                        refreshChart();
                    }
                } else if(type.equals("OemUpdateCollectingInfo")) {
                    if (resultObj.getBoolean("is_data")) {
                        prefs.setThisAccountForFutureDataCollect(true);
                        showToast("Collection type set to data.");
                    } else {
                        prefs.setThisAccountForFutureDataCollect(false);
                        showToast("Collection type set to mins.");
                    }
                }
            } catch (Exception e) {
                // Missing keys and malformed JSON land here; the cached-days fallback applies only
                // while an info request is pending.
                BucketGlobals.logError(e);
                BucketGlobals.logVerbose(logTag , "Not able to update collection information: " + e.getLocalizedMessage());
                showToast("Could not receive collection data. Please check your internet connection.");
                if(requestPending) {
                    requestPending=false;
                    daysLeft = prefs.getDaysLeft();
                    refreshChart();
                }
            }
        } else {
            showToast("Could not receive collection data. Please check your internet connection.");
            daysLeft = prefs.getDaysLeft();
            refreshChart();
        }
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    private void refreshChart() {
        // Used days are the rest of the cycle: with 12 days left, the chart gets 18 of 30 used.
        daysLeftChart.setNumUsed(totalDays-daysLeft);
        daysLeftChart.invalidate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        com.adjust.sdk.Adjust.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        com.adjust.sdk.Adjust.onResume();
        com.facebook.appevents.AppEventsLogger.activateApp(this, getString(R.string.app_id));
        // Redraws with the current daysLeft each time the screen comes back.
        refreshChart();
    }

    /**
     * The local type changes at once, but the stored flag changes only when the server's reply
     * reaches onValue.
     */
    public void selectDataCollection() {
        collectionType=UsageUnit.DATA;
        sendCollectionUpdate();
    }

    public void selectMinsCollection() {
        collectionType=UsageUnit.MINS;
        sendCollectionUpdate();
    }

    private void openInterests() {
        Intent interestsIntent=new Intent(this, ProfileInterestsActivity.class);
        startActivity(interestsIntent);
    }

    private void openPersonalDetails() {
        Intent personalDetailsIntent=new Intent(this, ProfilePersonalDetailsActivity.class);
        startActivity(personalDetailsIntent);
    }

    private void openLockScreenConfig() {
        // Open the configuration activity
        Intent launchIntent=new Intent(this,LockScreenConfigActivity.class);
        startActivity(launchIntent);
    }

    public void clickMBOn(View v) {
        // Moving from 200 minutes to data drops the minutes to 75 in onScreenShown, so that case
        // first shows an OkCancelDialog warning about it; from any other amount the switch runs at
        // once.
        if(prefs.getMinutesCollectingValue() == largeMins) {
            // Warn the user about this change
            OkCancelDialog cDialog = new OkCancelDialog(this, this, true);
            cDialog.setTitleText(getString(R.string.minutes_changed_notification_title));
            cDialog.setBodyText(getString(R.string.minutes_changed_notification_text));
            cDialog.show();
        } else {
            onScreenShown();
        }
    }

    /**
     * Redraws both halves of the toggle from collectionType and the stored minutes value. The
     * chosen side gets the active colour, icon and background, and the other side the inactive
     * ones. The info line names data, 200 minutes or 75 minutes.
     */
    private void updateToggleUi() {
        if(collectionType == UsageUnit.DATA) {
            minsInfoText.setText(getResources().getString(R.string.selected_collect_mb));
            dataLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.skinny_button_text_active));
            dataIcon.setImageResource(R.drawable.skinny_data_active);
            dataButtonLayout.setBackgroundResource(R.drawable.skinny_button_active_left);

            minsButtonLayout.setBackgroundResource(R.drawable.skinny_button_inactive_right);
            minsLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.skinny_button_text_inactive));
            // The minutes label keeps showing the stored amount even while data is selected.
            if(prefs.getMinutesCollectingValue()==largeMins) {
                minsLabel.setText(getString(R.string.wallet_200_mins));
            } else {
                minsLabel.setText(getString(R.string.wallet_75_mins));
            }
            minsIcon.setImageResource(R.drawable.skinny_mins_inactive);
        } else if(collectionType == UsageUnit.MINS) {
            if(prefs.getMinutesCollectingValue()==largeMins) {
                minsInfoText.setText(getResources().getString(R.string.selected_collect_200_mins));
                minsLabel.setText(getString(R.string.wallet_200_mins));
            } else {
                minsInfoText.setText(getResources().getString(R.string.selected_collect_75_mins));
                minsLabel.setText(getString(R.string.wallet_75_mins));
            }
            dataLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.skinny_button_text_inactive));
            dataIcon.setImageResource(R.drawable.skinny_data_inactive);
            dataButtonLayout.setBackgroundResource(R.drawable.skinny_button_inactive_left);

            minsButtonLayout.setBackgroundResource(R.drawable.skinny_button_active_right);
            minsLabel.setTextColor(android.support.v4.content.ContextCompat.getColor(this, R.color.skinny_button_text_active));
            minsIcon.setImageResource(R.drawable.skinny_mins_active);
        }
    }

    public void clickMinsOn(View v) {
        // The toggle is redrawn right away with the stored minutes amount, without waiting for the
        // server.
        selectMinsCollection();
        updateToggleUi();
    }

    @Override
    public void onScreenShown() {
        // Minutes are set to 75 before updateToggleUi, so the redrawn labels read the new amount.
        prefs.setMinutesCollectingValue(smallMins);
        selectDataCollection();
        updateToggleUi();
    }

    /**
     * Part of ScreenStateListener; nothing happens when the screen is hidden.
     */
    @Override
    public void onScreenHidden() {
    }

    public void debugLaunchLockscreen(View view) {
        // Works only with debugging enabled; the two flags start the lock screen as the root of a
        // new task, clearing any task it already had.
        if(BucketGlobals.debugEnabled) {
            Intent launchLockscreenIntent=new Intent(this, BucketLockScreen.class);
            launchLockscreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(launchLockscreenIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(BucketGlobals.traceEnabled) {
            // The menu gets items only with tracing enabled, and the method returns true either
            // way.
            getMenuInflater().inflate(R.menu.bucket_menu, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem itemThatWasClicked) {
        boolean handled=true;
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if(!drawerToggle.onOptionsItemSelected(itemThatWasClicked)) {
            // Handle other action bar items...
            switch (itemThatWasClicked.getItemId()) {
                case R.id.settings:
                    // Launch the debug activity
                    if(BucketGlobals.traceEnabled) {
                        // The settings item opens the debug screen only with tracing enabled, but
                        // it counts as handled either way.
                        Intent bugIntent=new Intent(this, BucketDebug.class);
                        startActivity(bugIntent);
                    }
                    break;
                default:
                    handled=super.onOptionsItemSelected(itemThatWasClicked);
                    break;
            }
        }
        return handled;
    }

    private void openFaq() {
        Intent faqIntent=new Intent(this, FaqActivity.class);
        startActivity(faqIntent);
    }

    private class DrawerItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Positions follow the order the items were added in onCreate. Each branch closes the
            // drawer after acting, and positions outside 0 to 4 do nothing.
            if(position==0) {
                openLockScreenConfig();
                drawerLayout.closeDrawers();
            }
            if(position==1) {
                openInterests();
                drawerLayout.closeDrawers();
            }
            if(position==2) {
                openPersonalDetails();
                drawerLayout.closeDrawers();
            }
            if(position==3) {
                // Invite opens a dialog over this screen instead of starting another activity.
                BucketGlobals.showInviteDialog(WalletActivity.this, InviteStyle.PERSONALIZED_RECIPIENT);
                drawerLayout.closeDrawers();
            }
            if(position==4) {
                openFaq();
                drawerLayout.closeDrawers();
            }
        }
    }
}
