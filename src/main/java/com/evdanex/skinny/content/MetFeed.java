/*
 * Holds one weather reading that MetFeedParser fills in through the package-private fields;
 * callers read it through the getters.
 */
package com.evdanex.skinny.content;

public class MetFeed {


	String forecast;
	String forecastIssuedTime;
	String forecastWord;
	String max;
	String min;
	/**
	 * Set to "--" when the feed has no temperature, and temperatureTime then copies
	 * forecastIssuedTime instead of a reformatted time.
	 */
	String temperature;
	String temperatureTime;
	boolean warnings;

	
	public MetFeed() {
		
	}


	public String getForecast() {
		return forecast;
	}


	public String getForecastWord() {
		return forecastWord;
	}


	
	public String getMax() {
		return max;
	}


	public String getMin() {
		return min;
	}


	public String getTemperature() {
		return temperature;
	}


	public String getTemperatureTime() {
		return temperatureTime;
	}


	@Override
	public String toString() {
		return "MetFeed [forecast=" + forecast + ", forecastIssuedTime="
				+ forecastIssuedTime + ", forecastWord=" + forecastWord
				+ ", max=" + max + ", min=" + min + ", temperature="
				+ temperature + ", temperatureTime=" + temperatureTime
				+ ", warnings=" + String.valueOf(warnings) + "]";
	}
	
	
}
