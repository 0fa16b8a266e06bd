package com.evdanex.skinny.content;

import android.content.Context;

import com.google.gson.Gson;
import com.evdanex.skinny.core.ImageFileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;
import java.util.List;

/**
 * Caches the article list as JSON in herald.object inside the app's private heraldFeed directory.
 */
public class HeraldFeedStore {

	private HeraldFeedData heraldObject = new HeraldFeedData();
	private Context context;
	private ImageFileHelper fileHelper;
	
	public HeraldFeedStore(Context c) {
		
		context = c;
		fileHelper = new ImageFileHelper(context);
	}
	
	public void setFeeds(List<RssFeed> f){
		heraldObject.setFeeds(f);
	}
	
	public void save(){
		
		String heraldString = new Gson().toJson(heraldObject);
		fileHelper.writeToFile(context, heraldString, "heraldFeed", "herald.object");
	}
	
	/**
	 * If the file is missing, empty or unreadable, the object in memory is kept. The result is then
	 * the list last given to setFeeds, or null.
	 */
	public List<RssFeed> load(){
		
		List<RssFeed> feeds = null;
		
		if(context != null){
			File feedDir = context.getDir("heraldFeed", Context.MODE_PRIVATE);
			File heraldFile = new File(feedDir, "herald.object");
			
			
			FileInputStream fileInputStream = null;
			try {
				Gson gson = new Gson();
				
				fileInputStream = new FileInputStream(heraldFile);
				
				// Gson returns null for an empty file, and then the object in memory is kept.
				HeraldFeedData loaded = gson.fromJson(new BufferedReader(new InputStreamReader(fileInputStream)), HeraldFeedData.class);
				if(loaded != null)
					heraldObject = loaded;
				
				fileInputStream.close();
				
			} catch (FileNotFoundException e) {
				
				e.printStackTrace();
			} catch (StreamCorruptedException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				
				e.printStackTrace();
			} catch (com.google.gson.JsonSyntaxException e) {
				
				e.printStackTrace();
			} finally {
				
				try {
					if(fileInputStream != null)
						fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(heraldObject != null)
				feeds = heraldObject.getFeeds();
		}
			
		return feeds;
	}
	
	
}
