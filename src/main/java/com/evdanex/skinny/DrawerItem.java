/*
 * An immutable pair of a label and an icon resource id, set once in the constructor and only read
 * back afterwards.
 */
package com.evdanex.skinny;

/**
 * One navigation drawer row: its text and its drawable resource id.
 */
public class DrawerItem {

    private String name;
    private int icon;

    public DrawerItem(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }

    public String getName() { return name; }

    public int getIcon() { return icon; }

}
