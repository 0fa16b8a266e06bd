/*
 * Stores lock screen wallpaper settings in the private SharedPreferences file "LockscreenFile".
 * The PreferenceAccessor hooks are overridden so that the generic value maps to "selectedEntries"
 * and the generic flag to "disabled". Each method fetches the preferences again into the inherited
 * prefs field before using them. Writes use apply(), so a later read sees the new value at once
 * while the disk write happens in the background. Unset keys read as an empty string or false, or
 * as ArticleStyle.UNKNOWN's code for the wallpaper type.
 */
package com.evdanex.skinny;

import android.content.Context;

public class WallpaperPrefs extends PreferenceAccessor
{
    public WallpaperPrefs(Context context)
    {
        super(context);
    }

    /**
     * A fixed label that does not depend on stored data.
     */
    public String getCategoryName()
    {
        return("Wallpapers");
    }

    @Override
    public void writeValue(String selectedValues)
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        this.prefs.edit().putString("selectedEntries", selectedValues).apply();
    }

    @Override
    public String readValue()
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        return (this.prefs.getString("selectedEntries", ""));
    }

    public boolean isDisabled()
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        return (this.prefs.getBoolean("disabled", false));
    }

    @Override
    public void writeFlag(boolean flagValue)
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        this.prefs.edit().putBoolean("disabled", flagValue).apply();
    }

    /**
     * Only read here; no method in this class writes the "blocked" key.
     */
    public boolean isBlocked()
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        return (this.prefs.getBoolean("blocked", false));
    }

    public boolean isWallpaperChanged()
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        return (this.prefs.getBoolean("wallpaperChanged", false));
    }

    public void setWallpaperChanged(boolean flagValue)
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        this.prefs.edit().putBoolean("wallpaperChanged", flagValue).apply();
    }

    public String getWallpaperFilename()
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        return (this.prefs.getString("wallpaperFilename", ""));
    }

    public void setWallpaperFilename(String filename)
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        this.prefs.edit().putString("wallpaperFilename", filename).apply();
    }

    public String getWallpaperTimeColour()
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        return (this.prefs.getString("wallpaperTimeColour", ""));
    }

    public void setWallpaperTimeColour(String timeColour)
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        this.prefs.edit().putString("wallpaperTimeColour", timeColour).apply();
    }

    /**
     * Stored as the plain int code, and getSelectedWallpaperType returns it unchanged.
     */
    public void setSelectedWallpaperType(int wallpaperType)
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        this.prefs.edit().putInt("selectedWallpaperType", wallpaperType).apply();
    }

    public int getSelectedWallpaperType()
    {
        this.prefs = this.context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);
        return (this.prefs.getInt("selectedWallpaperType", BucketGlobals.ArticleStyle.UNKNOWN.code));
    }
}
