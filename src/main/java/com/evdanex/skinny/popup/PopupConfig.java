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
    public String publisherId;
    public String adUnitId;
    public String adServerAdId;
    public String adServerUrl;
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
     * Impression link of the ad
     */
    public String impressionUrl;

    /**
     * A list of beacon URLs for the ad.
     */
    public LinkedList<String> beaconUrls;

    /**
     * Image URL of the ad
     */
    public String imageUrl;

    /**
     * Hash of the ad image
     */
    public String imageUrlHash;

    /**
     * Extra fields of the ad.
     */
    public Map<String, String> extras;

    public String mediaData;

    /**
     * A constructor for a popup config.
     */
    public PopupConfig(int adServerId, String adServerName, String publisherId, String adUnitId, String adServerAdId, String adServerUrl, Integer priority) {
        this.adServerId = adServerId;
        this.adServerName = adServerName;
        this.publisherId = publisherId;
        this.adUnitId = adUnitId;
        this.adServerAdId = adServerAdId;
        this.adServerUrl = adServerUrl;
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
        impressionUrl = "";
        beaconUrls = new LinkedList<>();
        imageUrl = "";
        imageUrlHash = "";
        extras = new HashMap<>();
        mediaData = "";
    }

}
