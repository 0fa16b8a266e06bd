/*
 * Keeps the lock screen order and mode in the "GeneralLockscreenFile" preferences and combines
 * them with the blocked and disabled state from the wallpaper, herald and met settings objects
 * created in the constructor. The order is stored under lockScreenOrder as type ids joined by
 * commas. getOrder filters out blocked types, and getActiveOrder also filters out disabled ones,
 * applies the mode and wallpaper-in-front rules, and stores the resulting count. Three one-time
 * migrations each run behind a boolean flag that defaults to true and is set to false after
 * running. Every method reassigns the inherited prefs field before it reads or writes.
 */
package com.evdanex.skinny;

import android.content.Context;
import android.content.SharedPreferences;

import com.evdanex.skinny.content.HeraldSettings;
import com.evdanex.skinny.content.MetPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

public class LockscreenSettings extends SharedPrefsBase {

    private final String logTag = "GeneralLockScreenSettings";

    WallpaperPrefs wallpaperSettings;
    HeraldSettings heraldSettings;
    MetPreferences metSettings;

    public LockscreenSettings(Context context) {
        super(context);

        heraldSettings = new HeraldSettings(context);
        metSettings = new MetPreferences(context);
        wallpaperSettings = new WallpaperPrefs(context);

    }

    /**
     * Returns the stored order minus blocked types; disabled state is not checked. Only wallpaper,
     * herald and met are kept, and every other type, such as TYPE_RWC, is skipped. An id that
     * fails parseInt ends the loop with a logged exception, so the list holds only the types that
     * came before it.
     */
    public LinkedList<BucketGlobals.ContentType> getOrder() {
        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);
        // When the key is missing, BucketGlobals.joinTypeIds() supplies the default string.
        String order = prefs.getString("lockScreenOrder", BucketGlobals.joinTypeIds());
        LinkedList<BucketGlobals.ContentType> orderList = new LinkedList<>();

        try {

            for (String posPart : order.split(",")) {
                BucketGlobals.ContentType type = BucketGlobals.ContentType.fromTypeId(Integer.parseInt(posPart));
                if (BucketGlobals.ContentType.TYPE_WALLPAPER == type && !wallpaperSettings.isBlocked()) {
                    orderList.add(type);
                } else if (BucketGlobals.ContentType.TYPE_HERALD == type && !heraldSettings.isBlocked()) {
                    orderList.add(type);
                } else if (BucketGlobals.ContentType.TYPE_METSERVICE == type && !metSettings.isBlocked()) {
                    orderList.add(type);
                }
            }
            
        } catch (Exception e) {
            BucketGlobals.logVerbose(logTag, "Exception in creating order: " + e.getLocalizedMessage());
        }

        return orderList;
    }

    /**
     * BASIC mode always yields wallpaper alone. Otherwise the types that are neither disabled nor
     * blocked are returned in stored order. When wallpaperInFront is set, wallpaper is put at the
     * head first, and only there.
     */
    public LinkedList<BucketGlobals.ContentType> getActiveOrder() {
        LinkedList<BucketGlobals.ContentType> orderList = new LinkedList<>();

        // Only a stored mode equal to the BASIC code takes this branch; when nothing is stored,
        // the mode read is the UNKNOWN code.
        if(getLockscreenMode() == BucketGlobals.FeedDetailLevel.BASIC.code) {
            orderList.add (BucketGlobals.ContentType.TYPE_WALLPAPER);
        } else {
            prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);
            String order = prefs.getString("lockScreenOrder", BucketGlobals.joinTypeIds());

            if (isWallpaperInFront()) {
                orderList.add(BucketGlobals.ContentType.TYPE_WALLPAPER);
            }

            boolean isEnabled;

            try {

                for (String posPart : order.split(",")) {
                    BucketGlobals.ContentType type = BucketGlobals.ContentType.fromTypeId(Integer.parseInt(posPart));
                    isEnabled = false;
                    if (BucketGlobals.ContentType.TYPE_WALLPAPER == type) {
                        // isWallpaperInFront is read again for each wallpaper id. When it is true,
                        // the id is skipped here, because the head entry was already added without
                        // the disabled and blocked checks.
                        if (!isWallpaperInFront() && !wallpaperSettings.isDisabled() && !wallpaperSettings.isBlocked()){
                            isEnabled = true;
                        }
                    } else if (BucketGlobals.ContentType.TYPE_HERALD == type) {
                        if (!heraldSettings.isDisabled() && !heraldSettings.isBlocked()) {
                            isEnabled = true;
                        }
                    } else if (BucketGlobals.ContentType.TYPE_METSERVICE == type) {
                        if (!metSettings.isDisabled() && !metSettings.isBlocked()) {
                            isEnabled = true;
                        }
                    }

                    if(isEnabled) {
                        orderList.add(type);
                    }
                }

                // When nothing qualified, writeFlag(false) is called on the wallpaper settings and
                // wallpaper becomes the only entry. With wallpaperInFront set, the list already
                // holds wallpaper, so this runs only when that flag is off.
                if (orderList.size() == 0) {
                    wallpaperSettings.writeFlag(false);
                    orderList.add(BucketGlobals.ContentType.TYPE_WALLPAPER);
                }

            } catch (Exception e) {
                // A parse failure leaves whatever was added so far and skips the fallback above,
                // and the count below still records that size.
                BucketGlobals.logVerbose(logTag, "Exception in creating order: " + e.getLocalizedMessage());
            }

        }

        // save the number of enabled feeds to the general settings module also
        setEnabledCount(orderList.size());
        return orderList;
    }

    /**
     * Overwrites the whole order. migrateOldConfig and removeRwcType pass ids joined by commas
     * with the trailing comma already trimmed.
     */
    public void saveOrder(String concatenatedTypeIds) {
        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);
        prefs.edit().putString("lockScreenOrder", concatenatedTypeIds).apply();
    }

    public void setEnabledCount(int count) {
        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("enabledLockScreens", count).apply();
    }

    /**
     * Until setEnabledCount has run, the count reports every known content type as enabled.
     */
    public int getEnabledCount() {
        int dCount;

        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);
        dCount = prefs.getInt("enabledLockScreens", BucketGlobals.contentTypes.size());

        return dCount;
    }

    public int getLockscreenMode() {
        int lockscreenMode;

        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);
        lockscreenMode = prefs.getInt("lockscreenMode", BucketGlobals.FeedDetailLevel.UNKNOWN.code);

        return lockscreenMode;
    }

    public boolean isWallpaperInFront() {
        boolean wallpaperInFront;

        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);
        wallpaperInFront = prefs.getBoolean("wallpaperInFront", false);

        return wallpaperInFront;
    }

    /**
     * Moves the per-type configPosition values into the single order string. The body runs while
     * checkOldConfigNecessary is unset or true, and the flag is then set to false whether or not
     * an old herald position existed.
     */
    public void migrateOldConfig() {
        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);

        if(prefs.getBoolean("checkOldConfigNecessary", true)) {

            SharedPreferences oldHeraldConfig = context.getSharedPreferences("HeraldFile", Context.MODE_PRIVATE);
            int oldPos = oldHeraldConfig.getInt("configPosition", -1);

            // Nothing is migrated without an old herald position; met and wallpaper positions
            // alone are left in their files.
            if (-1 != oldPos) {
                // The TreeMap sorts entries by old position. For example, herald at 0, met at 1
                // and no wallpaper position give keys 0, 1 and 103, so the order is herald, met,
                // wallpaper. Equal positions overwrite one another, leaving only the type put
                // last.
                SortedMap<Integer, BucketGlobals.ContentType> configOrder = new TreeMap<>();
                configOrder.put(oldPos, BucketGlobals.ContentType.TYPE_HERALD);

                SharedPreferences metConfig = context.getSharedPreferences("MetFile", Context.MODE_PRIVATE);

                if (-1 != metConfig.getInt("configPosition", -1)) {
                    configOrder.put(metConfig.getInt("configPosition", -1), BucketGlobals.ContentType.TYPE_METSERVICE);
                } else {
                    // fallback position behind the old config entries
                    configOrder.put(102, BucketGlobals.ContentType.TYPE_METSERVICE);
                }

                SharedPreferences wallpaperConfig = context.getSharedPreferences("LockscreenFile", Context.MODE_PRIVATE);

                if (-1 != wallpaperConfig.getInt("configPosition", -1)) {
                    configOrder.put(wallpaperConfig.getInt("configPosition", -1), BucketGlobals.ContentType.TYPE_WALLPAPER);
                } else {
                    configOrder.put(103, BucketGlobals.ContentType.TYPE_WALLPAPER);
                }

                // In this branch the map always holds at least the herald entry, so the string
                // below ends with a comma for substring to trim.
                String order = "";
                for (BucketGlobals.ContentType type : configOrder.values()) {
                    order = order + String.valueOf(type.getTypeId()) + ",";
                }

                oldHeraldConfig.edit().remove("configPosition").apply();
                wallpaperConfig.edit().remove("configPosition").apply();
                metConfig.edit().remove("configPosition").apply();

                saveOrder(order.substring(0, order.length() - 1));
            }

            prefs.edit().putBoolean("checkOldConfigNecessary", false).apply();
        }
    }

    /**
     * Runs once and is guarded by rwcRemovalNecessary. It rewrites the stored order without RWC
     * ids. When no type is left (all blocked, or an unreadable order) the stored order stays.
     */
    public void removeRwcType() {
        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);

        if(prefs.getBoolean("rwcRemovalNecessary", true)) {
            // getOrder already drops blocked types, so they also disappear from the rewritten
            // order.
            LinkedList<BucketGlobals.ContentType> currentOrder = getOrder();
            String revisedOrder = "";

            for (BucketGlobals.ContentType type : currentOrder) {
                switch (type) {
                    case TYPE_HERALD:
                    case TYPE_METSERVICE:
                    case TYPE_WALLPAPER:
                        revisedOrder = revisedOrder + String.valueOf(type.getTypeId()) + ",";
                        break;
                    case TYPE_RWC:
                        break;
                }
            }

            if (!revisedOrder.isEmpty()) {
                saveOrder(revisedOrder.substring(0, revisedOrder.length() - 1));
            }

            prefs.edit().putBoolean("rwcRemovalNecessary", false).apply();
        }
    }

    /**
     * One-time migration guarded by updateToWallpaperType. It deletes orphaned files, clears the
     * stored file name, marks the wallpaper as changed, and parses readValue as the selected
     * wallpaper type. A non-numeric value falls back to the ArticleStyle.UNKNOWN code.
     */
    public void migrateToWallpaperType() {
        prefs = context.getSharedPreferences("GeneralLockscreenFile", Context.MODE_PRIVATE);

        if(prefs.getBoolean("updateToWallpaperType", true)) {
            BucketGlobals.logVerbose(logTag, "updateToWallpaperType");

            deleteOrphanedWallpapers();

            wallpaperSettings.setWallpaperFilename("");
            wallpaperSettings.setWallpaperChanged(true);

            try {
                wallpaperSettings.setSelectedWallpaperType(Integer.parseInt(wallpaperSettings.readValue()));
                BucketGlobals.logVerbose(logTag, "WallpaperType: " + wallpaperSettings.getSelectedWallpaperType());
            } catch (NumberFormatException e) {
                BucketGlobals.logError(e);
                wallpaperSettings.setWallpaperChanged(true);
                wallpaperSettings.setSelectedWallpaperType(BucketGlobals.ArticleStyle.UNKNOWN.code);
                BucketGlobals.logVerbose(logTag, "WallpaperType: " + wallpaperSettings.getSelectedWallpaperType());
            }

            prefs.edit().putBoolean("updateToWallpaperType", false).apply();

        }
    }

    /**
     * Deletes plain files over 50000 bytes in the app files directory whose names do not match any
     * ad history entry's file name.
     */
    private void deleteOrphanedWallpapers() {

        // The history entries act as a working list. Each matched entry is removed, so one entry
        // protects at most one file.
        AdHistory adHistory = new AdHistory(context);
        adHistory.load();
        ArrayList<UserSettings> historyEntries = adHistory.getEntries();

        boolean canBeDeleted;

        for (File filename : context.getFilesDir().listFiles()) {

            if(!filename.isDirectory() && filename.length() > 50000) {

                canBeDeleted = true;

                for (UserSettings setting : historyEntries) {
                    if (setting.getFileName().equals(filename.getName())) {
                        // The removal is followed at once by break, so the for-each does not go on
                        // iterating over the changed list.
                        historyEntries.remove(setting);
                        canBeDeleted = false;
                        break;
                    }
                }

                if(canBeDeleted) {
                    // A failed delete is only logged; the file stays and the loop moves on.
                    if(!filename.delete()) {
                        BucketGlobals.logVerbose(logTag,"Could not delete file " + filename.getName());
                    }
                }

            }
        }

    }

}
