package com.evdanex.skinny;

public interface PageListener {
    /**
     * Receives the position of the newly selected page.
     */
    void onPageSelected(int position);
}
