/*
 * Counts ad impressions and screen-on impressions in a private preferences file, and can report,
 * test and reset them. Each method reopens the file into the inherited prefs field before using
 * it, so methods can be called in any order. Missing keys read as zero. Writes use apply, which
 * updates the in-memory values at once and stores them to disk in the background.
 */
package com.evdanex.skinny;

import android.content.Context;

/**
 * Counters kept in "BucketUserSwipeFile", a different preferences file from UserPrefs. Nothing
 * here increments "adSwipes"; it is only read, reported and reset.
 */
public class SwipeStats extends SharedPrefsBase{

    public SwipeStats(Context context) {
        super(context);
    }

    public String toString(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        StringBuilder builder = new StringBuilder();
        String ls = System.getProperty("line.separator");

        // Produces the class name, then one " name: value" line per counter, then a closing brace.
        builder.append( this.getClass().getName() + " Object {" + ls );
        builder.append(" adSwipes: " + prefs.getInt("adSwipes", 0) + ls );
        builder.append(" impressions: " + prefs.getInt("impressions", 0) + ls);
        builder.append(" screenOnImpressions: " + prefs.getInt("screenOnImpressions", 0) + ls);
        builder.append("}");

        return builder.toString();

    }

    public void recordImpression(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        int currentImpressionCount = prefs.getInt("impressions", 0);
        // Pre-increment stores the old count plus one, so a stored 4 becomes 5, and a missing key
        // becomes 1.
        prefs.edit().putInt("impressions", ++currentImpressionCount).apply();
    }

    public void recordScreenOnImpression(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        int currentScreenOnImpressionCount = prefs.getInt("screenOnImpressions", 0);
        prefs.edit().putInt("screenOnImpressions", ++currentScreenOnImpressionCount).apply();
    }

    public void resetScreenOnImpressions(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        // Clears only the screen-on count; the total impression count is left as it is.
        prefs.edit().putInt("screenOnImpressions", 0).apply();
    }
    public boolean hasAnyActivity(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        // True as soon as any of the three counters is positive; a fresh file, with every key
        // missing, gives false.
        return (prefs.getInt("adSwipes", 0) > 0) || prefs.getInt("impressions", 0) > 0 ||  prefs.getInt("screenOnImpressions", 0) > 0 ;

    }

    public void resetAll(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        // One editor sets all three counters, so they are applied together.
        prefs.edit().putInt("adSwipes", 0).putInt("impressions", 0).putInt("screenOnImpressions", 0).apply();
    }

    public int getImpressions(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        return prefs.getInt("impressions", 0);
    }

    public int getScreenOnImpressions(){
        prefs = context.getSharedPreferences("BucketUserSwipeFile", Context.MODE_PRIVATE);
        return prefs.getInt("screenOnImpressions", 0);
    }



}
