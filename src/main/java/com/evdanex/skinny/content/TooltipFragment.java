/*
 * Shows a swipeable tooltip overlay for a content source and reacts to vertical flings on it.
 * setSourceType must be called before the view is created, because onCreateView picks the
 * background from sourceType at that moment; only the Herald type gets a drawable. Touches on the
 * root view feed a GestureDetector, whose fling callback calls switchFragment with the direction.
 * For Herald, switchFragment replaces the Herald root frame with a HeraldFragment, and for any
 * type it asks the host BucketLockScreen to refresh that source.
 */
package com.evdanex.skinny.content;

import android.annotation.TargetApi;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketGlobals.ContentType;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.ContentModeSource.ContentMode;
import com.evdanex.skinny.R;

public class TooltipFragment extends Fragment
{
	Context context;
    ViewGroup rootView;
    /**
     * Herald is used when setSourceType is never called.
     */
    ContentType sourceType = ContentType.TYPE_HERALD;
    private String logTag = "CSToolTip";
    
    public void setSourceType(ContentType contentType)
    {
    	sourceType = contentType;
    }

	@TargetApi(16)
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
    {
		rootView = (ViewGroup) inflater.inflate(R.layout.tooltip_layout, container, false);
		context = this.getActivity();
		
		Drawable background = null;
		
		RelativeLayout layout = (RelativeLayout)rootView.findViewById(R.id.fragment_tooltip_layout);

		switch(sourceType)
		{
			case TYPE_HERALD:
				background = getResources().getDrawable(R.drawable.herald_tooltip);
				break;
			default:
				break;
		}
		
		if(layout != null)
		{
			// setBackground exists only from API 16, so older releases use setBackgroundDrawable;
			// a null background clears the layout's background.
			if (Build.VERSION.SDK_INT < 16)
			{
			    layout.setBackgroundDrawable(background);	
			} 
			else 
			{
			    layout.setBackground(background);	
			}
		}
		
		final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
		{
		    @Override
		    public boolean onDown(MotionEvent e) 
		    {
		        // Claiming the down event keeps the touch listener receiving the rest of the
		        // gesture, which onFling needs in order to fire.
		        return true;
		    }

		    @Override
		    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		    {
		    	BucketGlobals.logVerbose(logTag, "GestureDetector.SimpleOnGestureListener: onFling has been called!");
		    	
		    	final int SWIPE_MIN_DISTANCE = 50;
	            final int SWIPE_THRESHOLD_VELOCITY = 60;
		        
		        try 
		        {
			        // Sideways travel over 250 px rejects the fling. Otherwise an upward move of
			        // over 50 px with vertical speed over 60 px/s counts as Up: y going from 400
			        // to 300 at -200 px/s gives 100 > 50 and 200 > 60. The mirror case counts as
			        // Down.
			        if (Math.abs(e1.getX() - e2.getX()) > 250) 
			        {
			            return false;
			        }
			        else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) 
			        {
			        	BucketGlobals.logVerbose(logTag, "GestureDetector.SimpleOnGestureListener: Up");

			        	switchFragment(true);
			        }
			        else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) 
			        {
			        	BucketGlobals.logVerbose(logTag, "GestureDetector.SimpleOnGestureListener: Down");
			        	
			            switchFragment(false);
			        }
		        } 
		        catch (Exception e) 
		        {
		        }
		        // Exceptions from switchFragment are swallowed above, and the listener's default
		        // result is returned.
		        return super.onFling(e1, e2, velocityX, velocityY);
		    }
		});

		rootView.setOnTouchListener(new View.OnTouchListener() 
		{
		    @Override
		    public boolean onTouch(View view, MotionEvent motionEvent)
		    {
		        return gestureDetector.onTouchEvent(motionEvent);
		    }
		});
		
		return rootView;
	}
	
	private void switchFragment(boolean up)
    {
		FragmentManager fm = getFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		if(up)
		{
			// Direction only picks the animator pair; both directions load the same fragment.
			ft.setCustomAnimations(R.animator.enter, R.animator.exit);
		}
		else
		{
			ft.setCustomAnimations(R.animator.enter2, R.animator.exit2);
		}
		ft.disallowAddToBackStack();
	 	
		// Only continue if there's an active popup
		if (getActivity() != null && ((BucketLockScreen)getActivity()).getCurrentFragment() != null)
		{
			// Switch fragment based on source type
			if(sourceType == BucketGlobals.ContentType.TYPE_HERALD)
			{
				// Show Herald Fragment
				Fragment fragment = new HeraldFragment();
				
				if(getActivity() != null && getActivity() instanceof BucketLockScreen)
				{
					// The current Herald root is switched to VIEW_CONTENT_URL mode before its
					// frame is replaced.
					if(((BucketLockScreen)getActivity()).getCurrentFragment() instanceof HeraldRootFragment)
					{
						((HeraldRootFragment)((BucketLockScreen)getActivity()).getCurrentFragment()).setMode(ContentMode.VIEW_CONTENT_URL);
					}
				}
				
				ft.replace(R.id.herald_root_frame, fragment, "HeraldFrag");
			}
			
			// commitAllowingStateLoss lets the swap go ahead even after the activity has saved its
			// state, though such a change is not restored later.
			ft.commitAllowingStateLoss();			
		}
		
		// Refresh view
		BucketLockScreen activity = (BucketLockScreen)getActivity();
		
		if(activity != null)
		{
			activity.refreshSource(sourceType);
		}	
    }
}
