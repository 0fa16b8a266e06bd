/*
 * Keeps a fixed ring of 24 ad history slots, each a UserSettings record, stored in the private
 * SharedPreferences file "BucketAdHistoryFile" under keys that end in the slot index, such as
 * "fileName3" and "url3". load() must run first: it fills the in-memory list from storage, and
 * every other method indexes that list. A new file overwrites the slot at currentPos, deletes the
 * file that slot named from app storage, and then advances currentPos with wrap-around; a file
 * already present is refreshed in place instead. Each slot change is written at once by saveEntry,
 * save() stores only the cursor, and dumpToFile writes a trace copy when tracing is on.
 */
package com.evdanex.skinny;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class AdHistory
{
    private final String tag = "AdHistory";
    /**
     * Number of slots; load, the search loops and the cursor wrap all rely on the list holding
     * exactly this many entries.
     */
    private final int historySize = 24;

    private Context context;

    /**
     * Empty until load() adds one record per slot; a slot that was never written reads back with
     * empty strings and id 0.
     */
    private ArrayList<UserSettings> entries = new ArrayList<>();

    /**
     * Index of the next slot to overwrite, kept in the range 0 to 23 after each add and stored
     * under its own key by save().
     */
    private int currentPos;

    public AdHistory(Context context)
    {
        this.context = context;
    }

    /**
     * Clears the list first, so calling this again does not grow it past historySize; the cursor
     * falls back to 0 when it was never saved.
     */
    public void load()
    {
        SharedPreferences adHistoryData = context.getSharedPreferences("BucketAdHistoryFile", Context.MODE_PRIVATE);

        entries.clear();

        currentPos = adHistoryData.getInt("currentPos", 0);

        for (int i = 0; i < historySize; i++)
        {
            String entryIndexStr = String.valueOf(i);

            UserSettings currentEntry = new UserSettings();

            currentEntry.setFileName(adHistoryData.getString("fileName" + entryIndexStr, ""));
            currentEntry.setUrl(adHistoryData.getString("url" + entryIndexStr, ""));
            currentEntry.setDate(adHistoryData.getString("date" + entryIndexStr, ""));

            currentEntry.setTimeColour(adHistoryData.getString("timeColour" + entryIndexStr, ""));

            currentEntry.setAdId(adHistoryData.getInt("id" + entryIndexStr, 0));

            currentEntry.setExpiryDate(adHistoryData.getString("expiryDate" + entryIndexStr, ""));

            entries.add(currentEntry);
        }
    }

    /**
     * Stores only the cursor; commit() writes synchronously, so the value is on disk when this
     * returns.
     */
    public void save()
    {
        SharedPreferences adHistoryData = context.getSharedPreferences("BucketAdHistoryFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = adHistoryData.edit();

        editor.putInt("currentPos",currentPos);

        editor.commit();
    }

    /**
     * Writes one in-memory slot under its index-suffixed keys; the index must lie within the
     * loaded list or get() throws.
     */
    public void saveEntry(int index)
    {
        String entryIndexStr = String.valueOf(index);
        UserSettings currentEntry = entries.get(index);

        SharedPreferences adHistoryData = context.getSharedPreferences("BucketAdHistoryFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = adHistoryData.edit();

        editor.putString("fileName"+entryIndexStr, currentEntry.getFileName());
        editor.putString("url"+entryIndexStr, currentEntry.getUrl());
        editor.putString("date"+entryIndexStr, currentEntry.getDate());

        editor.putString("timeColour"+entryIndexStr, currentEntry.getTimeColour());

        editor.putInt("id"+entryIndexStr, currentEntry.getAdId());

        editor.putString("expiryDate"+entryIndexStr, currentEntry.getExpiryDate());

        editor.commit();
    }

    /**
     * Blanks one slot's keys in storage to the same defaults load() uses, so the slot reads back
     * as empty on the next load.
     */
    public void clearEntry(int index)
    {
        String entryIndexStr = String.valueOf(index);
        SharedPreferences adHistoryData = context.getSharedPreferences("BucketAdHistoryFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = adHistoryData.edit();

        editor.putString("fileName"+entryIndexStr, "");
        editor.putString("url"+entryIndexStr, "");
        editor.putString("date"+entryIndexStr, "");

        editor.putString("timeColour"+entryIndexStr, "");

        editor.putInt("id" + entryIndexStr, 0);

        editor.putString("expiryDate"+entryIndexStr, "");

        editor.commit();
    }

    /**
     * Current local time as year-month-day with a 24-hour hour:minute, the same pattern BucketTest
     * uses for slot dates.
     */
    public String formatNow()
    {
        Calendar c = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);

        String formattedDate = df.format(c.getTime());

        return (formattedDate);
    }

    /**
     * Adds a downloaded ad, or refreshes its slot when the same file name is already recorded. For
     * a new file the slot at currentPos is reused, the old file is deleted unless the slot was
     * empty, the record is stored and the cursor advances. Example: with currentPos 23 the record
     * lands in slot 23 and the cursor goes to 24 and wraps to 0, so the 25th new file replaces the
     * first.
     */
    public void addToHistory(UserSettings adEntry)
    {
        if (!updateExisting(adEntry))
        {
            BucketGlobals.writeLogLine(context, "add to hist");
            // Guards against a cursor read from storage that lies past the end of the list.
            if (currentPos >= entries.size())
            {
                currentPos = 0;
            }

            logDebug("attempt to delete: "+entries.get(currentPos).getFileName());

            // An empty slot names no file, so nothing is deleted for it.
            if (entries.get(currentPos).getFileName().length() != 0)
            {
                BucketGlobals.writeLogLine(context, "delete file");
                context.getFileStreamPath(entries.get(currentPos).getFileName()).delete();
            }
            logDebug("after attempt to delete: "+entries.get(currentPos).getFileName());

            // The slot is filled before the cursor moves, so saveEntry writes the index that was
            // just used.
            entries.set(currentPos, adEntry);
            BucketGlobals.writeLogLine(context, "save file");
            saveEntry(currentPos);
            currentPos++;
            if (currentPos >= historySize)
            {
                currentPos = 0;
            }

            // The cursor and the trace dump are written after the slot, so storage shows the new
            // position.
            save();
            dumpToFile();
        }
    }

    /**
     * Finds the first slot whose file name equals the trimmed argument, deletes that file from app
     * storage and blanks the slot in storage. Returns true only when a slot matched; for example "
     * ad.jpg " matches a slot holding "ad.jpg".
     */
    public boolean removeByFileName(String fileName) throws IOException
    {
        int matchingEntryIndex = -1;
        boolean rv = false;
        String compareFileName = fileName.trim();

        for (int i = 0; i < historySize; i++)
        {
            if (entries.get(i).getFileName().equals(compareFileName))
            {
                matchingEntryIndex = i;
                break;
            }
        }

        if (matchingEntryIndex >= 0)
        {
            context.getFileStreamPath(entries.get(matchingEntryIndex).getFileName()).delete();
            clearEntry(matchingEntryIndex);
            rv = true;
        }

        return rv;
    }

    /**
     * Takes the same overwrite-and-advance path as addToHistory, but a file already in the history
     * is left completely unchanged instead of refreshed, and no log lines are written.
     */
    public void addEntry(UserSettings adEntry)
    {
        if (!containsFile(adEntry.getFileName()))
        {
            if (currentPos >= entries.size())
            {
                currentPos = 0;
            }

            logDebug("attempt to delete: "+entries.get(currentPos).getFileName());

            if (entries.get(currentPos).getFileName().length() != 0)
            {
                context.getFileStreamPath(entries.get(currentPos).getFileName()).delete();
            }
            logDebug("after attempt to delete: "+entries.get(currentPos).getFileName());

            entries.set(currentPos, adEntry);
            saveEntry(currentPos);
            currentPos++;
            if (currentPos >= historySize)
            {
                currentPos = 0;
            }

            save();
            dumpToFile();
        }
    }

    /**
     * On the first non-empty slot with the same file name, replaces that slot with a new record
     * that keeps the stored name, takes url, time colour, id and expiry from the argument, gets
     * its date from formatNow(), and is saved at once. The boolean result lets addToHistory skip
     * the overwrite path.
     */
    public boolean updateExisting(UserSettings adEntry)
    {
        boolean alreadyInHistory = false;

        for (int i = 0; i < historySize; i++)
        {
            if (entries.get(i).getFileName().length() != 0)
            {
                if (adEntry.getFileName().equals(entries.get(i).getFileName()))
                {
                    logDebug("match: " + adEntry.getFileName() + " : " + entries.get(i).getFileName());
                    BucketGlobals.writeBucketLog("match: " + adEntry.getFileName() + " : " + entries.get(i).getFileName());
                    alreadyInHistory = true;

                    UserSettings newEntry = new UserSettings();

                    newEntry.setFileName(entries.get(i).getFileName());
                    newEntry.setUrl(adEntry.getUrl());
                    newEntry.setDate(formatNow());
                    newEntry.setTimeColour(adEntry.getTimeColour());
                    newEntry.setAdId(adEntry.getAdId());
                    newEntry.setExpiryDate(adEntry.getExpiryDate());

                    entries.set(i,newEntry);

                    saveEntry(i);
                    logDebug("already in history");

                    break;
                }
            }
        }

        return(alreadyInHistory);
    }

    /**
     * Empty slots are skipped, so an empty file name never counts as present.
     */
    public boolean containsFile(String fileName)
    {
        boolean alreadyInHistory = false;

        for (int i = 0; i < historySize; i++)
        {
            if (entries.get(i).getFileName().length() != 0)
            {
                if (fileName.equals(entries.get(i).getFileName()))
                {
                    alreadyInHistory = true;
                    break;
                }
            }
        }

        return(alreadyInHistory);
    }

    /**
     * Runs only while tracing is enabled. It rewrites the trace file from scratch, since append is
     * false: first a timestamp line, then one line per slot as index, file name, url and date.
     * Failures are logged, not thrown.
     */
    public void dumpToFile()
    {
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM hh:mm:ss:SSS",Locale.US);
        String formattedDate = sdf.format(new Date());

        if (BucketGlobals.tracingEnabled)
        {
            File file = new File("sdcard/adhistory.txt");

            if (!file.exists())
            {
                try
                {
                    file.createNewFile();
                }
                catch (IOException e)
                {
                    BucketGlobals.logError(e);
                }
            }

            try
            {
                BufferedWriter out = new BufferedWriter(new FileWriter(file, false));

                out.append(formattedDate);
                out.newLine();
                for (int i = 0; i < historySize; i++)
                {
                    UserSettings currentEntry = entries.get(i);

                    out.append(String.valueOf(i) + ": " + currentEntry.getFileName() + ", " + currentEntry.getUrl() + ", " + currentEntry.getDate());
                    out.newLine();
                }

                out.close();
            }
            catch (IOException e)
            {
                BucketGlobals.logError(e);
            }
        }
    }

    /**
     * Returns the live list, not a copy, so any change a caller makes alters this history's
     * records.
     */
    public ArrayList<UserSettings> getEntries()
    {
        return (entries);
    }

    private void logDebug(String messageText)
    {
        if (BucketGlobals.debugEnabled)
        {
            Log.v(tag, messageText);
        }
    }
}
