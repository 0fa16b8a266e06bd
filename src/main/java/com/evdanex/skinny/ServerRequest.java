/*
 * Collects a path and query parameters, then joins them into an HTTPS address using the server
 * domain and port held in UserPrefs.
 */
package com.evdanex.skinny;

import android.content.Context;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Builds a request URL from the stored server domain and port, the path, and the query parameters
 * in the order they were added, each value URL-encoded.
 */
public class ServerRequest {
    /**
     * Duplicate names are kept, each appearing in the query as added.
     */
    private ArrayList<QueryParam> params;
    private String path;
    private UserPrefs settings;
    private Context context;


    public ServerRequest(Context context){
        params = new ArrayList<QueryParam>();
        this.context = context;
        // Only the accessor is created here; domain and port are read in buildUrl, so changes made
        // after construction are picked up.
        settings = new UserPrefs(context);
    }

    public URL buildUrl(){
        String url = "https://" + settings.getServerDomainAddress() + ":" + settings.getServerPort() + "/BucketServer/";
        url += path + "?";
        for (int x = 0 ; x < params.size(); x ++){
            url += params.get(x).name + "=" + BucketGlobals.urlEncode(params.get(x).value);
            // Adds "&" only between pairs, never after the last one.
            if ( (x < params.size() - 1 ) ){
                url += "&";
            }
        }
        URL finalUrl = null;

        // When the text cannot be parsed, the error is logged and null is returned, so callers
        // must check the result.
        try {
            finalUrl = new URL(url);
        } catch (MalformedURLException e) {
            BucketGlobals.logError(e);
        }
        return finalUrl;
    }

    public void addParam(String name, String value){
        QueryParam newParam = new QueryParam();
        newParam.name = name;
        newParam.value = value;
        params.add(newParam);
    }

    public void setPath(String path){
        this.path = path;
    }



    private class QueryParam{
        private String name;
        private String value;
    }
}
