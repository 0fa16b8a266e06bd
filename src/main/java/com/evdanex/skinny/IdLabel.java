/*
 * Pairs an int id with a label. toString returns the label, so anything that shows an object
 * through toString displays the label text.
 */
package com.evdanex.skinny;

public class IdLabel {

    public String label;
    public int id;

    public IdLabel (int id, String label) {
        this.label = label;
        this.id = id;
    }

    public int getId() { return id; }

    @Override
    public String toString() {
        return label;
    }

}
