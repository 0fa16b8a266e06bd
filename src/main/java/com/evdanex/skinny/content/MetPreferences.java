/*
 * Keeps Met weather values and switches in the private SharedPreferences file "MetFile". Every
 * accessor reloads that file into the inherited prefs field before reading or writing. Each write
 * is its own apply(), so later reads see it at once while it reaches disk asynchronously. update
 * checks the incoming MetFeed against the stored strings through hasChanged before rewriting them.
 * readValue and writeValue, overriding PreferenceAccessor, hold the selected-cities string, and
 * writeFlag holds the disabled flag that isDisabled reads.
 */
package com.evdanex.skinny.content;

import android.content.Context;

import com.evdanex.skinny.PreferenceAccessor;

public class MetPreferences extends PreferenceAccessor {

	public MetPreferences(Context context) {
		super(context);
	}

	/**
	 * The stored string is always the receiver of equals, and putString with null removes the key
	 * so the getter falls back to its default, so the stored side is never null. A null field in
	 * the feed counts as a change. On first use the getters return their defaults, so any feed
	 * whose fields differ from those defaults triggers a write.
	 */
	private boolean hasChanged(MetFeed metFeed) {
		return !getTemp().equals(metFeed.getTemperature()) || !getMax().equals(metFeed.getMax())
				|| !getMin().equals(metFeed.getMin()) || !getForecast().equals(metFeed.getForecast())
				|| !getUpdateTime().equals(metFeed.getTemperatureTime())
				|| !getForecastWord().equals(metFeed.getForecastWord());
	}

	/**
	 * Writes all seven keys only when a weather field differs. A new displayWord alone, with
	 * unchanged weather, leaves the stored display word as it was.
	 */
	public void update(MetFeed metFeed, String displayWord) {
		// Each setter applies its own edit, so the seven keys are saved as seven separate writes
		// rather than one atomic change.
		if (hasChanged(metFeed)) {
			setTemp(metFeed.getTemperature());
			setMax(metFeed.getMax());
			setMin(metFeed.getMin());
			setForecast(metFeed.getForecast());
			setUpdateTime(metFeed.getTemperatureTime());
			setForecastWord(metFeed.getForecastWord());
			setDisplayWord(displayWord);
		}
	}

	public String getServiceName() {
		return "MetService";
	}

	@Override
	public String readValue() {
		// Returns an empty string while no cities have been stored.
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getString("selectedCities", "");
	}

	@Override
	public void writeValue(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("selectedCities", value).apply();	
	}

	public boolean isRegionChanged() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("regionChanged", false);		
	}

	public void setRegionChanged(boolean value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("regionChanged", value).apply();	
	}

	/**
	 * The defaults here, such as "--", are returned while nothing is stored and are what
	 * hasChanged compares against on the first update.
	 */
	public String getTemp() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getString("temp", "--");
	}

	public void setTemp(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("temp", value).apply();	
	}

	public String getMax() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		// max and min default to a single dash, the other weather strings to two.
		return prefs.getString("max", "-");
	}

	public void setMax(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("max", value).apply();	
	}

	public String getMin() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getString("min", "-");
	}

	public void setMin(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("min", value).apply();	
	}

	public String getForecast() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getString("forecast", "--");
	}

	public void setForecast(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("forecast", value).apply();	
	}

	public String getUpdateTime() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getString("updateTime", "--");
	}

	public void setUpdateTime(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("updateTime", value).apply();	
	}

	public String getForecastWord() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getString("forecastWord", "--");
	}

	public void setForecastWord(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("forecastWord", value).apply();	
	}

	public String getDisplayWord() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getString("displayWord", "--");
	}

	public void setDisplayWord(String value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putString("displayWord", value).apply();	
	}

	public boolean isDisabled() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("disabled", false);		
	}

	@Override
	public void writeFlag(boolean flag) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putBoolean("disabled", flag).apply();	
	}

	/**
	 * No method in this class writes "blocked", and the getter reads false while the key is
	 * absent.
	 */
	public boolean isBlocked() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		return prefs.getBoolean("blocked", false);		
	}

	public long getFileLastModifiedTime() {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		// Returns 0 while no time has been stored.
		return prefs.getLong("fileLastModifiedTime", 0);		
	}

	public void setFileLastModifiedTime(long value) {
		prefs = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);
		prefs.edit().putLong("fileLastModifiedTime", value).apply();	
	}
}
