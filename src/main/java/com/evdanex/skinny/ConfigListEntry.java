package com.evdanex.skinny;

/**
 * This class provides basic facilities for each configuration list entry in the UI
 */
public class ConfigListEntry {

    public boolean checked; /// is check mark drawn against the entry in the list?
    public String label; /// the text label of the entry
	/**
	 * Drawable resource ids, picked according to checked.
	 */
	public int checkedImage;
	public int uncheckedImage;
    public int entryId;
}
