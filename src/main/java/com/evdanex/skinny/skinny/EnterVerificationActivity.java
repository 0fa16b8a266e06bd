/*
 * Runs the verification-code step of sign-up. The user types a code and ticks a terms checkbox,
 * and continueRegistration sends both to the server through a BucketWebDataTask whose JSON reply
 * comes back to onValue. onValue handles two reply types on the one callback. A verification reply
 * stores the session, then either opens sign-up for a new user or, for an existing user, sends a
 * second request for the user's details. A details reply copies the profile into RegistrationPrefs
 * and UserPrefs and opens the wallet. The spinner shown before the first request is dismissed at
 * the end of onValue, and showTerms fills and shows a paged terms dialog.
 */
package com.evdanex.skinny.skinny;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.SimpleTextDialog;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

/**
 * Implements ValueCallback so that each BucketWebDataTask started here reports back through
 * onValue; both requests share this one listener, so replies are told apart only by their "type"
 * field.
 */
public class EnterVerificationActivity extends  BaseActivity implements ValueCallback {
    /**
     * Passed as the tag when each raw reply is logged in onValue.
     */
    final String logTag = "EnterNumberActivity";
    EditText verificationCodeInput;
    ImageView warningIcon;
    ProgressDialog progressDialog;
    /**
     * Read to build both request URLs (domain, port, mobile, session identifier) and written as
     * replies arrive (login flag, user id, profile flags).
     */
    UserPrefs sessionStore;
    FragmentManager fragmentManager;
    SimpleTextDialog termsDialog;
    CheckBox termsCheckBox;
    TextView termsText;
    /**
     * Receives the verified code and, for existing users, the profile fields returned by the
     * details request.
     */
    RegistrationPrefs registrationPrefs;
    /**
     * Filled from the "mobile_number" intent extra and stored into sessionStore only on the
     * new-user path; it stays null when the activity starts without extras, and the verification
     * URL uses the stored mobile rather than this field.
     */
    private String mobileNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);
        // Before Honeycomb the title bar is removed, and requestWindowFeature has to run before
        // setContentView or the platform throws.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        setContentView(R.layout.skinny_enter_verification);
        verificationCodeInput = (EditText)findViewById(R.id.etVerificationCode);
        warningIcon = (ImageView)findViewById(R.id.imgVerificationCodeWarning);
        termsCheckBox = (CheckBox)findViewById(R.id.checkTerms);
        termsText = (TextView)findViewById(R.id.checkTermsText);
        // Html.fromHtml turns the markup into styled text, so the second line shows underlined
        // under the first.
        termsText.setText(Html.fromHtml("I accept Fernway Perks"+"<br><u>Terms of Use</u>"));

        Bundle intentExtras = getIntent().getExtras();
        if(intentExtras != null) {
            //Fetch the given mobile number
            mobileNumber = intentExtras.getString("mobile_number");
        }

        //Save the state that we are at this screen
        sessionStore = new UserPrefs(this);
        registrationPrefs = new RegistrationPrefs(this);
        // Version 17 here matches the apk_version sent in the verification URL; the flag records
        // that the user has reached this screen.
        sessionStore.setKnownAppVersion(17);
        sessionStore.setAtVerificationScreen(true);
        fragmentManager = getFragmentManager();
        // One dialog object is created per activity and reused by every showTerms call.
        termsDialog = new SimpleTextDialog();

        final ScrollView mainScrollView = (ScrollView) findViewById(R.id.sv_skinny_enter_verification);

        // The listener fires on every layout pass. heightDiff is the root view height minus the
        // scroll view height; for example a 1920-pixel root around a 1100-pixel scroll view gives
        // 820, above 100, so the view scrolls to its bottom to keep the lower part of the form
        // visible, while a difference of 100 or less scrolls back to the top.
        mainScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                int heightDiff = mainScrollView.getRootView().getHeight() - mainScrollView.getHeight();
                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                    mainScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                } else {
                    mainScrollView.fullScroll(ScrollView.FOCUS_UP);
                }
            }
        });

        // Reports an analytics event through the Adjust SDK each time this activity is created.
        com.adjust.sdk.Adjust.trackEvent(new com.adjust.sdk.AdjustEvent("m9o6ed"));

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Adjust.onResume and the Adjust.onPause call in onPause are paired with the activity
        // lifecycle so the SDK can track sessions.
        com.adjust.sdk.Adjust.onResume();

    }

    //Consume the menu key
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the menu key as handled, so no options menu opens; every other key,
        // such as Back, keeps the default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Counterpart of the Adjust.onResume call in onResume.
     */
    protected void onPause() {
        super.onPause();

        com.adjust.sdk.Adjust.onPause();

    }

    /**
     * Public with a single View parameter, the shape of a click handler. Connectivity is checked
     * first, and with no connection only a toast appears. Otherwise the code and the terms
     * checkbox are both checked, each failing check showing its own toast, so an empty code with
     * unticked terms shows two toasts. The request is sent only when both pass.
     */
    public void continueRegistration(View v) {
        ConnectivityChecker cm = new ConnectivityChecker(this);
        if(!cm.isConnected()) {
            showToast("Please make sure you are connected to internet.");

        } else {
            String code = verificationCodeInput.getText().toString();
            if (!isCodeValid(code) || !isTermsAccepted()) {
                if(!isCodeValid(code)) {
                    // Only a bad code reveals the warning icon; unticked terms produce a toast
                    // alone.
                    setWarningVisible(true);
                    showToast("Enter valid verification codes.");
                }
                if(!isTermsAccepted()) {
                    showToast("Terms of Use need to be accepted before continuing");
                }
            } else {
                //Check with server
                String urlAddress = "https://" + sessionStore.getServerDomainAddress() + ":"
                        + sessionStore.getServerPort() + "/BucketServer/"
                        + "OemCheckVerificationCode?mobile=" + sessionStore.getMobile()
                        + "&productid=" + String.valueOf(1)
                        + "&code=" + code
                        +  "&apk_version=17";
                URL url = null;
                // A MalformedURLException is logged here and url keeps its initial null.
                try {
                    url = new URL(urlAddress);
                } catch (MalformedURLException e) {
                    BucketGlobals.logError(e);
                }
                // The listener is set before execute so the reply is delivered to onValue on this
                // activity.
                BucketWebDataTask task = new BucketWebDataTask(this);
                task.setListener(this);
                task.execute(url);

                //Show progress while the request is running
                showProgressDialog();
            }
        }
    }

    /**
     * A new dialog is built on each call and kept in progressDialog, which onValue dismisses; each
     * verification attempt replaces the previous reference.
     */
    private void showProgressDialog(){
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Checking verification code");
        progressDialog.show();
    }

    /**
     * INVISIBLE rather than GONE keeps the icon's space in the layout, so the surrounding views do
     * not shift when it appears.
     */
    private void setWarningVisible(boolean isVisible) {
        if (isVisible) {
            warningIcon.setVisibility(View.VISIBLE);
        } else {
            warningIcon.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Outside debug mode a code is valid when it is neither null nor empty, so any text, even " "
     * or "0", passes and the server decides whether it is right. With BucketGlobals.debugEnabled
     * set, every code passes, including an empty one.
     */
    private boolean isCodeValid(String code) {
        boolean isValid = !TextUtils.isEmpty(code);
        if(!BucketGlobals.debugEnabled){
            return isValid;
        } else {
            return true;
        }
    }

    /**
     * Used for new users. FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing instance of
     * the target in the task, and finish removes this screen so Back does not return to code
     * entry.
     */
    private void openSignUp() {
        Intent i = new Intent(this, SignUpPersonalDetailsActivity.class);
        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(i);
        finish();
    }

    /**
     * Used for existing users once their details are saved; the flag and finish have the same
     * effect as in openSignUp.
     */
    private void openWallet() {
        Intent i = new Intent(this, WalletActivity.class);
        i.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
        startActivity(i);
        finish();
    }

    /**
     * Called with the body of either request. When json is null, parsing is skipped,
     * codeCheckReplyReceived stays false, and the call only dismisses the spinner, with no
     * message. The locals carry what the verification reply yields out of the try block into the
     * branch after it.
     */
    @Override
    public void onValue(String json) {
        boolean existingUser = false;
        String result = "";
        String uniqueIdentifier = "";
        boolean codeCheckReplyReceived = false;
        if(json != null) {
            BucketGlobals.logVerbose(logTag, json);
            try {
                JSONObject jsonReply = new JSONObject(json);
                String reply = jsonReply.getString("type");
                // Marks a verification reply and keeps its result text for the outcome branch
                // after the try.
                if(reply.equals("OemCheckVerificationCode")) {
                    codeCheckReplyReceived = true;
                    result = jsonReply.getString("result");
                    //Check that the given number and code were approved
                    if(Boolean.parseBoolean(result)) {
                        // The session field is optional; when it is absent uniqueIdentifier stays
                        // an empty string, and that is what gets stored later.
                        if(jsonReply.has("session")){
                            uniqueIdentifier = jsonReply.getString("session");
                        }
                        // existing_user must be present once the result is true; if it is missing,
                        // getString throws JSONException, which the catch below logs and reports
                        // with a toast.
                        existingUser = jsonReply.getString("existing_user").equals("true");
                        if (existingUser) {
                            //The user id is saved only for existing users
                            sessionStore.setUserId(jsonReply.getString("user_id"));
                        }
                        // The code is read from the field when the reply arrives, so it is the
                        // field's current text, not necessarily the text that was sent.
                        String verificationCode = verificationCodeInput.getText().toString();
                        registrationPrefs.setVerificationCode(verificationCode);
                    }
                }

                // The reply to fetchUserDetails. It is checked separately from the verification
                // type, so one onValue serves both requests, and nothing is saved unless result is
                // exactly "true".
                if(reply.equals("OemGetUserDetails")) {
                    if(jsonReply.getString("result").equals("true")) {
                        // Fields are written one at a time, so a missing key part-way leaves the
                        // earlier fields saved and skips opening the wallet.
                        registrationPrefs.setGivenName(jsonReply.getString("given_name"));
                        registrationPrefs.setEmailAddress(jsonReply.getString("email"));
                        registrationPrefs.setGender(jsonReply.getString("gender"));
                        // getInt accepts a JSON number or a numeric string such as "5"; any other
                        // value throws and lands in the catch.
                        registrationPrefs.setCity(jsonReply.getInt("region"));
                        registrationPrefs.setDob(jsonReply.getString("birth"));
                        // Each flag is true only for exactly "y"; "Y", "n" or any other text
                        // stores false.
                        sessionStore.setStudent(jsonReply.getString("student").equals("y"));
                        sessionStore.setYesAlcohol(jsonReply.getString("alcohol").equals("y"));
                        sessionStore.setYesCar(jsonReply.getString("car").equals("y"));
                        sessionStore.setYesHouse(jsonReply.getString("house").equals("y"));
                        // A second analytics event is reported just before the wallet opens.
                        com.adjust.sdk.AdjustEvent adjustEvent = new com.adjust.sdk.AdjustEvent("fwrpfw");
                        com.adjust.sdk.Adjust.trackEvent(adjustEvent);
                        openWallet();
                    }
                }



            } catch (Exception e) {
                // Any JSON parse error or missing key ends here. The outcome branch below still
                // runs with whatever flags were set before the failure.
                BucketGlobals.logError(e);
                showToast("Checking verification code failed. Please try again later. We apologise for the inconvenience.");
            }
        }
        // Only the verification reply sets codeCheckReplyReceived, so a user-details reply never
        // reaches this branch. Only the exact string "false" counts as a rejected code here.
        if (codeCheckReplyReceived) {
            // A verification reply with a result other than exactly "false" continues to the
            // existing-user or new-user steps.
            if(result.equals("false")) {
                showToast("Verification code incorrect, try again");
            } else {
                //If the user does not have an account stored into the database
                //we can open registration dialog
                if (existingUser) {
                    //Existing user: store the session and fetch the user details
                    sessionStore.setLoggedIn(true); //Now the user is pretty much logged in
                    // fetchUserDetails reads the unique identifier back as its hash parameter, so
                    // it has to be stored before that call; the reply re-enters onValue as the
                    // details type.
                    sessionStore.setUniqueIdentifier(uniqueIdentifier);
                    fetchUserDetails();

                } else {
                    //Store the given number for later use
                    sessionStore.setMobile(mobileNumber);
                    //Store the received session and start the registration for a new user
                    sessionStore.setUniqueIdentifier(uniqueIdentifier);
                    // The mobile and identifier are stored before openSignUp, which finishes this
                    // activity.
                    openSignUp();
                }
            }
        }
        // Runs for both reply types; progressDialog was created by showProgressDialog before the
        // first request.
        progressDialog.dismiss();
    }

    /**
     * Reads the checkbox at each call, so continueRegistration sees its state at the moment of the
     * tap.
     */
    private boolean isTermsAccepted(){
        return termsCheckBox.isChecked();
    }

    /**
     * Sends the second request for an existing user. The URL uses the stored mobile and the
     * session identifier as hash, for example ...OemGetUserDetails?mobile=0211&hash=abc; the reply
     * arrives in onValue with type "OemGetUserDetails".
     */
    private void fetchUserDetails() {
        URL url = null;
        try {
            url = new URL("https://" + sessionStore.getServerDomainAddress() + ":"
                    + sessionStore.getServerPort() + "/BucketServer/"
                    + "OemGetUserDetails?mobile=" + sessionStore.getMobile()
                    + "&hash=" + sessionStore.getUniqueIdentifier());
        } catch (MalformedURLException e) {
            // On a malformed address the error is logged and url stays null.
            BucketGlobals.logError(e);
        }
        // Same listener setup as the verification request, so the details reply also lands in
        // onValue.
        BucketWebDataTask task = new BucketWebDataTask(this);
        task.setListener(this);
        task.execute(url);

    }

    private void showToast(String message) {
        // Uses the short duration; several calls in a row, as when both checks fail, show their
        // toasts one after another.
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * isAdded stops a second tap from showing the same fragment again while it is already shown,
     * since adding an already-added fragment throws IllegalStateException.
     */
    public void showTerms(View view) {
        if(!termsDialog.isAdded()) {
            termsDialog.setTitle("Fernway Perks Terms of Use");
            // The dialog object is reused across taps, so its pages are cleared before they are
            // added again.
            termsDialog.clearPages();

            // Pages are added in display order, and each string carries HTML tags such as h3
            // headings and br breaks.
            termsDialog.addPage("<h3>Fernway Perks – Terms of Use</h3>\n" +
                    "<h3>VERSION 2.0</h3>\n" +
                    "The website located at fernway.example/perks (the \"Site\") and the Fernway Perks Android application are intellectual property belonging to Fernway Telecom division of Ridgeline Networks Group (Fernway) and/or Tallboard Adworks Co (\u0093Fernway Perks\", \"us\", \"our\", and \"we\"). Fernway and/or Tallboard Adworks Co provide a mobile application (the \"App\", and collectively with the Site and all services provided through the Site and App, the \"Services\") that allows businesses to deliver advertisements and content to the App user's smartphone or tablet lock screen (\"Advertisement\") and compensates users with minutes or data (the \u0093Rewards\u0094). Advertisements are defined as either Premium Advertisements or Pop-Up Advertisements, with each classification of Advertisement subject to specific conditions, as specified in section 3. Certain features of the Services, may be subject to additional guidelines, terms, or rules, which will be posted on the Service in connection with such features. All such additional terms, guidelines, and rules are incorporated by reference into this Agreement.\n" +
                    "<br>These Terms of Use, together with the Fernway Perks FAQs and the Fernway Customer Terms apply to your use of the Fernway Perks App (the “Agreement”).  These Terms of Use will prevail to the extent they are inconsistent with the Fernway Perks FAQs and the Fernway Customer Terms.\n" +
                    "<br>You must be at least 14 years old to access or use the Site, the APP or the Services.\n" +
                    "<br>");

            termsDialog.addPage("<br><h3>ACCOUNTS</h3>" +
                    "1. Account Creation. In order to use certain features of the Site and the App (e.g., to use the Services), you must register for an account with Fernway and/or Tallboard Adworks Co (“Fernway Perks Account\") and provide certain information about yourself as prompted by the applicable registration form. All required registration information you submit must be truthful and accurate and it is your responsibility to keep your information up to date. You may delete your Fernway Perks Account at any time, for any reason, by emailing support@tallboard.example.\n" +
                    "<br>" +
                    "2. Account Responsibilities. You are responsible for maintaining the confidentiality of your Fernway Perks Account information and are fully responsible for all activities that occur under your Fernway Perks Account. You agree to immediately notify Fernway and/or Tallboard Adworks Co of any unauthorized use, or suspected unauthorized use of your Fernway Perks Account or any other breach of security.\n" +
                    "<br>");

            termsDialog.addPage("3. Account Limitations. We do not allow users to create multiple accounts using a single device. An individual who creates multiple accounts to earn more minutes or data using the is considered to have breached Fernway Perks’ Terms of Use, and Fernway Perks has the right to shut down his or her account. The Services are only available for use in New Zealand. All usage outside of New Zealand is not eligible to redeem the Rewards.  Fernway Perks is available to consumers on Fernway Telecom Combos or Standard Rates only Not available for data only customers.\n" +
                    "<br>" +
                    "4. Advertisements on your lock screen. When you download the App, the Services will display Advertisements on the lock screen of your mobile phone. By moving the orange ring symbol in the engagement (left) or unlock (right) direction, you will engage with the advertising or unlock your phone, respectively. Any Rewards earned from the Services are held as pending until you’ve been actively using the App for 30 days. When the Rewards have been earned, the user’s Fernway Perks Wallet balance will be updated to start at day one. Some of the Advertisements may be subject to additional terms. There are mainly two kinds of ads you will receive. Some ads will appear on your lock screen for 30 minute slots and fill up the whole screen (Premium Ads). Other ads will appear sporadically and may disappear after you’ve unlocked your phone or engaged with the ad and they will only fill parts of your lock screen (Pop-Up Ads). The determination of which Advertisements you will see will be made entirely by us and the interests you have selected within the App will not influence the kinds of Pop-Up Ads you will receive, however your selected interests will apply for Premium Ads.\n" +
                    "<br>");

            termsDialog.addPage("5. Redeeming the Rewards. After 30 days of actively using the App, the Rewards you have selected at that time (either minutes or data) will be applied to your Fernway Telecom account. The amount of data or minutes earned may change from time to time, any changes will be posted the Site.\n" +
                    "<br>" +
                    "6. Closing Your Account. If you elect to delete your Fernway Perks Account and you have accrued the Rewards for less than 30 days, the Rewards you have accumulated will expire immediately.\n" +
                    "<br>" +
                    "7. Inactivity. If you have no data available on you Fernway Telecom account and are not receiving Advertisements, we may consider you inactive and pause the daily accumulation of the Rewards. If you sign out of the App by deleting the App from your phone, you may log back in by entering your Fernway Telecom phone number and your accrued Rewards may be carried over from the last time you were logged in. We value your continued participation in our Service. If, however, your Fernway Perks Account is inactive for an extended period of time, we may remit the value of the Rewards in your Fernway Perks Account.  But we will try to get in contact with you before doing so.\n" +
                    "<br>" +
                    "8. Privacy. We respect your privacy and we will not pass on your personal details to third parties without your permission or if required to do so by law. However we may share the collectively accumulated data from all users around engagement with the Services with third parties.  The Fernway Customer Terms set out our commitments to you regarding collecting, holding and using information about you and your rights to access that information.\n" +
                    "<br>");

            termsDialog.addPage("<br><h3>LICENSE and RESTRICTIONS</h3>" +
                    "1. License. Subject to the terms of this Agreement, Fernway and/or Tallboard Adworks Co grants you a non-transferable, non-exclusive, license to use the Services for your personal, non-commercial use.\n" +
                    "<br>" +
                    "2. Certain Restrictions. We reserve the right to restrict access to the Services in any way, including the right to limit the number and type of Advertisements that are delivered to you through the Services. In addition, the rights granted to you in this Agreement are subject to the following restrictions: (a) you will not license, sell, rent, lease, transfer, assign, distribute, host, or otherwise commercially exploit the Services; (b) you will not modify, make derivative works of, disassemble, reverse compile or reverse engineer any part of the Services; (c) you will not access the Services in order to build a similar or competitive service; and (d) except as expressly stated herein, no part of the Services may be copied, reproduced, distributed, republished, downloaded, displayed, posted or transmitted in any form or by any means. Any future release, update, or other addition to functionality of the Services will be subject to the terms of this Agreement. All copyright and other proprietary notices on any Services content may not be removed, obscured or modified.\n" +
                    "<br>" +
                    "3. No Support or Maintenance. You acknowledge and agree that Fernway and/or Tallboard Adworks Co will have no obligation to provide you with any support or maintenance in connection with the Services.\n" +
                    "<br>");

            termsDialog.addPage("<br><h3>USER INFORMATION</h3>" +
                    "1. User Information. \"User Information\" means any and all information that a user submits to, or uses with, the Services (e.g., content in the user's profile). You are solely responsible for your User Information.\n" +
                    "<br>" +
                    "2. Acceptable Use Policy. The following sets forth Fernway and/or Tallboard Adworks Co.’s \"Acceptable Use Policy\": (a) You agree not to use the Services to collect, upload, transmit, display, or distribute any User Information (i) that violates any third-party right, including any copyright, trademark, patent, trade secret, moral right, privacy right, right of publicity, or any other intellectual property or proprietary right; (ii) that is unlawful, harassing, abusive, tortious, threatening, harmful, invasive of another's privacy, vulgar, defamatory, false, intentionally misleading, trade libellous, pornographic, obscene, patently offensive, promotes racism, bigotry, hatred, or physical harm of any kind against any group or individual or is otherwise objectionable; (iii) that is harmful to minors in any way; or (iv) that is in violation of any law, regulation, or obligations or restrictions imposed by any third party. (b) In addition, you agree not to use the Services to: (i) upload, transmit, or distribute any computer viruses, worms, or any software intended to damage or alter a computer system or data; (ii) send unsolicited or unauthorized advertising, promotional materials, junk mail, spam, chain letters, pyramid schemes, or any other form of duplicative or unsolicited messages, whether commercial or otherwise; (iii) harvest, collect, gather or assemble information or data regarding other users, including e-mail addresses, without their consent; (iv) interfere with, disrupt, or create an undue burden on servers or networks connected to the Services or violate the regulations, policies or procedures of such networks; (v) attempt to gain unauthorized access to the Services, other computer systems or networks connected to or used together with the Services, through password mining or other means; (vi) harass or interfere with another user's use and enjoyment of the Services; or (vii) introduce software or automated agents or scripts to the Services so as to produce multiple accounts, generate automated searches, requests and queries, or to strip, scrape, or mine data from the Services (except that we grant the operators of public search engines revocable permission to use spiders to copy materials from the Site for the sole purpose of and solely to the extent necessary for creating publicly available searchable indices of the materials, but not caches or archives of such materials).\n" +
                    "<br>" +
                    "3. Moderation. We reserve the right (but have no obligation) to review any User Information, investigate, and/or take appropriate action if you violate the Acceptable Use Policy or any other provision of this Agreement. Such acts may include removing or modifying your User Information, terminating your Fernway and/or Tallboard Adworks Co Account.\n" +
                    "<br>");

            termsDialog.addPage("5. Feedback: You may provide Fernway and/or Tallboard Adworks Co any feedback or suggestions regarding the Services (\"Feedback\"). Fernway and/or Tallboard Adworks Co will treat any Feedback you provide to Fernway and/or Tallboard Adworks Co as confidential.\n" +
                    "<br>" +
                    "6. Third Party Sites & Advertisements. The Services, including the App, may contain Advertisements and contain links and / or opportunities to exchange The Rewards for goods offered through third party websites and services (collectively, \"Advertisements and Third Party Sites\"). Such Advertisements and Third Party Sites are not under the control of Fernway and/or Tallboard Adworks Co and Fernway and/or Tallboard Adworks Co is not responsible for any Advertisements, Third Party Sites or any products or services promoted or purchases made in or on the Advertisements and Third Party Sites. Fernway and/or Tallboard Adworks Co provides these Advertisements and access to Third Party Sites only as a convenience and does not warrant or make any representations with respect to the Advertisements and Third Party Sites. You use all the Advertisements and Third Party Sites, and the products and services promoted in or on the Advertisements and Third Party Sites at your own risk. When you link to a Third Party Site, the applicable third party's terms and policies apply, including the third party's privacy and data gathering practices. You should make whatever investigation you feel necessary or appropriate before proceeding with any transaction in connection with such Advertisements and Third Party Sites. Fernway and/or Tallboard Adworks Co is not responsible or liable for any purchases, data, information or services offered through any Third Party Sites using The Rewards earned through the App, or for any delays, interruptions or errors in the provision of such purchases, data, information or services offered through Third Party Sites. The applicable Third Party’s terms and policies apply to all purchases.\n" +
                    "<br>");

            termsDialog.addPage("7. Other Users. Each user is solely responsible for any and all of its User Information. Because we do not control User Information, you acknowledge and agree that we are not responsible for any User Information and we make no guarantees regarding the accuracy, currency, suitability, or quality of any User Information, and we assume no responsibility for any User Information. Your interactions with other Service users are solely between you and such user. You agree that Fernway and/or Tallboard Adworks Co will not be responsible for any loss or damage incurred as the result of any such interactions. If there is a dispute between you and any Site or Service user, we are under no obligation to become involved.\n" +
                    "<br>");

            termsDialog.addPage("11. SUSPENSION AND TERMINATION. Subject to this Section, this Agreement will remain in full force and effect while you use the Services. We may (a) suspend your rights to use the Services (including your Fernway and/or Tallboard Adworks Co Account) or (b) terminate this Agreement, at any time for any reason, including for any use of the Services in violation of this Agreement.   We will always try to give you prior notice of any suspension or termination.  Upon termination of this Agreement, your Fernway and/or Tallboard Adworks Co Account and right to access and use the Services will terminate immediately. You understand that any termination of your Fernway and/or Tallboard Adworks Co Account involves deletion of your User Information from our live databases.\n" +
                    "<br>" +
                    "13. Contact Information: perks@fernway.example" +
                    "<br>");

            // The fragment is shown under the tag "terms" through the activity's FragmentManager.
            termsDialog.show(fragmentManager, "terms");
        }
    }
}
