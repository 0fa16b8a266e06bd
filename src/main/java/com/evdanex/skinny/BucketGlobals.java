/*
 * Holds app-wide static switches and lookup tables, plus helpers for dates, logging, file copying,
 * region lookup and invite sharing. The static flags decide whether the logging helpers do
 * anything, so they must be set before logging is expected. debugEnabled gates the most helpers.
 * Static initialisers fill the region names and the enabled content types when the class loads,
 * and joinTypeIds and the region lookups read them. Invite sharing starts in showInviteDialog,
 * which may first prompt for a name. It then calls shareInvite, which reports the share to the
 * server through a BucketWebDataTask and opens the system share chooser. Nested enums describe
 * content types, ad networks and feed and article styles.
 */
package com.evdanex.skinny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.evdanex.skinny.skinny.MainActivity;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Globals class with initialised values for some of the GV's
 * Also contains some utility functions
 */
public class BucketGlobals {

    /// debug logging, crash reports and tracking logs
    public static boolean debugEnabled = false;

    public static boolean traceEnabled = false;

    public static boolean sampleEnabled = false;

    public static boolean premiumEnabled = false;
    public static boolean adsEnabled = false;
    public static boolean networkEnabled = false;

    /// write content logs to a local text file
    public static boolean bucketLogEnabled = false;

    public static boolean shareEnabled = true;

    public static boolean tracingEnabled = false;


    /**
     * Threshold read by RegistrationPrefs.isExperienceLimitReached, which reports true only once
     * the stored count exceeds it; with 10 it turns true at the eleventh increment.
     */
    public static int experienceLimit = 10;

    public static int maxRetryCount = 3;

    public static int maxRetryDelay = 4;

    /**
     * Ordered list of the content types in use; the static block below fills it, and joinTypeIds
     * serialises it in this order.
     */
    public static LinkedList<ContentType> contentTypes = new LinkedList<ContentType>();
    /**
     * One-based region table: position i in this list is region id i + 1 for getRegionName and
     * getRegionIndex.
     */
    public static ArrayList<String> regionNames;

    static {
        // Insertion order matters: joinTypeIds emits ids in this order, giving "3,2,5" for these
        // three entries.
        contentTypes.add(ContentType.TYPE_HERALD);
        contentTypes.add(ContentType.TYPE_METSERVICE);
        contentTypes.add(ContentType.TYPE_WALLPAPER);
    }

    static {
        /** allocate the region name list in here */
        regionNames = new ArrayList<String>() {{
            // Positions here fix the region ids, so inserting or reordering entries shifts every
            // id after the change; the first entry is id 1 and the last, the sixteenth, is id 16.
            add("Northland");
            add("Auckland");
            add("Waikato");
            add("Bay of Plenty");
            add("Gisborne");
            add("Hawke's Bay");
            add("Taranaki");
            add("Manawatu");
            add("Wellington");
            add("Tasman");
            add("Nelson");
            add("Marlborough");
            add("West Coast");
            add("Canterbury");
            add("Otago");
            add("Southland");
        }};
    }

    /**
     * Builds a comma list by appending each type id followed by a comma, then cutting off the
     * final comma. The list must hold at least one entry: when it is empty, the cut becomes
     * substring(0, -1), which throws.
     */
    public static String joinTypeIds() {
        String finalResult = "";
        for(ContentType type : contentTypes)
        {
            finalResult += String.valueOf(type.getTypeId()) + ",";
        }
        // Drops the trailing comma, so "3,2,5," becomes "3,2,5".
        finalResult = finalResult.substring(0,finalResult.length()-1);
        return finalResult;
    }

    /**
     * Log exception in debug mode
     * @param e exception to be logged
     */
    public static void logError(Exception e) {
        // Stack traces print only while debugEnabled is set; otherwise the exception is dropped
        // without output, and callers that route failures here simply carry on.
        if (debugEnabled) {
            e.printStackTrace();
        }
    }

    public static void installCrashHandler() {
        // The instanceof check stops repeated calls from replacing a reporter that is already
        // installed, and nothing is installed unless debug mode is on.
        if (debugEnabled && !(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashReporter("sdcard/", null));
        }
    }

    /**
     * URL encode the input string
     * @param input string to be URL encoded
     * @return URL encoded form of the input
     */
    public static String urlEncode(String input) {
        String encodedUrl = null;
        try {
            // URLEncoder produces form encoding, so a space becomes + and reserved characters
            // become %XX escapes; if the charset lookup fails, the method returns null instead of
            // throwing.
            encodedUrl = URLEncoder.encode(input, "utf-8");
        } catch (UnsupportedEncodingException e) {
            logError(e);
        }
        return encodedUrl;
    }

    /**
     *
     * @param id id of region
     * @return name of region
     */
    public static String getRegionName(int id) {
        // Ids are one-based. 0, which getRegionIndex returns for an unknown name, is treated as 1
        // and yields the first region. A negative id or one above the list size, such as 17, makes
        // get throw IndexOutOfBoundsException.
        if (id == 0)
            id = 1;
        return regionNames.get(id - 1);
    }

    /**
     * Linear, exact, case-sensitive match that returns the one-based id, so the third entry gives
     * 3; an unmatched or null name returns 0.
     */
    public static int getRegionIndex(String name)
    {
        int regionIndex = 0;

        for(int i = 0; i < regionNames.size(); i++)
        {
            if(regionNames.get(i).equals(name))
            {
                regionIndex = i + 1;
                break;
            }
        }

        return regionIndex;
    }

    /**
     * Reformats an ISO yyyy-MM-dd string to dd/MM/yyyy. When parsing fails, the input comes back
     * unchanged, so an empty or already formatted string passes straight through.
     */
    public static String toDisplayDate(String inputDate)
    {
        // Fresh formatter instances on each call mean no SimpleDateFormat state is shared between
        // threads.
        SimpleDateFormat desiredFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        SimpleDateFormat currentFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String result = null;

        try {
            result = desiredFormat.format(currentFormat.parse(inputDate));
        } catch (ParseException e) {
            BucketGlobals.logError(e);
        }

        if(result == null)
        {
            return inputDate;
        }
        else {
            return result;
        }
    }

    /**
     * Inverse of toDisplayDate: turns dd/MM/yyyy into yyyy-MM-dd, again returning the input
     * unchanged when it cannot be parsed.
     */
    public static String toIsoDate(String inputDate)
    {
        SimpleDateFormat desiredFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        SimpleDateFormat currentFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.US);
        String result = null;

        try {
            result = desiredFormat.format(currentFormat.parse(inputDate));
        } catch (ParseException e) {
            BucketGlobals.logError(e);
        }

        if(result == null)
        {
            return inputDate;
        }
        else {
            return result;
        }
    }

    /**
     * Copies src to dst byte for byte through a 1 KB buffer, creating or overwriting dst; the loop
     * ends when read returns -1 at end of file.
     */
    public static void copyFile(File src, File dst) throws IOException
    {
        InputStream in = new FileInputStream(src);
        OutputStream out = new FileOutputStream(dst);

        byte[] buf = new byte[1024];
        int len;

        while((len = in.read(buf)) > 0)
        {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    /**
     * Appends a timestamped line to logfile.txt in app-private storage, then rotates it. Once the
     * file passes 10000 bytes, it is copied over logfile2.txt and deleted, so the next call starts
     * a fresh file and at most one older generation is kept. Unlike the other log writers, no flag
     * gates it.
     */
    public static void writeLogLine(Context context, String content) {
        // Timestamps carry day, month, hour, minute, second and milliseconds, but no year.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM hh:mm:ss:SSS", Locale.US);
        String sdfLabel = sdf.format(new Date());

        String newLine = sdfLabel + " " + content + "\n";

        /// write to app internal storage
        try {
            // MODE_APPEND adds to the end of the file and creates the file when it is absent.
            FileOutputStream outputStream = context.openFileOutput("logfile.txt", Context.MODE_APPEND);
            outputStream.write(newLine.getBytes());
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            BucketGlobals.logError(e);
        }

        File logFile = new File(context.getFilesDir().getAbsolutePath() + "/logfile.txt");

        // Size is checked after the write, so the line just written ends up in the rotated copy.
        if(logFile.length() > 10000L)
        {
            File altFile = new File(context.getFilesDir().getAbsolutePath() + "/logfile2.txt");

            // Removes the previous backup first, so only one rotated generation ever exists.
            if(altFile.exists())
            {
                try{
                    altFile.delete();
                }catch(Exception en)
                {
                    /// not important
                }
            }

            try {
                BucketGlobals.copyFile(logFile, altFile);
                // The delete runs only after the copy succeeded, so a failed copy leaves the
                // oversized log in place, to be rotated again on the next call.
                logFile.delete();
            }catch(IOException eio)
            {
                BucketGlobals.logError(eio);
            }
        }
    }

    /**
     * Write a tracing log into a text file
     * @param content content of log line
     */
    public static void writeTrackingLog(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM hh:mm:ss:SSS", Locale.US);
        String sdfLabel = sdf.format(new Date());

        // Only debug mode writes here; each call opens the file in append mode and closes it
        // again, so lines from separate calls accumulate.
        if (debugEnabled) {
            File trackingLogFile = new File("sdcard/trackinglink.txt");

            // A creation failure is only logged; the append below still runs and reports its own
            // error.
            if (!trackingLogFile.exists()) {
                try {
                    trackingLogFile.createNewFile();
                } catch (IOException ebuf) {
                    BucketGlobals.logError(ebuf);
                }
            }

            BufferedWriter buf;

            try {
                // FileWriter with true appends instead of truncating, and newLine writes the
                // platform line separator.
                buf = new BufferedWriter(new FileWriter(trackingLogFile, true));
                buf.append(sdfLabel);
                buf.append(" ");
                buf.append(content);
                buf.newLine();
                buf.close();
            } catch (IOException ebuf) {
                BucketGlobals.logError(ebuf);
            }
        }
    }

    /**
     * Write a content log into a text file
     * @param content content of log line
     */
    public static void writeBucketLog(String content) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM hh:mm:ss:SSS", Locale.US);
        String sdfLabel = sdf.format(new Date());

        // Same append scheme as writeTrackingLog, but bucketLogEnabled gates it instead of
        // debugEnabled, and it writes to a separate file.
        if (bucketLogEnabled) {
            File contentFile = new File("sdcard/bucketlog.txt");

            if (!contentFile.exists()) {
                try {
                    contentFile.createNewFile();
                } catch (IOException ebuf) {
                    BucketGlobals.logError(ebuf);
                }
            }

            BufferedWriter buf;

            try {
                buf = new BufferedWriter(new FileWriter(contentFile, true));
                buf.append(sdfLabel);
                buf.append(" ");
                buf.append(content);
                buf.newLine();
                buf.close();
            } catch (IOException ebuf) {
                BucketGlobals.logError(ebuf);
            }
        }
    }

    /**
     * Null and zero-length both count as empty; whitespace-only text does not.
     */
    public static boolean isEmpty(String s) {
        if (s == null || s.length() == 0)
            return true;
        return false;
    }

    /**
     * Reports a share to the server with an HTTPS GET whose query is built from the user's stored
     * mobile number and identifier.
     */
    private static void requestUserShare(UserPrefs config, Context context) {
        URL url = null;

        try {
            url = new URL("https://" + config.getServerDomainAddress() + ":" +
                    config.getServerPort() + "/BucketServer/OemBucketUserShare?mobile=" +
                    config.getMobile() + "&productid=1&hash=" + config.getUniqueIdentifier());
        } catch (MalformedURLException e) {
            BucketGlobals.logError(e);
        }

        BucketWebDataTask dataTask = new BucketWebDataTask(context);

        // With no listener, deliverResult does nothing with the reply, so the request is
        // fire-and-forget.
        dataTask.setListener(null);
        // execute runs the download off the UI thread and returns at once.
        dataTask.execute(url);
    }

    /**
     * Selects the invite text. SIMPLE has no names, PERSONALIZED adds the registered given name,
     * and PERSONALIZED_RECIPIENT also asks for a recipient name first.
     */
    public enum InviteStyle
    {
        SIMPLE,
        PERSONALIZED,
        PERSONALIZED_RECIPIENT
    }

    public static void showInviteDialog(final Context context, final InviteStyle style)
    {
       // Only this style needs input, so it shows a prompt and leaves shareInvite to the OK
       // button; the other styles share at once with an empty name.
       if( InviteStyle.PERSONALIZED_RECIPIENT == style)
       {
           LayoutInflater layoutInflater = LayoutInflater.from(context);
           View promptView = layoutInflater.inflate(R.layout.skinny_edittext_dialog_fragment, null);
           AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
           alertDialogBuilder.setView(promptView);

           final EditText nameField = (EditText) promptView.findViewById(R.id.etValue);

           // setup a dialog window
           alertDialogBuilder.setCancelable(false)
                   .setTitle("Enter name of recipient")
                   .setPositiveButton("OK",
                           new DialogInterface.OnClickListener() {
                               // Runs after the user taps OK; the field text may be empty and is
                               // passed on as is.
                               public void onClick(DialogInterface dialog, int id) {
                                   // get user input and set it to result
                                   shareInvite(context, style, nameField.getText().toString());
                               }
                           })
                   .setNegativeButton("Cancel",
                           new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   dialog.cancel();
                               }
                           });

           // create an alert dialog
           AlertDialog alertD = alertDialogBuilder.create();
           alertD.show();

           // The event is tracked as soon as the prompt is shown, before the user picks OK or
           // Cancel.
           AdjustEvent recipientNameEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
           Adjust.trackEvent(recipientNameEvent);
       }
       else
       {
           // The SIMPLE and PERSONALIZED branches of shareInvite ignore the empty name.
           shareInvite(context, style, "");
       }
    }

    /**
     * Notifies the server first, then builds a plain-text ACTION_SEND intent and opens the system
     * chooser. The given name falls back to an empty string when none was registered.
     */
    private static void shareInvite(Context context, InviteStyle style, String name)
    {
        RegistrationPrefs regPrefs = new RegistrationPrefs(context);

        UserPrefs userSettings = new UserPrefs(context);
        requestUserShare(userSettings, context);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.skinny_invite_subject));

        if (InviteStyle.PERSONALIZED == style) {
            /// invite includes the given name stored at registration
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.skinny_invite_text_personalize_no_name, regPrefs.getGivenName()));
        } else if (InviteStyle.SIMPLE == style) {
            /// simple invite with no personalization
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.skinny_invite_text));
        }
        else if(InviteStyle.PERSONALIZED_RECIPIENT == style)
        {
            /// invites a named user, using my given name
            shareIntent.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.skinny_invite_text_personalize_with_name, name, regPrefs.getGivenName()));
        }

        // The plain-text MIME type lets the chooser list the apps that accept text.
        shareIntent.setType("text/plain");
        // createChooser wraps the send intent, so the user picks a target each time instead of a
        // stored default.
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.skinny_invite_chooser)));
    }

    /**
     * When the package check passes, starts MainActivity with CLEAR_TOP, which drops any
     * activities above an existing MainActivity in the task. It then finishes the calling activity
     * so Back does not return to it; otherwise it does nothing.
     */
    public static void openMainIfInstalled(Context context, Activity activity)
    {
        if(BucketGlobals.isPostrInstalled(context))
        {
            Intent mainIntent = new Intent(context, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(mainIntent);
            activity.finish();
        }
    }

    /**
     * Starts from true and flips to false only on NameNotFoundException, so the result reports
     * whether getPackageInfo found the package.
     */
    public static boolean isPostrInstalled(Context context)
    {
        PackageManager packageManager = context.getPackageManager();
        boolean m_appInstalled = true;

        try {
            packageManager.getPackageInfo("com.mrpmmp.postr", PackageManager.GET_ACTIVITIES);
            BucketGlobals.logVerbose("BucketGlobals", "Found PostR package on the device!");

        } catch (PackageManager.NameNotFoundException e) {
            m_appInstalled = false;
        }

        return m_appInstalled;
    }

    /// verbose logging in debug mode
    public static void logVerbose(String tag, String content)
    {
        // Null or empty content is skipped, and everything is skipped when debug is off.
        if( BucketGlobals.debugEnabled && null != content && content.length() > 0) {
            Log.v(tag, content);
        }
    }

    /**
     * duration goes straight to Toast, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showToast(Context c, String msg, int duration)
    {
        Toast.makeText(c, msg, duration).show();
    }

    /**
     * Each content type pairs a numeric id, used by joinTypeIds and fromTypeId, with a category
     * and a text and background colour.
     */
    public enum ContentType {

        /**
         * -1 is the int 0xFFFFFFFF, the same value as Color.WHITE, while Color.BLACK is
         * 0xFF000000.
         */
        TYPE_METSERVICE(2, ContentCategory.CONTENT, -1, -1),
        TYPE_HERALD(3, ContentCategory.CONTENT, Color.BLACK, Color.BLACK),
        TYPE_RWC(4, ContentCategory.CONTENT, -1, -1),
        TYPE_WALLPAPER(5, ContentCategory.CONTENT, -1, -1),
        TYPE_AD_PREMIUM(6, ContentCategory.AD, Color.BLACK, Color.BLACK),
        TYPE_AD_POPUP(7, ContentCategory.AD, -1, -1),
        TYPE_AD_FB(8, ContentCategory.AD, Color.BLACK, Color.BLACK),
        TYPE_AD_VIDEO(9, ContentCategory.AD, -1, -1);

        private int typeId;
        private ContentCategory category;
        private int textColour;
        private int backgroundColour;

        /**
         * Constructor
         * @param typeId id of content type
         * @param category category code
         * @param textColour text colour
         * @param backgroundColour background colour
         */
        ContentType(int typeId, ContentCategory category, int textColour, int backgroundColour) {
            this.typeId = typeId;
            this.category = category;
            this.textColour = textColour;
            this.backgroundColour = backgroundColour;
        }

        public int getTypeId() {
            return typeId;
        }

        public ContentCategory getCategory() {
            return category;
        }

        public int getTextColour() {
            return textColour;
        }

        public int getBackgroundColour() {
            return backgroundColour;
        }

        /**
         * Maps ids 2 to 9 back to their constants. Any other id, including 0, 1 and negatives,
         * falls back to TYPE_HERALD, so this never returns null.
         */
        public static ContentType fromTypeId(int typeId) {
            switch (typeId) {
                case 2:
                    return TYPE_METSERVICE;
                case 3:
                    return TYPE_HERALD;
                case 4:
                    return TYPE_RWC;
                case 5:
                    return TYPE_WALLPAPER;
                case 6:
                    return TYPE_AD_PREMIUM;
                case 7:
                    return TYPE_AD_POPUP;
                case 8:
                    return TYPE_AD_FB;
                case 9:
                    return TYPE_AD_VIDEO;
                default:
                    return TYPE_HERALD; /// default to herald
            }
        }
    }

    /**
     * Separates editorial content from advertising slots; each ContentType carries one of them.
     */
    public enum ContentCategory {
        CONTENT,
        AD
    }

    public enum UsageUnit {
        DATA, MINS
    }

    /**
     * Each network carries two key strings; the two Google entries hold empty keys, so getAdKey
     * and getImageKey return "" for them.
     */
    public enum AdNetwork {
        /// facebook network
        FACEBOOK(true, "facebookAd", "facebookAdImage"),

        /// google network
        GOOGLE_BANNER(false, "", ""),
        GOOGLE_NATIVE_EXPRESS(false, "", "");

        private boolean usesSdk;

        private String adKey;
        private String imageKey;

        AdNetwork(boolean usesSdk, String adKey, String imageKey) {
            this.usesSdk = usesSdk;
            this.adKey = adKey;
            this.imageKey = imageKey;
        }

        public String getAdKey() {
            return adKey;
        }

        public String getImageKey() {
            return imageKey;
        }
    }

    /**
     * Codes follow declaration order from 0 to 2, so code equals ordinal() for each constant.
     */
    public enum ArticleStyle {
        UNKNOWN(0),
        QUOTE(1),
        PHOTOGRAPHY(2);

        public int code;

        ArticleStyle(int code) {
            this.code = code;
        }
    }

    /**
     * As with ArticleStyle, codes 0 to 2 match declaration order.
     */
    public enum FeedDetailLevel
    {
        UNKNOWN(0),
        BASIC(1),
        RICH(2);

        public int code;

        FeedDetailLevel(int code)
        {
            this.code = code;
        }
    }
}
