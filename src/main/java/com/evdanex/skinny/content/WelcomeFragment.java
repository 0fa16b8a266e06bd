/*
 * Shows the welcome page for one feed type: a logo button and two lines of text whose image,
 * colour and wording depend on feedType, drawn in the typeface passed in. setFeedType and
 * setTypeface must be called before the view is created, since onCreateView reads them. Tapping
 * the button asks the host BucketLockScreen to open the picker for this feed type. When the
 * fragment's menu becomes visible, it sets the clock colour and shows the host's views.
 */
package com.evdanex.skinny.content;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdanex.skinny.BucketGlobals.ContentType;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.R;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.WallpaperPrefs;

public class WelcomeFragment extends Fragment implements View.OnClickListener{


	ViewGroup rootView;
	StatusPrefs statusPrefs;
	HeraldSettings heraldSettings ;
	MetPreferences metServiceSettings;
	WallpaperPrefs wallpaperSettings;
	ImageView logoButton;
	Context activity;
	TextView titleText, subtitleText;
	Typeface typeface;
	ContentType feedType;
	/**
	 * Passed to applyClockColour with each colour change.
	 */
	private String logTag = "CSWelcomeFragment";
	
	public WelcomeFragment() {
		
	}
	
	public void setTypeface(Typeface tf){
		
		typeface = tf;
	}
	
	public void setFeedType(ContentType ct){
		
		feedType = ct;
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_welcome, container, false);
		
		activity = getActivity();
		statusPrefs = new StatusPrefs(getActivity());
		heraldSettings = new HeraldSettings(getActivity());
		metServiceSettings = new MetPreferences(getActivity());
		wallpaperSettings = new WallpaperPrefs(getActivity());
		
		RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.fragment_welcome_screen_layout);
		logoButton = (ImageView) rootView.findViewById(R.id.fragment_welcome_button);
		logoButton.setOnClickListener(this);
		
		titleText = (TextView) rootView.findViewById(R.id.txtCSWelcome);
		subtitleText = (TextView) rootView.findViewById(R.id.txtCSWelcome2);
		
		// The three checks are independent; any other feed type keeps the layout's default image
		// and text.
		if(feedType == ContentType.TYPE_HERALD){
			logoButton.setImageResource(R.drawable.nzh_btn);
			titleText.setTextColor(Color.BLACK);
			subtitleText.setTextColor(Color.BLACK);
			titleText.setTypeface(typeface);
			subtitleText.setTypeface(typeface);
			titleText.setText("Welcome to\nNZ Herald news");
			subtitleText.setText("Select your interests to view\ndaily news updates.");
		}

		if(feedType == ContentType.TYPE_METSERVICE){
			logoButton.setImageResource(R.drawable.ms_btn);
			titleText.setTextColor(Color.WHITE);
			subtitleText.setTextColor(Color.WHITE);
			titleText.setTypeface(typeface);
			subtitleText.setTypeface(typeface);
			titleText.setText("Welcome to\nMetservice weather");
			subtitleText.setText("Select your city to view daily\nweather updates.");
		}
		
		if(feedType == ContentType.TYPE_WALLPAPER){
			logoButton.setImageResource(R.drawable.wallpaper_welcome_button);
			titleText.setTextColor(Color.WHITE);
			subtitleText.setTextColor(Color.WHITE);
			titleText.setTypeface(typeface);
			subtitleText.setTypeface(typeface);
			titleText.setText("Welcome to\nLumen wallpapers");
			subtitleText.setText("Select daily photography\nor inspirational quotes.");
			
			// Building the wallpaper welcome page clears the stored wallpaper filename and time
			// colour, so they are reset each time this view is created.
			wallpaperSettings.setWallpaperFilename("");
			wallpaperSettings.setWallpaperTimeColour("");
		}
		
		return rootView;
	}
	
	
	
	@Override
	public void setMenuVisibility(boolean menuVisible) {
		
		super.setMenuVisibility(menuVisible);
		
		// Only the call that makes the menu visible applies the theme; hiding it changes nothing.
		if(menuVisible == true){
			applyTheme();
		}
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}



	@Override
	public void onClick(View button) {
		// Only the logo button is registered with this listener, so other IDs fall through the
		// switch.
		switch(button.getId()){
		
			case R.id.fragment_welcome_button:
				
				((BucketLockScreen)getActivity()).showCityPicker(feedType);
				break;
		}
	}
	
	
	private void applyTheme(){
		
		BucketLockScreen activity = ((BucketLockScreen)getActivity());
		
		// News and weather both use their ContentType background colour, while every other type,
		// wallpaper included, gets black. The host's showViews runs after the colour is applied.
		switch(feedType){
		
		case TYPE_HERALD:
			activity.applyClockColour(true, ContentType.TYPE_HERALD.getBackgroundColour(), logTag);
			break;
			
		case TYPE_METSERVICE:
			activity.applyClockColour(true, ContentType.TYPE_METSERVICE.getBackgroundColour(), logTag);
		break;
		
		default:
			activity.applyClockColour(true, Color.BLACK, logTag);
			break;
		}
		
		activity.showViews();
	}
	
	
}
