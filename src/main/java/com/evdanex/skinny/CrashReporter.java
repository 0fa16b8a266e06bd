/*
 * Builds a crash report when an uncaught exception arrives. It renders the throwable's stack trace
 * to a string and names it after the current time. It saves the trace to a file when saveDirectory
 * is set and posts it as JSON to postUrl when that is set; either step is skipped when its target
 * is null. It then passes the exception on to the handler that was the process default when this
 * reporter was constructed.
 */
package com.evdanex.skinny;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashReporter implements Thread.UncaughtExceptionHandler {

    private String saveDirectory;
    private String postUrl;
    /**
     * Read in the constructor, so the reporter has to be constructed before it is installed as the
     * default handler; otherwise it would capture whatever handler was installed at that moment.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;


    public CrashReporter(String saveDirectory, String postUrl) {
        this.saveDirectory = saveDirectory;
        this.postUrl = postUrl;
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread t, Throwable e) {

        final StringWriter result = new StringWriter();
        // Day-month then hours:minutes:seconds:milliseconds, so names differ down to the
        // millisecond; Locale.US keeps the digits ASCII in the file name.
        final SimpleDateFormat format = new SimpleDateFormat("dd-MM hh:mm:ss:SSS", Locale.US);
        final String timestamp = format.format(new Date());
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        // Closing here is harmless because the text was already copied out of the StringWriter.
        printWriter.close();
        String filename = timestamp + ".stacktrace";

        if (saveDirectory != null) {
            writeToFile(stacktrace, filename);
        }

        if (postUrl != null) {
            postToServer(stacktrace, filename);
        }

        // Runs after both reporting steps, so the platform's normal crash handling still happens.
        defaultHandler.uncaughtException(t, e);
    }

    private void writeToFile(String stacktrace, String filename) {
        try {
            // The target path is saveDirectory joined with the file name by "/". Any failure is
            // printed and swallowed so the crash still reaches the default handler.
            BufferedWriter bos = new BufferedWriter(new FileWriter(
                    saveDirectory + "/" + filename));
            try {
                bos.write(stacktrace);
                bos.flush();
            } finally {
                // In a finally block so the file handle is released even when the write throws.
                bos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postToServer(String content, String fileName){


        try {
            URL url = new URL(postUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            // Ten seconds caps how long a crash waits while trying to reach the server.
            conn.setConnectTimeout(10000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type","application/json");
            // JSONObject escapes the trace's newlines and quotes, giving a body shaped like
            // {"filename":"....stacktrace","stacktrace":"..."}.
            String message = new JSONObject().put("filename", fileName).put("stacktrace", content).toString();
            conn.setRequestProperty("Content-Length", "" + Integer.toString(message.getBytes().length));
            conn.setDoOutput(true);


            byte[] outputInBytes = message.getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write( outputInBytes );
            os.close();

            // Reading the response code completes the exchange; the status is only logged, never
            // acted on.
            BucketGlobals.logVerbose("CustomExceptionHandler", "Response of sent error: " + conn.getResponseCode());
        } catch (IOException | JSONException e) {
            // Logged rather than rethrown so uncaughtException goes on to the default handler.
            BucketGlobals.logError(e);
        }




    }
}
