/*
 * Reads and writes registration details and onboarding progress in the private SharedPreferences
 * file BucketRegistrationFile. Every accessor loads the file into the inherited prefs field before
 * use, so methods can be called in any order after construction. Setters save with apply, which
 * updates memory at once and writes to disk in the background. Missing keys return the default
 * given in each getter.
 */
package com.evdanex.skinny;

import android.content.Context;

/**
 * Bucket registration data in shared preferences.
 */
public class RegistrationPrefs extends SharedPrefsBase {
    public RegistrationPrefs(Context context) {
        super(context);
    }

    public String getEmailAddress() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // Returns an empty string when no address has been saved.
        return prefs.getString("emailAddress", "");
    }

    public void setEmailAddress(String emailAddress) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putString("emailAddress", emailAddress).apply();
    }

    public String getGivenName() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // BucketGlobals.shareInvite reads this for both personalised invite texts, so an unset
        // name puts an empty string into them.
        return prefs.getString("givenName", "");
    }

    public void setGivenName(String givenName) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putString("givenName", givenName).apply();
    }

    public int getCity() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // Returns 0 when no city has been stored.
        return prefs.getInt("city", 0);
    }

    public void setCity(int city) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("city", city).apply();
    }

    public String getGender() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        return prefs.getString("gender", "");
    }

    public void setGender(String gender) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putString("gender", gender).apply();
    }

    public String getDob() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // The date of birth is kept as text exactly as given; no format is enforced here.
        return prefs.getString("dob", "");
    }

    public void setDob(String dob) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putString("dob", dob).apply();
    }

    public String getVerificationCode() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        return prefs.getString("verificationCode", "");
    }

    public void setVerificationCode(String verificationCode) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putString("verificationCode", verificationCode).apply();
    }

    public boolean isSetupScreenShowing() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // Defaults to true, so the setup screen counts as showing until something stores false.
        return prefs.getBoolean("setupScreenShowing", true);
    }

    public void setSetupScreenShowing(boolean setupScreenShowing) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("setupScreenShowing", setupScreenShowing).apply();
    }

    public boolean isDemoCurrentlyActive() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // Defaults to false and turns true only after setDemoCurrentlyActive(true).
        return prefs.getBoolean("demoCurrentlyActive", false);
    }

    public void setDemoCurrentlyActive(boolean demoCurrentlyActive) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("demoCurrentlyActive", demoCurrentlyActive).apply();
    }

    public int getCurrentDemoScreen() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // The screen index starts at 0 when unset.
        return prefs.getInt("currentDemoScreen", 0);
    }

    public void setCurrentDemoScreen(int currentDemoScreen) {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("currentDemoScreen", currentDemoScreen).apply();
    }

    public boolean isExperienceLimitReached() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // Strictly greater than: with experienceLimit at 10, this stays false for counts 0 to 10
        // and turns true at 11.
        return prefs.getInt("experienceCount", 0) > BucketGlobals.experienceLimit;
    }

    public void incrementExperienceCount() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // Read-modify-write: loads the current count, 0 if absent, and stores one more, so each
        // call adds exactly one.
        int oldValue = prefs.getInt("experienceCount", 0);
        prefs.edit().putInt("experienceCount", oldValue + 1).apply();
    }

    public int getLockScreenSwipes() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        return prefs.getInt("lockScreenSwipes", 0);
    }

    public void incrementLockScreenSwipes() {
        prefs = context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE);
        // Same pattern as the experience counter: the first call stores 1.
        int oldValue = prefs.getInt("lockScreenSwipes", 0);
        prefs.edit().putInt("lockScreenSwipes", oldValue + 1).apply();
    }
}
