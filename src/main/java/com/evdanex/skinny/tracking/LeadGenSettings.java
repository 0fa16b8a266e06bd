/*
 * Holds lead-generation values in memory and moves them to and from the private LeadGenSettings
 * SharedPreferences file. Setters change only the in-memory copy until save() is called, and
 * values read before load() are the field defaults, 0 and a null start URL.
 */
package com.evdanex.skinny.tracking;

import android.content.Context;
import android.content.SharedPreferences;

public class LeadGenSettings {
    int adId;
    int offerId;
    int affId;
    int adType;
    String startUrl;
    private Context context;

    public int modeOne = 1;
    public int gameAdType = 2;

    public LeadGenSettings(Context context) {
        this.context = context;
    }

    /**
     * Missing keys load as 0 for the ids and ad type and as an empty string for the start URL.
     */
    public void load() {
        SharedPreferences prefs = context.getSharedPreferences(
                "LeadGenSettings", Context.MODE_PRIVATE);
        adId = prefs.getInt("adId", 0);
        offerId = prefs.getInt("offerId", 0);
        affId = prefs.getInt("affId", 0);
        adType = prefs.getInt("adType", 0);
        startUrl = prefs.getString("startUrl", "");
    }

    public void save() {
        SharedPreferences.Editor editor = context
                .getSharedPreferences("LeadGenSettings", Context.MODE_PRIVATE)
                .edit();
        editor.putInt("adId", adId);
        editor.putInt("offerId", offerId);
        editor.putInt("affId", affId);
        editor.putInt("adType", adType);
        editor.putString("startUrl", startUrl);
        // commit writes synchronously on the calling thread, so save blocks until the file is
        // written.
        editor.commit();
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public void setOfferId(int offerId) {
        this.offerId = offerId;
    }

    public void setAffId(int affId) {
        this.affId = affId;
    }

    public int getAdType() {
        return adType;
    }

    public void setAdType(int adType) {
        this.adType = adType;
    }

    public String getStartUrl() {return  startUrl;}

    public void setStartUrl(String startUrl) {
        this.startUrl = startUrl;
    }
}
