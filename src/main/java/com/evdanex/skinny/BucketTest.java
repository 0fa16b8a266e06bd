/*
 * Test screen that fetches one ad by its id and records it locally. The button sends a
 * "TestGetAdDetails" request with the user's mobile number, identifier and the typed ad id, and
 * shows a spinner. onValue parses the JSON reply; when access is granted and an ad was found it
 * keeps the details, saves any lead-gen settings and starts DownloadAdTask. That task saves the
 * file into app-private storage off the main thread, then adds it to AdHistory on the main thread
 * and dismisses the spinner. Two switches store test mode and debug mode, each written and then
 * read back.
 */
package com.evdanex.skinny;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evdanex.skinny.debug.TestSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

public class BucketTest extends Activity implements ValueCallback
{
    final String tag = "BucketTest";
    EditText adIdInput;
    TextView statusText;
    Button getAdButton;
    Switch testModeSwitch;
    Switch debugModeSwitch;

    UserPrefs settings = new UserPrefs(this);
    TestSettings debugPrefs = new TestSettings(this);

    /**
     * Holds no slots until load() runs at the end of onCreate.
     */
    AdHistory adHistory = new AdHistory(this);

    /**
     * Details from the latest successful reply; recordDownload reads them later on the main
     * thread.
     */
    String adUrl = "";
    String fileName = "";
    String timeColour = "";
    String categoryId = "";
    String optUrl = "";
    int adId;

    ProgressDialog progressDialog;



    /**
     * The switches are restored before their listeners are attached, so the restore does not fire
     * the change handlers and rewrite the preferences.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Hide the title bar on older platforms
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
        {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }

        setContentView(R.layout.bucket_test);

        adIdInput = (EditText) findViewById(R.id.editAdId);
        getAdButton = (Button) findViewById(R.id.buttonGetAd);
        testModeSwitch = (Switch) findViewById(R.id.switchTestMode);
        debugModeSwitch = (Switch) findViewById(R.id.switchDebugMode);
        statusText = (TextView) findViewById(R.id.textDownloadStatus);

        restoreSwitches();

        testModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onTestModeChanged();
            }
        });

        debugModeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                onDebugModeChanged();
            }
        });

        adHistory.load();
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        com.adjust.sdk.Adjust.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        com.adjust.sdk.Adjust.onPause();
    }

    /**
     * Sends the request asynchronously with this activity as listener, and the reply arrives in
     * onValue. The spinner stays up until onValue or the download task dismisses it.
     */
    public void clickGetAd(View button)
    {
        BucketWebDataTask getAD = new BucketWebDataTask(this);

        getAD.setListener(this);
        getAD.setServerName("TestGetAdDetails");
        getAD.setServerParam("mobile", settings.getMobile());
        getAD.setServerParam("hash", settings.getUniqueIdentifier());
        getAD.setServerParam("adid", adIdInput.getText().toString());
        getAD.execute(getAD.getServerUrl());

        progressDialog = new ProgressDialog(this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("Downloading Ad");
        progressDialog.show();

        statusText.setText("Fetching..");

    }


    private void restoreSwitches()
    {
        testModeSwitch.setChecked(settings.isTestModeEnabled());
        debugModeSwitch.setChecked(debugPrefs.isDebugModeEnabled());
    }

    /**
     * Stores the switch value, then sets the switch to what the preferences hold, so the switch
     * shows the stored state. Turning test mode off also resets the ad hour to 0, clears the ad
     * home page URL and marks the image as wallpaper.
     */
    private void onTestModeChanged()
    {
        settings.setTestModeEnabled(testModeSwitch.isChecked());
        testModeSwitch.setChecked(settings.isTestModeEnabled());

        if (!settings.isTestModeEnabled())
        {
            settings.setAdCurrentHour(0);
            settings.setAdHomePageUrl("");
            settings.setImageIsWallpaper(true);
        }
    }

    /**
     * Besides storing the flag, copies it into the global debug and trace flags, so logging
     * changes at once without a restart.
     */
    private void onDebugModeChanged()
    {
        debugPrefs.setDebugModeEnabled(debugModeSwitch.isChecked());
        debugModeSwitch.setChecked(debugPrefs.isDebugModeEnabled());

        BucketGlobals.debugEnabled = debugPrefs.isDebugModeEnabled();
        BucketGlobals.traceEnabled = debugPrefs.isDebugModeEnabled();
    }

    /**
     * Only a reply of type "TestGetAdDetails" with access "granted" and got_ad "true" leads to a
     * download; the other two outcomes show "No Ad with this ID" or "Access denied". A missing key
     * or bad JSON throws, is logged here, and leaves gotAd false. The spinner is dismissed here
     * only when no download follows.
     */
    @Override
    public void onValue(String resultString)
    {
        boolean gotAd = false;

        logDebug("callback result: " + resultString);

        try
        {
            if (resultString != null)
            {
                JSONObject jObj = new JSONObject(resultString);
                String type = jObj.getString("type");

                if (type.equals("TestGetAdDetails"))
                {
                    String accessText = jObj.getString("access");

                    if (accessText.equals("granted"))
                    {
                        String adFoundText = jObj.getString("got_ad");

                        if (adFoundText.equals("true"))
                        {
                            adUrl = jObj.getString("url");
                            fileName = jObj.getString("file");
                            timeColour = jObj.getString("time_colour");
                            categoryId = jObj.getString("category_id");
                            optUrl = jObj.getString("optUrl");

                            String isLeadGenText = jObj.getString("is_lead_gen");
                            boolean isLeadGen = isLeadGenText.equals("true");

                            // Lead-gen details are saved under the typed ad id; a non-numeric id
                            // throws before the save, which also cancels the download.
                            if (isLeadGen)
                            {
                                JSONObject leadGenDetails = jObj.getJSONObject("lead_gen");

                                com.evdanex.skinny.tracking.LeadGenSettings leadGenSettings = new com.evdanex.skinny.tracking.LeadGenSettings(this);

                                leadGenSettings.setAdId(Integer.parseInt(adIdInput.getText().toString()));

                                leadGenSettings.setOfferId(leadGenDetails.getInt("offer_id"));
                                leadGenSettings.setAffId(leadGenDetails.getInt("aff_id"));
                                leadGenSettings.setAdType(leadGenDetails.getInt("adtype"));
                                leadGenSettings.setStartUrl(leadGenDetails.getString("start_url"));
                                leadGenSettings.save();
                            }

                            // Read with the reply, so editing the box during the download does not
                            // change it. Non-numeric text throws, caught below with gotAd false.
                            adId = Integer.parseInt(adIdInput.getText().toString());
                            gotAd = true;
                        }
                        else
                        {
                            statusText.setText("No Ad with this ID");
                        }


                    }
                    else
                    {
                        statusText.setText("Access denied");
                    }

                }
            }
        }
        catch (Exception ex)
        {
            BucketGlobals.logError(ex);
        }

        if (gotAd)
        {
            downloadAd(fileName);
        }

        // A dialog is not dismissed while the activity is finishing.
        if (!isFinishing())
        {
            if (!gotAd)
            {
                progressDialog.dismiss();
            }
        }
    }

    private void downloadAd(final String fileName)
    {
        DownloadAdTask doAd = new DownloadAdTask();
        doAd.execute(fileName);
    }

    /**
     * Downloads on a background thread, then handles the result on the main thread, where views
     * and the history may be touched.
     */
    private class DownloadAdTask extends AsyncTask<String, String, String>
    {
        @Override
        protected void onPreExecute()
        {
        }

        @Override
        protected void onPostExecute(String result)
        {
            // A null name means the download failed: nothing is recorded.
            if (result == null)
            {
                statusText.setText("Download failed");
                if (!isFinishing())
                {
                    progressDialog.dismiss();
                }
                return;
            }
            recordDownload(result);
        }

        /**
         * Builds a history record from the fields onValue filled and passes it to
         * AdHistory.addEntry. That method ignores a file name it already holds, so downloading the
         * same file again leaves its record, date included, unchanged.
         */
        protected void recordDownload(String filename)
        {
            UserSettings adEntry = new UserSettings();

            // The ad id typed in the box when the ad was found.
            adEntry.setAdId(adId);
            adEntry.setFileName(filename);
            adEntry.setUrl(adUrl);

            adEntry.setTimeColour(timeColour);

            // Get the current date and time
            Calendar c = Calendar.getInstance();
            // Same year-month-day, 24-hour pattern as AdHistory.formatNow().
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String formattedDate = df.format(c.getTime());

            adEntry.setDate(formattedDate);

            adHistory.addEntry(adEntry);

            statusText.setText("Download complete");
            if (!isFinishing())
            {
                progressDialog.dismiss();
            }
        }

        /**
         * The URL puts the file name into the file query parameter of a fixed server address. Any
         * exception, including a missing argument, also gives null.
         */
        protected String downloadInBackground(String... uri)
        {
            String downloadedFileName = "";
            try
            {
                // The name is returned only when the file was saved; null otherwise.
                downloadedFileName = uri[0];

                final String url = "https" + "://" + "www.adserver.example:443" + "/BucketServer/PremiumAdServlet?file=" + downloadedFileName;
                if (!downloadFile(url, downloadedFileName))
                {
                    downloadedFileName = null;
                }

            }
            catch (Exception ex)
            {
                downloadedFileName = null;
            }

            return (downloadedFileName);
        }

        @Override
        protected String doInBackground(String... strings)
        {
            return downloadInBackground(strings);
        }
    }

    /**
     * Runs on the download task's background thread and blocks until the whole body is read.
     * Returns whether the file was saved.
     */
    public boolean downloadFile(String urlAddress, String fileName)
    {
        try
        {
            URL url = null;
            try
            {
                url = new URL(urlAddress);
            }
            catch (MalformedURLException e)
            {
                e.printStackTrace();
            }
            long startTime = System.currentTimeMillis();

            InputStream is = url.openConnection().getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            // The whole body is held in memory before anything is written, so a failed read leaves
            // any existing file untouched.
            ByteArrayOutputStream bas = new ByteArrayOutputStream();

            int current = 0;

            try
            {
                // Reads one byte per call; the BufferedInputStream keeps this from turning into
                // one system read per byte.
                while ((current = bis.read()) != -1)
                {
                    bas.write(current);
                }
            }
            finally
            {
                bis.close();
            }

            // MODE_PRIVATE replaces any existing file of that name in the app's files directory.
            FileOutputStream fos = openFileOutput(fileName, Context.MODE_PRIVATE);

            try
            {
                fos.write(bas.toByteArray());
                fos.flush();
            }
            finally
            {
                fos.close();
            }

            long endTime = System.currentTimeMillis();

            logDebug("Downloaded " + fileName + " took " + (endTime - startTime) + " ms");
            return true;
        }
        catch (IOException e)
        {
            BucketGlobals.logError(e);
        }
        return false;
    }


    /**
     * Logs only while the global debug flag is on, and onDebugModeChanged can change that flag at
     * run time.
     */
    private void logDebug(String messageText)
    {
        if (BucketGlobals.debugEnabled)
        {
            Log.v(tag, messageText);
        }
    }

}
