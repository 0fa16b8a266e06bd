/*
 * Collects a mobile number, normalises it to start with country code 64, and asks the server to
 * text a verification code to it. continueRegistration checks connectivity and the number, builds
 * the OemSendVerify request and runs a BucketWebDataTask with this activity as its listener, while
 * the button is disabled and a spinner is shown. The reply arrives in onValue, which dismisses
 * that spinner. It then either stores the number and moves on to the verification screen, or
 * re-enables the button with a message. onValue therefore relies on showProgressDialog having run
 * first.
 */
package com.evdanex.skinny.skinny;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Toast;

import com.evdanex.skinny.BucketDebug;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.R;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class EnterMobileActivity extends BaseActivity implements ValueCallback {

    final String logTag = "EnterNumberActivity";

    ProgressDialog progressDialog;

    EditText mobileNumberInput;
    ImageView mobileWarningIcon;
    Button continueButton;

    UserPrefs userSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.skinny_enter_mobile);

        mobileNumberInput = (EditText) findViewById(R.id.etMobileNumber);
        continueButton = (Button) findViewById(R.id.btContinue);
        mobileWarningIcon = (ImageView) findViewById(R.id.imgMobileWarning);

        userSettings = new UserPrefs(this);

        // listen to layout changes caused by the keyboard to scroll the scroll view
        final ScrollView mainScrollView = (ScrollView) findViewById(R.id.sv_skinny_enter_mobile);
        // When the root view is more than 100 pixels taller than the scroll view, the gap is taken
        // to be the soft keyboard and the form scrolls to its bottom; otherwise it scrolls back to
        // its top. This check runs on every layout pass.
        mainScrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int heightDiff = mainScrollView.getRootView().getHeight() - mainScrollView.getHeight();
                if (heightDiff > 100) { // Big enough to be the keyboard...
                    mainScrollView.fullScroll(View.FOCUS_DOWN);
                } else {
                    mainScrollView.fullScroll(View.FOCUS_UP);
                }
            }
        });

        // Reports one tracking event to the Adjust SDK each time the activity is created.
        com.adjust.sdk.Adjust.trackEvent(new com.adjust.sdk.AdjustEvent("o5zfnx"));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Forwards the lifecycle to Adjust, paired with the call in onPause below.
        com.adjust.sdk.Adjust.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        com.adjust.sdk.Adjust.onPause();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true marks the menu key as handled, so the default handling is skipped.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            // consume the menu key
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void continueRegistration(View v) {
        ConnectivityChecker connectivityChecker = new ConnectivityChecker(this);
        if(connectivityChecker.isConnected()) {
            // The number is normalised before validation, so the check and the request see the
            // same digits that are stored later.
            String intNumber = toInternationalNumber(mobileNumberInput.getText().toString());

            if (isNumberAcceptable(intNumber)) {
                URL url = null;
                try {
                    // The mobile value goes into the query string as normalised, with the product
                    // id fixed at 1.
                    url = new URL(
                            "https://" + userSettings.getServerDomainAddress() + ":"
                                    + userSettings.getServerPort() + "/BucketServer/OemSendVerify?mobile="
                                    + intNumber + "&productid="
                                    + String.valueOf(1)
                    );
                } catch (MalformedURLException e) {
                    BucketGlobals.logError(e);
                }

                BucketWebDataTask webTask = new BucketWebDataTask(this);
                webTask.setListener(this);
                webTask.execute(url);
                // The button stays disabled until onValue re-enables it on failure, so the request
                // cannot be sent twice while one is pending.
                continueButton.setEnabled(false);
                showProgressDialog();

            } else if (!isNumberAcceptable(intNumber)) {
                setWarningVisible(true);
                showToast("Enter valid mobile number.");
            }
        } else {
            // No connectivity
            showToast("Please make sure you are connected to internet.");
        }
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Requesting verification code");
        progressDialog.show();
    }

    private void setWarningVisible(boolean isVisible) {
        if (isVisible) {
            mobileWarningIcon.setVisibility(View.VISIBLE);
        } else {
            mobileWarningIcon.setVisibility(View.INVISIBLE);
        }
    }

    private boolean isValidPhone(CharSequence phone) {
        if (TextUtils.isEmpty(phone)) {
            return false;
        }

        return Patterns.PHONE.matcher(phone).matches();
    }

    private boolean isNumberAcceptable(String num) {
        boolean isAcceptable = isValidPhone(num);
        // When BucketGlobals.debugEnabled is set, this flag overrides the pattern check, so any
        // input passes.
        if(BucketGlobals.debugEnabled) isAcceptable = true;
        return isAcceptable;
    }

    private void launchVerificationScreen() {
        Intent intent = new Intent(this, EnterVerificationActivity.class);
        // finish removes this screen from the back stack, and CLEAR_TOP drops any activities above
        // an existing EnterVerificationActivity; the extra carries the same normalised number just
        // saved in preferences.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("mobile_number", toInternationalNumber(mobileNumberInput.getText().toString()));
        startActivity(intent);
        finish();
    }

    //================================================================
    // CALLBACK
    //================================================================

    @Override
    public void onValue(String raw) {
        boolean isOemResponse = false;
        boolean isSmsSuccess = false;
        // The spinner is dismissed first for every outcome, including a null or unparsable reply.
        progressDialog.dismiss();

        if (raw != null) {
            BucketGlobals.logVerbose(logTag, raw);

            try {
                JSONObject rawJson = new JSONObject(raw);

                // getString throws when a key is missing, which lands in the catch below with the
                // failure toast.
                if (rawJson.getString("type").equals("OemSendVerify")) {
                    isOemResponse = true;

                    if (rawJson.getString("result").equals("true")
                            && rawJson.getString("sms_result").equals("true")) {
                        isSmsSuccess = true;
                    }
                } else {
                    // A reply of another type only re-enables the button, without a message.
                    continueButton.setEnabled(true);
                }
            } catch (Exception ex) {
                BucketGlobals.logError(ex);
                showToast("Sending verification code failed. Please try again later. We apologise for the inconvenience.");
                continueButton.setEnabled(true);
            }
        } else {
            // No answer at all (no connection, timeout): the user may try again.
            showToast("Sending verification code failed. Please try again later. We apologise for the inconvenience.");
            continueButton.setEnabled(true);
        }

        // Only a well-formed OemSendVerify reply gets here, and both result and sms_result must be
        // the string "true" to proceed.
        if (isOemResponse) {
            if (!isSmsSuccess) {
                showToast("Unable to send verification code, try again");
                continueButton.setEnabled(true);
            } else {
                userSettings.setMobile(toInternationalNumber(mobileNumberInput.getText().toString()));
                launchVerificationScreen();
            }
        }
    }

    /**
     * Example: "+64 21 123-4567" and "(021) 1234567" both become "64211234567"; a leading "+0"
     * loses both characters. Spaces, dots, dashes and parentheses are dropped; other characters
     * are kept.
     */
    private String toInternationalNumber(String number){
        // Only one leading plus and one leading zero are removed, so "0064211" becomes "064211"
        // and then "64064211". A local part that begins with 64, such as "0641234", ends as
        // "641234" without a second prefix.
        number = number.replaceAll("[ .()-]", "");
        String res = number;
        String nzcc = "64";

        // if (+) at head, remove it.
        if (number.startsWith("+"))
            res = number.substring(1);

        // if (0) at head, remove it
        if (res.startsWith("0"))
            res = res.substring(1);

        // if no (64) at head, add it
        if (!res.startsWith("64"))
            res = nzcc + res;

        return res;
    }

    public void debugLaunchDebug(View v) {
        // Opens the debug screen only when tracing is enabled; otherwise the tap does nothing.
        if (BucketGlobals.traceEnabled) {
            Intent intentDebug = new Intent(this, BucketDebug.class);
            startActivity(intentDebug);
        }
    }

    private void showToast(String text){
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }
}
