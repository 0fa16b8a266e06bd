/*
 * Collects the personal details for sign-up and hands them on to the interests step. Name, region,
 * date of birth and email are each entered in a dialog fragment, opened by tapping that field's
 * row, label or input. Each dialog reports back through one of the listener methods at the end of
 * the class, which fill the matching input. Five two-way questions are answered with button pairs
 * whose handlers set a selected flag and an answered flag, then restyle the pair. nextSignUp
 * checks that every field is filled and every question answered, stores the values and starts
 * SignUpInterestsActivity.
 */
package com.evdanex.skinny.skinny;

import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.DateSelectionListener;
import com.evdanex.skinny.PageListener;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegionPickerDialog;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.BirthDateDialog;

import java.util.Calendar;

public class SignUpPersonalDetailsActivity extends BaseActivity implements PageListener, TextEntryListener, SubmitListener, DateSelectionListener {

	public final String tag = "SingUpPersonalDetailsActivity";
    
    FragmentManager fragmentManager;
	ValueInputDialog emailDialog;
	EditTextDialogFragment nameDialog;
	RegionPickerDialog regionDialog;
	BirthDateDialog dobDialog;
	
	/**
	 * -1 means no region picked yet; otherwise it holds the position last passed to
	 * onRegionSelected.
	 */
	int selectedRegion = -1;
	/**
	 * Empty until a date is picked. After that it holds the toIsoDate form, which seeds the date
	 * dialog when it is reopened.
	 */
	String dateOfBirth = "";

	// Field labels and inputs
	RelativeLayout givenNameRow;
	TextView givenNameLabel;
	EditText givenNameInput;
	
	RelativeLayout cityRow;
	TextView cityLabel;
	EditText cityInput;
	
	RelativeLayout dobRow;
	TextView dobLabel;
	EditText dobInput;
	
	RelativeLayout emailRow;
	TextView emailLabel;
	EditText emailInput;
	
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
    
    Button nextButton;
    
    UserPrefs session;
    
    /**
     * Null until a gender button is tapped. nextSignUp requires genderAnswered, so it never stores
     * the null value.
     */
    String gender;
    /**
     * Each selected flag holds the latest choice for its question. Its starting value does not
     * count as an answer; the matching answered flag below tracks that.
     */
    boolean maleSelected = true;
    boolean studentSelected = false;
    boolean alcoholSelected = false;
    boolean carSelected = false;
    boolean houseSelected = false;
    
    /**
     * All five must be true before nextSignUp accepts the form. They are only ever set, never
     * cleared.
     */
    boolean genderAnswered = false;
    boolean studentAnswered = false;
    boolean alcoholAnswered = false;
    boolean carAnswered = false;
    boolean houseAnswered = false;
    
    public SignUpPersonalDetailsActivity() {

        session = new UserPrefs(this);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// The title bar is removed only below Honeycomb. The call comes before setContentView
		// because window features must be requested before any content is set.
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.skinny_signup_personal_details);
		
        // Field labels and inputs
        givenNameRow = (RelativeLayout)findViewById(R.id.rlEditGivenName);
    	givenNameLabel = (TextView) findViewById(R.id.txtGivenName);
    	givenNameInput = (EditText) findViewById(R.id.etGivenNameValue);
    	
    	cityRow = (RelativeLayout)findViewById(R.id.rlEditCity);
    	cityLabel = (TextView) findViewById(R.id.txtCity);
    	cityInput = (EditText) findViewById(R.id.etCityValue);
    	
    	dobRow = (RelativeLayout)findViewById(R.id.rlEditDOB);
    	dobLabel = (TextView) findViewById(R.id.txtDOB);
    	dobInput = (EditText) findViewById(R.id.etDOBValue);
    	
    	emailRow = (RelativeLayout)findViewById(R.id.rlEditEmail);
    	emailLabel = (TextView) findViewById(R.id.txtEmail);
    	emailInput = (EditText) findViewById(R.id.etEmailValue);
    	
    	maleButton = (Button) findViewById(R.id.btMale);
    	femaleButton = (Button) findViewById(R.id.btFemale);
    	studentButton = (Button) findViewById(R.id.btStudent);
    	professionalButton = (Button) findViewById(R.id.btProfessional);
    	alcoholYesButton = (Button) findViewById(R.id.btAlcoholYes);
    	alcoholNoButton = (Button) findViewById(R.id.btAlcoholNo);
    	carYesButton = (Button) findViewById(R.id.btCarYes);
    	carNoButton = (Button) findViewById(R.id.btCarNo);
    	houseYesButton = (Button) findViewById(R.id.btHouseYes);
    	houseNoButton = (Button) findViewById(R.id.btHouseNo);
    	
    	nextButton = (Button) findViewById(R.id.btNext);

        // One instance of each dialog is kept for the activity's life. The isAdded checks in the
        // listeners below can then tell whether it is already showing, so a quick double tap does
        // not add the same fragment twice.
        fragmentManager = getFragmentManager();
        emailDialog = new ValueInputDialog();
        nameDialog = new EditTextDialogFragment();
        regionDialog = new RegionPickerDialog();
        dobDialog = new BirthDateDialog();
        dobDialog.setContext(this);

		// Name field
		OnClickListener nameDialogListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The target field is passed in so that onTextEntered writes the name straight
				// back into givenNameInput. The dialog opens with the current text.
				if (!nameDialog.isAdded()) {
					nameDialog.setCallback(SignUpPersonalDetailsActivity.this);
					nameDialog.setTargetField(givenNameInput);
					nameDialog.setInitialText(givenNameInput.getText().toString());
					nameDialog.setDialogTitle("Enter name");
					nameDialog.show(fragmentManager, "name");
				}
			}
		};
    	// Row, label and input share one listener, so a tap anywhere on the row opens the dialog.
    	givenNameRow.setOnClickListener(nameDialogListener);
		givenNameRow.setClickable(true);
		givenNameInput.setOnClickListener(nameDialogListener);
		givenNameInput.setClickable(true);
		givenNameLabel.setOnClickListener(nameDialogListener);
		givenNameLabel.setClickable(true);
    	
		// Region field
		OnClickListener regionDialogListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!regionDialog.isAdded()) {
					regionDialog.setRegionListener(SignUpPersonalDetailsActivity.this);
					// A previous pick is passed back in only once one has been made.
					if (-1 != selectedRegion) {
						regionDialog.setSelectedRegion(selectedRegion);
					}
					regionDialog.show(fragmentManager, "region");
				}
			}
		};
    	cityRow.setOnClickListener(regionDialogListener);
		cityRow.setClickable(true);
		cityInput.setOnClickListener(regionDialogListener);
		cityInput.setClickable(true);
		cityLabel.setOnClickListener(regionDialogListener);
		cityLabel.setClickable(true);
		
		// DOB field
		OnClickListener dobDialogListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!dobDialog.isAdded()) {
					dobDialog.setListener(SignUpPersonalDetailsActivity.this);
					// A previously picked date seeds the dialog; otherwise it opens on today's
					// date moved back 14 years. Calendar.MONTH counts from 0, so January gives 0
					// and is sent as 1.
					if (!"".equals(dateOfBirth)) {
						dobDialog.setDateFromString(dateOfBirth);
					} else {
						Calendar calendar = Calendar.getInstance();
						calendar.add(Calendar.YEAR, -14);
						dobDialog.setDay(calendar.get(Calendar.DAY_OF_MONTH));
						dobDialog.setMonth(calendar.get(Calendar.MONTH) + 1);
						dobDialog.setYear(calendar.get(Calendar.YEAR));
					}
					dobDialog.show(fragmentManager, "dob");
				}
			}
		};
    	dobRow.setOnClickListener(dobDialogListener);
		dobRow.setClickable(true);
		dobInput.setOnClickListener(dobDialogListener);
		dobInput.setClickable(true);
		dobLabel.setOnClickListener(dobDialogListener);
		dobLabel.setClickable(true);

		// Email field
		OnClickListener emailDialogListener = new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!emailDialog.isAdded()) {
					// The entered address comes back through onSubmit, which fills emailInput.
					emailDialog.setCallback(SignUpPersonalDetailsActivity.this);
					emailDialog.setInitialText(emailInput.getText().toString());
					emailDialog.setTitle("Enter email address");
					emailDialog.show(fragmentManager, "email");
				}
			}
		};
		emailRow.setOnClickListener(emailDialogListener);
		emailRow.setClickable(true);
		emailInput.setOnClickListener(emailDialogListener);
		emailInput.setClickable(true);
		emailLabel.setOnClickListener(emailDialogListener);
		emailLabel.setClickable(true);
		
		Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_PERSONAL_DETAILS"));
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

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// The menu key is consumed so nothing opens.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }

	/**
	 * Gender is kept only in fields here. Unlike the other four questions, it reaches storage only
	 * in nextSignUp.
	 */
	public void clickMaleOn(View view) {
		maleSelected = true;
    	gender = "m";
		genderAnswered = true;
		updateGenderButtons();
	}

	public void clickFemaleOn(View view) {
		maleSelected = false;
    	gender = "f";
		genderAnswered = true;
		updateGenderButtons();
	}

	private void updateGenderButtons() {
        styleChoiceButtons(maleSelected, maleButton, femaleButton, genderAnswered);
    }

	public void clickStudentOn(View view) {
		studentSelected = true;
		studentAnswered = true;
        updateStudentButtons();
	}

	public void clickProfessionalOn(View view) {
		studentSelected = false;
		studentAnswered = true;
        updateStudentButtons();
	}

    /**
     * Writes the answer to the session straight away as well as restyling the pair. The alcohol,
     * car and house handlers below do the same.
     */
    private void updateStudentButtons() {
        session.setStudent(studentSelected);
        styleChoiceButtons(studentSelected, studentButton, professionalButton, studentAnswered);
    }

	public void clickAlcoholYesOn(View view) {
		alcoholSelected = true;
		alcoholAnswered = true;
	    updateAlcoholButtons();
	}

	public void clickAlcoholNoOn(View view) {
		alcoholSelected = false;
		alcoholAnswered = true;
	    updateAlcoholButtons();
	}

    private void updateAlcoholButtons() {
        session.setYesAlcohol(alcoholSelected);
        styleChoiceButtons(alcoholSelected, alcoholYesButton, alcoholNoButton, alcoholAnswered);
    }

	public void clickCarYesOn(View view) {
		carSelected = true;
		carAnswered = true;
        updateCarButtons();
	}

	public void clickCarNoOn(View view) {
		carSelected = false;
		carAnswered = true;
        updateCarButtons();
	}

    private void updateCarButtons() {
        session.setYesCar(carSelected);
        styleChoiceButtons(carSelected, carYesButton, carNoButton, carAnswered);
    }

	public void clickHouseYesOn(View view) {
		houseSelected = true;
		houseAnswered = true;
        updateHouseButtons();
	}

	public void clickHouseNoOn(View view) {
		houseSelected = false;
		houseAnswered = true;
        updateHouseButtons();
	}
	
    private void updateHouseButtons() {
        session.setYesHouse(houseSelected);
        styleChoiceButtons(houseSelected, houseYesButton, houseNoButton, houseAnswered);
    }

    /**
     * answered says whether either button was tapped, and positive picks which of the two buttons
     * shows active. An unanswered question leaves both inactive.
     */
    private void styleChoiceButtons(boolean positive, Button positiveButton, Button negativeButton, boolean answered) {
        if (answered) {
            // The positive button always uses the left-hand drawables and the negative button the
            // right-hand ones.
            if (positive) {
                positiveButton.setTextColor(getResources().getColor(R.color.skinny_button_text_active));
                positiveButton.setBackgroundResource(R.drawable.skinny_button_active_left);
                negativeButton.setBackgroundResource(R.drawable.skinny_button_inactive_right);
                negativeButton.setTextColor(getResources().getColor(R.color.skinny_button_text_inactive));
            } else {
                positiveButton.setTextColor(getResources().getColor(R.color.skinny_button_text_inactive));
                positiveButton.setBackgroundResource(R.drawable.skinny_button_inactive_left);
                negativeButton.setBackgroundResource(R.drawable.skinny_button_active_right);
                negativeButton.setTextColor(getResources().getColor(R.color.skinny_button_text_active));
            }
        } else {
            positiveButton.setTextColor(getResources().getColor(R.color.skinny_button_text_inactive));
            positiveButton.setBackgroundResource(R.drawable.skinny_button_inactive_left);
            negativeButton.setBackgroundResource(R.drawable.skinny_button_inactive_right);
            negativeButton.setTextColor(getResources().getColor(R.color.skinny_button_text_inactive));
        }
    }
	
	/**
	 * Any empty input or unanswered question just shows a toast, and the screen stays as it is.
	 * The stored date of birth is the text shown in dobInput, not dateOfBirth. The stored city is
	 * the index that BucketGlobals.getRegionIndex returns for the displayed region name.
	 */
	public void nextSignUp(View view) {
		if(!givenNameInput.getText().toString().equals("") && !emailInput.getText().toString().equals("") && !cityInput.getText().toString().equals("") && !dobInput.getText().toString().equals("") 
            && genderAnswered && studentAnswered && alcoholAnswered && carAnswered && houseAnswered) {
			RegistrationPrefs userDetails = new RegistrationPrefs(this);
		    // These are new local instances, separate from the session field. The four answers are
		    // written again so that storage matches the buttons at submit time.
		    UserPrefs session = new UserPrefs(this);
            
	    	userDetails.setEmailAddress(emailInput.getText().toString());
            userDetails.setDob(dobInput.getText().toString());
	    	userDetails.setCity(BucketGlobals.getRegionIndex(cityInput
					.getText().toString()));
		    userDetails.setGivenName(givenNameInput.getText().toString());
		    userDetails.setGender(gender);
            
            session.setStudent(studentSelected);
            session.setYesAlcohol(alcoholSelected);
            session.setYesCar(carSelected);
            session.setYesHouse(houseSelected);

			Intent intent = new Intent(this, SignUpInterestsActivity.class);
			// This activity is not finished, so Back from the interests step returns to this
			// screen.
			startActivity(intent);
		} else {
			BucketGlobals.logVerbose(tag, "User did not enter enough information.");
			showToast("More information needs to be provided");
		}
	
	}

	private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Keeps the toIsoDate form for reopening the dialog and shows the toDisplayDate form of that
	 * value in the input.
	 */
	@Override
	public void onDateSelected(String date) {
		dateOfBirth = BucketGlobals.toIsoDate(date);
		dobInput.setText(BucketGlobals.toDisplayDate(dateOfBirth));
	}

	/**
	 * The position is kept for reopening the picker. The field shows the region's name, which
	 * nextSignUp maps back to an index.
	 */
	@Override
	public void onRegionSelected(int region) {
		selectedRegion = region;
		cityInput.setText(BucketGlobals.getRegionName(region));
	}

	@Override
	public void onSubmit(String value) {
		emailInput.setText(value);
	}

	/**
	 * Called by the name dialog. A null target field is ignored.
	 */
	@Override
	public void onTextEntered(String value, EditText targetField) {
		if (targetField != null) {
			targetField.setText(value);
		}
	}

}
