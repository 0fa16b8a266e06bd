/*
 * Shows and edits the user's personal profile: name, region, birth date, email, gender and four
 * two-way choices. onCreate wires each row to a dialog, fills the views from the cached
 * RegistrationPrefs and UserPrefs, keeps the inputs disabled and calls loadDetails. Dialog results
 * come back through onTextEntered, onSubmit, onRegionSelected and onDateSelected, and toggle
 * clicks set boolean fields. updateDetails checks for blanks and then saveDetails sends all of
 * that state. Both web requests answer through onValue, which tells them apart by the response
 * type, caches confirmed values and dismisses the progress dialog.
 */
package com.evdanex.skinny.skinny;

import android.app.FragmentManager;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evdanex.skinny.BirthDateDialog;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.DateSelectionListener;
import com.evdanex.skinny.DrawerAdapter;
import com.evdanex.skinny.DrawerItem;
import com.evdanex.skinny.PageListener;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegionPickerDialog;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * Screen for viewing and editing the user's personal profile. Details are fetched from the server,
 * cached in RegistrationPrefs and UserPrefs, and sent back on update. The class also receives
 * the dialogs' results and the web task's response.
 */
public class ProfilePersonalDetailsActivity extends BaseActivity implements PageListener, ValueCallback, TextEntryListener, SubmitListener, DateSelectionListener {

	RelativeLayout givenNameRow;
	RelativeLayout cityRow;
	RelativeLayout dobRow;
	RelativeLayout emailRow;
	
	TextView givenNameLabel;
	TextView cityLabel;
	TextView dobLabel;
	TextView emailLabel;
	
	EditText givenNameField;
	EditText cityField;
	EditText dobField;
	EditText emailField;
	
	TextView mobileText;

	Button maleButton;
	Button femaleButton;
	Button studentButton;
	Button professionalButton;
	
	Button alcoholYesButton;
	Button alcoholNoButton;
	Button carYesButton;
	Button carNoButton;
	Button houseYesButton;
	Button houseNoButton;
	
	Button updateButton;
	
	FragmentManager fragmentManager;
	ValueInputDialog emailDialog;
	EditTextDialogFragment nameDialog;
	RegionPickerDialog regionDialog;
	BirthDateDialog birthDateDialog;
	
private DrawerLayout drawerLayout;
private ActionBarDrawerToggle drawerToggle;
private CharSequence openTitle;
private CharSequence closedTitle;
	
	ProgressDialog progressDialog;
	
	public ListView drawerList;
	DrawerAdapter drawerAdapter;
	List<DrawerItem> drawerItems;
	
    public final String logTag = "ProfilePersonalDetailsActivity";

    /**
     * Region id sent as the city parameter; -1 means no region has been loaded or picked, and then
     * the region dialog opens without a preselection.
     */
    int selectedRegion = -1;
    
    /**
     * Birth date in the ISO form produced by BucketGlobals.toIsoDate; empty means unknown, which
     * makes the date dialog fall back to its default date.
     */
    String dob = "";
    /**
     * Name and email are copied from their fields only in updateDetails, just before saving, or
     * set from a successful load; typing alone does not change them.
     */
    String givenName = "";
    String email = "";
    
    /**
     * Toggle state: for each pair, true selects the left button of the pair in setToggleStyle and
     * maps to "m" or "y" when sent.
     */
    boolean isMale = true;
    boolean isStudent = false;
    boolean yesAlcohol = false;
    boolean yesCar = false;
    boolean yesHouse = false;
    
    /**
     * Both preference stores are created in the constructor, so they exist before onCreate reads
     * them to prefill the screen.
     */
    UserPrefs userSettings;
    RegistrationPrefs registrationPrefs;
    
	/**
	 * Maps a drawer row index to an action, matching the order in which onCreate adds the five
	 * DrawerItems; reordering that list changes what each row does. An index above 4 does nothing,
	 * and each handled row closes the drawer.
	 */
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
	 
		public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
			if (position == 0) {
				// openWallet also finishes this activity, so the drawer is closed on an activity
				// that is leaving.
				openWallet();
				drawerLayout.closeDrawers();
			}
			if (position == 1) {
				openLockScreen();
				drawerLayout.closeDrawers();
			}
			if (position == 2) {
				openProfileInterests();
				drawerLayout.closeDrawers();
			}
			if (position == 3) {
				BucketGlobals.showInviteDialog(ProfilePersonalDetailsActivity.this, BucketGlobals.InviteStyle.PERSONALIZED_RECIPIENT);
				drawerLayout.closeDrawers();
			}
			if (position == 4) {
				openFaq();
				drawerLayout.closeDrawers();
			}
		}
	}

	public ProfilePersonalDetailsActivity() {
		userSettings = new UserPrefs(this);
		registrationPrefs = new RegistrationPrefs(this);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, so this check stays above the
		// layout call; on Honeycomb and later the action bar set up below is used instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.skinny_profile_personal_details);
		
		mobileText = (TextView)findViewById(R.id.txtProfileMobile);
		
		givenNameRow = (RelativeLayout)findViewById(R.id.rlEditGivenName);
		givenNameLabel = (TextView)findViewById(R.id.txtGivenName);
		givenNameField = (EditText)findViewById(R.id.etGivenNameValue);
		
		cityRow = (RelativeLayout)findViewById(R.id.rlEditCity);
		cityLabel = (TextView)findViewById(R.id.txtCity);
		cityField = (EditText)findViewById(R.id.etCityValue);
		
		dobRow = (RelativeLayout)findViewById(R.id.rlEditDOB);
		dobLabel = (TextView)findViewById(R.id.txtDOB);
		dobField = (EditText)findViewById(R.id.etDOBValue);
		
		emailRow = (RelativeLayout)findViewById(R.id.rlEditEmail);
		emailLabel = (TextView)findViewById(R.id.txtEmail);
		emailField = (EditText)findViewById(R.id.etEmailValue);
		
		maleButton = (Button)findViewById(R.id.btMale);
		femaleButton = (Button)findViewById(R.id.btFemale);
		
		studentButton = (Button)findViewById(R.id.btStudent);
		professionalButton = (Button)findViewById(R.id.btProfessional);
		
		alcoholYesButton = (Button)findViewById(R.id.btAlcoholYes);
		alcoholNoButton = (Button)findViewById(R.id.btAlcoholNo);
		carYesButton = (Button)findViewById(R.id.btCarYes);
		carNoButton = (Button)findViewById(R.id.btCarNo);
		houseYesButton = (Button)findViewById(R.id.btHouseYes);
		houseNoButton = (Button)findViewById(R.id.btHouseNo);
		
		updateButton = (Button)findViewById(R.id.btUpdate);
		
		fragmentManager = getFragmentManager();
		emailDialog = new ValueInputDialog();
		nameDialog = new EditTextDialogFragment();
		regionDialog = new RegionPickerDialog();
		birthDateDialog = new BirthDateDialog();
		birthDateDialog.setContext(this);
		
		View.OnClickListener nameClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The isAdded guard stops a second tap from showing the same fragment instance
				// while it is already on screen, which Android rejects.
				if (!nameDialog.isAdded()) {
					nameDialog.setCallback(ProfilePersonalDetailsActivity.this);
					// The target field is handed back in onTextEntered, which is how the entered
					// name reaches givenNameField.
					nameDialog.setTargetField(givenNameField);
					nameDialog.setInitialText(givenNameField.getText().toString());
					nameDialog.setDialogTitle("Enter name");
					nameDialog.show(fragmentManager, "editFragment");
				}
			}
		};       
		
		
		// Row, value field and label share one listener, so a tap anywhere on the row opens the
		// dialog.
		givenNameRow.setOnClickListener(nameClickListener);
		givenNameRow.setClickable(true);
		givenNameField.setOnClickListener(nameClickListener);
		givenNameField.setClickable(true);
		givenNameLabel.setOnClickListener(nameClickListener);
		givenNameLabel.setClickable(true);
		
		View.OnClickListener regionClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!regionDialog.isAdded()) {
							regionDialog.setRegionListener(ProfilePersonalDetailsActivity.this);
							// Only a real region id is preselected; with -1 the dialog keeps its
							// own default.
							if (-1 != selectedRegion) {
								regionDialog.setSelectedRegion(selectedRegion);
							}
							regionDialog.show(fragmentManager, "region");
						}
					}
				};       
				
				
				cityRow.setOnClickListener(regionClickListener);
				cityRow.setClickable(true);
				cityField.setOnClickListener(regionClickListener);
				cityField.setClickable(true);
				cityLabel.setOnClickListener(regionClickListener);
				cityLabel.setClickable(true);

				View.OnClickListener dobClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!birthDateDialog.isAdded()) {
							birthDateDialog.setListener(ProfilePersonalDetailsActivity.this);
							if (!"".equals(dob)) {
								birthDateDialog.setDateFromString(dob);
							} else {
								// no date known yet, default to fourteen years ago
								Calendar c = Calendar.getInstance();
								c.add(Calendar.YEAR, -14);
								birthDateDialog.setDay(c.get(Calendar.DAY_OF_MONTH));
								// Calendar months count from 0, so 1 is added to give the dialog a
								// month from 1 to 12; for example, March comes back as 2 and is
								// passed as 3.
								birthDateDialog.setMonth(c.get(Calendar.MONTH) + 1);
								birthDateDialog.setYear(c.get(Calendar.YEAR));
							}
							birthDateDialog.show(fragmentManager, "date");
						}
					}
				};       			
				
				dobRow.setOnClickListener(dobClickListener);
				dobRow.setClickable(true);
				dobField.setOnClickListener(dobClickListener);
				dobField.setClickable(true);
				dobLabel.setOnClickListener(dobClickListener);
				dobLabel.setClickable(true);

				View.OnClickListener emailClickListener = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (!emailDialog.isAdded()) {
							emailDialog.setCallback(ProfilePersonalDetailsActivity.this);
							emailDialog.setInitialText(emailField.getText().toString());
							emailDialog.setTitle("Enter email address");
							emailDialog.show(fragmentManager, "email");
						}
					}
				};       
				
				
				emailRow.setOnClickListener(emailClickListener);
				emailRow.setClickable(true);
				emailField.setOnClickListener(emailClickListener);
				emailField.setClickable(true);
				emailLabel.setOnClickListener(emailClickListener);
				emailLabel.setClickable(true);
		
				
				 
				// Cached values appear at once while the server request runs. Only the toggle
				// flags are copied into fields here; givenName, email, dob and selectedRegion keep
				// their defaults until onValue fills them.
				mobileText.setText(userSettings.getMobile());
				givenNameField.setText(registrationPrefs.getGivenName());
				cityField.setText(BucketGlobals.getRegionName(registrationPrefs.getCity()));
				dobField.setText(BucketGlobals.toDisplayDate(registrationPrefs.getDob()));
				emailField.setText(registrationPrefs.getEmailAddress());
				// Any stored gender other than exactly "m" counts as female.
				isMale = registrationPrefs.getGender().equals("m");
				isStudent = userSettings.isStudent();
				yesAlcohol = userSettings.isYesAlcohol();
				yesCar = userSettings.isYesCar();
				yesHouse = userSettings.isYesHouse();
				updateToggles();
				
				
				
				drawerItems = new ArrayList<DrawerItem>();
				// Both titles start as the activity title, so opening or closing the drawer shows
				// the same title until one of them is changed.
				openTitle = closedTitle = getTitle();
				drawerLayout = (DrawerLayout)findViewById(R.id.drawer_layout);
				drawerList = (ListView)findViewById(R.id.left_drawer);
				drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
				drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, 
						R.string.drawer_open, R.string.drawer_close) {
					
					public void onDrawerClosed(View view) {
						super.onDrawerClosed(view);
						if (getActionBar() != null) {
							getActionBar().setTitle(closedTitle);
						}
					}
					
					public void onDrawerOpened(View drawerView) {
						super.onDrawerOpened(drawerView);
						if (getActionBar() != null) {
							getActionBar().setTitle(openTitle);
						}
					}
				};
				// The toggle must be registered as the drawer listener for its onDrawerOpened and
				// onDrawerClosed overrides to run.
				drawerLayout.setDrawerListener(drawerToggle);
				
				// The order of these five items defines positions 0 to 4 in
				// DrawerItemClickListener.
				drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_wallet), R.drawable.wallet_icon));
				drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_lockscreen), R.drawable.lockscreen_icon));
				drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_interests), R.drawable.interests_icon));
				drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_invite), R.drawable.invite_icon));
				drawerItems.add(new DrawerItem(getString(R.string.skinny_menu_help), R.drawable.help_icon));
		
				drawerAdapter = new DrawerAdapter(this, R.layout.custom_drawer_item, drawerItems);
				drawerList.setAdapter(drawerAdapter);
				drawerList.setOnItemClickListener(new DrawerItemClickListener());
				
				if (getActionBar() != null) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
					getActionBar().setHomeButtonEnabled(true);
					
					// The built-in title is hidden and the inflated custom view below shows the
					// screen title instead.
					getActionBar().setDisplayShowTitleEnabled(false);
					getActionBar().setDisplayShowCustomEnabled(true);
					
					Drawable bg = getResources().getDrawable(R.drawable.skinny_actionbar_background);
					getActionBar().setBackgroundDrawable(bg);
				}
				
				LayoutInflater lf = LayoutInflater.from(this);
				// Inflated with no parent because setCustomView attaches it to the action bar
				// afterwards.
				View customView = lf.inflate(R.layout.skinny_actionbar, null);
				TextView titleText = (TextView)customView.findViewById(R.id.title_text);
				titleText.setText("Personal Details");
				if (getActionBar() != null) {
					getActionBar().setCustomView(customView);
				}
				
				// Inputs stay disabled until onValue gets a successful load, which enables them
				// and reveals the update button.
				setFieldsEnabled(false);
				loadDetails();
				
				// Records an Adjust event each time this screen is created.
				Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN"));
				BucketGlobals.installCrashHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Adjust tracks sessions through this onResume call paired with onPause below.
		Adjust.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		Adjust.onPause();
	}
	
	/**
	 * Switches the four text fields and the ten toggle buttons together. Row and label click
	 * listeners are separate views and keep working whatever this is set to.
	 */
	private void setFieldsEnabled(boolean fieldState) {
		givenNameField.setEnabled(fieldState);
		cityField.setEnabled(fieldState);
		dobField.setEnabled(fieldState);
		emailField.setEnabled(fieldState);
		
		maleButton.setEnabled(fieldState);
		femaleButton.setEnabled(fieldState);
		
		studentButton.setEnabled(fieldState);
		professionalButton.setEnabled(fieldState);
		
		alcoholYesButton.setEnabled(fieldState);
		alcoholNoButton.setEnabled(fieldState);
		carYesButton.setEnabled(fieldState);
		carNoButton.setEnabled(fieldState);
		houseYesButton.setEnabled(fieldState);
		houseNoButton.setEnabled(fieldState);
	}

	/**
	 * Called only after a successful load; nothing in this class hides the button again.
	 */
	private void showUpdateButton() {
		updateButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Pushes the current field values into the views, turning the region id into its name and the
	 * ISO date into display form, then restyles all toggles.
	 */
	private void populateFields() {
		givenNameField.setText(this.givenName);
		cityField.setText(BucketGlobals.getRegionName(this.selectedRegion));
		dobField.setText(BucketGlobals.toDisplayDate(this.dob));
		emailField.setText(this.email);
		updateToggles();
	}	
	
	private void updateToggles() {
		setToggleStyle(isMale, maleButton, femaleButton);
		
		setToggleStyle(isStudent, studentButton, professionalButton);
		
		setToggleStyle(yesAlcohol, alcoholYesButton, alcoholNoButton);
		setToggleStyle(yesCar, carYesButton, carNoButton);
		setToggleStyle(yesHouse, houseYesButton, houseNoButton);
		
	}	
	
	/**
	 * Public with a single View parameter, the form an android:onClick handler needs; the other
	 * click* methods follow the same pattern.
	 */
	public void clickMaleOn(View v) {
		isMale = true;
		updateGenderToggle();
	}
	
	public void clickFemaleOn(View v) {
		isMale = false;
		updateGenderToggle();
	}
	
	/**
	 * Only restyles the pair: gender reaches RegistrationPrefs through onValue, either from a load
	 * or after a confirmed save, while the other four toggles also write to UserPrefs as soon as
	 * they are clicked.
	 */
	private void updateGenderToggle() {
		setToggleStyle(isMale, maleButton, femaleButton);
	}	
	
	public void clickStudentOn(View v) {
		isStudent = true;
		updateStudentToggle();
	}
	
	public void clickProfessionalOn(View v) {
		isStudent = false;
		updateStudentToggle();
	}
	
	private void updateStudentToggle() {		
		// Written to UserPrefs right away, separately from the server save that happens in
		// saveDetails.
		userSettings.setStudent(isStudent);
		setToggleStyle(isStudent, studentButton, professionalButton);
	}	

	public void clickAlcoholYesOn(View v) {
		yesAlcohol = true;
		updateAlcoholToggle();
	}
	
	public void clickAlcoholNoOn(View v) {
		yesAlcohol = false;
		updateAlcoholToggle();
	}
	
	private void updateAlcoholToggle () {
		userSettings.setYesAlcohol(yesAlcohol);
		setToggleStyle(yesAlcohol, alcoholYesButton, alcoholNoButton);
	}
	
	public void clickCarYesOn(View v) {
		yesCar = true;
		updateCarToggle();
	}
	
	public void clickCarNoOn(View v) {
		yesCar = false;
		updateCarToggle();
	}
	
	private void updateCarToggle () {
		userSettings.setYesCar(yesCar);
		setToggleStyle(yesCar, carYesButton, carNoButton);
	}
	
	public void clickHouseYesOn(View v) {
		yesHouse = true;
		updateHouseToggle();
	}
	
	public void clickHouseNoOn(View v) {
		yesHouse = false;
		updateHouseToggle();
	}
	
	private void updateHouseToggle () {
		userSettings.setYesHouse(yesHouse);
		setToggleStyle(yesHouse, houseYesButton, houseNoButton);
	}
	
	/**
	 * Both checks always run, so two toasts can show at once. Only a length of zero is rejected: a
	 * name of "" with email "a@b" shows one toast and sends nothing, while a name of only spaces
	 * passes. Region, date and toggles are not checked and are sent as they stand.
	 */
	public void updateDetails(View v) {
		
		boolean isValid = true;
		
		if (givenNameField.getText().length() == 0) {
			isValid = false;
			showToast("Name cannot be blank");
		}
		if (emailField.getText().length() == 0) {
			isValid = false;
			showToast("Email address cannot be blank");
		}
		
		if (isValid) {
			this.givenName = givenNameField.getText().toString();
			this.email = emailField.getText().toString();
			this.saveDetails();
		}
	}
	
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Styles a two-button switch: true makes the left button active and the right inactive, false
	 * the reverse; for example, isMale true highlights the male button and dims the female one.
	 */
	private void setToggleStyle(boolean leftIsEnabled, Button leftButton, Button rightButton) {
		if (leftIsEnabled) {
			leftButton.setTextColor(getResources().getColor(R.color.skinny_button_text_active));
			leftButton.setBackgroundResource(R.drawable.skinny_button_active_left);
			rightButton.setBackgroundResource(R.drawable.skinny_button_inactive_right);
			rightButton.setTextColor(getResources().getColor(R.color.skinny_button_text_inactive));
		} else {
			leftButton.setTextColor(getResources().getColor(R.color.skinny_button_text_inactive));
			leftButton.setBackgroundResource(R.drawable.skinny_button_inactive_left);
			rightButton.setBackgroundResource(R.drawable.skinny_button_active_right);
			rightButton.setTextColor(getResources().getColor(R.color.skinny_button_text_active));
		}
	}
	
	/**
	 * Maps a flag to one of two request codes; chooseValue(false, "y", "n") returns "n".
	 */
	private String chooseValue(boolean condition, String leftOption, String rightOption) {
		if (condition) {
			return leftOption;
		} else {
			return rightOption;
		}
	}
	
	@Override
	public void onDateSelected(String date) {
		// The dialog's string is kept in ISO form for saving and sending, then converted back for
		// display.
		dob = BucketGlobals.toIsoDate(date);
		dobField.setText(BucketGlobals.toDisplayDate(dob));
	}	
	
	@Override
	public void onRegionSelected(int id) {
		// The id is stored as well as shown, because saveDetails sends the id, not the name.
		cityField.setText(BucketGlobals.getRegionName(id));
		selectedRegion = id;
	}

	@Override
	public void onSubmit(String value) {
		// Only the view changes; updateDetails later reads the email from this field.
		emailField.setText(value);
	}
	
	@Override
	public void onTextEntered(String newText, EditText field) {
		// The field is the one set with setTargetField before the dialog opened; when it is null
		// the entered text is dropped.
		if (field !=null) {
			field.setText(newText);
		}
	}	
	
	private void openProfileInterests() {
		Intent i = new Intent(this, ProfileInterestsActivity.class);
		startActivity(i);
	}
	
	/**
	 * Unlike the other navigation helpers, this one finishes the current activity, so Back does
	 * not return here.
	 */
	private void openWallet() {
		Intent i = new Intent(this, WalletActivity.class);
		startActivity(i);
		finish();
	}
	
	private void openLockScreen() {
		Intent intent = new Intent(this, LockScreenConfigActivity.class);
		startActivity(intent);
	}	
	
	/**
	 * Asks the server for the user's details, identified by mobile number and stored identifier.
	 * BucketWebDataTask calls onValue with the response, where the "OemGetUserDetails" type is
	 * handled. If the URL cannot be built, the error is logged and execute still runs with a null
	 * url.
	 */
	private void loadDetails() {
		URL url = null;
		try {
			url = new URL("https://" + userSettings.getServerDomainAddress() + ":" + userSettings.getServerPort() +
					"/BucketServer/OemGetUserDetails?" + 
					"mobile=" + userSettings.getMobile() +
					"&productid=1" +
			        "&hash=" + userSettings.getUniqueIdentifier());
		} catch (MalformedURLException e) {
			BucketGlobals.logError(e);
		}
		BucketWebDataTask webTask = new BucketWebDataTask(this);
		webTask.setListener(this);
		webTask.execute(url);
		// The spinner appears after the task starts and is dismissed at the end of onValue.
		showProgress("Retrieving user details");	
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button first and opens or closes the drawer; other
		// items fall through to the default handling.
		return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
	}		
	
	/**
	 * Sends every profile value as an encoded query parameter: the region as its numeric id ("-1"
	 * if none was ever set), gender as "m" or "f", and each flag as "y" or "n". onValue handles
	 * the reply under the "OemSetUserDetails" type.
	 */
	public void saveDetails() {
		URL url = null;
		try {
			url = new URL("https://" + userSettings.getServerDomainAddress() + ":" + userSettings.getServerPort() +
					"/BucketServer/OemSetUserDetails?" +
					"mobile=" + userSettings.getMobile() +
					"&hash=" +userSettings.getUniqueIdentifier() +
					"&givenname=" + BucketGlobals.urlEncode(this.givenName) +
					"&city=" + BucketGlobals.urlEncode(String.valueOf(selectedRegion)) +
					"&email=" + BucketGlobals.urlEncode(email) +
					"&gender=" + BucketGlobals.urlEncode(chooseValue(isMale, "m", "f")) +
					"&dob=" + BucketGlobals.urlEncode(dob) +
					"&student=" + BucketGlobals.urlEncode(chooseValue(isStudent, "y", "n")) +
					"&alcohol=" + BucketGlobals.urlEncode(chooseValue(yesAlcohol, "y", "n")) +
					"&car=" + BucketGlobals.urlEncode(chooseValue(yesCar, "y", "n")) +
					"&house=" + BucketGlobals.urlEncode(chooseValue(yesHouse, "y", "n")));
			// the query carries the user's hash, so only the path is logged
			BucketGlobals.writeBucketLog("update details: " + url.getPath());
		} catch (MalformedURLException e) {
			BucketGlobals.logError(e);
		}
		BucketWebDataTask webTask = new BucketWebDataTask(this);
		webTask.setListener(this);
		webTask.execute(url);
		showProgress("Updating your details");	
	}	
	
	/**
	 * Each call creates a fresh dialog and replaces the field, so onValue dismisses only the most
	 * recent one.
	 */
	private void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(message);
		progressDialog.show();
	}
	
	@Override
	public void onValue(String response) {
		BucketGlobals.logVerbose(logTag, response);
		
		if (response != null) {
			try {
				JSONObject json = new JSONObject(response);
				String result;
				
				String type = json.getString("type");
				if (type.equals("OemGetUserDetails")) {
					result = json.getString("result");
					if (result.equals("true")) {
						 // Each value is read from the response and cached at once, so if a later
						 // key is missing the values already read stay stored but the views are
						 // not refilled.
						 this.givenName = json.getString("given_name");
						 registrationPrefs.setGivenName(this.givenName);
						 this.email = json.getString("email");
						 registrationPrefs.setEmailAddress(this.email);
						 this.isMale = json.getString("gender").equals("m");
						 registrationPrefs.setGender(json.getString("gender"));
						 this.selectedRegion = json.getInt("region");
						 registrationPrefs.setCity(this.selectedRegion);
						 this.dob = json.getString("birth");
						 registrationPrefs.setDob(this.dob);
						 this.isStudent = json.getString("student").equals("y");
						 userSettings.setStudent(this.isStudent);
						 this.yesAlcohol = json.getString("alcohol").equals("y");
						 userSettings.setYesAlcohol(this.yesAlcohol);
						 this.yesCar = json.getString("car").equals("y");
						 userSettings.setYesCar(this.yesCar);
						 this.yesHouse = json.getString("house").equals("y");
						 userSettings.setYesHouse(this.yesHouse);
						 populateFields();
						 setFieldsEnabled(true);
						 showUpdateButton();
					} else {
						showToast("Unable to load your profile, please check your internet connection and try again.");
					}
				}
				if (type.equals("OemSetUserDetails")) {
					result = json.getString("result");
					if (result.equals("true")) {
						showToast("Profile updated successfully");
						registrationPrefs.setGivenName(this.givenName);
						registrationPrefs.setEmailAddress(this.email);
						registrationPrefs.setGender(chooseValue(this.isMale, "m", "f"));
						registrationPrefs.setCity(this.selectedRegion);
					    registrationPrefs.setDob(this.dob);
						userSettings.setStudent(this.isStudent);
						userSettings.setYesAlcohol(this.yesAlcohol);
						userSettings.setYesCar(this.yesCar);
						userSettings.setYesHouse(this.yesHouse);
						
						// update the local settings
					} else {
						showToast("Unable to update profile, try again");
					}
				}
				
		 	} catch (Exception e) {
		 		BucketGlobals.logError(e);
		 	}
		}
		// This runs even for a null response or after a caught parse error, so the spinner never
		// stays up; it is skipped while the activity is finishing.
		if (!this.isFinishing()) {
			progressDialog.dismiss();
		}
	}	
	
	/**
	 * Stacked on top of this screen, so Back returns here.
	 */
	private void openFaq() {
		Intent i = new Intent(this, FaqActivity.class);
		startActivity(i);
	}
}
