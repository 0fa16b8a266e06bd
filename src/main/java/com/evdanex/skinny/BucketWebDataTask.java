package com.evdanex.skinny;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * AsyncTask to request data from servers
 */
public class BucketWebDataTask extends AsyncTask<URL, Void, String> {

    ServerRequest config;

    ValueCallback listener; // function callbacks for result delivery

    @Override
    protected void onPreExecute() {}

    @Override
    protected String doInBackground(URL... urls) {
        // Runs on the worker thread; the returned string is handed to onPostExecute.
        return download(urls);
    }

    @Override
    protected void onPostExecute(String result) {
        // Called on the UI thread. The listener gets null after a failed request and the body text
        // otherwise.
        deliverResult(result);
    }

    /**
     * Constructor
     * @param context app context
     */
    public BucketWebDataTask(Context context) {
        config = new ServerRequest(context);
    }

    /**
     * Set the value callback listener
     * @param listener function callback to call upon release of result
     */
    public void setListener(ValueCallback listener) {
        this.listener = listener;
    }

    /**
     * Set the name of the server to request from
     * @param serverName name of server
     */
    public void setServerName(String serverName) {
        config.setPath(serverName);
    }

    /**
     * Set request parameter
     * @param key parameter name
     * @param value parameter value
     */
    public void setServerParam(String key, String value) {
        config.addParam(key, value);
    }

    /**
     * Return the URL built for request by this class
     * @return built url
     */
    public URL getServerUrl() {
        return config.buildUrl();
    }

    protected String download(URL... urls) {
        // Only the first URL is requested, always with GET. Calling with no URLs throws on the
        // worker thread.
        return request(urls[0], false);
    }

    protected void deliverResult(String result) {
        // Without a listener the result is dropped.
        if (listener != null) {
            listener.onValue(result);
        }
    }

    /**
     * Read the input stream and convert it to a string
     * @param is input stream
     * @return output string
     */
    private String readStream(InputStream is) {
        BufferedReader reader;
        // convert the input stream into a string
        try {
            reader = new BufferedReader(new InputStreamReader(is));
        } catch (RuntimeException ex) {
            BucketGlobals.logVerbose("BucketGetHttpsWebData", "Out of memory?");
            return "";
        }

        StringBuilder sb = new StringBuilder();
        String line;
        try {
            // Every line gets a trailing newline, so any line ending becomes \n and a non-empty
            // body always ends with one. An IOException partway through keeps the lines read so
            // far.
            while ((line = reader.readLine()) != null) {
                sb.append(line).append("\n");
            }
        } catch (IOException e) {
            BucketGlobals.logError(e);
        } finally {
            try {
                // The input stream is closed on every path once the reader exists.
                is.close();
            } catch (IOException e) {
                BucketGlobals.logError(e);
            }
        }
        return sb.toString();
    }

    /**
     * perform a request to a server either by GET or POST
     * @param url url of the server to request
     * @param usePost whether to use POST instead of GET
     * @return returned results from the server if any
     */
    private String request(URL url, boolean usePost) {
        HttpsURLConnection conn = null;
        String returnedContent;
        // 60 seconds, used for both the connect and the read timeout.
        final int timeoutMs = 60000;

        try {
            String subject = url.toString();
            /// check if this is a full URL string for POST requests
            String postContent = "";
            // For POST, the query string is turned into a JSON body and removed from the URL.
            if (usePost && subject.contains("?")) {
                String[] split = subject.split("\\?");
                subject = split[0];
                postContent = buildJsonBody(split);
            }

            URL urlNew = new URL(subject);
            // Because of this cast only https URLs work; anything else throws and the method
            // returns null.
            conn = (HttpsURLConnection)urlNew.openConnection();

            if (usePost) {
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json");
                conn.setRequestProperty("Content-Length", "" + Integer.toString(postContent.getBytes().length));
                conn.setDoOutput(true);
            }

            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);

            // Writing the body opens the connection, so connect() is only called for GET.
            if (usePost) {
                byte[] outputInBytes = postContent.getBytes("UTF-8");
                OutputStream os = conn.getOutputStream();
                os.write(outputInBytes);
                os.close();
            } else {
                conn.connect();
            }

            // An error status (400 and up) makes getInputStream throw, which ends in the null
            // return.
            InputStream is = conn.getInputStream();
            returnedContent = readStream(is);

        } catch (Exception e) {
            BucketGlobals.logError(e);
            BucketGlobals.logVerbose("BucketGetHttpsWebData", "Can not open connection: " + e.getLocalizedMessage());
            // Any failure, such as a bad URL or a timeout, yields null rather than an empty
            // string.
            return null;
        } finally {
            // Runs after both success and failure.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return returnedContent;
    }

    /**
     * Build JSON body for POST request
     * @param input keys and values of request
     * @return JSON body
     */
    public static String buildJsonBody(String[] input) {
        String postContent = "";

        // A body is built only when the split gave exactly two parts and the second has an '=';
        // otherwise the result is an empty string. Example: {"x", "a=1&b=2"} gives {"a": "1", "b":
        // "2"}.
        if (input.length == 2 && input[1].contains("=")) {
            /// convert all key -> value pairs to JSON
            String jsonString = "{";

            if (input[1].contains("&")) {
                String[] keyValuePairs = input[1].split("\\&");
                for(String pair : keyValuePairs)
                {
                    /// skip pairs without an equals sign
                    if (!pair.contains("=")) {
                        continue;
                    }
                    // The key is the text before the first '=' and the value is everything after
                    // it, so "a=b=c" gives key a and value b=c.
                    jsonString += "\"" + pair.substring(0, pair.indexOf("=")) + "\": \"" + pair.substring(pair.indexOf("=") + 1) + "\",";
                }

                if (jsonString.length() > 0) {
                    // Drops the comma after the last pair.
                    jsonString = jsonString.substring(0,jsonString.length() - 1);
                }
            } else {
                /// just one
                jsonString = "{\"" + input[1].substring(0, input[1].indexOf("=")) + "\": \"" + input[1].substring(input[1].indexOf("=") + 1) + "\"";
            }

            jsonString += "}";

            /// alter POST request content to JSON
            postContent = jsonString;
        }

        return postContent;
    }
}
