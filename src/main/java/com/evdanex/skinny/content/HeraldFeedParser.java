/*
 * Downloads a JSON array of news items over HTTP GET and turns each element into an RssFeed tagged
 * with the category given to the constructor. parseFeeds opens the stream with openStream, reads
 * the whole body into one string and parses it, keeping only items whose text fields are all
 * present. The stream is held in a field so the finally block can close it whichever step fails.
 */
package com.evdanex.skinny.content;

import android.text.TextUtils;

import com.evdanex.skinny.BucketGlobals;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class HeraldFeedParser {

	private List<RssFeed> feeds;
	private final String tag = "HeraldFeedParser";
	private InputStream stream;
	private String url;
	private int categoryId;
	
	public HeraldFeedParser(String url, int category) {
		
		this.url = url;
		categoryId = category;
	}
	
	/**
	 * Sends the GET and returns the response body; HttpURLConnection throws an IOException from
	 * getInputStream for error status codes, and parseFeeds catches it.
	 */
	public static InputStream openStream(String urlString) throws IOException{
	    URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    conn.connect();
	    return conn.getInputStream();
	}
	
	public List<RssFeed> parseFeeds(){
		
		try{
			
			stream = openStream(url);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			String result;
			// The list is reset only after the stream opens, so if connecting fails the result is
			// the list from an earlier call, or null on the first call.
			feeds = new ArrayList<RssFeed>();
			
			while ((line = reader.readLine()) != null) {
				 
	            sb.append(line);              
	        }
			
			result = sb.toString();
			
			JSONArray jsonFeeds = new JSONArray(result);
			int length = jsonFeeds.length();
			
			for(int i = 0; i < length; i++){
				
				RssFeed feed = new RssFeed();
				JSONObject jsonFeed = jsonFeeds.getJSONObject(i);
				
				
				feed.title = StringEscapeUtils.unescapeHtml4(jsonFeed.getString("title"));
				feed.url = jsonFeed.getString("url");
				
				jsonFeed = jsonFeed.getJSONObject("images");
				
				feed.imageUrl = jsonFeed.getJSONObject("640x320").getString("url");
				
				// Points jsonFeed back at the whole item, because it was moved to the nested
				// images object to read the image URL.
				jsonFeed = jsonFeeds.getJSONObject(i);
				
				feed.summary = StringEscapeUtils.unescapeHtml4(jsonFeed.getJSONObject("synopsis").getString("standard"));
				feed.categoryId = categoryId;
				
				feed.id = jsonFeed.getString("id");
				
				if(!TextUtils.isEmpty(feed.title) && !TextUtils.isEmpty(feed.url) && !TextUtils.isEmpty(feed.imageUrl) && !TextUtils.isEmpty(feed.summary) && !TextUtils.isEmpty(feed.id)){
					
					// Strip the host when it is directly followed by the path without a slash
					if(feed.url.startsWith("http://www.nzherald.co.nz") && !feed.url.startsWith("http://www.nzherald.co.nz/")){
						
						feed.url = feed.url.substring("http://www.nzherald.co.nz".length());
					}else if(feed.url.startsWith("https://www.nzherald.co.nz") && !feed.url.startsWith("https://www.nzherald.co.nz/")){
						
						feed.url = feed.url.substring("https://www.nzherald.co.nz".length());
					}
					
					feeds.add(feed);
				}else{
					BucketGlobals.logVerbose(tag, "Feed with empty entry: " + feed.toString());
				}
			}
		
		}catch(Exception e){
			
			// Any missing key or malformed JSON ends the loop here; items added before the failing
			// element stay in the returned list.
			e.printStackTrace();
		}finally{
			
			try{
				if(stream != null)
					stream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		return feeds;
	}
}
