/*
 * Keeps the user's account state, ad details, server location and profile flags as separate keys
 * in one private preferences file, with one getter and one setter per key. Each getter supplies a
 * fixed default when its key is absent, and those defaults differ per key (false, true, "", -1, 0,
 * 30, 75 and others), so each caller must know its own key's default. Ad details are kept twice,
 * as a current set and a temp set. clearAdData drops the ad ids and the video flag in one call. No
 * call order is required: any setter may run before or after any getter.
 */
package com.evdanex.skinny;

import android.content.Context;

/**
 * Typed getters and setters over the private preferences file "BucketUserSettingsFile". Every
 * accessor reopens the file and assigns it to the inherited prefs field before use, so prefs
 * points at this file after any call. Writes use apply(), which updates the in-memory copy at once
 * and saves to disk later, so a read right after a write in the same process sees the new value.
 */
public class UserPrefs extends SharedPrefsBase{

    /**
     * Nothing is read or written here; the file is first opened by whichever accessor runs first,
     * through the inherited context field.
     */
    public UserPrefs(Context context) {
        super(context);
    }

    /**
     * Defaults to false when the key has never been written, so a fresh install reads as logged
     * out.
     */
    public boolean  isLoggedIn(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("loggedIn", false);
    }

    /**
     * AppStartTest sets this to true before building MainActivity, which then starts
     * WalletActivity and finishes.
     */
    public void setLoggedIn(boolean loggedIn){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("loggedIn", loggedIn).apply();
    }

    /**
     * Returns "" rather than null when nothing is stored, and every String getter here does the
     * same. Callers should test for empty, not null.
     */
    public String getMobile(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("mobile","");
    }

    /**
     * The number is stored unchanged, and AppStartTest expects MainActivity to pass it on as the
     * "mobile_number" extra.
     */
    public void setMobile(String mobile){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("mobile",mobile).apply();
    }

    /**
     * Stored under "uniqueIdentifier", a key separate from "userId" and "advertisingId", so
     * writing one of these ids never changes the others.
     */
    public String getUniqueIdentifier(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("uniqueIdentifier","");
    }

    public void setUniqueIdentifier(String uid){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("uniqueIdentifier", uid).apply();
    }

    /**
     * Reads "" until the "email" key has been written.
     */
    public String getEmail(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("email","");
    }

    /**
     * Ad fields come in pairs: an "ad..." key and a matching "tempAd..." key (home page URL, video
     * URL, image checksum, hour, time colour, opt URL, id, expiry date). Each is a separate key,
     * so writing one never changes its partner.
     */
    public String getAdHomePageUrl(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("adHomePageUrl","");
    }

    /**
     * With SharedPreferences, passing null to putString has the same effect as removing the key,
     * so the getter then returns "" again.
     */
    public void setAdHomePageUrl(String homePageUrl){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("adHomePageUrl", homePageUrl).apply();
    }

    public String getAdVideoUrl(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("adVideoUrl","");
    }

    /**
     * This leaves "videoAdAvailable" as it is, so the video flag has to be set on its own through
     * setVideoAdAvailable.
     */
    public void setAdVideoUrl(String VideoUrl){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("adVideoUrl", VideoUrl).apply();
    }


    /**
     * The checksum is stored exactly as given; no format check is made here.
     */
    public String getAdImageDownloadMd5sum(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("adImageDownloadMd5sum","");
    }

    /**
     * Overwrites any earlier checksum. The temp checksum sits under its own key and does not
     * change.
     */
    public void setAdImageDownloadMd5sum(String adImageDownloadMd5sum){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("adImageDownloadMd5sum", adImageDownloadMd5sum).apply();
    }

    /**
     * The temp values are only read and written by their own accessors. Nothing in this class
     * copies a temp key into its main key.
     */
    public String getTempAdHomePageUrl(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("tempAdHomePageUrl","");
    }

    public void setTempAdHomePageUrl(String tempAdHomePageUrl){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("tempAdHomePageUrl", tempAdHomePageUrl).apply();
    }

    public String getTempAdVideoUrl(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("tempAdVideoUrl","");
    }

    /**
     * Writes only "tempAdVideoUrl"; "adVideoUrl" keeps whatever it held before.
     */
    public void setTempAdVideoUrl(String tempAdVideoUrl){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("tempAdVideoUrl", tempAdVideoUrl).apply();
    }


    public String getTempAdImageDownloadMd5sum(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("tempAdImageDownloadMd5sum","");
    }

    public void setTempAdImageDownloadMd5sum(String tempAdImageDownloadMd5sum){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("tempAdImageDownloadMd5sum", tempAdImageDownloadMd5sum).apply();
    }

    //getter and setter for adCurrentHour
    public int getAdCurrentHour(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // -1 is the "never stored" default, kept distinct from hour 0.
        return prefs.getInt("adCurrentHour", -1);
    }

    /**
     * Any int is accepted. Storing -1 makes the hour read the same as a key that was never
     * written.
     */
    public void setAdCurrentHour(int value){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("adCurrentHour", value).apply();
    }

    //getter and setter for tempAdCurrentHour
    public int getTempAdCurrentHour(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // Same -1 "never stored" default as getAdCurrentHour, kept under its own key.
        return prefs.getInt("tempAdCurrentHour", -1);
    }

    /**
     * The same rule applies here: a stored -1 cannot be told apart from an unset
     * "tempAdCurrentHour".
     */
    public void setTempAdCurrentHour(int value){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("tempAdCurrentHour", value).apply();
    }

    public String getServerDomainAddress(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // Falls back to "server.example" until setServerDomainAddress is called. ServerRequest
        // reads this and getServerPort each time it builds a URL.
        return prefs.getString("serverDomainAddress","server.example");
    }

    /**
     * The port is kept as a String, default "443", and ServerRequest joins it into the URL as is.
     */
    public String getServerPort(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("serverPort","443");
    }
    /**
     * The port is kept under its own key, so changing the address leaves any stored port in place,
     * and the default "443" applies until one is written.
     */
    public void setServerDomainAddress(String domainAddress){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("serverDomainAddress", domainAddress).apply();
    }

    /**
     * No numeric check is made, so "8080" or "abc" is stored and later returned exactly as given.
     */
    public void setServerPort(String port){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("serverPort", port).apply();
    }

    /**
     * 30 until setDaysLeft is first called.
     */
    public int getDaysLeft(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getInt("daysLeft",30);
    }
    /**
     * Once written, the stored number replaces the default of 30, so writing 0 reads back 0, not
     * 30.
     */
    public void setDaysLeft(int daysLeft){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("daysLeft", daysLeft).apply();
    }

    /**
     * The interests string is stored whole; nothing here splits or parses it.
     */
    public void setInterests(String interests) {
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("interests", interests).apply();
    }

    public String getAdTimeColour(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // "000000" when unset; getTempAdTimeColour has the same default under its own key.
        return prefs.getString("adTimeColour","000000");
    }
    /**
     * The colour string is stored as given, with no check of its length or characters.
     */
    public void setAdTimeColour(String adTimeColour){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("adTimeColour", adTimeColour).apply();

    }

    public String getTempAdTimeColour(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("tempAdTimeColour","000000");
    }
    /**
     * The parameter is named like the one in setAdTimeColour, but the key written is
     * "tempAdTimeColour", not "adTimeColour".
     */
    public void setTempAdTimeColour(String adTimeColour){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("tempAdTimeColour", adTimeColour).apply();
    }

    /**
     * Defaults to false, so a device with no stored ad reports no video.
     */
    public boolean  isVideoAdAvailable(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("videoAdAvailable", false);
    }

    public void setVideoAdAvailable(boolean videoAdAvailable){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("videoAdAvailable", videoAdAvailable).apply();
    }

    public boolean  isStudent(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // Defaults to true, so an account with no stored value reads as a student.
        return prefs.getBoolean("isStudent", true);
    }

    /**
     * Because the getter defaults to true, an explicit write of false is the only way for
     * isStudent to return false.
     */
    public void setStudent(boolean isStudent){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("isStudent", isStudent).apply();
    }

    /**
     * This flag and the next two default to false, unlike isStudent, so an unset profile reads as
     * a student with none of the three.
     */
    public boolean  isYesAlcohol(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("yesAlcohol", false);
    }

    public void setYesAlcohol(boolean yesAlcohol){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("yesAlcohol", yesAlcohol).apply();
    }

    public boolean  isYesCar(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("yesCar", false);
    }

    public void setYesCar(boolean yesCar){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("yesCar", yesCar).apply();
    }

    public boolean  isYesHouse(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("yesHouse", false);
    }

    public void setYesHouse(boolean yesHouse){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("yesHouse", yesHouse).apply();
    }

    public boolean  isThisAccountForFutureDataCollect(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // Defaults to true when the key has never been written.
        return prefs.getBoolean("thisAccountForFutureDataCollect", true);
    }

    /**
     * Since an unset key reads true, opting an account out needs an explicit write of false.
     */
    public void setThisAccountForFutureDataCollect(boolean thisAccountForFutureDataCollect){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("thisAccountForFutureDataCollect", thisAccountForFutureDataCollect).apply();
    }

    public int getMinutesCollectingValue(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // 75 until setMinutesCollectingValue is first called.
        return prefs.getInt("minutesCollectingValue",75);
    }
    /**
     * No range check is made, so 0 or a negative value is stored and returned unchanged.
     */
    public void setMinutesCollectingValue(int minutesCollectingValue){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("minutesCollectingValue", minutesCollectingValue).apply();
    }

    public void setShowStatus(boolean status){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("showStatus", status).apply();
    }

    /**
     * The current and temp opt URLs are separate keys, each defaulting to "".
     */
    public String getAdOptUrl(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("adOptUrl","");
    }

    public void setAdOptUrl(String url){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("adOptUrl", url).apply();
    }

    public String getTempAdOptUrl(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("tempAdOptUrl","");
    }

    public void setTempAdOptUrl(String url){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("tempAdOptUrl", url).apply();
    }

    /**
     * Returns false until setTestModeEnabled(true) has been called at least once.
     */
    public boolean  isTestModeEnabled(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("testModeEnabled", false);
    }

    /**
     * Writes only "testModeEnabled".
     */
    public void setTestModeEnabled(boolean enabled){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("testModeEnabled", enabled).apply();
    }

    public int getAdId(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // 0 when no ad id is stored. clearAdData removes this key, so it reads 0 again after a
        // clear.
        return prefs.getInt("adId",0);
    }
    /**
     * Storing 0 makes the id impossible to tell apart from an unset or cleared one, because 0 is
     * also the getter's default.
     */
    public void setAdId(int adId){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("adId", adId).apply();
    }

    /**
     * The expiry date is stored as a plain string; nothing here parses or compares dates.
     */
    public void setAdExpiryDate(String adExpiryDate){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("adExpiryDate", adExpiryDate).apply();
    }

    /**
     * Has the same 0 default as getAdId, under the key "tempAdId".
     */
    public int getTempAdId(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getInt("tempAdId",0);
    }
    public void setTempAdId(int tempAdId){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("tempAdId", tempAdId).apply();
    }

    /**
     * Returns "" when no temp expiry has been written.
     */
    public String getTempAdExpiryDate(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("tempAdExpiryDate","");
    }

    public void setTempAdExpiryDate(String adExpiryDate){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("tempAdExpiryDate", adExpiryDate).apply();
    }


    /**
     * AppStartTest shows that when this is true, MainActivity starts EnterVerificationActivity
     * even if the user is logged in and a demo is active.
     */
    public boolean  isAtVerificationScreen(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("atVerificationScreen", false);
    }

    /**
     * While this stays true, every later start of MainActivity goes back to verification. The test
     * clears it to reach the demo screen.
     */
    public void setAtVerificationScreen(boolean flag){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("atVerificationScreen", flag).apply();
    }

    /**
     * The user id is a String, while the ad ids are ints under other keys.
     */
    public String getUserId() {
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("userId", "");
    }

    public void setUserId(String userId){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("userId", userId).apply();
    }

    /**
     * The String "advertisingId" is a different key from the int "adId", so clearAdData leaves it
     * in place.
     */
    public String getAdvertisingId(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getString("advertisingId","");
    }

    public void setAdvertisingId(String adId){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("advertisingId", adId).apply();
    }

    /**
     * The getter is isImageWallpaper but the key is "imageIsWallpaper", shared with the setter.
     * Defaults to true when unset.
     */
    public boolean  isImageWallpaper(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        return prefs.getBoolean("imageIsWallpaper", true);
    }

    /**
     * The setter writes the same "imageIsWallpaper" key that isImageWallpaper reads.
     */
    public void setImageIsWallpaper(boolean flag){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("imageIsWallpaper", flag).apply();
    }

    /**
     * Each remove is its own edit and apply, so the removals are separate changes, not one atomic
     * change. Another thread can briefly see some keys gone and others still present. After this
     * runs, getAdId and getTempAdId read 0 and isVideoAdAvailable reads false. The URL, checksum,
     * hour, colour, opt URL and expiry keys read by this class are not removed.
     */
    public void clearAdData(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // Removing a key that is already absent still applies and changes nothing, so this method
        // can be called again on already cleared data.
        prefs.edit().remove("adId").apply();
        prefs.edit().remove("adImageUrl").apply();
        prefs.edit().remove("adClickLink").apply();
        prefs.edit().remove("adTrackerLink").apply();
        prefs.edit().remove("adTextColour").apply();
        prefs.edit().remove("adStartTime").apply();
        prefs.edit().remove("adEndTime").apply();
        prefs.edit().remove("adPriority").apply();
        prefs.edit().remove("tempAdId").apply();
        prefs.edit().remove("tempAdImageUrl").apply();
        prefs.edit().remove("tempAdClickLink").apply();
        prefs.edit().remove("tempAdTrackerLink").apply();
        prefs.edit().remove("tempAdTextColour").apply();
        prefs.edit().remove("tempAdStartTime").apply();
        prefs.edit().remove("tempAdEndTime").apply();
        prefs.edit().remove("tempAdPriority").apply();
        // The video flag is removed last, so for a moment a reader can find both ids already at 0
        // while isVideoAdAvailable still returns true.
        prefs.edit().remove("videoAdAvailable").apply();
    }

    public String getContentUrl(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // The key is spelled "contentURL" with upper-case URL, unlike the method name. Renaming
        // the key would orphan values already stored under it.
        return prefs.getString("contentURL","");
    }

    /**
     * The type is kept under its own key, so changing the URL leaves an older "contentURLType" in
     * place until setContentUrlType is called.
     */
    public void setContentUrl(String url){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("contentURL", url).apply();
    }

    public String getContentUrlType(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // Reads "" until a type has been stored; the key is "contentURLType".
        return prefs.getString("contentURLType","");
    }

    public void setContentUrlType(String type){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putString("contentURLType", type).apply();
    }

    public int getKnownAppVersion(){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        // 0 when no version has been recorded, so any positive version code compares greater on
        // first run.
        return prefs.getInt("knownAppVersion",0);
    }
    /**
     * Any int is stored. Writing 0 reads the same as never having recorded a version.
     */
    public void setKnownAppVersion(int appVersion){
        prefs = context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("knownAppVersion", appVersion).apply();
    }



}
