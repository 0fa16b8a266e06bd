/*
 * Persists one MetFeed as JSON. save serialises the held feed with Gson and passes the text to
 * ImageFileHelper for directory "metFeed" and file "met.object", and load reads that same private
 * file back into the held feed. The held feed starts as a newly constructed MetFeed and is
 * replaced by setMetFeed or by a successful load, so save writes whatever was set or loaded last.
 */
package com.evdanex.skinny.content;

import android.content.Context;

import com.evdanex.skinny.core.ImageFileHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamCorruptedException;

public class MetFeedStorage {
	
	private MetFeed metFeed = new MetFeed();
	private Context context;
	private ImageFileHelper fileHelper;
	
	public MetFeedStorage(Context context) {
		this.context = context;
		this.fileHelper = new ImageFileHelper(context);
	}
	
	public void setMetFeed(MetFeed metFeed) {
		this.metFeed = metFeed;
	}
	
	public void save() {
		com.google.gson.Gson gson = new com.google.gson.Gson();
		String metFeedString = gson.toJson(metFeed);
		fileHelper.writeToFile(context, metFeedString, "metFeed", "met.object");
	}
	
	/**
	 * Returns null only when context is null. A missing file and any read or JSON error are
	 * printed and swallowed, so the previously held feed is returned unchanged.
	 */
	public MetFeed load() {
		if (context != null) {
			File directory = context.getDir("metFeed", Context.MODE_PRIVATE);
			File mypath = new File(directory, "met.object");
			FileInputStream fis = null;
			try {
				com.google.gson.Gson gson = new com.google.gson.Gson();
				fis = new FileInputStream(mypath);
				BufferedReader inputReader = new BufferedReader(new InputStreamReader(fis));
				metFeed = gson.fromJson(inputReader, MetFeed.class);
				fis.close();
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
					if (fis != null) {
						fis.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return metFeed;
		} else {
			return null;
		}
	}
}
