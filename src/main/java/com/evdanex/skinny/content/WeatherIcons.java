/*
 * Maps weather condition keys such as "partly-cloudy" to a display name and to drawable resource
 * ids. Each condition is recorded twice. The first record is a FeedItem whose title holds the key,
 * url the display name, categoryId the day icon and id the night icon. The second is a Label whose
 * name holds the key and rank a single icon. Lookups scan these lists in order and return the
 * first match, falling back to "-" or 0 when the key is null or unknown. getIconForTime chooses
 * between the day and night icon from the current hour.
 */
package com.evdanex.skinny.content;

import com.evdanex.skinny.R;
import com.evdanex.skinny.model.FeedItem;
import com.evdanex.skinny.model.Label;

import java.util.ArrayList;
import java.util.Calendar;

public class WeatherIcons {

	/**
	 * Both lists are filled once in the constructor and only read afterwards.
	 */
	ArrayList<FeedItem> weatherEntries = new ArrayList<FeedItem>();
	ArrayList<Label> singleIcons = new ArrayList<Label>();

	public WeatherIcons() {
		addEntry("fine", "Fine", R.drawable.clear_day, R.drawable.clear_night);
		addEntry("cloudy", "Cloudy", R.drawable.cloudy_day, R.drawable.cloudy_night);
		addEntry("drizzle", "Drizzle", R.drawable.drizzle_day, R.drawable.drizzle_night);
		addEntry("few-showers", "Few showers", R.drawable.fewshowers_day, R.drawable.fewshowers_night);
		addEntry("fog", "Fog", R.drawable.fog_day, R.drawable.fog_night);
		addEntry("hail", "Hail", R.drawable.hail_day, R.drawable.hail_night);
		addEntry("partly-cloudy", "Partly cloudy", R.drawable.partlycloudy_day, R.drawable.partlycloudy_night);
		addEntry("rain", "Rain", R.drawable.rain_day, R.drawable.rain_night);
		addEntry("showers", "Showers", R.drawable.showers_day, R.drawable.showers_night);
		addEntry("snow", "Snow", R.drawable.snow_day, R.drawable.snow_night);
		addEntry("thunder", "Thunder", R.drawable.thunder_day, R.drawable.thunder_night);
		// "wind" and "windy" resolve to the same display name and icons, so either spelling gives
		// the same result.
		addEntry("wind", "Windy", R.drawable.windy_day, R.drawable.windy_night);
		addEntry("windy", "Windy", R.drawable.windy_day, R.drawable.windy_night);

		addSingleIcon("fine", R.drawable.clearskies);
		addSingleIcon("cloudy", R.drawable.cloudy);
		addSingleIcon("drizzle", R.drawable.drizzle);
		addSingleIcon("few-showers", R.drawable.fewshowers);
		addSingleIcon("fog", R.drawable.fog);
		addSingleIcon("hail", R.drawable.hail);
		addSingleIcon("partly-cloudy", R.drawable.partlycloudy);
		addSingleIcon("rain", R.drawable.rain);
		addSingleIcon("showers", R.drawable.showers);
		addSingleIcon("snow", R.drawable.snow);
		addSingleIcon("thunder", R.drawable.thunder);
		addSingleIcon("wind", R.drawable.wind);
		addSingleIcon("windy", R.drawable.wind);
	}

	private void addSingleIcon(String title, int resource){
		Label newEntry = new Label();
		newEntry.setName(title);
		newEntry.setRank(resource);
		singleIcons.add(newEntry);		
	}
	
	private void addEntry(String title, String displayName, int dayResource, int nightResource){
		FeedItem newEntry = new FeedItem();
		newEntry.setTitle(title);
		newEntry.setUrl(displayName);
		newEntry.setCategoryId(dayResource);
		newEntry.setId(nightResource);
		weatherEntries.add(newEntry);		
	}
	
	public String getDisplayName(String referenceName) {
		if (referenceName != null) {
			for (int i = 0; i < weatherEntries.size(); i++) {
				if (weatherEntries.get(i).getTitle().equals(referenceName)) {
					return weatherEntries.get(i).getUrl();
				}
			} 
		}
		return "-";
	}
	
	public int getSingleIcon(String fieldName) {
		int icon = 0;
		if (fieldName != null) {
			for (int i = 0; i < singleIcons.size(); i++) {
				if (singleIcons.get(i).getName().equals(fieldName)) {
					return singleIcons.get(i).getRank();
				}
			} 
		}
		return icon;
	}

	/**
	 * Returns 0 for a null or unknown key; Android never assigns 0 as a resource id, so callers
	 * can test for it as meaning no icon.
	 */
	public int getIcon(String fieldName, boolean dayMode) {
		int icon = 0;
		if (fieldName != null) {
			for (int i = 0; i < weatherEntries.size(); i++) {
				if (weatherEntries.get(i).getTitle().equals(fieldName)) {
					if (dayMode) 
						return weatherEntries.get(i).getCategoryId();					
					else 
						return weatherEntries.get(i).getId();					
				}
			} 
		}
		return icon;
	}

	/**
	 * Hours 6 through 17 in the device's default time zone count as day. For example, 17:59 gives
	 * the day icon, while 18:00 and 5:59 give the night icon.
	 */
	public int getIconForTime(String fieldName) {
		Calendar c = Calendar.getInstance(); 
		int hour = c.get(Calendar.HOUR_OF_DAY);
		return getIcon(fieldName, (hour>=6 && hour<18)?true:false);
	}
}
