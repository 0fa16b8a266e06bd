/*
 * Hosts the herald page of the lock screen pager. When its view is created it fills its inner
 * frame with exactly one child fragment: a welcome screen, a tooltip or the herald feed. It also
 * records a matching content mode, which getMode reports. Whenever the page is the pager's current
 * item or becomes visible, refreshHeraldState tells the host BucketLockScreen to load the herald
 * source, recolour the clock, redraw page dots and set the swipe icon and feed position.
 */
package com.evdanex.skinny.content;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;

public class HeraldRootFragment extends Fragment implements ContentModeSource {

    /**
     * Read only in onCreateView, so setShowWelcome has to be called before the view is built;
     * false leads to the tooltip or feed branch.
     */
    private boolean showWelcome = false;
    /**
     * Starts as VIEW_CONTENT from the constructor and is overwritten in onCreateView to match the
     * child fragment chosen; setMode can replace it later.
     */
    private ContentMode mode;
    /**
     * Created in onCreateView; refreshHeraldState dereferences it, so that method relies on the
     * view having been created first.
     */
    RegistrationPrefs registrationPrefs;
    StatusPrefs statusPrefs;

    public HeraldRootFragment(){
        mode = ContentMode.VIEW_CONTENT;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.herald_root_fragment, container, false);
        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        registrationPrefs = new RegistrationPrefs(getActivity());
        statusPrefs = new StatusPrefs(getActivity());

        // set the tap for more image onclick to reflect the lock screen object
        rootView.findViewById(R.id.tapForMoreImage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The host activity has to be a BucketLockScreen or this cast throws; getActivity
                // is null once the fragment is detached, hence the check.
                BucketLockScreen lockScreen = (BucketLockScreen) getActivity();
                if (null != lockScreen) {
                    lockScreen.notifyCurrentPage();
                }
            }
        });

        if (!showWelcome) {

            // check to see if the application wants to display the tool tip for this feed type.

            HeraldSettings heraldSettings = new HeraldSettings(getActivity());

            // The tooltip takes precedence over the feed when the herald settings report it
            // active; every branch replaces the same frame without a back stack entry, so back
            // does not return to an earlier child.
            if(heraldSettings.isToolTipActive())
            {

                TooltipFragment frag = new TooltipFragment();
                frag.setSourceType(BucketGlobals.ContentType.TYPE_HERALD);
                ft.disallowAddToBackStack();
                ft.replace(R.id.herald_root_frame, frag, "CSToolTip");
                mode = ContentMode.VIEW_CONTENT;

            }
            else {
                HeraldFragment herald = new HeraldFragment();
                // Typefaces are loaded from assets and handed over before the transaction commits,
                // so the feed fragment has them when it builds its views.
                herald.setTitleFont(Typeface.createFromAsset(getActivity().getAssets(), "roboto-light.ttf"));
                herald.setBodyFont(Typeface.createFromAsset(getActivity().getAssets(), "roboto-regular.ttf"));
                ft.disallowAddToBackStack();
                ft.replace(R.id.herald_root_frame, herald, "HeraldFrag");
                // Only this branch reports VIEW_CONTENT_URL; the tooltip and welcome branches set
                // VIEW_CONTENT.
                mode = ContentMode.VIEW_CONTENT_URL;
            }
        } else {
            mode = ContentMode.VIEW_CONTENT;

            WelcomeFragment heraldWelcome = new WelcomeFragment();
            // Guards only the asset lookup; the welcome fragment is still added, just without a
            // typeface, when no activity is attached.
            if(getActivity()!=null) {
                heraldWelcome.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "roboto-light.ttf"));
            }
            heraldWelcome.setFeedType(BucketGlobals.ContentType.TYPE_HERALD);
            ft.disallowAddToBackStack();
            ft.replace(R.id.herald_root_frame, heraldWelcome, "HeraldFragWelcome");

        }


        // commitAllowingStateLoss lets the transaction commit even after the activity's state was
        // saved, at the cost of the change being lost if that state is restored.
        ft.commitAllowingStateLoss();

        BucketLockScreen lock = (BucketLockScreen) getActivity();
        // Refreshes right away only when this page is the one currently shown. For example, herald
        // at position 2 with current item 0 gets no refresh here and waits for setMenuVisibility.
        if(lock!=null && lock.getPositionForType(BucketGlobals.ContentType.TYPE_HERALD)==lock.getCurrentItem())
        {
            refreshHeraldState();
        }
        return rootView;
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Only refresh the lock screen state once this page is visible in the pager.
        super.setMenuVisibility(visible);
        if (visible) {
            refreshHeraldState();
        }

    }

    public void setShowWelcome(boolean showWelcome) {
        this.showWelcome = showWelcome;
    }

    /**
     * Marks syndicated content as showing, loads the herald source and applies its background
     * colour to the clock. It then refreshes page dots and sets the swipe icon and feed position,
     * with showViews called last.
     */
    private void refreshHeraldState() {

        BucketLockScreen lock = (BucketLockScreen) getActivity();
        if (lock != null) {
            lock.setContentSyndicationShowing(true);

            lock.loadSource(BucketGlobals.ContentType.TYPE_HERALD);
            lock.applyClockColour(true, BucketGlobals.ContentType.TYPE_HERALD.getBackgroundColour(), "CSHeraldRootFragment");
            lock.refreshPageDots();
            // check if the swipe up should be visible.
            lock.setSwipeIconVisible(!registrationPrefs.isExperienceLimitReached());

            // Looks up the feed child by the tag used in onCreateView; while the tooltip or
            // welcome screen is shown the lookup returns null and the feed position is left
            // unchanged.
            HeraldFragment heraldFragment = (HeraldFragment) getFragmentManager().findFragmentByTag("HeraldFrag");
            if (heraldFragment != null) {
                int position = heraldFragment.getCurrentPosition();
                // A position of -1 from the feed fragment is not forwarded to the lock screen.
                if (position != -1) {
                    lock.setFeedPosition(position);
                }
            }

            lock.showViews();
        }

    }

    public void setMode(final ContentMode mode) {
        this.mode = mode;
    }

    @Override
    public ContentMode getMode() {
        return mode;
    }

    @Override
    public void onLoad() {
        // Locks the host activity to portrait while this page is loaded; nothing happens if the
        // fragment is detached.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

    }
}
