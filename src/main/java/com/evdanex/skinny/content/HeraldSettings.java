/*
 * Stores the news feed's settings in the SharedPreferences file "HeraldFile": the selected
 * interest IDs as one comma-separated string, the disabled, blocked and tooltip flags, a changed
 * flag and a day number for deleting old files. Each method fetches the preferences again into the
 * inherited prefs field before reading or writing. Writes use apply, which updates memory at once
 * and saves to disk in the background.
 */
package com.evdanex.skinny.content;

import android.content.Context;

import com.evdanex.skinny.PreferenceAccessor;

public class HeraldSettings extends PreferenceAccessor{

	public HeraldSettings(Context c) {
		super(c);
		
	}


	@Override
	public String readValue() {
		
		// Returns the string SelectionDialogFragment builds, such as "3,12", or an empty string
		// when nothing was saved.
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		return prefs.getString("selectedInterests", "");
	}

	@Override
	public void writeValue(String value) {
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		prefs.edit().putString("selectedInterests", value).apply();
	}

	public String getTitle(){
		
		return "NZ Herald News";
	}
	
	public int getDeleteOldFilesDay(){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		return prefs.getInt("deleteOldFilesDay", 0);
	}
	
	public void setDeleteOldFilesDay(int day){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		prefs.edit().putInt("deleteOldFilesDay", day).apply();
	}

	public boolean hasNewsItemsChanged(){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		return prefs.getBoolean("newsItemsChanged", false);
	}
	
	public void setNewsItemsChanged(boolean bool){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		prefs.edit().putBoolean("newsItemsChanged", bool).apply();
	}
	
	public boolean isDisabled(){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		return prefs.getBoolean("disabled", false);
	}
	
	/**
	 * Sets the same "disabled" key that isDisabled reads.
	 */
	@Override
	public void writeFlag(boolean flag) {
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		prefs.edit().putBoolean("disabled", flag).apply();
	}
	
	public boolean isBlocked(){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		return prefs.getBoolean("blocked", false);
	}
	
	public boolean isToolTipActive(){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		// Defaults to true, so the tooltip counts as active until setToolTipActive(false) is
		// stored.
		return prefs.getBoolean("toolTipActive", true);
	}
	
	public void setToolTipActive(boolean active){
		
		prefs = context.getSharedPreferences("HeraldFile", context.MODE_PRIVATE);
		prefs.edit().putBoolean("toolTipActive", active).apply();
	}
	
	
}
