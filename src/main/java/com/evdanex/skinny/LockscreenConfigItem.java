/*
 * Holds one lock screen entry's content type, title and subtitle, with the subtitle color
 * defaulting to the selected-subtitle color resource.
 */
package com.evdanex.skinny;

public class LockscreenConfigItem {

    public BucketGlobals.ContentType type;
    public String title;
    public String subtitle;
    public int subtitleColor;

    public LockscreenConfigItem () {
        subtitleColor = R.color.lockscreen_config_drag_subtitle_selected;
    }

}
