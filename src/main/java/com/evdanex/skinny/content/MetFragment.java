/*
 * Shows current weather for the user's stored region on the met page and keeps it current.
 * onCreateView fills the views from values cached in MetPreferences, then starts a
 * FeedDownloadTask for the region's first town code. That task either parses a fresh feed and
 * saves it through MetFeedStorage, or reuses the copy held by BucketLockScreen or on disk;
 * updateWeatherViews then draws the result on the UI thread. A TimerRunnable polls the stored feed
 * file's modification time and redraws the same views when it changes. Both paths queue a
 * background icon with setPendingPage and push the feed URL to the lock screen.
 */
package com.evdanex.skinny.content;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.core.ImageFileHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class MetFragment extends Fragment implements View.OnClickListener, ContentModeSource {

	TextView cityText;
	TextView actualTempText;
	TextView redBoxText;
	TextView blueBoxText;
	TextView descriptionText;
	TextView updateTimeText;

	ImageView weatherIcon;

	ViewGroup rootView;

	Typeface titleFont;
	Typeface bodyFont;

	/**
	 * Content type passed to RegionList and setSourceUrl; fixed to the met type.
	 */
	BucketGlobals.ContentType sourceType = BucketGlobals.ContentType.TYPE_METSERVICE;

	Context context;

	MetPreferences metPrefs;
	UserPrefs userSettings;
	StatusPrefs statusPrefs;
	RegistrationPrefs registrationPrefs;

	String logTag = "CSMetFragment";

	/**
	 * API town codes for the stored region; only the first entry is downloaded.
	 */
	ArrayList<String> towns = new ArrayList<String>();

	/**
	 * Feed URL for the stored region, resolved in onCreateView and sent to the lock screen after
	 * each redraw.
	 */
	String feedUrl = "";
	ConnectivityChecker connectivity;
	/**
	 * Built in the constructor, so it is bound to the looper of the constructing thread;
	 * TimerRunnable posts itself here.
	 */
	private Handler handler;

	/**
	 * Written by FeedDownloadTask in the background and read by updateWeatherViews afterwards on
	 * the UI thread.
	 */
	private MetFeed metFeed;

    /**
     * Created in onCreateView and stopped in onDestroyView.
     */
    private TimerRunnable timerRunnable;

	public MetFragment() {
		 handler = new Handler();
	}

	public void setTitleFont(Typeface typeface) {
		this.titleFont = typeface;
	}

	public void setBodyFont(Typeface bodyFont) {
		this.bodyFont = bodyFont;
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState)
	{

		rootView = (ViewGroup) inflater.inflate(
				R.layout.met_layout, container, false
		);

		// Kept for the rest of the fragment's work; later code casts it to BucketLockScreen, so
		// the host must be one.
		context = getActivity();


		weatherIcon = (ImageView) rootView.findViewById(R.id.fragment_met_weather_icon);
		cityText = (TextView) rootView.findViewById(R.id.txtMetCity);
		actualTempText = (TextView) rootView.findViewById(R.id.txtMetActualTemp);
		redBoxText = (TextView) rootView.findViewById(R.id.txtMetRedBox);
		blueBoxText = (TextView) rootView.findViewById(R.id.txtMetBlueBox);
		descriptionText = (TextView) rootView.findViewById(R.id.txtMetWeatherDescription);
		updateTimeText = (TextView) rootView.findViewById(R.id.txtMetUpdateTime);

		// The checker is built only when an activity is attached; FeedDownloadTask queries it
		// later.
		if(context!=null) {
			connectivity = new ConnectivityChecker(context.getApplicationContext());
		}

		metPrefs = new MetPreferences(context);
		userSettings = new UserPrefs(context);
		statusPrefs = new StatusPrefs(context);
		registrationPrefs = new RegistrationPrefs(context);

		// Cached values from the last update are shown at once, so the page is filled before any
		// download; "--" marks a missing temperature and leaves the layout's text in place.
		if(!metPrefs.getTemp().equals("--")) {
			actualTempText.setText("Actual " + metPrefs.getTemp() + "°");
		}

		redBoxText.setText(metPrefs.getMax() + "°");
		blueBoxText.setText(metPrefs.getMin() + "°");
		updateTimeText.setText(metPrefs.getUpdateTime());
		descriptionText.setText(metPrefs.getDisplayWord());

		// The icon is set only for a real forecast word; null or "--" keeps the layout's default
		// background.
		if(metPrefs != null && metPrefs.getForecastWord() != null && !metPrefs.getForecastWord().equals("--")) {
			WeatherIcons icons = new WeatherIcons();
			int resourceId = icons.getSingleIcon(metPrefs.getForecastWord());
			weatherIcon.setBackgroundResource(resourceId);
		}


		// The stored preference value identifies the region; it selects the town codes, the feed
		// URL and, once parsed, the display name.
		RegionList regionList = new RegionList(sourceType, context);
		towns = regionList.getApiCodes(metPrefs.readValue());
		feedUrl = regionList.getUrlById(metPrefs.readValue());

		// Falls back to id 1 when the stored value is not a number: a stored "abc" is logged and
		// the city shows the name for id 1.
		Integer areaId = 1;

		try {
			areaId = Integer.parseInt(metPrefs.readValue());
		} catch(NumberFormatException error) {

			BucketGlobals.logVerbose(logTag , "Entry not parsable: " + metPrefs.readValue());
			error.printStackTrace();
		}

		cityText.setText(regionList.getNameForId(areaId));

		// With no town codes for the region no download starts and the cached values stay on
		// screen.
		if(towns.size() > 0){

			String town = towns.get(0);

			try {
				// The town code is appended as the query value; FeedDownloadTask later splits the
				// URL on "=" to recover it.
				new FeedDownloadTask().execute(new URL("http://mobile-data.metservice.com/publicData/postrlocationdata?town=" + town));
			} catch (MalformedURLException error) {
				error.printStackTrace();
			}
		}

        // The first poll runs 10000 ms of uptime from now, and each run then reschedules itself
        // one second later.
        timerRunnable = new TimerRunnable(handler, (Activity) context, metFeed, rootView, feedUrl);
        handler.postAtTime(timerRunnable, SystemClock.uptimeMillis() + 10000);

        BucketLockScreen activity = (BucketLockScreen) context;
		// Updates the lock screen immediately only when the met page is the pager's current item.
		if (activity != null && activity.getPositionForType(BucketGlobals.ContentType.TYPE_METSERVICE) == activity.getCurrentItem()) {
			updateLockScreen();
		}

		return rootView;

	}


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the running flag, so a run already queued returns without rescheduling and the
        // polling loop ends with the view.
        timerRunnable.stop();

    }

    /**
     * Only loads the met source, recolours the clock and shows views; unlike MetRootFragment's
     * refresh it leaves page dots, the swipe icon and the feed position alone.
     */
    private void updateLockScreen() {
		BucketLockScreen lock = (BucketLockScreen) context;
		if (lock != null) {
			lock.setContentSyndicationShowing(true);
			lock.loadSource(BucketGlobals.ContentType.TYPE_METSERVICE);
			lock.applyClockColour(true, BucketGlobals.ContentType.TYPE_METSERVICE.getBackgroundColour(), "CSMetFragment");
			lock.showViews();
		}
	}

	@Override
	public ContentMode getMode() {
		return ContentMode.VIEW_CONTENT_URL;
	}

	@Override
	public void onLoad() {
		if (getActivity() != null) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@Override
	public void onDismiss() {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){


		}



	}

	/**
	 * Called only from onFeedLoaded after a non-null check on metFeed, so it runs on the UI thread
	 * with a loaded feed.
	 */
	private void updateWeatherViews(){
        // A null temperature and the "--" placeholder both clear the actual temperature text.
        if(metFeed.temperature != null) {
            if(!metFeed.temperature.equals("--")) {
                actualTempText.setText("Actual " + metFeed.temperature + "°");
            }else{
                actualTempText.setText("");
            }
        }else{
            actualTempText.setText("");
        }
		redBoxText.setText(metFeed.max + "°");
		blueBoxText.setText(metFeed.min + "°");

		// A null time keeps the update time already on screen, such as the cached one set in
		// onCreateView.
		if(metFeed.temperatureTime != null) {
			updateTimeText.setText(metFeed.temperatureTime);
		}

		WeatherIcons icons = new WeatherIcons();
		String displayName = icons.getDisplayName(metFeed.forecastWord);
		descriptionText.setText(displayName);

        int resourceId = icons.getSingleIcon(metFeed.getForecastWord());
        // A resource id of 0 is not applied, so the current icon stays.
        if (resourceId != 0) {
            weatherIcon.setBackgroundResource(resourceId);
        }

		BucketLockScreen lock = (BucketLockScreen) context;
        // Only a real forecast word with a non-zero background resource is queued as the pending
        // page and written to MetPreferences with its display name. MetRootFragment's
        // BackgroundIconRunnable later applies that page.
        if(metFeed != null && metFeed.getForecastWord() != null && !metFeed.getForecastWord().equals("--")) {
            int backgroundIconResource = icons.getIconForTime(metFeed.getForecastWord());
            if(lock != null && backgroundIconResource != 0){
                lock.setPendingPage(backgroundIconResource);
                metPrefs.update(metFeed, displayName);
            }
        }

		// Only when met is the active source is the feed position set, here to 0.
		if (lock!=null && lock.getSourceType() == BucketGlobals.ContentType.TYPE_METSERVICE) {

			if(metPrefs == null) {
				metPrefs = new MetPreferences(lock);
			}

			Integer areaId = 0;

			try {
				areaId = Integer.parseInt(metPrefs.readValue());
			} catch(NumberFormatException error) {
				BucketGlobals.logVerbose(logTag, "Entry not parsable: " + metPrefs.readValue());
				error.printStackTrace();
			}

			int position = 0;

			lock.setFeedPosition(position);
		}

		// Pushes this region's feed URL to the lock screen for the met type.
		setUrl(feedUrl);

	}

	/**
	 * Maps the stored region id to a pager position through addContentEntry. Returns 0 when no
	 * activity is attached or met is not the active source.
	 */
	public int getPosition()
	{
		BucketLockScreen lock = (BucketLockScreen) context;
		int position = 0;
		if (lock!=null && lock.getSourceType() == BucketGlobals.ContentType.TYPE_METSERVICE) {

			if(metPrefs == null){

				metPrefs = new MetPreferences(lock);
			}

			Integer areaId = 1;

			try {
				areaId = Integer.parseInt(metPrefs.readValue());
			} catch(NumberFormatException error){
				BucketGlobals.logVerbose(logTag , "Entry not parsable: " + metPrefs.readValue());
				error.printStackTrace();
			}

			// The value returned by addContentEntry becomes the position, with the area id passed
			// both as a number and as text; a non-numeric stored value gives id 1.
			position = lock.addContentEntry(BucketGlobals.ContentType.TYPE_METSERVICE, areaId, String.valueOf(areaId), 1, 0);

		}

		return position;
	}

	private void setUrl(String url){

		BucketLockScreen lock = (BucketLockScreen) context;

		if(lock!=null)
		{
			lock.setSourceUrl(url, sourceType);
		}
		else {
			BucketGlobals.logVerbose(logTag, "Unable to set url");
		}
	}


    // Polls the stored met feed file and refreshes the views when it has changed.
    private class TimerRunnable implements Runnable {
        /**
         * Set false by stop; run checks it before doing any work or rescheduling.
         */
        private boolean running = true;
        private Handler handler;
        private Activity activity;
        /**
         * Starts as the value handed over by the fragment and is replaced by each load from
         * MetFeedStorage.
         */
        private MetFeed metFeed;
        ViewGroup rootView;
        /**
         * Separate MetPreferences instance that remembers the feed file's last modification time
         * between polls.
         */
        private MetPreferences metPrefs;
        private String logTag = "TimerRunnable";
        private TextView actualTempText;
        private TextView redBoxText;
        private TextView blueBoxText;
        private TextView updateTimeText;
        private TextView descriptionText;
        private ImageView weatherIcon;
        private String feedUrl;

        /**
         * Looks up its own view references in rootView so it can redraw without touching the
         * fragment's fields.
         */
        public TimerRunnable(Handler handler, Activity activity, MetFeed metFeed, ViewGroup rootView, String feedUrl) {
            this.handler = handler;
            this.activity = activity;
            this.metFeed = metFeed;
            this.rootView = rootView;
            this.feedUrl = feedUrl;
            this.metPrefs = new MetPreferences(activity);

            actualTempText = (TextView) rootView.findViewById(R.id.txtMetActualTemp);
            redBoxText = (TextView) rootView.findViewById(R.id.txtMetRedBox);
            blueBoxText = (TextView) rootView.findViewById(R.id.txtMetBlueBox);
            updateTimeText = (TextView) rootView.findViewById(R.id.txtMetUpdateTime);
            descriptionText = (TextView) rootView.findViewById(R.id.txtMetWeatherDescription);
            weatherIcon = (ImageView) rootView.findViewById(R.id.fragment_met_weather_icon);
        }

        /**
         * Besides ending the loop, drops the activity, preferences and icon view, so a queued run
         * keeps no reference to them.
         */
        public void stop() {
            running = false;
            this.metPrefs = null;
            this.activity = null;
            this.weatherIcon = null;
        }

        /**
         * Starts executing the active part of the class' code. This method is
         * called when a thread is started that has been created with a class which
         * implements {@code Runnable}.
         */
        @Override
        public void run() {

            if (running) {
                BucketLockScreen lock = (BucketLockScreen) activity;
                // Checks for updates only while met is the active lock screen source, but the loop
                // keeps rescheduling every 1000 ms either way.
                if (lock != null && lock.getSourceType() == BucketGlobals.ContentType.TYPE_METSERVICE) {
                    checkForUpdate();
                }
                handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            }
        }

        /**
         * Any difference between the file's modification time and the saved one triggers a reload.
         * For example, with 100 saved and the file now at 250, the feed is loaded, the views are
         * redrawn and 250 is saved; the next poll sees 250 and does nothing.
         */
        private void checkForUpdate() {
            ImageFileHelper fileHelper = new ImageFileHelper(activity);

            long lastModified = fileHelper.getLastModified("metFeed", "met.object");

            if (lastModified != metPrefs.getFileLastModifiedTime()) {

                BucketLockScreen lock = (BucketLockScreen) activity;
                if (null != lock) {
                    MetFeedStorage storage = new MetFeedStorage(activity);
                    metFeed = storage.load();
                    lock.setMetFeed(metFeed);
                }
                // If the load yields null the views keep their values, but the new timestamp is
                // still saved, so the same file is not reloaded.
                if (metFeed != null) {
                    updateViews();
                }

                metPrefs.setFileLastModifiedTime(lastModified);
            }

        }


        /**
         * Same drawing steps as updateWeatherViews, using this runnable's views, preferences and
         * activity.
         */
        private void updateViews() {

            if (metFeed.temperature != null) {
                if (!metFeed.temperature.equals("--")) {
                    actualTempText.setText("Actual " + metFeed.temperature + "°");
                } else {
                    actualTempText.setText("");
                }
            } else {
                actualTempText.setText("");
            }
            redBoxText.setText(metFeed.max + "°");
            blueBoxText.setText(metFeed.min + "°");

            if (metFeed.temperatureTime != null) {
                updateTimeText.setText(metFeed.temperatureTime);
            }

            WeatherIcons icons = new WeatherIcons();
            String displayName = icons.getDisplayName(metFeed.forecastWord);
            descriptionText.setText(displayName);

            int resourceId = icons.getSingleIcon(metFeed.getForecastWord());
            if (resourceId != 0) {
                weatherIcon.setBackgroundResource(resourceId);
            }

            BucketLockScreen lock = (BucketLockScreen) activity;
            // As in updateWeatherViews, only a usable forecast word queues a background page and
            // updates the cached preferences.
            if (metFeed != null && metFeed.getForecastWord() != null && !metFeed.getForecastWord().equals("--")) {
                int backgroundIconResource = icons.getIconForTime(metFeed.getForecastWord());
                if (lock != null && backgroundIconResource != 0) {
                    lock.setPendingPage(backgroundIconResource);
                    metPrefs.update(metFeed, displayName);
                }
            }

            if (lock != null && lock.getSourceType() == BucketGlobals.ContentType.TYPE_METSERVICE) {

                if (metPrefs == null) {
                    metPrefs = new MetPreferences(lock);
                }

                Integer areaId = 0;

                try {
                    areaId = Integer.parseInt(metPrefs.readValue());
                } catch (NumberFormatException error) {
                    BucketGlobals.logVerbose(MetFragment.this.logTag, "Entry not parsable: " + metPrefs.readValue());
                    error.printStackTrace();
                }

                int position = 0;

                lock.setFeedPosition(position);
            }

            // Re-sends the region feed URL captured when the runnable was created.
            applyUrl(feedUrl);

        }

        private void applyUrl(String url) {
            BucketLockScreen lockScreen = (BucketLockScreen) activity;

            if (lockScreen != null) {
                lockScreen.setSourceUrl(url, BucketGlobals.ContentType.TYPE_METSERVICE);
            } else {
                BucketGlobals.logVerbose(logTag, "Unable to set url");
            }
        }

    }


    // Downloads the met feed when it is stale or the region changed, otherwise loads the stored copy.
    private class FeedDownloadTask extends AsyncTask<URL, Integer, String> {

        private final String tag = "BackgroundDownloadFeed";

		@Override
		protected String doInBackground(URL... params) {

			Boolean isInternetPresent = connectivity.isConnected();
            ImageFileHelper fileHelper = new ImageFileHelper(context);
            // The town code is the text after the first "=". For example, a URL ending
            // "?town=Alpha" gives "Alpha", and that value is returned when a fetch happens.
            String urlString = params[0].toString();
            String split[] = urlString.split("=");
            String result = split[1];

            BucketGlobals.logVerbose(tag, "feed name: " + result);

            // A fetch needs a connection plus either an expired stored file or a set region change
            // flag; offline, the stored or in-memory copy is used even if expired.
            if ((fileHelper.isExpired("metFeed", "met.object", 15) && isInternetPresent) || (metPrefs.isRegionChanged() && isInternetPresent)) {

                BucketGlobals.logVerbose(tag, "Re-fetch met data");

                MetFeedParser parser = new MetFeedParser(params[0].toString());

				metFeed = parser.parseFeed();

                BucketLockScreen lockScreen = (BucketLockScreen) context;

                // A parsed feed goes to the lock screen and is saved only when an activity is
                // attached and parsing returned a feed.
                if(lockScreen != null) {

					if (metFeed != null) {
						lockScreen.setMetFeed(metFeed);

                        BucketGlobals.logVerbose(tag, "Save to file: " + result);

						MetFeedStorage storage = new MetFeedStorage(context);
						storage.setMetFeed(metFeed);
						storage.save();
					}
                }

				// The region change flag is cleared after every online fetch attempt, even one
				// whose parse returned null.
				if(metPrefs.isRegionChanged()){
					metPrefs.setRegionChanged(false);
				}

			} else {

				if (isInternetPresent) {
					BucketGlobals.logVerbose(tag, "No need to update met data");
				} else {
                    BucketGlobals.logVerbose(tag, "Internet not present so use stored data");
                }

                BucketLockScreen lockScreen = (BucketLockScreen) context;
                if (lockScreen != null) {
                    // The lock screen's in-memory feed is preferred; the file is read only when
                    // the lock screen holds none.
                    if (lockScreen.getMetFeed() == null) {
                        MetFeedStorage storage = new MetFeedStorage(context);

                        metFeed = storage.load();
                        lockScreen.setMetFeed(metFeed);

                        BucketGlobals.logVerbose(tag, "Read met feed list from file");

                        // An empty load sets the region change flag, so the next run of this task
                        // fetches online if connected.
                        if (metFeed == null) {
                            BucketGlobals.logVerbose(tag, "Empty met list detected, re-fetch");
                            metPrefs.setRegionChanged(true);
                        }
                    }else {
                        metFeed = lockScreen.getMetFeed();

                        BucketGlobals.logVerbose(tag, "get met feed list from BucketLockScreen");
                    }
                }

                // Marks the result as coming from storage rather than a fetch; onFeedLoaded
                // ignores the string.
                result = "LoadFeedsFromFile";

            }

            BucketGlobals.logVerbose(tag, "finished getting feed");
            return result;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}



		@Override
		protected void onPostExecute(String s) {

			onFeedLoaded(s);
		}

		/**
		 * Redraws only when either path produced a feed.
		 */
		protected void onFeedLoaded(String s) {

			if (metFeed != null) {
				updateWeatherViews();
			}
		}

    }

}
