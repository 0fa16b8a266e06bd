/*
 * Hosts the wallpaper page of the lock-screen pager. On view creation it puts either a
 * WallpaperFragment or a WelcomeFragment into root_fragment_wallpaper_layout, chosen by
 * showWelcome, so setShowWelcome must be called before the view is built. When this page is
 * current at creation, or when setMenuVisibility(true) is called, updateWallpaperState pushes
 * clock colour, source type, page dots and swipe hint to the host BucketLockScreen.
 */
package com.evdanex.skinny.content;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdanex.skinny.BucketGlobals.ContentType;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.ContentModeSource.ContentMode;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.WallpaperPrefs;

public class WallpaperRootFragment extends Fragment implements ContentModeSource 
{
	RegistrationPrefs uiPrefs;
	StatusPrefs cache;
	WallpaperPrefs prefs;
	private boolean showWelcome = false;

	ImageView backgroundView = null;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		View view = inflater.inflate(R.layout.wallpaper_root_fragment, container, false);
		cache = new StatusPrefs(this.getActivity());
		uiPrefs = new RegistrationPrefs(this.getActivity());
		prefs = new WallpaperPrefs(this.getActivity());
		
		backgroundView = (ImageView)view.findViewById(R.id.fragment_wallpaper_background);
		// Clearing any bitmap and then setting the welcome resource gives this root layout a
		// placeholder image.
		backgroundView.setImageBitmap(null);
		backgroundView.setImageResource(R.drawable.wallpaper_welcome_background);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		
		if(!showWelcome)
		{
        	// Create a new Fragment to be placed in the activity layout
			Fragment fragment = new WallpaperFragment();
        	
        	// Add the fragment to the 'root_fragment_wallpaper_layout' layout
        	ft.replace(R.id.root_fragment_wallpaper_layout, fragment, "WallpaperFrag");
		}
		else
		{
			// Show Welcome Fragment
			WelcomeFragment fragment = new WelcomeFragment();
			
			if(getActivity() != null)
			{
				// The typeface is loaded from assets only while an activity is attached; otherwise
				// the welcome fragment gets none.
				Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "roboto-light.ttf");
				fragment.setTypeface(typeface);
			}
			
			// Set feed type
			fragment.setFeedType(ContentType.TYPE_WALLPAPER);
			
			// Same container as the wallpaper, so a later choice replaces the welcome. The tags
			// differ, and updateWallpaperState looks up only "WallpaperFrag".
			ft.replace(R.id.root_fragment_wallpaper_layout, fragment, "WallpaperFragWelcome");
		}
		
		// A commit is scheduled rather than run at once, so during creation the "WallpaperFrag"
		// lookup in updateWallpaperState may not see the new child yet.
		ft.commitAllowingStateLoss();
		
		BucketLockScreen activity = (BucketLockScreen)getActivity();
		
		if(activity != null)
	   	{
	    	// Only when this is the current pager page does creation update the activity, so an
	    	// off-screen creation leaves the clock unchanged.
	    	if(activity.getPositionForType(ContentType.TYPE_WALLPAPER) == activity.getCurrentItem())
	    	{
	    		updateWallpaperState();
	    	}
	   	}
		
		return view;
	}
    
    @Override
	public void setMenuVisibility(final boolean visible) 
    {
    	super.setMenuVisibility(visible);
    	
    	// State is reapplied on each call with true; a call with false changes nothing here.
    	if(visible)
    	{
			updateWallpaperState();
		}
	}

	@Override
    public void onDestroyView() 
    {
    	super.onDestroyView();
    }
	
	public void setShowWelcome(boolean showWelcome)
	{
		this.showWelcome = showWelcome;
	}

	private void updateWallpaperState()
    {
		BucketLockScreen activity = (BucketLockScreen)getActivity();
		
		if(activity != null)
		{
			activity.setContentSyndicationShowing(true);
			
			// An empty stored value means no wallpaper choice has been made, so the clock takes
			// the wallpaper type's default colour instead of the stored time colour.
			if(prefs.readValue().length() > 0)
			{		
				activity.updateClockColour(true, parseBackgroundColour(prefs.getWallpaperTimeColour()), "CSWallpaperRootFragment: setMenuVisibility");
			}
			else
			{
				activity.updateClockColour(true, ContentType.TYPE_WALLPAPER.getBackgroundColour(), "CSWallpaperRootFragment");
			}
			
			activity.setSourceType(ContentType.TYPE_WALLPAPER);
	    	activity.refreshPageDots();
	    	activity.setSwipeIconVisible((uiPrefs.isExperienceLimitReached() ? false : true));
	    	
	    	activity.showViews();
	    	
	    	// Only resolve the source while the wallpaper fragment is shown
			FragmentManager fm = getFragmentManager();
			if (fm.findFragmentByTag("WallpaperFrag") != null)
			{
				activity.addContentEntry(ContentType.TYPE_WALLPAPER, prefs.getSelectedWallpaperType(), String.valueOf(prefs.getSelectedWallpaperType()), 1, 0);
			}
		}
    }
	
	private int parseBackgroundColour(String hexString)
    {
    	// Only the exact uppercase text FFFFFF gives white; every other value gives black.
    	if(hexString.equals("FFFFFF"))
    	{
    		return Color.WHITE;
    	}
    	else
    	{
    		return Color.BLACK;
    	}
    }

	@Override
	public ContentMode getMode() 
	{
		return ContentMode.VIEW_CONTENT;
	}

	@Override
	public void onDismiss() 
	{

	}

	@Override
	public void onLoad() 
	{
    	// Constrain Activity to portrait orientation
    	if(getActivity() != null)
    	{
    		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	}
	}
}
