/*
 * Fetches one JSON object over HTTP GET and copies its forecast, range, warning and temperature
 * fields into a new MetFeed. The body is read whole into a string before parsing, and the stream
 * field lets the finally block close it on any failure.
 */
package com.evdanex.skinny.content;

import com.evdanex.skinny.core.DateFormatHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class MetFeedParser {

	private MetFeed metFeed;
	private final String tag = "MetFeedParser";
	private InputStream stream;
	private String url;
	
	public MetFeedParser(String url) {
		
		this.url = url;
	}
	
	public static InputStream openStream(String urlString) throws IOException{
	    
		URL url = new URL(urlString);
	    HttpURLConnection conn = (HttpURLConnection)url.openConnection();
	    conn.setRequestMethod("GET");
	    conn.setDoInput(true);
	    conn.connect();
	    return conn.getInputStream();
	}
	
	public MetFeed parseFeed(){
		
		try{
			
			stream = openStream(url);
			
			BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line;
			String result;
			
			while ((line = reader.readLine()) != null) {
				 
	            sb.append(line);              
	        }
			
			result = sb.toString();
			
			JSONObject jsonFeed = new JSONObject(result);
			
			// The MetFeed is created before any field is read, so a missing required key returns
			// it with the remaining fields null; a failed connection instead returns the previous
			// call's result, or null.
			metFeed = new MetFeed();
			
			metFeed.forecast = jsonFeed.getString("forecast");
			metFeed.forecastIssuedTime = jsonFeed.getString("forecastIssuedTime");
			metFeed.forecastWord = jsonFeed.getString("forecastWord");
			metFeed.max = jsonFeed.getString("max");
			metFeed.min = jsonFeed.getString("min");
			metFeed.warnings = jsonFeed.getBoolean("warnings");
			
			boolean noTemp = false;
			
			try{
				
				// Temperature is optional: a missing key is caught here and the reading shows "--"
				// instead of failing the parse.
				metFeed.temperature = jsonFeed.getString("temperature");
			}catch(Exception e){
				noTemp = true;
				metFeed.temperature = "--";
			}
			
			if(noTemp == false){
				
				DateFormatHelper dateHelper = new DateFormatHelper();
				metFeed.temperatureTime = dateHelper.reformatDate(jsonFeed.getString("temperatureTime"));
			}else{
			
				// Without a temperature, the issued time is used as it is, without
				// DateFormatHelper's reformatting.
				metFeed.temperatureTime = metFeed.forecastIssuedTime;
			}
		
		}catch(Exception e){
			
			e.printStackTrace();
		}finally{
			
			try{
				if(stream != null)
					stream.close();
			}catch(IOException e){
				e.printStackTrace();
			}
		}
		
		return metFeed;
	}
	
}
