/*
 * Reads and writes debug and test switches in the private SharedPreferences file "TestFile". Every
 * method reloads that file into the inherited prefs field first. The booleans default to false
 * while unset, and writes go through apply(), so they reach disk asynchronously. The auto-test
 * counters are write-only here: the class stores the iteration, impression, click and error counts
 * but offers no getters for them.
 */
package com.evdanex.skinny.debug;

import android.content.Context;

import com.evdanex.skinny.SharedPrefsBase;

public class TestSettings extends SharedPrefsBase {

	public TestSettings(Context context) {
		super(context);
	}
	
	public boolean isDebugModeEnabled() {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("debugModeEnabled", false);		
	}

	public void setDebugModeEnabled(boolean value) {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("debugModeEnabled", value).apply();	
	}

	public boolean isTestModeEnabled() {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("testModeEnabled", false);		
	}

	public void setTestModeEnabled(boolean value) {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("testModeEnabled", value).apply();	
	}

	/**
	 * testModeEnabled and testModeEnabledContentScreens are separate keys, so setting one leaves
	 * the other unchanged.
	 */
	public boolean isTestModeEnabledContentScreens() {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("testModeEnabledContentScreens", false);		
	}

	public void setTestModeEnabledContentScreens(boolean value) {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("testModeEnabledContentScreens", value).apply();	
	}

	/**
	 * Each counter setter replaces the stored value rather than adding to it, so callers pass the
	 * full count.
	 */
	public void setAutoTestIterationCount(int value) {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		prefs.edit().putInt("autoTestIterationCount", value).apply();	
	}

	public void setAutoTestImpressionCount(int value) {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		prefs.edit().putInt("autoTestImpressionCount", value).apply();	
	}

	public void setAutoTestClickCount(int value) {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		prefs.edit().putInt("autoTestClickCount", value).apply();	
	}

	public void setAutoTestErrorCount(int value) {
		prefs = context.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
		prefs.edit().putInt("autoTestErrorCount", value).apply();	
	}
	
}
