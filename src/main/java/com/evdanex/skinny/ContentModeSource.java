/*
 * Gives a content display mode and receives load and dismiss notices. Each ContentMode fixes two
 * flags, loadsInline and showsUrl. Only showsUrl has a getter, and it is true for VIEW_CONTENT_URL
 * and VIEW_AD_CONTENT.
 */
package com.evdanex.skinny;

public interface ContentModeSource
{
    public enum ContentMode {
        VIEW_CONTENT(false, false)
        , VIEW_CONTENT_URL(true, true)
        , VIEW_AD_CONTENT(true, true)
        , VIEW_AD_PRE(true, false)
        ;

        private boolean loadsInline;
        private boolean showsUrl;

        ContentMode(boolean loadsInline, boolean showsUrl) {
            this.loadsInline = loadsInline;
            this.showsUrl = showsUrl;
        }

        public boolean getShowsUrl() {
            return this.showsUrl;
        }
    }

    public ContentMode getMode();

    public void onLoad();

    public void onDismiss();
}
