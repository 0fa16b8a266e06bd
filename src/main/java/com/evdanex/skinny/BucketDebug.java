/*
 * Debug screen whose button handlers change the stored server host and port, ad display settings
 * and status flag, toggle automated-test flags, and wipe stored preferences and private files. The
 * HTTPS check reads the field as a host with an optional port and saves both. It builds a ping URL
 * from the saved values and runs a background task with this activity as its listener. A spinner
 * stays up until onValue dismisses it and shows "ok", "xx" or "??". Settings go through UserPrefs
 * and TestSettings, which onCreate creates, so every handler relies on onCreate having run.
 */
package com.evdanex.skinny;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evdanex.skinny.debug.TestSettings;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class BucketDebug extends Activity implements ValueCallback {
	EditText serverIpField;
	Button checkHttpsButton;
	TextView resultText;
	TextView versionText;
	Button localServerButton;
	Button testServerButton;
	Button productionServerButton;
	Button showStatusButton;
	Button hideStatusButton;
	Button forceUpdateButton;
	Button testButton;
	Button blackButton;
	Button whiteButton;
	Button clearCsButton;
	Button autoTestButton;
	Button autoTestContentScreensButton;
	ProgressDialog progressDialog;
	/**
	 * Log tag used for the verbose delete lines in deleteFiles.
	 */
	public final String tag = "BucketDebug";
	UserPrefs settings;
	TestSettings autoTester;
	private int count = 0;
	private ArrayList<String> pendingItems = new ArrayList<String>();
	private int counter = 0;
	AdHistory adHistory = new AdHistory(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bucket_debug);
		
		settings = new UserPrefs(this);
		autoTester = new TestSettings(this);

		serverIpField = (EditText) findViewById(R.id.serverIpAddress);
		checkHttpsButton = (Button) findViewById(R.id.buttonCheckHttps);
		resultText = (TextView) findViewById(R.id.textResult);
		versionText = (TextView) findViewById(R.id.textVersion);
		localServerButton = (Button) findViewById(R.id.buttonSetLocalServer);
		testServerButton = (Button) findViewById(R.id.buttonSetTestServer);
		productionServerButton = (Button) findViewById(R.id.buttonSetProductionServer);
		showStatusButton = (Button) findViewById(R.id.buttonShowStatus);
		hideStatusButton = (Button) findViewById(R.id.buttonHideStatus);
		forceUpdateButton = (Button) findViewById(R.id.buttonForceUpdate);
		testButton = (Button) findViewById(R.id.buttonTest);
		blackButton = (Button) findViewById(R.id.buttonBlack);
		whiteButton = (Button) findViewById(R.id.buttonWhite);
		clearCsButton = (Button) findViewById(R.id.buttonClearCS);
		autoTestButton = (Button) findViewById(R.id.buttonAutoTest);
		autoTestContentScreensButton =  (Button) findViewById(R.id.buttonAutoTestContentScreens);
		
		// Only the saved host is shown, not the port, so checkHttps keeps the saved port unless
		// the user types "host:port".
		serverIpField.setText(settings.getServerDomainAddress());
		versionText.setText("Skinny version Collect-3.0.6");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume and paired with Adjust.onPause() in onPause.
		com.adjust.sdk.Adjust.onResume(); 
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.adjust.sdk.Adjust.onPause();
	}

	public void checkHttps(View v) {
		String serverAddress = serverIpField.getText().toString();
		if (serverAddress.contains(":")) {
			// A limit of -1 keeps empty trailing parts: "example:8443" gives host "example" and
			// port "8443", while "example:" saves an empty port. Text after a second colon is
			// ignored.
			String[] splitString = serverAddress.split(":", -1);
			serverAddress = splitString[0];
			String port = splitString[1];
			settings.setServerPort(port);
		}
		settings.setServerDomainAddress(serverAddress);
		URL url = null;

		try {
			url = new URL("https://" + settings.getServerDomainAddress() + ":" + settings.getServerPort()
					+ "/BucketServer/BucketPing");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		// "--" marks a pending check until onValue replaces it.
		resultText.setText("--");
		BucketWebDataTask task = new BucketWebDataTask(this);
		task.setListener(this);
		// A url that could not be built stays null: the task then answers null, shown as "??".
		task.execute(url);
		// String.valueOf turns a null url into the text "null" rather than throwing.
		String urlString = String.valueOf(url);
		Toast.makeText(getApplicationContext(), urlString, Toast.LENGTH_LONG).show();
		// This is the only place progressDialog is assigned, and onValue dismisses it, so onValue
		// expects a checkHttps call to have come first.
		showProgressDialog();
	}

	public void clickTest(View v) {
		// Opens the system Settings screen with request code 0.
		Intent i = new Intent(android.provider.Settings.ACTION_SETTINGS);
		startActivityForResult(i, 0);
	}

	public void clickBlack(View v) {
		settings.setAdTimeColour("000000");
	}

	public void clickWhite(View v) {
		settings.setAdTimeColour("FFFFFF");
	}

	public void forceUpdate(View v) {
		settings.setAdCurrentHour(0);
		settings.setAdHomePageUrl("");
	}
	
	public void autoTest(View v) {
		// All four counters go back to zero when test mode is turned on, so each run starts
		// counting from nothing.
		autoTester.setTestModeEnabled(true);
		autoTester.setAutoTestImpressionCount(0);
		autoTester.setAutoTestClickCount(0);
		autoTester.setAutoTestIterationCount(0);
		autoTester.setAutoTestErrorCount(0);
	}

	public void autoTestContentScreens(View v) {
		// Flips the content-screen test flag, so each press reverses the previous one.
		if (autoTester.isTestModeEnabledContentScreens()) {
			autoTester.setTestModeEnabledContentScreens(false);
		} else {
			autoTester.setTestModeEnabledContentScreens(true);
		}
	}
	
	public void setLocalServer(View v) {
		// The field shows "host:port" here, so a later checkHttps splits it and saves the same
		// port again. The other two presets show only the host and leave port 443 as saved.
		serverIpField.setText("10.0.2.2:8443");
		settings.setServerDomainAddress("10.0.2.2");
		settings.setServerPort("8443");
	}

	public void setTestServer(View v) {
		serverIpField.setText("203.0.113.10");
		settings.setServerDomainAddress("203.0.113.10");
		settings.setServerPort("443");
	}
    
    public void setProductionServer(View v) {
        serverIpField.setText("prod.server.example");
        settings.setServerDomainAddress("prod.server.example");
        settings.setServerPort("443");
    }

	public void setShowStatus(View v) {
		settings.setShowStatus(true);
	}

	public void setHideStatus(View v) {
		settings.setShowStatus(false);
	}

	public void signOff(View v) {
		settings.setLoggedIn(false);
		Button b = (Button) findViewById(R.id.buttonSignOff);
		b.setText("Done");
	}
	
	public void clearCS(View v) {
		// Three preference files are cleared, then the files under
		// three private directories are deleted.
		SharedPreferences sph = getSharedPreferences("HeraldFile", Context.MODE_PRIVATE);
		// commit writes to disk before returning; its boolean result is ignored.
		sph.edit().clear().commit();
		SharedPreferences spm = getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		spm.edit().clear().commit();
		SharedPreferences spl = getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
		spl.edit().clear().commit();
		
		File dir = getDir("herald", Context.MODE_PRIVATE);
		// getDir creates the directory if it is missing. Only regular files are deleted, so empty
		// subdirectories remain.
		deleteFiles(dir);
		
		File dirFeed = getDir("heraldFeed", Context.MODE_PRIVATE);
		deleteFiles(dirFeed);
		
		File dirMetFeed = getDir("metFeed", Context.MODE_PRIVATE);
		deleteFiles(dirMetFeed);
	}
	
	private void deleteFiles(File dir) {
		// Any exception while listing or deleting is caught here, which stops deletion of the
		// remaining files. The result of each delete is ignored.
		try {						
			List<File> files = listFilesRecursive(dir);
			for(int i = 0; i < files.size(); i++) {
				BucketGlobals.logVerbose(tag, "Delete " + files.get(i).toString());
				files.get(i).delete();
			}
	  	
        } catch(Exception e) {
        	e.printStackTrace();
        }
	}
	
	/**
	 * Walks the tree depth first and collects only regular files.
	 */
	private List<File> listFilesRecursive(File root) {
		List<File> files = new ArrayList<File>();

		// listFiles returns null when root is not a readable directory; the loop then throws, and
		// deleteFiles catches it.
		for (File f : root.listFiles()) {
			if (f.isDirectory()) {
				files.addAll(listFilesRecursive(f));
			} else {
				files.add(f);
			}
		}

		return files;
	}

	private void clearPreferences(String name) {
		SharedPreferences pref = getSharedPreferences(name, Context.MODE_PRIVATE);
		pref.edit().clear().commit();
	}

	/**
	 * Clears twelve preference files, including the three that clearCS clears, but unlike clearCS
	 * it leaves the herald and feed directories in place.
	 */
	public void clearSettings(View v) {
		clearPreferences("BucketUserSettingsFile");
		clearPreferences("BucketAdHistoryFile");
		clearPreferences("BucketUserSwipeFile");
		clearPreferences("BucketStatusFile");
		clearPreferences("BucketRegistrationFile");
		clearPreferences("LeadGenSettings");
		clearPreferences("AdPopupFile");
		clearPreferences("PopupAdRequestFile");
		clearPreferences("TestFile");
		
		clearPreferences("HeraldFile");
		clearPreferences("MetFile");
		clearPreferences("LockscreenFile");

		// getFileStreamPath resolves the name inside the app's private files directory.
		File file = getFileStreamPath("a.jpg");
		if (file.exists()) {
			file.delete();
		}

		Button b = (Button) findViewById(R.id.buttonClearSettings);
		b.setText("Done");
	}

	@Override
	public void onValue(String value) {
		progressDialog.dismiss();

		if (value != null) {
			// The reply is trimmed and compared case-insensitively, so " Present\n" shows "ok".
			// Any other non-null text shows "xx".
			if (value.trim().equalsIgnoreCase("present")) {
				resultText.setText("ok");
			} else {
				resultText.setText("xx");
			}
		} else {
			resultText.setText("??");
		}
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage("Checking server");
		progressDialog.show();
	}
}
