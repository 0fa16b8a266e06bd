/*
 * Lists the lock screen content types in a drag-sortable list, one row per type, in the order
 * LockscreenSettings.getOrder returns. createScreenItem builds each row's title and subtitle from
 * the matching settings object for wallpaper, herald or met service. Dropping a row saves the new
 * order as comma-separated type ids. Tapping a row opens a SelectionDialogFragment in config mode,
 * and onComplete, the Callback method, rebuilds every row from storage so subtitles reflect
 * changed settings. The drawer, action bar and Adjust hooks follow the same pattern as the app's
 * other screens.
 */
package com.evdanex.skinny.skinny;

import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.Callback;
import com.evdanex.skinny.DrawerAdapter;
import com.evdanex.skinny.DrawerItem;
import com.evdanex.skinny.LockscreenConfigItem;
import com.evdanex.skinny.LockscreenSettings;
import com.evdanex.skinny.R;
import com.evdanex.skinny.SimpleTextDialog;
import com.evdanex.skinny.WallpaperPrefs;
import com.evdanex.skinny.content.HeraldSettings;
import com.evdanex.skinny.content.MetPreferences;
import com.evdanex.skinny.content.RegionList;
import com.evdanex.skinny.content.SelectionDialogFragment;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LockScreenConfigActivity extends BaseActivity implements Callback {

    /**
     * Sortable list backed by screenAdapter; rows move only through the drag handle configured in
     * onCreate.
     */
    DragSortListView screenList;

    ArrayAdapter<LockscreenConfigItem> screenAdapter;

    FragmentManager fragmentManager;
    SelectionDialogFragment configDialog;
    SimpleTextDialog infoDialog;

    Typeface robotoLight;

    List<DrawerItem> drawerItems;
    private DrawerLayout drawerLayout;
    // Drawer related variables.
    private ActionBarDrawerToggle drawerToggle;
    private CharSequence openTitle;
    private CharSequence closedTitle;
    DrawerAdapter drawerAdapter;

    private final String logTag = "LockScreenConfigActivity";

    /**
     * Matches every character outside the narrow set i, I, l, 1, period, comma and apostrophe;
     * displayWidth deletes these matches so that only the narrow characters remain to be counted.
     */
    String narrowCharPattern = "[^iIl1\\.,']";
    /**
     * One settings object per content type, each read by createScreenItem; lockScreenOrder also
     * holds the order that loadScreens reads and dropListener saves.
     */
    HeraldSettings heraldSettings = new HeraldSettings(this);
    MetPreferences metServiceSettings = new MetPreferences(this);
    WallpaperPrefs wallpaperSettings = new WallpaperPrefs(this);
    LockscreenSettings lockScreenOrder = new LockscreenSettings(this);

    /**
     * Replaced in loadScreens by the list getOrder returns.
     */
    LinkedList<BucketGlobals.ContentType> selectedScreens = new LinkedList<BucketGlobals.ContentType>();

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        // No title for API levels < 11.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.lock_screen_config);
        robotoLight = Typeface.createFromAsset(getAssets(),"roboto-light.ttf");

        screenList = (DragSortListView)findViewById(R.id.drag_sort_list_view);
        ArrayList<LockscreenConfigItem> screenItems = new ArrayList<LockscreenConfigItem>();
        screenAdapter = new ConfigListAdapter(this, screenItems);
        screenList.setAdapter(screenAdapter);
        screenList.setDropListener(dropListener);
        screenList.setRemoveListener(removeListener);

        // The controller is both the float-view manager and the touch listener, so it receives the
        // drag gestures. Only the view with id config_list_image_1 in a row starts a drag, and
        // ON_DRAG starts it once the finger moves on that handle. Removal is off and sorting is
        // on.
        DragSortController controller = new DragSortController(screenList);
        controller.setDragHandleId(R.id.config_list_image_1);
        controller.setRemoveEnabled(false);
        controller.setSortEnabled(true);
        controller.setDragInitMode(DragSortController.ON_DRAG);
        screenList.setFloatViewManager(controller);
        screenList.setOnTouchListener(controller);
        screenList.setDragEnabled(true);
        screenList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Tapping anywhere on a row opens the settings dialog for that row's content type.
                LockscreenConfigItem screenDescription =
                        (LockscreenConfigItem)screenList.getItemAtPosition(position);
                showConfigDialog(screenDescription.type);
            }
        });
        loadScreens();

        // ---------------------------------------------------------------------
        // Drawer items and actions.
        // ----------------------------------------------------------------------

        drawerItems = new ArrayList<DrawerItem>();
        openTitle = closedTitle = getTitle();
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ListView drawerList = (ListView) findViewById(R.id.left_drawer);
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

        // The add order fixes the positions DrawerItemListener checks: 0 wallet, 1 interests, 2
        // profile, 3 invite, 4 help, which opens the FAQ.
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_wallet), R.drawable.wallet_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_interests), R.drawable.interests_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_profile), R.drawable.profile_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_invite), R.drawable.invite_icon));
        drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_help), R.drawable.help_icon));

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
        title.setText("Lock Screen");
        if (getActionBar() != null) {
            getActionBar().setCustomView(customActionBarView);
        }

        // Each of the two dialogs is a single instance reused for every show; the isAdded checks
        // before show keep it from being added twice.
        fragmentManager = getFragmentManager();
        configDialog = new SelectionDialogFragment();
        infoDialog = new SimpleTextDialog();

        // ---------------------------------------------------------------------
        // Adjust SDK.
        // ---------------------------------------------------------------------
        Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
        BucketGlobals.installCrashHandler();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same Adjust session pairing as in onPause below.
        Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Adjust.onPause();
    }

    @Override
    public void onComplete() {

        // Clears the list and inserts each stored type at its index in ascending order, so the
        // rows match storage and any subtitles changed by the dialog are rebuilt.
        screenAdapter.clear();
        LinkedList<BucketGlobals.ContentType> screens = lockScreenOrder.getOrder();
        int count = screens.size();
        for (int i = 0; i < count; i++) {
            LockscreenConfigItem configItem = createScreenItem(screens.get(i));
            screenAdapter.insert(configItem, i);
        }

        screenAdapter.notifyDataSetChanged();

    }

    private void showConfigDialog(BucketGlobals.ContentType type) {
        // A request is ignored while the shared dialog is still attached, for example after a
        // second tap. The flags are set again on every show because the same instance serves every
        // row type.
        if (!configDialog.isAdded()) {
            configDialog.setFeedType(type);
            configDialog.setInLockScreen(false);
            configDialog.setConfigMode(true);
            configDialog.show(fragmentManager, "Postr");
        }
    }

    /**
     * Builds the row for one content type. The three ifs are independent, so a type that matches
     * none returns an item whose fields keep their defaults. A disabled type always gets the
     * subtitle "Disabled".
     */
    private LockscreenConfigItem createScreenItem(BucketGlobals.ContentType type) {
        LockscreenConfigItem result = new LockscreenConfigItem();

        if (BucketGlobals.ContentType.TYPE_WALLPAPER == type) {
            result.title = wallpaperSettings.getCategoryName();

            if (!wallpaperSettings.isDisabled()) {
                // An empty stored value gives an empty subtitle, "1" gives "Quotes", and any other
                // value gives "Photography".
                if (wallpaperSettings.readValue().length() == 0)
                    result.subtitle = "";
                else
                    result.subtitle = wallpaperSettings.readValue().equals("1") ?
                            "Quotes" : "Photography";
            } else {
                BucketGlobals.logVerbose(logTag, "Disabled wallpaper.");
                result.subtitle = "Disabled";
            }
            result.type = type;
        }

        if (BucketGlobals.ContentType.TYPE_HERALD == type) {

            result.title = heraldSettings.getTitle();
            RegionList feed = new RegionList(BucketGlobals.ContentType.TYPE_HERALD, this);

            if (!heraldSettings.isDisabled()) {
                // The herald setting holds the ids passed to getNamesForIds; the resulting names
                // are cut to display width 25 by truncateToWidth.
                result.subtitle = truncateToWidth(feed.getNamesForIds(heraldSettings.readValue()), 25);
            } else {
                BucketGlobals.logVerbose(logTag, "Disabled herald.");
                result.subtitle = "Disabled";
            }

            result.type = type;
        }

        if (BucketGlobals.ContentType.TYPE_METSERVICE == type) {
            result.title = metServiceSettings.getServiceName();
            RegionList feed = new RegionList(BucketGlobals.ContentType.TYPE_METSERVICE, this);
            if (!metServiceSettings.isDisabled()) {
                // The met service setting holds one id; a value that does not parse becomes 0
                // before the lookup.
                result.subtitle = feed.getNameForId(parseIntOrZero(metServiceSettings.readValue()));
            } else {
                BucketGlobals.logVerbose(logTag, "Disabled metservice.");
                result.subtitle = "Disabled";
            }

            result.type = type;
        }

        return result;
    }

    /**
     * Returns 0 for any input Integer.parseInt rejects, such as "" or "12a"; null is rejected too,
     * because parseInt throws NumberFormatException for it.
     */
    private int parseIntOrZero(String src) {
        try {
            return Integer.parseInt(src);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int countEnabledScreens() {
        // Reads through a fresh LockscreenSettings, so the count comes from stored state and not
        // from the rows shown in this list.
        LockscreenSettings settings = new LockscreenSettings(this);
        return settings.getActiveOrder().size();
    }

    public void showAtLeastOneDialog() {
        // clearPages before addPage keeps repeated shows from stacking the message more than once.
        if (!infoDialog.isAdded()) {
            infoDialog.setTitle("Disable");
            infoDialog.clearPages();
            infoDialog.addPage("At least one screen needs to be enabled");
            infoDialog.show(fragmentManager, "info");
        }
    }



    private DragSortListView.DropListener dropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // The item moves only when from differs from to, but the whole order is saved
                    // either way. Example: rows with type ids 2, 0, 1 build "2,0,1," and the
                    // substring drops the trailing comma, saving "2,0,1".
                    if (from != to) {
                        LockscreenConfigItem item = screenAdapter.getItem(from);
                        screenAdapter.remove(item);
                        screenAdapter.insert(item, to);
                    }

                    String newOrder = "";
                    for (int i = 0; i < screenAdapter.getCount(); i++) {
                        newOrder += String.valueOf(screenAdapter.getItem(i).type.getTypeId()) + ",";
                    }

                    BucketGlobals.logVerbose(logTag, "Change lockscreen order.");

                    lockScreenOrder.saveOrder(newOrder.substring(0, newOrder.length() - 1));
                }
            };

    private DragSortListView.RemoveListener removeListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int i) {
                    // Takes the row out of the adapter only and saves no order; removal is also
                    // switched off on the controller.
                    screenAdapter.remove(screenAdapter.getItem(i));
                }
            };

    /**
     * Listener class for when an item in the drawer is clicked.
     */
    private class DrawerItemListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Positions follow the drawerItems order built in onCreate; each branch opens its
            // target and closes the drawer.
            if (position == 0)
            {
                openWallet();
                drawerLayout.closeDrawers();
            }

            if (position == 1)
            {
                openProfileInterests();
                drawerLayout.closeDrawers();
            }

            if (position == 2)
            {
                openProfilePersonalDetails();
                drawerLayout.closeDrawers();
            }

            if (position == 3)
            {
                BucketGlobals.showInviteDialog(LockScreenConfigActivity.this, BucketGlobals.InviteStyle.PERSONALIZED_RECIPIENT);
                drawerLayout.closeDrawers();
            }

            if (position == 4)
            {
                openFaq();
                drawerLayout.closeDrawers();
            }
        }
    }

    /**
     * Only the wallet target calls finish, so this screen leaves the back stack, while the other
     * targets open on top of it.
     */
    private void openWallet()
    {
        startActivity(new Intent(this, WalletActivity.class));
        finish();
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
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    private void openFaq() {
        startActivity(new Intent(this, FaqActivity.class));
    }

    // Approximate display width: narrow characters count as half.
    private int displayWidth(String str) {
        // After replaceAll only the narrow characters remain, so the result is the length minus
        // half the narrow count, using integer division. Example: "Ill go" has length 6 and 3
        // narrow characters, giving 6 - 1 = 5.
        return str.length() - str.replaceAll(narrowCharPattern,"").length() / 2;
    }

    /**
     * Returns src unchanged unless its display width exceeds width. Otherwise it cuts at the last
     * space at or before index width-3 and then adds one word at a time while the prefix plus
     * "..." stays below width. With no such space it cuts hard after width-3 characters. Example
     * at width 25: "North, South, East, West, Central" measures 31; the last space at or before 22
     * is at 19, and the trial up to the space at 25 plus "..." measures 25, which is not below 25,
     * so the result is "North, South, East,...".
     */
    private String truncateToWidth(String src, int width) {
        if (displayWidth(src) > width) {
            int truncatePoint = src.lastIndexOf(' ', width - 3);
            if (truncatePoint == -1)
                src = src.substring(0, width - 3) + "...";
            else {
                int nextSpace = -1;
                do {
                    nextSpace = src.indexOf(' ', truncatePoint + 1);
                    if (nextSpace == -1)
                        nextSpace = src.length();
                    String trial = src.substring(0, nextSpace)  + "...";
                    if (displayWidth(trial) < width) {
                        truncatePoint = nextSpace;
                        continue;
                    }
                    src = src.substring(0, truncatePoint) + "...";
                    break;
                } while (true);
            }
        }
        return src;
    }

    private void loadScreens() {
        // Fills the adapter in the stored order, one row per type, using the same builder as
        // onComplete.
        selectedScreens = lockScreenOrder.getOrder();
        for (BucketGlobals.ContentType type : selectedScreens) {
            screenAdapter.add(createScreenItem(type));
        }
    }
}
