package com.evdanex.skinny;

public interface PageListener {
    /**
     * Receives the 1-based number of the chosen region.
     */
    void onRegionSelected(int region);
}
