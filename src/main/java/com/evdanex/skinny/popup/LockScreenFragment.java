/*
 * Base dialog fragment for a lock-screen popup. It shows a clock, a date, page dots, an unlock
 * circle dragged to the right, and a content area that can be tapped or swiped away. initialize
 * must supply controller, lockScreen and popupCache, because the touch listeners call controller
 * without a null check. setupViews binds the views and listeners, and resetCircle centres the
 * circle once layout has given the views widths. Gesture outcomes go to the LockScreenController,
 * and close then removes this fragment as the controller's listener, which ends onResult clock
 * updates.
 */
package com.evdanex.skinny.popup;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.core.LockScreenController;
import com.evdanex.skinny.core.ResultCallback;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public abstract class LockScreenFragment extends DialogFragment implements ResultCallback {
	private final String tag = LockScreenFragment.class.getName();
	
	/**
	 * Set only when the press lands right of the circle's resting left edge; MOVE events drag the
	 * circle only while it is true.
	 */
	private boolean swipeStarted = false;
	private boolean touchActive = false;

	/**
	 * -1 means not yet measured; resetCircle fills these widths once layout has given the views a
	 * size.
	 */
	private int initialPadding = -1;
	protected int areaWidth = -1;
	private int circleWidth = -1;
	
	RelativeLayout rootLayout;
	ImageView swipeIcon;
	ImageView circleImage;
	RelativeLayout swipeArea;
	TextView clockView;
	TextView dateView;
	private LinearLayout swishLayout;
	private View swishView;
	TextView dotsView;
	Typeface robotoFont;
	Typeface dotsFont;

	BucketLockScreen lockScreen;
	LockScreenController controller;
	RegistrationPrefs userSettings;
	CachedPopup popupCache;

	BucketGlobals.AdNetwork adType;
	
	/**
	 * Holds dots chosen through setDotPosition before the views exist, so that setupViews can
	 * apply them.
	 */
	private String dotsText;

	public LockScreenFragment() {
		dotsText = "";
		lockScreen = null;
		controller = null;
	}
	
	public abstract void initialize(LockScreenController controller, BucketLockScreen activity, CachedPopup popupCacheObject);

	/**
	 * Ignored until setupViews has bound both text views.
	 */
	@Override
	public void onResult(String time, String date) {
		if (clockView != null && dateView != null) {
			clockView.setText(time);
			dateView.setText(date);
		}
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.bucket_lock_screen, container, false);
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // Clearing the dim flag and using ColorDrawable(0), which is fully transparent, lets
        // whatever is behind the dialog show around the layout.
        if( dialog.getWindow() != null ) {
        	dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        	dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            ColorDrawable back = new ColorDrawable(0);
			dialog.getWindow().setBackgroundDrawable(back);
        }
        
        return dialog;
    }

	@Override
	public void onCancel ( DialogInterface dialog ) {
		super.onCancel(dialog);

		if ( controller != null) {
			controller.removeListener(this);
		}
	}
	
	/**
	 * close(false) keeps the dialog on screen and only detaches from the controller, while
	 * close(true) dismisses first. An exception from dismiss is logged, and removeListener is then
	 * skipped because it sits in the same try block.
	 */
	public void close(boolean removeFragment) {
		try {
			if (removeFragment)
				dismiss();
			
			if ( controller != null) {
				controller.removeListener(this);
			}
		} catch ( Exception ex ) {
			BucketGlobals.logVerbose(tag, "Error while closing fragment. Most likely because already dismissed: " + ex.getLocalizedMessage());
			BucketGlobals.logError(ex);
		}
	}

	protected View.OnTouchListener circleTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				// The circle's resting left edge is areaWidth/2 - circleWidth/2. With an area of
				// 1080 and a circle of 200 that edge is 440, so a press at x 500 starts a swipe
				// with a 30 ms vibration, and a press at 400 does not.
				if ((int) event.getRawX() > ((areaWidth / 2) - (circleWidth / 2))) {
					controller.vibrate(30);
					swipeStarted = true;
				} else {
					swipeStarted = false;
				}
				swipeIcon.setVisibility( View.VISIBLE );
				circleImage.setImageResource(R.drawable.circle_on);
				if (!controller.isExperienceLimitReached()) {
				    startSwipeAnimation();
				}
				break;

			case MotionEvent.ACTION_UP:
				circleImage.setPadding(initialPadding, 0, 0, 0);
				swipeStarted = false;
				swipeIcon.setVisibility( View.INVISIBLE );
				if (!controller.isExperienceLimitReached()) {
					swipeIcon.setVisibility( View.VISIBLE );
				}
				circleImage.setImageResource(R.drawable.circle);
				break;

			case MotionEvent.ACTION_MOVE:
				if (swipeStarted) {
					// The circle follows the finger from the middle up to three quarters of the
					// area. With an area of 1080 that is x 540 to 809, and reaching x 810 triggers
					// the unlock.
					int right = (areaWidth * 3 ) / 4;
					int left = areaWidth / 2;
					if ((int) event.getRawX() < (right)) {
						if ((int) event.getRawX() >= (left)) {
							circleImage.setPadding((int) event.getRawX() - (circleWidth / 2), 0, 0, 0);
						}
					} else {
						circleImage.setVisibility( View.INVISIBLE );
						swipeIcon.setImageResource(R.drawable.unlock_circle_active);

						// close(false) does not dismiss the dialog; it only stops controller
						// callbacks to this fragment.
						controller.handlePopupSwipeRight();
						
						close(false);
					}
				}
				break;

			}

			return true;
		}

	};
	
	protected View.OnTouchListener contentTouchListener = new View.OnTouchListener() {
		
		  private float startX;
		  private float currentX;
		  // The widest horizontal drift seen since the last reset; on release it separates a tap
		  // from a swipe.
		  private int maxDelta = 0;
		  
		  @Override
		  public boolean onTouch(View v, MotionEvent event) {
			  boolean rv = true;
			  // Only the content area is handled; touches on any other view fall through and
			  // return true.
			  if ( v.getId() == R.id.rlContentArea ) {
					switch ( event.getAction() & MotionEvent.ACTION_MASK ) {
			          case MotionEvent.ACTION_DOWN: {
			        	  startX = event.getRawX();
			        	  touchActive = true;
			        	  break;
			          }

			          case MotionEvent.ACTION_UP: {
			        	  currentX = event.getRawX();

			        	  // handle click
			        	  if ( isNearStart(maxDelta)) {
      						  if ( !(v instanceof CustomRelativeLayout) ) {
			        		    controller.handlePopupEngage();
			        		    close(false);
      						  }
			        	  }
			        	  // handle completed swipe interaction
			        	  else if ( isPastThreshold( startX, currentX )) {
			        		  controller.registerPopupSwipe();
			        		  close(true);
			        	  }
			        	  // handle reset (aborted swipe)
			        	  else {
			        		  // An aborted swipe snaps the layout back and clears the drag state
			        		  // for the next gesture.
			        		  rootLayout.setX(0);
			        		  touchActive = false;
			        		  maxDelta = 0;
			        	  }
			        	  break;
			          }
			                
			          case MotionEvent.ACTION_MOVE: {
			        	  currentX = event.getRawX();
			        	  if ( touchActive ) {
			        		  rootLayout.setX((int) (currentX - startX));
			        		  maxDelta = Math.max( maxDelta, (int) Math.abs( currentX - startX ));
			        	  }
			        	  
      					  // drag that started inside a CustomRelativeLayout
      					  else if ( v instanceof CustomRelativeLayout ) {
					     		CustomRelativeLayout cv = (CustomRelativeLayout) v;
					     		
      				        if( cv.dragging ) {
      				        	startX = cv.downX;
      			        		  rootLayout.setX((int) (currentX - startX));
      			        		  maxDelta = Math.max( maxDelta, (int) Math.abs( currentX - startX ));
      				        }
      					  }

			        	  break;
			          }
			          
			          default: {
			        	  break;
			          }
					}
					
					rv = ( ( v.getId() == R.id.rlContentArea ) ? true : false );
			  }

			  return rv;
		  }
	};
	
	  private boolean isPastThreshold(float startX, float endX) {
		  return ( Math.abs(startX - endX ) > (areaWidth / 2) );
	  }

	  private boolean isNearStart(int dwellDelta) {
		  return dwellDelta < 5;
	  }


	/**
	 * Widths read 0 before layout. In that case all three values return to -1, so a later call
	 * measures again. With an area of 1080 and a circle of 200 the left padding becomes 440, which
	 * centres the circle.
	 */
	protected void resetCircle() {
		if (-1 == circleWidth) {
		    circleWidth = circleImage.getWidth();
		}
		
		if (-1 == areaWidth && null != swipeArea) {
		    areaWidth = swipeArea.getWidth();
		}
		
		if ( areaWidth > 0 && circleWidth > 0 && null != circleImage ) {
		    initialPadding = (areaWidth / 2) - (circleWidth / 2);
		    circleImage.setPadding(initialPadding, 0, 0, 0);
		    circleImage.setVisibility(View.VISIBLE);
		} else {
			circleWidth = -1;
			areaWidth = -1;
			initialPadding = -1;
		}
	}

	/**
	 * Slides the swish view across its container over one second, stopping 36 pixels short of its
	 * width; the listener hides the view again at the end.
	 */
	private void startSwipeAnimation() {
		int limit = swishLayout.getWidth();
		
		TranslateAnimation anim = createSwipeAnimation(swishView, 0, limit - 36);

		swishView.startAnimation(anim);
	}

	private TranslateAnimation createSwipeAnimation(final View view, int start, int end) {
		TranslateAnimation anim = new TranslateAnimation(start, end, 0f, 0f);
		anim.setDuration(1000);

		anim.setAnimationListener(new TranslateAnimation.AnimationListener(){

			@Override
			public void onAnimationEnd (Animation animation) {
				view.setVisibility( View.INVISIBLE );
			}

			@Override
			public void onAnimationRepeat (Animation animation) {

			}

			@Override
			public void onAnimationStart (Animation animation) {
				view.setVisibility( View.VISIBLE );
			}
		});

		return anim;
	}

	/**
	 * Gives a lower-case 12-hour time, for example "9:05pm" from the "h:mma" pattern.
	 */
	private String formatTime() {
		// format clock
		Date date = new Date();
		return new SimpleDateFormat("h:mma", Locale.US).format(date).toLowerCase();
	}
	
	/**
	 * The weekday and month names come from the replacement symbols built for the device's default
	 * locale, not from the US locale passed with the pattern.
	 */
	private String formatDate() {
		//format date
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
		DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
		symbols.setAmPmStrings(new String[]{"am","pm"});
		format.setDateFormatSymbols(symbols);
		return format.format(date);
	}
	
	/**
	 * The swish views are bound before the try, so startSwipeAnimation has them even when styling
	 * fails. Inside the try the first exception stops every later step and is only logged; a null
	 * lockScreen, for example, leaves the fonts, colours and clock text unset.
	 */
	protected void setupViews(View view, int color) {
    	rootLayout = (RelativeLayout) view.findViewById(R.id.root_layout);
    	swipeIcon = (ImageView) view.findViewById(R.id.right_swipe_icon);
    	circleImage = (ImageView) view.findViewById(R.id.circle);
    	swipeArea = (RelativeLayout) view.findViewById(R.id.rlSwipeArea);
    	clockView = (TextView) view.findViewById(R.id.clock);
    	dateView = (TextView) view.findViewById(R.id.date);
    	
		swishLayout = (LinearLayout) view.findViewById( R.id.right_swish_layout );
		swishView = view.findViewById( R.id.right_swish_view );
		swishView.setVisibility( View.INVISIBLE );

		try {
			dotsFont = Typeface.createFromAsset(lockScreen.getAssets(), "postr-dots.ttf");
			dotsView = (TextView) view.findViewById(R.id.screen_dots);
			dotsView.setTypeface(dotsFont);
			dotsView.setVisibility(View.VISIBLE);
			dotsView.setText(dotsText);
			dotsView.setTextColor(color);
			
			// show the unlock circle
			circleImage.setVisibility(View.VISIBLE);
			
			// style the clock and date
			clockView.setTextColor(color);
			clockView.setVisibility(View.VISIBLE);
			dateView.setTextColor(color);
			dateView.setVisibility(View.VISIBLE);
			
			if (userSettings.isExperienceLimitReached())  {
				swipeIcon.setVisibility( View.INVISIBLE );
			}
			
			// add the circle touch listeners
			circleImage.setOnTouchListener(circleTouchListener);

			// SWISH ANIMATION RESOURCES
	    	swishLayout = (LinearLayout) view.findViewById( R.id.right_swish_layout );
	    	swishView = view.findViewById( R.id.right_swish_view );
	    	swishView.setVisibility( View.INVISIBLE );

			//init typefaces
			dotsFont = Typeface.createFromAsset(lockScreen.getAssets(), "postr-dots.ttf");
			dotsView = (TextView) view.findViewById(R.id.screen_dots);
			dotsView.setTypeface(dotsFont);
			
			robotoFont = Typeface.createFromAsset(lockScreen.getAssets(), "roboto-light.ttf");
			clockView.setTypeface(robotoFont);
			clockView.setText(formatTime());
			dateView.setTypeface(robotoFont);
			dateView.setText(formatDate());
			
		} catch (Exception e) {
			BucketGlobals.logVerbose(tag, "Exception in setup. Most likely null pointer of context not available: " + e.getMessage());
		}
		
		// Marks popupCache as showing only after the current work on the UI thread has finished.
		view.post(new Runnable() {
			@Override
			public void run() {
				if ( null != popupCache ) {
					BucketGlobals.logVerbose(tag, "popupCacheObject.showing = true");
					popupCache.showing = true;
				}
			}
		});
    }
	
	/**
	 * Builds the text drawn in the dots font: a leading space, then "b " for the current page and
	 * "a " for each other page. numPages 3 and page 1 give " a b a ". A page outside 0 to
	 * numPages-1 marks none, and numPages 0 gives a single space.
	 */
	public void setDotPosition(int numPages, int page) {
		String value = " ";
		for (int i = 0; i < numPages; i ++) {
			if (page == i) {
				value += "b ";
			} else {
				value += "a ";
			}
		}
		dotsText = value;
		
		if (null != dotsView) {
		    dotsView.setText(value);
		}
	}
	
	/**
	 * The base class has no content view and returns null.
	 */
	public View getContentView() {
		return null;
	}
	 
}
