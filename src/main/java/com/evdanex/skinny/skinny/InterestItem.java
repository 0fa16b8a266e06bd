/*
 * A plain mutable model for one interest row: label, checked flag, locked flag and numeric id.
 */
package com.evdanex.skinny.skinny;

public class InterestItem {
    public boolean checked;
    public String label;
    public boolean locked;
    public int itemId;
}
