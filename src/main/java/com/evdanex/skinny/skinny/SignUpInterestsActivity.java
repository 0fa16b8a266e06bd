/*
 * Shows the sign-up list of interest categories and runs the two server calls that finish
 * registration. All 28 items start checked and four are locked. finishSignUp counts the checked
 * items and, if there are enough, shows a spinner and sends an OemRegister request through
 * BucketWebDataTask. Both replies come back through onValue, told apart by the JSON "type" field.
 * A successful OemRegister stores the user id and leads to storeInterests, which sends
 * OemSetUserInterests; a successful reply to that marks the session logged in and opens the demo
 * screen.
 */
package com.evdanex.skinny.skinny;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

public class SignUpInterestsActivity extends BaseActivity implements ValueCallback {
    
    private final String tag = "SignUpInterestsActivity";
    
    RegistrationPrefs userDetails;
    UserPrefs session;
    
    /**
     * Created in showProgress before any request is sent. onValue dismisses it on every path, so
     * onValue relies on showProgress having run first.
     */
    ProgressDialog progressDialog;
    
    ListView interestList;
    ArrayAdapter<InterestItem> adapter;
    ArrayList<InterestItem> interests;
    Button nextButton;
    /**
     * Set in finishSignUp and read again by saveInterests after the register reply. A value of 28
     * means every item was checked.
     */
    int selectedCount;
    
    public SignUpInterestsActivity() {
        session = new UserPrefs(this);
        userDetails = new RegistrationPrefs(this);
        interests = new ArrayList<InterestItem>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.skinny_signup_interests);

        // Set the list items
        loadCategories();
        
        interestList = (ListView)findViewById(R.id.lvInterestList);
        
        // The list is filled before the adapter is built, so the adapter starts with all 28 items.
        adapter = new InterestAdapter(this, interests);
        interestList.setAdapter(adapter);

        nextButton = (Button)findViewById(R.id.btNext);
        
        Adjust.trackEvent(new AdjustEvent("ADJUST_EVENT_TOKEN_INTERESTS"));
    }
    
    /**
     * The numbers are the ids sent to the server, not list positions, so the display order here
     * does not follow id order.
     */
    private void loadCategories() {
        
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
     * Every item starts checked, so the list opens with all 28 selected. The mandatory argument
     * only sets the locked flag.
     */
    private void addInterest(String name, int id, boolean mandatory) {
    	InterestItem item = new InterestItem();
    	item.label = name;
    	item.itemId = id;
    	item.checked = true;
    	item.locked = mandatory;
    	interests.add(item);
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
    	// The menu key is consumed so nothing opens. Every other key gets the default handling.
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
    		return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
    
    /**
     * Next is disabled first so a second tap cannot start another request while one is running,
     * and each failure path re-enables it. Example: the four locked items plus two more give
     * selectedCount 6, and 6 - 4 = 2 fails the test. Seven checked is the smallest count that
     * passes.
     */
    public void finishSignUp(View view) {
        nextButton.setEnabled(false);
        selectedCount = countSelected(((InterestAdapter)adapter).getItems());
        // Passes only when at least 3 are selected besides the 4 mandatory items.
        if ((selectedCount - 4) > 2) {
            showProgress();
            submitRegistration();
        } else {
            showToast("Must select at least 3 additional categories");
            nextButton.setEnabled(true);
        }
    }

    /**
     * Counts every checked item, locked ones included, which is why finishSignUp subtracts four.
     */
    private int countSelected(ArrayList<InterestItem> items) {
        int result = 0;
        Iterator<InterestItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            InterestItem item = iterator.next();
            if (item.checked) result++;
        }
        return result;
    }
    
    /**
     * When interestCount is 28, meaning every item is checked, the fixed value "50" replaces the
     * id list. Otherwise the ids of checked items are joined, each followed by a comma: checked
     * ids 29, 3, 1, 19, 2, 4 and 5 give "29,3,1,19,2,4,5,". The session keeps that trailing comma.
     * Only the copy sent to the server has it cut off, giving "29,3,1,19,2,4,5".
     */
    private void storeInterests(ArrayList<InterestItem> allInterests, int interestCount) {
        String categories = "";
        if(interestCount == 28) {
            categories = "50";
            BucketGlobals.logVerbose(tag, "storeInterests: 50");
        } else {
            for (int i = 0; i < allInterests.size(); i++) {
                if (allInterests.get(i).checked == true) {
                    BucketGlobals.logVerbose(tag, "allInterests[" + String.valueOf(i) + "]: " + String.valueOf(allInterests.get(i).itemId));
                    categories += String.valueOf(allInterests.get(i).itemId)+",";
                }
            }            
        }
        session.setInterests(categories);
        // The cut is skipped for "50", which has no trailing comma to remove.
        if (interestCount != 28) categories = categories.substring(0, categories.length() - 1);
        submitInterests(categories);
    }
    
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}
    
    /**
     * Sends the saved registration details as query parameters of an OemRegister request. The
     * reply arrives in onValue because this activity is the task's listener. The four yes/no
     * answers go through toYesNo as "y" or "n", and productid is always 1.
     */
    private void submitRegistration() {
    
    	URL serverURL = null;
    	try {
    		serverURL = new URL("https://" + session.getServerDomainAddress() + ":" + session.getServerPort() + "/BucketServer/OemRegister?email=" + 
    			BucketGlobals.urlEncode(userDetails.getEmailAddress()) + "&mobile=" + 
    			BucketGlobals.urlEncode(session.getMobile()) + "&givenname=" + 
    			BucketGlobals.urlEncode(userDetails.getGivenName()) + "&city=" + 
    			userDetails.getCity() + "&gender=" +
    			BucketGlobals.urlEncode(userDetails.getGender()) + "&dob=" +
    			BucketGlobals.toIsoDate(userDetails.getDob()) + "&verificationcode=" +
    			BucketGlobals.urlEncode(userDetails.getVerificationCode()) + "&student=" +
    			toYesNo(session.isStudent()) +  "&alcohol=" +
    			toYesNo(session.isYesAlcohol()) +  "&car=" +
    			toYesNo(session.isYesCar()) +  "&house=" +
    			toYesNo(session.isYesHouse()) + "&uniqueidentifier=" + 
    			session.getUniqueIdentifier() + "&productid=" +
    			String.valueOf(1));
    		// The query carries the verification code and identifier, so only the path is logged
    		BucketGlobals.logVerbose(tag, "url: " + serverURL.getPath());
    	} catch (MalformedURLException e) {
    		BucketGlobals.logError(e);
    	}
    
    	BucketWebDataTask webTask = new BucketWebDataTask(this);
    	webTask.setListener(this);
    	webTask.execute(new URL[] {serverURL});
    
    }
    
    private String toYesNo(boolean value) {
        return value ? "y" : "n";
    }
    
    /**
     * Sends the comma-separated ids together with the unique identifier as the hash parameter.
     * onValue handles the OemSetUserInterests reply.
     */
    private void submitInterests(String interestList) {
    
        String mobileNumber = session.getMobile();
        URL serverURL = null;
    
        try {
            serverURL = new URL("https://" + session.getServerDomainAddress() + ":" + session.getServerPort() + "/BucketServer/OemSetUserInterests?mobile=" + mobileNumber + "&hash=" + session.getUniqueIdentifier() + "&categories=" + interestList);
        } catch (MalformedURLException e) {
        	BucketGlobals.logError(e);
        }
    
        BucketWebDataTask webTask = new BucketWebDataTask(this);
        webTask.setListener(this);
        webTask.execute(new URL[] {serverURL});
    
    }

    private void showProgress() {
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	progressDialog.setMessage("Registering your details");
    	progressDialog.show();
    }

    /**
     * Runs only after a successful OemRegister reply. It reads the adapter's current items
     * together with the count saved by finishSignUp.
     */
    private void saveInterests() {
        storeInterests(((InterestAdapter)adapter).getItems(), selectedCount);
    }

    /**
     * A null value dismisses the spinner and re-enables Next without a message. A failed
     * OemRegister shows its own message when "already_registered" is "true". Any exception from
     * parsing or from a missing key lands in the final catch, which shows the generic failure
     * message.
     */
    @Override
    public void onValue(String valueJSON) {
    	BucketGlobals.logVerbose(tag, valueJSON);
    	if (valueJSON != null) {
    		try {
    			JSONObject jsonObject = new JSONObject(valueJSON);
    			String response = jsonObject.getString("type");
    			if (response.equals("OemRegister")) {
    				if (jsonObject.getString("result").equals("true")) {
    					// The user id is stored before saveInterests so that the registered event
    					// sent later can read it back from the session.
    					session.setUserId(jsonObject.getString("user_id"));
    					saveInterests();
    				} else {
    					if (jsonObject.getString("already_registered").equals("true")) {
    						progressDialog.dismiss();
    						showToast("This number is already registered");
    						nextButton.setEnabled(true);
    					} else {
    						progressDialog.dismiss();
    						showToast("Registration failed. Please try again later. We apologise for the inconvenience.");
    						nextButton.setEnabled(true);
    					}
    				}
    			}
                if (response.equals("OemSetUserInterests")) {
                    if (jsonObject.getString("result").equals("true")) {
                    	// On success, Next is not re-enabled, because openDemo finishes this
                    	// activity.
                    	AdjustEvent registerEvent = new AdjustEvent("ADJUST_EVENT_TOKEN_REGISTERED");
                    	registerEvent.addCallbackParameter("user_id", session.getUserId());
                    	Adjust.trackEvent(registerEvent);
                        session.setLoggedIn(true);
                        session.setAtVerificationScreen(false);
                        userDetails.setDemoCurrentlyActive(true);
                        progressDialog.dismiss();
                        openDemo();
                    } else {
                        showToast("Registration failed. Please try again later. We apologise for the inconvenience.");
                        nextButton.setEnabled(true);
                        progressDialog.dismiss();
                    }
                }
    		} catch (Exception e) {
                BucketGlobals.logError(e);
                progressDialog.dismiss();
                showToast("Registration failed. Please try again later. We apologise for the inconvenience.");
                nextButton.setEnabled(true);
            }
    	} else {
    		progressDialog.dismiss();
    		nextButton.setEnabled(true);
    	}
    }


    /**
     * Opens the demo screen with the CLEAR_TOP and CLEAR_TASK flags, then finishes this activity
     * so that it leaves the back stack.
     */
    private void openDemo() {
        Intent intent = new Intent(this, SkinnyDemoActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
        finish();
    }

}
