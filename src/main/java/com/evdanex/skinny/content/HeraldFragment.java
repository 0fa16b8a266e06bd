/*
 * Shows one story of the herald news feed on the lock screen and moves between stories by swapping
 * in a fresh copy of itself. onCreateView looks up the region codes for the saved herald setting
 * and starts a FeedLoadTask for the first code. Each task either fetches that region from the
 * server and appends its stories to the BucketLockScreen activity's shared list, or, when no
 * refetch is due, takes the list from the activity or from HeraldFeedStore. Fetch tasks chain
 * region by region, and only after the last one does showItem fill the text, start an
 * ImageLoadTask and report the story to the activity. Vertical flings and the debug auto test
 * replace this fragment with a new instance at the next or previous index.
 */
package com.evdanex.skinny.content;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.R;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.core.ImageFileHelper;
import com.evdanex.skinny.debug.TestSettings;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class HeraldFragment extends Fragment implements View.OnClickListener, ContentModeSource {
    ViewGroup rootView;
    Context context;
    HeraldSettings heraldSettings;
    UserPrefs userSettings;
    StatusPrefs statusPrefs;
    RegistrationPrefs registrationPrefs;
    ImageView heraldImage;
    TextView titleText, subtitleText;
    Typeface titleFont, subtitleFont;
    /**
     * Null until a FeedLoadTask finishes; after that it holds one region's parsed stories briefly,
     * then the activity's combined story list.
     */
    private List<RssFeed> feedList;
    BucketGlobals.ContentType sourceType = BucketGlobals.ContentType.TYPE_HERALD;
    ConnectivityChecker connectivityChecker = null;
    private Handler handler = new Handler();
    private boolean active = true;
    private String logTag = "CSHeraldFragment";
    /**
     * Region codes in fetch order; a code's position decides whether its fetch clears the
     * activity's stories (first) or saves them to the store (last).
     */
    ArrayList<String> apiCodes = new ArrayList<String>();
    /**
     * Copy of the shown story's fields, filled by showItem and read by getCurrentPosition.
     */
    private RssFeed currentFeed = new RssFeed();

    /**
     * Set by showFeedItem or showPreviousFeedItem on the new instance before it is attached, so
     * the reload in onCreateView ends by showing this index.
     */
    public int currentIndex = 0;

    /**
     * Fonts must be set before onCreateView runs, since they are applied only there.
     */
    public void setTitleFont(Typeface font) {
        titleFont = font;
    }

    public void setBodyFont(Typeface font) {
        subtitleFont = font;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = (ViewGroup) inflater.inflate(
                R.layout.herald_layout, container, false);

        context = getActivity();
        heraldImage = (ImageView) this.rootView.findViewById(R.id.fragment_herald_image);

        titleText = (TextView) this.rootView.findViewById(R.id.txtHeraldTitle);
        subtitleText = (TextView) this.rootView.findViewById(R.id.txtHeraldSubTitle);
        titleText.setTypeface(titleFont);
        subtitleText.setTypeface(subtitleFont);

        if (getActivity() != null) {
            connectivityChecker = new ConnectivityChecker(getActivity().getApplicationContext());
        }

        heraldSettings = new HeraldSettings(getActivity());

        userSettings = new UserPrefs(getActivity());
        statusPrefs = new StatusPrefs(getActivity());
        registrationPrefs = new RegistrationPrefs(getActivity());

        RegionList regionList = new RegionList(sourceType, getActivity());
        // Codes come from the saved herald selection; a null result leaves an empty list and no
        // feed is loaded, so the fragment shows only its layout.
        apiCodes = regionList.getApiCodes(heraldSettings.readValue());
        if (apiCodes != null) {
            // Only the first region is requested here; onFeedLoaded starts each following one.
            String feedName = apiCodes.get(0);
            try {
                // start with the first feed in the list
                new FeedLoadTask().execute(new URL("https://www.content-host.example:443/BucketServer/ContentFeedServlet?feed=herald&selector=" + feedName));
            } catch (MalformedURLException e) {
                BucketGlobals.logError(e);
            }
        } else {
            apiCodes = new ArrayList<String>();
        }

        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true consumes ACTION_DOWN so the view keeps receiving the rest of the
                // gesture; with false, onFling would never be called.
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                BucketGlobals.logVerbose(logTag, "onFling has been called!");
                // Thresholds are in pixels and pixels per second.
                final int SWIPE_MIN_DISTANCE = 50;
                final int SWIPE_THRESHOLD_VELOCITY = 60;
                try {
                    // A fling that moves more than 250 px sideways is not treated as a vertical
                    // swipe.
                    if (Math.abs(e1.getX() - e2.getX()) > 250)
                        return false;

                    // Upward swipe: from y=400 to y=300 is 100 px, over 50, and with a vertical
                    // speed above 60 px/s it moves to the next story.
                    if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        BucketGlobals.logVerbose(logTag, "Up");

                        // Stops at the last story; if feedList is still null the exception is
                        // swallowed by the catch below and the swipe does nothing.
                        if (currentIndex < feedList.size() - 1) {
                            currentIndex++;
                            showFeedItem(currentIndex);
                        }
                    } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                        BucketGlobals.logVerbose(logTag, "Down");

                        // Downward swipe goes back one story, stopping at index 0.
                        if (currentIndex > 0) {
                            currentIndex--;
                            showPreviousFeedItem(currentIndex);
                        }
                    }
                } catch (Exception e) {
                }
                // SimpleOnGestureListener's default returns false.
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        });


        this.rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touch events on the root view go to the detector, whose onDown result keeps the
                // gesture stream coming.
                return gestureDetector.onTouchEvent(event);
            }
        });

        // The auto test runs the runnable once, one second later; it does not repost itself, but
        // each replacement fragment schedules its own run here, which keeps the walk going.
        if (isAutoTestEnabled()) {
            int ticks = 1000;
            handler.postAtTime(autoTestRunnable, SystemClock.uptimeMillis() + ticks);
        }


        // load into the lock screen if the herald page is the current one
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        // Only when the pager's herald page is the current one does the lock screen switch to this
        // source.
        if (activity != null) {
            int index = activity.getPositionForType(BucketGlobals.ContentType.TYPE_HERALD);
            if (index == activity.getCurrentItem()) {
                openInLockScreen();
            }
        }

        return this.rootView;
    }

    /**
     * Marks syndicated content as showing, selects the herald source, sets the clock colour from
     * the herald background and shows the lock screen views.
     */
    private void openInLockScreen() {
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        if (activity != null) {
            activity.setContentSyndicationShowing(true);
            activity.loadSource(BucketGlobals.ContentType.TYPE_HERALD);
            activity.applyClockColour(true, BucketGlobals.ContentType.TYPE_HERALD.getBackgroundColour(), "CSHeraldFragment");
            activity.showViews();
        }
    }

    /**
     * Replaces this fragment with a new instance at index i; the new instance reloads feeds in its
     * onCreateView and shows that index once loading ends.
     */
    private void showFeedItem(int i) {

        HeraldFragment f = new HeraldFragment();
        f.currentIndex = i;
        if (getActivity() != null) {
            Typeface heraldFontLight = Typeface.createFromAsset(getActivity().getAssets(), "roboto-light.ttf");
            f.setTitleFont(heraldFontLight);
            Typeface heraldFontRegular = Typeface.createFromAsset(getActivity().getAssets(), "roboto-regular.ttf");
            f.setBodyFont(heraldFontRegular);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.enter, R.animator.exit);
        transaction.disallowAddToBackStack();
        transaction.replace(R.id.herald_root_frame, f, "HeraldFrag");
        // No back stack entry, so Back does not step through stories; commitAllowingStateLoss
        // avoids the exception a plain commit throws after the activity has saved its state.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Same as showFeedItem but with the enter2/exit2 animations for moving backward.
     */
    private void showPreviousFeedItem(int i) {

        HeraldFragment f = new HeraldFragment();
        f.currentIndex = i;
        if (getActivity() != null) {
            Typeface heraldFontLight = Typeface.createFromAsset(getActivity().getAssets(), "roboto-light.ttf");
            f.setTitleFont(heraldFontLight);
            Typeface heraldFontRegular = Typeface.createFromAsset(getActivity().getAssets(), "roboto-regular.ttf");
            f.setBodyFont(heraldFontRegular);
        }
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.animator.enter2, R.animator.exit2);
        transaction.disallowAddToBackStack();
        transaction.replace(R.id.herald_root_frame, f, "HeraldFrag");
        transaction.commitAllowingStateLoss();

    }

    /**
     * Hides the lock screen's progress indicator; called when the image step finishes, whether or
     * not a bitmap loaded.
     */
    private void notifyLockScreenDone() {
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        if (activity != null) {
            activity.hideProgress();
        }
    }

    /**
     * Linear search of apiCodes; an unknown name returns 0, so it is handled like the first
     * region, which clears the activity's stories after a fetch.
     */
    private int indexOfFeed(String feedName) {
        for (int feedIndex = 0; feedIndex < apiCodes.size(); feedIndex++) {
            if (apiCodes.get(feedIndex).equals(feedName))
                return feedIndex;
        }
        return 0;
    }

    @Override
    public ContentMode getMode() {
        return ContentMode.VIEW_CONTENT_URL;
    }

    @Override
    public void onLoad() {
        // Locks the host activity to portrait when this source loads.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDismiss() {

    }

    /**
     * Sets the changed flag so the next FeedLoadTask fetches from the server when online, even if
     * the cached feed has not expired.
     */
    private void requestRefresh() {
        heraldSettings.setNewsItemsChanged(true);
    }

    /**
     * Loads one region's feed off the main thread; its result is either the region code it
     * fetched, which makes onFeedLoaded start the next region, or the LoadFeedsFromFile marker,
     * which ends the chain.
     */
    private class FeedLoadTask extends AsyncTask<URL, Void, String> {

        @Override
        protected void onPreExecute() {   //all on main thread
        }

        @Override
        protected String doInBackground(URL... urls) {  //do on seperate thread

            // Without a connectivity checker, which happens when there was no activity at
            // creation, the task treats the device as offline.
            Boolean onlineStatus = connectivityChecker != null && connectivityChecker.isConnected();
            ImageFileHelper imageFileHelper = new ImageFileHelper(getActivity());
            String feedUrl = urls[0].toString();
            // For ...ContentFeedServlet?feed=herald&selector=CODE the split gives
            // [".../ContentFeedServlet?feed", "herald&selector", "CODE"], so urlParts[2] is the
            // region code.
            String[] urlParts = feedUrl.split("=");
            BucketGlobals.logVerbose(logTag, "feed name: " + urlParts[2]);

            // Refetches only when online and either ImageFileHelper reports the cached
            // herald.object in heraldFeed expired for the limit 15, or a refresh was requested;
            // otherwise it uses data already held.
            if ((imageFileHelper.isExpired("heraldFeed", "herald.object", 15) && onlineStatus) || heraldSettings.hasNewsItemsChanged() && onlineStatus) {
                //========FETCH DATA FROM WEB BEGIN==========

                BucketGlobals.logVerbose(logTag, "Re-fetch herald data");

                RegionList regionList = new RegionList(BucketGlobals.ContentType.TYPE_HERALD, getActivity());
                // The parser needs the region's numeric id as well as the URL.
                int regionId = regionList.getIdForApiCode(urlParts[2]);
                feedUrl = urls[0].toString();
                HeraldFeedParser feedParser = new HeraldFeedParser(feedUrl, regionId);
                feedList = feedParser.parseFeeds();

                BucketLockScreen activity = (BucketLockScreen) getActivity();
                if (activity != null) {
                    if (feedList != null) {
                        int index = indexOfFeed(urlParts[2]);
                        // The first region starts a new chain, so stories from an earlier chain
                        // are dropped before appending.
                        if (index == 0) {
                            BucketGlobals.logVerbose(logTag, "First feed in list - clear array in bls");
                            activity.clearStories();
                        }
                        // Integer division splits a budget of 22 stories across regions as the
                        // limit for appendStories: 3 regions give 7 each (21 in all), 5 give 4
                        // each (20).
                        int size = 22 / apiCodes.size();
                        BucketGlobals.logVerbose(logTag, "limit: " + String.valueOf(size) + " size: " + String.valueOf(apiCodes.size()));
                        activity.appendStories(feedList, size);
                        // From here feedList is the combined list held by the activity, not just
                        // this region's stories.
                        feedList = activity.getStories();

                        // Only the last region saves, so the stored list holds the whole chain
                        // rather than part of it.
                        if (indexOfFeed(urlParts[2]) == apiCodes.size() - 1) {
                            BucketGlobals.logVerbose(logTag, "Last feed in list so save to file: "+urlParts[2]);
                            HeraldFeedStore store = new HeraldFeedStore(getActivity());
                            store.setFeeds(activity.getStories());
                            store.save();
                        } else {
                            BucketGlobals.logVerbose(logTag, "Not last feed in list, dont save to file");
                        }
                    }
                }

                // The last feed of the chain consumes a requested refresh, so every feed of a
                // changed selection is fetched.
                if (heraldSettings.hasNewsItemsChanged() && indexOfFeed(urlParts[2]) == apiCodes.size() - 1) {
                    heraldSettings.setNewsItemsChanged(false);
                }

                BucketGlobals.logVerbose(logTag, "finished getting feed");
                // Returning the code tells onFeedLoaded which region finished.
                return urlParts[2];
                //========FETCH DATA FROM WEB END==========
            } else {
                //========FETCH DATA FROM PHONE BEGIN==========
                if (onlineStatus) {
                    BucketGlobals.logVerbose(logTag, "No need to update herald data");  //internet available but no need to update
                } else {
                    BucketGlobals.logVerbose(logTag, "Internet not present so use stored data");
                }

                BucketLockScreen activity = (BucketLockScreen) getActivity();
                if (activity != null) {
                    // When the activity holds no list, the stored one is loaded and handed to it;
                    // a null load requests a refresh so the next task fetches from the server if
                    // online.
                    if (activity.getStories() == null) {
                        HeraldFeedStore store = new HeraldFeedStore(getActivity());
                        feedList = store.load();
                        activity.clearStories();
                        activity.setStories(feedList);
                        BucketGlobals.logVerbose(logTag, "Read feed list from file");
                        if (feedList == null) {
                            BucketGlobals.logVerbose(logTag, "Empty herald list detected, re-fetch");
                            requestRefresh();
                        }

                    } else {
                        // Reuses the activity's list, which replacement fragments share.
                        feedList = activity.getStories();
                        BucketGlobals.logVerbose(logTag, "get feed list from BucketLockScreen");
                    }
                }

                BucketGlobals.logVerbose(logTag, "finished getting feed");
                // Marker telling onFeedLoaded not to chain another fetch.
                return "LoadFeedsFromFile";
                //========FETCH DATA FROM PHONE END==========
            }
        }

        @Override
        protected void onPostExecute(String result) { //on main thread
            // Delegates so the chaining logic runs on the main thread with the task's result.
            onFeedLoaded(result);
        }

        /**
         * With apiCodes [A, B, C], result A (index 0) starts a task for B and shows nothing;
         * result C (index 2) is the last, so the story at currentIndex is shown; the marker result
         * always goes to showing.
         */
        protected void onFeedLoaded(String result) {
            boolean showItem = true;
            //an herald api code is returned so load the next feed in the list
            if (!result.equals("LoadFeedsFromFile")) {
                if (indexOfFeed(result) < apiCodes.size() - 1) {
                    int nextIndex = indexOfFeed(result) + 1;
                    String feedName = apiCodes.get(nextIndex);
                    try {
                        new FeedLoadTask().execute(new URL("https://www.content-host.example:443/BucketServer/ContentFeedServlet?feed=herald&selector=" + feedName));
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }
                    showItem = false;
                }
            }

            if (showItem) {
                if (feedList != null && feedList.size() != 0) {
                    // A currentIndex past the end of the list shows nothing, leaving the layout
                    // empty.
                    if (feedList.size() > currentIndex) {
                        BucketGlobals.logVerbose(logTag, "start loadfeed");
                        showItem(currentIndex);
                    }
                }
            }
        }

    }

    /**
     * Fills the views from feedList; the only caller passes currentIndex, so index and
     * currentIndex name the same story.
     */
    private void showItem(int index) {
        String titleStr = feedList.get(index).title;
        String imageUrlStr = feedList.get(index).imageUrl;
        String subtitleStr = feedList.get(index).summary;

        titleText.setText(titleStr);
        subtitleText.setText(subtitleStr);

        setLaunchUrl(feedList.get(currentIndex).url);

        // The image is requested through the server's image servlet with the story's image URL
        // appended as given.
        String urlStr = "https://www.content-host.example:443/BucketServer/ContentImageServlet?src=" + imageUrlStr;
        new ImageLoadTask().execute(urlStr);

        BucketLockScreen activity = (BucketLockScreen) getActivity();
        if (activity != null) {
            // The story is reported to the activity only while herald is its current source.
            if (activity.getSourceType() == BucketGlobals.ContentType.TYPE_HERALD) {
                // addContentEntry returns -1 when the story has no match, and then no helper is
                // notified.
                int storyIndex = activity.addContentEntry(BucketGlobals.ContentType.TYPE_HERALD, feedList.get(index).categoryId, feedList.get(index).id, 1, 0);
                if (storyIndex != -1) {
                    activity.setFeedPosition(storyIndex);
                }
            }
        }

        // Keeps a copy of the shown story's fields so getCurrentPosition can look it up later.
        currentFeed.title = feedList.get(currentIndex).title;
        currentFeed.url = feedList.get(currentIndex).url;
        currentFeed.imageUrl = feedList.get(currentIndex).imageUrl;
        currentFeed.summary = feedList.get(currentIndex).summary;
        currentFeed.id = feedList.get(currentIndex).id;
        currentFeed.categoryId = feedList.get(currentIndex).categoryId;
    }

    /**
     * Looks up the shown story through addContentEntry with the same arguments showItem uses, so
     * the result can be -1 as there; without an activity it returns 0.
     */
    public int getCurrentPosition() {
        //read from current feed objects categoryId and id
        int position = 0;
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        if (activity != null) {
            position = activity.addContentEntry(BucketGlobals.ContentType.TYPE_HERALD, currentFeed.categoryId, currentFeed.id, 1, 0);
        }
        return position;
    }

    /**
     * Loads the story image off the main thread through ImageFileHelper under the herald key, then
     * shows it and tells the lock screen loading is done.
     */
    private class ImageLoadTask extends AsyncTask<String, Void, Bitmap> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            return loadBitmap(urls);
        }


        @Override
        protected void onPostExecute(Bitmap image) {
            showBitmap(image);
        }

        protected Bitmap loadBitmap(String... urls) {
            ImageFileHelper imageHelper = new ImageFileHelper(getActivity());
            return imageHelper.loadBitmap("herald", urls[0]);
        }

        protected void showBitmap(Bitmap image) {
            // A null bitmap leaves the previous image in place, but the lock screen is still told
            // loading is done.
            if (image != null) {
                try {
                    heraldImage.setImageBitmap(null);
                    heraldImage.setImageBitmap(image);
                } catch (Exception e) {
                    BucketGlobals.logError(e);
                }
            }

            //let lockscreen know its done
            notifyLockScreenDone();
        }

    }

    /**
     * Hands the story URL to the activity with the herald source type; without an activity the
     * call is only logged.
     */
    private void setLaunchUrl(String url) {
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        if (activity != null) {
            activity.setSourceUrl(url, sourceType);
        } else {
            BucketGlobals.logVerbose(logTag, "Unable to set url");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Keeps a pending auto test run from acting on this fragment once its view is gone.
        active = false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    /**
     * Each run moves one story in the activity's auto test direction and flips the direction on
     * reaching an end: with 5 stories, going forward from 3 to 4, the last, toggles it, so the
     * next instance steps back. The direction lives in the activity, so it survives the swap to
     * new instances.
     */
    private Runnable autoTestRunnable = new Runnable() {
        @Override
        public void run() {
            if (active) {
                BucketLockScreen activity = (BucketLockScreen) getActivity();
                if (activity != null) {
                    if (feedList != null) {
                        boolean forward = activity.isAutoTestForward();
                        if (activity.getSourceType() == BucketGlobals.ContentType.TYPE_HERALD) {
                            BucketGlobals.logVerbose(logTag, "Auto test iteration count: " + String.valueOf(activity.nextAutoTestIteration()));
                            if (forward) {
                                if (currentIndex < feedList.size() - 1) {
                                    currentIndex++;
                                    if (currentIndex >= feedList.size() - 1) {
                                        activity.toggleAutoTestDirection();
                                    }
                                    showFeedItem(currentIndex);
                                }
                            } else {
                                if (currentIndex > 0) {
                                    currentIndex--;
                                    if (currentIndex == 0) {
                                        activity.toggleAutoTestDirection();
                                    }
                                    showPreviousFeedItem(currentIndex);
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * The auto test needs both the global debug flag and the content-screen test mode setting;
     * TestSettings is read only when debug is on.
     */
    private boolean isAutoTestEnabled() {
        boolean enabled = BucketGlobals.debugEnabled;
        if (enabled) {
            TestSettings testSettings = new TestSettings(getActivity());
            enabled = testSettings.isTestModeEnabledContentScreens();
        }
        return enabled;
    }
}
