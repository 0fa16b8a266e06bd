/*
 * Each getter and setter maps straight to one of the seven private fields, and nothing here parses
 * or compares values.
 */
package com.evdanex.skinny;

/**
 * Plain holder of one ad history entry's fields, with no validation. The strings stay null and
 * adId stays 0 until they are set.
 */
public class UserSettings {
    private String fileName;
    private String url;
    private String videoUrl;
    /**
     * The date and expiry date are kept as plain strings, and no format is checked.
     */
    private String date;
    private String timeColour;
    private int adId;
    private String expiryDate;

    public UserSettings() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTimeColour() {
        return timeColour;
    }

    public void setTimeColour(String timeColour) {
        this.timeColour = timeColour;
    }

    public int getAdId() {
        return adId;
    }

    public void setAdId(int adId) {
        this.adId = adId;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }
}
