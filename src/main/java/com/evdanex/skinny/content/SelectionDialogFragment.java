/*
 * Shows a dialog list for picking news interests, a weather city or a wallpaper, and saves the
 * picked entry IDs to that feed's PreferenceAccessor as a comma-separated string. setFeedType and
 * setInLockScreen are read while the dialog is built, so they must be set before it is shown.
 * Saved IDs are loaded into selectedItems, each row tap toggles an ID there, and OK or Disable
 * writes the list back and sets a per-feed changed flag. Screen counts and follow-up actions go to
 * the host activity, cast to BucketLockScreen in lock-screen mode and otherwise checked for
 * LockScreenConfigActivity.
 */
package com.evdanex.skinny.content;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evdanex.skinny.BucketGlobals.ContentType;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.Callback;
import com.evdanex.skinny.ConfigListAdapter;
import com.evdanex.skinny.ConfigListEntry;
import com.evdanex.skinny.PreferenceAccessor;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.WallpaperPrefs;
import com.evdanex.skinny.skinny.LockScreenConfigActivity;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class SelectionDialogFragment extends DialogFragment {

	ListView listView;
	ArrayAdapter<ConfigListEntry> adapter;
	/**
	 * The only store of picks for the three handled feed types; getItems returns this list itself,
	 * so updates made through it change the selection directly.
	 */
	ArrayList<ConfigListEntry> selectedItems = new ArrayList<ConfigListEntry>();
	ContentType feedType;
	PreferenceAccessor feedPrefs;
	RegistrationPrefs registrationPrefs;
	StatusPrefs statusPrefs;
	boolean inLockScreen = false;
	boolean configMode = false;
	
	public SelectionDialogFragment() {
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setStyle(STYLE_NORMAL, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		
		registrationPrefs = new RegistrationPrefs(getActivity());
		statusPrefs = new StatusPrefs(getActivity());
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface d, int arg1) {

			// Outside config mode the feed screen opens only when at least one ID was saved, and
			// the host must then be a BucketLockScreen.
			if(configMode == false){
				
				if(saveSelection(getItems(feedType), feedType) == true){
					
					((BucketLockScreen)getActivity()).showScreen(feedType);
				}
			}else{
				
				// In config mode OK re-enables the feed and saves even an empty selection before
				// notifying the config activity.
				applyDisabled(false);
				saveSelection(getItems(feedType), feedType);
				
				Callback cb = null;
				if(getActivity() instanceof LockScreenConfigActivity){
					
					cb = (LockScreenConfigActivity) getActivity();
				}
				if(cb != null)
					cb.onComplete();
			}
			
		}
		});
		
		// With an ad showing, one more active screen is needed: two active screens show Disable
		// with no ad (2 > 1) but hide it with an ad (2 > 2 fails).
		int minCount = 1;

		if(statusPrefs.isCurrentlyShowingAnAd())
			minCount = 2;

		if(getActiveCount() > minCount){
			
			builder.setNegativeButton("Disable", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					applyDisabled(true);
					saveSelection(getItems(feedType), feedType);
					
					Callback cb = null;
					if(getActivity() instanceof LockScreenConfigActivity){
						
						cb = (LockScreenConfigActivity) getActivity();
					}
					if(cb != null)
						cb.onComplete();
					
					dialog.dismiss();
				}
			});
		}
		
		// Picks the preferences object that loadSavedInterests and saveSelection use, so the casts
		// in saveSelection match the feed type.
		if(feedType != null){

			switch(feedType){

			case TYPE_HERALD:
				feedPrefs = new HeraldSettings(getActivity());
				builder.setTitle("Select Interests");
				break;

			case TYPE_METSERVICE:
				feedPrefs = new MetPreferences(getActivity());
				builder.setTitle("Choose City");
				break;

			case TYPE_WALLPAPER:
				feedPrefs = new WallpaperPrefs(getActivity());
				builder.setTitle("Choose Wallpaper");
				break;
			}
		}
		
		if(getActivity() != null){
			LayoutInflater inflater = getActivity().getLayoutInflater();
			View layout = inflater.inflate(R.layout.city_fragment, null);
			builder.setView(layout);
			
			listView = (ListView) layout.findViewById(R.id.city_selection_list);

			ArrayList<ConfigListEntry> temp = new ArrayList<ConfigListEntry>();
			adapter = new ConfigListAdapter(getActivity(), temp);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {

					ConfigListEntry item = (ConfigListEntry) listView.getItemAtPosition(position);

					// Wallpapers and weather allow only a single selection
					if(feedType == com.evdanex.skinny.BucketGlobals.ContentType.TYPE_WALLPAPER || feedType == com.evdanex.skinny.BucketGlobals.ContentType.TYPE_METSERVICE)
						clearSelections();

					// After a single-select clear, tapping the already checked row finds nothing
					// to remove and leaves no pick, while tapping another row leaves just that
					// one.
					if(item.checked == true)
						updateItem(getItems(feedType), item.entryId, false);
					else
						updateItem(getItems(feedType), item.entryId, true);			

					reloadAdapter();
				}
			});

			listView.setVerticalFadingEdgeEnabled(true);
			// Saved IDs must load before the first reloadAdapter, which reads them to set each
			// row's checked state.
			loadSavedInterests();
			reloadAdapter();
		}

		return builder.create();
	}


	public void setFeedType(ContentType cType){

		feedType = cType;
	}

	private void clearSelections(){

		selectedItems.clear();
	}

	/**
	 * Matches by entryId: selecting replaces the match with a fresh checked entry, or appends one
	 * when absent, and deselecting removes it; deselecting an absent ID does nothing. Only entryId
	 * and checked are kept, which is all that saveSelection and isSelected read.
	 */
	private void updateItem(ArrayList<ConfigListEntry> entries, int entryId, boolean isSelected){

		boolean foundMatch = false;

		for(int i = 0; i < entries.size(); i++){

			if(entries.get(i).entryId == entryId){

				ConfigListEntry entry = new ConfigListEntry();
				entry.entryId = entryId;
				entry.checked = isSelected;

				if(isSelected)
					entries.set(i, entry);
				else{

					entries.remove(i);
				}

				foundMatch = true;
			}
		}

		if(foundMatch == false && isSelected == true){

			ConfigListEntry entry = new ConfigListEntry();
			entry.entryId = entryId;
			entry.checked = true;
			entries.add(entry);
		}
	}

	/**
	 * Clears the rows and adds one per entry of RegionList for the feed type, using the same
	 * drawable for the checked and unchecked images.
	 */
	private void reloadAdapter(){

		adapter.clear();
		RegionList list;

		switch(feedType){

		case TYPE_HERALD:
		case TYPE_METSERVICE:
		case TYPE_WALLPAPER:
			list = new RegionList(feedType, getActivity());

			for(int i = 0; i < list.count(); i++)
				addItem(R.drawable.interest, R.drawable.interest, list.getRegion(i));

			break;

		}

	}

	private boolean isSelected(int entryId){

		boolean selected = false;
		ArrayList<ConfigListEntry> selections = getItems(feedType);

		for(int i = 0; i < selections.size(); i++){

			if(selections.get(i).entryId == entryId){

				selected = selections.get(i).checked;
				break;
			}
		}

		return selected;
	}

	/**
	 * For a type outside the three cases this returns a new empty list, so changes made to it are
	 * not kept.
	 */
	private ArrayList<ConfigListEntry> getItems(ContentType cType){

		ArrayList<ConfigListEntry> entries = new ArrayList<ConfigListEntry>();

		switch(cType){

		case TYPE_HERALD:
		case TYPE_METSERVICE:
		case TYPE_WALLPAPER:

			entries = selectedItems;
			break;
		}

		return entries;
	}

	private void addItem(int checkImage, int uncheckedImage, MetWeatherData regionEntry){

		ConfigListEntry item = new ConfigListEntry();
		item.checkedImage = checkImage;            
		item.uncheckedImage = uncheckedImage;
		item.label = regionEntry.name;
		item.entryId = regionEntry.id;
		item.checked = isSelected(item.entryId);

		adapter.add(item);
	}

	/**
	 * Parses the saved string: "3,12" gives checked entries 3 and 12, and an empty string gives
	 * none. A token that is not a number throws and the catch stops there, so "3,x,5" keeps only
	 * 3.
	 */
	private void loadSelection(String values){

		StringTokenizer stringTokenizer = new StringTokenizer(values, ",");
		int count = 0;

		try{

			count = stringTokenizer.countTokens();

			for(int i = 0; i < count; i++){

				ConfigListEntry item = new ConfigListEntry();
				item.entryId = Integer.parseInt(stringTokenizer.nextToken());
				item.checked = true;

				selectedItems.add(item);
			}

		}catch(Exception e){

		}

	}

	/**
	 * The test reads as (count > 1 and disabling) or enabling: enabling is always written, but
	 * disabling with one active screen or fewer is refused and the host shows why.
	 */
	private void applyDisabled(boolean disableState){

		if(getActiveCount() > 1 && disableState == true || disableState == false){

			feedPrefs.writeFlag(disableState);

			if(inLockScreen == true && disableState == true){
				BucketLockScreen activity = (BucketLockScreen) getActivity();

				if(activity != null)
					activity.refreshPages();
			}
		}else{

			showDisabledState();
		}

		if(registrationPrefs.isSetupScreenShowing() && getActiveCount() <= 1)
			registrationPrefs.setSetupScreenShowing(false);
	}

	private void loadSavedInterests(){

		// Clearing first keeps a reopened dialog from adding the saved IDs twice.
		String value = feedPrefs.readValue();

		selectedItems.clear();
		loadSelection(value);
	}

	/**
	 * Joins the IDs in list order, so entries 3 and 12 give "3,12", and writes the string even
	 * when it is empty. Returns true only if at least one ID was written.
	 */
	private boolean saveSelection(ArrayList<ConfigListEntry> entries, ContentType cType){

		boolean resolved = false;
		String value = "";

		for(int i = 0; i < entries.size(); i++){

			if(i < entries.size() - 1){

				value = value + String.valueOf(entries.get(i).entryId).concat(",");
			}else{

				value = value + String.valueOf(entries.get(i).entryId);
			}

			resolved = true;
		}

		feedPrefs.writeValue(value);

		switch(cType){

		case TYPE_HERALD:

			((HeraldSettings)feedPrefs).setNewsItemsChanged(true);
			break;

		case TYPE_METSERVICE:

			((MetPreferences)feedPrefs).setRegionChanged(true);
			break;

		case TYPE_WALLPAPER:
			((WallpaperPrefs)feedPrefs).setWallpaperChanged(true);

			// Wallpaper type is 2 only when the single ID 2 was picked; any other string,
			// including an empty one, gives 1.
			int type;
			if (value.equals("2"))
				type = 2;
			else
				type = 1;

			((WallpaperPrefs)feedPrefs).setSelectedWallpaperType(type);
			break;

		}

		return resolved;
	}

	/**
	 * Counts screens through the host: the lock screen's screen count, or the config activity's
	 * enabled count. Any other host gives 0, which hides Disable and makes applyDisabled refuse
	 * disabling.
	 */
	private int getActiveCount(){

		int count = 0;

		if(inLockScreen){

			BucketLockScreen activity = (BucketLockScreen) getActivity();

			if(activity != null)
				count = activity.getScreenCount();
		}else{

			LockScreenConfigActivity activity = null;
			if(getActivity() instanceof LockScreenConfigActivity)
				activity = (LockScreenConfigActivity) getActivity();


			if(activity != null)
				count = activity.countEnabledScreens();
		}

		return count;
	}

	private void showDisabledState(){

		if(inLockScreen){

			BucketLockScreen activity = (BucketLockScreen) getActivity();

			if(activity != null)
				activity.showDisableInfo();
		}else{

			LockScreenConfigActivity activity = null;
			if(getActivity() instanceof LockScreenConfigActivity)
				activity = (LockScreenConfigActivity) getActivity();


			if(activity != null)
				activity.showAtLeastOneDialog();
		}
	}
	
	public void setConfigMode(boolean configMode){
		
		this.configMode = configMode;
	}
	
	public void setInLockScreen(boolean inLockScreen){
		
		this.inLockScreen = inLockScreen;
	}
}
