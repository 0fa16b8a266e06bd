/*
 * Lets the user choose ad categories from a fixed local catalog of 28, four of which are locked.
 * The catalog is built first. loadInterests then fetches the saved selection through
 * BucketWebDataTask, and onValue handles both that reply and the reply to a later save, telling
 * them apart by their type field. A save sends the checked ids joined by commas, or the single
 * code 50 when every category is selected. interestsById, selectedInterests and the adapter hold
 * the same InterestItem objects. The activity also hosts a five-entry navigation drawer.
 */
package com.evdanex.skinny.skinny;

import android.app.ProgressDialog;
import android.content.Intent;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.DrawerAdapter;
import com.evdanex.skinny.DrawerItem;
import com.evdanex.skinny.R;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProfileInterestsActivity extends BaseActivity implements ValueCallback {

	/**
	 * Created during field initialization with the activity as context, before onCreate runs.
	 */
	UserPrefs userSession = new UserPrefs(this);
	ArrayList<InterestItem> selectedInterests;
	ArrayAdapter<InterestItem> interestAdapter;
	/**
	 * Keyed by category id. LinkedHashMap keeps insertion order, so the list shows categories in
	 * the order populateInterests adds them.
	 */
	Map<Integer, InterestItem> interestsById = new LinkedHashMap<Integer, InterestItem>();
	ProgressDialog progressDialog;
	Button updateButton;
	ListView interestList;

	// Navigation drawer members
	public ListView drawerList;
	private CharSequence openDrawerTitle;
	private CharSequence closeDrawerTitle;
	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	List<DrawerItem> drawerItems;
	DrawerAdapter drawerAdapter;

	private final String logTag = "ProfileInterestsActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

	    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    }
        
		setContentView(R.layout.skinny_profile_interests);
		
		/*
		 * Initialize interest item list 
		 */
		populateInterests();
		// Work with a copy of all interests
		selectedInterests = new ArrayList<InterestItem>(interestsById.values());		
		
		// Initialize UI item references 	
		updateButton = (Button) findViewById(R.id.btUpdate);
		interestList = (ListView) findViewById(R.id.lvInterestList);
		
		// Set up the list adapter		
		interestAdapter = new InterestAdapter(this, selectedInterests);
		// Every item starts checked because addInterest checks all of them, so the list shows
		// everything selected until the server reply is applied.
		interestList.setAdapter(interestAdapter);
		interestList.setVerticalFadingEdgeEnabled(true);	
		
		/*
		 * Initialize navigation drawer
		 */
		drawerItems = new ArrayList<DrawerItem>();
		openDrawerTitle = closeDrawerTitle = getTitle();
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerLayout.setDrawerShadow(
				R.drawable.drawer_shadow, // Shadow image
				GravityCompat.START // Position
				);
		drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
				R.string.drawer_open, R.string.drawer_close) {

			/** Called when a drawer has settled in a completely closed state. */
			public void onDrawerClosed(View view) {
				super.onDrawerClosed(view);
				// Guards against an activity that has no action bar; the same check recurs for
				// every action bar call below.
				if (getActionBar() != null) {
					getActionBar().setTitle(closeDrawerTitle);
				}
			}

			/** Called when a drawer has settled in a completely open state. */
			public void onDrawerOpened(View drawerView) {
				super.onDrawerOpened(drawerView);
				if (getActionBar() != null) {
					getActionBar().setTitle(openDrawerTitle);
				}
			}
		};

		drawerLayout.setDrawerListener(drawerToggle);

		// Assign drawer item values
		drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_wallet), R.drawable.wallet_icon));
		drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_lockscreen), R.drawable.interests_icon));
		drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_profile), R.drawable.profile_icon));
		drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_invite), R.drawable.invite_icon));
		drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_help), R.drawable.help_icon));
		
		drawerAdapter = new DrawerAdapter(this, R.layout.custom_drawer_item,
				drawerItems);
		drawerList.setAdapter(drawerAdapter);
		// DrawerItemClickListener maps click positions to the order the five items were added
		// above.
		drawerList.setOnItemClickListener(new DrawerItemClickListener());
		
		/*
		 * Initialize actionbar
		 */
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setHomeButtonEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
            getActionBar().setDisplayShowCustomEnabled(true);
			
            Drawable d = getResources().getDrawable(R.drawable.skinny_actionbar_background);			
			getActionBar().setBackgroundDrawable(d);
			
		}
		
		View v = LayoutInflater.from(this).inflate(R.layout.skinny_actionbar, null);

		TextView t = (TextView)v.findViewById(R.id.title_text);
		t.setText("Interests");
		
		if (getActionBar() != null) {
			getActionBar().setCustomView(v);
		}
		
		/*
		 * End of actionbar and navigation drawer
		 */
		
		loadInterests();

		// The button stays disabled until a successful load reply enables it, so a selection
		// cannot be saved before the stored one has been applied.
		setUpdateEnabled(false);
		
		Adjust.trackEvent(new AdjustEvent("ag9rdr"));
		
		BucketGlobals.installCrashHandler();

	}

	@Override
	protected void onResume() {
		super.onResume();
		Adjust.onResume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}

	/**
	 * Builds a GET URL from the stored domain, port, mobile number and identifier. It runs the
	 * task with this activity as listener and shows a spinner that onValue dismisses.
	 */
	public void loadInterests() {
		/*
		 * Retrieve user interests from the server
		 */
		URL url = null;
		try {
			String address = "https://" + userSession.getServerDomainAddress()
					+ ":" + userSession.getServerPort() + "/BucketServer/"
					+ "OemGetUserInterests?mobile=" + userSession.getMobile()
					+ "&hash=" + userSession.getUniqueIdentifier();

			url = new URL(address);

		} catch (MalformedURLException e) {
			BucketGlobals.logError(e);
		}

		BucketWebDataTask interestsTask = new BucketWebDataTask(this);
		interestsTask.setListener(this);
		interestsTask.execute(url);
		showProgress("Retrieving user interests");
	}
	
	private void setUpdateEnabled(boolean enableStatus) {
		updateButton.setEnabled(enableStatus);
	}

	/**
	 * countSelected includes the four locked items, so the test subtracts them. For example, 4
	 * locked plus 3 checked gives 7, and 7 - 4 = 3 > 2 passes; 4 + 2 = 6 gives 2 and shows the
	 * toast.
	 */
	public void updateInterests(View view) {
		
		selectedInterests = ((InterestAdapter)interestAdapter).getItems();
		int selectedCount = countSelected(selectedInterests);
		// At least 3 besides the 4 locked items.
		if (selectedCount - 4 > 2) {
					
			storeInterests (((InterestAdapter)interestAdapter).getItems(), selectedCount);
			
		} else {
			
			showToast("Must select at least 3 additional categories");
			
		}
		
	}
	
	/**
	 * An item counts if it is checked or locked, so every locked item counts whatever its checked
	 * flag.
	 */
	private int countSelected(ArrayList<InterestItem> items) {
		
		int selectedCount = 0;
		for (InterestItem item : items) {
			
			if (item.checked || item.locked) {
				
				selectedCount++;
				
			}
			
		}
		
		return selectedCount;
		
	}

	/**
	 * The id string is appended to the query unchanged. Callers pass either 50 or ids joined by
	 * commas.
	 */
	private void saveInterests(String interests) {
		
		String sMobile = userSession.getMobile();
		URL url = null;
		try {
			String address = "https://"
					+ userSession.getServerDomainAddress() + ":"
					+ userSession.getServerPort() + "/BucketServer/"
					+ "OemSetUserInterests?mobile=" + sMobile + "&hash="
					+ userSession.getUniqueIdentifier() + "&categories="
					+ interests;

			url = new URL(address);

		} catch (MalformedURLException e) {
			BucketGlobals.logError(e);
		}

		BucketWebDataTask interestsTask = new BucketWebDataTask(this);
		interestsTask.setListener(this);
		interestsTask.execute(url);
		showProgress("Updating interests");
		
	}
	
	private void openWallet() {
		final Intent walletIntent = new Intent(ProfileInterestsActivity.this,
				WalletActivity.class);
		startActivity(walletIntent);
		finish();

	}

	private void openLockScreenConfig() {
		final Intent lockScreenConfigIntent = new Intent(
				ProfileInterestsActivity.this,
				LockScreenConfigActivity.class);
		startActivity(lockScreenConfigIntent);
	}

	private void openPersonalDetails() {
		final Intent personalDetailsIntent = new Intent(
				ProfileInterestsActivity.this,
				ProfilePersonalDetailsActivity.class);
		startActivity(personalDetailsIntent);
	}

	/**
	 * A first entry of 50 means all categories: the map is reused as is, so items keep their
	 * current checked flags. Otherwise every item is unchecked, and then only the ids listed are
	 * checked. An empty array, a non-numeric entry or an id not in the map throws inside the try;
	 * the catch logs it, and selectedInterests is not rebuilt.
	 */
	private void applyInterestsFromJson(JSONArray categories) {

		int categoryId;

		try {

			// check for favoring all interests
			if (categories.getString(0).equals("50")) {

				selectedInterests = new ArrayList<InterestItem>(interestsById.values());

			} else {

				for (InterestItem item : interestsById.values()) {
					item.checked = false;
				}
				
				for (int i = 0; i < categories.length(); i++) {

					categoryId = Integer.parseInt(categories.getString(i));
					
					InterestItem item = interestsById.get(categoryId);
					item.checked = true;
					interestsById.put(item.itemId, item);
					
				}
				
				// Re-populate array with the map values
				selectedInterests = new ArrayList<InterestItem>(
						interestsById.values());

			}

		} catch (Exception e) {
			BucketGlobals.logVerbose(logTag,
					"copyJsonInterestsToArray: Failed to add interests.");
		}

	}

	/**
	 * 28 is the catalog size, so a count of 28 means every category is selected and only the code
	 * 50 is sent. Otherwise each checked id is appended with a trailing comma; for example, items
	 * 3 and 7 give "3,7,".
	 */
	private void storeInterests(ArrayList<InterestItem> interests, int selectedCount) {
		
		String interestIds = "";
		// check for favoring all interests
		if (selectedCount == 28) {

			interestIds = "50";

			BucketGlobals.logVerbose(logTag, "storeInterests: " + "50");

		} else {

			for (int i = 0; i < interests.size(); i++) {

				if (interests.get(i).checked) {

					BucketGlobals.logVerbose(logTag, "allInterests[" + String.valueOf(i) + "]: " + String.valueOf(interests.get(i).itemId));

					interestIds += String.valueOf(interests.get(i).itemId) + ",";
				}
				
			}
			
		}

		// The locally stored copy keeps the trailing comma; only the copy sent to the server is
		// trimmed.
		userSession.setInterests(interestIds);
		
		// On this path updateInterests guaranteed at least three non-locked items checked, so the
		// string is non-empty and the substring cannot go negative.
		if (selectedCount != 28) {
			// Skip last comma
			interestIds = interestIds.substring(0, interestIds.length() - 1);
		}

		saveInterests(interestIds);

	}

	/**
	 * Each call creates a new dialog and overwrites the field, so onValue dismisses only the most
	 * recent one.
	 */
	private void showProgress(String message) {

		// Show progress dialog
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();

	}

	/**
	 * Adds 28 entries whose ids are not contiguous (9 is absent); the first four are locked.
	 * storeInterests compares the selected count against this total of 28.
	 */
	private void populateInterests() {	
		addInterest("Pop-up Ads", 29, true);		
		addInterest("Food & Drink", 3, true);
		addInterest("Retail & Shopping", 1, true);
		addInterest("Education", 19, true);
		addInterest("Fashion & Clothing", 2, false);
		addInterest("Restaurants", 4, false);
		addInterest("Electronics", 5, false);
		addInterest("Entertainment", 6, false);
		addInterest("Music", 7, false);
		addInterest("Movies & TV", 8, false);
		addInterest("Games", 10, false);
		addInterest("News & Media", 11, false);
		addInterest("Mobile & Internet", 12, false);
		addInterest("Cars & Automotive", 13, false);
		addInterest("Energy & Utilities", 14, false);
		addInterest("Local Services", 15, false);
		addInterest("Public Announcements", 16, false);
		addInterest("Social Initiatives", 17, false);
		addInterest("Charity", 18, false);
		addInterest("Recruitment", 20, false);
		addInterest("Travel & Tourism", 21, false);
		addInterest("Sport & Fitness", 22, false);
		addInterest("Health & Beauty", 23, false);
		addInterest("Personal Care", 24, false);
		addInterest("Home & Garden", 25, false);
		addInterest("Outdoors", 26, false);
		addInterest("Finance & Banking", 27, false);
		addInterest("Special Offers", 28, false);		
	}
	
	/**
	 * Every item starts checked. Adding an id that is already present would replace the earlier
	 * entry under that key.
	 */
	private void addInterest(String label, int id, boolean locked) {
		
		InterestItem item = new InterestItem();
		item.label = label;
		item.itemId = id;
		item.checked = true;
		item.locked = locked;
		
		interestsById.put(item.itemId, item);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Lets the drawer toggle handle the home button first.
		if (drawerToggle.onOptionsItemSelected(item)) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/* The click listener for ListView in the navigation drawer */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {

			// Positions follow the drawerItems order: wallet, lock screen, profile, invite, help.
			// Only the wallet entry finishes this activity.
			if (position == 0) {
				openWallet();
				drawerLayout.closeDrawers();
			}

			if (position == 1) {
				openLockScreenConfig();
				drawerLayout.closeDrawers();
			}

			if (position == 2) {
				openPersonalDetails();
				drawerLayout.closeDrawers();
			}

			if (position == 3) {
				BucketGlobals.showInviteDialog(ProfileInterestsActivity.this, BucketGlobals.InviteStyle.PERSONALIZED_RECIPIENT);
				drawerLayout.closeDrawers();
			}

			if (position == 4) {
				openFaq();
				drawerLayout.closeDrawers();
			}

		}
		
	}

	/**
	 * Dispatches on the reply's type field. A load reply whose result is not true leaves the
	 * update button disabled. A null reply skips parsing but still reaches the dismissal below.
	 */
	@Override
	public void onValue(String reply) {
		
		BucketGlobals.logVerbose(logTag, reply);
		
		try {
			
			if (reply != null) {
				
				JSONObject jo = new JSONObject(reply);
				String type = jo.getString("type");
				
				if (type.equals("OemGetUserInterests") && jo.getString("result").equals("true")) {
					
					JSONArray array = jo.getJSONArray("categories");		
					
					for (int i = 0; i < array.length(); i++) {
						BucketGlobals.logVerbose(logTag, "array: " + array.getString(i));
					}
					
					// Enabled before the selection is applied, so the button is on even if
					// applyInterestsFromJson throws and logs.
					setUpdateEnabled(true);
															
					applyInterestsFromJson(array);

					refreshAdapter();
					
				} 
				
				if (type.equals("OemSetUserInterests")) {
	
					if (jo.getString("result").equals("true")) {
						
						showToast("Interests updated successfully");
						setUpdateEnabled(true);							
						
					} else {
						
						showToast("Unable to update interests, try again");
						
					}
					
				}
				
			}
			
		} catch (Exception e) {
			
			BucketGlobals.logError(e);
			
		}
		
		// This is also reached when reply is null or parsing throws, so the dialog is dismissed in
		// every case except while finishing.
		if (!isFinishing()) {
			progressDialog.dismiss();
		}
		
	}

	/**
	 * Needed because applyInterestsFromJson assigns a new list to selectedInterests rather than
	 * changing the list the adapter was built with. Clearing first keeps entries from being
	 * duplicated.
	 */
	private void refreshAdapter() {
		
		interestAdapter.clear();
		
		for (InterestItem item : selectedInterests) {
			interestAdapter.add(item);
		}
		
	}

	private void showToast(String message) {
		Toast.makeText(ProfileInterestsActivity.this,
				message, Toast.LENGTH_SHORT).show();		
	}
	
	/**
	 * Unlike openWallet, this leaves the activity running, so Back returns here.
	 */
	private void openFaq() {
		Intent faqIntent = new Intent(ProfileInterestsActivity.this,
                FaqActivity.class);
        startActivity(faqIntent);
		
	}

}
