package com.evdanex.skinny.popup;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Configuration object holding the configuration data for the popup ad.
 */
public class PopupConfig {

    public String clickUrl = "";
    public String adServerName;
    public int adServerId;
    public String title;
    public String adUnitId;
    public String imageUrl;
    public String linkUrl;
    public int priority;

    /**
     * Time in seconds the popup ad stays valid to show
     */
    public int displayDurationSec;

    /**
     * The ad id
     */
    public String adId;

    /**
     * Sponsor of the ad
     */
    public String sponsor;

    /**
     * A list of image URLs for the ad.
     */
    public LinkedList<String> imageUrls;

    /**
     * Category of the ad
     */
    public String category;

    /**
     * Campaign id
     */
    public String campaign;

    /**
     * Extra fields of the ad.
     */
    public Map<String, String> extras;

    public String trackingId;

    /**
     * A constructor for a popup config.
     */
    public PopupConfig(int adServerId, String adServerName, String title, String adUnitId, String imageUrl, String landingUrl, Integer priority) {
        this.adServerId = adServerId;
        this.adServerName = adServerName;
        this.title = title;
        this.adUnitId = adUnitId;
        this.imageUrl = imageUrl;
        this.linkUrl = landingUrl;
        // A null priority throws NullPointerException when unboxed into the int field.
        this.priority = priority;
        // init defaults for the ad
        initDefaults();
    }

    private void initDefaults() {
        // The default validity is 60 seconds, which CachedPopup.isValid counts from the popup's
        // creation.
        displayDurationSec = 60;
        // After construction these fields are never null; empty values stand for absent data.
        adId = "";
        clickUrl = "";
        sponsor = "";
        imageUrls = new LinkedList<>();
        category = "";
        campaign = "";
        extras = new HashMap<>();
        trackingId = "";
    }

}
