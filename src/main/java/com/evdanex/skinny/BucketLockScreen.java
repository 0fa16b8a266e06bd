/*
 * Runs a lock-screen activity that shows over the keyguard, with a swipe-to-unlock circle, a clock
 * and date header, and a ViewPager of content screens. Most screen state and logic sit in a
 * LockScreenController that onCreate creates. Touch events on the circle move it to the right, and
 * once the finger passes three quarters of the swipe area an unlock is reported to the controller.
 * While the pager scrolls, the header text colour is blended between the colours of the current
 * and neighbouring screens in YUV space. Per-type source URLs in a local list override built-in
 * defaults. Many methods use views and the controller without null checks, so they rely on
 * onCreate having run.
 */
package com.evdanex.skinny;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.provider.Browser;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.adjust.sdk.Adjust;
import com.evdanex.skinny.BucketGlobals.ContentType;
import com.evdanex.skinny.content.FeedConfig;
import com.evdanex.skinny.content.MetFeed;
import com.evdanex.skinny.content.RssFeed;
import com.evdanex.skinny.content.SelectionDialogFragment;
import com.evdanex.skinny.core.DateFormatHelper;
import com.evdanex.skinny.core.LockScreenController;
import com.evdanex.skinny.core.ResultCallback;
import com.evdanex.skinny.core.SwipeEventHelper;
import com.evdanex.skinny.popup.VideoAdFragment;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BucketLockScreen extends ConfigMigrationActivity implements ResultCallback
{
	private final String		logTag		= "BucketLockScreen";

	private CustomViewPager		viewPager;
	RelativeLayout				root_layout;
	LinearLayout				lockscreen_layout;
	ImageView					right_swipe_icon;

	RelativeLayout				swipe_layout;

	TextView					clockText;
	ImageView circleImage;
	TextView					dateText;
	TextView					dotsText;
	Typeface					robotoTypeface;
	Typeface					postrDotTypeface;

	SelectionDialogFragment		mSelectionDialogFragment;
	ProgressDialog				progressDialog;
	private LinearLayout		llRightSwish;
	private View				vSwish;
	SimpleTextDialog infoDialog;

	LockScreenController		mController;
	private boolean				autoTestForward	= true;
	private int					autoTestIterations	= 0;
	private boolean				mHasPendingPage	= false;
	/**
	 * A page index stored by setPendingPage and handed out once by takePendingPage, which clears
	 * the flag but leaves the stored value.
	 */
	private int					mPendingPage	= 0;

	FragmentManager				fragmentManager;

	private List<RssFeed>		stories;
	private MetFeed				metFeed;

	/**
	 * Filled only through setSourceUrl, which keeps one entry per content type and stores the URL
	 * in the label. getSourceUrl checks this list before falling back to its defaults.
	 */
	private ArrayList<FeedConfig>	sourceUrls = new ArrayList<FeedConfig>();
	/**
	 * True while the pager is dragging or settling. It is updated by the page change listener that
	 * setPagerAdapter installs.
	 */
	private boolean				pagerScrolling;

	public boolean isPagerScrolling()
	{
		return pagerScrolling;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bucket_lock_screen);

		// The controller is created before setSourceType below, because setSourceType ignores the
		// call while the controller is null.
		mController = new LockScreenController(this);

		// FLAG_SHOW_WHEN_LOCKED lets this window appear above the keyguard.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		PackageUpdateReceiver pkgUpdateRcvr = new PackageUpdateReceiver();
		pkgUpdateRcvr.context = this;
		pkgUpdateRcvr.runMigrations();

		root_layout = (RelativeLayout) this.findViewById(R.id.root_layout);
		lockscreen_layout = (LinearLayout) this.findViewById(R.id.llLockscreen);

		right_swipe_icon = (ImageView) findViewById(R.id.right_swipe_icon);
		circleImage = (ImageView) findViewById(R.id.circle);
		swipe_layout = (RelativeLayout) findViewById(R.id.swipe_layout);
		clockText = (TextView) findViewById(R.id.clock);
		dateText = (TextView) findViewById(R.id.date);
		llRightSwish = (LinearLayout) findViewById(R.id.right_swish_layout);
		vSwish = findViewById(R.id.right_swish_view);
		// The swish, dots, circle, clock and date start hidden. updateCirclePadding reveals the
		// circle once it is measured, and showViews reveals the text.
		vSwish.setVisibility(View.INVISIBLE);
		postrDotTypeface = Typeface.createFromAsset(getAssets(), "postr-dots.ttf");
		dotsText = (TextView) findViewById(R.id.screen_dots);
		dotsText.setTypeface(postrDotTypeface);
		dotsText.setVisibility(View.INVISIBLE);

		circleImage.setVisibility(View.INVISIBLE);
		clockText.setVisibility(View.INVISIBLE);
		dateText.setVisibility(View.INVISIBLE);

		circleImage.setOnTouchListener(touchListener);

		robotoTypeface = Typeface.createFromAsset(getAssets(), "roboto-light.ttf");
		clockText.setTypeface(robotoTypeface);
		clockText.setText(formatClock());
		dateText.setTypeface(robotoTypeface);
		dateText.setText(formatDate());

		this.setSourceType(ContentType.TYPE_WALLPAPER);

		viewPager = (CustomViewPager) this.findViewById(R.id.lockscreen_view_pager);

		// Position the swipe circle once the layout has been measured.
		circleImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout()
			{
				updateCirclePadding();
				// The listener removes itself after its first callback. API 16 renamed the removal
				// method, so older devices use the deprecated name.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				{
					circleImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}
				else
				{
					circleImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			}
		});

		fragmentManager = getFragmentManager();
		mSelectionDialogFragment = new SelectionDialogFragment();

		mController.start();
		mController.addListener(this);
		
		BucketGlobals.installCrashHandler();
	}

	/**
	 * Called by the system when the device configuration changes while your activity is running.
	 * 
	 * @param newConfig The new device configuration.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		// Rotation matters only while a video ad fragment is playing. Landscape hides the header
		// and disables paging so that a swipe cannot leave the video. Portrait restores both.
		ContentModeSource fragment = mController.getCurrentFragment();
		if (fragment instanceof VideoAdFragment && 
				((VideoAdFragment) fragment).isVideoStarted())
		{
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
			{
				BucketGlobals.logVerbose(logTag, "landscape mode: full screen on video");
				lockscreen_layout.setVisibility(View.INVISIBLE);
				viewPager.setPagingEnabled(false);
			} else
			{
				BucketGlobals.logVerbose(logTag, "portrait mode: no more full screen on video");
				lockscreen_layout.setVisibility(View.VISIBLE);
				viewPager.setPagingEnabled(true);
			}
			((VideoAdFragment) mController.getCurrentFragment()).setFullscreen(
					newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
		} else 
		{
			// Every other screen keeps paging enabled whatever the orientation.
			viewPager.setPagingEnabled(true);
		}
		super.onConfigurationChanged(newConfig);
	}
	
	public void notifyCurrentPage() {
		// Reports a click on the pager's current index to the controller.
		mController.onPageClicked(getCurrentItem());
	}

	@Override
	public void startActivity(Intent intent)
	{
		// Intercepts VIEW intents whose browser application id is this app's own package and whose
		// data starts with "http", which also covers https. If the controller opens the URL inside
		// the app, the activity finishes and the system launch is skipped. In every other case the
		// intent goes to the normal startActivity.
		boolean openInApp = false;
		if (Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			String packagename = intent.getStringExtra(Browser.EXTRA_APPLICATION_ID);

			if (packagename != null && packagename.equals(getApplicationContext().getPackageName())
					&& intent.getDataString() != null
					&& intent.getDataString().startsWith("http"))
			{
				openInApp = mController.openUrlAndDismiss(intent.getDataString());
				if (openInApp)
				{
					finish();
				}
			}
		}

		if (!openInApp)
		{
			super.startActivity(intent);
		}
	}

	private static float lerp(float p0, float p1, float x)
	{
		// Rounds the scaled difference to a whole number before adding p0. For example, p0=10,
		// p1=20 and x=0.26 gives round(2.6)=3, so the result is 13.
		return Math.round((p1 - p0) * x) + p0;
	}

	/*
	 * rough equivalent of android.graphics.Color, with YUV components.
	 */
	private static class YuvColor
	{
		/**
		 * Luma is a weighted sum whose weights add up to 1, and U and V are scaled blue and red
		 * differences. Pure white (255,255,255) gives luma 255 with U and V both 0.
		 */
		public YuvColor(int color)
		{
			int red = Color.red(color);
			int green = Color.green(color);
			int blue = Color.blue(color);

			//y = ((0.299 × r) + (0.587 × g) + (0.114 × b))
			this.luma = (0.299f * red) + (0.587f * green) + (0.114f * blue);

			this.blueDiff = 0.493f * (blue - this.luma);
			this.redDiff = 0.877f * (red - this.luma);
		}

		public float	luma;
		public float	blueDiff;
		public float	redDiff;
	}

	//blend between 2 colours in YUV color space based on the position of the viewpager
	public static int blendColors(int from, int to, float ratio)
	{
		// Blends the two colours by interpolating Y, U and V separately, then converts the result
		// back to RGB.
		YuvColor lhs = new YuvColor(from);
		YuvColor rhs = new YuvColor(to);

		float value = lerp(lhs.luma, rhs.luma, ratio);
		float u = lerp(lhs.blueDiff, rhs.blueDiff, ratio);
		float v = lerp(lhs.redDiff, rhs.redDiff, ratio);

		// Undoes the 0.493 and 0.877 scaling to recover the raw B−Y and R−Y differences, which are
		// added to luma below.
		u = u / 0.493f;
		v = v / 0.877f;

		int blue = (int) (1.000f * value + u);
		int red = (int) (1.000f * value + v);
		// Green comes from solving the luma equation: 1/0.587≈1.7, 0.299/0.587≈0.509 and
		// 0.114/0.587≈0.194. Blending black to white at 0.5 gives luma round(127.5)=128, so the
		// result is (128,127,128) once green is truncated.
		int green = (int) (1.700f * value - (0.509f * red) - (0.194f * blue));
		return Color.rgb(red, green, blue);
	}

	@Override
	public void onResult(String clock, String date)
	{
		// A controller callback. It fetches the same clock and date views by id and sets their
		// text.
		TextView clock_item = (TextView) findViewById(R.id.clock);
		clock_item.setText(clock);
		TextView date_item = (TextView) findViewById(R.id.date);
		date_item.setText(date);
	}

	/**
	 * Circle geometry. A value of -1 means not measured yet.
	 */
	private int								circleStartPadding	= -1;
	private int								swipeWidth			= -1;
	private int								circleWidth			= -1;
	private boolean							dragging			= false;

	/**
	 * Caches both widths on first measure. When both are positive, padding centres the circle in
	 * the swipe layout: a swipe width of 720 and a circle width of 120 give 360−60=300. Otherwise
	 * all three reset to -1 so the next call measures again.
	 */
	private void updateCirclePadding()
	{
		if (-1 == circleWidth)
		{
			circleWidth = circleImage.getWidth();
		}
		if (-1 == swipeWidth)
		{
			swipeWidth = this.findViewById(R.id.swipe_layout).getWidth();
		}
		if (swipeWidth > 0 && circleWidth > 0)
		{
			circleStartPadding = (swipeWidth / 2) - (circleWidth / 2);
			circleImage.setPadding(circleStartPadding, 0, 0, 0);
			circleImage.setVisibility(View.VISIBLE);
		}
		else
		{
			circleWidth = -1;
			swipeWidth = -1;
			circleStartPadding = -1;
		}
	}

	private void animateSwish()
	{
		// Slides the swish view across its layout and stops 36 pixels short of the layout width. A
		// width of 400 gives a slide from 0 to 364.
		int targetWidth = llRightSwish.getWidth();
		TranslateAnimation anim = createSwishAnimation(vSwish, 0, targetWidth - 36);

		vSwish.startAnimation(anim);
	}

	private TranslateAnimation createSwishAnimation(final View view, int startAt, int stopAt)
	{
		// Each animation lasts one second, and the view is visible only between its start and its
		// end.
		TranslateAnimation slide = new TranslateAnimation(startAt, stopAt, 0, 0);
		slide.setDuration(1000);

		slide.setAnimationListener(new Animation.AnimationListener()
		{
			@Override
			public void onAnimationStart(Animation animation)
			{
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation)
			{
			}

			@Override
			public void onAnimationEnd(Animation animation)
			{
				view.setVisibility(View.INVISIBLE);
			}
		});
		return slide;
	}

	private View.OnTouchListener	touchListener	= new View.OnTouchListener()
											{
												@Override
												public boolean onTouch(View v, MotionEvent event)
												{
													// Always returns true so the circle keeps receiving
													// the rest of the gesture after ACTION_DOWN.
													switch (event.getAction() & MotionEvent.ACTION_MASK)
													{
														case MotionEvent.ACTION_DOWN:
															// Compares the raw screen X with the circle's
															// centred left offset. A press to the right of that
															// offset starts a drag and vibrates for 30 ms.
															int pos = (int) (event.getRawX());
															if (pos > (swipeWidth / 2) - (circleWidth / 2))
															{
																mController.vibrate(30);
																dragging = true;
															}
															else
															{
																dragging = false;
															}
															right_swipe_icon.setVisibility(View.VISIBLE);
															circleImage.setImageResource(R.drawable.circle_on);
															if (!mController.isExperienceLimitReached())
																animateSwish();
															break;
														case MotionEvent.ACTION_UP:
															//Reset to initial padding
															circleImage.setPadding(circleStartPadding, 0, 0, 0);
															dragging = false;
															right_swipe_icon.setVisibility(View.INVISIBLE);
															if (!mController.isExperienceLimitReached())
																right_swipe_icon.setVisibility(View.VISIBLE);
															circleImage.setImageResource(R.drawable.circle);
															break;

														case MotionEvent.ACTION_MOVE:
															if (dragging)
															{
																// With a swipe width of 720, the circle follows the
																// finger, centred under it, from x 360 to 539. It
																// does not move left of 360. At 540 or more the
																// unlock fires.
																if ((int) (event.getRawX()) < (swipeWidth * 3) / 4)
																{
																	if ((int) (event.getRawX()) >= swipeWidth / 2)
																		circleImage.setPadding(
																				(int) (event.getRawX()) - (circleWidth / 2),
																				0, 0, 0);
																}
																else
																{
																	circleImage.setVisibility(View.INVISIBLE);
																	right_swipe_icon
																			.setImageResource(R.drawable.unlock_circle_active);
																	// The drag ends here, so one unlock is reported once.
																	dragging = false;
																	mController.onUnlock();
																}
															}
															break;

														default:
															break;
													}
													return true;
												}
											};

	public void setSwipeIconVisible(boolean visible)
	{
		if (visible)
			right_swipe_icon.setVisibility(View.VISIBLE);
		else
			right_swipe_icon.setVisibility(View.INVISIBLE);
	}

	/**
	 * Any clock colour other than pure black is reported as white hex.
	 */
	public String getClockColorHex() 
	{
		String rtn = "";
		if (clockText.getCurrentTextColor() != Color.BLACK)
			rtn = "FFFFFF"; 
		else 
			rtn = "000000"; 
		return rtn;
	}
	
	public int getPositionForType(ContentType sourceType)
	{
		int rtn = 0;
		// Falls back to index 0 when there is no controller.
		if (null != mController)
		{
			rtn = mController.indexOfScreen(sourceType);
		}
		return rtn;
	}

	public void applyClockColour(boolean animate, int colour, String source)
	{
		if (null != mController)
		{
			mController.applyClockColour(animate, colour, source);
		}
	}

	public void setContentSyndicationShowing(boolean showing)
	{
		if (null != mController)
		{
			mController.setContentSyndicationShowing(showing);
		}
	}

	public void setVideoAdShowing(boolean showing)
	{
		// Unlike its siblings, this method does not check the controller for null.
		mController.setVideoAdShowing(showing);
	}

	public void registerVideoSwipe()
	{
		SwipeEventHelper h = SwipeEventHelper.getInstance(this);
		h.registerUserVideoSwipe();
	}

	public void loadSource(ContentType source)
	{
		// Marks the screen as pending and hands the controller the URL that getSourceUrl resolves
		// for that type.
		mController.setPendingScreen(source);
		mController.setCurrentUrl(getSourceUrl(source));
	}
	
	public void setFeedPosition(int currentPage) {
		SwipeEventHelper h = SwipeEventHelper.getInstance(this);
		if (null != h)
		{
			h.setFeedPosition(currentPage);
		}
	}
	public void setPendingPage(int page)
	{
		mPendingPage = page;
		mHasPendingPage = true;
	}

	public boolean hasPendingPage() {
		return mHasPendingPage;
	}

	public int takePendingPage()
	{
		mHasPendingPage = false;
		return mPendingPage;
	}

	private String getSourceUrl(ContentType sourceType)
	{
		// Starts from a vendor default, swaps in fixed URLs for the two news and weather types,
		// then lets any stored entry for the type override it. If several entries match, the last
		// one wins.
		String url = "http://www.vendor.example";
		if (ContentType.TYPE_HERALD == sourceType)
		{
			url = "http://www.nzherald.co.nz/";
		}

		else if (ContentType.TYPE_METSERVICE == sourceType)
		{
			url = "http://www.metservice.com/";
		}
		
		for (int i = 0; i < sourceUrls.size(); i++) {
			if(sourceUrls.get(i).getFeedType() == sourceType) {
				url = sourceUrls.get(i).getLabel();
			}
		}
		return url;
	}

	public void setSourceUrl(String url, ContentType resultSource) {
		// Replaces each matching entry with a new FeedConfig, or appends one if none matched. If
		// the type is the screen currently shown, the URL is pushed to the controller at once.
		boolean found = false;
		
		for (int i = 0; i < sourceUrls.size(); i++) {
			if(sourceUrls.get(i).getFeedType() == resultSource) {
				found = true;
				FeedConfig c = new FeedConfig();
				c.setLabel(url);
				c.setFeedType(resultSource);
				sourceUrls.set(i, c);
			}
		}
		
		if(!found) {
			FeedConfig c = new FeedConfig();
			c.setLabel(url);
			c.setFeedType(resultSource);
			sourceUrls.add(c);
		}
		
		if(resultSource == mController.getCurrentScreenType()) {
			mController.setCurrentUrl(url);
		}
	}

	/**
	 * Each call dismisses the previous dialog and makes a new one. Types other than these two show
	 * a spinner without text.
	 */
	public void showProgress(ContentType resultSource)
	{
		// Dismissing first keeps an earlier dialog from staying on screen after its reference is
		// overwritten.
		hideProgress();
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		switch (resultSource)
		{
			case TYPE_HERALD:
				progressDialog.setMessage("Loading story");
				break;
			case TYPE_WALLPAPER:
				progressDialog.setMessage("Loading wallpaper");
				break;
			default:
				break;
		}
		progressDialog.show();
	}

	public void hideProgress()
	{
		// Skipped while the activity is finishing. The reference is kept after dismiss.
		if (!isFinishing() 
				&& progressDialog != null)
		{
			progressDialog.dismiss();
		}
	}

	public void showViews()
	{
		clockText.setVisibility(View.VISIBLE);
		dateText.setVisibility(View.VISIBLE);
		dotsText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onBackPressed()
	{
		// Back never leaves the activity here; it only dismisses the controller's popup.
		// goBackPage performs the real back navigation.
		if (null != mController)
		{
			mController.dismissPopup();
		}


	}

	public void goBackPage()
	{
		// On the first page, back falls through to the default handling, and an
		// IllegalStateException is logged instead of propagated. Any other page steps the pager
		// one page left.
		if (viewPager.getCurrentItem() == 0)
		{
			try {
				super.onBackPressed();
			} catch (IllegalStateException e) {
				BucketGlobals.logError(e);
			}
		}
		else
		{
			viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		Adjust.onPause();
		// Restores the header that the landscape video mode may have hidden, and cancels any popup
		// still loading.
		lockscreen_layout.setVisibility(View.VISIBLE);
		mController.cancelPopupLoad();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		Adjust.onResume();
		// Refreshes the clock using the shared helper, logs an impression, checks the pager, loads
		// the full-screen popup and starts the fake-drag hint.
		clockText.setText(DateFormatHelper.currentTime());
		mController.logScreenImpression();
		mController.checkIfViewPagerNeedsUpdate();
		mController.loadFullScreenPopup();
		mController.startFakeDrag();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (progressDialog != null)
		{
			progressDialog.dismiss();
		}
		// The listener is removed before the controller is released. The background bitmap is
		// cleared so the view stops referencing it.
		mController.removeListener(this);
		mController.release();
		ImageView imgV = (ImageView) findViewById(R.id.lock_screen_background);
		imgV.setImageBitmap(null);
	}

	public void refreshSource(ContentType resultSource)
	{
		if (null != mController)
		{
			mController.onScreenSelected(resultSource);
		}
	}

	public int getScreenCount()
	{
		// Defaults to one screen when there is no controller.
		int page = 1;
		if (null != mController) {
			page = mController.getScreenCount();
		}
		return page;
	}

	public void showDisableInfo()
	{
		infoDialog = new SimpleTextDialog();
		infoDialog.setTitle("Disable");
		infoDialog.clearPages();
		infoDialog.addPage("At least one screen needs to be enabled");
		infoDialog.show(fragmentManager, "info");
	}

	public void showCityPicker(ContentType source)
	{
		// The isAdded guard keeps the city dialog from being shown a second time while it is
		// already attached.
		if (!mSelectionDialogFragment.isAdded())
		{
			mSelectionDialogFragment.setFeedType(source);
			mSelectionDialogFragment.setInLockScreen(true);
			mSelectionDialogFragment.show(fragmentManager, "city");
		}
	}

	public void refreshPages()
	{
		mController.updateScreenOrder();
		refreshPageDots();
		BucketGlobals.logVerbose(logTag, "mPagerAdapter.notifyDataSetChanged()");
	}

	public int getCurrentItem() 
	{
		return viewPager.getCurrentItem();
	}
	public void showScreen(ContentType source)
	{
		// Opens a transaction here and hands it to the controller together with the content type.
		// This method does not commit it.
		FragmentTransaction ts = fragmentManager.beginTransaction();
		mController.showScreen(ts, source);

	}
	
	public int addContentEntry(ContentType type, int feedTypeId, String entryId, 
						int views, int clicks)
	{
		SwipeEventHelper h = SwipeEventHelper.getInstance(this);
		// Returns the id produced by the swipe helper, or -1 when no helper instance is returned.
		int sourceId = (null != h) 
				? h.addContentEntry(type, feedTypeId, entryId, views, clicks)
				: -1;
		return sourceId;
	}

	private String formatClock()
	{
		// Create a DateFormatter object for displaying date in specified format.
		Date now = new Date();
		// The pattern "h:mma" is lowercased, so nine past five in the evening reads "5:09pm".
		SimpleDateFormat formatter = new SimpleDateFormat("h:mma", Locale.US);
		return formatter.format(now).toLowerCase();
	}

	public ContentType getSourceType() {
		// Reports the wallpaper type when there is no controller.
		return mController != null ? mController.getCurrentScreenType() : ContentType.TYPE_WALLPAPER;
	}

	public void setSourceType(ContentType type) {
		if (mController != null) {
			mController.setCurrentScreenType(type);
		}
	}

	private String formatDate()
	{
		Date now = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
		// Weekday and month names come from the device's default locale, not the US symbols the
		// formatter started with.
		DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
		dfs.setAmPmStrings(new String[] { "am", "pm" });
		formatter.setDateFormatSymbols(dfs);
		return formatter.format(now);
	}

	public List<RssFeed> getStories()
	{
		return stories;
	}

	public void setStories(List<RssFeed> cachedFeeds)
	{
		stories = cachedFeeds;
	}

	public void clearStories() {
		// Empties the list in place. setStories keeps the caller's list by reference, so that list
		// is emptied too.
		if(stories != null)
			stories.clear();
	}
	public MetFeed getMetFeed()
	{
		return metFeed;
	}

	public void setMetFeed(MetFeed feed)
	{
		metFeed = feed;
	}

	public void appendStories(List<RssFeed> cachedFeeds, int numOfStories) 
	{
		// Copies at most numOfStories entries: with 10 cached and 4 requested, the first 4 are
		// added. With no list yet, the whole given list is adopted by reference whatever the
		// count.
		if(stories != null) {
			
			//Am I trying to get more stories than available?
			int size = cachedFeeds.size(); 
			if(numOfStories < size) {
				size = numOfStories;
			}
			
			for (int i = 0; i < size; i++) {
				stories.add(cachedFeeds.get(i));
			}
		} else {
			stories = cachedFeeds;
		}
	}

	// Whether the news auto test steps forward.
	public boolean isAutoTestForward()
	{
		return autoTestForward;
	}

	// Reverses the news auto test's direction.
	public void toggleAutoTestDirection()
	{
		autoTestForward = !autoTestForward;
	}

	public int nextAutoTestIteration()
	{
		// Pre-increment, so the first call returns 1.
		return ++autoTestIterations;
	}

	public void setFakeDragOffset(int width)
	{
		mController.setFakeDragOffset(width);
	}

	public void setSwipeIconVisibility(int visibility) {
		right_swipe_icon.setVisibility(visibility);
	}

	public void setPagerAdapter(android.support.v13.app.FragmentStatePagerAdapter pagerAdapter)
	{
		viewPager.setAdapter(pagerAdapter);
		viewPager.getNextFocusDownId();
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			int direction = 0;
			int scrollState = 0;
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// The direction is fixed once per drag. It is 1 when the left page is the current
				// item and the offset is positive, meaning the pager moves toward the next page.
				// It is -1 for a positive offset from the page left of current.
				if ((scrollState == ViewPager.SCROLL_STATE_DRAGGING || scrollState == ViewPager.SCROLL_STATE_SETTLING) && direction == 0) 
				{
					// when a drag starts, record which way it is heading
					if (position == viewPager.getCurrentItem()
							&& positionOffset > 0.0f) 
					{
						direction = 1;
					} else if (positionOffset > 0.0f) 
					{
						direction = -1;
					} 
				}
				
				if (direction != 0) {
					ContentModeSource cms = getCurrentFragment();
					if (null != cms)
					{
						cms.onLoad();
					} 
				}
				
				// With direction 0, both colours are the same screen's, so no blend happens. For
				// -1 the offset is measured from the left page, so the blend runs
				// neighbour-to-current: at offset 0.8 the result is mostly the current screen's
				// colour.
				int currentColor = mController
						.getScreenColour(viewPager
								.getCurrentItem());
				int nextColor = mController.getScreenColour(viewPager
						.getCurrentItem() + direction);
				if (currentColor != nextColor && positionOffset > 0.0f) 
				{
					int blendcolor = (direction == 1) 
							? blendColors(currentColor, nextColor,
								positionOffset)
							: blendColors(nextColor, currentColor,
									positionOffset);
					clockText.setTextColor(blendcolor);
					dateText.setTextColor(blendcolor);
					dotsText.setTextColor(blendcolor);
				}
			}

			@Override
			public void onPageSelected(int position)
			{
				mController.incrementAdditionalSwipes();
				mController.pauseFakeDrag();
			}
			
			// tracks the scroll state and resets the drag direction when a drag ends
			@Override
			public void onPageScrollStateChanged(int state)
			{
				// Clearing the direction on idle or settling lets the next scroll callback detect
				// the direction again.
				if (state == ViewPager.SCROLL_STATE_IDLE 
						|| state == ViewPager.SCROLL_STATE_SETTLING)
					direction = 0;
				pagerScrolling = (ViewPager.SCROLL_STATE_IDLE != state);
				scrollState = state;
			}
		});
	}

	public void setTextColors(int color, int datecolor) {
		clockText.setTextColor(color);
		dateText.setTextColor(datecolor);
		dotsText.setTextColor(color);
	}

	/**
	 * Does nothing for a single page. Past forwardSteps + backSteps the drag ends. Up to
	 * forwardSteps it drags forward, scaled by forwardSteps. Within the next backSteps it drags
	 * back, scaled by backSteps.
	 */
	public void fakeDragPage(float offset, int tick, float backSteps, float forwardSteps)
	{
		 // Example with offset 100 and both step counts 10: ticks 0 to 10 each drag 10 pixels
		 // forward, ticks 11 to 19 each drag 10 pixels back, and tick 20 pauses the controller and
		 // ends the fake drag. An IndexOutOfBoundsException is logged and not rethrown.
		 try {
			 	if (viewPager == null 
			 			|| viewPager.getAdapter().getCount() <= 1)
			 	{
			 		return; 
			 	}
				if (!viewPager.isFakeDragging())
				{
					viewPager.beginFakeDrag();
				}
				if (viewPager.isFakeDragging())
				{
					if (tick >= (forwardSteps + backSteps)
							&& null != viewPager)
					{
						mController.pauseFakeDrag();
						viewPager.fakeDragBy(0.0f);
						viewPager.endFakeDrag();
						
					}
					else if (tick <= forwardSteps) 
					{
						viewPager.fakeDragBy(offset / forwardSteps);
					} 
					else if ((tick - forwardSteps ) < backSteps)
					{
						viewPager.fakeDragBy((-1.0f * (offset / backSteps)));
					}
				}
			} catch (IndexOutOfBoundsException e) {
				BucketGlobals.logError(e);
			}
	}

	public void refreshPageDots() {
		if (null != mController)
		{
			updatePageDots(mController.getScreenCount());
		}
	}

	public void updatePageDots(int pageCount)  {

		// Builds one glyph per page in the dot font, with 'b' for the current page and 'a' for the
		// others. Three pages with the second one current give " a b a ". A single page shows no
		// dots.
		String dots = " ";
		for(int i = 0; i < pageCount; i++) {

			if (viewPager.getCurrentItem() == i) {
				dots += "b ";
			} else {
				dots += "a ";
			}
		}
			if (pageCount > 1) {
				dotsText.setText(dots);
			} else {
				dotsText.setText(""); 
			}
	}

	public void updateClockColour(boolean animate, int colour, String source)
	{
		if (null != mController) {
			mController.updateClockColour(
					animate,
					colour,
					source);
		}
	}

	public ContentModeSource getCurrentFragment() {
		return mController != null ? mController.getCurrentFragment() : null;
	}

	public void checkIfPagerNeedsUpdate() {
		if (mController != null) {
			mController.checkIfViewPagerNeedsUpdate();
		}
	}

	public void hideContent()
	{
		// Hides both the pager and the header, but only when the activity is not finishing and
		// both views exist.
		if (!isFinishing()
				&& null != viewPager
				&& null != lockscreen_layout)
		{
			viewPager.setVisibility(View.GONE);
			lockscreen_layout.setVisibility(View.GONE);
		}
	}

}
